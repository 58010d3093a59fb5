/*
 * Photo grid over the local social-object store. onCreate starts a network fetch for the requested
 * feature ids and a cursor loader over the provider, and the loader's results feed GridAdapter,
 * which turns each row into a tappable image cell. The fetch and the loader run independently, and
 * new rows written by the fetch reach the grid through the loader. featureIds must be set before
 * initLoader, because onCreateLoader builds its query from it.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.RecyclerViewCursorAdapter;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.widget.WebImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The approved photos of the "featureIds" extra in a grid, newest first. A tap opens the photo.
 * The "com.zenmebex.android.FRAGMENT_INDEX" extra names the grid, the only view this screen has.
 */
public class ImageActivity extends FeatureActivity implements LoaderManager.LoaderCallbacks<Cursor> {
  private String[] featureIds;
  private final GridAdapter adapter = new GridAdapter();

  public ImageActivity() {
    super("activity_feed", true);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.social_recycler_view);
    // Read before initLoader below, since onCreateLoader uses both the ids and their count.
    featureIds = getIntent().getStringArrayExtra("featureIds");

    RecyclerView grid = (RecyclerView) findViewById(R.id.social_recycler_view);
    // Three cells per row.
    grid.setLayoutManager(new GridLayoutManager(this, 3));
    grid.setAdapter(adapter);

    // The store may not hold these photos yet; the loader reloads when they arrive.
    if (savedInstanceState == null) {
      // Fetches the newest page of 40 objects (a null start date) of the given features. It is
      // skipped after recreation, when the loader alone restores the grid.
      new FetchResource(this, featureType).new FetchSocialObjects(null, 40, featureIds).execute();
    }
    // Loader id 10 names this loader within the activity. After recreation initLoader reconnects
    // to the existing loader instead of starting a new query.
    getSupportLoaderManager().initLoader(10, null, this);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Arguments follow placeholder order: the approved flag, the kind, then one per feature id.
    // For featureIds {"4","9"} the clause ends "feature_id IN (?,?)" and the arguments are
    // {"1","photo","4","9"}.
    List<String> selectionArgs = new ArrayList<>();
    selectionArgs.add("1");
    selectionArgs.add("photo");
    Collections.addAll(selectionArgs, featureIds);
    String where = "approved = ? AND kind = ? AND feature_id IN ("
        + TextUtils.join(",", Collections.nCopies(featureIds.length, "?")) + ")";
    // The subquery takes one media row's small image URL per social object, so each photo yields
    // one cell. The adapter reads columns by index: 0 is the id, 1 the feature id, 2 the URL.
    String[] projection = {"_id", "feature_id",
        "(SELECT small_image_url FROM media_objects WHERE media_objects.social_object_id = social_objects._id LIMIT 1) AS small_image_url"};
    return new CursorLoader(this, SocialObjectProvider.getContentUri(getActiveGathering().getId()),
        projection, where, selectionArgs.toArray(new String[0]), "created_at DESC");
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    // Each finished load replaces the adapter's rows and redraws the grid.
    adapter.swapCursor(cursor);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Drops the reference before the loader closes the cursor, so the adapter never reads a closed
    // one.
    adapter.swapCursor(null);
  }

  private class GridAdapter extends RecyclerViewCursorAdapter {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Cells are built in code: the width fills the column, the height comes from the
      // feed_grid_cell dimension, and centre crop fills the cell.
      WebImageView image = new WebImageView(parent.getContext());
      image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
          getResources().getDimensionPixelSize(R.dimen.feed_grid_cell)));
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // Anonymous subclass, because RecyclerView.ViewHolder is abstract.
      RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(image) {};
      image.setOnClickListener(view -> {
        Cursor cursor = getCursor();
        // The position is read at click time, since the cell may have been rebound to another row.
        // moveToPosition returns false for NO_POSITION (-1) when the item is gone.
        if (cursor.moveToPosition(holder.getAdapterPosition())) {
          Intent intent = new Intent(ImageActivity.this, PhotoActivity.class);
          // PhotoActivity reads column 0, the social object id, as "photo_id" and column 1 as
          // "feature_id".
          intent.putExtra("photo_id", cursor.getLong(0));
          intent.putExtra("feature_id", cursor.getLong(1));
          startActivity(intent);
        }
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      Cursor cursor = getCursor();
      // Moves the shared cursor to the row first, because the cursor overload reads whatever row
      // the cursor is on.
      cursor.moveToPosition(position);
      onBindViewHolder(holder, cursor);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
      ((WebImageView) holder.itemView).setImageURL(cursor.getString(2));
    }
  }
}
