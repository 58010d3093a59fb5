/*
 * Holds a section header row: it finds the header views and sends taps to the adapter's click
 * listener along with the holder's current adapter position.
 */
package com.zenmebex.android.view_models;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.SocialAdapter;
import com.zenmebex.android.data.configuration.ColorMap;

public class SocialHeaderViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener {

    protected Context context;
    protected ColorMap colorMap;
    private SocialAdapter.RecyclerViewClickListener listener;

    public LinearLayout headerView;
    public TextView headerLabel;

    public SocialHeaderViewHolder(View view, SocialAdapter.RecyclerViewClickListener listener) {
        super(view);

        context = view.getContext();
        // Without a context the holder stays empty: no listener, color map or views are set, and
        // clicks are not registered.
        if (context == null) return;

        this.listener = listener;
        // The context must be the app's Activity subclass, which supplies the gathering's color
        // map.
        colorMap = ((Activity) context).getGatheringDesign().getColors();

        headerView = (LinearLayout) view.findViewById(R.id.header_view);
        headerLabel = (TextView) view.findViewById(R.id.header_label);

        view.setOnClickListener(this);
    }

    /**
     * Does nothing here; it is public and non-final, so a subclass can override it to fill the
     * header.
     */
    public void populateView() {}

    @Override
    public void onClick(View view) {
        listener.onClick(view, getAdapterPosition());
    }
}
