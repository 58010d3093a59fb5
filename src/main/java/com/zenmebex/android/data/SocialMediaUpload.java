/*
 * Prepares a picked image or video URI for upload to an S3 bucket and reports the result to the
 * composing screen. Each composition can produce a Bitmap: the decoded image turned by its EXIF
 * orientation, or a frame taken from the video. SocialMediaUploadTask compresses that bitmap to
 * JPEG in the background and uploads it, and for a video it also uploads the file itself. It
 * writes the resulting URLs into the composition's mediaUrl map and then passes a status code and
 * the composition to SocialComposeActivity. The composition's fields act as shared state: the task
 * sets content lengths and URLs that the upload methods and the activity read later.
 */
package com.zenmebex.android.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.zenmebex.android.Activity;
import com.zenmebex.android.activities.SocialComposeActivity;
import com.zenmebex.android.data.configuration.MediaUpload;
import com.zenmebex.android.util.Log;
import com.zenmebex.android.util.UI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

public class SocialMediaUpload {
    /**
     * Fields are package-private so that the upload task can fill in lengths and URLs on the same
     * object it later hands back.
     */
    public static abstract class MediaComposition {
        static final int IMAGE_TYPE = 1;
        static final int VIDEO_TYPE = 2;
        String fileName;
        Uri uri;
        /**
         * imageContentLength is written by the task from the compressed JPEG size, and
         * videoContentLength by loadVideoProperties; each must be set before the matching upload
         * builds its metadata.
         */
        long imageContentLength;
        long videoContentLength;
        int mediaType;
        public MediaUrl mediaUrl;

        public MediaComposition(Uri uri) {
            this.uri = uri;
        }

        /**
         * A random UUID is made on first use and then kept, so the image key and the video key
         * share one base name, giving for example the same UUID with ".jpg" and with ".mp4".
         */
        private String getFilename() {
            if (fileName == null) {
                fileName = UUID.randomUUID().toString();
            }
            return fileName;
        }

        public String getImageFilename() {
            return getFilename() + ".jpg";
        }

        public String getVideoFilename() {
            return getFilename() + ".mp4";
        }

        public String getImageMimeType() {
            return "image/jpeg";
        }

        public String getVideoMimeType() {
            return "video/mp4";
        }

        public long getImageContentLength() {
            return imageContentLength;
        }

        public long getVideoContentLength() {
            return videoContentLength;
        }

        abstract public Bitmap getThumbnail(Context context);
        abstract public Bitmap getImage(Context context);

        /**
         * JPEG quality 40 on the 0 to 100 scale; the whole result is held in memory, and its array
         * length becomes the uploaded content length.
         */
        public byte[] getCompressedImageBytes(Bitmap image) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
    }

    static public class ImageComposition extends MediaComposition {
        public ImageComposition(Uri uri) {
            super(uri);
            mediaType = IMAGE_TYPE;
        }

        @Override
        public Bitmap getThumbnail(Context context) {
            // An embedded EXIF thumbnail is used when present; otherwise the image is decoded at
            // reduced scale.
            ExifInterface exifInterface = getExifInterface(context);
            if (exifInterface != null && exifInterface.hasThumbnail()) {
                return exifInterface.getThumbnailBitmap();
            } else {
                return generateThumbnail(context, exifInterface);
            }
        }

