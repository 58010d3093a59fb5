/*
 * Runs the compose screen end to end against the local test server. Each test identifies a visitor
 * and opens the screen for a feature, then feeds it a photo or video through a faked gallery
 * result and taps post. It then reads what landed in the gathering-7 providers and on the server.
 * pick answers the picker intent that the screen starts, and post waits for the screen to finish
 * and returns the stored post's media row. write puts bytes in the cache folder, and get downloads
 * them back from the server.
 */
package com.zenmebex.android.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.zenmebex.android.Application;
import com.zenmebex.android.R;
import com.zenmebex.android.TestSupport;
import com.zenmebex.android.data.providers.FileProvider;
import com.zenmebex.android.data.providers.MediaObjectProvider;
import com.zenmebex.android.data.providers.SocialObjectProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialComposeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    private SocialComposeActivity activity;

    @Before
    public void start() {
        // The server must be up before the activity exists, because the post goes to it and the
        // tests later download the uploaded files from it.
        TestSupport.startServer();
        ((Application) context).getIdentification().identify("Ada", "Lovelace", "ada@example.org");
        // setup() takes the activity through create, start and resume, so its buttons and views
        // are ready to click and read.
        activity = Robolectric.buildActivity(SocialComposeActivity.class,
                new Intent().putExtra("feature_id", 2L)).setup().get();
    }

    @Test
    public void postsAPhoto() throws Exception {
        // The picked file sits in the cache folder and is handed over as a file URI; a non-null
        // drawable shows the screen decoded it into a thumbnail.
        pick(activity.galleryButton, "image/*", write("hall.jpg", jpeg()));
        assertNotNull(activity.thumbnailView.getDrawable());

        ContentValues media = post("Photo from the hall");
        String imageUrl = media.getAsString("large_image_url");
        // The pattern fixes the host, folder and .jpg suffix but accepts any hex-and-dash name, so
        // it holds whatever name the upload gets.
        assertTrue(imageUrl, imageUrl.matches("http://127\\.0\\.0\\.1:18089/gathering-media/[-0-9a-f]+\\.jpg"));
        // Joins the first two downloaded bytes into one big-endian value; a JPEG starts with FF
        // D8. Masking with 0xFF turns the signed bytes into 0..255 before shifting, e.g. bytes -1
        // and -40 give 0xFF << 8 | 0xD8 = 0xFFD8.
        assertEquals(0xFFD8, (get(imageUrl)[0] & 0xFF) << 8 | get(imageUrl)[1] & 0xFF);
        // A photo post carries no video, so the media row's video URL stays null.
        assertNull(media.getAsString("video_url"));
    }

    @Test
    public void postsAVideoWithItsKeyframe() throws Exception {
        byte[] clip = "a small clip".getBytes();
        // As on a device, Pictures lies under external storage, where the FileProvider's root is.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Moving the clip into Pictures gives it a FileProvider content URI, which is the URI the
        // screen then reads the video from.
        Uri video = FileProvider.moveFileToPictures(context, write("clip.mp4", clip));
        // The shadow answers getFrameAtTime() with the frame at time 1.
        ShadowMediaMetadataRetriever.addFrame(context, video, 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        pick(activity.videoButton, "video/*", video);

        ContentValues media = post("A clip from the keynote");
        // For a video post the small image URL holds the uploaded keyframe.
        String imageUrl = media.getAsString("small_image_url");
        // The video URL is the keyframe URL with .jpg swapped for .mp4, so both uploads share one
        // base name.
        assertEquals(imageUrl.replace(".jpg", ".mp4"), media.getAsString("video_url"));
        // A first byte of 0xFF matches the start of a JPEG, so the keyframe was uploaded as an
        // image.
        assertEquals(0xFF, get(imageUrl)[0] & 0xFF);
        // The clip downloads byte for byte as written, so the upload passes the video through
        // unchanged.
        assertArrayEquals(clip, get(media.getAsString("video_url")));
    }

    @Test
    public void refusesAnEmptyPostAndReportsAFailedUpload() {
        // With no text and no media, post only shows the empty-post toast.
        activity.postButton.performClick();
        assertEquals(activity.getString(R.string.message_post_empty), ShadowToast.getTextOfLatestToast());

        // A photo that cannot be read gives the upload no image.
        pick(activity.galleryButton, "image/*", Uri.fromFile(new File(context.getCacheDir(), "gone.jpg")));
        activity.postText.setText("Lost photo");
        activity.postButton.performClick();
        String failed = activity.getString(R.string.message_upload_failed);
        // The failure toast comes after the upload attempt in the background, so the test polls
        // for it rather than checking at once.
        TestSupport.waitFor("the failure", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
        // On failure the screen stays open, unlike a successful post, which finishes it.
        assertFalse(activity.isFinishing());
        try (Cursor posts = findPost("Lost photo")) {
            assertEquals(0, posts.getCount());
        }
    }

    /** Taps the button and answers its picker the way a gallery does. */
    private void pick(View button, String type, Uri uri) {
        // The click starts a GET_CONTENT intent whose MIME type is checked. receiveResult then
        // hands RESULT_OK and the chosen URI back to the screen's onActivityResult.
        button.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals(type, picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Posts the text and gives the stored post's media row. */
    private ContentValues post(String text) {
        activity.postText.setText(text);
        activity.postButton.performClick();
        // Finishing is the screen's sign that the post was stored, so the queries below run only
        // after waitFor sees it.
        TestSupport.waitFor("the post", activity::isFinishing);
        long id;
        try (Cursor post = findPost(text)) {
            assertTrue(post.moveToFirst());
            // The stored post must belong to feature 9 and carry the identified visitor's first
            // and last name as its author.
            assertEquals(9, post.getLong(post.getColumnIndexOrThrow("feature_id")));
            assertEquals("Ada Lovelace", post.getString(post.getColumnIndexOrThrow("author_name")));
            id = post.getLong(post.getColumnIndexOrThrow("_id"));
        }
        ContentValues values = new ContentValues();
        // Media rows link to their post through social_object_id. The first match is copied into
        // ContentValues so callers can read columns by name after the cursor closes.
        try (Cursor media = resolver.query(MediaObjectProvider.getContentUri(7), null,
                "social_object_id = ?", new String[]{String.valueOf(id)}, null)) {
            assertTrue(media.moveToFirst());
            DatabaseUtils.cursorRowToContentValues(media, values);
        }
        return values;
    }

    private Cursor findPost(String text) {
        // Posts are found by exact text, so each test posts its own distinct text.
        return resolver.query(SocialObjectProvider.getContentUri(7), null, "text = ?", new String[]{text}, null);
    }

    private Uri write(String name, byte[] bytes) throws IOException {
        File file = new File(context.getCacheDir(), name);
        // Files.write replaces any earlier file of the same name.
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private static byte[] jpeg() {
        // A blank 64x48 bitmap compressed as JPEG at quality 90 gives real JPEG bytes to pick and
        // upload.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] get(String url) throws IOException {
        // Reads the whole response body; opening the stream throws IOException if the server
        // cannot serve the URL.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
