/*
 * Hosts the profile list and connects a ProfileAdapter to it, once a ProfileParentFragment has
 * been supplied through setParent before onResume. Without a parent, onResume replaces this
 * fragment with a new ProfileParentFragment. While its view exists, the fragment is registered on
 * the shared event bus and the hardware bus, and it forwards firmware update progress to the
 * adapter. It also exposes hooks to reload vehicles and to re-enable list clicks.
 */
package com.peltanor.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.peltanor.R;
import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateManager;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.insights.InsightsFragment;
import com.peltanor.util.ALog;
import com.squareup.otto.Subscribe;

public class ProfileFragment extends Fragment {

    public ProfileAdapter adapter;

    ListView listView;

    ProfileParentFragment parent;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_fragment, container, false);
        listView = (ListView) view.findViewById(R.id.profile_list_view);

        // Paired with unregistration in onDestroyView, so events stop once the view and its list
        // are gone.
        EventBus.getSharedBus().register(this);
        AndroidHardwareDevice.bus.register(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a parent no adapter can be built. The fragment removes itself and adds a new
        // ProfileParentFragment in the content container, recording a back stack entry under
        // InsightsFragment's class name.
        if (parent == null){
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
                    .remove(this)
                    .add(R.id.content_container, new ProfileParentFragment())
                    .addToBackStack(InsightsFragment.class.getName()).commit();
        }
        // The adapter is built once per fragment instance, on the first resume that has a parent;
        // later resumes only reload vehicles.
        if (adapter == null) {
            if (parent != null) {
                adapter = new ProfileAdapter(parent);
                adapter.buildVersionInfo(false);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(adapter);
                if (getActivity() instanceof InsightsActivity){
                    ((InsightsActivity) getActivity()).setProfileFragment(this);
                }
            }
            else {
                ALog.logError("ProfileFragment", "mParent was null, going back");
            }
        }
        if (adapter != null) {
            adapter.reloadVehicles();
        }
    }


    @Override
    public void onDestroyView() {
        AndroidHardwareDevice.bus.unregister(this);
        EventBus.getSharedBus().unregister(this);

        super.onDestroyView();
    }

    @Subscribe
    public void onFirmwareUpdateProgress(final FirmwareUpdateManager.FirmwareUpdateProgress progress) {
        // Only automatic-device and OBD updates are shown. Progress is scaled to percent and
        // truncated, so 0.457 becomes 45, and the adapter redraws only when the whole percent
        // changes.
        if (adapter != null && (progress.data().getType() == FirmwareUpdateType.AUTOMATIC || progress.data().getType() == FirmwareUpdateType.OBD)) {
            adapter.setFirmwareUpdate(true, (int) (progress.data().getProgress() * 100));
        }
    }

    public void refreshAdapter(){
        if (adapter != null){
            adapter.reloadVehicles();
        }
    }

    public void refreshParent(){
        if (parent != null){
            // Re-enables ProfileAdapter.onItemClick, which ignores taps while the parent is not
            // marked resumed.
            parent.setResumed(true);
        }
    }

    public void setParent(ProfileParentFragment parent) {
        this.parent = parent;
    }

    public int getHeaderCount(){
        // Returns 0 before onCreateView has found the list.
        return (listView != null) ? listView.getHeaderViewsCount() : 0;
    }
}
