/*
 * Lists one social object and the approved objects attached to it in a RecyclerView, and opens the
 * author's profile or a video player when a row is tapped. Two loaders feed it: the social-object
 * loader supplies the adapter's cursor, while the media loader's cursor is kept in a field and
 * attached to each SocialObject when it is first built. Built objects are cached by cursor
 * position, and each loader clears that cache when its data arrives, so rows are rebuilt from the
 * current pair of cursors. onCreateView creates the adapter before onActivityCreated starts the
 * loaders, which read entityId and gathering.
 */
package com.zenmebex.android.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.activities.AttendeeActivity;
import com.zenmebex.android.activities.MemberActivity;
import com.zenmebex.android.activities.PhotoVideoActivity;
import com.zenmebex.android.activities.SpeakerActivity;
import com.zenmebex.android.data.SocialAdapter;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.view_models.SocialObject;

import java.util.HashMap;

public class SocialFeatureFragment extends Fragment
{
    /**
     * Stays null when the arguments lack "entityId"; both loader queries use it as their filter
     * value.
     */
    Long entityId;
    Long featureId;
    Gathering gathering;
    SocialFeatureAdapter adapter;
    Cursor socialObjectsCursor;
    Cursor mediaObjectsCursor;
    @SuppressLint("UseSparseArrays")
    HashMap<Integer, SocialObject> socialObjects = new HashMap<>();
    /**
     * Copied onto each SocialObject as it is built; an "allowLiking" argument overrides this
     * default.
     */
    boolean allowLiking = true;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("entityId")) {
            entityId = getArguments().getLong("entityId");
        }
        if (getArguments() != null && getArguments().containsKey("featureId")) {
            featureId = getArguments().getLong("featureId");
        }
        if (getArguments() != null && getArguments().containsKey("allowLiking")) {
            allowLiking = getArguments().getBoolean("allowLiking");
        }
        // Must be set before initLoader, because both onCreateLoader methods read
        // gathering.getId().
        gathering = ((Application) getActivity().getApplication()).getActiveGathering();
        // Ids 10 and 20 keep the two loaders apart; when the fragment is re-created, initLoader
        // reuses a loader that already exists and redelivers its last cursor.
        getLoaderManager().initLoader(10, getArguments(), new SocialObjectLoader());
        getLoaderManager().initLoader(20, getArguments(), new MediaObjectLoader());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.social_recycler_view, container, false);

        SocialAdapter.RecyclerViewClickListener listener = this::onClick;

        adapter = new SocialFeatureAdapter(listener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.social_recycler_view);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), linearLayoutManager.getOrientation()));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void onClick(View view, int position)
    {

        // A null cursor or a null object means there is nothing to open, so the tap is ignored.
        Cursor cursor = adapter.getCursor(position);
        SocialObject socialObject = null;
        if (cursor != null) {
            socialObject = adapter.getSocialObject(cursor);
        }

        if (socialObject == null) {
            return;
        }

        Intent intent = null;
        Context context = getContext();

        if (position == RecyclerView.NO_POSITION) { return; }

        // A null authorKind becomes "none", which matches no case, so no activity starts.
        String kind = "none";
        if (socialObject.authorKind != null) {
            kind = socialObject.authorKind;
        }

        // Posts with a video open the player instead of the author's profile
        if (socialObject.mediaObjects.size() > 0 && socialObject.mediaObjects.get(0).videoUrl != null) {
            kind = "video";
        }

        // Each author kind passes authorId under its own extra key; any unlisted kind leaves
        // intent null.
        switch (kind) {
            case "speakers":
                intent = new Intent(context, SpeakerActivity.class);
                intent.putExtra("speaker_id", socialObject.authorId);
                break;
            case "members":
                intent = new Intent(context, MemberActivity.class);
                intent.putExtra("member_id", socialObject.authorId);
                break;
            case "attendees":
                intent = new Intent(context, AttendeeActivity.class);
                intent.putExtra("attendee_id", socialObject.authorId);
                break;
            case "video":
                intent = new Intent(context, PhotoVideoActivity.class);
                intent.putExtra("video_url", socialObject.mediaObjects.get(0).videoUrl);
                break;
            default:
                break;
        }

        if (intent != null) {
            context.startActivity(intent);
        }
    }

    private class SocialFeatureAdapter extends SocialAdapter {
        protected SocialFeatureAdapter(RecyclerViewClickListener listener)
        {
            super(listener);
        }

        @Override
        public SocialObject getSocialObject(Cursor cursor)
        {
            // The cursor's current position is both the row index and the cache key.
            int position = cursor.getPosition();
            SocialObject socialObject;
            // Media are attached when an object is built. A new media cursor clears the cache.
            if (socialObjects.containsKey(position)) {
                socialObject = socialObjects.get(position);
            } else {
                socialObject = new SocialObject(cursor);
                if (mediaObjectsCursor != null) {
                    socialObject.attachMedia(mediaObjectsCursor);
                }
                socialObject.allowLikes = allowLiking;
                socialObjects.put(position, socialObject);
            }
            return socialObject;
        }
    }


    private class SocialObjectLoader implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Matches the entity itself and every approved row whose resource_id points at it; for
            // example, entityId 42 gives the params "1", "42", "42".
            String query = "approved = ? AND (_id = ? OR resource_id = ?)";
            String[] queryParams = {"1", String.valueOf(entityId), String.valueOf(entityId)};

            // The LIKED fragment adds a liked column next to "*"; rows sort by resource_id, then
            // newest first.
            return new CursorLoader(getContext(), SocialObjectProvider.getContentUri(gathering.getId()),
                    new String[]{ "*", SocialObjectProvider.Columns.LIKED }, query, queryParams, "resource_id, created_at DESC");
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor result)
        {
            // Cleared before the swap so objects cached from the old cursor's positions are not
            // reused for new rows.
            socialObjects.clear();
            socialObjectsCursor = result;
            adapter.swapCursor(socialObjectsCursor);
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
        {
            // Detaches the cursor from the adapter; the cache and the socialObjectsCursor field
            // keep their old values.
            adapter.swapCursor(null);
        }
    }

    private class MediaObjectLoader implements LoaderManager.LoaderCallbacks<Cursor>
    {

        @Override
        public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Only media whose social_object_id equals entityId are loaded.
            return new CursorLoader(getContext(), MediaObjectProvider.getContentUri(gathering.getId()),
                    new String[]{ "*" }, "social_object_id = ?", new String[]{String.valueOf(entityId)}, "social_object_id DESC");
        }

        @Override
        public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor result)
        {
            // Rows built before the media arrived are rebuilt with them.
            socialObjects.clear();
            mediaObjectsCursor = result;
            // Rebinds the rows so getSocialObject rebuilds each one and attaches this cursor's
            // media.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader)
        {
        }
    }
}
