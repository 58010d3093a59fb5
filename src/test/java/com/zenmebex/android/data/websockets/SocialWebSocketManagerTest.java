/*
 * Checks that a SocialWebSocketManager stores a post the server pushes while it is bound. The test
 * creates a post through the server's HTTP API, then polls the local social-object store until the
 * post arrives.
 */
package com.zenmebex.android.data.websockets;

import android.database.Cursor;

import com.zenmebex.android.Activity;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.providers.SocialObjectProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialWebSocketManagerTest {

    @Test
    public void aPostPushedOverTheSocketIsStoredWhileBound() throws Exception {
        TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialWebSocketManager manager = new SocialWebSocketManager(activity);
        // The socket has to be open before the post is created, or the server's push could go out
        // before the client listens for it.
        TestSupport.waitFor("the socket", manager.client::isOpen);

        // The nanoTime suffix makes the text unique, so the query further down counts only this
        // run's post and not one left from an earlier run.
        String text = "Pushed " + System.nanoTime();
        FetchResource.request("POST", FetchResource.gatheringUrl(activity) + "/social_objects", new JSONObject()
                .put("feature_id", 9).put("kind", "post").put("text", text).put("author_name", "Test Visitor")
                .put("author_kind", "attendees").put("author_id", 0));
        TestSupport.waitFor("the pushed post", () -> {
            try (Cursor cursor = activity.getContentResolver().query(SocialObjectProvider.getContentUri(7),
                    null, "text = ? AND approved = 1", new String[]{text}, null)) {
                return cursor.getCount() == 1;
            }
        });
        // Unbinding closes the socket, so it does not outlive the test.
        manager.unbindSocketEvents();
    }
}
