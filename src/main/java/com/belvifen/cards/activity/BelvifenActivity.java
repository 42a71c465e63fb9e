/*
 * A lighter base on FragmentActivity with the same helpers for starting activities but no action
 * bar setup; onCreate only logs and initialises TypefaceHelper for this context.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belvifen.cards.util.TypefaceHelper;

/**
 * Activity class with control methods.
 *
 */
public class BelvifenActivity extends FragmentActivity {

    public Context asContext() {
        return this;
    }

    public void startActivityClass(Class activityClass) {
        Intent myIntent = new Intent(this, activityClass);
        startActivity(myIntent);
    }

    /**
     * Starts the target and finishes this one, so it leaves the back stack.
     */
    public void replaceWith(Class activityClass) {
        startActivityClass(activityClass);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Timber.d("Create BelvifenActivity.");
        super.onCreate(savedInstanceState);

        TypefaceHelper.init(this);
    }
}
