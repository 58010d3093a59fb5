/*
 * Visitor details kept in the private "identification" preferences. identify writes all three
 * values at once and the getters read them back. The email alone decides whether the visitor
 * counts as identified.
 */
package com.zenmebex.android.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The visitor's details, kept in the app's preferences. A visitor who gave them counts as
 * identified.
 */
public class Identification {
    private final SharedPreferences preferences;

    public Identification(Context context) {
        preferences = context.getSharedPreferences("identification", Context.MODE_PRIVATE);
    }

    public boolean isAuthenticated() {
        return getEmail() != null;
    }

    public void identify(String firstName, String lastName, String email) {
        preferences.edit()
                .putString("first_name", firstName)
                .putString("last_name", lastName)
                .putString("email", email)
                .apply();
    }

    public String getName() {
        // Missing names read as empty strings, so an unidentified visitor's name is a single
        // space.
        return preferences.getString("first_name", "") + " " + preferences.getString("last_name", "");
    }

    public String getEmail() {
        return preferences.getString("email", null);
    }
}