        @Override
        public Bitmap getImage(Context context) {
            ExifInterface exifInterface = getExifInterface(context);
            int orientation = 0;
            if (exifInterface != null) {
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }

            // getExifInterface has already closed its stream, so decoding opens a new one from the
            // same URI.
            try (InputStream inputStream = context.getContentResolver().openInputStream(super.uri)) {
                if (inputStream != null) {
                    Bitmap bitmap = UI.decodeStream(inputStream, null, null);
                    return UI.rotateBitmap(bitmap, orientation);
                }
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            // A null result makes doInBackground return UPLOAD_FAILED.
            return null;
        }

        /**
         * Returns null when the URI can't be opened or its EXIF data can't be read, and callers
         * then treat the orientation as 0.
         */
        private ExifInterface getExifInterface(Context context) {
            try (InputStream data = context.getContentResolver().openInputStream(super.uri)) {
                if (data != null) {
                    return new ExifInterface(data);
                }
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

            return null;
        }

        private Bitmap generateThumbnail(Context context, ExifInterface exifInterface) {
            int orientation = 0;
            if (exifInterface != null) {
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
            try (InputStream imageStream = context.getContentResolver().openInputStream(super.uri)) {

                if (imageStream != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 8 divides each side by 8, so a 4000x3000 image decodes to
                    // 500x375.
                    options.inSampleSize = 8;
                    Bitmap thumbnail = BitmapFactory.decodeStream(imageStream, null, options);
                    return UI.rotateBitmap(thumbnail, orientation);
                }
            } catch (FileNotFoundException fnf) {
                fnf.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
            return null;
        }
    }

    static public class VideoComposition extends MediaComposition {
        public VideoComposition(Uri uri) {
            super(uri);
            mediaType = VIDEO_TYPE;
        }

        /**
         * Returns null when the content resolver has no row for the URI, so callers must check for
         * null before starting an upload.
         */
        static public VideoComposition create(Context context, Uri uri) {
            try {
                VideoComposition composition = new VideoComposition(uri);
                composition.loadVideoProperties(context);
                return composition;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public Bitmap getThumbnail(Context context) {
            return getUploadVideoKeyframe(context);
        }

        @Override
        public Bitmap getImage(Context context) {
            return getUploadVideoKeyframe(context);
        }

        /**
         * The retriever is released in finally so that its resources are freed even when
         * setDataSource throws.
         */
        private Bitmap getUploadVideoKeyframe(Context context) {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(context, uri);
                return metadataRetriever.getFrameAtTime();
            } finally {
                try {
                    metadataRetriever.release();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        private void loadVideoProperties(Context context) throws FileNotFoundException {
            // Column order matters: getLong(0) below reads SIZE.
            String[] projections = {
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
            };

            try (Cursor cursor = context.getContentResolver().query(uri, projections, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    videoContentLength = cursor.getLong(0);
                } else {
                    // A null or empty cursor is reported as FileNotFoundException, which create
                    // turns into a null composition.
                    throw new FileNotFoundException(this.uri.toString());
                }
            }
        }
    }

    /**
     * Holds the upload results under the keys "image_url" and "video_url"; an argument passed as
     * null is stored as a null value.
     */
    static public class MediaUrl extends HashMap<String, String> {
        MediaUrl(String imageUrl, String videoUrl) {
            setImageUrl(imageUrl);
            setVideoUrl(videoUrl);
        }

        void setImageUrl(String imageUrl) {
            put("image_url", imageUrl);
        }

        void setVideoUrl(String videoUrl) {
            put("video_url", videoUrl);
        }
    }

    /**
     * Negative codes mark outcomes decided on the device and 201 marks success. Both completion
     * callbacks cast the activity to SocialComposeActivity, so the task only works when started
     * from that screen.
     */
    public static class SocialMediaUploadTask extends AsyncTask<Void, Void, Integer> {
        static final int UPLOAD_CANCELLED = -1;
        static final int UPLOAD_FAILED = -2;
        public static final int UPLOAD_SUCCEEDED = 201;

        final MediaComposition composition;
        final AmazonS3 s3;
        final MediaUpload.S3Configuration s3Configuration;
        @SuppressLint("StaticFieldLeak")
        final Activity activity;

        /**
         * The S3 client is built from the access key pair in the app configuration, and the
         * endpoint is changed only when one is configured.
         */
        public SocialMediaUploadTask(Activity activity, MediaComposition composition) {
            this.activity = activity;
            this.composition = composition;

            MediaUpload mediaUpload = activity.getGDApplication().getAppConfiguration().getMediaUpload();
            this.s3Configuration = mediaUpload.getS3Configuration();

            MediaUpload.S3Credentials s3cred = s3Configuration.getCredentials();
            AWSCredentials awsCredentials = new BasicAWSCredentials(s3cred.getAccessKeyId(), s3cred.getSecretAccessKey());
            this.s3 = new AmazonS3Client(awsCredentials);
            if (s3Configuration.getEndpoint() != null) s3.setEndpoint(s3Configuration.getEndpoint());
        }

        /**
         * Receives the value doInBackground returned and reports it exactly as a normal finish
         * would.
         */
        @Override
        protected void onCancelled(Integer status) {
            ((SocialComposeActivity) activity).uploadCompleted(status, composition);
        }

        @Override
        protected void onPostExecute(Integer status) {
            ((SocialComposeActivity) activity).uploadCompleted(status, composition);
        }

        @Override
        protected Integer doInBackground(Void... args) {
            // Cancellation is checked only here, before any work, so a cancel after this point
            // does not stop an upload already under way.
            if (isCancelled()) {
                return UPLOAD_CANCELLED;
            }

            // For a video this is the extracted frame, so both media types upload a JPEG image.
            Bitmap bitmap = composition.getImage(activity);
            if (bitmap == null) {
                return UPLOAD_FAILED;
            }

            try {
                URL imageUrl = null, videoUrl = null;

                // The map is reset on each run, and its keys stay null until each upload succeeds.
                composition.mediaUrl = new MediaUrl(null, null);
                if (this.composition.mediaType == MediaComposition.IMAGE_TYPE) {
                    byte[] uploadImageBytes = composition.getCompressedImageBytes(bitmap);
                    InputStream byteArrayInputStream = new ByteArrayInputStream(uploadImageBytes);
                    // The length is stored before uploadImage because uploadImage reads it into
                    // the object metadata.
                    composition.imageContentLength = uploadImageBytes.length;
                    imageUrl = uploadImage(byteArrayInputStream);
                    composition.mediaUrl.setImageUrl(String.valueOf(imageUrl));
                }
                if (this.composition.mediaType == MediaComposition.VIDEO_TYPE) {
                    byte[] uploadImageBytes = composition.getCompressedImageBytes(bitmap);
                    InputStream uploadImageInputStream = new ByteArrayInputStream(uploadImageBytes);
                    composition.imageContentLength = uploadImageBytes.length;
                    imageUrl = uploadImage(uploadImageInputStream);
                    composition.mediaUrl.setImageUrl(String.valueOf(imageUrl));

                    // The raw file stream is uploaded unchanged, with the size taken earlier from
                    // the content resolver; a failure to open it is caught below as an
                    // IOException.
                    InputStream videoInputStream = activity.getContentResolver().openInputStream(composition.uri);
                    videoUrl = uploadVideo(videoInputStream);
                    composition.mediaUrl.setVideoUrl(String.valueOf(videoUrl));
                }

                // Only the image URL decides the status, so a mediaType that matches neither
                // branch leaves imageUrl null and reports failure.
                return (imageUrl == null) ? UPLOAD_FAILED : UPLOAD_SUCCEEDED;
            } catch (IOException ioe) {
                Log.printStackTrace(ioe);
                return UPLOAD_FAILED;
            } catch (AmazonClientException ace) {
                Log.printStackTrace(ace);
                return UPLOAD_FAILED;
            }
        }

        /**
         * The metadata gives the SDK the length and type up front, and the returned URL comes from
         * the bucket and the composition's generated key.
         */
        URL uploadImage(InputStream uploadImageInputStream) throws AmazonClientException {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(composition.getImageContentLength());
            metadata.setContentType(composition.getImageMimeType());
            String filename = composition.getImageFilename();
            s3.putObject(s3Configuration.getBucket(), filename, uploadImageInputStream, metadata);
            return s3.getUrl(s3Configuration.getBucket(), filename);
        }

        URL uploadVideo(InputStream uploadVideoInputStream) throws AmazonClientException {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(composition.getVideoContentLength());
            metadata.setContentType(composition.getVideoMimeType());
            String filename = composition.getVideoFilename();
            s3.putObject(s3Configuration.getBucket(), filename, uploadVideoInputStream, metadata);
            return s3.getUrl(s3Configuration.getBucket(), filename);
        }
    }
}
