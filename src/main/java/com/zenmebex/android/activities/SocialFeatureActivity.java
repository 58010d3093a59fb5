package com.zenmebex.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.SocialFeature;
import com.zenmebex.android.fragments.SocialFeatureFragment;
import com.zenmebex.android.fragments.SocialUserListFragment;

/**
 * Base of the detail and profile screens. A detail screen shows the entity named by its id extra
 * with its comments; a profile screen (userKind set) lists that person's photos. A profile opened
 * from a feed row (with a "feature_id" extra) shows the row and its comments above the photos.
 */
public class SocialFeatureActivity extends FeatureActivity {
  private final String idExtra;
  private final String userKind;

  protected SocialFeatureActivity(String featureType, String idExtra, String userKind) {
    super(featureType, true);
    this.idExtra = idExtra;
    this.userKind = userKind;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.social_feature_view);

    long id = getIntent().getLongExtra(idExtra, 0);
    boolean showsEntity = userKind == null || getIntent().hasExtra("feature_id");
    findViewById(R.id.social_feature_fragment).setVisibility(showsEntity ? View.VISIBLE : View.GONE);
    findViewById(R.id.social_user_fragment).setVisibility(userKind != null ? View.VISIBLE : View.GONE);
    // After recreation the fragment manager restores both fragments.
    if (savedInstanceState != null) return;

    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (showsEntity) {
      SocialFeature feed = (SocialFeature) getActiveGathering().getConfiguration().getFeatures().get("activity_feed");
      Bundle args = new Bundle();
      args.putLong("entityId", id);
      args.putLong("featureId", getIntent().getLongExtra("feature_id", 0));
      args.putBoolean("allowLiking", feed != null && feed.allowLiking());
      transaction.add(R.id.social_feature_fragment, withArguments(new SocialFeatureFragment(), args));
    }
    if (userKind != null) {
      Bundle args = new Bundle();
      args.putLong("userId", id);
      args.putString("userKind", userKind);
      transaction.add(R.id.social_user_fragment, withArguments(new SocialUserListFragment(), args));
    }
    transaction.commit();
  }

  private static Fragment withArguments(Fragment fragment, Bundle args) {
    fragment.setArguments(args);
    return fragment;
  }
}
