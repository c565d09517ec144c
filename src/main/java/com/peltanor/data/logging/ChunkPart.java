/*
 * Wraps an archived log chunk file whose name is "<type prefix>-<index>" and parses both parts
 * from that name. LogFile names each new chunk from getNextChunkIndex, and Logs uses forFile,
 * findChunk and the index helpers to pick chunks from a batch directory. readEntries turns the
 * chunk's JSON array back into entries, using the Gson and entry type of the LogFile it is given.
 */
package com.peltanor.data.logging;

import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.util.ALog;
import com.crashlytics.android.Crashlytics;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.MalformedJsonException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ChunkPart<T> extends File {

	String logType;
	int chunkIndex;

	/**
	 * Splits the file name on "-", so "dr-3" gives logType "dr" and chunkIndex 3; a name without
	 * "-" or with a non-numeric second part throws here.
	 */
	public ChunkPart(File ancestor) {
		super(ancestor.getAbsolutePath());
		String[] split = ancestor.getName().split("-");
		logType = split[0];
		chunkIndex = Integer.valueOf(split[1]);
	}
	
	/**
	 * True when this chunk holds the highest index in dir, because getNextIndexIn returns that
	 * highest index plus one.
	 */
	public boolean isNextChunkOf(File dir) {
		return chunkIndex+1 == getNextIndexIn(dir);
	}
	
	public int getNextIndex() {
		return chunkIndex + 1;
	}

	/**
	 * Parses every file in the directory as a chunk and returns one past the highest index, or 0
	 * when there are no files; for example "de-0" and "dr-2" give 3. Every file name there must
	 * parse, or the constructor throws.
	 */
	public Integer getNextIndexIn(File directory) {
		File[] files = directory.listFiles();
		int maxVal = 0;
        Boolean emptyDir = true;
		for(File file : files) {
			ChunkPart cursor = new ChunkPart(file);
			if(cursor.chunkIndex + 1 > maxVal) {
				maxVal = cursor.chunkIndex + 1;
			}
            emptyDir = false;
		}
		return !emptyDir ? maxVal : 0;
	}

	/**
	 * Returns the first file whose prefix and index both match, or null when none does.
	 */
	public static ChunkPart findChunk(String logtype, int chunkIndex, File directory) {
		for(File file : directory.listFiles()) {
			ChunkPart chunkPart = new ChunkPart(file);
			if(chunkPart.logType.equals(logtype) && chunkPart.chunkIndex == chunkIndex) {
				return chunkPart;
			}
		}
		return null;
	}
	
	/**
	 * Only the part before the first "-" is checked, and only the four log prefixes give a chunk;
	 * any other prefix gives null.
	 */
	public static ChunkPart forFile(File file) {
		String prefix = file.getName().split("-")[0];
		if(prefix.equals(Logs.debugPrefix)) {
			return new ChunkPart<>(file);
		} 
		else if(prefix.equals(Logs.drivePrefix)) {
			return new ChunkPart<>(file);
		}
		else if(prefix.equals(Logs.locationPrefix)) {
			return new ChunkPart<>(file);
		}
		else if(prefix.equals(Logs.eventPrefix)) {
			return new ChunkPart<>(file);
		} 
		else {
			return null;
		}
	}

	/**
	 * Reads the file as one JSON array and converts each element with the LogFile's Gson into its
	 * entry type. If the file can't be opened, an empty list is returned. On a parse error the
	 * entries read so far are returned and the chunk file is deleted.
	 */
	public List<T> readEntries(LogFile logFile) {
		List<T> entries = new ArrayList<T>();
		JsonReader reader;

        try {
            reader = new JsonReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(this))));
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
            Crashlytics.logException(fnf);
            return entries;
        }

		try {
			reader.beginArray();
			while (reader.hasNext()) {
                T entry = (T) logFile.getGson().fromJson(reader, logFile.getEntryType());
				entries.add(entry);
			}
			reader.endArray();
			reader.close();
		} catch (Exception e) {
            // Only malformed JSON gets an excerpt of the text around the error; other errors are
            // just reported.
            if(e instanceof MalformedJsonException) {
                reportBadJson(e);
            } else Crashlytics.logException(e);
			e.printStackTrace();
            try {
                reader.close();
                FileUtils.forceDelete(this);
            } catch (IOException ie) {
                ALog.logFatalError("Fatal: Can't delete chunk from filesystem!", ie, false);
                ie.printStackTrace();
            }
		} finally {
            try {
                reader.close();
            } catch (IOException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
		return entries;
	}

	/**
	 * Looks only at chunks in logsDir with this prefix and returns one past the highest index, or
	 * 0 when none exist; "ev-0" and "ev-4" give 5.
	 */
	public static int getNextChunkIndex(String prefix) {
		int nextChunk = -1;
		final File[] files = Logs.logsDir.listFiles();
		if(files != null) {
			for(File file : files) {
				final ChunkPart cursor = new ChunkPart(file);
				if(cursor.logType.equals(prefix) && cursor.chunkIndex > nextChunk) {
					nextChunk = cursor.chunkIndex;
				}
			}
		}
		return nextChunk == -1 ? 0 : nextChunk + 1;
	}

	/**
	 * Takes the error position from the last word of the exception message and cuts a window of
	 * about 120 characters around it. An error at 500 gives 440 to 560, one at 30 gives 0 to 120,
	 * and the end is kept within the file length.
	 */
	private void reportBadJson(Exception e) {
		int offset = 120;
        HashMap<String, Object> extras = new HashMap<String, Object>();
        try {
            String contents = FileUtils.readFileToString(this);
            long fileSize = length();
            String[] split = e.getMessage().split(" ");
            int errorLoc = Integer.valueOf(split[split.length - 1]);
            int start = errorLoc - offset/2;
            int end = errorLoc + offset/2;
            if (start < 0) {
                start = 0;
                end = offset;
            } else if (start >= fileSize) {
                start = (int) fileSize - offset / 2;
                end = (int)fileSize;
            }

            if (end >= fileSize) {
                end = (int) fileSize;
            } else {
                offset = start;
            }

            String badJson = contents.substring(start, end);
            DebugActivity.logTagged("Error: " + e.getMessage(), badJson);
            extras.put("bad_json", badJson);
            Crashlytics.logException(e);
        } catch (Exception ie) {
            DebugActivity.logMessage("Failed completely");
            extras.put("bad_json", "Failed completely =(");
            Crashlytics.logException(e);
            e.printStackTrace();
        }
	}

}
