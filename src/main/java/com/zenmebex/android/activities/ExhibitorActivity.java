package com.zenmebex.android.activities;

/**
 * An exhibitor and its comments.
 */
public class ExhibitorActivity extends SocialFeatureActivity {
  public ExhibitorActivity() {
    super("exhibitors", "exhibitor_id", null);
  }
}
