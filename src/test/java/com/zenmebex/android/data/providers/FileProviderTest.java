/*
 * Checks the app's FileProvider helpers against real folders. It points external storage at
 * Pictures' parent and gets a new image URI, then resolves it back to a .jpg file in Pictures. It
 * also moves a cached file into Pictures and reads it back through the returned URI.
 * clearRootCache empties the support provider's root map before and after each test.
 */
package com.zenmebex.android.data.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {

    // The support FileProvider caches its roots statically, but each Robolectric test has its own
    // storage folders.
    @Before
    @After
    public void clearRootCache() throws Exception {
        // sCache is a private static field, so it is opened by reflection and read with get(null).
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void givesAndResolvesPictureUris() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // mkdirs makes Pictures exist before files are placed in it.
        pictures.mkdirs();
        // Robolectric keeps the public folders apart from the external storage root; on a device
        // Pictures sits in that root, which file_paths.xml's external-path relies on.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());

        Uri imageUri = FileProvider.getUriForImageFile(context);
        // The URI carries the app's provider authority.
        assertEquals("com.bose.gd.events.fileprovider", imageUri.getAuthority());
        File image = FileProvider.getImageFileForUri(imageUri);
        // Canonical paths are compared so that links or relative parts cannot make the same folder
        // look different.
        assertEquals(pictures.getCanonicalFile(), image.getCanonicalFile().getParentFile());
        assertTrue(image.getName().endsWith(".jpg"));

        File shot = new File(context.getCacheDir(), "shot.png");
        Files.write(shot.toPath(), new byte[]{1, 2, 3});
        Uri moved = FileProvider.moveFileToPictures(context, Uri.fromFile(shot));
        // Moving deletes the source file.
        assertFalse(shot.exists());
        File movedFile = FileProvider.getImageFileForUri(moved);
        // The moved file keeps the source's extension.
        assertTrue(movedFile.getName().endsWith(".png"));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(movedFile.toPath()));

        // Moving the already-moved source again throws FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> FileProvider.moveFileToPictures(context, Uri.fromFile(shot)));
    }
}
