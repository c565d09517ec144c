/*
 * Turns an array of businesses into row_mechanics list rows and opens dialogs from their buttons.
 * setData stores the user location and the array, then notifies the list. getView recycles rows
 * through a ViewHolder kept in each row's tag. It chooses a top, middle or bottom background by
 * position and fills the label, name, star level, review count, address and phone. The address and
 * phone buttons carry their raw value as a tag and share this adapter as click listener. onClick
 * reads the tag back and shows a directions or call dialog through the fragment manager.
 */
package com.peltanor.ui.mil.mechanics;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.Mechanics.Business;

public class MechanicsAdapter extends BaseAdapter implements View.OnClickListener {

    FragmentManager fragmentManager;
    LayoutInflater inflater;
    Business[] businesses;
    Location userLocation;

    public MechanicsAdapter(FragmentManager fragmentManager, LayoutInflater inflater) {
        this.fragmentManager = fragmentManager;
        this.inflater = inflater;
        // An empty array lets getCount return 0 before setData is called.
        businesses = new Business[0];
    }

    @Override
    public void onClick(View view) {
        // Only the directions and phone button ids are handled; any other id does nothing.
        switch (view.getId()) {
            case R.id.btn_directions:
                MechanicsDirectionsDialogFragment fDirections = new MechanicsDirectionsDialogFragment();
                Bundle args = new Bundle();
                args.putParcelable("location", userLocation);
                // The tag holds the first display address line, set in getView.
                args.putString("address", view.getTag().toString());
                fDirections.setArguments(args);
                fDirections.show(fragmentManager, "directions");
                break;
            case R.id.btn_phone:
                MechanicsCallDialogFragment fCall = new MechanicsCallDialogFragment();
                args = new Bundle();
                args.putString("number", view.getTag().toString());
                fCall.setArguments(args);
                fCall.show(fragmentManager, "call");
                break;
        }
    }

    /**
     * Both values are kept by reference, and notifyDataSetChanged makes the list call getView
     * again with the new array.
     */
    public void setData(Location location, Business[] businesses) {
        userLocation = location;
        this.businesses = businesses;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return businesses.length;
    }

    @Override
    public Object getItem(int position) {
        return getBusiness(position);
    }

    public Business getBusiness(int position) {
        return businesses[position];
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its holder in its tag, so its child views are not looked
        // up again.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.row_mechanics, parent, false);
            holder = new ViewHolder(convertView);
            if (convertView != null) {
                convertView.setTag(holder);
            }
        }
        if (convertView != null) {
            // Position 0 is checked first. With 3 rows, rows 0, 1 and 2 get top, middle and
            // bottom. A single row gets the top background.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.bg_list_top);
            } else if (position == getCount() - 1) {
                convertView.setBackgroundResource(R.drawable.bg_list_bottom);
            } else {
                convertView.setBackgroundResource(R.drawable.bg_list_middle);
            }
        }

        Business business = getBusiness(position);
        // The position indexes MechanicsFragment.markerLabels, so that array must have at least as
        // many entries as there are rows.
        holder.itemKey.setText(MechanicsFragment.markerLabels[position]);
        holder.title.setText(business.name);
        // The rating is doubled to an image level, and the cast truncates: 3.5 gives 7 and 4.25
        // gives 8.
        holder.yelpStars.setImageLevel((int) (business.rating * 2));
        holder.reviews.setText(
                convertView.getResources().getString(R.string.text_mechanic_yelp_count, business.review_count));
        // Only the first display_address line is used, both for the label and for the tag read in
        // onClick.
        holder.address.setText(business.location.display_address[0]);
        holder.address.setTag(business.location.display_address[0]);
        holder.address.setOnClickListener(this);
        // Without a phone number, the button shows the generic call text and is disabled; a
        // disabled button gets no clicks, so a tag left from a recycled row is never read.
        if (business.phone != null) {
            holder.phone.setText(PhoneNumberUtils.formatNumber(business.phone));
            holder.phone.setTag(business.phone);
            holder.phone.setOnClickListener(this);
            holder.phone.setEnabled(true);
        } else {
            holder.phone.setText(R.string.call);
            holder.phone.setEnabled(false);
        }

        return convertView;
    }

    /**
     * Caches the six child views of one row so getView does not look them up on every bind.
     */
    static class ViewHolder {
        TextView itemKey;
        TextView title;
        ImageView yelpStars;
        TextView reviews;
        Button address;
        Button phone;

        public ViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
