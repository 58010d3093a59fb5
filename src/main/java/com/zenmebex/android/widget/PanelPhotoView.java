/*
 * Builds a horizontal strip of photo thumbnails in two stages. A FetchSocialObjects request for
 * the "photos" feature runs first, and only its onPostExecute starts LoadPhotos. LoadPhotos reads
 * approved photo rows and then their image URLs from the two content providers off the main
 * thread. Back on the main thread, each photo becomes a square WebImageView in photosView through
 * addPhoto. The "limit" (default 10) bounds both the fetch and the query.
 */
package com.zenmebex.android.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.PhotoActivity;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the newest approved photos, at most the panel's "limit": those of the "photos" feature
 * are fetched from the server, then the store is read. Tapping one opens it.
 */
public class PanelPhotoView extends PanelView {
    private final LinearLayout photosView;

    public PanelPhotoView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        photosView = row();
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(photosView);
        add(parent, scroll, true);
        int limit = panel.content.optInt("limit", 10);
        LoadPhotos loadPhotos = new LoadPhotos(activity().getActiveGathering().getId(), limit);
        // The store is read once the server's newest photos are in it, so a first launch shows them.
        Feature photos = activity().getActiveGathering().getConfiguration().getFeatures().get("photos");
        new FetchResource(activity(), photos.getType()).new FetchSocialObjects(null, limit,
                new String[]{String.valueOf(photos.getId())}) {
            @Override
            protected void onPostExecute(Void result) {
                // Runs on the thread pool rather than the default serial executor, so the store
                // read does not queue behind other AsyncTasks.
                loadPhotos.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }.execute();
    }

    /**
     * Adds views, so it must run on the main thread; it is called from onPostExecute. Each tile is
     * home_photo_size square, cropped to fill, with a quarter of the panel padding on each side. A
     * photo without a media row keeps a null url, so its tile stays blank but still opens the
     * photo.
     */
    private void addPhoto(Photo photo) {
        WebImageView image = new WebImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageURL(photo.url);
        image.setOnClickListener(view -> {
            Intent intent = new Intent(context, PhotoActivity.class);
            intent.putExtra("photo_id", photo.id);
            intent.putExtra("feature_id", photo.featureId);
            context.startActivity(intent);
        });
        int size = context.getResources().getDimensionPixelSize(R.dimen.home_photo_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(padding() / 4, 0, padding() / 4, 0);
        photosView.addView(image, params);
    }

    /**
     * Filled in two passes: id and featureId from the social-object row, then url from the
     * media-object row.
     */
    private static class Photo {
        long id;
        long featureId;
        String url;
    }

    private class LoadPhotos extends AsyncTask<Void, Void, List<Photo>> {
        final long gatheringId;
        final int limit;

        LoadPhotos(long gatheringId, int limit) {
            this.gatheringId = gatheringId;
            this.limit = limit;
        }

        @Override
        protected List<Photo> doInBackground(Void... voids) {
            ContentResolver resolver = context.getContentResolver();
            List<Photo> photos = new ArrayList<>();
            // The row limit rides on the sort order, as in the list fragments.
            try (Cursor cursor = resolver.query(SocialObjectProvider.getContentUri(gatheringId),
                    new String[]{"_id", "feature_id"}, "approved = ? AND kind = ?",
                    new String[]{"1", "photo"}, "created_at DESC LIMIT " + limit)) {
                while (cursor.moveToNext()) {
                    Photo photo = new Photo();
                    photo.id = cursor.getLong(0);
                    photo.featureId = cursor.getLong(1);
                    photos.add(photo);
                }
            }
            // One query per photo. COALESCE takes the small image URL, or the large one when the
            // small is null, and only the first matching media row is used. With limit 10 that is
            // up to ten extra queries.
            for (Photo photo : photos) {
                try (Cursor cursor = resolver.query(MediaObjectProvider.getContentUri(gatheringId),
                        new String[]{"COALESCE(small_image_url, large_image_url)"}, "social_object_id = ?",
                        new String[]{String.valueOf(photo.id)}, null)) {
                    if (cursor.moveToFirst()) {
                        photo.url = cursor.getString(0);
                    }
                }
            }
            return photos;
        }

        @Override
        protected void onPostExecute(List<Photo> photos) {
            for (Photo photo : photos) {
                addPhoto(photo);
            }
        }
    }
}
