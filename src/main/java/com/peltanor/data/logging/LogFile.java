/*
 * Appends entries of one log type, as a growing JSON array, to a temp file in the app's files
 * directory. On request it closes the array, copies the file into logsDir as the next numbered
 * chunk, and starts a new empty temp file. Writes, clears and chunk cuts are all submitted to an
 * executor made for this log type. write notifies listeners as soon as the entry is queued, and
 * cutChunk blocks its caller until archiving returns a result.
 */
package com.peltanor.data.logging;

import android.text.TextUtils;

import com.peltanor.AutomaticApplication;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.util.LogThreadExecutor;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.FileUtils;

public class LogFile<T> {

    /**
     * Fired each time write queues an entry; Logs uses it to check total log size.
     */
    public interface LogEntryAddedListener {
        public void onEntryAdded();
    }

    private File file;
    private ExecutorService executor;
    private Gson gson;
    private Type entryType;
    private String tempFileName;
    private String chunkPrefix;
    private Logs.LogType type;
    /**
     * Recomputed from the file length on each write to decide whether a comma must come before the
     * entry.
     */
    private Boolean firstEntry = null;
    private List<LogEntryAddedListener> listeners = new ArrayList<LogEntryAddedListener>();

    /**
     * The Gson and Type set here are used both to write entries and, through getGson and
     * getEntryType, by ChunkPart to read them back.
     */
    public LogFile(Logs.LogType t, Gson g, Type e) {
        type = t;
        executor = new LogThreadExecutor(t.name());
        entryType = e;
        gson = g;
        initLogFile();
    }

    /**
     * Picks the temp file name and chunk prefix for the log type, then touches the file so it
     * exists even when empty; failure to create it is only logged.
     */
    private void initLogFile() {
        switch (type) {
            case DEBUG:
                tempFileName = Logs.debugTempName;
                chunkPrefix = Logs.debugPrefix;
                break;
            case DRIVE:
                tempFileName = Logs.driveTempName;
                chunkPrefix = Logs.drivePrefix;
                break;
            case LOCATION:
                tempFileName = Logs.locationTempName;
                chunkPrefix = Logs.locationPrefix;
                break;
            case EVENT:
                tempFileName = Logs.eventTempName;
                chunkPrefix = Logs.eventPrefix;
                break;
        }
        file = new File(Logs.filesDir, tempFileName);

        try {
            FileUtils.touch(file);
        } catch (IOException e) {
            DebugActivity.logMessage("Error: Could not create log file: " + tempFileName);
            Crashlytics.logException(e);
        }
    }

    /**
     * Listeners run on the caller's thread straight after queuing, so they can run before the
     * entry reaches the file.
     */
    public void write(final T entry) {
        executor.submit(new Runnable() {
            public void run() {
                writeEntry(entry);
            }
        });
        notifyListeners();
    }

    public long getSize() {
        return file.length();
    }

    /**
     * Context.deleteFile removes the named file from the app's files directory, where initLogFile
     * then creates it again empty.
     */
    public void clear() {
        executor.submit(new Runnable() {
            public void run() {
                AutomaticApplication.getAppContext().deleteFile(tempFileName);
                initLogFile();
            }
        });
    }

    private void recreate() {
        try {
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
            DebugActivity.logMessage("Error: Couldn't delete log file " + tempFileName);
        }
        initLogFile();
    }

    /**
     * Opens the file in append mode on each call; a Character is written as a raw byte, which is
     * how archiveToChunk appends the closing "]", and anything else is written as JSON.
     */
    private void writeEntry(Object entry) {
        if(entry == null) return;
        FileOutputStream out = null;
        BufferedOutputStream bw = null;
        try {
            out = new FileOutputStream(file, true);
            bw = new BufferedOutputStream(out);
            if (entry instanceof Character) {
                bw.write((Character) entry);
            } else {
                String newEntry = gson.toJson(entry, entryType);
                // Empty or non-graphic JSON text is dropped without writing.
                if (isPrintable(newEntry)) {
                    // The file length decides the punctuation: an empty file gets "[" first, a
                    // length of 1 means only "[" is present so no comma is needed, and any longer
                    // file gets a comma, giving "[{a},{b}".
                    if (file.length() == 0) {
                        bw.write('[');
                        firstEntry = true;
                    } else if (file.length() == 1) {
                        firstEntry = true;
                    } else {
                        firstEntry = false;
                    }
                    if (!firstEntry) {
                        bw.write(',');
                    }
                    firstEntry = false;
                    bw.write(newEntry.getBytes());
                } else return;
            }
        } catch (FileNotFoundException e) {
            DebugActivity.logMessage("ERROR: Missed a log entry due to FileNotFoundException");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            DebugActivity.logMessage("IOException in LogFile.write()");
            Crashlytics.logException(e);
        } finally {
            if (bw != null && out != null) {
                try {
                    // Flushes and syncs to disk before closing, so the next call's file.length()
                    // includes this entry.
                    bw.flush();
                    out.flush();
                    out.getFD().sync();
                } catch (IOException e) {
                    e.printStackTrace();
                    DebugActivity.logMessage("IOException in LogFile.write()");
                    Crashlytics.logException(e);
                } finally {
                    try {
                        bw.close();
                    } catch (IOException e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        return;
    }

    private boolean isPrintable(String s) {
        return s != null && s.length() > 0 && TextUtils.isGraphic(s);
    }

    /**
     * The chunk is named prefix-index, for example "dr-5". An empty or missing temp file archives
     * nothing and still counts as success. Otherwise the array is closed with "]", the file is
     * copied into logsDir and the temp file is deleted and recreated; any failure clears the temp
     * file and returns false.
     */
    private Boolean archiveToChunk() {
        Boolean success = true;
        try {
            int nextIndex = ChunkPart.getNextChunkIndex(chunkPrefix);
            String archiveFileName = chunkPrefix + "-" + nextIndex;

            File chunkFile = new File(Logs.logsDir, archiveFileName);

            if (!file.exists() || file.length() <= 0) {
                DebugActivity.logMessage("No file found for " + tempFileName);
                return success;
            }

            writeEntry(']');

            FileUtils.copyFile(file, chunkFile);

            recreate();
        } catch (Exception e) {
            success = false;
            e.printStackTrace();
            Crashlytics.logException(e);
            clear();
        }

        return success;
    }

    /**
     * Runs archiveToChunk on the executor and waits for its result; an interruption or a failure
     * inside the task gives false.
     */
    public Boolean cutChunk() {
        Boolean retVal = true;
        try {
            retVal = (Boolean) executor.submit(new Callable() {
                public Object call() {
                    return archive();
                }
                public Boolean archive() {
                    Boolean success;
                    try {
                        success = archiveToChunk();
                    } catch (Exception e) {
                        success = false;
                        e.printStackTrace();
                        Crashlytics.logException(e);
                    }
                    return success;
                }
            }).get();
        } catch (InterruptedException e) {
            retVal = false;
            e.printStackTrace();
        } catch (ExecutionException e) {
            retVal = false;
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Runs on whichever thread called write.
     */
    private void notifyListeners() {
        for(LogEntryAddedListener listener : listeners) {
            listener.onEntryAdded();
        }
    }

    public void addListener(LogEntryAddedListener listener) {
        listeners.add(listener);
    }

    public Type getEntryType() { return entryType; }

    public Gson getGson() { return gson; }

    public File getFile() { return file; }

}
