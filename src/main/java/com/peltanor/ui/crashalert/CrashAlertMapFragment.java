/*
 * Sounds and vibrates an alarm, shows the crash location on a map, and renders each state of the
 * crash alert state machine. onCreate saves the music volume, takes audio focus, raises and solos
 * the music stream and starts the alarm. It then pairs with the service's CrashAlertManager and
 * initialises it. onDestroy undoes the audio changes and stops the sound and vibration. The
 * manager sends state names to updateStateUi and the countdown to updateCountdown. User choices in
 * dialogs go back as CrashAlertEvents or shutDown calls.
 */
package com.peltanor.ui.crashalert;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.crashalert.CrashAlertEvents;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.CrashAlertManager;
import com.peltanor.data.managers.LocationTraceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.net.RequestsInternal;
import com.peltanor.service.AutomaticService;
import com.peltanor.ui.views.HTMLTextView;
import com.peltanor.util.ALog;
import com.peltanor.util.TimeUtils;
import com.peltanor.util.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.phrase.Phrase;

public class CrashAlertMapFragment extends Fragment implements AudioManager.OnAudioFocusChangeListener, CrashAlertMapActivity.CrashAlertPressedListener{

    /**
     * The generated injector sets these in onCreateView, so they are null before the view exists.
     */
    Button cancelButton;
    View progressLayout;
    ProgressBar progressBar;
    TextView titleView;
    HTMLTextView messageView;

	//Views
	MapView mapView;
	/**
	 * Set in onLocationFound once a map is available; updateMarkerIcon does nothing while it is
	 * still null.
	 */
	Marker crashMarker;
    /**
     * Kept so the contacting_emergency_services state can close a cancel confirmation that is
     * still open.
     */
    AlertDialog cancelDialog;


    //Media Players, Timing, and Volume
    private CrashAlertManager crashAlertManager;

    private AudioManager audioManager;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;

