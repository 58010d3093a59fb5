package com.zenmebex.android.activities;

import android.os.Bundle;

import com.zenmebex.android.Activity;

/**
 * Base of the home screen. Each screen names its note's path and title.
 */
public abstract class SlidingMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDesignCustomizations();
    }

    public abstract String getNotePath();

    public abstract String getNoteTitle();
}
