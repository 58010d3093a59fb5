/*
 * Stores the server's gathering-7 feed in the providers before each test. The tests then open the
 * post, attendee, speaker, video and player screens and check the rows their social fragments list
 * and the activities each row starts. list finds a fragment's RecyclerView and polls until it
 * holds the expected number of children, because rows load in the background. holder then reads
 * the bound SocialViewHolder at an adapter position. The last test empties the media table first
 * to show that open rows fill in once media arrive later.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenmebex.android.R;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.view_models.SocialViewHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialFeatureActivityTest {
  /**
   * Base URL of the test server's media folder; every expected image and video URL starts with it.
   */
  static final String SERVER = "http://127.0.0.1:18089/gathering-media/";

  /**
   * Kept so that the last test can store just the feed's media_objects part again.
   */
  JSONObject feed;

  @Before
  public void storeTheFeed() throws Exception {
    TestSupport.startServer();
    // limit=1000 asks for the whole feed in one request, and it is stored under gathering 7, the
    // one the screens read.
    feed = FetchResource.request("GET", "http://127.0.0.1:18089/gatherings/7/social_objects?limit=1000", null);
    FetchResource.storeSocialObjects(RuntimeEnvironment.getApplication(), 7, feed);
  }

  @Test
  public void postShowsItsCommentsAndItsAuthorsPhotos() {
    // Opens post 701 in feature 9; the fragment must hold three rows before their texts are
    // compared by adapter position.
    PostActivity post = Robolectric.buildActivity(PostActivity.class,
        new Intent().putExtra("post_id", 701L).putExtra("feature_id", 9L)).setup().get();
    RecyclerView rows = list(post, R.id.social_feature_fragment, 3);
    assertEquals("Great start to the day!", holder(rows, 0).textView.getText().toString());
    assertEquals("See you at the keynote!", holder(rows, 1).textView.getText().toString());
    assertEquals("Agreed, lovely venue.", holder(rows, 2).textView.getText().toString());

    // Clicking the first row opens its author's screen for attendee 11.
    rows.getChildAt(0).performClick();
    Intent author = shadowOf(post).getNextStartedActivity();
    assertEquals(11, author.getLongExtra("attendee_id", 0));
    AttendeeActivity attendee = Robolectric.buildActivity(AttendeeActivity.class, author).setup().get();
    // The attendee's user fragment lists two photos, and clicking the second one opens photo 603.
    RecyclerView photos = list(attendee, R.id.social_user_fragment, 2);
    assertEquals(SERVER + "photo1.png", holder(photos, 0).photoImageView.getImageURL());
    assertEquals(SERVER + "photo3.png", holder(photos, 1).photoImageView.getImageURL());
    photos.getChildAt(1).performClick();
    assertEquals(603, shadowOf(attendee).getNextStartedActivity().getLongExtra("photo_id", 0));
  }

  @Test
  public void speakerRowShowsTheSpeakerAndTheirPhotos() {
    // Speaker 201 in feature 4 gets one row in the feature fragment with the speaker's name and
    // one photo in the user fragment.
    SpeakerActivity speaker = Robolectric.buildActivity(SpeakerActivity.class,
        new Intent().putExtra("speaker_id", 201L).putExtra("feature_id", 4L)).setup().get();
    assertEquals("Ada Brennan", holder(list(speaker, R.id.social_feature_fragment, 1), 0).textView.getText().toString());
    assertEquals(SERVER + "photo2.png", holder(list(speaker, R.id.social_user_fragment, 1), 0).photoImageView.getImageURL());
  }

  @Test
  public void videoRowOpensThePlayer() {
    VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
        new Intent().putExtra("video_id", 501L).putExtra("feature_id", 7L)).setup().get();
    RecyclerView rows = list(video, R.id.social_feature_fragment, 1);
    // With its media stored, the video row shows the play icon.
    assertEquals(View.VISIBLE, holder(rows, 0).videoPlayImageView.getVisibility());
    rows.getChildAt(0).performClick();
    Intent play = shadowOf(video).getNextStartedActivity();
    assertEquals(SERVER + "video1.mp4", play.getStringExtra("video_url"));

    PhotoVideoActivity player = Robolectric.buildActivity(PhotoVideoActivity.class, play).setup().get();
    // The player view is attached to the activity's player, and the current media item's URI is
    // the same URL, so the clip is actually loaded.
    assertSame(player.videoPlayer, player.videoPlayerView.getPlayer());
    assertEquals(SERVER + "video1.mp4", player.videoPlayer.getCurrentMediaItem().playbackProperties.uri.toString());
  }

  @Test
  public void mediaStoredAfterTheRowsReachThem() throws Exception {
    // Deleting every gathering-7 media row leaves the social objects in place but strips their
    // media before the screens open.
    RuntimeEnvironment.getApplication().getContentResolver().delete(MediaObjectProvider.getContentUri(7), null, null);
    VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
        new Intent().putExtra("video_id", 501L).putExtra("feature_id", 7L)).setup().get();
    SpeakerActivity speaker = Robolectric.buildActivity(SpeakerActivity.class,
        new Intent().putExtra("speaker_id", 201L).putExtra("feature_id", 4L)).setup().get();
    RecyclerView rows = list(video, R.id.social_feature_fragment, 1);
    RecyclerView photos = list(speaker, R.id.social_user_fragment, 1);
    // Without its media row the video row hides the play icon entirely (GONE, not just invisible).
    assertEquals(View.GONE, holder(rows, 0).videoPlayImageView.getVisibility());

    // Stores only the saved feed's media array; the screens already open must update on their own,
    // which the two polls below wait for.
    FetchResource.storeSocialObjects(RuntimeEnvironment.getApplication(), 7, new JSONObject().put("media_objects", feed.get("media_objects")));
    TestSupport.waitFor("the video", () -> holder(rows, 0).videoPlayImageView.getVisibility() == View.VISIBLE);
    TestSupport.waitFor("the photo", () -> (SERVER + "photo2.png").equals(holder(photos, 0).photoImageView.getImageURL()));
  }

  static RecyclerView list(android.app.Activity activity, int container, int rows) {
    RecyclerView list = (RecyclerView) activity.findViewById(container).findViewById(R.id.social_recycler_view);
    // Polls rather than counting at once, because the fragment fills its list in the background.
    TestSupport.waitFor(rows + " rows", () -> list.getChildCount() == rows);
    return list;
  }

  static SocialViewHolder holder(RecyclerView list, int position) {
    // Returns null when the position has no bound view, which is why callers first wait in list.
    return (SocialViewHolder) list.findViewHolderForAdapterPosition(position);
  }
}
