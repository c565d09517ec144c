package com.peltanor.net;

/**
 * Where the net clients and interceptors write their log messages.
 */
public interface LogInterface {

    void logDebug(String message);

    void logException(String message);
}
