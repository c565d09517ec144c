/*
 * Binds the VIN text field and the footer-left label into an InputVINFragment and makes the
 * scan-barcode view call scanBarcode. reset clears the two stored fields; the scan view is held
 * only through its click listener.
 */
package com.peltanor.ui.setup.step3;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;

public class InputVINFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final InputVINFragment target, Object source) {
    target.vinInput = (EditText) finder.findRequiredView(source, R.id.vin_input, "field 'mVinInput'");
    target.leftText = (TextView) finder.findRequiredView(source, R.id.setup_footer_left_text_view, "field 'mSetupFooterLeftTextView'");
    View view;
    view = finder.findRequiredView(source, R.id.scan_vin_barcode, "method 'scanBarcode'");
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(
        View p0
      ) {
        target.scanBarcode();
      }
    });
  }

  public static void reset(InputVINFragment target) {
    target.vinInput = null;
    target.leftText = null;
  }
}
