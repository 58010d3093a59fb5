package com.zenmebex.android.activities;

/**
 * A news story and its comments.
 */
public class NewsStoryActivity extends SocialFeatureActivity {
  public NewsStoryActivity() {
    super("news", "news_story_id", null);
  }
}
