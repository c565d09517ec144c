package com.peltanor.ui.setup.step2;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.activity.AutomaticActivity;

/**
 * Plays the bundled setup video once. Finishing it acts like pressing back.
 */
public class VideoActivity extends AutomaticActivity implements MediaPlayer.OnCompletionListener  {

    VideoView videoView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup_plugin_video);
        ButterKnife.inject(this);

        // Set up the media controller widget and attach it to the video view.  It needs to
        // know what video view it's controlling.
        //
        MediaController mController = new MediaController(this);
        mController.setAnchorView(videoView);
        videoView.setMediaController(mController);

        // Now set up the video view to stream the right resource.
        //
        Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video);
        videoView.setVideoPath(path.toString());
        videoView.setOnCompletionListener(this);
        videoView.start();
    }

    @Override public void onCompletion(MediaPlayer mp) {
        // Returns to the previous screen as soon as playback ends.
        onBackPressed();
    }
}
