package com.zenmebex.android.view_models;

import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.support.media.ExifInterface;

import com.zenmebex.android.Activity;
import com.zenmebex.android.Application;
import com.zenmebex.android.data.configuration.Gathering;
import com.zenmebex.android.util.DateFormats;
import com.zenmebex.android.util.UI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.*;

/**
 * The rules the screens rest on: how a row's date is shown, how an unlike changes the count, how
 * features are found, and how a photo is turned upright.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String[] COLUMNS = {"_id", "feature_id", "kind", "resource_id", "resource_type",
            "author_photo_url", "author_id", "author_kind", "author_name", "author_link", "title",
            "created_at", "short_text", "text", "comment_count", "like_count", "liked"};

    static SocialObject row(String createdAt, int likeCount, int liked) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        cursor.addRow(new Object[]{1, 9, "post", null, null, null, 2, "attendees", "A", null, null,
                createdAt, null, "text", 0, likeCount, liked});
        cursor.moveToFirst();
        return new SocialObject(cursor);
    }

    static String shownDate(String createdAt) {
        return row(createdAt, 0, 0).createdAt;
    }

    @Test
    public void datesAreRelativeUnderFourHoursAndAbsoluteAfter() {
        long now = System.currentTimeMillis();
        String recent = DateFormats.getServerFormat().format(new Date(now - 2 * 3600000L));
        Date old = new Date(now - 5 * 3600000L);
        assertEquals("2 hours ago", shownDate(recent));
        assertEquals(new SimpleDateFormat("h:mm a - d MMM yyyy", Locale.getDefault()).format(old),
                shownDate(DateFormats.getServerFormat().format(old)));
        assertEquals("yesterday-ish", shownDate("yesterday-ish"));
    }

    @Test
    public void unlikingNeverRaisesTheCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Liked, with the count of 0 that a page fetched before the like's sync brought back.
        SocialObject socialObject = row(null, 0, 1);
        socialObject.updateLikeCount(activity);
        assertFalse(socialObject.liked);
        assertEquals(0, (int) socialObject.likeCount);
    }

    @Test
    public void featuresAreFoundByTypeAndById() {
        Gathering.Features features = ((Application) RuntimeEnvironment.getApplication())
                .getActiveGathering().getConfiguration().getFeatures();
        assertEquals(2, features.get("activity_feed").getId());
        assertEquals("Speakers", features.get(4L).getLabel());
        assertNull(features.get("weather"));
        assertNull(features.get(99L));
    }

    @Test
    public void photosAreTurnedUprightByTheirExifOrientation() {
        Bitmap wide = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        Bitmap turned = UI.rotateBitmap(wide, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(10, turned.getWidth());
        assertEquals(40, turned.getHeight());
        assertEquals(40, UI.rotateBitmap(wide, ExifInterface.ORIENTATION_ROTATE_180).getWidth());
        assertSame(wide, UI.rotateBitmap(wide, ExifInterface.ORIENTATION_NORMAL));
        assertSame(wide, UI.rotateBitmap(wide, ExifInterface.ORIENTATION_UNDEFINED));
    }
}
