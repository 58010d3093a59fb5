package com.zenmebex.android.services;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;

import com.zenmebex.android.Activity;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.providers.LikeProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.view_models.SocialObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GatheringSyncServiceTest {

    @Test
    public void aToggledLikeReachesTheServerAndIsNoLongerPending() throws Exception {
        TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String feed = FetchResource.gatheringUrl(activity) + "/social_objects?feature_ids=5";
        long before = newest(feed).getLong("like_count");
        SocialObject socialObject = storeNewest(activity, feed);
        socialObject.updateLikeCount(activity);
        Intent intent = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(GatheringSyncService.class.getName(), intent.getComponent().getClassName());

        // Robolectric creates no service by itself: build it, bind a listener, then run the start.
        GatheringSyncService service = Robolectric.buildService(GatheringSyncService.class, intent).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, GatheringSyncService.class), service.onBind(intent));
        List<String> heard = new ArrayList<>();
        GatheringSyncServiceConnection connection = new GatheringSyncServiceConnection(activity, false) {
            @Override
            protected void onSyncStarted(GatheringSyncService service) {
                heard.add("started");
            }

            @Override
            protected void onSyncStopped(GatheringSyncService service) {
                heard.add("stopped");
            }
        };
        connection.bindToService();
        TestSupport.waitFor("binding", () -> connection.service != null);
        service.onStartCommand(intent, 0, 1);
        TestSupport.waitFor("the sync", () -> heard.contains("stopped"));
        connection.unbindFromService();

        assertEquals("[started, stopped]", heard.toString());
        long after = newest(feed).getLong("like_count");
        assertEquals(before + 1, after);
        try (Cursor cursor = activity.getContentResolver().query(SocialObjectProvider.getContentUri(7),
                new String[]{"like_count"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(after, cursor.getLong(0));
        }
        try (Cursor cursor = activity.getContentResolver().query(LikeProvider.getContentUri(7),
                null, "dirty_at IS NOT NULL", null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void aLikeTakenBackBeforeTheSyncLeavesTheServersCount() throws Exception {
        TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String feed = FetchResource.gatheringUrl(activity) + "/social_objects?feature_ids=3";
        long before = newest(feed).getLong("like_count");
        SocialObject socialObject = storeNewest(activity, feed);
        socialObject.updateLikeCount(activity);
        socialObject.updateLikeCount(activity);
        Robolectric.buildService(GatheringSyncService.class).create().get().sync();
        assertEquals(before, newest(feed).getLong("like_count"));
    }

    static JSONObject newest(String feed) throws Exception {
        return FetchResource.request("GET", feed, null).getJSONArray("social_objects").getJSONObject(0);
    }

    /**
     * The feed's newest row, stored and read back as a SocialObject that is not liked.
     */
    static SocialObject storeNewest(Activity activity, String feed) throws Exception {
        FetchResource.storeSocialObjects(activity, 7, new JSONObject().put("social_objects", new JSONArray().put(newest(feed))));
        try (Cursor cursor = activity.getContentResolver().query(SocialObjectProvider.getContentUri(7),
                new String[]{"*", "0 AS liked"}, null, null, null)) {
            cursor.moveToFirst();
            return new SocialObject(cursor);
        }
    }
}
