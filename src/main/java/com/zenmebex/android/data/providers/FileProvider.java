/*
 * Creates image files in the shared Pictures directory and hands them out as content URIs through
 * the support-library FileProvider under one fixed authority. getUriForImageFile makes an empty
 * ".jpg" file for a caller to fill. moveFileToPictures renames an existing file into a newly
 * created Pictures file and returns that file's URI. getImageFileForUri maps a URI back to a
 * Pictures file by its last path segment. Every new file gets a timestamped name from
 * createPicturesTempFile.
 */
package com.zenmebex.android.data.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileProvider extends android.support.v4.content.FileProvider
{

    /**
     * The file already exists on disk, empty, when its URI is returned, so the URI does not point
     * at a missing file.
     */
    public static Uri getUriForImageFile(Context context)
            throws IOException
    {
        return getUriForFile(context, getTempFileForImage());
    }

    public static Uri moveFileToPictures(Context context, Uri fileUri)
            throws IOException
    {
        Uri uriForFile;
        // The URI's path is read as a filesystem path, so this expects a file-style URI, not a
        // content URI.
        String tempFilePath = fileUri.getPath();
        File tempFile = new File(tempFilePath);

        if (!tempFile.exists()) {
            throw new FileNotFoundException(tempFilePath);
        }

        // The extension keeps its dot: "/a/b.png" gives ".png", which becomes the suffix of the
        // new file. A path with no dot gives no suffix.
        int extensionIndex = tempFilePath.lastIndexOf('.');
        String extension = extensionIndex < 0 ? "" : tempFilePath.substring(extensionIndex);

        // The target file is created first so its name is taken; renameTo then moves the source
        // onto that name.
        File file = createPicturesTempFile(extension);
        uriForFile = getUriForFile(context, file);

        // renameTo reports failure by returning false, not by throwing. It cannot move across
        // filesystems. The empty file made for the move is then removed.
        if (!tempFile.renameTo(file)) {
            file.delete();
            throw new IOException("Could not move file into provider: " + tempFilePath);
        }

        return uriForFile;
    }


    private static File getTempFileForImage() throws IOException
    {
        return createPicturesTempFile(".jpg");
    }

    /**
     * The support FileProvider throws IllegalArgumentException when the file's directory is not
     * covered by the paths configured for this authority.
     */
    private static Uri getUriForFile(Context context, File tempImageFile)
    {
        return getUriForFile(context, "com.bose.gd.events.fileprovider", tempImageFile);
    }

    public static File getImageFileForUri(Uri uri)
            throws FileNotFoundException
    {
        File path =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        // Only the last path segment is used, so any directories in the URI are ignored and the
        // file is always looked up directly in Pictures.
        File requestedFile = new File(path, uri.getLastPathSegment());

        if (requestedFile.exists()) {
            return requestedFile;
        }

        throw new FileNotFoundException(requestedFile.getAbsolutePath());
    }

    private static File createPicturesTempFile(String extension)
            throws IOException
    {
        // createTempFile adds random characters between this prefix and the suffix, so two files
        // made within the same second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "GD_" + timeStamp + "_";
        return createPicturesTempFile(imageFileName, extension);
    }

    private static File createPicturesTempFile(String filename, String extension)
            throws IOException
    {
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                filename,      /* prefix */
                extension,     /* suffix */
                storageDir     /* directory */
        );
    }
}
