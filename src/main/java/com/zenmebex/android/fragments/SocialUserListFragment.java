/*
 * Shows one user's approved photos as a list, with that user's comments and a media item attached
 * to each row, all from the active gathering. Three loaders fill separate cursors. The photo
 * cursor drives the adapter, while the media and comment cursors are only scanned when a row's
 * SocialObject is first built. Built objects are cached by cursor position in socialObjects, and
 * each loader result clears that cache so rows are rebuilt against the newest cursors. The
 * arguments must carry userId and userKind before onActivityCreated runs, because every loader
 * query binds them.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.PhotoActivity;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.SocialAdapter;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.view_models.SocialObject;

import java.util.HashMap;

public class SocialUserListFragment extends Fragment {

    /**
     * Cache of built rows keyed by position in the photo cursor; an entry is valid only for the
     * cursors that were current when it was built.
     */
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, SocialObject> socialObjects;
    SocialUserListAdapter adapter;

    Gathering gathering;
    long userId;
    String userKind;
    Cursor socialObjectsCursor;
    Cursor mediaObjectsCursor;
    Cursor commentsCursor;
    /**
     * Maximum number of photos, added as a LIMIT clause to the photo query's sort order.
     */
    int limit = 10;

    public SocialUserListFragment() {
        socialObjects = new HashMap<>();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The gathering id picks the provider URI for all three queries, so it must be set before
        // the loaders below are created.
        gathering = ((Application) getActivity().getApplication()).getActiveGathering();

        if ((getArguments() != null) && getArguments().containsKey("userId"))
            userId = getArguments().getLong("userId");
        if ((getArguments() != null) && getArguments().containsKey("userKind"))
            userKind = getArguments().getString("userKind");

        // The network fetch runs only on first creation; after a configuration change, initLoader
        // reuses the existing loaders by id and they still hold the data.
        if (savedInstanceState == null) fetchData();

        // Ids 10, 20 and 30 keep the three loaders apart, and each callback object handles one
        // cursor. The adapter these callbacks use is created in onCreateView, which the fragment
        // lifecycle runs before onActivityCreated.
        getLoaderManager().initLoader(10, getArguments(), new SocialObjectLoader());
        getLoaderManager().initLoader(20, getArguments(), new MediaObjectLoader());
        getLoaderManager().initLoader(30, getArguments(), new CommentsLoader());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.social_recycler_view, container, false);

        SocialAdapter.RecyclerViewClickListener listener = (view, position) ->
                onClick(view, position);
        adapter = new SocialUserListAdapter(listener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        RecyclerView recyclerView = (RecyclerView) root.findViewById(R.id.social_recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation()));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        return root;
    }

    private void fetchData() {
        // The host must be the app's Activity subclass because of this cast.
        FetchResource fetch = new FetchResource((Activity) getActivity(), userKind);
        fetch.new FetchUserSocialObjects(userId).execute();
    }

    /**
     * Maps the tapped row back to its cached SocialObject. Only rows of kind "photo" open a
     * screen, passing the entity id as photo_id along with the feature id. Other kinds leave
     * intent null, so the tap does nothing.
     */
    private void onClick(View view, int position) {
        Cursor cursor = adapter.getCursor(position);
        SocialObject socialObject = null;

        if (cursor != null) {
            // Goes through getSocialObject, so a tap reuses the cached row instead of rescanning
            // the media and comment cursors.
            socialObject = adapter.getSocialObject(cursor);
        }

        // A holder reports NO_POSITION when it is no longer bound to a row.
        if ((socialObject != null) && (position != RecyclerView.NO_POSITION)) {
            Context context = getContext();
            Intent intent = null;
            switch (socialObject.kind) {
                case "photo":
                    intent = new Intent(context, PhotoActivity.class);
                    intent.putExtra("photo_id", socialObject.entityId);
                    intent.putExtra("feature_id", socialObject.featureId);
                    break;
            }
            if (intent != null) context.startActivity(intent);
        }
    }

    /**
     * Loads the approved photos written by this user, newest first and at most limit rows; its
     * cursor is the one the adapter binds.
     */
    private class SocialObjectLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = "approved = ? AND kind = ? AND author_id = ? AND author_kind = ?";
            String[] selectionArgs = {"1", "photo", String.valueOf(userId), userKind};
            // With limit 10 the sort order becomes "created_at DESC LIMIT 10"; the limit is
            // carried in the sort argument because the CursorLoader constructor has no limit
            // parameter.
            String sortOrderAndLimit = String.format("created_at DESC LIMIT %s", limit);

            // The liked subquery yields this object's id when a like row with the same id and kind
            // has no removed_at, and NULL otherwise. SocialObject treats the row as liked when
            // this value is above zero.
            String[] fields = new String[] {
                    "*",
                    "(SELECT entity_id FROM likes WHERE likes.removed_at IS NULL AND " +
                    "likes.entity_id = social_objects._id AND likes.kind = social_objects.kind " +
                    "LIMIT 1) AS liked"
            };

            Uri uri = SocialObjectProvider.getContentUri(gathering.getId());
            return new CursorLoader(getContext(), uri, fields, selection, selectionArgs, sortOrderAndLimit);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Cached objects are keyed by position in the old cursor, so they are dropped before
            // the new cursor replaces it.
            socialObjects.clear();
            socialObjectsCursor = cursor;
            adapter.swapCursor(socialObjectsCursor);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            adapter.swapCursor(null);
        }
    }

    private class MediaObjectLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Every media row in the gathering is loaded without a filter;
            // SocialObject.attachMedia matches rows to photos later.
            Uri uri = MediaObjectProvider.getContentUri(gathering.getId());
            return new CursorLoader(getContext(), uri,
                    new String[] {"*"}, null, null,
                    "social_object_id DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // Rows built before the media arrived are rebuilt with them.
            socialObjects.clear();
            mediaObjectsCursor = cursor;
            // No cursor is swapped here; notifyDataSetChanged only forces rebinding, which
            // rebuilds each row with the media now available.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // do nothing
        }
    }

    private class CommentsLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            String selection = "approved = ? AND kind = ? AND author_id = ? AND author_kind = ?";
            // Uses the same author filter as the photo query but for kind "comment" and with no
            // limit, so attachComments can scan every comment this user wrote.
            String[] selectionArgs = {"1", "comment", String.valueOf(userId), userKind};

            // The constant liked column gives comment rows the liked column that the SocialObject
            // constructor reads.
            String[] fields = new String[] {
                    "*",
                    "0 AS liked"
            };

            Uri uri = SocialObjectProvider.getContentUri(gathering.getId());
            return new CursorLoader(getContext(), uri,
                    fields, selection, selectionArgs, "created_at DESC");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            socialObjects.clear();
            commentsCursor = cursor;
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            // do nothing
        }
    }

    /**
     * Adapter whose only override turns rows into SocialObjects: cached per position, with media
     * and comments attached and likes hidden.
     */
    private class SocialUserListAdapter extends SocialAdapter {

        SocialUserListAdapter(SocialAdapter.RecyclerViewClickListener listener) {
            super(listener);
        }

        @Override
        public SocialObject getSocialObject(Cursor cursor) {
            // The caller's cursor already sits on the row; its position is the cache key, and
            // moveToPosition below keeps the cursor there while the row is read.
            int position = cursor.getPosition();
            SocialObject socialObject;

            if (socialObjects.containsKey(position)) {
                socialObject = socialObjects.get(position);
            } else {
                cursor.moveToPosition(position);
                socialObject = new SocialObject(cursor);
                // The media and comment cursors are null until their loaders finish. A row built
                // before then lacks them and is rebuilt later, because each of those results
                // clears the cache.
                if (mediaObjectsCursor != null) {
                    socialObject.attachMedia(mediaObjectsCursor);
                }
                if (commentsCursor != null) {
                    socialObject.attachComments(commentsCursor);
                }
                // Likes are turned off for every row of this list, which makes
                // SocialViewHolder.populateLikes hide the like controls.
                socialObject.allowLikes = false;
                socialObjects.put(position, socialObject);
            }

            return socialObject;
        }
    }
}
