/*
 * Immediately starts ActivityMain and finishes itself, so this activity shows no screen of its own
 * and Back does not return to it.
 */
package com.belvifen.cards.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Next activity, finish this.
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }
}
