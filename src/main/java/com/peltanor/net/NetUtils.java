/*
 * Static helpers for the networking code: one shared Gson instance, a check on whether an OAuth
 * token's lifetime has run out, and two functions that parse a timestamp string as GMT. One of
 * those functions returns display text in a chosen time zone and the other returns epoch
 * milliseconds. Both parsing functions return a fallback value instead of throwing when parsing
 * fails.
 */
package com.peltanor.net;

import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NetUtils {

    private static Gson gson;

    /**
     * Creates the Gson on the first call and hands back that same instance on every later call.
     */
    protected static Gson getGson() {
        if (gson == null)
            gson = new Gson();
        return gson;
    }

    public static boolean isTokenExpired(ResponsesPublic.OAuthResponse response) {
        // created is compared with System.currentTimeMillis, so it is read as epoch milliseconds;
        // expires_in is scaled by 1000L, so it is read as seconds. Example: created 1,000,000 and
        // expires_in 3600 give 4,600,000, and the token counts as expired from that millisecond
        // on, the boundary included.
        if(response.created + response.expires_in * 1000L <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }		
    
    public static String getFormattedDate(String timestamp, String timeZoneString) {
    	String timestampFormatted = "";
    	String timestampZFormatted = "";
        String tripDateFormatted = "unknown";
		Date tripTimeZ;

    	if(timestamp != null) {
    		// Replaces the last four characters with "+000Z" before parsing. A timestamp shorter
    		// than four characters makes substring throw.
    		timestampFormatted = timestamp.substring(0,timestamp.length() - 4);
    		timestampZFormatted = timestampFormatted + "+000Z";
    		SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    		sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    		try {
    			tripTimeZ = sourceDateFormat.parse(timestampZFormatted);
    		} catch (ParseException e) {
    			return "unknown";
    		}
    		
    		SimpleDateFormat destDateFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");
    		// TimeZone.getTimeZone falls back to GMT for an ID it does not recognise, so a bad
    		// zone string still yields text.
    		destDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneString));
    		tripDateFormatted = destDateFormat.format(tripTimeZ);
        }
    	return tripDateFormatted;
    }

	/**
	 * Returns 0L for a null timestamp or one that fails to parse. The result comes from the parsed
	 * Date, which is zone-independent, so timeZoneString and the formatted text do not change the
	 * value returned.
	 */
	public static Long getTimestampFromFormattedDate(String timestamp, String timeZoneString){
		String timestampFormatted = "";
		String timestampZFormatted = "";
		String tripDateFormatted = "";
		Date tripTimeZ;

		if(timestamp != null) {
			timestampFormatted = timestamp.substring(0,timestamp.length() - 4);
			timestampZFormatted = timestampFormatted + "+000Z";
			SimpleDateFormat sourceDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
			sourceDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

			try {
				tripTimeZ = sourceDateFormat.parse(timestampZFormatted);
			} catch (ParseException e) {
				return 0L;
			}

			SimpleDateFormat destDateFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");
			destDateFormat.setTimeZone(TimeZone.getTimeZone(timeZoneString));
			tripDateFormatted = destDateFormat.format(tripTimeZ);

			Date d = tripTimeZ;
			return d.getTime();
		}
		return 0L;
	}
}
