/*
 * Binds a list of trouble-code records to rows that show the code, a problem text and a suggested
 * solution, each with a button that opens a web search for that code on the current vehicle.
 * getView reuses rows through a holder stored in each row's tag. The adapter is the click listener
 * for every row's button and reads the code back from the button's tag. setCodes swaps the list
 * and tells the attached list view to redraw.
 */
package com.peltanor.ui.mil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.TroubleCodesDao;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;

import java.util.List;

public class DiagnosticAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Caches a row's child views so a recycled row skips the lookups; ButterKnife.inject fills the
     * fields from the row view.
     */
    static class DTCViewHolder {
        TextView locationText;
        TextView problemText;
        TextView solutionText;
        Button searchWebButton;

        public DTCViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }


    /**
     * The caller's list is kept by reference, so getCount and getView read whatever that list
     * holds at draw time.
     */
    List<TroubleCodesDao.TroubleCodeData> codes;
    LayoutInflater inflater;
    Context context;

    public DiagnosticAdapter(List<TroubleCodesDao.TroubleCodeData> codes, Activity activity) {
        this.codes = codes;
        // Keeps the application context, not the activity, for string lookups and for starting the
        // search; this is why onClick has to add FLAG_ACTIVITY_NEW_TASK.
        this.context = activity.getApplicationContext();
        this.inflater = activity.getLayoutInflater();
    }

    public void setCodes(List<TroubleCodesDao.TroubleCodeData> codes) {
        this.codes = codes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int i) {
        return codes.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Rows can't be selected as a whole; only the search button inside a row reacts to taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DTCViewHolder holder;
        // A recycled row already carries its holder in the tag set when it was first inflated.
        if (view != null) {
            holder = (DTCViewHolder) view.getTag();
        } else {
            view = inflater.inflate(R.layout.listitem_dtc, viewGroup, false);
            holder = new DTCViewHolder(view);
            view.setTag(holder);
        }

        TroubleCodesDao.TroubleCodeData code = codes.get(i);
        holder.locationText.setText(code.code() != null ? code.code() : context.getString(R.string.no_text));
        String problem = code.problem();
        String solution = code.solution();
        solution = solution != null ? solution : context.getString(R.string.DiagnosticAdapter_setSolutionVisibility_no_results);
        holder.problemText.setText(problem != null ? problem : context.getString(R.string.DiagnosticAdapter_setProblemVisibility_unknown_problem));
        // Order matters: a missing solution first gets the no-results text, then a missing problem
        // replaces either solution. Example: problem null, solution present gives the no-problem
        // text; problem present, solution null gives the no-results text.
        solution = problem != null ? solution : context.getString(R.string.DiagnosticAdapter_setSolutionVisibility_no_problem);
        holder.solutionText.setText(solution);

        holder.searchWebButton.setText(context.getString(R.string.DiagnosticAdapter_setSearchWebVisibility_on_web));
        // The tag carries the raw code, possibly null, for onClick to read.
        holder.searchWebButton.setTag(code.code());
        holder.searchWebButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        Vehicle vehicle = UserInfo.getInstance().getCurrentVehicle();
        // Builds the search query from the current vehicle's year, make and model and the tapped
        // row's code, separated by spaces.
        i.setData(Uri.parse("http://www.google.com/search?q=" + vehicle.year + " " + vehicle.make + " " + vehicle.model + " " + view.getTag()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
