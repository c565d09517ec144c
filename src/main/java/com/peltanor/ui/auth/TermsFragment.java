/*
 * Dialog that shows the bundled terms page together with a checkbox mirroring a data-usage limit
 * setting. The setting lives in the com.facebook.Settings class, which is reached by reflection.
 * onCreateView reads the initial value this way and setDataUsageLimited writes changes. Exceptions
 * are caught in both places, so a missing class or method only prints a stack trace.
 */
package com.peltanor.ui.auth;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import butterknife.ButterKnife;

import com.peltanor.R;

import java.lang.reflect.Method;

public class TermsFragment extends DialogFragment {

    WebView termsWebView;
    CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.frag_auth_terms, container, false);
        getDialog().setTitle(R.string.preference_terms_and_conditions);
        ButterKnife.inject(this, root);

        // A plain WebViewClient keeps links in the terms page loading inside this view instead of
        // handing them to a browser.
        termsWebView.getSettings().setJavaScriptEnabled(true);
        termsWebView.setWebViewClient(new WebViewClient());
        termsWebView.loadUrl("file:///android_asset/terms.html");

        // Stays false, leaving the box unchecked, when the lookup or the call throws.
        Boolean limitedValue = false;
        try {
            Class facebook_settings = Class.forName("com.facebook.Settings");
            Method getLimitUsage = facebook_settings.getDeclaredMethod("getLimitEventAndDataUsage", Context.class);

            limitedValue = (Boolean) getLimitUsage.invoke(this, getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Set the checked value to the facebook value
        checkBox.setChecked(limitedValue);

        return root;
    }

    void setDataUsageLimited(boolean limited) {

        try {
            Class facebook_settings = Class.forName("com.facebook.Settings");
            Method setLimitedMethod = facebook_settings.getDeclaredMethod("setLimitEventAndDataUsage", Context.class, boolean.class);
            setLimitedMethod.invoke(this, getActivity(), limited);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }
}
