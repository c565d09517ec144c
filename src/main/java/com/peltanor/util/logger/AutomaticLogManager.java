package com.peltanor.util.logger;

import java.util.ArrayList;
import java.util.List;

/*
 ***************************************************************************************************
 ************** NOTES **************************************************************************
 ***************************************************************************************************

 Usage:
 Implement the AutomaticLogger interface and register the logger instance with the AutomaticLogManager
 AutomaticLogManager.addLogger(int level, AutomaticLogger logger);
 /**************************************************************************************************
 */

/**
 * Automatic log manager class. Handles all logs, method will pass on log events to loggers
 * set up with AutomaticLogger interface.
 */
public class AutomaticLogManager {

    /* Trace level, functioning as verbose */
    private static List<AutomaticLogger> traceLoggers = new ArrayList<AutomaticLogger>();
    private static List<AutomaticLogger> debugLoggers = new ArrayList<AutomaticLogger>();
    private static List<AutomaticLogger> infoLoggers = new ArrayList<AutomaticLogger>();
    private static List<AutomaticLogger> errorLoggers = new ArrayList<AutomaticLogger>();

    /**
     * Uses specified logger to enable logging at specified level
     *
     * @param level  Minimum level required to trigger logger (1 trace, 2 debug, 3 info, 4 error)
     * @param logger Class that implements AutomaticLogger interface
     *               <p/>
     *               Logs sent up to ERROR level will trigger the logger. For instance, setting level
     *               to INFO will result in passing ERROR and INFO logs to the Logger implementation
     *               provided in the logger parameter.
     */
    public static void addLogger(int level, AutomaticLogger logger) {
        // Levels outside 1-4 are ignored without notice. A logger registered twice, or at two
        // levels, receives each message once per registration.
        switch (level) {
            case 4:
                errorLoggers.add(logger);
                break;
            case 3:
                infoLoggers.add(logger);
                break;
            case 2:
                debugLoggers.add(logger);
                break;
            case 1:
                traceLoggers.add(logger);
                break;
        }
    }

    /**
     * Level 4 keeps the exception object for error loggers, while other levels log only its text.
     * A null exception below level 4 logs nothing, since its description is null.
     */
    public static void logWithException(int level, String TAG, Exception e) {
        if (level == 4) {
            logError(TAG, e);
        } else {
            String logMessage = describeException(e);
            logWithMessage(level, TAG, logMessage);
        }
    }

    public static void logWithMessage(int level, String TAG, String logMessage) {
        // Null and empty messages are dropped at every level.
        if (logMessage != null && !logMessage.equals("")) {
            switch (level) {
                case 1:
                    logVerbose(TAG, logMessage);
                    break;
                case 4:
                    logErrorMessage(TAG, logMessage);
                    break;
                case 2:
                    logDebug(TAG, logMessage);
                    break;
                case 3:
                    logInfo(TAG, logMessage);
                    break;
                default:
                    break;
            }
        }
    }

    private static void logVerbose(String TAG, String logMessage) {
        for (AutomaticLogger logger : traceLoggers) {
            logger.log(TAG, logMessage, null);
        }
    }

    /**
     * Each level logs to its own list and then falls through to the level below. A logger
     * registered at level N therefore receives every message of level N and above; e.g. an info
     * message reaches the info, debug and trace loggers.
     */
    private static void logDebug(String TAG, String message) {
        for (AutomaticLogger logger : debugLoggers)
            logger.log(TAG, message, null);

        logVerbose(TAG, message);
    }

    private static void logInfo(String TAG, String logMessage) {
        for (AutomaticLogger logger : infoLoggers)
            logger.log(TAG, logMessage, null);

        logDebug(TAG, logMessage);
    }

    private static void logError(String TAG, Exception e) {
        String message = describeException(e);
        // A null exception still notifies every logger, with an empty message.
        if (message == null)
            message = "";

        for (AutomaticLogger logger : errorLoggers)
            logger.log(TAG, message, e);

        logInfo(TAG, message);
    }

    private static void logErrorMessage(String TAG, String message) {
        for (AutomaticLogger logger : errorLoggers) {
            // Error loggers always get an exception here. It is created in this method, so its
            // stack trace starts here rather than at the caller.
            logger.log(TAG, message, new Exception(message));
        }

        logInfo(TAG, message);
    }

    /**
     * Puts the class name and message on the first line, then one stack frame per line, using the
     * platform line separator. Null in gives null out.
     */
    private static String describeException(Exception e) {
        if (e == null) {
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();
        String errorType = e.getClass().getName();
        stringBuilder.append(errorType);
        if (e.getMessage() != null && !e.getMessage().equals("")) {
            stringBuilder.append(": ").append(e.getMessage());
        }
        stringBuilder.append(System.getProperty("line.separator"));

        for (StackTraceElement ste : e.getStackTrace()) {
            if (ste != null && ste.toString() != "") {
                stringBuilder.append(ste.toString()).append(System.getProperty("line.separator"));
            }
        }

        return stringBuilder.toString();
    }
}
