/*
 * Tests the activity feed list in SocialListActivity against the local server: paging of approved
 * rows newest first, how rows render, which screen each row opens, and liking. open() builds the
 * activity in stages, so it can change the fragment's page size and feature ids after creation but
 * before the activity starts and resumes. The helpers compare the ids the adapter shows with
 * serverRows(), the server's own list. Fetches run off the main thread, so scrolling and each
 * check wait through TestSupport.waitFor.
 */
package com.zenmebex.android.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.activities.SocialListActivity;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.SocialAdapter;
import com.zenmebex.android.data.providers.LikeProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.services.GatheringSyncService;
import com.zenmebex.android.view_models.SocialViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialListFragmentTest {
    SocialListActivity activity;
    RecyclerView list;
    SocialAdapter adapter;

    /**
     * The feed with pages of limit rows, of the given feature ids instead of the feature's.
     */
    void open(int limit, String... featureIds) {
        TestSupport.startServer();
        ActivityController<SocialListActivity> controller = Robolectric.buildActivity(SocialListActivity.class).create();
        activity = controller.get();
        // The fragment is added in a transaction during onCreate, so pending transactions must run
        // before it can be found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        SocialListFragment fragment = (SocialListFragment) activity.getSupportFragmentManager().findFragmentByTag("SocialListFragment");
        // Setting limit here, before start, means the first page is already fetched at this size.
        fragment.limit = limit;
        if (featureIds.length > 0) fragment.getArguments().putStringArray("featureIds", featureIds);
        controller.start().postCreate(null).resume().visible();
        list = (RecyclerView) activity.findViewById(R.id.social_recycler_view);
        adapter = (SocialAdapter) list.getAdapter();
    }

    @Test
    public void listsApprovedRowsNewestFirstAndPagesOlderOnes() throws Exception {
        // Small pages, so the seeded rows take several.
        open(5);
        List<Long> expected = new ArrayList<>();
        int likes701 = 0;
        for (JSONObject row : serverRows()) {
            expected.add(row.getLong("_id"));
            if (row.getLong("_id") == 701) likes701 = row.getInt("like_count");
        }
        TestSupport.waitFor("the first page", () -> adapter.getItemCount() > 0);
        // With pages of five rows, the first page must hold fewer rows than the server has, which
        // proves that more pages are needed.
        assertTrue(adapter.getItemCount() < expected.size());
        scrollUntilShown(expected.get(expected.size() - 1));
        // An exact list match checks three things at once: the order is newest first, no page
        // repeats or skips a row, and unapproved rows and comments are left out.
        assertEquals(expected, shownIds());

        SocialViewHolder video = holder(expected.indexOf(501L));
        assertEquals("http://127.0.0.1:18089/gathering-media/video1.png", video.photoImageView.getImageURL());
        assertEquals(View.VISIBLE, video.videoPlayImageView.getVisibility());
        SocialViewHolder post = holder(expected.indexOf(701L));
        assertEquals(View.GONE, post.videoPlayImageView.getVisibility());
        assertEquals(2, post.commentsView.getChildCount());
        assertEquals("Ada Brennan See you at the keynote!", ((TextView) post.commentsView.getChildAt(0)).getText().toString());
        // The expected text comes from the server's like_count for row 701, read above, so the
        // check holds whatever count the server seeds.
        assertEquals(likes701 + " likes", post.likeCountView.getText().toString());
    }

    @Test
    public void olderPagesKeepTheFeedsFeatures() {
        // A page of one event: the next row of any feature older than event 102 is a post.
        open(1, "3");
        scrollUntilShown(101L);
        // Each page here holds one row of feature 3. Getting 101 as the second row shows that the
        // older page kept the requested feature ids rather than falling back to the feed's full
        // set.
        assertEquals(List.of(102L, 101L), shownIds());
    }

    @Test
    public void scrollingStepByStepShowsEveryRowWhenAnOlderRowWasStoredFirst() throws Exception {
        // As the home screen's photos panel does, the newest photos are stored before the feed
        // opens. Photo 603 is older than the feed's first page, so it sorts to the end.
        TestSupport.startServer();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // execute().get() blocks until the photos of feature 8 are stored, so they are already
        // local when the feed opens.
        new FetchResource(home, "photos").new FetchSocialObjects(null, 10, new String[]{"8"}).execute().get();
        List<Long> expected = new ArrayList<>();
        for (JSONObject row : serverRows()) expected.add(row.getLong("_id"));
        // The first page ends at news story 401 (post 704, not approved, takes a place in it too).
        open(expected.indexOf(401L) + 2);
        TestSupport.waitFor("every row", () -> {
            // Small 40-pixel steps let each page trigger separately. The wait succeeds only once
            // the whole list equals expected, so photo 603 neither appears twice nor hides another
            // row.
            list.scrollBy(0, 40);
            return shownIds().equals(expected);
        });
    }

    @Test
    public void rowsOpenTheScreenOfTheirKind() {
        open(5);
        scrollUntilShown(201L);
        // Each entry gives a row's id, the prefix of its activity name, the extra that carries the
        // id, and the feature id the intent must carry.
        String[][] rows = {{"703", "Post", "post_id", "9"}, {"601", "Photo", "photo_id", "8"}, {"102", "Event", "event_id", "3"},
                {"301", "Exhibitor", "exhibitor_id", "5"}, {"401", "NewsStory", "news_story_id", "6"},
                {"201", "Speaker", "speaker_id", "4"}, {"501", "Video", "video_id", "7"}};
        for (String[] row : rows) {
            holder(shownIds().indexOf(Long.valueOf(row[0]))).itemView.performClick();
            // getNextStartedActivity takes the intent off the queue, so each click's intent is
            // checked alone.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.zenmebex.android.activities." + row[1] + "Activity", intent.getComponent().getClassName());
            assertEquals(Long.parseLong(row[0]), intent.getLongExtra(row[2], 0));
            assertEquals(Long.parseLong(row[3]), intent.getLongExtra("feature_id", 0));
        }
    }

    @Test
    public void heartTogglesTheLikeAndSchedulesItsUpload() {
        open(5);
        scrollUntilShown(703L);
        SocialViewHolder post = holder(shownIds().indexOf(703L));
        // The empty heart shows that post 703 starts out not liked.
        assertEquals(R.drawable.heart, shadowOf(post.likeImageView.getDrawable()).getCreatedFromResId());
        long before = likeCount703();

        post.likeImageView.performClick();
        // The new count is stored at once (a page fetched later may bring the server's count back
        // until the sync has sent the like); the heart comes back with the reloaded row.
        assertEquals(before + 1, likeCount703());
        TestSupport.waitFor("the liked row", () -> shadowOf(holder(shownIds().indexOf(703L)).likeImageView
                .getDrawable()).getCreatedFromResId() == R.drawable.solid_heart);
        // The like counts as pending upload when removed_at is null and dirty_at is set.
        try (Cursor like = activity.getContentResolver().query(LikeProvider.getContentUri(7), null,
                "entity_id = ? AND kind = ? AND removed_at IS NULL", new String[]{"703", "post"}, null)) {
            assertTrue(like.moveToFirst());
            assertNotNull(like.getString(like.getColumnIndex("dirty_at")));
        }
        // The upload is scheduled by starting GatheringSyncService.
        Intent sync = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GatheringSyncService.class.getName(), sync.getComponent().getClassName());
    }

    /**
     * Reads post 703's like_count from the local store, not the server, and fails if the row is
     * missing.
     */
    long likeCount703() {
        try (Cursor row = activity.getContentResolver().query(SocialObjectProvider.getContentUri(7), null,
                "_id = ? AND kind = ?", new String[]{"703", "post"}, null)) {
            assertTrue(row.moveToFirst());
            return row.getLong(row.getColumnIndex("like_count"));
        }
    }

    /**
     * The server's approved rows of the feed's features, comments left out, newest first.
     */
    static List<JSONObject> serverRows() throws Exception {
        // A limit of 1000 fetches every row in one request; the loop below keeps only what the
        // feed shows.
        JSONArray rows = FetchResource.request("GET", "http://127.0.0.1:18089/gatherings/7/social_objects?limit=1000&feature_ids=3,4,5,6,7,8,9", null)
                .getJSONArray("social_objects");
        List<JSONObject> approved = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getInt("approved") == 1 && !row.getString("kind").equals("comment")) approved.add(row);
        }
        return approved;
    }

    /**
     * Scrolled to its end, the list asks for the next older page.
     */
    void scrollUntilShown(long id) {
        // Each round scrolls to the end and waits for the item count to grow. If the id never
        // appears, waitFor fails after ten seconds instead of looping forever.
        while (!shownIds().contains(id)) {
            int count = adapter.getItemCount();
            list.scrollBy(0, 100000);
            TestSupport.waitFor("an older page", () -> adapter.getItemCount() > count);
        }
    }

    List<Long> shownIds() {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // The entity id is read from the cursor row at each adapter position, so the list
            // reflects the adapter's data rather than whichever views are laid out.
            ids.add(adapter.getSocialObject(adapter.getCursor(i)).entityId);
        }
        return ids;
    }

    /**
     * The list's own holder for a position, scrolled into view.
     */
    SocialViewHolder holder(int position) {
        // A holder exists only for a position that is laid out, so the list scrolls there first
        // and waits for the layout.
        list.scrollToPosition(position);
        TestSupport.waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return (SocialViewHolder) list.findViewHolderForAdapterPosition(position);
    }
}
