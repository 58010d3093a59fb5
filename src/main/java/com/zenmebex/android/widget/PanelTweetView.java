/*
 * Adds an empty vertical list at once and fills it later. LoadTweets runs on the thread pool, GETs
 * the gathering's "/tweets" URL, sorts the objects newest first and keeps the first "limit"
 * (default 10). onPostExecute then adds one primary-coloured line per tweet, written as "author:
 * text".
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The newest tweets from the server, at most the panel's "limit". A failed request shows none.
 */
public class PanelTweetView extends PanelView {
    private final LinearLayout tweetsView;

    public PanelTweetView(Context context, PhonePanel panel, ViewGroup parent, ColorMap colors) {
        super(context, panel, colors);
        tweetsView = new LinearLayout(context);
        tweetsView.setOrientation(LinearLayout.VERTICAL);
        add(parent, tweetsView, true);
        new LoadTweets(FetchResource.gatheringUrl(activity()) + "/tweets", panel.content.optInt("limit", 10))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class LoadTweets extends AsyncTask<Void, Void, List<JSONObject>> {
        final String url;
        final int limit;

        LoadTweets(String url, int limit) {
            this.url = url;
            this.limit = limit;
        }

        @Override
        protected List<JSONObject> doInBackground(Void... voids) {
            List<JSONObject> tweets = new ArrayList<>();
            try {
                // An IOException or JSONException is logged and the list keeps whatever was read
                // so far. If item four fails to parse, items one to three are still sorted and
                // shown.
                JSONArray array = FetchResource.request("GET", url, null).getJSONArray("tweets");
                for (int i = 0; i < array.length(); i++) {
                    tweets.add(array.getJSONObject(i));
                }
            } catch (IOException | JSONException e) {
                Log.printStackTrace(e);
            }
            // Server dates sort as text, so the newest come first.
            Collections.sort(tweets, (a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
            // Bounded by min: limit 3 with 7 tweets keeps the first three, fewer tweets than the
            // limit keeps them all, and an empty list stays empty.
            return tweets.subList(0, Math.min(limit, tweets.size()));
        }

        @Override
        protected void onPostExecute(List<JSONObject> tweets) {
            for (JSONObject tweet : tweets) {
                tweetsView.addView(text(tweet.optString("author") + ": " + tweet.optString("text"), ColorMap.TextColor.PRIMARY));
            }
        }
    }
}
