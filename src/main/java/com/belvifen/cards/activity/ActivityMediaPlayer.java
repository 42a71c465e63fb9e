/*
 * Shows the media player layout and reads the cardBoxNbr string from the launching intent's
 * extras.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;

import com.belvifen.cards.R;

public class ActivityMediaPlayer extends BaseCardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_media_player);

        // The intent must carry extras, because getExtras returns null otherwise and the next line
        // would throw.
        Bundle extras = getIntent().getExtras();

        String stringValue = extras.getString("cardBoxNbr");
    }
}
