/*
 * Settings screen for a vehicle's low-fuel alert. A switch turns the alert on or off, and a seek
 * bar picks the alert level, which is written straight into the shared VehicleInfo and saved to
 * UserInfo preferences when the view is destroyed. The thumb is one bitmap, redrawn on each change
 * to show the range at that level, and a tooltip shows the same number while dragging. setVehicle,
 * setVehicleInfo and setTopPaddingHeight must run before the view is created, since later
 * callbacks read them without null checks.
 */
package com.peltanor.ui.mil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.ui.views.ToolTip;
import com.peltanor.util.Utils;

public class FuelWarningSettingsFragment extends Fragment {

    private int topPaddingHeight;

    Vehicle vehicle;
    UserInfo.VehicleInfo vehicleInfo;

    SwitchCompat lowFuelWarningSwitch;
    SeekBar seekBar;
    View topPadding;
    /**
     * One bitmap, canvas and drawable are made per view and reused by drawThumb for every redraw,
     * so the seek bar's thumb is always this same drawable.
     */
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private Drawable enabledThumb, disabledThumb;
    private BitmapDrawable bitmapDrawable;
    private int[] location = new int[2];

    private ToolTip toolTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_low_fuel_warning_settings, container, false);
        ButterKnife.inject(this, v);
        paint = new Paint();

        topPadding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, topPaddingHeight));

        int bitmapWidth = Math.round(getResources().getDimension(R.dimen.icon_28));
        int bitmapHeight = Math.round(getResources().getDimension(R.dimen.icon_28));

        // Both thumb backgrounds get the bitmap's bounds, so whichever is drawn fills the canvas.
        enabledThumb = getResources().getDrawable(R.drawable.thumb_normal);
        enabledThumb.setBounds(0, 0, bitmapWidth, bitmapHeight);

        disabledThumb = getResources().getDrawable(R.drawable.thumb_disabled);
        disabledThumb.setBounds(0, 0, bitmapWidth, bitmapHeight);

        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(Utils.spToPx(12));
        paint.setColor(Color.WHITE);

        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

        bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        canvas = new Canvas(bitmap);

        // The tooltip attaches to the activity's frame layout, so that layout must exist when this
        // view is created.
        createToolTip();
        return v;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        // The tooltip is hidden and the edited VehicleInfo is stored under the vehicle's VIN and
        // saved before the thumb bitmap is recycled.
        toolTip.hide();
        UserInfo.getInstance().setVehicleInfo(vehicle.vin, vehicleInfo);
        UserInfo.getInstance().saveToPreferences();
        recycleBitmap();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Settings are rebound on each resume, so the switch, seek bar and thumb reflect the
        // current VehicleInfo.
        bindSettings();
        super.onResume();
    }


    private void bindSettings() {
        lowFuelWarningSwitch.setChecked(vehicleInfo.lowFuelAlertOn);
        lowFuelWarningSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                vehicleInfo.lowFuelAlertOn = isChecked;
                // Enabled state is set before updateThumb because drawThumb picks the enabled or
                // disabled background from seekBar.isEnabled().
                if (vehicleInfo.lowFuelAlertOn) {
                    seekBar.setEnabled(true);
                    updateThumb();
                } else {
                    seekBar.setEnabled(false);
                    updateThumb();
                }
            }
        });

        // Seek bar progress is in half-percent steps; the alert level never goes below 5%.
        if (vehicleInfo.lowFuelAlertLevel.floatValue() < 0.05f) {
            vehicleInfo.lowFuelAlertLevel = 0.05f;
        }
        // Level to progress: 0.2 becomes 0.2 * 100 * 2 = 40, and the clamped minimum 0.05 becomes
        // 10.
        seekBar.setProgress(Math.round(vehicleInfo.lowFuelAlertLevel.floatValue() * 100 * 2));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress to level: 30 gives 15 / 100 = 0.15. Progress 7 gives 0.035, which is
                // below the floor, so the level is clamped to 0.05 and the bar is pushed back to
                // progress 10.
                vehicleInfo.lowFuelAlertLevel = (progress / 2f) / 100;
                if (vehicleInfo.lowFuelAlertLevel.floatValue() < 0.05f) {
                    vehicleInfo.lowFuelAlertLevel = 0.05f;
                    int newProgress = Math.round(vehicleInfo.lowFuelAlertLevel.floatValue() * 100 * 2);
                    seekBar.setProgress(newProgress);
                    positionTooltip(newProgress);
                } else {
                    positionTooltip(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                positionTooltip(seekBar.getProgress());
                toolTip.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                fadeOutTooltip(toolTip, 500);
            }

        });

        // The bar is disabled before updateThumb so that the disabled thumb is drawn.
        if (!vehicleInfo.lowFuelAlertOn) {
            seekBar.setEnabled(false);
        }

        updateThumb();
    }

    private void updateThumb() {
        // The thumb label is the rounded range at the alert level, for example 0.1 * 15 * 25 =
        // 37.5, shown as 38.
        seekBar.setThumb(drawThumb(Math.round(vehicleInfo.lowFuelAlertLevel.floatValue() * vehicle.fuelTankCapacity.floatValue() * vehicle.getFuelEconomy().floatValue())));
    }


    private void createToolTip() {
        FrameLayout frameLayout = (FrameLayout) getActivity().findViewById(R.id.frame_layout);
        toolTip = new ToolTip(frameLayout, "Below 100 mi", 0, 0, 0, 4);
    }

    private void positionTooltip(int progress) {
        float measuredWidth = seekBar.getWidth() - 36 - 30;
        seekBar.getLocationInWindow(location);
        // Example: a bar at x 20 with width 366 and progress 50 has a usable width of 366 - 66 =
        // 300, so xPos = 20 + 33 + 300 * 50 / 100 = 203.
        int xPos = Math.round(location[0] + 18 + 15 + ((measuredWidth) * progress / 100f));
        // Places the tooltip above the bar's top by the tooltip height, the bar height and 30
        // pixels.
        int yPos = location[1] - (toolTip.getView().getHeight() + seekBar.getHeight() + 30);
        int fuelAmount = Math.round(vehicleInfo.lowFuelAlertLevel.floatValue() * vehicle.fuelTankCapacity.floatValue() * vehicle.getFuelEconomy().floatValue());
        toolTip.positionAt(xPos, yPos);
        toolTip.setText(String.format(getString(R.string.below_fuel), fuelAmount));
        seekBar.setThumb(drawThumb(fuelAmount));
    }

    private Drawable drawThumb(int fuelAmount) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        if (seekBar.isEnabled()) {
            enabledThumb.draw(canvas);
        } else {
            disabledThumb.draw(canvas);
        }
        String text = Integer.toString(fuelAmount);
        int xPos = (int) paint.measureText(text);
        // Baseline that centers the text vertically: with height 56, ascent -30 and descent 8 it
        // is 28 - (-22 / 2) = 39.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;
        // Centers the text horizontally by halving what is left of the bitmap width after the
        // measured text width.
        canvas.drawText(text, (bitmap.getWidth() - xPos) / 2, yPos, paint);
        return bitmapDrawable;
    }

    private void fadeOutTooltip(final ToolTip toolTip, int durationToFadeIn) {
        Animation animation1 = new AlphaAnimation(1.0f, 0.0f);
        animation1.setInterpolator(new AccelerateInterpolator());
        animation1.setDuration(durationToFadeIn);
        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view may be gone by the time the fade ends; hiding is then skipped here and
                // left to onDestroyView.
                if (getView() != null) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (toolTip != null) {
                                toolTip.hide();
                            }
                        }
                    });
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (this.toolTip != null && this.toolTip.getView() != null) {
            toolTip.getView().startAnimation(animation1);
        }
    }

    public void setTopPaddingHeight(int topPaddingHeight) {
        this.topPaddingHeight = topPaddingHeight;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public void setVehicleInfo(UserInfo.VehicleInfo vehicleInfo) {
        this.vehicleInfo = vehicleInfo;
    }

    private void recycleBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
