/*
 * Builds the home screen from the home feature's sorted phone panels. Each panel goes either into
 * a scrolling column or into a pinned strip, and the strip's height is reserved as bottom padding
 * on the scrolling column. Panels are rebuilt on every resume, and whenever the inner SyncMonitor,
 * bound in onStart and unbound in onStop, reports that a sync has stopped. Building an activity
 * feed panel also refreshes the post menu item and replaces the social web socket manager, which
 * onStop unbinds.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.HomeFeature;
import com.zenmebex.android.data.configuration.SocialFeature;
import com.zenmebex.android.data.websockets.SocialWebSocketManager;
import com.zenmebex.android.services.GatheringSyncService;
import com.zenmebex.android.services.GatheringSyncServiceConnection;
import com.zenmebex.android.widget.PanelActivityFeedView;
import com.zenmebex.android.widget.PanelButtonsView;
import com.zenmebex.android.widget.PanelCheckinView;
import com.zenmebex.android.widget.PanelImageView;
import com.zenmebex.android.widget.PanelMessageView;
import com.zenmebex.android.widget.PanelPhotoView;
import com.zenmebex.android.widget.PanelSpacerView;
import com.zenmebex.android.widget.PanelTitleView;
import com.zenmebex.android.widget.PanelTweetView;
import com.zenmebex.android.widget.PanelView;
import com.zenmebex.android.widget.PhonePanel;
import com.zenmebex.android.widget.WebImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the phone design home screen
 */

public class HomePhonePanelActivity extends SlidingMenuActivity {
  FrameLayout rootView;
  ScrollView scrollView;
  LinearLayout scrollPanels;
  LinearLayout pinnedPanels;

