package com.zenmebex.android.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenmebex.android.R;
import com.zenmebex.android.activities.SocialListActivity;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.SocialFeature;
import com.zenmebex.android.fragments.SocialPanelListFragment;

/**
 * The newest approved objects of the activity feed, through SocialPanelListFragment, and a "See
 * all" button into the feed screen.
 */
public class PanelActivityFeedView extends PanelView {
    /**
     * One tag for the panel's fragment, so a reload replaces the previous one.
     */
    static final String FRAGMENT_TAG = "home_activity_feed";

    public PanelActivityFeedView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        SocialFeature feature = (SocialFeature) activity().getActiveGathering().getConfiguration().getFeatures().get("activity_feed");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(context);
        container.setId(ViewCompat.generateViewId());
        layout.addView(container);
        LinearLayout row = row();
        row.addView(button(context.getString(R.string.home_see_all), view -> {
            Intent intent = new Intent(context, SocialListActivity.class);
            intent.putExtra("feature_id", feature.getId());
            context.startActivity(intent);
        }));
        layout.addView(row);
        // Added before the fragment, whose container must be in the activity's views.
        add(parent, layout, true);

        Bundle args = new Bundle();
        args.putStringArray("featureIds", feature.featureIds());
        args.putInt("limit", panel.content.optInt("limit", 10));
        args.putBoolean("allowLiking", feature.allowLiking());
        Fragment fragment = new SocialPanelListFragment();
        fragment.setArguments(args);

        // The previous panel's container is gone after a reload, so its fragment is removed rather
        // than replaced in place. commitNow keeps the tag lookup current for the next reload.
        FragmentManager manager = activity().getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment previous = manager.findFragmentByTag(FRAGMENT_TAG);
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(container.getId(), fragment, FRAGMENT_TAG).commitNow();
    }
}
