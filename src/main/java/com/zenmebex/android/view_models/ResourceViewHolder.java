/*
 * Binds resource rows by putting the row's feature label and icon in the author header and showing
 * the title as body text. Every other part of the row comes from SocialViewHolder.populateView.
 */
package com.zenmebex.android.view_models;

import android.graphics.PorterDuff;
import android.view.View;

import com.zenmebex.android.Application;
import com.zenmebex.android.data.SocialAdapter;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Feature;
import com.zenmebex.android.data.configuration.Gathering;

public class ResourceViewHolder extends SocialViewHolder {

    public ResourceViewHolder(View view, SocialAdapter.RecyclerViewClickListener listener) {
        super(view, listener);
    }

    @Override
    public void populateHeaderView(SocialObject socialObject) {
        int color = colorMap.getColor(ColorMap.TextColor.SECONDARY);
        long featureId = socialObject.featureId;

        Gathering gathering = ((Application) context.getApplicationContext()).getActiveGathering();
        // The feature is looked up by this row's featureId in the active gathering's
        // configuration.
        Feature feature = gathering.getConfiguration().getFeatures().get(featureId);

        authorNameView.setText(feature.getLabel());
        authorImageView.setImageResource(feature.getIconDrawableId(context));
        // The feature icon is tinted with the secondary text color so it matches the header text.
        authorImageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        authorImageView.setVisibility(View.VISIBLE);

        if (socialObject.createdAt != null) {
            createdAtView.setText(socialObject.createdAt);
        }
    }

    @Override
    public void populateBodyText(SocialObject socialObject) {
        // A row without a title hides the text view; the text field is never shown here.
        if (socialObject.title != null) {
            textView.setText(socialObject.title);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
