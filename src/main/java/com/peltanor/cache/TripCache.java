/*
 * TripCache stores trips, vehicle scores and parked locations as Gson JSON strings in a single
 * DiskLruCache, each at value index 0 of its entry. Puts write synchronously on the caller's
 * thread. Gets start an AsyncTask that reads in the background and hands the result to a
 * CacheCallback on the main thread. The callback gets null on a miss, on an empty value, on an IO
 * error, or when the cache is closed or was never opened. getInstance must run before any instance
 * method, because it sets the static context and diskCache that the tasks and reopen share.
 */
package com.peltanor.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.peltanor.net.ResponsesInternal.Scores.Score.VehicleScore;
import com.peltanor.net.ResponsesInternal.Trips;
import com.peltanor.net.ResponsesPublic.ParkedLocation;
import com.peltanor.util.ALog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.jakewharton.disklrucache.DiskLruCache;
import com.jakewharton.disklrucache.DiskLruCache.Snapshot;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Disk level data cache. Reads are done asynchronously.
 *
 */
public class TripCache {

    /**
     * One Gson instance serializes and parses every entry type.
     */
    static Gson gson = new Gson();
    private static TripCache instance;
    private static DiskLruCache diskCache;
    private static Context context;

    /**
     * The context is replaced on every call, and reopen later uses the most recent one. If opening
     * fails, null is returned and the next call tries again.
     */
    public static TripCache getInstance(Context context){
        TripCache.context = context;
        if (instance == null){
            try {
                instance = new TripCache();
            } catch (IOException e) {
                ALog.logDebug("Error: Couldn't create TripCache");
                Crashlytics.logException(e);
            }
        }
        return instance;
    }

    private TripCache() throws IOException{
        // getDir with mode 0 gives the app-private directory, creating it when absent.
        File directory = getCacheDir(context,"cache");
        // App version 1, one value per entry, and a limit of 10*1024*1024 = 10485760 bytes, beyond
        // which least recently used entries are evicted.
        diskCache = DiskLruCache.open(directory,1,1,10*1024*1024);
    }

    public static boolean isCacheClosed() {
        return diskCache == null || diskCache.isClosed();
    }
    /**
     * Resets the current disk cache and opens it again in the same directory.
     *
     * */
    public void reopen() throws IOException {
        // delete closes the cache and removes all of its entries, so the cache reopened here
        // starts empty. Nothing happens if no cache was ever opened.
        if(diskCache != null) {
            diskCache.delete();
            File directory = getCacheDir(context, "cache");
            diskCache = DiskLruCache.open(directory, 1, 1, 10 * 1024 * 1024);
        }
    }

    public void remove(String key) throws IOException {
        diskCache.remove(key);
    }

    private static File getCacheDir(Context context, String uniqueName) throws IOException {
        File dir = context.getDir(uniqueName,0);
        if (dir == null) {
            throw new IOException();
        }
        return dir;
    }

