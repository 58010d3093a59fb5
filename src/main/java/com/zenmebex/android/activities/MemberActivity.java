/*
 * Profile screen listing one member's photos, keyed by the "member_id" extra.
 */
package com.zenmebex.android.activities;

/**
 * A member's photos.
 */
public class MemberActivity extends SocialFeatureActivity {
  public MemberActivity() {
    super("members", "member_id", "members");
  }
}
