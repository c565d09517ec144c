/*
 * Lets the user pick a speed warning threshold between 55 and 90 mph with a SeekBar whose 0 to 100
 * progress maps linearly onto that range. Each progress change converts back to a speed and stores
 * it in UserInfo through milesToKm. It also moves and relabels a tooltip above the bar, redraws
 * the thumb bitmap with the rounded speed, and updates the graph and the bar colour. Releasing the
 * thumb saves the setting, pushes it to the server and passes it to the AudioManager. On resume,
 * initGraph must run before createToolTip, and both before updateThreshold, which uses the bounds,
 * canvas and tooltip they set up.
 */
package com.peltanor.ui.profile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.UserInfo;
import com.peltanor.data.managers.AudioManager;
import com.peltanor.ui.views.SpeedFeedbackGraphView;
import com.peltanor.ui.views.ToolTip;
import com.peltanor.util.ALog;
import com.peltanor.util.Utils;

public class SpeedFeedbackGraphFragment extends Fragment {
    private static String tag = SpeedFeedbackGraphFragment.class.getSimpleName();
    Space viewContainer;
    LinearLayout graphContainer;
    SeekBar seekBar;
    SpeedFeedbackGraphView graphView;
    /**
     * Read only in onCreateView, so setContainerHeight must be called before the view is created.
     */
    int containerHeight;
    Rect progressBounds;
    float thumbSize;
    int thumbWidth;
    int thumbHeight;
    Drawable thumbDrawable;
    /**
     * One bitmap backs the thumb: the canvas draws into it and bitmapDrawable wraps it, so every
     * drawThumb call repaints the same bitmap and returns the same drawable.
     */
    Bitmap bitmap;
    BitmapDrawable bitmapDrawable;
    Canvas canvas;
    private ToolTip toolTip;
    /**
     * Displayed threshold in mph, read when the fragment is built and read again in initGraph; the
     * tooltip's first label uses it.
     */
    float threshold = UserInfo.getInstance().getSpeedFeedbackThresholdDisplay();
    Paint paint = new Paint();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_speed_feedback_graph, container, false);
        ButterKnife.inject(this, view);
        viewContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, containerHeight));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        initGraph();
        createToolTip();
        // speedToProgress clamps, so a stored threshold outside 55 to 90 mph is shown at one end
        // of the bar.
        updateThreshold((float)speedToProgress(threshold));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets SpeedingFragment open this screen again, since it sets the flag when opening it.
        SpeedingFragment.settingsOpened = false;
        if(toolTip!=null){
            toolTip.hide();
        }
        recycleBitmap();
        
        ALog.logInfo("Speed threshold is now " + UserInfo.getInstance().getSpeedFeedbackThresholdDisplay() + " mph");
    }

    private void initGraph() {

        threshold = UserInfo.getInstance().getSpeedFeedbackThresholdDisplay();
        // The progress drawable's bounds give the track width used to place the tooltip.
        progressBounds = seekBar.getProgressDrawable().getBounds();
        thumbSize = getResources().getDimension(R.dimen.speed_feedback_thumb_size);
        thumbWidth = Math.round(getResources().getDimension(R.dimen.speed_feedback_thumb_size));
        thumbHeight = Math.round(getResources().getDimension(R.dimen.speed_feedback_thumb_size));
        thumbDrawable = getResources().getDrawable(R.drawable.speed_feedback_thumb);
        // The thumb image is drawn at the full bitmap size, and the speed label is drawn on top of
        // it.
        thumbDrawable.setBounds(0, 0, thumbWidth, thumbHeight);
        paint.setTypeface(Typeface.DEFAULT);
        // Label text is 12 dp converted to pixels.
        paint.setTextSize(Utils.dpToPxCompat(12));
        paint.setColor(Color.WHITE);
        bitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
        bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
        canvas = new Canvas(bitmap);

        // Set before the listener is attached, so this initial position does not fire
        // onProgressChanged.
        seekBar.setProgress(speedToProgress(threshold));
        updateSeekColor(speedToProgress(threshold));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Both values live in the listener and start fresh on every resume, because initGraph
            // attaches a new listener each time.
            private int lastProgress=0;
            private Boolean tooltipShown=false;
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A jump of more than 2 steps (for example 40 to 45) shows the tooltip and clears
                // tooltipShown. Smaller moves leave its state as it is.
                if(Math.abs(lastProgress-progress) > 2){
                	toolTip.setVisibility(View.VISIBLE);
                	tooltipShown=false;
                }   
                updateThreshold((float) progress);
                lastProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // A touch that starts within 2 steps of the last position toggles the tooltip: it
                // hides it if the previous touch marked it shown, and otherwise shows it and marks
                // it shown.
                if(Math.abs(lastProgress-progress) <= 2){
                	if(tooltipShown){
                		toolTip.hide();
                		tooltipShown=false;
                	} else {
                		toolTip.setVisibility(View.VISIBLE);
                		tooltipShown=true;
                	}	
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            	// If the touch did not leave the tooltip marked as shown, it fades out over 500
            	// ms.
            	if(!tooltipShown){
            		fadeOutToolTip(toolTip, 500);
            		tooltipShown=false;
            	}
                // The threshold is written to UserInfo on every progress change but saved and
                // pushed only once per release.
                UserInfo.getInstance().saveToPreferences();
                UserInfo.getInstance().pushToServer();

                AudioManager.getSharedInstance().setSpeedThreshold(UserInfo.getInstance().getSpeedFeedbackThreshold());
            }
        });
    }

    private void createToolTip() {
        // The tooltip frame comes from the host activity's layout, not from this fragment's view.
        FrameLayout toolTipFrame = (FrameLayout) getActivity().findViewById(R.id.toolTipFrame);
        // The first label uses the unrounded float; updateThreshold replaces it with the rounded
        // speed right after.
        toolTip = new ToolTip(toolTipFrame, "Above " + threshold + " MPH", R.drawable.ic_tooltip_speed, 0, 0, 4);
    }

    private void updateSeekColor(float progress) {
        // Progress outside the range leaves the colour filter unchanged. Otherwise the rounded
        // progress picks a colour from the graph's gradient list.
        if (progress < 0 || progress > SpeedFeedbackGraphView.GRADIENT_COLORS.length) {
        } else {
            seekBar.getProgressDrawable().setColorFilter(Color.parseColor(SpeedFeedbackGraphView.GRADIENT_COLORS[Math.round(progress)]), PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateThreshold(float progress) {
        // Progress is rounded before conversion; for example 50 gives 55 + 0.5 × 35 = 72.5, which
        // Math.round makes 73 mph.
        float speed = progressToSpeed(Math.round(progress));

        UserInfo.getInstance().setSpeedFeedbackThreshold(Utils.milesToKm(speed));

        float progressWidth = progressBounds.width();
        // Centres the track inside the tooltip's parent and moves along it by the progress
        // fraction. For example, a 600 px track in an 800 px parent at progress 50 gives 300 + 100
        // = 400.
        int x = Math.round(progressWidth * (progress / 100) + Math.round((toolTip.getParentWidth() - progressWidth) / 2));

        int[] location = new int[2];
        seekBar.getLocationInWindow(location);
        // Places the tooltip above the bar by subtracting the tooltip height and the bar height
        // from the bar's top position in the window.
        int y = location[1] -(toolTip.getView().getHeight()+seekBar.getHeight());
        int roundedSpeed = Math.round(speed);
        toolTip.positionAt(x, y);
        toolTip.setText("Above " + roundedSpeed + " MPH");
        // setThumb always gets the same drawable, now repainted with the new label.
        seekBar.setThumb(drawThumb(roundedSpeed));
        graphView.setProgress((int) progress);
        updateSeekColor((int) progress);
    }

    private Drawable drawThumb(int speed) {
        // The thumb image is painted first so the new label is drawn over it in the reused bitmap.
        thumbDrawable.draw(canvas);
        String speedLabel = Integer.toString(speed);
        int x = (int) paint.measureText(speedLabel);
        // Baseline that centres the text vertically. For example, height 48, ascent -11 and
        // descent 3 give 24 - (-4) = 28.
        int y = (int) (canvas.getHeight() / 2 - ((paint.descent() + paint.ascent()) / 2));

        // Half the leftover width on each side centres the label horizontally.
        canvas.drawText(speedLabel, (bitmap.getWidth() - x) / 2, y, paint);
        return bitmapDrawable;
    }

    private void fadeOutToolTip(final ToolTip tip, int duration) {
        Animation fadeOut = new AlphaAnimation(1f, 0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(duration);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hide is posted to the view's message queue, and it is skipped once the
                // fragment no longer has a view.
                if (getView() != null) {
                    getView().post(new Runnable() {
                        @Override
                        public void run() {
                            if(tip!=null) {
                                tip.hide();
                            }

                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The fade starts only when the field tooltip and its view both exist.
        if (toolTip != null && toolTip.getView() != null) {
            tip.getView().startAnimation(fadeOut);
        }
    }


    private float progressToSpeed(int value) {
        // For example, value 0 gives 55, 100 gives 90 and 30 gives 65.5, rounded to 66; results
        // are whole mph.
        float progress =  (float) value / 100;
        return Math.round(55 + (progress * 35));
    }

    private int speedToProgress(float speed){
        // Inverse of progressToSpeed, with clamping. For example, 65 mph gives round(10 / 35 ×
        // 100) = 29, and 100 mph gives 129, which is clamped to 100.
        int progress = Math.round(((speed-55)/35)*100);
        if(progress < 0){
            progress=0;
        }
        else if(progress > 100){
            progress=100;
        }
        return progress;
    }
    
    public void setContainerHeight(int height) {
        this.containerHeight = height;
    }
    
    private void recycleBitmap() {
        // The isRecycled check makes a second call harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }        
    }
    
}