    public void putTrips(String key, Trips trips){
        DiskLruCache.Editor editor = null;
        try {
            // edit returns null while another edit of the same key is open, and the write is then
            // skipped. Unlike parked locations, the key is not lowercased here.
            editor = diskCache.edit(key);
            if (editor != null) {
                editor.set(0, gson.toJson(trips));
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (editor != null) {
                // Aborting releases the entry's edit lock, so later edits of this key are not
                // blocked.
                editor.abortUnlessCommitted();
            }
        }
    }

    //asynchronously load trips
    public void getTrips(String key, CacheCallback<Trips> callback){
        new GetTripsTask(key, callback).execute();
    }

    /**
     * Each score is stored under a key made from the token's window and that score's own vin. The
     * score whose vin matches the token's car, ignoring case, is returned. For example, with
     * scores for vins A and B and a token car of b, both are stored and B is returned. An empty
     * array or no match returns null.
     */
    public VehicleScore putScores(Token token, VehicleScore[] vehicleScores){
        DiskLruCache.Editor editor = null;
        VehicleScore retVal = null;

        for(VehicleScore vehicleScore : vehicleScores) {
            try {
                editor = diskCache.edit(token.buildScoreKey(vehicleScore.vin));
                if (editor == null) {
                    // The continue skips both the write and the match check for this score.
                    continue;
                }
                editor.set(0, gson.toJson(vehicleScore));
                editor.commit();
            } catch (IOException e) {
                e.printStackTrace();
                if (editor != null) {
                    editor.abortUnlessCommitted();
                }
            }
            if (vehicleScore.vin != null && token != null && token.car != null &&
                vehicleScore.vin.equalsIgnoreCase(token.car.vin)) {
                retVal = vehicleScore;
            }
        }
        return retVal;
    }

    //asynchronously load scores
    public void getScore(Token token, CacheCallback<VehicleScore> callback){
        // getScoreKey lowercases the car's vin, giving the same key putScores built for the
        // matching score.
        new GetScoreTask(token.getScoreKey(), callback).execute();
    }

    public void putParkedLocation(String key, ParkedLocation parkedLocation){
        DiskLruCache.Editor editor = null;
        try {
            // Lowercased on both put and get, so keys that differ only by case reach the same
            // entry.
            editor = diskCache.edit(key.toLowerCase());
            if (editor != null) {
                editor.set(0, gson.toJson(parkedLocation));
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }
    }

    //asynchronously load parkedLocation
    public void getParkedLocation(String key, CacheCallback<ParkedLocation> callback){
        new GetParkedLocationTask(key.toLowerCase(), callback).execute();
    }


    /**
     * Deletes the cache folder in the external cache directory if external storage is mounted.
     * */
    public static void clearExternalCache(Context context)  {
        // Acts only when external storage is mounted. It deletes the external "cache" folder,
        // which is separate from the app-private directory that the disk cache uses.
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageWriteable = false;
        }

        if (mExternalStorageWriteable) {
            File externalDirectory = null;
            try {
                // getExternalCacheDir can return null, which skips the delete.
                externalDirectory = context.getExternalCacheDir();
            } catch (Exception e) {
                // eat it
            }
            if (externalDirectory != null) {
                File cacheDirectory = new File(externalDirectory.getPath() + File.separator + "cache");
                try {
                    FileUtils.deleteDirectory(cacheDirectory);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A task reads once and delivers once. doInBackground runs on a worker thread, and
     * onPostExecute passes the result to the callback on the main thread.
     */
    class GetParkedLocationTask extends AsyncTask<Void, Void, ParkedLocation> {
        final String key;
        final CacheCallback<ParkedLocation> callback;

        public GetParkedLocationTask(String key, CacheCallback<ParkedLocation> callback) {
            this.key = key;
            this.callback = callback;
        }

        @Override
        protected ParkedLocation doInBackground(Void... params) {
            ParkedLocation data = null;
            // Checking first keeps reads off a closed cache. The result is then null, the same as
            // a miss.
            if (!isCacheClosed()) {
                try {
                    Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        // An entry whose value has zero length is treated as a miss.
                        if (snapshot.getLength(0) > 0) {
                            data =  gson.fromJson(snapshot.getString(0),ParkedLocation.class);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(ParkedLocation data) {
            deliverParkedLocation(data);
        }

        protected void deliverParkedLocation(ParkedLocation data){
            callback.call(data);
        }
    }

    class GetScoreTask extends AsyncTask<Void, Void, VehicleScore> {
        final String key;
        final CacheCallback<VehicleScore> callback;

        public GetScoreTask(String key, CacheCallback<VehicleScore> callback) {
            this.key = key;
            this.callback = callback;
        }

        @Override
        protected VehicleScore doInBackground(Void... params) {
            VehicleScore data = null;
            if (!isCacheClosed()) {
                try {
                    Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        if (snapshot.getLength(0) > 0) {
                            data = gson.fromJson(snapshot.getString(0), VehicleScore.class);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(VehicleScore data) {
            deliverScore(data);
        }

        protected void deliverScore(VehicleScore data){
            callback.call(data);
        }
    }

    class GetTripsTask extends AsyncTask<Void, Void, Trips> {
        final String key;
        final CacheCallback<Trips> callback;

        public GetTripsTask(String key, CacheCallback<Trips> callback) {
            this.key = key;
            this.callback = callback;
        }

        @Override
        protected Trips doInBackground(Void... params) {
            Trips data = null;
            if (!isCacheClosed()) {
                try {
                    Snapshot snapshot = null;
                    // DiskLruCache rejects keys outside its allowed pattern with
                    // IllegalArgumentException. This turns such a trips key into a miss instead of
                    // failing the task.
                    try {
                        snapshot = diskCache.get(key);
                    } catch (IllegalArgumentException e) {
                        ALog.logInfo("LruCache key invalid");
                        snapshot = null;
                    }
                    if (snapshot != null) {
                        if (snapshot.getLength(0) > 0) {
                            data = gson.fromJson(snapshot.getString(0), Trips.class);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return data;
        }

        @Override
        protected void onPostExecute(Trips data) {
            deliverTrips(data);
        }

        protected void deliverTrips(Trips data){
            callback.call(data);
        }
    }
}
