/*
 * Runs a three-slide introduction built on the AppIntro library and closes itself when the user
 * finishes or skips. Each slide shares the same background, title and description colors but has
 * its own heading, text and drawable. Both the done and skip handlers call the library method
 * first and then finish(), so control returns to whichever screen launched the intro.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.belvifen.cards.R;

public class ActivityIntro extends AppIntro {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setDoneText(getString(R.string.app_intro_finish));
        setTitle(getString(R.string.app_name));
        setColorTransitionsEnabled(true);
        setSkipText(getString(R.string.app_intro_skip));

        // Arguments are title, title typeface, description, description typeface, image,
        // background color, title color and description color, in that order.
        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_slide1_head), "normal", getString(R.string.app_intro_slide1_text), "", R.drawable.slide1, ContextCompat.getColor(this, R.color.belvifen_background_lighter), ContextCompat.getColor(this, R.color.belvifen_slide_font), ContextCompat.getColor(this, R.color.belvifen_font_gray_dark)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_slide2_head), "normal", getString(R.string.app_intro_slide2_text), "", R.drawable.slide2, ContextCompat.getColor(this, R.color.belvifen_background_lighter), ContextCompat.getColor(this, R.color.belvifen_slide_font), ContextCompat.getColor(this, R.color.belvifen_font_gray_dark)));
        addSlide(AppIntroFragment.newInstance(getString(R.string.app_intro_slide3_head), "normal", getString(R.string.app_intro_slide3_text), "", R.drawable.slide3, ContextCompat.getColor(this, R.color.belvifen_background_lighter), ContextCompat.getColor(this, R.color.belvifen_slide_font), ContextCompat.getColor(this, R.color.belvifen_font_gray_dark)));

        // The bar and separator use the slide title color so they match the slide text.
        setBarColor(ContextCompat.getColor(this, R.color.belvifen_slide_font));
        setSeparatorColor(ContextCompat.getColor(this, R.color.belvifen_slide_font));


        showStatusBar(true);

        // Skip and progress buttons are both shown, so the user can leave at any slide or step
        // through them.
        showSkipButton(true);
        setProgressButtonEnabled(true);
    }

    @Override
    public void onDonePressed(final Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // finish() follows the library call so the activity closes after the intro's own done
        // handling.
        finish();
    }

    @Override
    public void onSkipPressed(final Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        // Skipping ends the intro the same way as finishing it.
        finish();
    }

    @Override
    public void onSlideChanged(final Fragment oldFragment, final Fragment newFragment) {
        // Only delegates to the library; no per-slide behavior is added.
        super.onSlideChanged(oldFragment, newFragment);
    }
}
