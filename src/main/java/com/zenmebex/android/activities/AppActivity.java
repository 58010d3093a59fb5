/*
 * Base screen that themes itself from the design of the current gathering, or from the app design
 * when no gathering can be found. applyDesignCustomizations sets a white content background, then
 * themes the action bar, the buttons and the text inputs from that design's color map. Subclasses
 * supply the title resource and the button and input arrays that the theming loops walk. The up
 * button closes the screen with a cancelled result.
 */
package com.zenmebex.android.activities;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.view.MenuItem;
import android.widget.TextView;

import com.zenmebex.android.Activity;
import com.zenmebex.android.R;
import com.zenmebex.android.data.configuration.AppDesign;
import com.zenmebex.android.data.configuration.ColorMap;
import com.zenmebex.android.data.configuration.Gathering;

public abstract class AppActivity extends Activity {

  protected void applyDesignCustomizations() {
    super.applyDesignCustomizations();

    findViewById(android.R.id.content).setBackgroundColor(Color.WHITE);

    ColorMap colors = getCurrentDesign().getColors();
    ColorDrawable barBackground = colors.getDrawable("toolbar");
    ColorDrawable stackedBarBackground = colors.getDrawable("button_bg");

    themeActionBar(barBackground, stackedBarBackground);

    // The toolbar color, not button_bg, is the tint shared by both buttons and inputs.
    int buttonBgColor = colors.getColor("toolbar");
    themeButtons(buttonBgColor);
    themeEditTexts(buttonBgColor);
  }

  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) { // this is the abs back button
      setResult(RESULT_CANCELED);
      finish();
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Picks the theme by whether a support action bar exists. When one does, it swaps the title for
   * the custom layout and writes the subclass title resource into that layout's title view.
   */
  protected void themeActionBar(Drawable backgroundDrawable, Drawable stackedDrawable) {
    ActionBar mActionBar = getSupportActionBar();

    if (mActionBar != null) {
      setTheme(R.style.DarkTheme);

      mActionBar.setBackgroundDrawable(backgroundDrawable);
      mActionBar.setStackedBackgroundDrawable(stackedDrawable);
      mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      mActionBar.setCustomView(R.layout.login_abs_layout);
      mActionBar.setDisplayHomeAsUpEnabled(true);

      // The custom layout set just above must contain action_bar_title, or the setText below fails
      // on null.
      TextView mTitleTextView = (TextView) findViewById(R.id.action_bar_title);
      mTitleTextView.setText(actionBarTitleResource());
    } else {
      setTheme(R.style.DarkTheme_NoActionBar);
    }
  }

  @SuppressLint("RestrictedApi")
  protected void themeButtons(int buttonBgColor) {
    // Walks whatever array the subclass returns; an empty array themes nothing.
    for (AppCompatButton button : buttons()) {
      button.setSupportBackgroundTintList(ColorStateList.valueOf(buttonBgColor));
      button.setTextColor(Color.WHITE);
    }
  }

  @SuppressLint("RestrictedApi")
  private void themeEditTexts(int buttonBgColor) {
    for (AppCompatEditText input : editTextViews()) {
      input.setSupportBackgroundTintList(ColorStateList.valueOf(buttonBgColor));
    }
  }

  protected abstract int actionBarTitleResource();

  protected abstract AppCompatButton[] buttons();

  protected abstract AppCompatEditText[] editTextViews();


  /**
   * Prefers the active gathering and otherwise resolves one from this screen's intent extras; the
   * result may still be null, which getCurrentDesign handles.
   */
  protected Gathering getGathering() {
    return getActiveGathering() != null
        ? getActiveGathering()
        : getAppConfiguration().getGathering(getIntent().getExtras());
  }

  /**
   * When the gathering comes from the extras, getGathering runs twice here, so that lookup is done
   * twice.
   */
  protected AppDesign getCurrentDesign() {
    if (getGathering() != null) {
      return getGathering().getDesign();
    }

    return getAppDesign();
  }
}
