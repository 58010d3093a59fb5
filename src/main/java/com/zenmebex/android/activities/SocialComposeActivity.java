/*
 * Compose screen for a post. The buttons pick an image or video or take a photo; onActivityResult
 * wraps the result as a MediaComposition and shows its thumbnail; post() then either uploads that
 * media first or sends the text at once. The upload task reports back through uploadCompleted,
 * which hands the media URLs to sendPost. sendPost runs the POST on a background thread, stores
 * the answer in the local providers and closes the screen. The post button stays disabled while a
 * send is in flight and is enabled again on failure.
 */
package com.zenmebex.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmebex.android.R;
import com.zenmebex.android.data.FetchResource;
import com.zenmebex.android.data.Identification;
import com.zenmebex.android.data.SocialMediaUpload;
import com.zenmebex.android.data.providers.FileProvider;
import com.zenmebex.android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

/**
 * Writes a post, opened with the activity feed's "feature_id". Attached media go up through
 * SocialMediaUploadTask first; the post itself goes to the server once they are stored.
 */
public class SocialComposeActivity extends AppActivity {
  /**
   * These request codes tell onActivityResult which of the three pickers answered; they only need
   * to differ from each other.
   */
  static final int PICK_IMAGE_REQUEST = 1;
  static final int TAKE_PHOTO_REQUEST = 2;
  static final int PICK_VIDEO_REQUEST = 3;

  AppCompatEditText postText;
  ImageView thumbnailView;
  AppCompatButton galleryButton;
  AppCompatButton cameraButton;
  AppCompatButton videoButton;
  AppCompatButton postButton;

