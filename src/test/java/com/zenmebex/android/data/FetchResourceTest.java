/*
 * Runs the feed fetch tasks against the test server and checks what they store in gathering 7's
 * providers. A first-page fetch limited to feature 8 stores photos, a comment and their media. A
 * second fetch with a start date and no feature filter adds older rows. A user fetch under
 * speakers stores rows, and the same fetch under visitors leaves the store exactly as it was. rows
 * lists the stored objects as "kind id" with comments last, which keeps the expected strings
 * stable.
 */
package com.zenmebex.android.data;

import android.database.Cursor;
import android.net.Uri;

import com.zenmebex.android.Activity;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FetchResourceTest {
    Activity activity;

    @Before
    public void setUp() {
        TestSupport.startServer();
        // The fetch tasks take an activity, so a bare one is built and set up.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void feedPagesArriveFromTheServer() throws Exception {
        // First page: the two newest photos, with the comment on one and their media.
        new FetchResource(activity, "activity_feed").new FetchSocialObjects(null, 2, new String[]{"8"})
                .execute().get(10, TimeUnit.SECONDS);
        // Comment 803 comes along with its photo, so a page of two objects yields three rows.
        assertEquals("[photo 601, photo 602, comment 803]", rows());
        // One media row per photo.
        assertEquals(2, count(MediaObjectProvider.getContentUri(7)));

        // Scrolled: the next two of any feature, older than the last row shown.
        String startDate = value(SocialObjectProvider.getContentUri(7), "created_at", "_id = 601");
        new FetchResource(activity, "activity_feed").new FetchSocialObjects(startDate, 2, null)
                .execute().get(10, TimeUnit.SECONDS);
        // The older page adds news_story 401 and video 501 and keeps the earlier rows.
        assertEquals("[news_story 401, video 501, photo 601, photo 602, comment 803]", rows());
        assertEquals("http://127.0.0.1:18089/gathering-media/video1.mp4", value(MediaObjectProvider.getContentUri(7), "video_url", "social_object_id = 501"));
    }

    @Test
    public void aFailedFetchLeavesTheStoreAsItWas() throws Exception {
        new FetchResource(activity, "speakers").new FetchUserSocialObjects(201).execute().get(10, TimeUnit.SECONDS);
        String before = rows();
        // The speakers fetch for user 201 stores that user's photo 602 and post 702.
        assertEquals(true, before.contains("photo 602") && before.contains("post 702"));

        new FetchResource(activity, "visitors").new FetchUserSocialObjects(201).execute().get(10, TimeUnit.SECONDS);
        assertEquals(before, rows());
    }

    private String rows() {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = activity.getContentResolver().query(SocialObjectProvider.getContentUri(7),
                new String[]{"kind", "_id"}, null, null, "kind = 'comment', _id")) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getLong(1));
            }
        }
        return rows.toString();
    }

    private String value(Uri uri, String column, String selection) {
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            // Expects a match; with no row, getString throws.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private int count(Uri uri) {
        try (Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
