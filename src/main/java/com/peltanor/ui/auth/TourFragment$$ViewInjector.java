/*
 * Binds TourFragment's views through a ButterKnife.Finder: the view pager goes into the target's
 * field, and both auth buttons send their clicks to openAuthScreen, which tells them apart by view
 * id. reset clears the stored pager reference.
 */
package com.peltanor.ui.auth;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.peltanor.R;

public class TourFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TourFragment target, Object source) {
    // The quoted description only labels this lookup in the error raised when the id is absent.
    target.viewPager = (ViewPager) finder.findRequiredView(source, R.id.viewpager, "field 'mViewPager'");
    finder.findRequiredView(source, R.id.create_account_button, "method 'logIn'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.openAuthScreen((Button) p0);
        }
      });
    finder.findRequiredView(source, R.id.login_button, "method 'logIn'").setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.openAuthScreen((Button) p0);
        }
      });
  }

  public static void reset(TourFragment target) {
    target.viewPager = null;
  }
}
