/*
 * Shows log entries as list rows, styling each row by which keyword its title contains. Tapping a
 * row opens a dialog that renders the entry's detail (or its title) as pretty-printed JSON in a
 * WebView. If that text does not parse as JSON, the dialog falls back to plain text. Filtering
 * always searches allEntries, a snapshot copied once in the constructor, and then rebuilds the
 * displayed list through the adapter's clear() and add(). getView and showJsonDialog both index
 * the entries field by position.
 */
package com.peltanor.util.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.peltanor.R;
import com.peltanor.ui.debug.LogEventEntry;
import com.peltanor.util.ALog;
import com.peltanor.util.TimeUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class EventLogAdapter extends ArrayAdapter<LogEventEntry> implements Filterable {

    /**
     * The list handed to the superclass; getView and showJsonDialog read rows from it by position.
     */
    private final List<LogEventEntry> entries;
    /**
     * A separate copy, so a filter can shrink the displayed list and a later empty filter can
     * still restore every original entry; items added to the caller's list after construction are
     * not in it.
     */
    private final List<LogEventEntry> allEntries;
    /**
     * Supplies the layout inflater for rows and the context for the dialog builder.
     */
    private Activity activity;

    /**
     * The stylesheet and script paths are relative, so they resolve against the asset base URL
     * given in showJsonDialog; the highlight script only runs because JavaScript is enabled on the
     * WebView.
     */
    final String htmlHeader = "<html>\n" +
            "<head>\n" +
            "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=yes, width=device-width\" />" +
            "<link rel=\"stylesheet\" href=\"css/default.css\">\n" +
            "<script src=\"js/highlight.pack.js\"></script>\n" +
            "<script>hljs.initHighlightingOnLoad();</script>\n" +
            "</head>\n" +
            "\n" +
            "<body>\n" +
            "<pre><code>";

    /**
     * Must close exactly the pre and code tags that htmlHeader opens.
     */
    final String htmlFooter = "</code></pre>\n" +
            "</body>\n" +
            "\n" +
            "</html>";

    /**
     * Used when the text is not valid JSON, so it has no stylesheet or script and only opens a pre
     * block for plainFooter to close.
     */
    final String plainHeader = "<html>\n" +
            "\n" +
            "<body>\n" +
            "<pre>";

    final String plainFooter = "</pre>\n" +
            "</body>\n" +
            "\n" +
            "</html>";

    public EventLogAdapter(Activity activity, List<LogEventEntry> eventList) {
        super(activity, R.layout.event_log_entry, eventList);

        this.entries = eventList;
        // The copy must be taken here, before any filter runs, because publishResults later
        // empties and refills the displayed list.
        this.allEntries = new ArrayList<>(entries);
        this.activity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a new row caches its TextView in a holder stored as the view tag, and
        // a reused row gets the holder back from that tag instead of looking the view up again.
        View rowView = convertView;
        EventLogRowHolder holder;

        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();

            rowView = inflater.inflate(R.layout.event_log_entry, parent, false);

            holder = new EventLogRowHolder();
            holder.textView = (TextView) rowView.findViewById(R.id.event_log_text);

            rowView.setTag(holder);
        } else {
            holder = (EventLogRowHolder) rowView.getTag();
        }

        holder.timestamp = entries.get(position).getTimestamp();
        holder.textView.setText(entries.get(position).getTitle());

        // The keyword checks below read the text as it was set on the view, which is the entry's
        // title.
        final String text = holder.textView.getText().toString();

        final int dimGray = -7829368;
        final int black = Color.BLACK;
        final int white = Color.WHITE;

        final int orange = Color.parseColor("#f87500");

        final int malformedRed = Color.parseColor("#ac0000");
        final int green = Color.parseColor("#0a8800");
        final int actualBlue = Color.parseColor("#1c44b5");
        final int ignitionYellow = Color.parseColor("#ded600");
        final int timeoutGray = Color.parseColor("#7a868c");
        final int deviceDiscPink = Color.parseColor("#ff0096");
        final int locPurple = Color.parseColor("#be00b7");

        final int amberGoodWarning = Color.parseColor("#ff7e00");

        // Reset the recycled row to its default look, then highlight by keyword
        holder.textView.setTextColor(dimGray);
        // Rebuilding the typeface as NORMAL removes bold left by an earlier bind, because the
        // branches below derive their bold typeface from the current one.
        holder.textView.setTypeface(Typeface.create(holder.textView.getTypeface(), Typeface.NORMAL));
        holder.textView.setBackgroundColor(Color.TRANSPARENT);

        // The first matching branch wins, so order matters: a title containing both "FAILED" and
        // "Success" turns green, because the success check comes first. All checks are
        // case-sensitive, and a title with no match keeps the reset look.
        if(text.contains("LOCATION_CHANGED")) {
            holder.textView.setTextColor(green);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("BLUETOOTH_CONNECTED")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(actualBlue);
        } else if(text.contains("SIGNIFICANT_MOVEMENT")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(orange);
        } else if(text.contains("EVENT_DEVICE_CONNECTED")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(green);
        } else if(text.contains("DEVICE_IGN_ON")) {
            holder.textView.setTextColor(black);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(ignitionYellow);
        } else if(text.contains("DEVICE_IGN_OFF")) {
            holder.textView.setTextColor(black);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("_state_machine.changed, drive")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(locPurple);
        } else if(text.contains("_state_machine.changed, bluetooth")) {
            holder.textView.setTextColor(actualBlue);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("DRIVE_ENDED")) {
            holder.textView.setTextColor(malformedRed);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("200:") || text.contains("status = SUCCESS") || text.contains("Success") || text.contains("success") || text.contains("Succeeded")) {
            holder.textView.setTextColor(green);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("FAILED")) {
            holder.textView.setTextColor(malformedRed);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("TIMEOUT")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(timeoutGray);
        } else if(text.contains("DEVICE_DISCONNECTED")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(malformedRed);
        } else if(text.contains("Scanned BT")) {
            holder.textView.setTextColor(actualBlue);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("_state_machine.changed")) {
            holder.textView.setTextColor(black);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("onCreate()")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(deviceDiscPink);
        } else if(text.contains("TroubleCodesDao")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(orange);
        } else if(text.contains("MalfunctionManager")) {
            holder.textView.setTextColor(white);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
            holder.textView.setBackgroundColor(malformedRed);
        } else if(text.contains("Error") || text.contains("Failure") || text.contains("Failed") || text.contains("Fatal") || text.contains("Cancel")) {
            holder.textView.setTextColor(malformedRed);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        } else if(text.contains("Warning")) {
            holder.textView.setTextColor(amberGoodWarning);
            holder.textView.setTypeface(holder.textView.getTypeface(), Typeface.BOLD);
        }

        // The listener is set again on every bind so that a recycled row opens the dialog for its
        // current position, not the one it was first created for.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showJsonDialog(position);
            }
        });

        return rowView;
    }

    @Override
    public Filter getFilter() {
        // A new Filter is created on each call, so nothing carries over between filter objects.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                // Both the constraint and each title are lowercased, so "drive" matches a title
                // containing "DRIVE_ENDED".
                constraint = constraint == null ? null : constraint.toString().toLowerCase();
                FilterResults result = new FilterResults();

                // For a null or empty constraint, the allEntries list itself is returned rather
                // than a filtered copy.
                if (constraint != null && constraint.toString().length() > 0) {
                    List<LogEventEntry> filteredItems = new ArrayList<>();

                    for (LogEventEntry item : allEntries) {
                        if (item.getTitle().toLowerCase().contains(constraint)) {
                            filteredItems.add(item);
                        }
                    }

                    result.values = filteredItems;
                    result.count = filteredItems.size();
                } else {
                    result.values = allEntries;
                    result.count = allEntries.size();
                }

                return result;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // clear, then add all from filtered comp list
                clear();

                // The values are always a List of LogEventEntry built by performFiltering, which
                // is why the unchecked cast holds.
                for (LogEventEntry e : (List<LogEventEntry>) results.values) {
                    add(e);
                }

                notifyDataSetChanged();
            }
        };
    }

    /**
     * Stored as a row's tag so a recycled row can reach its TextView without searching the layout
     * again.
     */
    static class EventLogRowHolder {
        TextView textView;
        Long timestamp;
    }

    /**
     * Builds an HTML page from the entry at index, loads it into a WebView inside a dialog, and
     * titles the dialog with the entry's formatted timestamp.
     */
    private void showJsonDialog(final int index) {
        AlertDialog.Builder customDialog = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the dialog supplies the container when the view is set
        // on it.
        View layout = inflater.inflate(R.layout.dialog_content_dump_as_json, null);

        WebView viewer = (WebView) layout.findViewById(R.id.json_contents);

        viewer.getSettings().setJavaScriptEnabled(true);
        JsonParser jp = new JsonParser();
        String prettyJson = null;
        final Gson prettifier = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

        String data = "";
        String header;
        try {
            // The detail text is preferred; the title is used only when the entry reports no
            // detail.
            if (entries.get(index).hasDetail()) {
                prettyJson = entries.get(index).getDetail();
            } else {
                prettyJson = entries.get(index).getTitle();
            }

            // A parse failure jumps to the catch block, where prettyJson still holds the raw text
            // because the pretty-printed assignment never ran.
            JsonElement je = jp.parse(prettyJson);
            prettyJson = prettifier.toJson(je);
            header = htmlHeader;
            // htmlEncode escapes characters such as < and & so the JSON text displays literally
            // inside the pre block. Gson's own HTML escaping is disabled, so the text is escaped
            // only once.
            data = header + TextUtils.htmlEncode(prettyJson) + htmlFooter;
        } catch (JsonParseException jpe) {
            ALog.logWarning("Debug", "Couldn't render Json, falling back to plaintext");
            header = plainHeader;
            // String.valueOf writes "null" rather than throwing if prettyJson was never assigned.
            data = header + TextUtils.htmlEncode(String.valueOf(prettyJson)) + plainFooter;
        }

        // This base URL lets the relative css and js paths in htmlHeader load from the app's asset
        // folder.
        String baseUrl = "file:///android_asset/";
        String mimeType = "text/html";
        String encoding = "utf-8";
        String historyUrl = null;
        viewer.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);

        customDialog.setView(layout);

        customDialog.setTitle(TimeUtils.formatDateDefault(entries.get(index).getTimestamp()));
        customDialog.setCancelable(true);
        // With a null listener, the button only closes the dialog.
        customDialog.setPositiveButton("Dismiss", null);
        customDialog.show();
    }
}
