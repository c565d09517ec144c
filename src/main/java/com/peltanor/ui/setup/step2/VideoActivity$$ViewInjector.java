/*
 * Binds VideoActivity's VideoView into videoView after setContentView; reset sets it back to null.
 */
package com.peltanor.ui.setup.step2;

import android.view.View;
import android.widget.VideoView;

import butterknife.ButterKnife;

public class VideoActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, VideoActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, 0x7f0e0261, "field 'mVideoView'");
    target.videoView = (VideoView) view;
  }

  public static void reset(VideoActivity target) {
    target.videoView = null;
  }
}
