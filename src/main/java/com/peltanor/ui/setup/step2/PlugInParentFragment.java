/*
 * Hosts three child setup screens in stacked containers: directions in front, the OBD port card in
 * back, and link progress in next. It flips between front and back with card animations. It owns a
 * link-connecting state machine, created in onCreate and torn down in onDestroy, and receives its
 * transitions through stateChanged. Each new state either swaps which container is visible,
 * updates the link child, opens an error dialog, or replaces the setup screen with the Bluetooth
 * step. Between onCreateView and onDestroyView it is also registered on the shared event bus for
 * existing-link and unsupported-generation events.
 */
package com.peltanor.ui.setup.step2;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import com.peltanor.AutomaticApplication;
import com.peltanor.R;
import com.peltanor.data.managers.LogManager;
import com.peltanor.eventbus.EventBus;
import com.peltanor.eventbus.Events;
import com.peltanor.guava.collect.MutableMap;
import com.peltanor.platform.DeviceSocket;
import com.peltanor.platform.Event;
import com.peltanor.provider.ProviderEvents;
import com.peltanor.states.AndroidStateMachine;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.ui.setup.SetupChildFragment;
import com.peltanor.ui.setup.SetupErrorDialogFragment;
import com.peltanor.ui.setup.SetupParentFragment;
import com.peltanor.ui.setup.SetupRestartDialogFragment;
import com.peltanor.ui.setup.step0.BluetoothFragment;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;
import com.zaldetia.states.StateMachine;
import com.squareup.otto.Subscribe;

/**
 * @brief Parent fragment for PlugIn fragments.  Hosts the PlugInDirections fragment
 *        which shows the user the info about how to plugin the device to the OBD-II
 *        port in the vehicle.  This fragment will kick off the LINK connection
 *        process (by spawning the state machine) and will host the LinkConnectingFragment
 *        that provides feedback on the LINK connection process.
 */
