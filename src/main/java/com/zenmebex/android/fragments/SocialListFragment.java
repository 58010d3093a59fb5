/*
 * Shows a growing, newest-first feed of approved social items that belong to a set of features of
 * the active gathering, and opens a detail screen for whichever item is tapped. Items are
 * requested from the server in pages through FetchResource, while three CursorLoaders read the
 * stored items, all media rows and the comments back from content providers into one adapter. The
 * first page starts at the current time, and each onLoadMore starts the next page at the
 * created_at of the last visible row. The loaders and the adapter share the latest cursors and a
 * cache of SocialObject view models keyed by cursor position, and each finished load empties that
 * cache so rows are rebuilt from current data.
 */
package com.zenmebex.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.EventActivity;
import com.zenmebex.android.activities.ExhibitorActivity;
import com.zenmebex.android.activities.NewsStoryActivity;
import com.zenmebex.android.activities.PhotoActivity;
import com.zenmebex.android.activities.PostActivity;
import com.zenmebex.android.activities.SpeakerActivity;
import com.zenmebex.android.activities.VideoActivity;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.SocialAdapter;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.view_models.SocialObject;
import com.zenmebex.android.widget.EndlessRecyclerViewScrollListener;

import java.util.Date;
import java.util.HashMap;

/**
 * Reads the featureType, featureIds and allowLiking arguments; the hosting activity must be the
 * app's own Activity class, since every fetch casts getActivity() to it.
 */
public class SocialListFragment extends Fragment {

    /**
     * Handed to FetchResource with each fetch; stays null when the argument is absent.
     */
    String featureType;
    Gathering gathering;
    /**
     * The created_at boundary sent with each fetch, in the server date format: the current time at
     * first, then the created_at of the last visible row.
     */
    String startDate;
    /**
     * Used twice: as the ids sent with each fetch and as the IN list of both social-object
     * queries.
     */
    String[] featureIds = {};
    boolean allowLiking = true;
    /**
     * Page size sent with each fetch only; the local queries carry no limit, so the list keeps
     * every stored row and grows as pages are stored.
     */
    int limit = 40;

    SocialListAdapter adapter;
    /**
     * Maps a cursor position to the SocialObject built from that row; an entry is valid only for
     * the cursors it was built from, so each loader's onLoadFinished clears the map.
     */
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, SocialObject> socialObjects = new HashMap<>();
    /**
     * The latest media and comments results stay null until their loaders first finish and are
     * attached to each SocialObject when it is built; socialObjectsCursor keeps the item cursor
     * the adapter also holds.
     */
    Cursor mediaObjectsCursor;
    Cursor commentsCursor;
    Cursor socialObjectsCursor;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startDate = DateFormats.getServerFormat().format(new Date());
        if (getArguments() != null && getArguments().containsKey("featureType"))
            featureType = getArguments().getString("featureType");
        if (getArguments() != null && getArguments().containsKey("featureIds"))
            featureIds = getArguments().getStringArray("featureIds");
        if (getArguments() != null && getArguments().containsKey("allowLiking"))
            allowLiking = getArguments().getBoolean("allowLiking");

        // Fetch only on a fresh start; after a restore the loaders show the rows already stored
        // without a new request.
        if (savedInstanceState == null)
            fetchData(featureIds);

