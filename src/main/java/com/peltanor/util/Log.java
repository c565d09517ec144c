/*
 * Each write method appends "tag: msg", plus the stack trace for the trace variants, to an
 * in-memory history and forwards the call to android.util.Log at the matching priority.
 * sendHistoryByEmail joins that history into one email intent. The history is shared static state
 * guarded by the class lock, which both appendHistory and sendHistoryByEmail hold. isLoggable and
 * wtf pass straight through without touching the history.
 */
package com.peltanor.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayDeque;

/**
 * A simple logging class that also keeps a history of the latest log lines.
 */
public class Log
{
    public static int level = 4;

    private static ArrayDeque<String> history = new ArrayDeque<String>();

    private static synchronized void appendHistory(String s)
    {
        history.addLast(s);
        // Caps the history at 2000 entries by dropping the oldest, so the 2001st append evicts the
        // first.
        if (history.size() > 2000) {
            history.removeFirst();
        }
    }

    /**
     * Holds the same lock as appendHistory, so no entry is added while the for-each walks the
     * deque; that would make ArrayDeque's iterator throw ConcurrentModificationException.
     */
    public static synchronized void sendHistoryByEmail(Activity activity, String subject)
    {
        StringBuilder selmlogsb = new StringBuilder();
        for (String s : history)
        {
            selmlogsb.append(s).append('\n');
        }

        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"android-debug@company.example"});
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        i.putExtra(android.content.Intent.EXTRA_TEXT, selmlogsb.toString());

        try {
            // If startActivity throws ActivityNotFoundException, a short toast is shown instead
            // and the history text is dropped.
            activity.startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void debug(String tag, String msg)
    {
        appendHistory(tag + ": " + msg);
        android.util.Log.d(tag, msg);
    }

    public static void debugWithTrace(String tag, String msg, Throwable e)
    {
        // The entry includes the full stack trace text, yet it counts as a single entry toward the
        // 2000 cap.
        appendHistory(tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(e));
        android.util.Log.d(tag, msg, e);
    }

    public static void warning(String tag, String msg)
    {
        appendHistory(tag + ": " + msg);
        android.util.Log.w(tag, msg);
    }

    public static void info(String tag, String msg)
    {
        appendHistory(tag + ": " + msg);
        android.util.Log.i(tag, msg);
    }

    public static void error(String tag, String msg)
    {
        appendHistory(tag + ": " + msg);
        android.util.Log.e(tag, msg);
    }

    public static void errorWithTrace(String tag, String msg, Throwable e){
        appendHistory(tag + ": " + msg + "\n" + android.util.Log.getStackTraceString(e));
        android.util.Log.e(tag, msg, e);
    }

    public static boolean isLoggable(String tag, int level){
        return android.util.Log.isLoggable(tag, level);
    }

    public static int wtf(String tag, String msg){
        return android.util.Log.wtf(tag, msg);
    }
}
