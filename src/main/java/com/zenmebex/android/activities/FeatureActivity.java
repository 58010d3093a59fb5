package com.zenmebex.android.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.configuration.Feature;

/**
 * A screen for one feature of the active gathering: the one named by a "feature_id" extra, else
 * the gathering's feature of featureType.
 */
public class FeatureActivity extends Activity {
    protected String featureType;
    /**
     * Whether the action bar shows the up button, which closes the screen.
     */
    protected boolean showsUp;

    public FeatureActivity(String featureType, boolean showsUp) {
        this.featureType = featureType;
        this.showsUp = showsUp;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDesignCustomizations();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(showsUp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (showsUp && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Feature getFeature() {
        if (getIntent().hasExtra("feature_id")) {
            return getActiveGathering().getConfiguration().getFeatures().get(getIntent().getLongExtra("feature_id", 0));
        }
        return getActiveGathering().getConfiguration().getFeatures().get(featureType);
    }

    public <T extends Feature> T getFeature(Class<T> featureClass) {
        return featureClass.cast(getFeature());
    }
}
