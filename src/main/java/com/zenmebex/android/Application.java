/*
 * Application object created before any screen. onCreate reads the bundled JSON configuration
 * asset into an AppConfiguration, picks the active gathering and opens the visitor's stored
 * identification. Screens reach all three through the getters, so the values are set once here and
 * only read afterwards.
 */
package com.zenmebex.android;

import com.zenmebex.android.data.Identification;
import com.zenmebex.android.data.configuration.AppConfiguration;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads the bundled app configuration at start and keeps the active gathering and the visitor's
 * identification.
 */
public class Application extends android.app.Application {
    static final String CONFIGURATION_ASSET = "app_configuration.json";

    AppConfiguration appConfiguration;
    Gathering activeGathering;
    Identification identification;

    @Override
    public void onCreate() {
        super.onCreate();

        try (InputStream input = getAssets().open(CONFIGURATION_ASSET)) {
            // The buffer is sized from available(). The loop keeps reading because one read may
            // return fewer bytes than were asked for.
            byte[] bytes = new byte[input.available()];
            int read = 0;
            while (read < bytes.length) {
                read += input.read(bytes, read, bytes.length - read);
            }
            appConfiguration = new AppConfiguration(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            Log.printStackTrace(e);
            // A missing or malformed asset stops the app at start, rather than leaving
            // appConfiguration null for the screens that read it.
            throw new IllegalStateException("Unreadable configuration " + CONFIGURATION_ASSET, e);
        }
        // The first gathering of the configuration is the active one.
        activeGathering = appConfiguration.getGatherings().isEmpty() ? null : appConfiguration.getGatherings().get(0);
        // Identification only opens its preferences here; reading and writing happen later through
        // getIdentification.
        identification = new Identification(this);
    }

    public AppConfiguration getAppConfiguration() {
        return appConfiguration;
    }

    public Gathering getActiveGathering() {
        return activeGathering;
    }

    public Identification getIdentification() {
        return identification;
    }
}
