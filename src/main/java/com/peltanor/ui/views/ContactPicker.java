/*
 * A vertical picker showing an icon, a name and a phone number, inflated from a layout and
 * configured from styled attributes in the constructor (padding, icon, text, enabled and clickable
 * flags). setContact fills the three views and copies their text back into the public fields.
 * setEnabled clears the contact and switches between the plus and disabled icons. Click listeners
 * are attached to the icon only, so taps on the text do nothing.
 */
package com.peltanor.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltanor.R;

public class ContactPicker extends LinearLayout {

    private boolean clickable = true;
    private boolean contactSet = false;
    private boolean enabled = true;

    public String phoneNumber;
    public String name;

    private Drawable primaryIcon;
    private Drawable fallbackIcon;

    private ImageView iconView;
    private TextView nameView;
    private TextView phoneView;

    public ContactPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        int padding = 0;
        int paddingTop;
        int paddingLeft;
        int paddingRight;
        int paddingBottom;

        // Attributes are read by index within the ContactPicker styleable, so these indices must
        // match its declared order.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ContactPicker, 0, 0);
        phoneNumber = ta.getString(10);
        name = ta.getString(11);
        primaryIcon = ta.getDrawable(8);
        fallbackIcon = ta.getDrawable(9);
        enabled = ta.getBoolean(0, true);

        // Without its own fallback icon, setContact(name, phone) reuses the primary icon.
        if (fallbackIcon == null) fallbackIcon = primaryIcon;

        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);

        // a general padding is the default for each side
        paddingTop = paddingLeft = paddingRight = paddingBottom = ta.getDimensionPixelSize(2, padding);

        // Each side-specific padding overrides the general one. Example: general 8 and left 16
        // give (left 16, top 8, right 8, bottom 8).
        padding = ta.getDimensionPixelSize(3, paddingLeft);
        paddingLeft = padding;

        padding = ta.getDimensionPixelSize(5, paddingRight);
        paddingRight = padding;

        padding = ta.getDimensionPixelSize(4, paddingTop);
        paddingTop = padding;

        padding = ta.getDimensionPixelSize(6, paddingBottom);
        paddingBottom = padding;
        this.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // The clickable flag is applied to the icon view only.
        clickable=ta.getBoolean(7,true);
        ta.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.contact_picker, this, true);

        // Children are looked up by position, so the inflated layout must keep icon, name and
        // phone as its first three children.
        iconView = (ImageView) this.getChildAt(0);
        iconView.setClickable(clickable);
        try {
            iconView.setImageDrawable(primaryIcon);
        } catch (NullPointerException e) {
            // Do nothing.
        }

        nameView = (android.widget.TextView) this.getChildAt(1);
        try {
            nameView.setText(name);
        } catch (NullPointerException e) {
            nameView.setVisibility(INVISIBLE);
        }

        phoneView = (android.widget.TextView) this.getChildAt(2);
        try {
            phoneView.setText(phoneNumber);
        } catch (NullPointerException e) {
            nameView.setVisibility(INVISIBLE);
        }
    }

    public void setContact(String name, String phone) {
        setContact(name, phone, fallbackIcon);
    }

    public void setContact(String name, String phone, Drawable photo) {
        if (this.getContext() != null) {
            nameView.setSingleLine(false);
            nameView.setText(name);
            nameView.setVisibility(VISIBLE);

            phoneView.setSingleLine(false);
            phoneView.setText(phone);
            phoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_medium));
            phoneView.setVisibility(VISIBLE);

            iconView.setImageDrawable(photo);

            // The contact counts as set only when a phone is given; the name may be null.
            contactSet = phone != null;

            // The fields are read back from the views, so a null argument is stored as "" because
            // TextView shows null as empty text.
            phoneNumber = phoneView.getText().toString();
            this.name = nameView.getText().toString();
        }
    }

    public boolean isContactSet() {
        return contactSet;
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        // Routing the listener to the icon leaves the layout itself without a click handler.
        iconView.setOnClickListener(onClickListener);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both branches clear the contact. Enabled shows the plus icon with visible, empty text
        // views; disabled shows the disabled icon and removes the text views from layout with
        // GONE.
        this.enabled = enabled;
        if (enabled == true) {
            this.iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_plus));
            this.nameView.setText("");
            this.phoneView.setText("");
            this.nameView.setVisibility(View.VISIBLE);
            this.phoneView.setVisibility(View.VISIBLE);
            this.phoneNumber = null;
            this.name = null;
            this.contactSet = false;
        } else {
            this.iconView.setImageDrawable(this.getResources().getDrawable(R.drawable.btn_plus_disabled));
            this.nameView.setText("");
            this.phoneView.setText("");
            this.nameView.setVisibility(View.GONE);
            this.phoneView.setVisibility(View.GONE);
            this.phoneNumber = null;
            this.name = null;
            this.contactSet = false;
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }
}
