/*
 * Plays a single video, taken from the video_url intent extra, with ExoPlayer. The media source is
 * built once in onCreate, while a fresh player is built and started in each onResume and released
 * in onPause. A player is therefore held only while the screen is in the foreground. The action
 * bar is themed from the gathering colors with no title, and its up button closes the screen with
 * a cancelled result.
 */
package com.zenmebex.android.activities;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.ColorMap;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class PhotoVideoActivity extends Activity {

  PlayerView videoPlayerView;
  SimpleExoPlayer videoPlayer;
  MediaSource videoSource;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.photo_video_view);
    videoPlayerView = (PlayerView) findViewById(R.id.photo_video);
    applyDesignCustomizations();

    // The extra must be present: Uri.parse throws on a null string.
    String videoUrl = getIntent().getStringExtra("video_url");

    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

    // The user agent is built from the app context plus the gdandroid token; the null argument
    // means no transfer listener is attached.
    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getApplicationContext(), Util.getUserAgent(getApplicationContext(), "gdandroid"), null);

    // A progressive source reads the file as one stream, with no adaptive manifest; it is reused
    // by every player created in onResume.
    videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(Uri.parse(videoUrl));
  }

  @Override
  protected void applyDesignCustomizations() {
    super.applyDesignCustomizations();

    // The gathering's bg color replaces the plain background color here.
    ColorMap colors = getGatheringDesign().getColors();
    int backgroundColor = colors.getColor("bg");
    ColorDrawable barBackground = colors.getDrawable("toolbar");
    ColorDrawable stackedBarBackground = colors.getDrawable("button_bg");

    findViewById(android.R.id.content).setBackgroundColor(backgroundColor);
    themeActionBar(barBackground, stackedBarBackground);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) { // this is the abs back button
      setResult(RESULT_CANCELED);
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
            new AdaptiveTrackSelection.Factory();
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(getApplicationContext(), videoTrackSelectionFactory);
    // A new player is built on every resume because onPause releases the previous one.
    videoPlayer = new SimpleExoPlayer.Builder(getApplicationContext()).setTrackSelector(trackSelector).build();
    videoPlayerView.setPlayer(videoPlayer);
    // The source is prepared first, and playback then starts on its own once enough data is
    // buffered.
    videoPlayer.prepare(videoSource);
    videoPlayer.setPlayWhenReady(true);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Releasing frees the player's decoders. Nulling the field leaves no released player in use;
    // onResume builds a new one.
    videoPlayer.release();
    videoPlayer = null;
  }

  /**
   * Keeps the standard action bar title area but clears its text, where AppActivity uses a custom
   * title layout instead.
   */
  protected void themeActionBar(Drawable backgroundDrawable, Drawable stackedDrawable) {
    ActionBar mActionBar = getSupportActionBar();

    if (mActionBar != null) {
      setTheme(R.style.DarkTheme);
      mActionBar.setBackgroundDrawable(backgroundDrawable);
      mActionBar.setStackedBackgroundDrawable(stackedDrawable);
      mActionBar.setDisplayHomeAsUpEnabled(true);
      mActionBar.setTitle(null);
    } else {
      setTheme(R.style.DarkTheme_NoActionBar);
    }
  }

}
