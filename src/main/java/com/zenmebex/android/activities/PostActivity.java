package com.zenmebex.android.activities;

/**
 * A post and its comments.
 */
public class PostActivity extends SocialFeatureActivity {
  public PostActivity() {
    super("posts", "post_id", null);
  }
}
