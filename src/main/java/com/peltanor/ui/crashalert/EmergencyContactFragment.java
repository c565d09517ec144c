/*
 * Lets the user pick up to three emergency contacts from the device's contacts and saves them
 * locally and to the server. onCreate loads the contacts array from UserInfo. Each pick result is
 * checked in onActivityResult and, if accepted, shown on a picker and appended by addContact;
 * clearing goes through confirmClearContact to removeContact, and updateContactViews redraws the
 * pickers from the array. saveContacts writes the array back and sends it. continueWithSetup and
 * done move on through CrashAlertSetupActivity on success and show an error dialog on failure. The
 * flag from newInstance selects the footer buttons and where cancel and done lead.
 */
package com.peltanor.ui.crashalert;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.net.AutomaticClientInternal;
import com.peltanor.net.RequestsInternal;
import com.peltanor.net.RequestsInternal.EmergencyContacts.Contact;
import com.peltanor.ui.views.ContactPicker;
import com.peltanor.util.ContactsUtils;
import com.peltanor.util.Pair;
import com.peltanor.util.PhoneUtils;
import com.peltanor.util.RetryCallback;
import com.peltanor.util.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EmergencyContactFragment extends Fragment{

  /**
   * Set by ButterKnife in onCreateView; the three pickers show the first three entries of contacts
   * in order.
   */
  ContactPicker contactPicker1;
  ContactPicker contactPicker2;
  ContactPicker contactPicker3;
  LinearLayout footerLeft;
  LinearLayout footerLeftDismiss;
  LinearLayout footerRight;
  LinearLayout footerRightDone;
  ProgressBar progress1;
  ProgressBar progress2;
  TextView footerRightText1;
  ImageView footerRightImage1;
  TextView footerRightText2;

  /**
   * Read in onCreate from the "is_part_of_setup_process" argument. When false, onCreateView
   * switches to the dismiss and done footer, cancel closes the setup, and done finishes instead of
   * advancing.
   */
  private boolean partOfSetupProcess;

  /**
   * At first this is the same array reference as UserInfo's easContacts. addContact and
   * removeContact replace it with new arrays, so UserInfo's copy only changes when saveContacts
   * assigns it back.
   */
  RequestsInternal.EmergencyContacts.Contact[] contacts;

  /**
   * Passes the flag through the arguments Bundle, which onCreate reads back, instead of through a
   * constructor.
   */
  public static Fragment newInstance(boolean isPartOfSetup){
    Fragment fragment = new EmergencyContactFragment();
    Bundle args = new Bundle();
    args.putBoolean("is_part_of_setup_process", isPartOfSetup);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // Needs the arguments set by newInstance; without them getArguments() returns null and this
    // line throws.
    partOfSetupProcess = getArguments().getBoolean("is_part_of_setup_process");

    contacts = UserInfo.getInstance().easContacts;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    View v = inflater.inflate(R.layout.emergency_contact_fragment, container, false);
    ButterKnife.inject(this, v);

    // Must run after inject, because it writes to the pickers and the footer.
    updateContactViews();

    if (!partOfSetupProcess) {
      setFooterMode(false);
    }

    return v;
  }

  /**
   * A tap on an enabled, empty picker opens the phone picker with request code 1001. A tap on an
   * enabled picker that already holds a contact asks whether to clear it. A disabled picker
   * ignores the tap. The pick result comes back in onActivityResult.
   */
  public void pickContact1(){
    if (contactPicker1.isEnabled() && !contactPicker1.isContactSet()) {
      Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
      startActivityForResult(intent, 1001);
    } else if (contactPicker1.isEnabled()) {
      confirmClearContact(contactPicker1);
    }
  }

  public void pickContact(){
    if (contactPicker2.isEnabled() && !contactPicker2.isContactSet()) {
      Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
      startActivityForResult(intent, 1002);
    } else if (contactPicker2.isEnabled()) {
      confirmClearContact(contactPicker2);
    }
  }

  /**
   * The third picker builds its pick intent from the phone content type rather than the content
   * URI, and its result arrives under request code 1003.
   */
  public void pickContact3(){
    if (contactPicker3.isEnabled() && !contactPicker3.isContactSet()) {
      Intent intent = new Intent(Intent.ACTION_PICK);
      intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
      startActivityForResult(intent, 1003);
    } else if (contactPicker3.isEnabled()) {
      confirmClearContact(contactPicker3);
    }
  }

  /**
   * Saves first and only advances the setup step once the save callback reports success.
   */
  public void continueWithSetup(){
    saveContacts(new Callback<String>() {
      @Override
      public void success(String s, Response response){
        // The callback can arrive after the fragment has been detached, so the activity is checked
        // before it is used.
        if (getActivity() != null) {
          ((CrashAlertSetupActivity) getActivity()).advanceSetupStep();
        }
      }

      @Override
      public void failure(RetrofitError error){
        if (getActivity() != null) {
          showSaveErrorDialog();
          // showProgress changes views, so the spinner is only reset while the fragment is
          // resumed.
          if (isResumed()) {
            showProgress(false);
          }
        }
      }
    });
  }

  /**
   * Moves straight to CrashAlertImportantFragment without saving the picked contacts.
   */
  public void skip(){
    ((CrashAlertSetupActivity) getActivity()).replaceFragment(new CrashAlertImportantFragment());
  }

  /**
   * After a successful save, done advances the setup during setup and otherwise reports this
   * fragment as finished to the activity.
   */
  public void done(){
    saveContacts(new Callback<String>() {
      @Override
      public void success(String s, Response response){
        if (getActivity() != null) {
          if (partOfSetupProcess) {
            ((CrashAlertSetupActivity) getActivity()).advanceSetupStep();
          } else {
            ((CrashAlertSetupActivity) getActivity()).onSetupFinished(EmergencyContactFragment.this);
          }
        }
      }

      @Override
      public void failure(RetrofitError error){
        if (getActivity() != null) {
          showSaveErrorDialog();
          if (isResumed()) {
            showProgress(false);
          }
        }
      }
    });
  }

  /**
   * During setup, cancel still advances to the next step; outside setup it closes the setup.
   */
  public void cancelSetup(){
    if (partOfSetupProcess) {
      ((CrashAlertSetupActivity) getActivity()).advanceSetupStep();
    } else {
      ((CrashAlertSetupActivity) getActivity()).closeSetup();
    }
  }

  private void showErrorDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
    builder.setTitle(R.string.cant_add_contact);
    builder.setMessage(R.string.couldnt_set_contact);
    builder.setNeutralButton(R.string.ok_dismiss, null);
    builder.show();
  }

  private void showSaveErrorDialog(){
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
    builder.setTitle(R.string.cant_save_contacts);
    builder.setMessage(R.string.couldnt_save_change);
    builder.setNeutralButton(R.string.ok_dismiss, null);
    builder.show();
  }

  /**
   * Only the positive button clears the contact; the negative button just dismisses the dialog.
   */
  private void confirmClearContact(final ContactPicker picker){
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
    builder.setTitle(R.string.are_you_sure_clear_contact);
    builder.setNegativeButton(R.string.no_dismiss, null);
    builder.setPositiveButton(R.string.ok_dismiss, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which){
        clearContact(picker);
      }
    });
    builder.show();
  }

  /**
   * Removes the entry by the picker's phone number and resets the picker to empty with the
   * dashed-circle drawable. It then redraws from the shrunken array, which also re-locks pickers
   * after the new count.
   */
  private void clearContact(ContactPicker picker){
    removeContact(picker.getPhoneNumber());
    picker.setContact(null, null, getResources().getDrawable(R.drawable.dashed_circle));
    updateContactViews();
  }

  /**
   * The request code selects the picker. Code 1001 also enables the continue footer and unlocks
   * the second picker. Code 1002 unlocks the third picker and switches to the dismiss and done
   * footer, and 1003 switches to that footer as well. Unknown codes change nothing.
   */
  private void setPickedContact(String name, String number, int requestCode){
    switch (requestCode) {
      case 1001:
        contactPicker1.setContact(name, number);
        setFooterRightEnabled(true);
        contactPicker2.setEnabled(true);
        break;
      case 1002:
        contactPicker2.setContact(name, number);
        setFooterMode(false);
        contactPicker3.setEnabled(true);
        break;
      case 1003:
        contactPicker3.setContact(name, number);
        setFooterMode(false);
        break;
      default:
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data){
    switch (requestCode) {
      case 1001:
      case 1002:
      case 1003:
        // A cancelled pick leaves everything unchanged.
        if (resultCode == Activity.RESULT_OK) {
          try {
            // Any exception from the lookup, including a missing result intent, falls through to
            // the generic error dialog below.
            Pair<String, String> nameAndNumber = ContactsUtils.queryContactNameAndNumber(getActivity(), data.getData());
            String name = nameAndNumber.first();
            String phone = nameAndNumber.second();

            // Checks run in order: valid number, US region, not already chosen, not the user's own
            // number. Only a number that passes all four is shown and stored. For example, picking
            // a number already held by contacts[0] stops at hasContact and leaves the array
            // unchanged.
            if(!PhoneUtils.isValidNumber(phone)) {
              showInvalidPhoneDialog(phone, R.string.number_could_not_be_verified_text);
            }else if(!PhoneUtils.isUsRegion(phone)) {
              showInvalidPhoneDialog(phone, R.string.phone_number_not_us);
            }else if(hasContact(phone)) {
              showDuplicateContactDialog();
            }else if(PhoneNumberUtils.compare(phone, UserInfo.getInstance().phoneNumber)) {
              showSelfContactDialog();
            }else{
              // The picker is updated before the array; both use the same name and phone.
              setPickedContact(name, phone, requestCode);
              addContact(name, phone);
            }
          } catch (Exception e) {
            e.printStackTrace();
            showErrorDialog();
          }
        }
        break;
      default:
        // Request codes other than the three pick codes are passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Redraws the pickers from the contacts array size and unlocks the next empty picker. For
   * example, with two contacts, pickers 1 and 2 are filled, picker 3 is enabled and continue is
   * enabled. With none, only picker 1 is enabled and continue is dimmed. Entries beyond the third
   * are not shown.
   */
  public void updateContactViews(){
    if ((contacts == null) || (contacts.length == 0)) {
      contactPicker1.setEnabled(true);
      contactPicker2.setEnabled(false);
      contactPicker3.setEnabled(false);
      setFooterRightEnabled(false);
    } else {
      if (contacts.length == 1) {
        contactPicker1.setContact(Utils.fullName(contacts[0]), contacts[0].phone);
        contactPicker2.setEnabled(true);
        contactPicker3.setEnabled(false);
        setFooterRightEnabled(true);
      } else if (contacts.length == 2) {
        contactPicker1.setContact(Utils.fullName(contacts[0]), contacts[0].phone);
        contactPicker2.setContact(Utils.fullName(contacts[1]), contacts[1].phone);
        contactPicker3.setEnabled(true);
        setFooterRightEnabled(true);
      } else if (contacts.length >= 3) {
        contactPicker1.setContact(Utils.fullName(contacts[0]), contacts[0].phone);
        contactPicker2.setContact(Utils.fullName(contacts[1]), contacts[1].phone);
        contactPicker3.setContact(Utils.fullName(contacts[2]), contacts[2].phone);
        setFooterRightEnabled(true);
      }
    }
  }

  /**
   * Builds an array one shorter than contacts and copies, in order, each contact whose phone
   * differs from the given one (case-insensitive text match), placing each into the first empty
   * slot. For example, removing B's phone from [A, B, C] gives [A, C]. A null or empty array
   * becomes an empty array.
   */
  private void removeContact(String phone){
    Contact[] updatedContacts;

    if ((contacts != null) && (contacts.length > 0)) {
      updatedContacts = new Contact[contacts.length - 1];

      for (int i = 0; i < contacts.length; i++) {
        Contact contact = contacts[i];

        if (!contact.phone.equalsIgnoreCase(phone)) {
          for (int j = 0; j < updatedContacts.length; j++) {
            if (updatedContacts[j] == null) {
              updatedContacts[j] = contact;
              break;
            }
          }
        }
      }
    } else {
      updatedContacts = new Contact[0];
    }

    contacts = updatedContacts;
  }

  /**
   * Splits the name at the first space, so "Ann Lee Smith" gives firstName "Ann" and lastName "Lee
   * Smith"; a one-word name leaves lastName unset. Existing entries are copied into an array one
   * longer and the new contact is appended. If Contact.equals matches an existing entry, the
   * method returns and the array is left unchanged. A null array becomes a one-element array.
   */
  private void addContact(String name, String phone){
    Contact[] updatedContacts;
    Contact contact = new Contact();
    String[] splitName = name.split(" ", 2);

    contact.firstName = splitName[0];
    contact.phone = phone;
    if (splitName.length == 2) {
      contact.lastName = splitName[1];
    }

    if (contacts != null) {
      updatedContacts = new Contact[contacts.length + 1];
      for (int i = 0; i < contacts.length; i++) {
        updatedContacts[i] = contacts[i];
        if (updatedContacts[i].equals(contact)) {
          return;
        }
      }
    } else {
      updatedContacts = new Contact[1];
    }

    updatedContacts[updatedContacts.length - 1] = contact;

    contacts = updatedContacts;
  }

  private void setFooterRightEnabled(boolean isEnabled){
    if (isEnabled) {
      // When disabled, the continue footer is both dimmed to 30% alpha and made unclickable.
      footerRight.setAlpha(1f);
      footerRight.setEnabled(true);
    } else {
      footerRight.setAlpha(0.3f);
      footerRight.setEnabled(false);
    }
  }

  /**
   * true shows the skip and continue pair and false shows the dismiss and done pair; exactly two
   * of the four footer views are visible afterwards.
   */
  private void setFooterMode(boolean setup){
    if (setup) {
      footerRight.setVisibility(View.VISIBLE);
      footerLeft.setVisibility(View.VISIBLE);
      footerLeftDismiss.setVisibility(View.GONE);
      footerRightDone.setVisibility(View.GONE);
    } else {
      footerRight.setVisibility(View.GONE);
      footerLeft.setVisibility(View.GONE);
      footerLeftDismiss.setVisibility(View.VISIBLE);
      footerRightDone.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Uses footerRight's visibility to find the footer in use and swaps its label for its spinner,
   * or swaps them back when isVisible is false.
   */
  public void showProgress(boolean isVisible){
    if (isVisible) {
      if (footerRight.getVisibility() == View.VISIBLE) {
        progress1.setVisibility(View.VISIBLE);
        footerRightText1.setVisibility(View.GONE);
        footerRightImage1.setVisibility(View.GONE);
      } else {
        progress2.setVisibility(View.VISIBLE);
        footerRightText2.setVisibility(View.GONE);
      }
    } else {
      if (footerRight.getVisibility() == View.VISIBLE) {
        progress1.setVisibility(View.GONE);
        footerRightText1.setVisibility(View.VISIBLE);
        footerRightImage1.setVisibility(View.VISIBLE);
      } else {
        progress2.setVisibility(View.GONE);
        footerRightText2.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Writes the array to UserInfo, stores it in preferences and pushes it before the API request is
   * made, so the local copy changes even if the request fails. The caller's callback is wrapped in
   * a RetryCallback and receives the request's outcome.
   */
  public void saveContacts(Callback<String> callback){
    final RequestsInternal.EmergencyContacts request = new RequestsInternal.EmergencyContacts();

    UserInfo.getInstance().easContacts = contacts;
    UserInfo.getInstance().saveToPreferences();
    UserInfo.getInstance().pushToServer();

    request.contacts = contacts;
    showProgress(true);

    AutomaticClientInternal.client().apiV3().emergencyContacts(request, new RetryCallback<String>("emergencyContacts", request, RequestsInternal.EmergencyContacts.class, callback));
  }

  /**
   * Uses PhoneNumberUtils.compare rather than string equality so that numbers written in different
   * formats can still count as the same. A null or empty array has no contacts to match.
   */
  private boolean hasContact(String phone){
    if ((contacts == null) || (contacts.length == 0)) {
      return false;
    }

    for (Contact c : contacts) {
      if (PhoneNumberUtils.compare(phone, c.phone)) {
        return true;
      }
    }

    return false;
  }

  private void showDuplicateContactDialog(){
    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
        .setTitle("Duplicate Contact")
        .setMessage("You have already chosen this phone number as one of your Crash Alert contacts.")
        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which){
            dialog.dismiss();
          }
        })
        .setCancelable(true)
        .show();
  }

  /**
   * The title includes the rejected number, and msg is a string resource id saying why it was
   * rejected.
   */
  public void showInvalidPhoneDialog(String phone, int msg) {
    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
        .setTitle("Invalid Phone Number: " + phone)
        .setMessage(msg)
        .setPositiveButton("Got it", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which){
            dialog.dismiss();
          }
        })
        .setCancelable(true)
        .show();
  }

  /**
   * Shown when the picked number matches UserInfo's own phoneNumber under
   * PhoneNumberUtils.compare.
   */
  private void showSelfContactDialog(){
    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
        .setTitle("Contacting Yourself")
        .setMessage("This is a phone number that has been verified as belonging to your own account. Sadly, you cannot be your own emergency contact.")
        .setPositiveButton("Oops", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which){
            dialog.dismiss();
          }
        })
        .setCancelable(true)
        .show();
  }
}
