/*
 * Shows one image full screen in a zoomable TouchImageView, loading the source named by the
 * "cardImage" extra through ImageLoader; the no-action-bar theme is applied before super.onCreate
 * so it takes effect.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;

import app.images.ImageLoader;

import com.belvifen.cards.R;
import com.belvifen.cards.util.ThemeHelper;
import com.belvifen.views.TouchImageView;

public class ActivityFullScreenImage extends BaseCardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyNoActionBarTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreenimage);

        TouchImageView imageView = (TouchImageView) findViewById(R.id.touchImage);

        ImageLoader.getInstance(this).loadImageIntoView(getIntent().getExtras().getString("cardImage"), imageView);
    }
}
