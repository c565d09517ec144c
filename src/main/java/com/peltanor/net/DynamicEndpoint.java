/*
 * Gives Retrofit a base URL that can change after the adapter is built, because Retrofit reads
 * getUrl for each request.
 */
package com.peltanor.net;

import retrofit.Endpoint;

public class DynamicEndpoint implements Endpoint {

    private String baseUrl;

    public DynamicEndpoint(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * After reset, getUrl returns null until setBaseUrl is called again.
     */
    public void reset() { baseUrl = null; }

    @Override
    public String getUrl() {
        return baseUrl;
    }

    @Override
    public String getName() {
        return null;
    }
}
