/*
 * Base screen that reaches shared app state through the Application subclass: the loaded
 * configuration, the active gathering and its design. Design lookups fall back from the
 * gathering's design to the app-wide one, and applyDesignCustomizations paints the action bar from
 * whichever design wins.
 */
package com.zenmebex.android;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.AppDesign;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.data.configuration.HomeFeature;

/**
 * Base of the app's screens: reaches the application, its configuration and the active design.
 */
public class Activity extends AppCompatActivity {

    public Application getGDApplication() {
        // The cast throws ClassCastException unless the running application object is this
        // package's Application class.
        return (Application) getApplication();
    }

    public AppConfiguration getAppConfiguration() {
        return getGDApplication().getAppConfiguration();
    }

    public Gathering getActiveGathering() {
        return getGDApplication().getActiveGathering();
    }

    public AppDesign getAppDesign() {
        return getAppConfiguration().getDesign();
    }

    /**
     * The active gathering's design, else the app's.
     */
    public AppDesign getGatheringDesign() {
        Gathering gathering = getActiveGathering();
        // Either case falls back to the app design: no active gathering, because the configuration
        // listed none, or a gathering without its own design.
        if (gathering != null && gathering.getDesign() != null) {
            return gathering.getDesign();
        }
        return getAppDesign();
    }

    public HomeFeature getHomeFeature() {
        // A feature of another class stored under "home" makes the cast throw ClassCastException.
        return (HomeFeature) getActiveGathering().getConfiguration().getFeatures().get("home");
    }

    /**
     * Gives the action bar the design's "toolbar" colour.
     */
    protected void applyDesignCustomizations() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, and the colour is
        // then skipped.
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getGatheringDesign().getColors().getDrawable("toolbar"));
        }
    }
}
