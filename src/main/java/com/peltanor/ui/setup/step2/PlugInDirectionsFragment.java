/*
 * Shows the plug-in directions and turns the camera flash on and off as a torch. toggleFlashlight
 * flips flashlightOn at once and opens the camera on an AsyncTask; onPostExecute then attaches the
 * preview holder and sets torch mode. The camera field is shared between that task and the UI
 * thread. It is released by the off toggle, by onPause, and by the surface callback that onResume
 * registers. Its other buttons start VideoActivity or ask the parent fragment to flip to the OBD
 * port card. showProgress also posts a ready event on the shared bus.
 */
package com.peltanor.ui.setup.step2;

import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.eventbus.EventBus;
import com.peltanor.ui.setup.SetupChildFragment;
import com.crashlytics.android.Crashlytics;

import java.io.IOException;

public class PlugInDirectionsFragment extends SetupChildFragment {

    /**
     * Filled by the view injector in onCreateView, so it is non-null from onResume until
     * onDestroyView resets it.
     */
    SurfaceView preview;

    /**
     * Taken from preview in onResume and set back to null when the surface is destroyed; the flash
     * task hands it to setPreviewDisplay.
     */
    SurfaceHolder holder = null;
    private Camera camera = null;
    /**
     * The state the user asked for, not whether the camera is open: it becomes true before the
     * background open finishes.
     */
    private boolean flashlightOn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_plugin_directions, container, false);
        ButterKnife.inject(this, v);

        return v;
    }

    /**
     * Releasing here keeps the camera from staying held while the fragment is not in front; camera
     * is nulled so later toggles and the task see it as closed.
     */
    @Override public void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override public void onResume() {
        super.onResume();
        // Relies on onCreateView having injected preview; a null preview would throw here.
        holder = preview.getHolder();
        if (holder != null) {
            holder.addCallback(new SurfaceHolder.Callback() {

                @Override public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                // When the surface goes away, the camera is stopped and released and the holder
                // reference is dropped, so a later setPreviewDisplay receives null.
                @Override public void surfaceDestroyed(SurfaceHolder holder) {
                    if (camera != null) {
                        camera.stopPreview();
                        camera.release();
                        camera = null;
                    }
                    PlugInDirectionsFragment.this.holder = null;
                }

            });
        }

        // The torch is always off after a resume because onPause released the camera, so the flag
        // is reset to match.
        flashlightOn = false;
    }

    @Override public void onDestroyView() {
        // Clears preview through the injector's reset before the base class tears down the view.
        ButterKnife.reset(this);

        super.onDestroyView();
    }

    @Override public void showProgress() {
        super.showProgress();
        // Tells the link-connecting state machine on the shared bus that the user is ready,
        // passing a text tag for where the signal came from.
        EventBus.getSharedBus().post(new LinkConnectingTile.LinkConnectingStateMachineDefinition.UserHasInstalledLinkAndIsReady("From User Right Click"));
    }

    public void toggleFlashlight(ImageButton btn) {

        // The flag is set before the camera opens, so a second tap while the task runs takes the
        // off branch with camera still null; onPostExecute then sees flashlightOn false and
        // releases it.
        if (!flashlightOn) {
            new ActivateFlashlightTask().execute();

            flashlightOn = true;

            btn.setImageResource(R.drawable.ic_flash_on);
        } else {
            // Same release steps as onPause; skipped when the camera was never opened or already
            // released.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }

            flashlightOn = false;
            btn.setImageResource(R.drawable.ic_flash_off);
        }
    }

    public void displayVideo() {
        // Opens the video screen as a separate activity on top of the setup flow.
        startActivity(new Intent(getActivity(), VideoActivity.class));
    }

    /**
     * Requires the hosting parent to be a PlugInParentFragment; any other parent throws
     * ClassCastException.
     */
    public void showOBDDiagram() {
        ((PlugInParentFragment)parentFragment).flipToBack();
    }

    /**
     * Opens the camera off the UI thread, then does the setup that touches the holder in
     * onPostExecute on the UI thread.
     */
    private class ActivateFlashlightTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... ignored) {
            try {
                // If opening throws, the exception is printed and reported to Crashlytics, and
                // camera keeps its earlier value.
                camera = Camera.open();

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

            return (null);
        }

        @Override
        protected void onPostExecute(Void ignored) {
            // The torch was turned off, or the screen paused, while the camera opened: nothing
            // released it yet.
            if (camera != null && (!flashlightOn || !isResumed())) {
                camera.release();
                camera = null;
            }
            if (camera != null) {
                try {
                    // holder can be null here if the surface was destroyed; an IOException is only
                    // printed and the torch setup still goes on.
                    camera.setPreviewDisplay(holder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Torch mode keeps the flash lit for as long as the preview runs, which is why
                // startPreview comes last.
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(params);
                camera.startPreview();
            }
        }
    }
}
