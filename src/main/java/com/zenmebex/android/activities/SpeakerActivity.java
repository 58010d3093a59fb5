package com.zenmebex.android.activities;

/**
 * A speaker's photos; opened from a feed row, also that row and its comments.
 */
public class SpeakerActivity extends SocialFeatureActivity {
  public SpeakerActivity() {
    super("speakers", "speaker_id", "speakers");
  }
}
