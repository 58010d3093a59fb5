/*
 * Opens the social list screen against the test server and checks its compose button and its grid
 * menu item. Compose sends a visitor who is not yet identified to identification, and sends an
 * identified one to the compose screen for feature 2. The grid opens the image screen over a set
 * of feature ids, and the test checks the photos it lists and what a tap opens. next takes the
 * next started intent off the activity's shadow queue, so each call sees a new intent.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.widget.WebImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialListActivityTest {
  SocialListActivity activity;

  @Before
  public void start() {
    TestSupport.startServer();
    activity = Robolectric.buildActivity(SocialListActivity.class).setup().get();
  }

  @Test
  public void composeButtonAsksForIdentificationFirst() {
    View button = activity.findViewById(R.id.action_button);
    assertEquals(View.VISIBLE, button.getVisibility());
    button.performClick();
    // With no visitor identified, the first tap opens the identification screen instead of
    // compose.
    assertEquals(VisitorIdentificationActivity.class.getName(), next(activity).getComponent().getClassName());

    // Identifying through the application's Identification is enough for the next tap to open
    // compose.
    activity.getGDApplication().getIdentification().identify("Lena", "Fischer", "lena@example.org");
    button.performClick();
    Intent compose = next(activity);
    assertEquals(SocialComposeActivity.class.getName(), compose.getComponent().getClassName());
    assertEquals(2, compose.getLongExtra("feature_id", 0));
  }

  @Test
  public void gridShowsTheFeedsPhotos() {
    shadowOf(activity).clickMenuItem(R.id.menu_action_grid);
    Intent grid = next(activity);
    // The grid gets features 3 through 9 as strings.
    assertArrayEquals(new String[]{"3", "4", "5", "6", "7", "8", "9"}, grid.getStringArrayExtra("featureIds"));

    ImageActivity images = Robolectric.buildActivity(ImageActivity.class, grid).setup().get();
    RecyclerView photos = (RecyclerView) images.findViewById(R.id.social_recycler_view);
    // Photos load in the background, so the test waits for all three cells.
    TestSupport.waitFor("the photos", () -> photos.getChildCount() == 3);
    // Expected order of the grid cells.
    String[] names = {"photo2", "photo1", "photo3"};
    for (int i = 0; i < names.length; i++) {
      assertEquals("http://127.0.0.1:18089/gathering-media/" + names[i] + ".png",
          ((WebImageView) photos.getChildAt(i)).getImageURL());
    }
    // The second cell holds photo1, whose click opens the photo screen for photo 601 in feature 8.
    photos.getChildAt(1).performClick();
    Intent photo = next(images);
    assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
    assertEquals(601, photo.getLongExtra("photo_id", 0));
    assertEquals(8, photo.getLongExtra("feature_id", 0));
  }

  static Intent next(android.app.Activity activity) {
    return shadowOf(activity).getNextStartedActivity();
  }
}