        // Must be assigned before the initLoader calls below, because each loader's onCreateLoader
        // builds its URI from gathering.getId().
        gathering = ((Application) getActivity().getApplication()).getActiveGathering();
        // Ids 10, 20 and 30 keep the three loaders apart in this fragment's LoaderManager; if a
        // loader with the same id already exists, initLoader reuses it instead of creating a new
        // one.
        getLoaderManager().initLoader(10, getArguments(), new SocialObjectLoader());
        getLoaderManager().initLoader(20, getArguments(), new MediaObjectLoader());
        getLoaderManager().initLoader(30, getArguments(), new CommentsLoader());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.social_recycler_view, container, false);

        adapter = new SocialListAdapter(this::onClick);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.social_recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), layoutManager.getOrientation()));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Paging: each onLoadMore call sends a request for the page that starts at the last
        // visible row.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                SocialAdapter adapter = (SocialAdapter) view.getAdapter();
                Cursor cursor = adapter.getCursor();
                // The last shown row's created_at becomes the start of the next page. The last
                // stored row is not used: a row that another screen stored may be older.
                if (cursor != null && cursor.moveToPosition(layoutManager.findLastVisibleItemPosition())) {
                    startDate = cursor.getString(cursor.getColumnIndex("created_at"));
                    fetchData(featureIds);
                }
            }
        });

        return inflate;
    }

    /**
     * Builds a FetchResource for the host activity and featureType and starts its
     * FetchSocialObjects task with the current startDate, limit and the given ids; nothing is read
     * back here, and the list sees stored results only through the loaders.
     */
    private void fetchData(String[] ids) {
        FetchResource fetchResource = new FetchResource((Activity) getActivity(), featureType);
        fetchResource.new FetchSocialObjects(startDate, limit, ids).execute();
    }

    /**
     * Looks up the tapped row's SocialObject through the adapter's cache and starts the detail
     * activity for its kind, passing entityId under a kind-specific key and featureId as
     * feature_id; for example, kind "news_story" starts NewsStoryActivity with news_story_id.
     */
    private void onClick(View view, int position) {
        Cursor cursor = adapter.getCursor(position);
        SocialObject socialObject = cursor != null ? adapter.getSocialObject(cursor) : null;

        // A missing cursor or object, or a position the view no longer has, ends the tap with no
        // action.
        if (socialObject == null || position == RecyclerView.NO_POSITION) return;
        // These are final locals with constant values, so they can serve as case labels in the
        // switch on id below.
        final int postId = 0;
        final int photoId = 1;
        final int eventId = 2;
        final int exhibitorId = 3;
        final int newsStoryId = 4;
        final int speakerId = 5;
        final int videoId = 6;

        // Any other kind, such as "comment", leaves id at -1, which matches no case below, so
        // intent stays null and nothing starts.
        int id = -1;
        switch (socialObject.kind) {
            case "post":
                id = postId;
                break;
            case "photo":
                id = photoId;
                break;
            case "event":
                id = eventId;
                break;
            case "exhibitor":
                id = exhibitorId;
                break;
            case "news_story":
                id = newsStoryId;
                break;
            case "speaker":
                id = speakerId;
                break;
            case "video":
                id = videoId;
                break;
        }

        Context context = getContext();
        Intent intent = null;
        switch (id) {
            case postId:
                intent = new Intent(context, PostActivity.class);
                intent.putExtra("post_id", socialObject.entityId);
                intent.putExtra("feature_id", socialObject.featureId);
                break;
            case photoId:
                intent = new Intent(context, PhotoActivity.class);
                intent.putExtra("photo_id", socialObject.entityId);
                intent.putExtra("feature_id", socialObject.featureId);
                break;
            case eventId:
                intent = new Intent(context, EventActivity.class);
                intent.putExtra("event_id", socialObject.entityId);
                intent.putExtra("feature_id", socialObject.featureId);
                break;
            case exhibitorId:
                intent = new Intent(context, ExhibitorActivity.class);
                intent.putExtra("exhibitor_id", socialObject.entityId);
                intent.putExtra("feature_id", socialObject.featureId);
                break;
            case newsStoryId:
                intent = new Intent(context, NewsStoryActivity.class);
                intent.putExtra("news_story_id", socialObject.entityId);
                intent.putExtra("feature_id", socialObject.featureId);
                break;
            case speakerId:
                intent = new Intent(context, SpeakerActivity.class);
                intent.putExtra("speaker_id", socialObject.entityId);
                intent.putExtra("feature_id", socialObject.featureId);
                break;
            case videoId:
                intent = new Intent(context, VideoActivity.class);
                intent.putExtra("video_id", socialObject.entityId);
                intent.putExtra("feature_id", socialObject.featureId);
                break;
        }

        if (intent != null)
            context.startActivity(intent);
    }

    /**
     * Loads every approved non-comment item of the features, newest first, and hands the cursor to
     * the adapter.
     */
    private class SocialObjectLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The ids are joined into the SQL text itself rather than bound: featureIds {"4","7"}
            // gives "feature_id IN (4,7)". Only the approved flag and the kind go through
            // selectionArgs.
            String where = String.format("approved = ? AND kind != ? AND feature_id IN (%s)",
                    TextUtils.join(",", featureIds));
            String[] selectionArgs = new String[]{"1", "comment"};
            // "liked" is non-null when an active like exists for the object
            String[] projection = new String[]{"*",
                    "(SELECT entity_id FROM likes WHERE likes.removed_at IS NULL AND likes.entity_id = social_objects._id AND likes.kind = social_objects.kind LIMIT 1) AS liked"};
            // Newest first, so the cursor's last rows are the oldest, which is why the last
            // visible row bounds the next page.
            String sortOrder = "created_at DESC";
            final Uri contentUri = SocialObjectProvider.getContentUri(gathering.getId());
            return new CursorLoader(getContext(), contentUri, projection, where, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Cache keys are positions in the old cursor and would point at other rows in the new
            // one, so the cache is dropped before the swap.
            socialObjects.clear();
            socialObjectsCursor = cursor;
            adapter.swapCursor(cursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    }

    /**
     * Loads every media row for the gathering, unfiltered.
     */
    private class MediaObjectLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String[] projection = new String[]{"*"};
            String sortOrder = "social_object_id DESC";
            final Uri contentUri = MediaObjectProvider.getContentUri(gathering.getId());
            return new CursorLoader(getContext(), contentUri, projection, null, null, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Rows built before the media arrived are rebuilt with them.
            socialObjects.clear();
            mediaObjectsCursor = cursor;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    /**
     * Loads the approved comments of the same features; "0 AS liked" gives each comment row a
     * liked column of 0.
     */
    private class CommentsLoader implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String where = String.format("approved = ? AND kind == ? AND feature_id IN (%s)",
                    TextUtils.join(",", featureIds));
            String[] selectionArgs = new String[]{"1", "comment"};
            String[] projection = new String[]{"*", "0 AS liked"};
            String sortOrder = "created_at DESC";
            final Uri contentUri = SocialObjectProvider.getContentUri(gathering.getId());
            return new CursorLoader(getContext(), contentUri, projection, where, selectionArgs, sortOrder);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Emptying the cache and rebinding rebuilds each row with the new comments cursor
            // attached.
            socialObjects.clear();
            commentsCursor = cursor;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    }

    private class SocialListAdapter extends SocialAdapter {
        protected SocialListAdapter(RecyclerViewClickListener listener) {
            super(listener);
        }

        @Override
        public SocialObject getSocialObject(Cursor cursor) {
            // The cursor's current position is the cache key; a hit returns the object built
            // earlier without reading the row again.
            int cursorPosition = cursor.getPosition();
            SocialObject socialObject;
            if (socialObjects.containsKey(cursorPosition)) {
                socialObject = socialObjects.get(cursorPosition);
            } else {
                cursor.moveToPosition(cursorPosition);
                socialObject = new SocialObject(cursor);
                // Media and comments are attached only if their loaders have finished; otherwise
                // the object goes without them until a later load clears the cache.
                if (mediaObjectsCursor != null)
                    socialObject.attachMedia(mediaObjectsCursor);
                if (commentsCursor != null)
                    socialObject.attachComments(commentsCursor);
                socialObject.allowLikes = allowLiking;
                socialObjects.put(cursorPosition, socialObject);
            }
            return socialObject;
        }
    }
}
