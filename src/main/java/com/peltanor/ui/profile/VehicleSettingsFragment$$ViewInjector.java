/*
 * Binds the vehicle settings fragment's fields to views in its inflated layout and wires its click
 * handlers. inject resolves each view as required, casts it to the field's widget type and stores
 * it on the target. Anonymous listeners forward clicks to showColorPicker, onReconnectCarPressed,
 * showGasPickerFragment and removeCarBtnPressed. reset nulls every stored field so the fragment
 * drops its view references when its view is torn down, while the listeners stay attached to the
 * views.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

public class VehicleSettingsFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final VehicleSettingsFragment target, Object source)
  {
    // Every lookup is required, so an id absent from the layout makes inject throw, naming the
    // quoted description, instead of leaving a null field.
    target.vinField = ((TextView)finder.findRequiredView(source, 2131624275, "field 'vin'"));
    target.topmostView = finder.findRequiredView(source, 2131624180, "field 'topmostView'");
    // One lookup serves two uses: the same view becomes colorPickerButton and the click source for
    // showColorPicker, and the description names both.
    View colorPickerView = finder.findRequiredView(source, 2131624272, "field 'colorPicker' and method 'showColorPicker'");
    target.colorPickerButton = ((ImageButton)colorPickerView);
    colorPickerView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.showColorPicker();
      }
    });
    target.nicknameField = ((TextView)finder.findRequiredView(source, 2131624271, "field 'nicknameField'"));
    target.licensePlateField = ((TextView)finder.findRequiredView(source, 2131624273, "field 'licensePlateField'"));
    target.stateSpinner = ((Spinner)finder.findRequiredView(source, 2131624274, "field 'stateSpinner'"));
    target.fuelGradeField = ((TextView)finder.findRequiredView(source, 2131624268, "field 'mFuelGrade'"));
    target.lowFuelWarningHolder = ((LinearLayout)finder.findRequiredView(source, 2131624269, "field 'mLowFuelWarningHolder'"));
    target.lowFuelWarningStatus = ((TextView)finder.findRequiredView(source, 2131624270, "field 'mLowFuelWarningStatus'"));
    // Same dual pattern for reconnect; this view is stored as a plain View without a cast.
    View reconnectView = finder.findRequiredView(source, 2131624276, "field 'mReconnectCar' and method 'onReconnectCarPressed'");
    target.reconnectCarButton = reconnectView;
    reconnectView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onReconnectCarPressed();
      }
    });
    // The adapter container is stored uncast because the fragment only toggles its visibility.
    target.adapterInfoContainer = finder.findRequiredView(source, 2131624281, "field 'mAdapterInfoContainer'");
    target.adapterTypeField = ((TextView)finder.findRequiredView(source, 2131624282, "field 'mAdapterType'"));
    target.adapterNameField = ((TextView)finder.findRequiredView(source, 2131624283, "field 'mAdapterName'"));
    target.adapterStatusField = ((TextView)finder.findRequiredView(source, 2131624284, "field 'mAdapterStatus'"));
    target.insuranceLabel = ((TextView)finder.findRequiredView(source, 2131624277, "field 'insuranceLabel'"));
    target.dataSharingView = finder.findRequiredView(source, 2131624278, "field 'dataSharing'");
    target.dataSharingOnOff = ((TextView)finder.findRequiredView(source, 2131624279, "field 'dataSharingOnOff'"));
    // The fuel grade row and the remove button are not stored; they only receive listeners.
    finder.findRequiredView(source, 2131624267, "method 'showGasPickerFragment'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.showGasPickerFragment();
      }
    });
    finder.findRequiredView(source, 2131624280, "method 'removeCarBtnPressed'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.removeCarBtnPressed();
      }
    });
  }

  /**
   * Nulls exactly the fields inject assigned. Once this runs, fragment code that touches these
   * fields would dereference null.
   */
  public static void reset(VehicleSettingsFragment target)
  {
    target.vinField = null;
    target.topmostView = null;
    target.colorPickerButton = null;
    target.nicknameField = null;
    target.licensePlateField = null;
    target.stateSpinner = null;
    target.fuelGradeField = null;
    target.lowFuelWarningHolder = null;
    target.lowFuelWarningStatus = null;
    target.reconnectCarButton = null;
    target.adapterInfoContainer = null;
    target.adapterTypeField = null;
    target.adapterNameField = null;
    target.adapterStatusField = null;
    target.insuranceLabel = null;
    target.dataSharingView = null;
    target.dataSharingOnOff = null;
  }
}
