/*
 * Adapts a cursor of social items to a RecyclerView list that may start with one extra header row.
 * When displayHeader is set, every list position after the header is shifted down by one before
 * the shared cursor is moved, so position 0 is the header and position n is cursor row n-1. Each
 * position is turned into a kind string, then into a layout resource id, and that id is the view
 * type that onCreateViewHolder inflates. Subclasses supply getSocialObject to read the current
 * cursor row into a SocialObject.
 */
package com.zenmebex.android.data;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenmebex.android.R;
import com.zenmebex.android.view_models.ResourceViewHolder;
import com.zenmebex.android.view_models.SocialHeaderViewHolder;
import com.zenmebex.android.view_models.SocialObject;
import com.zenmebex.android.view_models.SocialViewHolder;

abstract public class SocialAdapter extends RecyclerViewCursorAdapter {
    public interface RecyclerViewClickListener
    {
        void onClick(View view, int position);
    }

    private RecyclerViewClickListener listener;
    public boolean displayHeader = false;

    protected SocialAdapter(RecyclerViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * The view type is itself a layout id from getItemViewType, so it is inflated directly and
     * then only decides which holder wraps the view.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(viewType, parent, false);

        if (viewType == R.layout.social_recycler_header_view) {
            return new SocialHeaderViewHolder(view, listener);
        } else if (viewType == R.layout.resource_list_item) {
            return new ResourceViewHolder(view, listener);
        } else {
            return new SocialViewHolder(view, listener);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder leadHolder, int position) {
        // For the header position getCursor gives null, so the Cursor overload leaves the header
        // holder unpopulated.
        onBindViewHolder(leadHolder, getCursor(position));
    }

    @Override
    public void onBindViewHolder (RecyclerView.ViewHolder leadHolder, Cursor cursor) {
        if (cursor != null) {
            SocialObject item = getSocialObject(cursor);
            SocialViewHolder holder = (SocialViewHolder) leadHolder;
            holder.populateView(item);
        }
    }

    /**
     * Moves the adapter's single cursor and returns it, so callers must read the row before
     * another position is requested. For example, with the header shown, position 3 moves to row
     * 2; with it hidden, position 3 moves to row 3.
     */
    public Cursor getCursor(int position) {
        Cursor cursor = super.getCursor();
        if (displayHeader && position <= 0) {
            return null;
        } else if (cursor != null && position <= cursor.getCount()) {
            if (displayHeader && position > 0) {
                cursor.moveToPosition(position - 1);
            } else {
                cursor.moveToPosition(position);
            }
            return cursor;
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // The header takes one extra slot, so 5 cursor rows give a count of 6.
        return displayHeader ? count + 1 : count;
    }

    /**
     * Yields "header" for position 0 when the header is shown, the row's own kind otherwise, and
     * "unknown" when there is no cursor or no SocialObject.
     */
    public String getItemKind(int position) {
        Cursor cursor = getCursor(position);
        String kind = "unknown";

        if (displayHeader && position == 0) {
            kind = "header";
        } else if (cursor != null) {
            SocialObject socialObject = getSocialObject(cursor);
            if (socialObject != null) {
                kind = socialObject.kind;
            }
        }

        return kind;
    }

    @Override
    public int getItemViewType(int position) {
        String kind = getItemKind(position);

        // Unrecognised kinds, including "unknown", fall through to the post layout.
        switch(kind) {
            case "header":
                return R.layout.social_recycler_header_view;
            case "photo":
                return R.layout.photo_list_item;
            case "comment":
                return R.layout.comment_list_item;
            case "post":
                return R.layout.post_list_item;
            case "exhibitor":
            case "video":
            case "speaker":
            case "news_story":
            case "event":
                return R.layout.resource_list_item;
            default:
                return R.layout.post_list_item;
        }
    }

    abstract public SocialObject getSocialObject(Cursor cursor);
}
