package com.zenmebex.android.data.websockets;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Listens on the configuration's socket for social objects the server pushes and stores them, so
 * open lists reload. Connects when created; unbindSocketEvents() closes the socket.
 */
public class SocialWebSocketManager {
    final WebSocketClient client;
    volatile boolean bound = true;

    public SocialWebSocketManager(Activity activity) {
        // Kept apart from the activity so a late message after unbinding holds no screen.
        final android.content.Context context = activity.getApplicationContext();
        final long gatheringId = activity.getActiveGathering().getId();
        client = new WebSocketClient(URI.create(activity.getAppConfiguration().getSocketUrl())) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                if (!bound) {
                    return;
                }
                try {
                    FetchResource.storeSocialObjects(context, gatheringId, new JSONObject(message));
                } catch (JSONException e) {
                    Log.printStackTrace(e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
                Log.printStackTrace(ex);
            }
        };
        client.connect();
    }

    public void unbindSocketEvents() {
        bound = false;
        client.close();
    }
}
