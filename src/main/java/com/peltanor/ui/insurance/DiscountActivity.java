/*
 * Builds the insurance discount screen. When the current vehicle's program is active, it tints the
 * action bar with the program color. It then inflates a header with the discount graph, program
 * dates, logo and days-left count, and puts that header above a list filled by DiscountAdapter.
 * All data is read from the InsuranceManager singleton in one pass during onCreate and nothing is
 * refreshed later. When the vehicle is not active, the list gets neither a header nor an adapter.
 */
package com.peltanor.ui.insurance;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.InsuranceManager.Substitution;
import com.peltanor.exceptions.DateFormatException;
import com.peltanor.net.ResponsesInternal.ProgramStatus.DiscountHistory;
import com.peltanor.ui.views.InsuranceDiscountGraphView;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DiscountActivity extends Activity {

    private static String TAG = "DiscountActivity";

    /**
     * Public so the view injector can assign it. It is set by ButterKnife.inject in onCreate
     * before any use.
     */
    public ListView discountList;

    private DiscountAdapter adapter;
    private Boolean isLoaded = false;

    private ViewGroup header;
    private InsuranceDiscountGraphView graphView;
    private TextView startDateText;
    private TextView endDateText;
    private ImageView logo;
    private TextView daysLeftText;
    private TextView programTitleText;

    private SeekBar seekBar;

    /**
     * Date strings from InsuranceManager are parsed with isoDateFormat as year-month-day and shown
     * through displayDateFormat as abbreviated month plus day of month. SimpleDateFormat is not
     * thread-safe; both are used only synchronously inside onCreate, including within the sort
     * comparator.
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("LLL d");
    SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount);
        // Must run after setContentView so discountList can be found. Without it discountList
        // stays null and addHeaderView below fails.
        ButterKnife.inject(this);

        if (InsuranceManager.getInstance().isCurrentVehicleActive()) {

            String colorHex = InsuranceManager.getInstance().getProgramInfo().color;
            // A null color string falls back to the app red resource. A non-null string goes
            // through Color.parseColor, which throws IllegalArgumentException if the string is not
            // a recognizable color.
            int programColor = (colorHex == null) ? getResources().getColor(R.color.automatic_red) : Color.parseColor(colorHex);
            // ActionBar background color
            findViewById(R.id.action_bar).setBackgroundColor(programColor);

            // Inflated with a null parent because it is attached later as a list header, not to a
            // container here.
            header = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.header_discount, null);
            graphView = (InsuranceDiscountGraphView) header.findViewById(R.id.discount_graph);
            startDateText = (TextView) header.findViewById(R.id.startDateText);
            endDateText = (TextView) header.findViewById(R.id.endDateText);
            logo = (ImageView) header.findViewById(R.id.logo);
            daysLeftText = (TextView) header.findViewById(R.id.daysLeft);
            seekBar = (SeekBar) header.findViewById(R.id.discount_complete_seekbar);
            programTitleText = (TextView) header.findViewById(R.id.insurance_discount_title_header);

            String startDate = InsuranceManager.getInstance().getStartDate();
            String endDate = InsuranceManager.getInstance().getEndDate();

            programTitleText.setText(InsuranceManager.getInstance().getPhrasedString(R.string.discount_header_title_header,
                    Substitution.InsuranceProgram));

            List<DiscountHistory> historyList = new ArrayList<DiscountHistory>();
            DiscountHistory[] historyArr = InsuranceManager.getInstance().getDiscountHistory();

            if (startDate != null) {
                try {
                    // Reformatted from year-month-day to abbreviated month and day, then
                    // upper-cased. An unparseable string only prints a stack trace and leaves the
                    // layout's default text.
                    startDateText.setText(displayDateFormat.format(isoDateFormat.parse(startDate)).toUpperCase());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (endDate != null) {
                try {
                    endDateText.setText(displayDateFormat.format(isoDateFormat.parse(endDate)).toUpperCase());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (historyArr != null) {
                // Arrays.asList returns a fixed-size list backed by historyArr, so the sort below
                // reorders historyArr as well.
                historyList = Arrays.asList(historyArr);

                // A single entry needs no sorting.
                if (historyList.size() > 1) {
                    Collections.sort(historyList, new Comparator() {

                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareHistoryDates((DiscountHistory) o1, (DiscountHistory) o2);
                        }

                        // Orders entries by ascending date. A null or unparseable date counts as
                        // earliest: two such entries compare as 0, and one against a real date
                        // gives -1 or 1 so it sorts first. Each failed parse is reported to
                        // Crashlytics per comparison, so one bad entry can be logged many times
                        // during a sort.
                        public int compareHistoryDates(DiscountHistory o1, DiscountHistory o2) {
                            Date date1 = null, date2 = null;

                            try {
                                date1 = (o1.date == null) ? null : isoDateFormat.parse(o1.date);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(new DateFormatException("Error parsing Insurance Program date strings! Sorting failed."));
                            }
                            try {
                                date2 = (o2.date == null) ? null : isoDateFormat.parse(o2.date);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Crashlytics.logException(new DateFormatException("Error parsing Insurance Program date strings! Sorting failed."));
                            }

                            return (date1 != null && date2 != null) ? date1.compareTo(date2)
                                    : (date1 == null ? (date2 == null ? 0 : -1) : 1);
                        }
                    });
                }
                // The graph receives the entries in sorted order, oldest first.
                graphView.setData(historyList.toArray(new DiscountHistory[0]));

                // Needs at least one entry to supply the end date, and a start date to parse.
                if (historyList.size() > 0 && startDate != null) {
                    // on init attempt to pad the graph to scroll through full view area.
                    try {
                        // The range runs from the program start date to the date of the last
                        // entry, which after sorting is the latest one.
                        graphView.setDateRange(isoDateFormat.parse(startDate), isoDateFormat.parse(
                                ((DiscountHistory) historyList.get(historyList.size() - 1)).date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Crashlytics.logException(new DateFormatException("Error parsing Insurance Program date strings! Padding failed."));
                    }
                }
            }

            // Picasso loads the large logo asynchronously into the header's ImageView.
            Picasso.with(this).load(InsuranceManager.getInstance().getLargeLogoUrl()).into(logo);

            InsuranceManager instance = InsuranceManager.getInstance();
            // Clamped at zero so an overrun program never shows a negative count. For example,
            // durationDays 90 with progress 30 gives 60, and with progress 95 gives 0.
            int daysLeft = Math.max(instance.getProgramInfo().durationDays - instance.getProgramProgress(), 0);
            daysLeftText.setText(String.valueOf(daysLeft) + " DAYS LEFT");

            // addHeaderView is called before setAdapter, the order that older Android versions
            // require.
            discountList.addHeaderView(header);
            // The application context is passed, so the adapter's inflater is obtained from the
            // application rather than from this activity.
            adapter = new DiscountAdapter(getApplicationContext());
            discountList.setAdapter(adapter);
        }
    }
}
