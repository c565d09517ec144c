/*
 * Binds the color picker fragment to its inflated layout: inject looks up the car preview image
 * and the color strip as required views and makes the continue and back buttons call the
 * fragment's onContinue and onGoBack, while reset nulls only the two stored view fields.
 */
package com.peltanor.ui.profile;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.peltanor.ui.views.TwoWayView;

public class VehicleColorPickerFragment$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final VehicleColorPickerFragment target, Object source)
  {
    target.carImage = ((ImageView)finder.findRequiredView(source, 2131624636, "field 'car'"));
    target.colorList = ((TwoWayView)finder.findRequiredView(source, 2131624637, "field 'colorList'"));
    finder.findRequiredView(source, 2131624200, "method 'onContinue'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onContinue();
      }
    });
    finder.findRequiredView(source, 2131624198, "method 'onGoBack'").setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        target.onGoBack();
      }
    });
  }

  /**
   * Runs from ButterKnife.reset in the fragment's onDestroyView; the click listeners stay on the
   * views.
   */
  public static void reset(VehicleColorPickerFragment target)
  {
    target.carImage = null;
    target.colorList = null;
  }
}
