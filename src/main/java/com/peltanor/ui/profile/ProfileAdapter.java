/*
 * Drives the profile settings list through a BaseAdapter that maps each list position to a header,
 * category, setting, toggle, vehicle, logout or version row. The same object also acts as the
 * list's item-click, logout-click and toggle listener. Row positions live in static fields that
 * updateRowPositions recomputes from the vehicle count and the server-provided connection limit,
 * and getCount, getView, rowTypeAt and onItemClick all read them. getView, rowTypeAt and
 * onItemClick apply the same one-row shift when the current vehicle is active, and getCount drops
 * one row to match. reloadVehicles must run after the vehicle list changes, so that the positions
 * and the views refresh together.
 */
package com.peltanor.ui.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.LogManager;
import com.peltanor.data.managers.TripManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.hardware.AbstractAutomaticDevice;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.DeviceFeatures;
import com.peltanor.ui.debug.DebugActivity;
import com.peltanor.ui.debug.DebugLocationActivity;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.setup.dnd.DoNotDisturbActivity;
import com.peltanor.util.Utils;

import java.util.List;

/**
 * Rows are bound straight from singletons and positions, not from item objects, so every lookup
 * depends on the static row positions being current.
 */
public class ProfileAdapter extends BaseAdapter implements View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Vehicle count below which the add-vehicle row is offered; from the constructor's server
     * feature, or 5.
     */
    private int maxBtConnections;
    /**
     * Row positions are static, so every ProfileAdapter instance shares them. The constructor's
     * first call to updateRowPositions always rewrites them, because 8 never equals
     * vehicles.size() + 10.
     */
    public static int lastVehicleRow = 8;
    public static int addVehicleRow = lastVehicleRow + 1;
    public static int helpCenterRow = addVehicleRow + 1;
    public static int supportRow = helpCenterRow + 1;
    public static int communityRow = supportRow + 1;
    public static int reportProblemRow = communityRow + 1;
    public static int logoutRow = reportProblemRow + 1;
    public static int versionRow = logoutRow + 1;
    public static int debugRow = versionRow + 1;
    public static int debugLocationRow = debugRow + 1;
    public static int developerToolbarRow = debugLocationRow + 1;
    public static int userInfoRow = developerToolbarRow + 1;

    private final InsightsActivity activity;
    private final LayoutInflater inflater;
    /**
     * Default shared preferences; in this class only the developer_toolbar key is read and
     * written.
     */
    private final SharedPreferences preferences;
    /**
     * Vehicle list read by row binding and clicks; within this class it is replaced only by the
     * constructor and reloadVehicles, and both recompute the row positions.
     */
    List<Vehicle> vehicles;
    private boolean updating;
    private int updateProgress;

    private boolean visible = true;

    private final ProfileParentFragment parentFragment;

    public ProfileAdapter(final ProfileParentFragment parentFragment) {
        this.parentFragment = parentFragment;
        // The parent fragment must be attached to an InsightsActivity, or this cast throws.
        this.activity = ((InsightsActivity) this.parentFragment.getActivity());
        inflater = activity.getLayoutInflater();
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        vehicles = VehicleManager.getInstance().getVehicles();
        // The server value may be any Number; for example, a Long 3 becomes 3 through intValue.
        // When the feature map is missing or lacks the key, the limit falls back to 5.
        if (UserInfo.getInstance().serverFeatures != null && UserInfo.getInstance().serverFeatures.containsKey("max_bt_connections")) {
            maxBtConnections = ((Number) UserInfo.getInstance().serverFeatures.get("max_bt_connections")).intValue();
        } else {
            maxBtConnections = 5;
        }

        // Aligns the shared static positions with this instance's vehicle list.
        updateRowPositions();
    }

    // The rows after the vehicle list move with the number of vehicles; once the
    // connection limit is reached the add-vehicle row disappears.
    public void updateRowPositions() {
        // offset removes the add-vehicle slot once the limit is reached. With 5 vehicles and a
        // limit of 5, lastVehicleRow is 15, addVehicleRow is 16, and helpCenterRow is also 16, so
        // help center takes that slot.
        int offset = (vehicles.size() < maxBtConnections) ? 0 : -1;
        // Positions are rewritten only when the vehicle count changes lastVehicleRow; a changed
        // limit with the same count leaves them as they were.
        if (lastVehicleRow != (vehicles.size() + 10)) {
            // Vehicles occupy rows 11 through size + 10. For example, two vehicles give rows 11
            // and 12, add vehicle 13, help center 14, support 15, community 16, report problem 17,
            // logout 18 and version 19.
            lastVehicleRow = vehicles.size() + 10;
            addVehicleRow = lastVehicleRow + 1;
            helpCenterRow = addVehicleRow + 1 + offset;
            supportRow = helpCenterRow + 1;
            communityRow = supportRow + 1;
            reportProblemRow = communityRow + 1;
            logoutRow = reportProblemRow + 1;
            versionRow = logoutRow + 1;
            debugRow = versionRow + 1;
            debugLocationRow = debugRow + 1;
            developerToolbarRow = debugLocationRow + 1;
            userInfoRow = developerToolbarRow + 1;
        }
    }

    @Override
    public int getCount() {

        // Rows run from 0 through versionRow (logoutRow + 1), so the count is logoutRow + 2. With
        // two vehicles that is 20, and rows after versionRow are not counted.
        int numberOfRows = logoutRow + 1 + 1;
        // One row drops here because getView maps positions from 3 upward one slot later, which
        // skips row 3.
        if (InsuranceManager.getInstance().isCurrentVehicleActive()) {
            numberOfRows = numberOfRows - 1;
        }
        return numberOfRows;
    }

    @Override
    public Object getItem(final int position) {
        // Rows carry no item objects; onItemClick works from the position alone.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        // Row 3 is skipped when the current vehicle is active, so positions shift by one
        if (InsuranceManager.getInstance().isCurrentVehicleActive() && position >= 3) {
            position = position + 1;
        }
        // Header row showing first name, last name and user name. A recycled view is reused only
        // if its tag is a NameAndEmailViewHolder, because header, category and generic rows all
        // share the GENERAL view type.
        if (position == 0) {

            NameAndEmailViewHolder holder;
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof NameAndEmailViewHolder)) {
                convertView = inflater.inflate(R.layout.profile_top_bar, parent, false);
                holder = new NameAndEmailViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = ((NameAndEmailViewHolder) convertView.getTag());
            }
            holder.name.setText(UserInfo.getInstance().firstName + " " + UserInfo.getInstance().lastName);
            holder.email.setText(UserInfo.getInstance().userName);
        } else if (position == 3 || position == 4 || position == reportProblemRow || position == 11
                || (position > 11 && position < lastVehicleRow) || (position == lastVehicleRow && vehicles.size() >= maxBtConnections) || position == communityRow
                || (position == addVehicleRow && vehicles.size() < maxBtConnections) || (position == lastVehicleRow && !vehicles.isEmpty() && vehicles.size() < maxBtConnections) || position == 9 || position == supportRow
                || position == 1 || position == debugRow || position == debugLocationRow || position == userInfoRow) {

            // Generic text rows cover 1, 3, 4, crash alert 9, vehicles 11 to lastVehicleRow, add
            // vehicle, support, community, report problem and the debug rows. With no vehicles,
            // lastVehicleRow is 10 and addVehicleRow is 11, so position 11 fails the vehicle
            // branches below and reaches the add-vehicle label.
            SettingsViewHolder holder;
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof SettingsViewHolder)) {
                convertView = inflater.inflate(R.layout.profile_generic_row, parent, false);
                holder = new SettingsViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SettingsViewHolder) convertView.getTag();
            }
            // Every bind resets visibility, the second line, the toggle and the drawables, because
            // a recycled holder may still carry state from another row.
            holder.rowContainer.setVisibility(View.VISIBLE);
            holder.itemText2.setVisibility(View.GONE);
            holder.bottomMargin.setVisibility(View.GONE);
            holder.bottomMargin2.setVisibility(View.VISIBLE);
            holder.itemToggle.setVisibility(View.GONE);
            holder.itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            if (position == 3) {
                if (InsuranceManager.getInstance().hasActiveVehicle()) {
                    // With an active vehicle this row becomes an empty, untagged View and the
                    // prepared holder is dropped. The null-tag check above keeps this View from
                    // later being reused as a holder.
                    convertView = new View(activity);
                } else {
                    holder.itemText.setText(activity.getString(R.string.optional_features_settings_row));
                }
            } else if (position == 4) {
                holder.itemText.setText(R.string.audio_settings_row_label);
            } else if (position == reportProblemRow) {
                holder.itemText.setText(R.string.report_problem);
            } else if (position == 11 && !vehicles.isEmpty()) {
                holder.itemText.setText(vehicles.get(0).getLabel());
            } else if (position > 11 && position <= lastVehicleRow) {
                // The vehicle index is position - 11; for example, position 13 shows
                // vehicles.get(2). An index past the list end shows an empty label instead of
                // throwing.
                int vehicleIndex = position - 11;
                if (vehicleIndex < vehicles.size()) {
                    holder.itemText.setText(vehicles.get(vehicleIndex).getLabel());
                } else {
                    holder.itemText.setText("");
                }
            } else if (position == debugRow) {
                holder.itemText.setText(R.string.debug_row_label);
            } else if (position == debugLocationRow) {
                holder.itemText.setText(R.string.debug_location_row_label);
            } else if (position == userInfoRow) {
                holder.itemText.setText(R.string.user_info);
            } else if (position == communityRow) {
                holder.itemText.setText(R.string.community_row_label);
            } else if (position == addVehicleRow) {
                holder.itemText.setText(R.string.add_a_vehicle_row_label);
            } else if (position == lastVehicleRow) {
                holder.itemText.setText(vehicles.get(position - 11).getLabel());
            } else if (position == 9) {
                holder.itemText.setText(activity.getString(R.string.crash_alert_row_label));
            } else if (position == supportRow) {
                // supportRow carries the connection-status label, and onItemClick opens connection
                // status for the same row.
                holder.itemText.setText(activity.getString(R.string.connection_status_row_label));
            } else if (position == 1) {
                // The same three-part check guards the tap in onItemClick, so the row reacts only
                // when it shows a label; otherwise an empty, untagged View replaces it.
                if (UserInfo.getInstance().appsShowRoomEnabled
                        && UserInfo.getInstance().appsShowRoomUrl != null
                        && !UserInfo.getInstance().appsShowRoomUrl.isEmpty()) {
                    holder.itemText.setText(activity.getString(R.string.appshowroom_row_label));
                } else {
                    convertView = new View(activity);
                }
            }
        } else if (position == 5 || position == 6 || position == 7
                || position == 8 || position == developerToolbarRow) {
            // Toggle rows 5 to 8 and the developer toolbar row; only rows 5, 6 and 8 show the
            // second text line.
            SettingsViewHolder holder;
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof SettingsViewHolder)) {
                convertView = inflater.inflate(R.layout.profile_generic_row, parent, false);
                holder = new SettingsViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (SettingsViewHolder) convertView.getTag();
            }
            holder.rowContainer.setVisibility(View.VISIBLE);
            holder.bottomMargin.setVisibility(View.GONE);
            holder.bottomMargin2.setVisibility(View.VISIBLE);
            if (position == 5) {
                holder.itemText.setText(R.string.do_not_disturb_settings_row_label);
                holder.itemText2.setText(R.string.do_not_disturb_settings_row_label_2);
                holder.itemText2.setVisibility(View.VISIBLE);
                holder.itemToggle.setVisibility(View.VISIBLE);
                // The listener is detached before setChecked, so restoring a recycled switch to
                // the stored value does not fire onCheckedChanged and write settings. The tag,
                // which is the label's string resource id, tells onCheckedChanged which setting
                // the switch owns.
                holder.itemToggle.setOnCheckedChangeListener(null);
                holder.itemToggle.setChecked(UserInfo.getInstance().dndEnabled);
                holder.itemToggle.setTag(R.string.do_not_disturb_settings_row_label);
                holder.itemToggle.setOnCheckedChangeListener(this);
            } else if (position == 6) {
                holder.itemText.setText(R.string.do_not_alert_settings_row_label);
                holder.itemText2.setText(R.string.do_not_alert_settings_row_label_2);
                holder.itemText2.setVisibility(View.VISIBLE);
                holder.itemToggle.setVisibility(View.VISIBLE);
                holder.itemToggle.setOnCheckedChangeListener(null);
                holder.itemToggle.setChecked(UserInfo.getInstance().startForeground);
                holder.itemToggle.setTag(R.string.do_not_alert_settings_row_label);
                holder.itemToggle.setOnCheckedChangeListener(this);
            } else if (position == 7) {
                holder.itemText.setText(R.string.let_app_manage_bt);
                holder.itemToggle.setVisibility(View.VISIBLE);
                holder.itemText2.setVisibility(View.GONE);
                holder.itemToggle.setOnCheckedChangeListener(null);
                holder.itemToggle.setChecked(UserInfo.getInstance().letAutomaticManageBluetooth);
                holder.itemToggle.setTag(R.string.let_app_manage_bt);
                holder.itemToggle.setOnCheckedChangeListener(this);
            } else if (position == 8) {
                holder.itemText.setText(activity.getString(R.string.briefstop_notification_title));
                holder.itemText2.setText(activity.getString(R.string.briefstop_notification_content));
                holder.itemText2.setVisibility(View.VISIBLE);
                holder.itemToggle.setVisibility(View.VISIBLE);
                holder.itemToggle.setOnCheckedChangeListener(null);
                holder.itemToggle.setChecked(UserInfo.getInstance().briefStopEnabled);
                holder.itemToggle.setTag(R.string.briefstop_notification_title);
                holder.itemToggle.setOnCheckedChangeListener(this);
            } else if (position == developerToolbarRow) {
                holder.itemText.setText(R.string.developer_toolbar_label);
                holder.itemToggle.setVisibility(View.VISIBLE);
                holder.itemText2.setVisibility(View.GONE);
                holder.itemToggle.setOnCheckedChangeListener(null);
                // Read from the same developer_toolbar key that onCheckedChanged writes,
                // defaulting to off.
                holder.itemToggle.setChecked(preferences.getBoolean("developer_toolbar", false));
                holder.itemToggle.setTag(R.string.developer_toolbar_label);
                holder.itemToggle.setOnCheckedChangeListener(this);
            }

        }
        else if (position == logoutRow) {
            // Logout and version rows have their own view types in rowTypeAt, so a non-null
            // convertView here already has this layout. The click listener is attached only once,
            // on inflation.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.profile_logout_row, parent, false);
                convertView.findViewById(R.id.profile_logout_button).setOnClickListener(this);
            }
        } else if (position == versionRow) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.profile_version_row, parent, false);
            }
            TextView v = (TextView) convertView.findViewById(R.id.profile_generic_row_text);
            // Shows the short version string; the long form with device and user details is built
            // only when all is true.
            v.setText(buildVersionInfo(false));
        } else if (position == 2 || position == 10 || position == helpCenterRow) {

            CategoryViewHolder holder;
            if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof CategoryViewHolder)) {
                convertView = inflater.inflate(R.layout.profile_category_row, parent, false);
                holder = new CategoryViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (CategoryViewHolder) convertView.getTag();
            }
            // Categories are FEATURES at 2, VEHICLES at 10 and HELP CENTER at helpCenterRow.
            // helpCenterRow is addVehicleRow + 1, or the add-vehicle slot itself once the limit is
            // reached.
            if (position == 2) {
                holder.profileCategory.setText("FEATURES");
            } else if (position == 10) {
                holder.profileCategory.setText("VEHICLES");
            } else if (position == helpCenterRow) {
                holder.profileCategory.setText("HELP CENTER");
            }
        }
        return convertView;
    }

    /**
     * all is a boxed Boolean that the if unboxes, so a null argument throws NullPointerException.
     * The short form is the version name followed by the version code and a fixed suffix in
     * parentheses.
     */
    public String buildVersionInfo(Boolean all) {
        if (all) {
            AbstractAutomaticDevice hwDevice = (AbstractAutomaticDevice) AndroidHardwareDevice.currentDeviceRef().get();
            String androidVer = Build.VERSION.RELEASE;
            String phoneModel = Build.MODEL;
            // The long form begins with the short form and a blank line, then adds phone model and
            // OS release, user id and name, the log summary and Utils.describeUnclaimedChunks().
            String summary = Utils.getVersionName() + " " + "(" + Utils.getVersionCode() + " #ac0b468" + ")" + "\n\n";
            summary += "Phone: " + phoneModel + ", OS: " + androidVer + "\n";
            summary += "UserId:" + UserInfo.getInstance().userId + ", (" + UserInfo.getInstance().userName + " )" + "\n";
            summary += "Logs: " + LogManager.getInstance().getLogSummary().toString() + "\n\n ";
            summary += Utils.describeUnclaimedChunks();
            return summary;
        }
        return Utils.getVersionName() + " " + "(" + Utils.getVersionCode() + " #ac0b468" + ")";
    }

    /**
     * updating is stored on every call, but the list refreshes only when the integer progress
     * changes, so repeated events at the same percent cause no redraw.
     */
    public void setFirmwareUpdate(boolean updating, int progressInt) {
        this.updating = updating;
        if (this.updateProgress != progressInt) {
            this.updateProgress = progressInt;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        // Each RowType constant is one view type, so the ordinals rowTypeAt returns always stay
        // below this count.
        return RowType.values().length;
    }

    @Override
    public int getItemViewType(final int position) {
        // rowTypeAt applies the getView shift, so the list recycles logout and version positions
        // only into views of their own layout.
        RowType rt = rowTypeAt(position);
        return rt.ordinal();
    }

    public RowType rowTypeAt(int position) {

        if (InsuranceManager.getInstance().isCurrentVehicleActive() && position >= 3) {
            position = position + 1;
        }
        // Only logout and version get their own types. Every other row shares GENERAL, which is
        // why getView checks holder tags before reusing a view.
        if (position == logoutRow) {
            return RowType.BUTTON;
        } else if (position == versionRow) {
            return RowType.TEXT_DISPLAY;
        } else {
            return RowType.GENERAL;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the logout button registers this listener, in getView's logout branch.
        if (view.getId() == R.id.profile_logout_button) {
            new LogoutDialogFragment().show(activity.getSupportFragmentManager(), "logout");
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

        // Each branch compares the tag set in getView with a string resource id, which is
        // autoboxed to Integer for equals. Every switch bound by getView gets its tag before the
        // listener is attached.
        if (buttonView.getTag().equals(R.string.do_not_alert_settings_row_label)) {
            UserInfo.getInstance().confirmStartForeground(isChecked, activity, (SwitchCompat) buttonView);
        } else if (buttonView.getTag().equals(R.string.do_not_disturb_settings_row_label)) {
            // Before the user has been prompted, flipping the switch only opens
            // DoNotDisturbActivity with launch_from_settings. dndEnabled is not written, so the
            // next bind puts the switch back to the stored value.
            if (!UserInfo.getInstance().dndPrompted) {
                Intent intent = new Intent(activity, DoNotDisturbActivity.class);
                intent.putExtra("launch_from_settings", true);
                activity.startActivity(intent);
            } else {
                // Once the user has been prompted, the choice is saved locally, pushed to the
                // server, then applied to TripManager.
                UserInfo.getInstance().dndEnabled = isChecked;
                UserInfo.getInstance().saveToPreferences();
                UserInfo.getInstance().pushToServer();
                TripManager.getInstance().setDoNotDisturb(isChecked);
            }
        } else if (buttonView.getTag().equals(R.string.let_app_manage_bt)) {
            // Turning management off needs confirmation. Accept clears the flag. Decline calls
            // setChecked(true), which re-enters this method with isChecked true and sets the flag
            // back on. Cancelling the dialog otherwise leaves the switch off with the flag
            // unchanged.
            if (!isChecked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.let_app_manage_bt_dialog_title));
                builder.setMessage(activity.getString(R.string.let_app_manage_bt_dialog_message));
                builder.setPositiveButton(activity.getString(R.string.let_app_manage_bt_dialog_accept), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        activity.setUserInfoFlag(false);
                    }
                });
                builder.setNegativeButton(activity.getString(R.string.let_app_manage_bt_dialog_decline), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        buttonView.setChecked(true);
                    }
                });
                builder.show();
            } else {
                activity.setUserInfoFlag(isChecked);
            }
        } else if (buttonView.getTag().equals(R.string.developer_toolbar_label)) {
            // apply() writes asynchronously; getView reads the same key when the row is next
            // bound.
            preferences.edit().putBoolean("developer_toolbar", isChecked).apply();
            activity.setDebugToolbarVisible(isChecked);
        } else if (buttonView.getTag().equals(R.string.briefstop_notification_title)) {
            // Saved and pushed in the same order as the do-not-disturb setting, then
            // activity.requestCurrentWeek() runs.
            UserInfo.getInstance().briefStopEnabled = isChecked;
            UserInfo.getInstance().saveToPreferences();
            UserInfo.getInstance().pushToServer();
            activity.requestCurrentWeek();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {

        // Taps are ignored until the parent reports resumed. Branches that leave the screen clear
        // that flag first, so a second tap does nothing until something such as
        // ProfileFragment.refreshParent sets it again.
        if (parentFragment.wasResumed()) {
            int position = pos;
            // This is the same shift as in getView, applied to the raw list position before the
            // parent's getProfileValue() is subtracted.
            if (InsuranceManager.getInstance().isCurrentVehicleActive() && position >= 3) {
                position = position + 1;
            }
            position = position - parentFragment.getProfileValue();

            if (position == communityRow) {
                parentFragment.setResumed(false);
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://community.example/forum")));

            } else if (position == supportRow) {
                parentFragment.setResumed(false);
                activity.showConnectionStatus();
            } else if (position == 4) {
                parentFragment.setResumed(false);
                activity.showAudioSettings();
            } else if (position == addVehicleRow && vehicles.size() < maxBtConnections) {
                parentFragment.setResumed(false);
                activity.startActivity(new Intent(activity, SetupActivity.class));
            } else if (position == debugRow) {
                parentFragment.setResumed(false);
                activity.startActivity(new Intent(activity, DebugActivity.class));
            } else if (position == debugLocationRow) {
                parentFragment.setResumed(false);
                activity.startActivity(new Intent(activity, DebugLocationActivity.class));
            } else if (position == userInfoRow) {
                showUserInfoDialog();
            } else if (position >= 11 && position <= lastVehicleRow) {
                parentFragment.setResumed(false);
                int vehiclePosition = position - 11;
                activity.showVehicleSettings(vehiclePosition);
            } else if (position == reportProblemRow) {
                // This branch, like user info and row 3, leaves the resumed flag set.
                // FLAG_ACTIVITY_NO_HISTORY keeps the report screen out of the back stack once it
                // is left.
                Intent intent = new Intent(activity, ReportProblemActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(intent);
            } else if (position == 9) {
                // Crash alert settings open only if some linked device reports CRASH_ALERT;
                // otherwise a long toast shows crash_alert_not_supported.
                if (LinkInfoManager.anyLinkHasFeature(DeviceFeatures.CRASH_ALERT)) {
                    parentFragment.setResumed(false);
                    activity.showCrashAlertSettings();
                } else {
                    Toast.makeText(activity, R.string.crash_alert_not_supported, Toast.LENGTH_LONG).show();
                }
            } else if (position == 3) {
                // Launches the com.peltanor.licenseplus package when the package manager returns a
                // launch intent for it, and LplusMissingActivity when it returns null.
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage("com.peltanor.licenseplus");
                if (intent == null) {
                    intent = new Intent(activity, LplusMissingActivity.class);
                }
                activity.startActivity(intent);
            } else if (position == 1) {
                if (UserInfo.getInstance().appsShowRoomEnabled
                        && UserInfo.getInstance().appsShowRoomUrl != null
                        && !UserInfo.getInstance().appsShowRoomUrl.isEmpty()) {
                    parentFragment.setResumed(false);
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UserInfo.getInstance().appsShowRoomUrl)));
                }
            }
        }
    }

    private void showUserInfoDialog() {
        // Shows UserInfo's toString() unchanged in a dialog with a single Done button.
        String message = UserInfo.getInstance().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("UserInfo")
                .setMessage(message)
                .setPositiveButton("Done", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * The order of the constants defines the view type numbers that getItemViewType returns.
     */
    enum RowType {
        GENERAL,
        BUTTON,
        TEXT_DISPLAY
    }

    /**
     * Must follow any change to VehicleManager's list: it re-reads the list, moves the shared row
     * positions, then redraws.
     */
    public void reloadVehicles() {
        this.vehicles = VehicleManager.getInstance().getVehicles();
        updateRowPositions();
        this.notifyDataSetChanged();
    }

    /**
     * Fields are package-private so the injector class in this package can assign them;
     * ButterKnife.inject fills them through ProfileAdapter$NameAndEmailViewHolder$$ViewInjector.
     */
    static class NameAndEmailViewHolder {
        View container;
        TextView name;
        TextView email;

        public NameAndEmailViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Filled by ProfileAdapter$CategoryViewHolder$$ViewInjector through ButterKnife.inject.
     */
    static class CategoryViewHolder {
        TextView profileCategory;

        public CategoryViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

    /**
     * Filled by ProfileAdapter$SettingsViewHolder$$ViewInjector. getView resets each of these
     * views on every bind.
     */
    static class SettingsViewHolder {
        LinearLayout rowContainer;
        TextView itemText;
        TextView itemText2;
        SwitchCompat itemToggle;
        Space bottomMargin;
        Space bottomMargin2;

        public SettingsViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }
}