public class PlugInParentFragment 
    extends SetupParentFragment
    implements SetupActivity.SetupBackPressedListener,
               StateMachine.StateMachineListener<String> {

    /**
     * Static, so the last value read is shared by every instance; it is re-read from default
     * preferences on each onCreateView and is an empty string when no PIN is stored.
     */
    protected static String PIN;
    
    FrameLayout mContainerFront;
    FrameLayout mContainerBack;
    FrameLayout mContainerNext;
    
    /**
     * Created once per fragment instance; the childFragments array holds the same objects.
     */
    private PlugInDirectionsFragment mPlugInDirectionsFragment = new PlugInDirectionsFragment();
    private OBDPortFragment mOBDPortFragment = new OBDPortFragment();
    private LinkConnectingFragment mLinkConnectingFragment = new LinkConnectingFragment();

    /**
     * The array still holds the children after onDestroyView nulls the fields, so onCreateView can
     * restore the fields from it.
     */
    private SetupChildFragment[] childFragments = new SetupChildFragment[] {
        mPlugInDirectionsFragment, 
        mOBDPortFragment, 
        mLinkConnectingFragment
    };

    /**
     * Non-null from onCreate until onDestroy sets it to null; stateChanged checks it before acting
     * on the linked state.
     */
    private AndroidStateMachine<String> machine;
    private DeviceSocket connectedSocket;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start the State Machine
        machine = new AndroidStateMachine<String>();
        // The context, definition and listener are all set before start, so the first transitions
        // already reach stateChanged.
        machine.setContext(this);
        machine.registerDefinition(LinkConnectingTile.LinkConnectingStateMachineDefinition.class);
        machine.addListener(this);
        machine.start();

        // Logs a nested map, ui to setup to plugin, whose leaf is the current time in
        // milliseconds.
        LogManager.getInstance().logEvent(
                MutableMap.of("ui", 
                             MutableMap.of("setup", 
                                          MutableMap.of("plugin", System.currentTimeMillis()))));

        // Gives the link child a back-reference to this parent, which it can use before its own
        // view exists.
        mLinkConnectingFragment.setPlugInParent(PlugInParentFragment.this);
        ALog.logInfo("Beginning setup!");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setup_plugin_parent, container, false);
        ButterKnife.inject(this, v);

        // Restores the fields that onDestroyView nulled, so a recreated view reuses the same child
        // instances.
        mPlugInDirectionsFragment = (PlugInDirectionsFragment) childFragments[0];
        mOBDPortFragment = (OBDPortFragment) childFragments[1];
        mLinkConnectingFragment = (LinkConnectingFragment) childFragments[2];

        // Reset all fragments
        mContainerFront.setVisibility(View.VISIBLE);
        // Each new view starts with only the front card visible.
        mContainerBack.setVisibility(View.GONE);
        mContainerNext.setVisibility(View.GONE);

        // Three separate transactions; each commit is asynchronous, so the children are not
        // attached yet when this method returns.
        getChildFragmentManager().beginTransaction().replace(R.id.container_front, 
                                                             mPlugInDirectionsFragment).commit();
        getChildFragmentManager().beginTransaction().replace(R.id.container_back, 
                                                             mOBDPortFragment).commit();
        getChildFragmentManager().beginTransaction().replace(R.id.container_next, 
                                                             mLinkConnectingFragment).commit();
        
        // Clears the progress state on all three children, whatever state they held before.
        setChildProgressBarVisibility(false);

        PIN =  PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("setup_security_pin", "");

        // Paired with unregister in onDestroyView, so bus events arrive only while the view
        // exists.
        EventBus.getSharedBus().register(this);

        return v;
    }

    @Override
    public void onResume() {
        // Back presses reach onBackPressed only while this fragment is resumed: the listener is
        // set here and cleared in onPause.
        super.onResume();
        
        ((SetupActivity)getActivity()).setBackPressedListener(this);

        // The debug logging flag is set on every resume and never cleared in this class.
        AutomaticApplication.debugLoggingEnabled = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        ((SetupActivity)getActivity()).clearBackPressedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the three container fields through the injector's reset.
        ButterKnife.reset(this);
        
        EventBus.getSharedBus().unregister(this);
        
        // Only the fields are dropped; childFragments keeps the instances for the next
        // onCreateView.
        mPlugInDirectionsFragment = null;
        mOBDPortFragment = null;
        mLinkConnectingFragment = null;
    }

    @Override 
    public void onDestroy() {
        super.onDestroy();

        // Stop & clear the State Machine
        machine.removeListener(this);
        // Listener removal and transition clearing come before nulling, so a late transition
        // cannot call back into this destroyed fragment.
        machine.deleteAllTransitions();
        machine = null;
    }

    /**
     * Updates every child, including hidden ones, so each screen shows the same progress state
     * when it comes into view.
     */
    @Override public void setChildProgressBarVisibility(boolean visible) {
        for (SetupChildFragment f : childFragments) {
            f.updateProgressState(visible);
        }
    }
    
    public void flipToFront() {
        // Both cards stay visible while they animate; the end listener hides the back card
        // afterwards.
        mContainerFront.setVisibility(View.VISIBLE);
        mContainerBack.setVisibility(View.VISIBLE);
        
        AnimatorSet front = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_left_in);
        front.setTarget(mContainerFront);
        
        AnimatorSet back = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_left_out);
        back.setTarget(mContainerBack);
        
        AnimatorSet flipAnimator = new AnimatorSet();     
        flipAnimator.play(front).with(back);
        flipAnimator.start();
        flipAnimator.addListener(new AnimatorListenerAdapter() { 
            @Override public void onAnimationEnd(Animator animator) {
                mContainerFront.setVisibility(View.VISIBLE);
                mContainerBack.setVisibility(View.GONE);
            } 
        });
    }

    public void flipToBack() {
        // Enables the OBD port screen's left footer control before that card is flipped into view.
        mOBDPortFragment.setFooterLeftEnabled(true);

        mContainerFront.setVisibility(View.VISIBLE);
        mContainerBack.setVisibility(View.VISIBLE);

        AnimatorSet back = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_in);
        back.setTarget(mContainerBack);

        AnimatorSet front = (AnimatorSet)AnimatorInflater.loadAnimator(getActivity(), R.animator.card_flip_right_out);
        front.setTarget(mContainerFront);

        AnimatorSet flipAnimator = new AnimatorSet();     
        flipAnimator.play(back).with(front);
        flipAnimator.start();
        flipAnimator.addListener(new AnimatorListenerAdapter() { 
            @Override public void onAnimationEnd(Animator animator) {
                // When the flip ends only the back card remains visible; the front card is GONE,
                // not just rotated away.
                mContainerFront.setVisibility(View.GONE);
                mContainerBack.setVisibility(View.VISIBLE);
            } 
        });
    }
    
    /**
     * Transitions that arrive while the fragment is not resumed are logged and dropped; they are
     * not replayed on resume.
     */
    @Override public void stateChanged(String from, String to, Event<?> message) {
        ALog.logInfo("PlugInParentFragment::stateChanged: " + from + " -> " + to);

        if (!isResumed()) {
            return;
        }

        // The timeout dialog is chosen by the state that timed out, passed as from.
        if (to.equals("plugin.state.timeout")) {
            showErrorDialogFor(from);
        } else if (to.equals("plugin.state.turning_on")) {
            // Ignore, Connecting
        } else if (to.equals("plugin.state.undiscovered")) {
            mContainerBack.setVisibility(View.GONE);
            mContainerFront.setVisibility(View.GONE);
            mContainerNext.setVisibility(View.VISIBLE);

            mLinkConnectingFragment.setUIState(to);
        } else if (to.equals("plugin.state.error")) {
            // A lookup failure shows its dialog and then still goes on to the data checks below,
            // which may open a second dialog.
            if (message instanceof ProviderEvents.BluetoothDeviceLookupFailed) {
                this.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.MAC_LOOKUP_FAILED);
            }

            // String data means a connection failure. Any other non-null data is cast to a Pair of
            // status code and message.
            if ((message.data() != null) && (message.data() instanceof String)) {
                this.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.CONNECT_FAILED);
            } else if (message.data() != null) {
                // Any non-String data is assumed to be a Pair of Integer and String; other types
                // throw ClassCastException.
                @SuppressWarnings("unchecked")
                Pair<Integer, String> err = (Pair<Integer, String>)message.data();
                Integer errCode = err.first;

                // Network is checked first, so with no connection NO_INTERNET is shown whatever
                // the code. With a connection, Pair(409, "text") shows PIN_DUPLICATE with "text",
                // a null code shows PIN_TIMEOUT, and a code such as 500 shows no dialog.
                if (!Utils.isNetworkConnected()) {
                    this.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.NO_INTERNET);
                } else if (errCode == null) {
                    this.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.PIN_TIMEOUT);
                } else if (errCode == 409) {
                    // errCode is null-checked in the branch above, so unboxing for these
                    // comparisons cannot throw.
                    this.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.PIN_DUPLICATE, err.second);
                } else if (errCode == 403) {
                    this.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.LINK_NOT_FOUND_ON_SERVER);
                }  
            }
        } else if (to.equals("plugin.state.pin.invalid")) {
            this.showErrorDialogFor(to);
        } else if (to.equals("plugin.state.discovered")) {
            mContainerBack.setVisibility(View.GONE);
            mContainerFront.setVisibility(View.GONE);
            mContainerNext.setVisibility(View.VISIBLE);

            mLinkConnectingFragment.setUIState(to);
        } else if (to.equals("plugin.state.bluetooth.disabled")) {
            // Uses this fragment's own fragment manager to replace the whole setup container with
            // a new Bluetooth step, pushing it in from the right.
            getFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.push_right_in,  
                                    R.anim.push_right_out,
                                    R.anim.push_left_in,
                                    R.anim.push_left_out).
                replace(R.id.setup_container, new BluetoothFragment()).
                commit();
        } else if (to.equals("plugin.state.undiscovered")) {
            ALog.logInfo("PlugInParentFragment::stateChanged - NOT HANDLED!");
        } else {
            // Every other state, for example plugin.state.linked, shows the next container; the
            // link child is updated only when it is resumed.
            mContainerBack.setVisibility(View.GONE);
            mContainerFront.setVisibility(View.GONE);
            mContainerNext.setVisibility(View.VISIBLE);

            if (mLinkConnectingFragment.isResumed()) {
                mLinkConnectingFragment.setUIState(to);
            }

            // Once linked, progress is hidden on all children and mProgressVisible is cleared so
            // the base class agrees.
            if (to.equals("plugin.state.linked") && machine != null) {
                this.mProgressVisible = false;
                this.setChildProgressBarVisibility(false);
            }
        }
    }

    /**
     * Stores the socket passed in; connectedDevice returns it unchanged, and it is null until this
     * is called.
     */
    protected void setConnectedDevice(DeviceSocket o) {
        connectedSocket = o;
    }

    protected DeviceSocket connectedDevice() {
        return connectedSocket;
    }

    @Override public boolean onBackPressed() {
        // Always handles the back press by asking about restarting setup; returning true keeps the
        // activity from handling it too.
        new SetupRestartDialogFragment().show(getFragmentManager(), "restart");

        return (true);
    }

    @Subscribe public void onExistingLinkDetected(Events.ExistingLinkDetectedEvent event) {
        ExistingLinkDialogFragment dialog = new ExistingLinkDialogFragment();
        // Event data must be a Pair of a click listener and a String; any other shape throws
        // ClassCastException.
        dialog.setOptions((DialogInterface.OnClickListener) ((Pair) event.data()).first,
                          (String) ((Pair) event.data()).second);
        // Not cancelable, so the dialog can only be closed through its buttons.
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "onExistingLinkDetected");
    }

    @Subscribe public void onGenerationNotSupported(Events.GenerationNotSupportedError event) {
        this.showErrorDialogFor(SetupErrorDialogFragment.ERROR_STATE.GENERATION_NOT_SUPPORTED);
    }

    /**
     * Returns to the front card with progress hidden, then asks the state machine on the shared
     * bus to reset.
     */
    public void reset() {
        mContainerFront.setVisibility(View.VISIBLE);
        mContainerBack.setVisibility(View.GONE);
        mContainerNext.setVisibility(View.GONE);

        setChildProgressBarVisibility(false);

        EventBus.getSharedBus().post(new StateMachine.StateMachineReset(null));
    }
}
