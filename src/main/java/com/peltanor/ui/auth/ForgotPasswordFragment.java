/*
 * Collects an email address and asks the server to send a password reset. Each edit sets the email
 * indicator level and enables the reset button only for a valid address. resetPassword disables
 * the form and sends the request. On either outcome it re-enables the form and shows
 * ResetPasswordDialogFragment, with the address in its arguments only on success. setEmail can be
 * called before the view exists, to prefill the field.
 */
package com.peltanor.ui.auth;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForgotPasswordFragment extends AuthFragment implements TextWatcher {
    EditText emailText;

    Button resetButton;

    /**
     * Set by setEmail and copied into the field each time onCreateView runs. Edits to the field do
     * not update it.
     */
    private String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth_forgot_password, container, false);
        ButterKnife.inject(this, view);
        emailText.addTextChangedListener(this);
        if (email != null) {
            // The TextWatcher is attached first, so this prefill runs afterTextChanged and sets
            // the indicator and button state for the prefilled address.
            emailText.setText(email);
        }
        emailText.requestFocus();

        return view;
    }

    @Override
    public void onDestroyView() {
        ButterKnife.reset(this);
        super.onDestroyView();
    }

    public void resetPassword() {
        showProgress(true);
        // Captured before the call, so the success dialog gets the address that was sent even if
        // the field changes later.
        final String enteredEmail = emailText.getText().toString();
        RequestsInternal.ResetPassword requestObject = new RequestsInternal.ResetPassword();
        requestObject.emailAddress = enteredEmail;

        AutomaticClientInternal.client().resetPassword(requestObject, new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                handleResetSuccess(s, response);
            }

            void handleResetSuccess(String s, Response response) {
                showProgress(false);
                // Once the fragment is detached there is no activity to show a dialog in, so the
                // result is dropped after progress is cleared.
                if (getActivity() == null) {
                    return;
                }
                Bundle arguments = new Bundle();
                arguments.putString("email", enteredEmail);
                ResetPasswordDialogFragment fragment = new ResetPasswordDialogFragment();
                fragment.setArguments(arguments);
                fragment.show(getFragmentManager(), "");
            }

            @Override
            public void failure(RetrofitError error) {
                showProgress(false);
                if (getActivity() == null) {
                    return;
                }
                // Shows the same dialog as on success, but with arguments that have no "email"
                // entry.
                Bundle arguments = new Bundle();
                ResetPasswordDialogFragment fragment = new ResetPasswordDialogFragment();
                fragment.setArguments(arguments);
                fragment.show(getFragmentManager(), "");
            }
        });
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    protected void showProgress(boolean isLoading) {
        // emailText is null after onDestroyView, so the view toggles are skipped then.
        if (emailText != null) {
            emailText.setEnabled(!isLoading);
            resetButton.setEnabled(!isLoading);
        }
        if (getActivity() != null) {
            ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(isLoading);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Same order of checks as the email indicator in CreateAccountFragment: a valid address
        // wins over focus, and focus wins over empty.
        Drawable emailDrawable = emailText.getCompoundDrawables()[0];
        if (isValidEmail(emailText.getText())) {
            emailDrawable.setLevel(LEVEL_VALID);
        } else if (emailText.isFocused() && emailText.length() <= 75) {
            emailDrawable.setLevel(LEVEL_FOCUSED);
        } else if (emailText.length() == 0) {
            emailDrawable.setLevel(LEVEL_NEUTRAL);
        } else {
            emailDrawable.setLevel(LEVEL_INVALID);
        }

        resetButton.setEnabled(isValidEmail(emailText.getText()));
    }

    /**
     * Returns true only when it started a reset, which marks the editor action handled. Otherwise
     * it returns false and the TextView keeps its default handling.
     */
    public boolean resetPasswordIfValid() {
        if (isValidEmail(emailText.getText())) {
            resetPassword();
            return true;
        }

        return false;
    }
}
