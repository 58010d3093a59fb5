/*
 * Profile screen listing one attendee's photos, keyed by the "attendee_id" extra.
 */
package com.zenmebex.android.activities;

/**
 * An attendee's photos.
 */
public class AttendeeActivity extends SocialFeatureActivity {
  public AttendeeActivity() {
    super("attendees", "attendee_id", "attendees");
  }
}
