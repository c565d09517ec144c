/*
 * Owns the four log files (debug, drive, location, event), each with its own Gson setup, and cuts
 * all of them into chunks once their combined size reaches maxLogBytes. createUploadBatch reuses
 * the newest batch directory or moves every chunk in logsDir into a new UUID-named one. It then
 * reads the chunks that share one index into an UploadData request and pairs it with an
 * UploadBatch of the files it read. Size checks run only on every tenth write notification.
 */
package com.peltanor.data.logging;

import android.content.Context;
import android.os.Build;
import android.util.Pair;

import com.peltanor.AutomaticApplication;
import com.peltanor.data.managers.LogManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.net.RequestsInternal;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class Logs {

	/**
	 * Selects the temp file name and chunk prefix in LogFile.initLogFile.
	 */
	public static enum LogType { DEBUG, DRIVE, LOCATION, EVENT }

	// file/ directory prefixes
	public static String debugPrefix = "de";
	/**
	 * These prefixes form the part of a chunk name before "-", so they must not contain "-",
	 * because ChunkPart splits names on it.
	 */
	public static String drivePrefix = "dr";
	public static String locationPrefix = "loc";
	public static String eventPrefix = "ev";

	public static String debugTempName = "debug.temp";
	public static String driveTempName = "drive.temp";
	public static String locationTempName = "location.temp";
	public static String eventTempName = "event.temp";

	/**
	 * 1 MiB limit on the combined size of the four temp files.
	 */
	public static int maxLogBytes = 1024*1024;

	/**
	 * logsDir holds finished chunks, batchesDir holds one directory per upload batch, and filesDir
	 * holds the temp files being written.
	 */
	public static final File logsDir = AutomaticApplication.getAppContext().getDir("logs", Context.MODE_PRIVATE);
	public static final File batchesDir = AutomaticApplication.getAppContext().getDir("batches", Context.MODE_PRIVATE);
    public static final File filesDir = AutomaticApplication.getAppContext().getFilesDir();

    /**
     * Values are stored as Object, so every loop over them casts back to LogFile.
     */
    private HashMap<LogType, Object> logFiles = new HashMap<LogType, Object>();

 	public LogFile<RequestsInternal.DebugLog> debugLog;
	public LogFile<Map<String, ?>> driveLog;
	public LogFile<Map<String, ?>> locationLog;
	public LogFile<RequestsInternal.RealTimeEventLog> eventLog;

	private int writeCount = 0;
	/**
	 * Read by the size listener so that writes arriving while cut is running don't start a second
	 * cut.
	 */
	public Boolean cutting = false;

	/**
	 * Debug and location use a plain Gson, drive adds the Number serializer, and event also
	 * renames fields; every log reports to sizeListener.
	 */
	public Logs() throws IOException {
		logFiles.put(LogType.DEBUG, new LogFile<RequestsInternal.DebugLog>(
				LogType.DEBUG, new Gson(), new TypeToken<RequestsInternal.DebugLog>(){}.getType()));
        debugLog = (LogFile<RequestsInternal.DebugLog>)logFiles.get(LogType.DEBUG);
        debugLog.addListener(sizeListener);

		logFiles.put(LogType.DRIVE, new LogFile<Map<String, ?>>(
				LogType.DRIVE, createDefaultGson(), new TypeToken<Map<String, ?>>(){}.getType()));
        driveLog = (LogFile<Map<String, ?>>)logFiles.get(LogType.DRIVE);
        driveLog.addListener(sizeListener);

		logFiles.put(LogType.LOCATION, new LogFile<Map<String, ?>>(
				LogType.LOCATION, new Gson(), new TypeToken<Map<String, ?>>(){}.getType()));
        locationLog = (LogFile<Map<String,?>>)logFiles.get(LogType.LOCATION);
        locationLog.addListener(sizeListener);

		logFiles.put(LogType.EVENT, new LogFile<RequestsInternal.RealTimeEventLog>(
				LogType.EVENT, createEventGson(), new TypeToken<RequestsInternal.RealTimeEventLog>(){}.getType()));
        eventLog = (LogFile<RequestsInternal.RealTimeEventLog>)logFiles.get(LogType.EVENT);
        eventLog.addListener(sizeListener);
	}

	public void clearAll() {
        for (Object logFileObject : logFiles.values()) {
            LogFile logFile = (LogFile) logFileObject;
            logFile.clear();
        }
	}
	
	public long getTotalSize() {
		long size = 0;
        for (Object logFileObject : logFiles.values()) {
            LogFile logFile = (LogFile) logFileObject;
            size += logFile.getSize();
        }
		return size;
	}

    public HashMap<String, Object> getSizes() {
        return MutableMap.of(
            "drive", String.valueOf(driveLog.getSize()),
            "debug", String.valueOf(debugLog.getSize()),
            "locations", String.valueOf(locationLog.getSize()),
            "events", String.valueOf(eventLog.getSize())
        );
    }

	/**
	 * Cuts the logs in map order and stops at the first failure, returning false; logs cut before
	 * that stay cut.
	 */
	public boolean cut() {
        cutting = true;
		DebugActivity.logMessage("Cutting logs");
        for (Object logFileObject : logFiles.values()) {
            LogFile logFile = (LogFile) logFileObject;
            if (!logFile.cutChunk()) {
                cutting = false;
                return false;
            }
        }
        cutting = false;
		return true;
	}

	/**
	 * Synchronized so that only one batch is built at a time. The newest batch directory by
	 * modification time is reused if one exists. The first file listed in the batch is the anchor,
	 * and its index selects at most one chunk per log type. An empty batch or an anchor whose name
	 * fails to parse deletes the log files and returns null.
	 */
	public synchronized Pair<RequestsInternal.UploadData, UploadBatch> createUploadBatch() {


		File[] dirs = batchesDir.listFiles();
		Arrays.sort(dirs, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
		File uploadBatchDir = dirs != null && dirs.length > 0 ? dirs[0] : null;
		// if no unfinished uploads, try to make a new batch
		if(uploadBatchDir == null) {
			// find chunks
			File[] chunks = logsDir.listFiles();
			// if no chunks, there's nothing to do!
			if(chunks == null || chunks.length == 0) {
				ALog.logInfo("Error: no chunks and no batches!  Done!");
				return null;
			}
			String newBatchDirName = UUID.randomUUID().toString();
			uploadBatchDir = new File(Logs.batchesDir, newBatchDirName);
			try {
				for (File chunk : chunks) {
					FileUtils.moveFileToDirectory(chunk, uploadBatchDir, true);
				}
			} catch (IOException e) {
				ALog.logFatal("Failed to create batch directory!");
				return null;
			}
		}
		
		UploadBatch batch = null;
		final RequestsInternal.UploadData data = new RequestsInternal.UploadData(Utils.getVersionCode(), Utils.getOsVersion(), Build.MODEL, uploadBatchDir.getName(), TimeZone.getDefault().getID(), 1);
		
		final List<ChunkPart> usedParts = new ArrayList<ChunkPart>();
		ChunkPart anchor;
		try {
			anchor = ChunkPart.forFile(uploadBatchDir.listFiles()[0]);
		} catch (Exception e) {
			LogManager.deleteLogFiles();
			return null;
		}
		

		ChunkPart debugChunk = ChunkPart.findChunk(Logs.debugPrefix, anchor.chunkIndex, uploadBatchDir);
		if(debugChunk != null) {
			data.debugs = debugChunk.readEntries(debugLog);
			usedParts.add(debugChunk);
		}

		ChunkPart driveChunk = ChunkPart.findChunk(Logs.drivePrefix, anchor.chunkIndex, uploadBatchDir);
		if(driveChunk != null) {
			data.drives = driveChunk.readEntries(driveLog);
			usedParts.add(driveChunk);
		}

		ChunkPart locationChunk = ChunkPart.findChunk(Logs.locationPrefix, anchor.chunkIndex, uploadBatchDir);
		if(locationChunk != null) {
			data.locations = locationChunk.readEntries(locationLog);
			usedParts.add(locationChunk);
		}


		ChunkPart eventChunk = ChunkPart.findChunk(Logs.eventPrefix, anchor.chunkIndex, uploadBatchDir);
		if(eventChunk != null) {
			data.events = eventChunk.readEntries(eventLog);
			usedParts.add(eventChunk);
		}

		// chunksRemaining is one past the highest index in the batch: with chunks up to 4 it is 5,
		// so anchor 2 gives has_more true while anchor 4, being the last chunk, gives false.
		int chunksRemaining = anchor.getNextIndexIn(uploadBatchDir);
		boolean isAnchorTheLastChunk = anchor.isNextChunkOf(uploadBatchDir);
		boolean has_more = isAnchorTheLastChunk ? false : (chunksRemaining > 0 ? true : false);
		data.setChunkInfo(chunksRemaining, anchor.chunkIndex);

		ALog.logInfoWithDetail(
				"Chunk: " + has_more + ", " + anchor.getNextIndex() + " of " + chunksRemaining + " for upload_batch " + uploadBatchDir.getName(),
				Utils.describeUnclaimedChunks());

		// Records the batch directory and the chunk files read into this request.
		batch = new UploadBatch(uploadBatchDir, usedParts);

		return Pair.create(data, batch);
	}

    /**
     * Runs after every queued write; when it cuts, it does so on the writer's thread and blocks on
     * each cutChunk in turn.
     */
    public LogFile.LogEntryAddedListener sizeListener = new LogFile.LogEntryAddedListener() {
        @Override
        public void onEntryAdded() {
            if (checkSizeThrottled() >= maxLogBytes && !cutting) {
                cut();
            }
        }
    };

    /**
     * Returns 0 on nine calls out of ten, so only every tenth write can trigger a cut; the tenth
     * call sums the sizes and resets the counter.
     */
    private long checkSizeThrottled() {
        writeCount++;
        long size = 0;
        if (writeCount >= 10) {
            writeCount = 0;
            size = getTotalSize();
        }
        return size;
    }

	/**
	 * Numbers go through UnsignedByteSerializer and field names become lower case with
	 * underscores, so fieldName becomes field_name.
	 */
	private Gson createEventGson() {
		return new GsonBuilder()
				.registerTypeHierarchyAdapter(Number.class, new Utils.UnsignedByteSerializer())
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
	}

    /**
     * Same Number serializer as the event Gson, but field names are kept as they are.
     */
    private Gson createDefaultGson() {
        return new GsonBuilder().registerTypeHierarchyAdapter(Number.class, new Utils.UnsignedByteSerializer()).create();
    }
	
}
