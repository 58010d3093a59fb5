package com.zenmebex.android.activities;

/**
 * An event and its comments.
 */
public class EventActivity extends SocialFeatureActivity {
  public EventActivity() {
    super("events", "event_id", null);
  }
}
