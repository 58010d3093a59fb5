/*
 * Robolectric tests of the home screen against the local server, which TestSupport.startApp starts
 * before each test. One test checks each configured panel's view, data and the intent its taps
 * start. One checks the post menu item against identification and the feed's allowCreating flag,
 * set by reflection. One checks that rebuilding after a finished sync and after resume leaves no
 * duplicate views or fragments and unbinds the previous socket. Helpers find views by exact text
 * and pop the next started activity.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.data.configuration.SocialFeature;
import com.zenmebex.android.data.websockets.SocialWebSocketManager;
import com.zenmebex.android.fragments.SocialPanelListFragment;
import com.zenmebex.android.widget.WebImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomePhonePanelActivityTest {
  static final String MEDIA = "http://127.0.0.1:18089/gathering-media/";

  @Before
  public void setUp() {
    TestSupport.startApp();
  }

  @Test
  public void showsTheConfiguredPanels() {
    HomePhonePanelActivity home = Robolectric.buildActivity(HomePhonePanelActivity.class).setup().get();

    WebImageView background = home.findViewById(R.id.background_image);
    assertEquals(MEDIA + "home_background.png", background.getImageURL());
    assertEquals(ImageView.ScaleType.CENTER_CROP, background.getScaleType());
    assertEquals(Color.parseColor("#DCE6F0"), ((ColorDrawable) home.rootView.getBackground()).getColor());
    assertPanels(home);
    // Layout runs after setup, so the test idles until the pinned panels have a height. The scroll
    // list's bottom padding must then equal that height.
    TestSupport.waitFor("the pinned height", () -> home.pinnedPanels.getHeight() > 0);
    assertEquals(home.pinnedPanels.getHeight(), home.scrollPanels.getPaddingBottom());

    assertNotNull(find(home.scrollPanels, "Welcome to the Spring Gathering"));
    assertNotNull(find(home.scrollPanels, "Doors open at 9:00 in Hall A. Coffee is on the first floor."));
    // Scroll children are checked by position: 2 is the image, 3 the spacer, 4 the feed, 5 the
    // photo strip and 6 the tweet list. Reordering the configured panels shifts these indexes.
    assertEquals(MEDIA + "banner.png", ((WebImageView) home.scrollPanels.getChildAt(2)).getImageURL());
    // 16 dp at the current density, rounded as PanelView.dp does.
    assertEquals(Math.round(16 * home.getResources().getDisplayMetrics().density),
        home.scrollPanels.getChildAt(3).getLayoutParams().height);

    Fragment feed = panelFragments(home).get(0);
    // The panel's limit and the feed feature's ids reach the fragment only through its arguments.
    assertEquals(3, feed.getArguments().getInt("limit"));
    assertArrayEquals(new String[]{"3", "4", "5", "6", "7", "8", "9"}, feed.getArguments().getStringArray("featureIds"));
    RecyclerView feedList = feed.getView().findViewById(R.id.social_recycler_view);
    TestSupport.waitFor("feed rows", () -> feedList.getAdapter().getItemCount() > 0);

    ViewGroup tweets = (ViewGroup) home.scrollPanels.getChildAt(6);
    TestSupport.waitFor("tweets", () -> tweets.getChildCount() > 0);
    // At most 3, because the panel's limit cuts the sorted tweet list.
    assertTrue(tweets.getChildCount() <= 3);

    // The photo panel is a HorizontalScrollView whose only child is the row of thumbnails.
    ViewGroup photos = (ViewGroup) ((ViewGroup) home.scrollPanels.getChildAt(5)).getChildAt(0);
    // The store starts empty: the panel fetches the server's photos first.
    TestSupport.waitFor("photos", () -> photos.getChildCount() > 0);
    // The limit bounds the store query. The first thumbnail is the newest approved photo by
    // created_at.
    assertEquals(3, photos.getChildCount());
    assertEquals(MEDIA + "photo2.png", ((WebImageView) photos.getChildAt(0)).getImageURL());
    photos.getChildAt(0).performClick();
    Intent intent = opened(home, PhotoActivity.class);
    // Both extras come from the social-object row behind the first thumbnail.
    assertEquals(602, intent.getLongExtra("photo_id", 0));
    assertEquals(8, intent.getLongExtra("feature_id", 0));

    // Each call to opened pops one started activity, so every click is checked against its own
    // intent, in click order.
    find(home.pinnedPanels, "Check in").performClick();
    opened(home, VisitorIdentificationActivity.class);
    find(home.scrollPanels, "See all").performClick();
    // "See all" and the "Activity" button both open the feed feature's list, so both carry its id.
    assertEquals(2, opened(home, SocialListActivity.class).getLongExtra("feature_id", 0));
    find(home.pinnedPanels, "Activity").performClick();
    assertEquals(2, opened(home, SocialListActivity.class).getLongExtra("feature_id", 0));
    find(home.pinnedPanels, "Photos").performClick();
    intent = opened(home, ImageActivity.class);
    assertArrayEquals(new String[]{"8"}, intent.getStringArrayExtra("featureIds"));
    assertEquals(1, intent.getIntExtra("com.zenmebex.android.FRAGMENT_INDEX", 0));
  }

  /**
   * Sets the private allowCreating flag on the active gathering's feed feature before the activity
   * is built, so the menu item starts hidden.
   */
  @Test
  public void postItemRoutesByIdentificationAndFollowsAllowCreating() throws Exception {
    Field allowCreating = SocialFeature.class.getDeclaredField("allowCreating");
    allowCreating.setAccessible(true);
    SocialFeature feed = (SocialFeature) ((Application) RuntimeEnvironment.getApplication()).getActiveGathering()
        .getConfiguration().getFeatures().get("activity_feed");
    allowCreating.setBoolean(feed, false);
    HomePhonePanelActivity home = Robolectric.buildActivity(HomePhonePanelActivity.class).setup().get();
    // The options menu is created after setup, so the test idles until postMenuItem exists.
    TestSupport.waitFor("the menu", () -> home.postMenuItem != null);
    assertFalse(home.postMenuItem.isVisible());

    // Selecting the hidden item still routes. Before identification it opens the identification
    // screen; after it, it opens the compose screen for the feed's id.
    home.onOptionsItemSelected(home.postMenuItem);
    opened(home, VisitorIdentificationActivity.class);
    home.getGDApplication().getIdentification().identify("Ada", "Lovelace", "ada@example.com");
    home.onOptionsItemSelected(home.postMenuItem);
    assertEquals(2, opened(home, SocialComposeActivity.class).getLongExtra("feature_id", 0));

    // reloadPanels reads the flag again, so the item becomes visible without rebuilding the
    // activity.
    allowCreating.setBoolean(feed, true);
    home.reloadPanels();
    assertTrue(home.postMenuItem.isVisible());
  }

  @Test
  public void reloadsRebuildWithoutDuplicates() throws Exception {
    ActivityController<HomePhonePanelActivity> controller = Robolectric.buildActivity(HomePhonePanelActivity.class).setup();
    HomePhonePanelActivity home = controller.get();
    // Identified before the rebuilds, so the rebuilt check-in panel shows the name instead of the
    // button.
    home.getGDApplication().getIdentification().identify("Ada", "Lovelace", "ada@example.com");

    SocialWebSocketManager first = home.socialWebSocketManager;
    // The first rebuild path: a finished sync reported to the monitor. The second is the pause and
    // resume below. Each must leave the same counts.
    home.syncMonitor.onSyncStopped(null);
    assertPanels(home);
    controller.pause().resume();
    assertPanels(home);
    // Each rebuild closes the socket of the one before.
    Field bound = SocialWebSocketManager.class.getDeclaredField("bound");
    bound.setAccessible(true);
    // The manager from before the first rebuild must no longer be bound.
    assertFalse(bound.getBoolean(first));
    assertNotNull(find(home.pinnedPanels, "Checked in as Ada Lovelace"));
  }

  // Nine of the ten panels ("weather" is unknown), two pinned; one feed fragment, in the current panel.
  private static void assertPanels(HomePhonePanelActivity home) {
    assertEquals(9, home.views.size());
    assertEquals(7, home.scrollPanels.getChildCount());
    assertEquals(2, home.pinnedPanels.getChildCount());
    List<Fragment> fragments = panelFragments(home);
    assertEquals(1, fragments.size());
    // The fragment's view sits in the panel's FrameLayout inside the panel's LinearLayout. Its
    // parent's parent must therefore be scroll child 4, the current feed panel.
    assertSame(home.scrollPanels.getChildAt(4), fragments.get(0).getView().getParent().getParent());
  }

  /**
   * Keeps only SocialPanelListFragment instances, leaving out other fragments the activity holds.
   */
  private static List<Fragment> panelFragments(HomePhonePanelActivity home) {
    return home.getSupportFragmentManager().getFragments().stream()
        .filter(f -> f instanceof SocialPanelListFragment).collect(Collectors.toList());
  }

  /**
   * Pops the next started activity from the shadow and checks its class by name, so each call
   * consumes one intent.
   */
  private static Intent opened(HomePhonePanelActivity home, Class<?> activity) {
    Intent intent = shadowOf(home).getNextStartedActivity();
    assertEquals(activity.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * Depth-first search by exact full text, returning the first match in child order, or null when
   * none matches.
   */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
