/*
 * Runs each started sync as a task on a single-thread executor, so syncs never overlap and run in
 * the order they were started. Each task posts onSyncStarted to the main thread, runs sync() on
 * the background thread, and then posts onSyncStopped and stopSelf. sync() reads pending likes
 * through LikeProvider and posts them to the server. It then writes the returned like counts
 * through SocialObjectProvider and clears dirty_at only on the rows it sent.
 */
package com.zenmebex.android.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.zenmebex.android.Application;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.providers.LikeProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Syncs the active gathering with the server: pending likes (dirty_at set) go up, the answered
 * like counts are stored and the likes are no longer pending. Each start runs one sync, one after
 * another on a background thread; bound connections hear when a sync starts and stops.
 */
public class GatheringSyncService extends Service {
    /**
     * One thread, so a second start waits for the running sync rather than racing it over the same
     * like rows.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Touched only on the main thread: ServiceConnection callbacks and the posted runnables both
     * run there.
     */
    final List<GatheringSyncServiceConnection> connections = new ArrayList<>();
    final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public GatheringSyncService getService() {
            return GatheringSyncService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startSync(startId);
        // The system won't restart the service after its process is killed; pending likes stay in
        // the database until the next start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    void startSync(int startId) {
        executor.execute(() -> {
            mainHandler.post(() -> {
                // Iterates over a copy, so a connection may remove itself during its callback
                // without breaking the loop.
                for (GatheringSyncServiceConnection connection : new ArrayList<>(connections)) {
                    connection.onSyncStarted(this);
                }
            });
            sync();
            mainHandler.post(() -> {
                for (GatheringSyncServiceConnection connection : new ArrayList<>(connections)) {
                    connection.onSyncStopped(this);
                }
                // stopSelf with this start's id stops the service only if no later start has
                // arrived, so a queued sync keeps it running.
                stopSelf(startId);
            });
        });
    }

    void addConnection(GatheringSyncServiceConnection connection) {
        connections.add(connection);
    }

    void removeConnection(GatheringSyncServiceConnection connection) {
        connections.remove(connection);
    }

    void sync() {
        Application application = (Application) getApplication();
        long gatheringId = application.getActiveGathering().getId();
        ContentResolver resolver = getContentResolver();

        JSONArray likes = new JSONArray();
        List<String[]> sent = new ArrayList<>();
        try (Cursor cursor = resolver.query(LikeProvider.getContentUri(gatheringId),
                new String[]{"entity_id", "kind", "dirty_at", "removed_at"}, "dirty_at IS NOT NULL", null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                JSONObject like = new JSONObject();
                like.put("entity_id", cursor.getLong(0));
                like.put("kind", cursor.getString(1));
                // A like that was never removed sends removed_at as JSON null rather than leaving
                // the key out.
                like.put("removed_at", cursor.isNull(3) ? JSONObject.NULL : cursor.getString(3));
                likes.put(like);
                // Stored as text because these values become the selection arguments of the
                // dirty_at cleanup below.
                sent.add(new String[]{String.valueOf(cursor.getLong(0)), cursor.getString(1), cursor.getString(2)});
            }
        } catch (JSONException e) {
            Log.printStackTrace(e);
            return;
        }
        // No pending likes, or no cursor from the resolver, means no request is made.
        if (sent.isEmpty()) {
            return;
        }

        try {
            String url = application.getAppConfiguration().getServerUrl() + "/gatherings/" + gatheringId + "/likes";
            JSONObject answer = FetchResource.request("POST", url, new JSONObject().put("likes", likes));
            JSONArray rows = answer.optJSONArray("social_objects");
            // An answer without social_objects updates no counts but still counts as success, so
            // the likes are still cleared.
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues(1);
                values.put("like_count", row.getLong("like_count"));
                // Social objects are matched by _id and kind together, which is their table's
                // primary key.
                resolver.update(SocialObjectProvider.getContentUri(gatheringId), values, "_id = ? AND kind = ?",
                        new String[]{String.valueOf(row.getLong("_id")), row.getString("kind")});
            }
        } catch (IOException | JSONException e) {
            // The likes stay pending for the next sync.
            Log.printStackTrace(e);
            return;
        }

        // A like toggled again during the upload has a newer dirty_at and stays pending.
        ContentValues clean = new ContentValues(1);
        clean.putNull("dirty_at");
        for (String[] like : sent) {
            resolver.update(LikeProvider.getContentUri(gatheringId), clean,
                    "entity_id = ? AND kind = ? AND dirty_at = ?", like);
        }
    }
}