    private final float volume = 1.0f;
    private final int targetVolume = 100;
    private final boolean looping = true;
    /**
     * Music volume from before onCreate raised it, restored in onDestroy; -1 only until onCreate
     * reads it.
     */
    private int savedVolume = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // MediaPlayer.create returns a player that is already prepared, so startAlarm can call
        // start without prepare.
        mediaPlayer = MediaPlayer.create(AutomaticApplication.getAppContext(), R.raw.crash_alarm_start);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1,1);
        // The partial wake lock keeps the CPU running for playback while the screen is off.
        mediaPlayer.setWakeMode(AutomaticApplication.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);

        vibrator = (Vibrator) AutomaticApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);

        audioManager = (AudioManager) AutomaticApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

        // Read before the volume is changed, so onDestroy can put the original level back.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);

        // Solo mutes the other streams so only the music stream carrying the alarm is heard;
        // onDestroy turns solo off again.
        audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);

      startAlarm();

      // init on the next line dereferences the crashAlertManager field, which this file assigns
      // only in setCrashAlertManager, so that setter must have run by this point.
      AutomaticService.crashAlertManager.pairWithFragment(this);
      crashAlertManager.init();
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_crash_alert_map, container, false);
        ButterKnife.inject(this, rootView);

        mapView = (MapView) rootView.findViewById(R.id.crash_alert_map_view);
        // MapView needs its lifecycle forwarded by hand; this fragment forwards onCreate here and
        // onResume, onDestroy and onLowMemory below.
        mapView.onCreate(savedInstanceState);
        // Stays hidden until onLocationFound centres it on a location.
        mapView.setVisibility(View.INVISIBLE);
        // Initialising the Maps API before use is what lets BitmapDescriptorFactory build the
        // marker icons later.
        MapsInitializer.initialize(getActivity());

        // getMap can return null when the map is not ready; in that case the toolbar and zoom
        // settings are skipped.
        GoogleMap map = mapView.getMap();
        if (map != null) {
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
        }

        ALog.logVerbose("map", "map is null: " + (map == null));


        return rootView;
    }

    @Override
    public void onResume(){
        mapView.onResume();
        super.onResume();

        // Repaints the current state because updateStateUi ignores most states while the fragment
        // is not resumed.
        if(crashAlertManager != null && crashAlertManager.stateMachineIsActive()) {
            updateStateUi(crashAlertManager.getState());
		}

        // Uses the last known fix straight away, so the map and the state machine need not wait
        // for the next location update.
        Location lastLocation = LocationTraceManager.getInstance().getLastLocation();
        if(lastLocation != null){
            onLocationFound(lastLocation);
        }

        // The fragment registers on every resume and clears on every pause, so back presses reach
        // it only while it is in the foreground.
        if (getActivity() != null) {
            ((CrashAlertMapActivity) getActivity()).setPressedListener(this);
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        if (getActivity() != null) {
            ((CrashAlertMapActivity) getActivity()).clearPressedListener(this);
        }
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();


        // Reverses onCreate's audio changes: the volume goes back to savedVolume, focus is
        // released and solo is turned off.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
        audioManager.abandonAudioFocus(this);

        audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);

        // Stops and releases whichever player the field holds now, which may be the looping player
        // that startAlarm's completion listener created.
        mediaPlayer.stop();
        mediaPlayer.release();
        vibrator.cancel();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Any loss, transient loss or ducking triggers a new request for full focus, so the alarm
		// keeps taking focus back.
		if(focusChange != AudioManager.AUDIOFOCUS_GAIN){
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		}
	}

	/**
	 * Turns a state name from the state machine into screen changes. While resumed it handles the
	 * display states. While not resumed it handles only the three result states, mostly by showing
	 * dialogs. A name not covered in the current branch changes nothing; for example,
	 * "cancellation_failed" does nothing while resumed.
	 */
	public void updateStateUi(String newState){

        if(isResumed()) {

			// Hides all text, progress and the cancel button until a later state fills them in.
			if (newState.equals("initialized")) {
				titleView.setVisibility(View.GONE);
				messageView.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
			}

            else if(newState.equals("determining_location")){
                cancelButton.setVisibility(View.VISIBLE);

                progressLayout.setVisibility(View.GONE);

                // The title text comes from the manager, so it carries the current countdown, and
                // updateCountdown keeps refreshing it.
                titleView.setText(crashAlertManager.getTitleWithSecondsRemaining());
                titleView.setVisibility(View.VISIBLE);

                messageView.setHTMLText(getString(R.string.crash_alert_detected_message_html));
                messageView.setVisibility(View.VISIBLE);


                updateMarkerIcon(true);
            }

            else if(newState.equals("ideal_location_found")) {
                progressLayout.setVisibility(View.GONE);

                cancelButton.setVisibility(View.VISIBLE);
                titleView.setText(crashAlertManager.getTitleWithSecondsRemaining());
                titleView.setVisibility(View.VISIBLE);
                messageView.setHTMLText(getString(R.string.crash_alert_detected_message_html));
                messageView.setVisibility(View.VISIBLE);


                updateMarkerIcon(true);
            }

            else if (newState.equals("creating_incident_on_server")) {

                progressLayout.setVisibility(View.GONE);

                cancelButton.setVisibility(View.VISIBLE);
                titleView.setText(crashAlertManager.getTitleWithSecondsRemaining());
                titleView.setVisibility(View.VISIBLE);
                messageView.setHTMLText(getString(R.string.crash_alert_detected_message_html));
                messageView.setVisibility(View.VISIBLE);
                updateMarkerIcon(true);

                cancelButton.setVisibility(View.GONE);
            }

            else if (newState.equals("user_cancelled")) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AutomaticApplication.getAppContext());
                // A stored non-zero eas_incident_id shows the progress layout; with none stored
                // (default 0), the cancelled title and message are shown at once.
                int id = sharedPreferences.getInt("eas_incident_id", 0);

                if(id != 0) {
                    progressLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                }else{
                    cancelButton.setVisibility(View.GONE);
                    titleView.setText(R.string.crash_alert_cancelled_title);
                    messageView.setText(getCancelMessage());
                }
            }

        	else if (newState.equals("aborted")) {
                updateMarkerIcon(false);
                cancelButton.setVisibility(View.GONE);
                titleView.setText(R.string.crash_alert_cancelled_title);
                messageView.setText(getCancelMessage());
            }
        	
        	else if (newState.equals("contacting_emergency_services")) {
                progressLayout.setVisibility(View.GONE);


                cancelButton.setVisibility(View.GONE);
				// The cancel button was just hidden, so any cancel confirmation that is still open
				// is closed as well.
				if(cancelDialog != null)
                    cancelDialog.cancel();

                titleView.setText(R.string.crash_alert_contacting_title);

                String text = getString(R.string.crash_alert_contacting_message);
                // This is null when there are no contacts, and then the contacts sentence is left
                // out. With contacts the text is message, blank line, contacts sentence, blank
                // line, footer; without them it is message, blank line, footer.
                String contactString = getEmergencyContactNames();
                if(contactString != null){
                	text += "\n\n" + Phrase.from(getString(R.string.crash_alert_contacting_contacts)).put("contact", contactString).format();
            
                }
                text += "\n\n" + getString(R.string.crash_alert_contacting_footer);
                messageView.setText(text);
            }
        }
        else {

            if(newState.equals("emergency_services_cannot_be_contacted")){
                showNoServicesDialog();
                updateMarkerIcon(true);
            }
            else if(newState.equals("cancellation_failed")){
                showCancellationFailedDialog();
            }

            else if(newState.equals("cancellation_succeeded")){
                progressLayout.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                titleView.setText(R.string.crash_alert_cancelled_title);
                messageView.setText(getCancelMessage());

            }

        }
    }


    /**
     * Always returns true, so the activity never runs its default back handling while this
     * fragment is registered. In user_cancelled, cancellation_succeeded or initialized, a back
     * press shuts the manager down. In contacting_emergency_services it asks for confirmation
     * first. In any other state it is only logged.
     */
    @Override
    public boolean handleBackPressed() {
        LogManager.getInstance().logEvent(MutableMap.of("crash_alert", "dismiss_pressed"));
        if (crashAlertManager != null && crashAlertManager.stateMachineIsActive()) {
            String state = crashAlertManager.getState();
            if (state.equals("user_cancelled") || state.equals("cancellation_succeeded") || state.equals("initialized")) {
                crashAlertManager.shutDown();
            } else if (state.equals("contacting_emergency_services") && getActivity() != null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.crash_alert_dismiss_title);
                dialog.setMessage(R.string.crash_alert_dismiss_message);
                dialog.setCancelable(true);
                dialog.setNegativeButton(R.string.crash_alert_dismiss_cancel, null);
                dialog.setPositiveButton(R.string.crash_alert_dismiss_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LogManager.getInstance().logEvent(MutableMap.of("crash_alert", "dismiss_confirmed"));
                        if (crashAlertManager != null) {
                            crashAlertManager.shutDown();
                        }
                    }
                });
                dialog.show();
            }
        }
        return true;
    }

    /**
     * Asks before cancelling; only the positive button sends a UserDidCancelEvent, stamped with
     * the current time, to the state machine. The shown dialog is kept in cancelDialog so a later
     * state can close it.
     */
    public void onCancelPressed() {
        LogManager.getInstance().logEvent(MutableMap.of("crash_alert", "cancel_pressed"));
        if (getActivity() != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.crash_alert_cancel_title);
            dialog.setMessage(R.string.crash_alert_cancel_message);
            dialog.setPositiveButton(R.string.crash_alert_cancel_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogManager.getInstance().logEvent(MutableMap.of("crash_alert", "cancel_confirmed"));
                    if (crashAlertManager != null) {
                        crashAlertManager.getStateMachine()
                                .handleEvent(new CrashAlertEvents.UserDidCancelEvent(TimeUtils.nowMillis()));
                    }
                }
            });
            dialog.setNegativeButton(R.string.crash_alert_cancel_keep, null);
            dialog.setCancelable(true);
            cancelDialog = dialog.show();
        }
    }

    /**
     * Not cancelable, so the button is the only way out; it silences the alarm and then shuts the
     * manager down.
     */
    public void showStopAlarmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.crash_alert_alarm_dialog_title);
        dialog.setMessage(R.string.crash_alert_stop_alarm_message);
        dialog.setCancelable(false);
        dialog.setNeutralButton(R.string.crash_alert_stop_alarm_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                stopAlarmSound();
                dialog.dismiss();
                if (crashAlertManager != null) {
                    crashAlertManager.shutDown();
                }
            }
        });
        dialog.show();
    }

    /**
     * Not cancelable; the button shuts the manager down only if the fragment is still attached to
     * an activity.
     */
    public void showNoServicesDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.crash_alert_alarm_dialog_title);
        dialog.setMessage(R.string.crash_alert_no_services_message);
        dialog.setCancelable(false);
        dialog.setNeutralButton(R.string.crash_alert_no_services_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() != null) {
                    crashAlertManager.shutDown();
                }
            }
        });

        dialog.show();

    }

    /**
     * Dismiss sends a CancellationFailureDismissedEvent and retry sends a new UserDidCancelEvent,
     * each only while the state machine is still active.
     */
    public void showCancellationFailedDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.crash_alert_cancel_failed_title);
        dialog.setMessage("");
        dialog.setCancelable(true);

        dialog.setNegativeButton(R.string.crash_alert_cancel_failed_dismiss, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (crashAlertManager.stateMachineIsActive()) {
                    crashAlertManager.getStateMachine()
                            .handleEvent(new CrashAlertEvents.CancellationFailureDismissedEvent(TimeUtils.nowMillis()));
                }
            }
        });

        dialog.setPositiveButton(R.string.crash_alert_cancel_retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (crashAlertManager.stateMachineIsActive()) {
                    crashAlertManager.getStateMachine()
                            .handleEvent(new CrashAlertEvents.UserDidCancelEvent(TimeUtils.nowMillis()));
                }
            }
        });

        dialog.show();
    }


    /**
     * MediaPlayer.stop throws IllegalStateException in states that don't allow it, so the
     * exception is caught and vibration is still cancelled afterwards.
     */
    public void stopAlarmSound() {
        try {
            if(mediaPlayer != null) {
                mediaPlayer.stop();
            }
        }catch(IllegalStateException e){

        }

        if(vibrator != null)
            vibrator.cancel();

    }

	/**
	 * The title is rebuilt from the manager rather than from numberOfSeconds; nothing changes
	 * while the fragment is not resumed, and onResume repaints it.
	 */
	public void updateCountdown(long numberOfSeconds) {

        if(isResumed()) {
            titleView.setText(crashAlertManager.getTitleWithSecondsRemaining());
		}
	}
	
	/**
	 * Sets the crash icon on the current marker when one exists; before the first location, when
	 * crashMarker is null, this does nothing.
	 */
	public void updateMarkerIcon(boolean showNewMarker){

        if(crashMarker != null) {
            crashMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_crash_marker));
		}
	}


    /**
     * Joins the start text, an optional contacts clause and the end text with single spaces. With
     * two contacts the result is start, the two names joined by "and", the after-contacts text,
     * then end.
     */
    private String getCancelMessage() {
        String output = getString(R.string.crash_alert_cancelled_msg_start);

        String contactString = getEmergencyContactNames();
        if(contactString != null){
            output += " " + contactString + " " + getString(R.string.crash_alert_cancelled_msg_after_contacts);

        }
        output += " " + getString(R.string.crash_alert_cancelled_msg_end);
        return output;
    }

    /**
     * Centres the map on the location at zoom 15, adds a crash marker and reveals the map, but
     * only while resumed and with a map available. Separately, it sends an
     * AccurateAndRecentLocationFoundEvent stamped with the crash time whenever the state machine
     * is active and a crash time is known.
     */
    public void onLocationFound(Location location) {

        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());
        if(isResumed() && mapView.getMap() != null) {
            CameraUpdate update = CameraUpdateFactory.newLatLngZoom(loc, 15);
            mapView.getMap().moveCamera(update);

            // Anchor 0.5, 0.5 centres the icon on the point; each call adds a marker, and
            // crashMarker keeps the newest one.
            crashMarker = mapView.getMap().addMarker(new MarkerOptions()
                    .position(loc)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_crash_marker)));
            mapView.setVisibility(View.VISIBLE);
        }


        // Pass the location on to the state machine
        if (crashAlertManager.stateMachineIsActive() && CrashAlertManager.sCrashTimeStamp != null) {
            crashAlertManager.getStateMachine()
                    .handleEvent(new CrashAlertEvents.AccurateAndRecentLocationFoundEvent(CrashAlertManager.sCrashTimeStamp.longValue()));
        }
    }

    /**
     * Builds list-style text from the contact names: one contact gives that name, two give "first
     * and second", three give "first, second, and third". It returns null when the array is null
     * or empty.
     */
    public String getEmergencyContactNames() {
        RequestsInternal.EmergencyContacts.Contact[] easContacts = UserInfo.getInstance().easContacts;


        String output = null;

        if (easContacts != null && easContacts.length != 0) {
            output = "";

            if (easContacts.length == 1) {
                output = Utils.fullName(easContacts[0]);
            } else if (easContacts.length == 2) {
                output = Utils.fullName(easContacts[0]) + " and " + Utils.fullName(easContacts[1]);
            } else if (easContacts.length == 3) {
                output = Utils.fullName(easContacts[0]) + ", " + Utils.fullName(easContacts[1]) + ", and " + Utils.fullName(easContacts[2]);
            }
        }
        return output;
    }


    // Plays the first sound once, then loops the alarm sound; vibrates in a repeating pattern
    private void startAlarm() {


        mediaPlayer.start();
        // When the start sound ends, that player is released and the field is replaced by a
        // looping player for the alarm loop sound, which plays until stopAlarmSound or onDestroy
        // stops it.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(AutomaticApplication.getAppContext(), R.raw.crash_alarm_loop);
                mediaPlayer.setLooping(looping);

                mediaPlayer.setVolume(1, 1);

                mediaPlayer.setWakeMode(AutomaticApplication.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                mediaPlayer.start();
            }
        });

		if(vibrator.hasVibrator()){
			// Delay 0, then five 700 ms buzzes each followed by a 60 ms pause, so one cycle lasts
			// 5 × 760 = 3800 ms. Repeat index 0 restarts the pattern until vibrator.cancel.
			long[] pattern = {0, 700,60, 700,60, 700,60, 700,60, 700,60};
			vibrator.vibrate(pattern, 0);
		}
	}

    /**
     * Plays the start sound on a new player stored in mediaPlayer, looping when loop is true, so
     * stopAlarmSound and onDestroy then act on this player.
     */
    public void playAlarm(boolean loop) {

        mediaPlayer = MediaPlayer.create(AutomaticApplication.getAppContext(), R.raw.crash_alarm_start);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1, 1);
        mediaPlayer.setWakeMode(AutomaticApplication.getAppContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setLooping(loop);
        mediaPlayer.start();
    }

    /**
     * The only place this file assigns crashAlertManager, which most methods here dereference.
     */
    public void setCrashAlertManager (CrashAlertManager crashAlertManager) {
        this.crashAlertManager = crashAlertManager;
    }
}