  /**
   * The last attached media. Null means a text-only post, and a new pick replaces it.
   */
  SocialMediaUpload.MediaComposition composition;
  /**
   * Where the camera writes its photo; kept across recreation while the camera is open.
   */
  Uri cameraUri;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.social_compose_view);
    postText = (AppCompatEditText) findViewById(R.id.compose_text);
    thumbnailView = (ImageView) findViewById(R.id.compose_thumbnail);
    galleryButton = (AppCompatButton) findViewById(R.id.compose_gallery);
    cameraButton = (AppCompatButton) findViewById(R.id.compose_camera);
    videoButton = (AppCompatButton) findViewById(R.id.compose_video);
    postButton = (AppCompatButton) findViewById(R.id.compose_post);
    applyDesignCustomizations();

    if (savedInstanceState != null) {
      // Restored because this activity can be recreated while the camera app is open. Without it,
      // a TAKE_PHOTO_REQUEST result would attach a null Uri.
      cameraUri = savedInstanceState.getParcelable("camera_uri");
    }

    galleryButton.setOnClickListener(view -> pickMedia("image/*", PICK_IMAGE_REQUEST));
    videoButton.setOnClickListener(view -> pickMedia("video/*", PICK_VIDEO_REQUEST));
    cameraButton.setOnClickListener(view -> takePhoto());
    postButton.setOnClickListener(view -> post());
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("camera_uri", cameraUri);
  }

  void pickMedia(String type, int requestCode) {
    // ACTION_GET_CONTENT lets any app that serves the MIME type answer, and the chosen content Uri
    // comes back in the result's data.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType(type);
    startActivityForResult(intent, requestCode);
  }

  void takePhoto() {
    try {
      // The file Uri is created before the camera starts so the camera can write into it. If it
      // cannot be created, the camera is not opened.
      cameraUri = FileProvider.getUriForImageFile(this);
    } catch (IOException e) {
      Log.printStackTrace(e);
      Toast.makeText(this, R.string.message_media_unreadable, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
    // The camera app needs read and write grants on this app's content Uri to save the photo
    // there.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    startActivityForResult(intent, TAKE_PHOTO_REQUEST);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancelled picker returns here and leaves the current attachment untouched.
    if (resultCode != RESULT_OK) {
      return;
    }
    switch (requestCode) {
      case PICK_IMAGE_REQUEST:
        attach(new SocialMediaUpload.ImageComposition(data.getData()));
        break;
      case TAKE_PHOTO_REQUEST:
        // With EXTRA_OUTPUT the camera's result data may carry no Uri, so the saved cameraUri
        // names the photo.
        attach(new SocialMediaUpload.ImageComposition(cameraUri));
        break;
      case PICK_VIDEO_REQUEST:
        // null when the provider has no row for the video.
        attach(SocialMediaUpload.VideoComposition.create(this, data.getData()));
        break;
    }
  }

  void attach(SocialMediaUpload.MediaComposition picked) {
    if (picked == null) {
      // A null pick only shows the error and keeps any earlier attachment.
      Toast.makeText(this, R.string.message_media_unreadable, Toast.LENGTH_LONG).show();
      return;
    }
    composition = picked;
    thumbnailView.setImageBitmap(picked.getThumbnail(this));
    thumbnailView.setVisibility(ImageView.VISIBLE);
  }

  void post() {
    // Whitespace-only text counts as empty, so a post needs either real text or an attachment.
    if (postText.getText().toString().trim().isEmpty() && composition == null) {
      Toast.makeText(this, R.string.message_post_empty, Toast.LENGTH_LONG).show();
      return;
    }
    // Disabled before any network work so a second tap cannot send the post twice. On success the
    // screen finishes instead of enabling the button again.
    postButton.setEnabled(false);
    if (composition != null) {
      new SocialMediaUpload.SocialMediaUploadTask(this, composition).execute();
    } else {
      sendPost(null);
    }
  }

  /**
   * Called by SocialMediaUploadTask on the main thread.
   */
  public void uploadCompleted(int status, SocialMediaUpload.MediaComposition composition) {
    if (status == SocialMediaUpload.SocialMediaUploadTask.UPLOAD_SUCCEEDED) {
      // composition.mediaUrl holds what the upload stored, and it becomes the post's media_url.
      sendPost(composition.mediaUrl);
    } else {
      Toast.makeText(this, R.string.message_upload_failed, Toast.LENGTH_LONG).show();
      postButton.setEnabled(true);
    }
  }

  void sendPost(Map<String, String> mediaUrl) {
    // Everything the thread needs is read here on the main thread: ids, identification and the
    // trimmed text.
    long gatheringId = getGathering().getId();
    // The row goes to the posts feature, which the feed gathers, not to the feed feature itself.
    long postsFeatureId = getGathering().getConfiguration().getFeatures().get("posts").getId();
    Identification identification = getGDApplication().getIdentification();
    String text = postText.getText().toString().trim();
    String url = FetchResource.gatheringUrl(this) + "/social_objects";

    new Thread(() -> {
      try {
        // The body has kind "post", the visitor's "first last" name as author, and JSON null as
        // media_url for a text-only post.
        JSONObject body = new JSONObject()
            .put("feature_id", postsFeatureId)
            .put("kind", "post")
            .put("text", text)
            .put("author_name", identification.getName())
            .put("author_kind", "attendees")
            .put("media_url", mediaUrl == null ? JSONObject.NULL : new JSONObject(mediaUrl));
        JSONObject response = FetchResource.request("POST", url, body);
        // Stores the server's answer so lists reading the providers show the new post without
        // another fetch.
        FetchResource.storeSocialObjects(this, gatheringId, response);
        // UI calls go through runOnUiThread because this code runs on the plain Thread.
        runOnUiThread(this::finish);
      } catch (IOException | JSONException e) {
        Log.printStackTrace(e);
        // A failed request or an unreadable answer shows the error and lets the visitor try again.
        runOnUiThread(() -> {
          Toast.makeText(this, R.string.message_post_failed, Toast.LENGTH_LONG).show();
          postButton.setEnabled(true);
        });
      }
    }).start();
  }

  @Override
  protected int actionBarTitleResource() {
    return R.string.title_social_compose;
  }

  @Override
  protected AppCompatButton[] buttons() {
    return new AppCompatButton[] { galleryButton, cameraButton, videoButton, postButton };
  }

  @Override
  protected AppCompatEditText[] editTextViews() {
    return new AppCompatEditText[] { postText };
  }
}
