/*
 * Shows the activity feed feature as a list fragment, with an optional compose button and a menu
 * item that opens an image grid. onCreate reads the feature's creating and liking flags and its
 * feature ids, then hosts a SocialListFragment under a fixed tag. A fragment already in the
 * fragment manager is reused, so a recreated screen keeps that fragment and its earlier arguments.
 * A social web socket manager is created in each onStart and unbound in the matching onStop.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.SocialFeature;
import com.zenmebex.android.data.websockets.SocialWebSocketManager;
import com.zenmebex.android.fragments.SocialListFragment;
import com.zenmebex.android.util.ApiCompatability;

public class SocialListActivity extends FeatureActivity {

  /**
   * Kept from onCreate so the image grid intent can pass the same ids the list uses.
   */
  private String[] featureIds;
  SocialWebSocketManager socialWebSocketManager;

  public SocialListActivity() {
    super("activity_feed", true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_feed_view);

    SocialFeature feature = getFeature(SocialFeature.class);
    boolean allowCreating = feature.allowCreating();
    boolean allowLiking = feature.allowLiking();
    featureIds = feature.featureIds();

    Bundle args = new Bundle();
    // Reuse the existing fragment if there is one
    Fragment socialFrag;
    String fragTag = SocialListFragment.class.getSimpleName();
    socialFrag = getSupportFragmentManager().findFragmentByTag(fragTag);
    // Arguments are only set on a new fragment; a found fragment keeps the ones it already had.
    if (socialFrag == null) {
      socialFrag = new SocialListFragment();

      args.putString("featureType", featureType);
      args.putStringArray("featureIds", featureIds);
      args.putBoolean("allowLiking", allowLiking);
      socialFrag.setArguments(args);
    }

    // Replacing with the same tag lets the findFragmentByTag lookup above succeed the next time
    // onCreate runs.
    getSupportFragmentManager().beginTransaction().replace(R.id.social_list_fragment, socialFrag, fragTag).commit();

    // Without allowCreating the compose button is never set up or made visible by this code.
    if (allowCreating) {
      // Add compose FAB
      addFAB();
    }
  }

  private void addFAB() {
    ColorMap colors = getGatheringDesign().getColors();
    FloatingActionButton mActionButton;

    mActionButton = (FloatingActionButton) findViewById(R.id.action_button);
    mActionButton.setBackgroundTintList(ColorStateList.valueOf(colors.getColor("button_bg")));
    mActionButton.setVisibility(View.VISIBLE);
    mActionButton.bringToFront();

    // mutate gives this drawable its own state, so the color filter does not tint other users of
    // the same icon resource.
    Drawable add = ApiCompatability.getDrawable(this, R.drawable.ab_icon_add, getTheme()).mutate();
    add.setColorFilter(colors.getColor(ColorMap.TextColor.BUTTON), PorterDuff.Mode.SRC_ATOP);
    mActionButton.setImageDrawable(add);
    mActionButton.setOnClickListener(view -> {
      // Authentication is checked at click time, so signing in later takes effect without
      // rebuilding the button.
      if (getGDApplication().getIdentification().isAuthenticated()) {
        Intent intent = new Intent(SocialListActivity.this, SocialComposeActivity.class);
        intent.putExtra("feature_id", getFeature().getId());
        startActivity(intent);
      } else {
        Intent intent = new Intent(SocialListActivity.this, VisitorIdentificationActivity.class);
        startActivity(intent);
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.photos_menu, menu);
    MenuItem grid = menu.findItem(R.id.menu_action_grid);
    // Mutated for the same reason, before tinting the grid icon white.
    Drawable icon = grid.getIcon().mutate();
    icon.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    grid.setIcon(icon);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menu_action_grid) {
      onImageGridClick();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // A fresh manager on each start, paired with the unbind in onStop.
    socialWebSocketManager = new SocialWebSocketManager(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    socialWebSocketManager.unbindSocketEvents();
  }

  public void onImageGridClick() {
    Intent intent = new Intent(this, ImageActivity.class);
    // Opens the image screen at fragment index 1 and passes the feature ids read in onCreate.
    intent.putExtra("com.zenmebex.android.FRAGMENT_INDEX", 1);
    intent.putExtra("featureIds", featureIds);
    startActivity(intent);
  }
}
