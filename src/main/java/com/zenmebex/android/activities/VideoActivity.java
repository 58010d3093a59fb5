package com.zenmebex.android.activities;

/**
 * A video and its comments.
 */
public class VideoActivity extends SocialFeatureActivity {
  public VideoActivity() {
    super("videos", "video_id", null);
  }
}