  /**
   * Panel views built in the current pass; removePanels clears it before every rebuild.
   */
  List<PanelView> views = new ArrayList<>();
  SyncMonitor syncMonitor;
  MenuItem postMenuItem;
  SocialWebSocketManager socialWebSocketManager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.home_phone);
    setTitle("");

    rootView = (FrameLayout) findViewById(R.id.home_phone_root);
    scrollView = (ScrollView) findViewById(R.id.scroll_view);
    scrollPanels = (LinearLayout) findViewById(R.id.scroll_panels);
    pinnedPanels = (LinearLayout) findViewById(R.id.pinned_panels);
    // The pinned strip's height is only known after layout, so the padding is applied again on
    // every layout change; the call at the end of addPanels may still see a height of 0.
    pinnedPanels.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updatePinnedView());

    syncMonitor = new SyncMonitor(this);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // A full rebuild each time the screen returns to the foreground, so the panels reflect the
    // current configuration.
    reloadPanels();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.home_menu, menu);
    // Stays null until the menu is created, which is why addPanel checks it. From here on the
    // item follows the feature's allowCreating.
    postMenuItem = menu.findItem(R.id.menu_action_post);
    // Assumes the features map holds an activity_feed entry that is a SocialFeature; a missing
    // entry fails on the next line, and another type fails the cast.
    SocialFeature feature =
        (SocialFeature) getActiveGathering().getConfiguration().getFeatures().get("activity_feed");
    postMenuItem.setVisible(feature.allowCreating());
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int itemId = item.getItemId();
    if (itemId == R.id.menu_action_post) {
      // Only signed-in users reach the compose screen; everyone else is sent to visitor
      // identification first.
      if (getGDApplication().getIdentification().isAuthenticated()) {
        SocialFeature feature =
            (SocialFeature) getActiveGathering().getConfiguration().getFeatures().get("activity_feed");
        Intent intent = new Intent(HomePhonePanelActivity.this, SocialComposeActivity.class);
        intent.putExtra("feature_id", feature.getId());
        startActivity(intent);
      } else {
        Intent intent = new Intent(HomePhonePanelActivity.this, VisitorIdentificationActivity.class);
        startActivity(intent);
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Clears the old panels, restyles the background image and the root color, then adds panels
   * again in that order.
   */
  void reloadPanels() {
    removePanels();

    HomeFeature home = getHomeFeature();
    WebImageView backgroundImage = (WebImageView) findViewById(R.id.background_image);
    backgroundImage.setImageURL(home.getHomeBackgroundImage().getUrl());
    // CENTER_CROP fills the screen and crops the overflow; FIT_CENTER shows the whole image and
    // may leave bands of the root background color.
    if (home.getHomeBackgroundFill()) {
      backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    } else {
      backgroundImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    rootView.setBackgroundColor(getGatheringDesign().getColors().getColor("home_background"));

    addPanels();
  }

  /**
   * Walks the whole view tree and detaches every background drawable's callback, so those
   * drawables no longer keep a reference to views that are about to be removed.
   */
  private void unbindDrawables(View view) {
    if (view.getBackground() != null) {
      view.getBackground().setCallback(null);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        unbindDrawables(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  void removePanels() {
    views.clear();
    // Unbinding runs before removeAllViews, while the children are still reachable through their
    // parents.
    unbindDrawables(scrollPanels);
    unbindDrawables(pinnedPanels);
    scrollPanels.removeAllViews();
    pinnedPanels.removeAllViews();
  }

  void addPanels() {
    List<PhonePanel> panels = getHomeFeature().getSortedPanels();

    // Panels stay in sorted order within each container; pinned and scrolling panels are split but
    // keep their relative order.
    for (int i = 0; i < panels.size(); i++) {
      PhonePanel panel = panels.get(i);
      if (panel.pinned) {
        addPinnedPanel(panel);
      } else {
        addScrollPanel(panel);
      }
    }
    updatePinnedView();
  }

  void updatePinnedView() {
    // For example, a pinned strip 120 px tall gives the scrolling column 120 px of bottom padding,
    // so its last panel can scroll clear of the strip.
    if (pinnedPanels.getChildCount() > 0) {
      int pinnedHeight = pinnedPanels.getHeight();
      pinnedPanels.setVisibility(View.VISIBLE);
      scrollPanels.setPadding(0, 0, 0, pinnedHeight);
    } else {
      pinnedPanels.setVisibility(View.GONE);
    }
  }

  void addPinnedPanel(PhonePanel panel) {
    addPanel(pinnedPanels, panel);
  }

  void addScrollPanel(PhonePanel panel) {
    addPanel(scrollPanels, panel);
  }

  /**
   * Chooses the view class by the panel id; an id with no matching case builds no view, and no
   * view is added to the list.
   */
  void addPanel(ViewGroup parent, PhonePanel panel) {
    switch (panel.id) {
      case "messages":
        PanelMessageView messageView = new PanelMessageView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(messageView);
        break;
      case "titles":
        PanelTitleView titleView = new PanelTitleView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(titleView);
        break;
      case "images":
        PanelImageView imageView = new PanelImageView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(imageView);
        break;
      case "spacer":
        PanelSpacerView spacerView = new PanelSpacerView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(spacerView);
        break;
      case "checkin":
        PanelCheckinView checkinView = new PanelCheckinView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(checkinView);
        break;
      case "activity_feed":
        PanelActivityFeedView activityFeedView = new PanelActivityFeedView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        SocialFeature feature =
            (SocialFeature) getActiveGathering().getConfiguration().getFeatures().get("activity_feed");
        // Post item visibility follows the feature's allowCreating once the menu exists.
        if (postMenuItem != null) {
          postMenuItem.setVisible(feature.allowCreating());
        }
        // Each reload closes the previous manager and creates a new one, which onStop unbinds.
        if (socialWebSocketManager != null) {
          socialWebSocketManager.unbindSocketEvents();
        }
        socialWebSocketManager = new SocialWebSocketManager(this);
        views.add(activityFeedView);
        break;
      case "photos":
        PanelPhotoView photoView = new PanelPhotoView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(photoView);
        break;
      case "twitter":
        PanelTweetView tweetView = new PanelTweetView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(tweetView);
        break;
      case "buttons":
        PanelButtonsView buttonsView = new PanelButtonsView(parent.getContext(), panel, parent, getGatheringDesign().getColors());
        views.add(buttonsView);
        break;
    }
  }

  @Override
  public String getNotePath() {
    return "home";
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Bound here and unbound in onStop, so sync callbacks only arrive while the screen is started.
    syncMonitor.bindToService();
  }

  @Override
  protected void onStop() {
    super.onStop();
    syncMonitor.unbindFromService();
    if (socialWebSocketManager != null) {
      socialWebSocketManager.unbindSocketEvents();
    }
  }

  @Override
  public String getNoteTitle() {
    return "Home";
  }

  /**
   * Reacts only to the end of a sync, by reloading every panel so new gathering data is shown.
   */
  public class SyncMonitor extends GatheringSyncServiceConnection {
    protected Activity activity;

    public SyncMonitor(Activity activity) {
      super(activity, false);
      this.activity = activity;
    }

    @Override
    protected void onSyncStopped(GatheringSyncService service) {
      reloadPanels();
    }

    @Override
    protected void onSyncStarted(GatheringSyncService service) {
    }

  }

}
