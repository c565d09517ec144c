/*
 * Shows a picker with three octane tiles and a diesel checkbox for one car and, when the view is
 * destroyed, writes the chosen grade onto the car and posts it to the server. The nested presenter
 * holds the car and an index, 0 for none, 1 to 3 for the tiles and 4 for diesel, which it derives
 * from the car's fuelGrade string. The click and checkbox handlers change only that index and then
 * call updateFuelGradeViews to repaint. setCar, and normally setLayoutHeight, must be called
 * before the view is created, since onCreateView reads both.
 */
package com.peltanor.ui.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.util.ALog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FuelGradePickerFragment extends Fragment {
    /**
     * Holds the state shared by the fragment's handlers: the car being edited, the selected index
     * and whether the diesel option applies.
     */
    public static class FuelGradePickerPresenter {
        ResponsesInternal.Cars.Car car;
        /**
         * 0 means no grade; a car whose fuelGrade is null or any string other than the four known
         * names starts at 0.
         */
        int fuelGradeIndex;
        boolean hasExtraPids;
        public FuelGradePickerPresenter(ResponsesInternal.Cars.Car car) {
            this.car = car;
            // Matching ignores case, so "premium" maps to 3 just as "PREMIUM" does.
            if (this.car.fuelGrade != null) {
                if (this.car.fuelGrade.equalsIgnoreCase("REGULAR")) {
                    fuelGradeIndex = 1;
                } else if (this.car.fuelGrade.equalsIgnoreCase("MIDGRADE")) {
                    fuelGradeIndex = 2;
                } else if (this.car.fuelGrade.equalsIgnoreCase("PREMIUM")) {
                    fuelGradeIndex = 3;
                } else if (this.car.fuelGrade.equalsIgnoreCase("DIESEL")) {
                    fuelGradeIndex = 4;
                }
            }
            // hasExtraPids stays false when no link info is found for this car's VIN or when it
            // lacks the EXTRA_PIDS feature, and only this flag makes the diesel checkbox visible.
            ResponsesInternal.LinkInfo linkInfo = LinkInfoManager.getInstance().getLinkInfoByVehicleVin(car.vin);
            if (linkInfo != null && LinkInfoManager.hasFeature(linkInfo, DeviceFeatures.EXTRA_PIDS)) {
                hasExtraPids = true;
            }
        }

        /**
         * Does nothing at index 0, so clearing the diesel choice leaves car.fuelGrade at its
         * previous value and sends nothing; any index from 1 to 4 overwrites the string and posts
         * it, even when it equals the value the car already had.
         */
        public void saveFuelGrade() {
            if (this.fuelGradeIndex != 0) {
                switch(this.fuelGradeIndex) {
                    case 1:
                        car.fuelGrade = "REGULAR";
                        break;
                    case 2:
                        car.fuelGrade = "MIDGRADE";
                        break;
                    case 3:
                        car.fuelGrade = "PREMIUM";
                        break;
                    case 4:
                        car.fuelGrade = "DIESEL";
                        break;
                    default:
                        break;
                }
                postFuelGradeUpdateToServer();
            }
        }

        private void postFuelGradeUpdateToServer() {
            // The request is asynchronous and both callbacks only log, so a failed post is not
            // retried and the car object keeps the new grade either way.
            AutomaticClientInternal.client().postFuelGradeUpdate(car.vin, car.fuelGrade, new Callback<String>() {
                @Override
                public void success(String s, Response response) {
                    ALog.logInfo("FuelGradePickerPresenter::postFuelGradeUpdateToServer success");
                }

                @Override
                public void failure(RetrofitError error) {
                    // Logs the HTTP status when the error carries a response and 0 otherwise, for
                    // example when the request never got a reply.
                    ALog.logInfo(String.format("FuelGradePickerPresenter::postFuelGradeUpdateToServer failure. Error code %d", error != null && error.getResponse() != null ? error.getResponse().getStatus() : 0));
                }
            });
        }
    }

    /**
     * Filled in by the injector; topmostView receives the height passed to setLayoutHeight.
     */
    View topmostView;

    View fuelGrade87Layout;
    View fuelGrade89Layout;
    View fuelGrade91Layout;

    TextView fuelGrade87Number;
    TextView fuelGrade89Number;
    TextView fuelGrade91Number;

    TextView fuelGrade87Label;
    TextView fuelGrade89Label;
    TextView fuelGrade91Label;

    CheckBox fuelGradeDieselCheckBox;

    FuelGradePickerPresenter presenter;
    /**
     * Height in pixels for topmostView; it stays 0 if setLayoutHeight is not called before
     * onCreateView.
     */
    int layoutHeight;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fuel_grade_picker, container, false);
        ButterKnife.inject(this, view);
        topmostView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));
        // presenter must already exist from setCar or this throws NullPointerException; when
        // hasExtraPids is false the checkbox keeps whatever visibility the layout gives it.
        if (presenter.hasExtraPids) { fuelGradeDieselCheckBox.setVisibility(View.VISIBLE); }
        // Paints the initial selection; the checkbox listener is already attached, so for index 4
        // the setChecked(true) call fires onFuelDieselCheckedChanged, which finds index 4 and does
        // nothing.
        updateFuelGradeViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The grade is committed each time the picker's view goes away, not on each tap, so only
        // the last selection is saved and posted.
        presenter.saveFuelGrade();
        ButterKnife.reset(this);
    }

    public void setLayoutHeight(int height) {
        this.layoutHeight = height;
    }

    /**
     * Builds a new presenter on each call, dropping any unsaved selection held by the previous
     * one.
     */
    public void setCar(ResponsesInternal.Cars.Car car) {
        this.presenter = new FuelGradePickerPresenter(car);
    }

    /**
     * Tapping the tile that is already chosen is ignored, so no repaint happens; an id other than
     * the three tiles falls through the switch untouched.
     */
    public void onFuelGradePickerClicked(View v) {
         switch(v.getId()) {
            case R.id.fuel_grade_87_select:
                if (presenter.fuelGradeIndex != 1) {
                    presenter.fuelGradeIndex = 1;
                    updateFuelGradeViews();
                }
                break;
            case R.id.fuel_grade_89_select:
                if (presenter.fuelGradeIndex != 2) {
                    presenter.fuelGradeIndex = 2;
                    updateFuelGradeViews();
                }
                break;
             case R.id.fuel_grade_91_select:
                if (presenter.fuelGradeIndex != 3) {
                    presenter.fuelGradeIndex = 3;
                    updateFuelGradeViews();
                }
        }
    }

    /**
     * The guards stop the repaint loop: updateFuelGradeViews calls setChecked, which calls back
     * here. Trace: with diesel chosen (index 4), tapping the 89 tile sets index 2, the repaint
     * unchecks the box, this method then gets false with index 2 and returns without change.
     */
    public void onFuelDieselCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (presenter.fuelGradeIndex != 4) {
                presenter.fuelGradeIndex = 4;
                updateFuelGradeViews();
            }
        } else {
            // Only clearing an active diesel choice resets the index to 0; the unchecked event
            // caused by a tile selection leaves that tile's index intact.
            if (presenter.fuelGradeIndex == 4) {  // Unchecking this since currently set as Diesel
                presenter.fuelGradeIndex = 0;
                updateFuelGradeViews();
            }
        }
    }

    /**
     * Each case paints all four controls, so the result depends only on the index and not on what
     * was shown before: the chosen tile gets the selected background and white text, the others
     * the plain background and the normal color, and only index 4 checks the box.
     */
    private void updateFuelGradeViews() {
        int normalColor = getResources().getColor(R.color.fuel_grade_text_normal);
        switch(presenter.fuelGradeIndex) {
            case 1:
                fuelGrade87Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile_selected);
                fuelGrade87Number.setTextColor(Color.WHITE);
                fuelGrade87Label.setTextColor(Color.WHITE);

                fuelGrade89Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade89Number.setTextColor(normalColor);
                fuelGrade89Label.setTextColor(normalColor);

                fuelGrade91Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade91Number.setTextColor(normalColor);
                fuelGrade91Label.setTextColor(normalColor);

                fuelGradeDieselCheckBox.setChecked(false);
                break;
            case 2:
                fuelGrade87Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade87Number.setTextColor(normalColor);
                fuelGrade87Label.setTextColor(normalColor);

                fuelGrade89Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile_selected);
                fuelGrade89Number.setTextColor(Color.WHITE);
                fuelGrade89Label.setTextColor(Color.WHITE);

                fuelGrade91Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade91Number.setTextColor(normalColor);
                fuelGrade91Label.setTextColor(normalColor);

                fuelGradeDieselCheckBox.setChecked(false);
                break;
            case 3:
                fuelGrade87Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade87Number.setTextColor(normalColor);
                fuelGrade87Label.setTextColor(normalColor);

                fuelGrade89Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade89Number.setTextColor(normalColor);
                fuelGrade89Label.setTextColor(normalColor);

                fuelGrade91Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile_selected);
                fuelGrade91Number.setTextColor(Color.WHITE);
                fuelGrade91Label.setTextColor(Color.WHITE);
                fuelGradeDieselCheckBox.setChecked(false);
                break;
            case 4:
                fuelGrade87Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade87Number.setTextColor(normalColor);
                fuelGrade87Label.setTextColor(normalColor);

                fuelGrade89Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade89Number.setTextColor(normalColor);
                fuelGrade89Label.setTextColor(normalColor);

                fuelGrade91Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade91Number.setTextColor(normalColor);
                fuelGrade91Label.setTextColor(normalColor);

                fuelGradeDieselCheckBox.setChecked(true);
                break;
            // Index 0 shows every tile unselected and the box unchecked; an index outside 0 to 4
            // matches no case and leaves the views as they were.
            case 0:
                fuelGrade87Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade87Number.setTextColor(normalColor);
                fuelGrade87Label.setTextColor(normalColor);

                fuelGrade89Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade89Number.setTextColor(normalColor);
                fuelGrade89Label.setTextColor(normalColor);

                fuelGrade91Layout.setBackgroundResource(R.drawable.bg_fuel_grade_tile);
                fuelGrade91Number.setTextColor(normalColor);
                fuelGrade91Label.setTextColor(normalColor);

                fuelGradeDieselCheckBox.setChecked(false);
        }
    }
}
