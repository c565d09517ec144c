/*
 * Shows one problem kind chosen by issue number, collects a date, a time and a free-text comment,
 * checks them and posts a single bug report through the internal client. newInstance stores the
 * issue number in the arguments, and onCreate reads it back to pick the kind name and the problem
 * strings. onCreateView binds the views and hides either the trip row or the time and date rows,
 * and the pickers fill five selected fields that start at -1. The Submit menu item runs isValid,
 * then sends the request, showing progress and disabling Submit until the callback restores them.
 */
package com.peltanor.ui.profile;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.util.RetryCallback;

import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProblemDetailFragment extends Fragment implements
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

  // Detail each problem kind asks for, indexed by issue number.
  public static final RequiredDetail[] REQUIRED_DETAILS = new RequiredDetail[] {
      RequiredDetail.TIME,
      RequiredDetail.TIME,
      RequiredDetail.TIME,
      RequiredDetail.TIME,
      RequiredDetail.TIME,
      RequiredDetail.TIME,
      RequiredDetail.TIME
  };

  TextView problemText;
  TextView requiredDetailText;

  TextView tripLabel;
  TextView tripData;
  LinearLayout containerTrip;

  TextView timeLabel;
  TextView timeData;
  LinearLayout containerTime;

  TextView dateLabel;
  TextView dateData;
  LinearLayout containerDate;

  EditText additionalComments;

  private String[] problemNames;
  private String[] problemDetails;

  /**
   * -1 marks a part the user has not picked yet; isValid checks these markers before submit reads
   * them.
   */
  private int selectedYear = -1;
  private int selectedMonth = -1;
  private int selectedDay = -1;
  private int selectedHour = -1;
  private int selectedMinute = -1;

  /**
   * Index into BUG_REPORT_KIND, REQUIRED_DETAILS and both string arrays, set once in onCreate.
   */
  private int issueNumber;
  private String kindName;
  /**
   * Kept from onCreateOptionsMenu so the progress and Submit helpers can change its items later.
   */
  private Menu menu;

  public enum RequiredDetail {
    TIME, TRIP
  }

  /**
   * The constant's name is sent as the report kind, and its ordinal is the issue number: issue 4
   * gives MissingDriving.
   */
  public enum BUG_REPORT_KIND {
    BadLoc, BadGasLow, BadHardEvents, BadPark, MissingDriving, Other
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getArguments();
    // getInt returns 0 when the key is missing, which selects the first kind.
    issueNumber = bundle.getInt("issue_number");
    kindName = BUG_REPORT_KIND.values()[issueNumber].name();
    problemNames = getResources().getStringArray(R.array.problems);
    problemDetails = getResources().getStringArray(R.array.problem_details);
    // Needed for onCreateOptionsMenu to run, which adds the Submit item.
    setHasOptionsMenu(true);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_problem_detail, container, false);
    ButterKnife.inject(this, view);

    problemText.setText(problemNames[issueNumber]);
    requiredDetailText.setText(problemDetails[issueNumber]);

    // Only one kind of detail is shown: TIME keeps the time and date rows, and anything else keeps
    // only the trip row.
    if (REQUIRED_DETAILS[issueNumber] == RequiredDetail.TIME) {
      containerTrip.setVisibility(View.GONE);
    } else {
      containerTime.setVisibility(View.GONE);
      containerDate.setVisibility(View.GONE);
    }
    return view;
  }

  @Override public void onResume() {
    ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_report_a_problem);
    super.onResume();
  }

  @Override public void onPause() {
    super.onPause();
    // Closes the soft keyboard whenever the fragment leaves the foreground.
    hideKeyboard();
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Saved before inflating so later progress and Submit toggles can find these items.
    this.menu = menu;
    inflater.inflate(R.menu.problem_detail_activity, menu);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.submit:
        hideKeyboard();
        submit();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Month is zero-based, so monthOfYear 0 is January; the stored values are used as they come from
   * the picker.
   */
  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    selectedYear = year;
    selectedMonth = monthOfYear;
    selectedDay = dayOfMonth;

    // Starts from the current instant and replaces only year, month and day; the pattern prints a
    // short month name, the day and a four-digit year.
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, monthOfYear);
    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    Date date = calendar.getTime();
    SimpleDateFormat fmt = new SimpleDateFormat("MMM d, yyyy");

    dateData.setText(fmt.format(date));
  }

  @Override
  public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    selectedHour = hourOfDay;
    selectedMinute = minute;

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
    calendar.set(Calendar.MINUTE, minute);
    Date date = calendar.getTime();
    // hh:mma gives a 12-hour clock with an AM/PM marker, so hour 14 and minute 5 show as 02:05PM
    // in an English locale.
    SimpleDateFormat fmt = new SimpleDateFormat("hh:mma");

    timeData.setText(fmt.format(date));
  }

  public void showTimePicker() {
    Calendar calendar = Calendar.getInstance();
    // Opens on the current hour and minute; false asks for the 12-hour picker, and the result
    // arrives in onTimeSet.
    TimePickerDialog dialog = new TimePickerDialog(getActivity(), this,
        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
    dialog.show();
  }

  public void showDatePicker() {
    Calendar calendar = Calendar.getInstance();
    // Opens on today's date; the result arrives in onDateSet because this fragment is the
    // listener.
    DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    dialog.show();
  }

  /**
   * The number goes into the arguments bundle, which is kept when the fragment is recreated, so
   * onCreate reads it from there.
   */
  public static Fragment newInstance(int number) {
    Fragment fragment = new ProblemDetailFragment();
    Bundle args = new Bundle();
    args.putInt("issue_number", number);
    fragment.setArguments(args);
    return fragment;
  }

  private void hideKeyboard() {
    // The cast ties this fragment to ReportProblemActivity; any other host throws
    // ClassCastException.
    View focus = ((ReportProblemActivity) getActivity()).getCurrentFocus();
    if (null != focus) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
  }

  /**
   * Sets the five selected fields on top of the current instant, so seconds and milliseconds keep
   * their current values.
   */
  private Date getSelectedDate() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, selectedYear);
    calendar.set(Calendar.MONTH, selectedMonth);
    calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
    calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
    calendar.set(Calendar.MINUTE, selectedMinute);

    return calendar.getTime();
  }

  /**
   * Checks run in order: date picked, time picked, then not in the future; the first failure shows
   * its own toast and returns false.
   */
  private boolean isValid() {
    if (selectedYear == -1 || selectedMonth == -1 || selectedDay == -1) {
      Toast.makeText(getActivity(), getString(R.string.error_select_date), Toast.LENGTH_LONG).show();
      return false;
    } else {
      if (selectedYear == -1 || selectedMinute == -1) {
        Toast.makeText(getActivity(), getString(R.string.error_select_time), Toast.LENGTH_LONG).show();
        return false;
      } else {
        Date selectedDate = getSelectedDate();
        Date now = new Date();
        // Any moment later than now is rejected, for example today's date with a minute that has
        // not come yet.
        if (selectedDate.getTime() > now.getTime()) {
          Toast.makeText(getActivity(),
              getString(R.string.error_select_valid_time), Toast.LENGTH_LONG).show();
          return false;
        }
      }
    }
    return true;
  }

  private void submit() {
    if (isValid()) {
      // One report per submission, added to ProblemData's bug_reports list.
      RequestsInternal.BugReport bugReport = new RequestsInternal.BugReport();
      bugReport.comment = additionalComments.getText().toString();
      bugReport.kind = kindName;
      // The chosen date and time as epoch milliseconds, built in the device's default time zone.
      bugReport.start = getSelectedTimeMillis();

      final RequestsInternal.ProblemData problemData = new RequestsInternal.ProblemData();
      problemData.bug_reports.add(bugReport);

      // Progress shows and Submit is disabled until a callback runs, which blocks a second tap
      // while the request is out.
      setProgressVisible(true);
      setSubmitEnabled(false);
      // RetryCallback gets the call name, the payload and its class along with the callback that
      // handles the outcome.
      AutomaticClientInternal.client().reportProblem(problemData, new RetryCallback<String>("reportProblem", problemData, RequestsInternal.ProblemData.class,
          new Callback<String>() {
                @Override
                public void success(String string, Response response) {
                  // Menu state is restored before the activity check, so it is reset even after
                  // the fragment has been detached.
                  setProgressVisible(false);
                  setSubmitEnabled(true);
                  if (null == getActivity()) {
                    return;
                  }
                  ((ReportProblemActivity) getActivity()).showSuccess();
                }

                @Override
                public void failure(RetrofitError error) {
                  setProgressVisible(false);
                  setSubmitEnabled(true);
                  if (null == getActivity()) {
                    return;
                  }
                  // A failed host lookup gets the network error message; any other failure gets
                  // the generic report error.
                  if (error.getCause() instanceof UnknownHostException) {
                    Toast.makeText(getActivity(), R.string.msg_sign_up_network_error, Toast.LENGTH_LONG).show();
                  } else {
                    Toast.makeText(getActivity(), R.string.error_report_a_problem, Toast.LENGTH_LONG).show();
                  }
                }
              }
      ));
    }
  }

  /**
   * Returns quietly when the menu or the progress item is missing; otherwise it puts an
   * indeterminate progress layout into the item's action view or removes it.
   */
  private void setProgressVisible(boolean visible) {
    if (null == menu) {
      return;
    }
    MenuItem progress = menu.findItem(R.id.action_progress);
    if (null == progress) {
      return;
    }
    if (visible) {
      progress.setActionView(R.layout.actionbar_indeterminate_progress);
    } else {
      progress.setActionView(null);
    }
  }

  /**
   * Turns the Submit item on or off using the menu stored by onCreateOptionsMenu.
   */
  private void setSubmitEnabled(boolean visible) {
    if (visible) {
      menu.findItem(R.id.submit).setEnabled(true);
    } else {
      menu.findItem(R.id.submit).setEnabled(false);
    }
  }

  /**
   * Builds the same instant as getSelectedDate and returns it as epoch milliseconds.
   */
  private long getSelectedTimeMillis() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.YEAR, selectedYear);
    calendar.set(Calendar.MONTH, selectedMonth);
    calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
    calendar.set(Calendar.HOUR_OF_DAY, selectedHour);
    calendar.set(Calendar.MINUTE, selectedMinute);
    return calendar.getTime().getTime();
  }
}
