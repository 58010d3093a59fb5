package com.zenmebex.android.activities;

/**
 * A photo and its comments.
 */
public class PhotoActivity extends SocialFeatureActivity {
  public PhotoActivity() {
    super("photos", "photo_id", null);
  }
}
