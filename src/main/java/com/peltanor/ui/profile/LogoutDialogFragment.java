/*
 * Asks the user to confirm logging out. Confirming dismisses the dialog, posts a
 * LogoutAttemptEvent on the shared bus, cancels the wakeup alarm and resets TripManager, in that
 * order; cancelling only dismisses the dialog.
 */
package com.peltanor.ui.profile;

import com.peltanor.R;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.peltanor.data.managers.TripManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.service.ServiceWakeupReceiver;
import com.peltanor.util.ALog;

public class LogoutDialogFragment extends DialogFragment {

    public LogoutDialogFragment() { }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return (new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT))
        .setTitle(R.string.logout_title)
        .setMessage(R.string.logout_message)
        .setPositiveButton(R.string.logout_confirm, new DialogInterface.OnClickListener() {
            // Besides announcing the logout, this clears local scheduling and trip state using the
            // dialog's host activity as the context.
            public void onClick(DialogInterface dialog, int whichButton) {
                Activity currentActivity = LogoutDialogFragment.this.getActivity();
                ALog.logInfo("Warning: User manually logged themselves out");
                LogoutDialogFragment.this.dismiss();
                EventBus.getSharedBus().post(new Events.LogoutAttemptEvent());

                // Clear out the wakeup timer.
                AlarmManager alarmManager = (AlarmManager)LogoutDialogFragment.this.getActivity().getSystemService(Context.ALARM_SERVICE);
                // AlarmManager cancels only alarms whose PendingIntent matches this one, so the
                // request code 15 and the intent aimed at ServiceWakeupReceiver must stay
                // identical to those used when the alarm was scheduled.
                PendingIntent alarmIntent = PendingIntent.getBroadcast(LogoutDialogFragment.this.getActivity(), 15, new Intent(LogoutDialogFragment.this.getActivity(), ServiceWakeupReceiver.class), PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.cancel(alarmIntent);
                ALog.logInfoTag("Alarm", "Cancelled alarm");

                TripManager.getInstance().reset();
            }
        })
        .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
            // Dismissing alone leaves the event bus, the alarm and trip state untouched.
            public void onClick(DialogInterface dialog, int whichButton) {
                LogoutDialogFragment.this.dismiss();
            }
        })
        .create();
    }
}
