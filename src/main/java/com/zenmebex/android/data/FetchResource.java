/*
 * Network side of the social feed. The two AsyncTasks build a URL under the active gathering and
 * hand it to fetch. fetch calls request for the JSON answer, then storeSocialObjects to
 * bulk-insert its rows into the social and media object providers. request and storeSocialObjects
 * are static, so the compose screen reuses them for its POST. The tasks return nothing, and
 * screens see results through loaders on the providers.
 */
package com.zenmebex.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zenmebex.android.Activity;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;
import com.zenmebex.android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Fetches the active gathering's social objects from the server into the local providers; the
 * lists see them through their loaders. A failed fetch leaves the store as it was.
 */
public class FetchResource {
    /**
     * The server URL and active gathering id are read from this activity when a task runs, not
     * when it is built.
     */
    final Activity activity;
    // The feature type for FetchSocialObjects, the author kind (speakers, members, attendees) for
    // FetchUserSocialObjects.
    final String type;

    public FetchResource(Activity activity, String type) {
        this.activity = activity;
        this.type = type;
    }

    /**
     * A page of non-comment objects older than startDate (null: the newest), of the given feature
     * ids (null: all), with their comments and media.
     */
    public class FetchSocialObjects extends AsyncTask<Void, Void, Void> {
        final String startDate;
        final int limit;
        final String[] ids;

        /**
         * limit is the page size; the photo grid asks for 40 with no start date, which is the
         * newest page.
         */
        public FetchSocialObjects(String startDate, int limit, String[] ids) {
            this.startDate = startDate;
            this.limit = limit;
            this.ids = ids;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Example: gathering 7, limit 40 and ids {"4","9"} give
            // <server>/gatherings/7/social_objects?limit=40&feature_ids=4,9.
            String url = gatheringUrl(activity) + "/social_objects?limit=" + limit;
            if (startDate != null) {
                // URL-encoded so any reserved characters in the date survive the query string.
                url += "&start_date=" + URLEncoder.encode(startDate, StandardCharsets.UTF_8);
            }
            if (ids != null) {
                // The ids are joined with commas and are not encoded.
                url += "&feature_ids=" + TextUtils.join(",", ids);
            }
            fetch(url);
            return null;
        }
    }

    /**
     * Everything posted by one author of the kind given as type.
     */
    public class FetchUserSocialObjects extends AsyncTask<Void, Void, Void> {
        final long userId;

        public FetchUserSocialObjects(long userId) {
            this.userId = userId;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // For type "speakers" and userId 3 this requests <gathering
            // url>/speakers/3/social_objects.
            fetch(gatheringUrl(activity) + "/" + type + "/" + userId + "/social_objects");
            return null;
        }
    }

    void fetch(String url) {
        try {
            // The gathering id is also read at fetch time, so rows land in the store of whichever
            // gathering is active now.
            storeSocialObjects(activity, activity.getActiveGathering().getId(), request("GET", url, null));
        } catch (IOException | JSONException e) {
            Log.printStackTrace(e);
        }
    }

    public static String gatheringUrl(Activity activity) {
        // Base of every social URL: the configuration's server URL plus /gatherings/<id>.
        return activity.getAppConfiguration().getServerUrl() + "/gatherings/" + activity.getActiveGathering().getId();
    }

    /**
     * Sends body (if any) as JSON and reads the JSON answer. Throws on a non-2xx status.
     */
    public static JSONObject request(String method, String url, JSONObject body) throws IOException {
        // openConnection does not connect yet. The method and headers must be set before the body
        // is written or the status is read.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Writing the body sends the request. The try-with-resources block closes the
                // stream before the status is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any status outside 200..299, such as 404 or 500, becomes an IOException carrying the
            // method, URL and status, so callers treat it like a network failure.
            if (status < 200 || status > 299) {
                throw new IOException(method + " " + url + " answered " + status);
            }
            String text = read(connection.getInputStream());
            // An empty body becomes an empty object, for which storeSocialObjects inserts nothing.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type for both transport and parsing
            // errors.
            throw new IOException("Unreadable answer from " + url, e);
        } finally {
            // disconnect runs on every path, including the ones that throw.
            connection.disconnect();
        }
    }

    /**
     * Bulk-inserts the answer's "social_objects" and "media_objects" (rows named by column).
     */
    public static void storeSocialObjects(Context context, long gatheringId, JSONObject response) throws JSONException {
        // optJSONArray returns null for a missing key, and insert treats that as no rows. Social
        // rows are inserted before media rows.
        insert(context, SocialObjectProvider.getContentUri(gatheringId), response.optJSONArray("social_objects"));
        insert(context, MediaObjectProvider.getContentUri(gatheringId), response.optJSONArray("media_objects"));
    }

    private static void insert(Context context, Uri uri, JSONArray rows) throws JSONException {
        // Nothing reaches the resolver for an absent or empty array.
        if (rows == null || rows.length() == 0) {
            return;
        }
        ContentValues[] valuesArray = new ContentValues[rows.length()];
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            // Each JSON key becomes a column of the same name, so the server's field names must
            // match the provider's columns.
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = row.get(key);
                // JSONObject.NULL is a sentinel object, so it is compared by identity and stored
                // as SQL NULL.
                if (value == JSONObject.NULL) {
                    values.putNull(key);
                } else if (value instanceof Integer || value instanceof Long) {
                    values.put(key, ((Number) value).longValue());
                } else if (value instanceof Number) {
                    values.put(key, ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    values.put(key, (Boolean) value);
                } else {
                    // Strings are stored as they are, and nested objects or arrays are stored as
                    // their JSON text.
                    values.put(key, value.toString());
                }
            }
            valuesArray[i] = values;
        }
        // One bulkInsert per array hands all the rows to the provider in a single call.
        context.getContentResolver().bulkInsert(uri, valuesArray);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at the end of the stream, appending each chunk of up to 8192
        // bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded only after all bytes are in, so a multi-byte UTF-8 character split across two
        // chunks stays intact.
        return out.toString("UTF-8");
    }
}
