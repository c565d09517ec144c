/*
 * Supplies the fixed rows below the discount header: a tips header, four driving-statistic tips
 * and a footer, in the order held by rowTypes. Each row's kind follows only from its position, and
 * its content is read from the InsuranceManager singleton at bind time, so a redraw picks up
 * current totals. The header and footer share one layout and holder type, while tip rows use
 * another. getView reuses a recycled view only when its tag holds the matching holder type;
 * otherwise it inflates a fresh row. When the current vehicle is not active, the adapter reports
 * no rows.
 */
package com.peltanor.ui.insurance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.InsuranceManager.Substitution;

import java.util.Arrays;
import java.util.List;

public class DiscountAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;

    public DiscountAdapter(Context context) {
        this.context = context;
        // The inflater from the given context's system service inflates every row this adapter
        // creates.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Defines the on-screen row order, which differs from the declaration order of RowType:
     * position 1 is hard acceleration and position 4 is miles driven. The list size, six, is the
     * row count.
     */
    private final List<RowType> rowTypes = Arrays.asList(
            RowType.DISCOUNT_TIP_HEADER, RowType.DISCOUNT_TIP_HARD_ACCELERATION, RowType.DISCOUNT_TIP_HARD_BRAKES, RowType.DISCOUNT_TIP_LATE_NIGHT_DRIVING,
            RowType.DISCOUNT_TIP_MILES_DRIVEN, RowType.DISCOUNT_TIP_FOOTER);

    @Override
    public int getCount() {
        // Reports zero rows when the vehicle is inactive, so the list never asks getView or
        // getRowType for a position.
        return InsuranceManager.getInstance().isCurrentVehicleActive() ? rowTypes.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item objects or ids, since everything getView needs follows from the
        // position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The position indexes rowTypes directly; a position outside 0 to 5 makes List.get throw
        // IndexOutOfBoundsException.
        RowType rowType = getRowType(position);

        if (rowType == RowType.DISCOUNT_TIP_HEADER) {
            DiscountTipHeaderViewHolder viewHolder;
            // A recycled view may come from a tip row, whose tag is a DiscountTipViewHolder, so
            // the tag type is checked before reuse. A mismatch inflates a new header-style row.
            if (convertView == null || (convertView.getTag() == null || !(convertView.getTag() instanceof DiscountTipHeaderViewHolder))) {
                convertView = inflater.inflate(R.layout.discount_row_header, parent, false);
                viewHolder = new DiscountTipHeaderViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DiscountTipHeaderViewHolder) convertView.getTag();
            }

            // Header and footer rows can swap views through recycling, so the background and caret
            // visibility are set on every bind and never taken from inflation.
            convertView.setBackgroundResource(R.drawable.discount_row_selector);

            viewHolder.discountTipHeaderText1.setText(R.string.discount_tips_header);
            viewHolder.discountTipHeaderCaret.setVisibility(View.VISIBLE);

            // setPhraseText's return value is stored back in the holder, so the holder keeps
            // whatever view it returns for the next bind.
            viewHolder.discountTipHeaderText2 = (TextView) InsuranceManager.getInstance().setPhraseText(
                    viewHolder.discountTipHeaderText2, R.string.format_discount_tips_subtitle, Substitution.InsurancePartner);

        } else if (rowType == RowType.DISCOUNT_TIP_FOOTER) {
            DiscountTipHeaderViewHolder viewHolder;
            if (convertView == null || (convertView.getTag() == null || !(convertView.getTag() instanceof DiscountTipHeaderViewHolder))) {
                convertView = inflater.inflate(R.layout.discount_row_header, parent, false);
                viewHolder = new DiscountTipHeaderViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DiscountTipHeaderViewHolder) convertView.getTag();
            }

            // The footer uses its own selector and hides the caret, undoing the header's settings
            // if this view last served as the header.
            convertView.setBackgroundResource(R.drawable.discount_row_selector_footer);

            viewHolder.discountTipHeaderText1.setText(R.string.discount_tips_footer);
            viewHolder.discountTipHeaderCaret.setVisibility(View.GONE);

            viewHolder.discountTipHeaderText2 = (TextView) InsuranceManager.getInstance().setPhraseText(
                    viewHolder.discountTipHeaderText2, R.string.format_discount_tips_untracked, Substitution.InsurancePartner);

        } else {
            DiscountTipViewHolder viewHolder;
            if (convertView == null || (convertView.getTag() == null || !(convertView.getTag() instanceof DiscountTipViewHolder))) {
                convertView = inflater.inflate(R.layout.discount_row_tip, parent, false);
                viewHolder = new DiscountTipViewHolder(convertView);
                // The margins text3 has right after inflation are saved in its tag as left, top,
                // right, bottom, so later binds can put them back.
                RelativeLayout.LayoutParams initialParams = (RelativeLayout.LayoutParams) viewHolder.text3.getLayoutParams();
                viewHolder.text3.setTag(new int[] {initialParams.leftMargin, initialParams.topMargin,
                        initialParams.rightMargin, initialParams.bottomMargin});
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DiscountTipViewHolder) convertView.getTag();
            }

            convertView.setBackgroundResource(R.drawable.discount_row_selector);

            // Every bind starts from the saved inflated margins; only the miles case below changes
            // them afterwards.
            int[] text3Margins = (int[]) viewHolder.text3.getTag();
            RelativeLayout.LayoutParams text3Params = (RelativeLayout.LayoutParams) viewHolder.text3.getLayoutParams();
            text3Params.setMargins(text3Margins[0], text3Margins[1], text3Margins[2], text3Margins[3]);
            viewHolder.text3.setLayoutParams(text3Params);

            // Header and footer kinds never reach this switch, so its four cases cover every tip
            // kind.
            switch (rowType) {
                case DISCOUNT_TIP_MILES_DRIVEN:
                    viewHolder.tipIcon.setImageResource(R.drawable.trip_map_icon);
                    // Totals are shown as plain numbers through String.valueOf.
                    viewHolder.text1.setText(String.valueOf(InsuranceManager.getInstance().getTotalMiles()));
                    viewHolder.text2.setText(R.string.discount_tips_miles_driven_text2);
                    viewHolder.text3.setText(R.string.discount_tips_miles_driven_text3);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                            viewHolder.text3.getLayoutParams();
                    // Margins are raw pixels: 20 above and 60 below text3. Other tip rows restore
                    // the inflated margins before binding.
                    layoutParams.setMargins(0, 20, 0, 60);
                    viewHolder.text3.setLayoutParams(layoutParams);

                    // The miles row hides the bulb icon and text4. The other three cases make both
                    // visible again because any tip view can be recycled into any tip position.
                    viewHolder.tipIconBulb.setVisibility(View.GONE);
                    viewHolder.text4.setVisibility(View.GONE);
                    break;
                case DISCOUNT_TIP_HARD_ACCELERATION:
                    viewHolder.tipIcon.setImageResource(R.drawable.discount_tips_hard_accel_icon);
                    viewHolder.text1.setText(String.valueOf(InsuranceManager.getInstance().getTotalHardAccels()));
                    viewHolder.text2.setText(R.string.discount_tips_hard_accels_text2);
                    viewHolder.text3.setText(R.string.discount_tips_hard_accels_text3);

                    viewHolder.tipIconBulb.setVisibility(View.VISIBLE);
                    viewHolder.text4.setVisibility(View.VISIBLE);
                    viewHolder.text4.setText(R.string.discount_tips_hard_accels_text4);
                    break;
                case DISCOUNT_TIP_HARD_BRAKES:
                    viewHolder.tipIcon.setImageResource(R.drawable.discount_tips_hard_brake_icon);
                    viewHolder.text1.setText(String.valueOf(InsuranceManager.getInstance().getTotalHardBrakes()));
                    viewHolder.text2.setText(R.string.discount_tips_hard_brakes_text2);
                    viewHolder.text3.setText(R.string.discount_tips_hard_brakes_text3);
                    viewHolder.text4.setText(R.string.discount_tips_hard_brakes_text4);

                    viewHolder.tipIconBulb.setVisibility(View.VISIBLE);
                    viewHolder.text4.setVisibility(View.VISIBLE);
                    break;
                case DISCOUNT_TIP_LATE_NIGHT_DRIVING:
                    viewHolder.tipIcon.setImageResource(R.drawable.discount_tips_late_evening_icon);
                    viewHolder.text1.setText(String.valueOf(InsuranceManager.getInstance().getTotalNightMiles()));
                    viewHolder.text2.setText(R.string.discount_tips_late_night_text2);
                    viewHolder.text3.setText(R.string.discount_tips_late_night_text3);
                    viewHolder.text4.setText(R.string.discount_tips_late_night_text4);

                    viewHolder.tipIconBulb.setVisibility(View.VISIBLE);
                    viewHolder.text4.setVisibility(View.VISIBLE);
                    break;
            }
        }

        return convertView;
    }

    private RowType getRowType(int position) {
        return rowTypes.get(position);
    }

    /**
     * Holds the views of one tip row and is stored as the row view's tag, so a recycled view skips
     * the id lookups. ButterKnife.inject fills its fields in the constructor through the matching
     * view injector.
     */
    protected class DiscountTipViewHolder {
        LinearLayout discountTop;

        ImageView tipIcon;

        TextView text1;
        TextView text2;
        TextView text3;
        ImageView tipIconBulb;
        TextView text4;

        public DiscountTipViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Holder shared by the header and footer rows, which use the same layout.
     */
    protected class DiscountTipHeaderViewHolder {
        TextView discountTipHeaderText1;
        ImageView discountTipHeaderCaret;
        TextView discountTipHeaderText2;

        public DiscountTipHeaderViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Row kinds. The declared order is not used for display; rowTypes decides it.
     */
    enum RowType {
        DISCOUNT_TIP_HEADER, DISCOUNT_TIP_MILES_DRIVEN, DISCOUNT_TIP_HARD_ACCELERATION,
        DISCOUNT_TIP_HARD_BRAKES, DISCOUNT_TIP_LATE_NIGHT_DRIVING, DISCOUNT_TIP_FOOTER
    }
}
