package com.peltanor.cache;

/**
 * Generic callback interface for asynchronous cache loading.
 * 
 */
public interface CacheCallback<T> {
    
    /**
     * Called with the data loaded from the cache in an AsyncTask.
     * @param data the loaded data, or null if nothing was cached
     */
    public void call(T data);
}
