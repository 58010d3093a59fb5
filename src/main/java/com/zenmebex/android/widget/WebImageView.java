/*
 * setImageURL stores the URL, clears the current drawable and starts a LoadImage on the thread
 * pool. The task decodes the stream into a bitmap, then on the main thread shows it only when it
 * decoded and its URL still equals the field. Earlier tasks are not cancelled, only ignored.
 */
package com.zenmebex.android.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.zenmebex.android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An ImageView that loads its image from a URL off the main thread. A later URL wins over one
 * still loading.
 */
public class WebImageView extends android.support.v7.widget.AppCompatImageView {
    private String url;

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getImageURL() {
        return url;
    }

    public void setImageURL(String url) {
        this.url = url;
        setImageDrawable(null);
        if (url != null) {
            new LoadImage(url).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
        final String imageUrl;

        LoadImage(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            try (InputStream input = new URL(imageUrl).openStream()) {
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                Log.printStackTrace(e);
                // A failed download is logged and yields null, which onPostExecute skips, so the
                // view stays cleared.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Example: after setImageURL(a) then setImageURL(b), a bitmap for a that arrives last
            // no longer matches url and is dropped.
            if (bitmap != null && imageUrl.equals(url)) {
                setImageBitmap(bitmap);
            }
        }
    }
}
