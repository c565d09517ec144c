/*
 * Lists the problem names from the problems string array, one text row each, reusing recycled rows
 * and their holders. Each position is also the item id and indexes the same array that
 * ProblemDetailFragment reads with its issue number.
 */
package com.peltanor.ui.profile;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class ProblemsAdapter extends BaseAdapter {
  private final LayoutInflater inflater;
  private final ReportProblemActivity.ReportAProblemFragment fragment;
  private final ReportProblemActivity activity;
  String[] problems;

  @Override public Object getItem(int position) {
    return getProblem(position);
  }

  public ProblemsAdapter(ReportProblemActivity.ReportAProblemFragment f) {
    fragment = f;
    // The fragment must already be attached, since its activity supplies the inflater, and the
    // cast requires a ReportProblemActivity host.
    activity = (ReportProblemActivity) fragment.getActivity();
    inflater = activity.getLayoutInflater();
    problems = fragment.getResources().getStringArray(R.array.problems);
  }

  @Override public int getCount() {
    return problems.length;
  }

  public String getProblem(int position) {
    return problems[position];
  }

  @Override public long getItemId(int position) {
    return position;
  }

  @Override public View getView(int position, View convertView, ViewGroup viewGroup) {
    ProblemsViewHolder holder;
    // New rows are inflated once and tagged with their holder; recycled rows take the holder from
    // that tag instead of finding the view again.
    if (null == convertView) {
      convertView = inflater.inflate(R.layout.list_item_problem, viewGroup, false);
      holder = new ProblemsViewHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ProblemsViewHolder) convertView.getTag();
    }

    holder.itemText.setText(problems[position]);
    return convertView;
  }

  static class ProblemsViewHolder {
    TextView itemText;
    public ProblemsViewHolder(View view) {
      ButterKnife.inject(this, view);
    }
  }
}
