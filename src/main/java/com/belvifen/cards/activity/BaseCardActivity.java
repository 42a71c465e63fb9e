/*
 * Base activity that gives screens a custom action bar with a title and a row of icon buttons,
 * plus helpers for starting or replacing activities and showing a loading view. onCreate applies
 * the theme and installs the custom action bar layout. Every action bar helper looks up views
 * inside that layout, so they work only after onCreate has run. The active flag follows the
 * lifecycle so callers can check whether the screen is in the foreground.
 */
package com.belvifen.cards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belvifen.cards.R;
import com.belvifen.cards.util.ThemeHelper;
import com.belvifen.cards.util.TypefaceHelper;

/**
 * Activity class with control methods.
 */
public class BaseCardActivity extends AppCompatActivity {

    /**
     * True from onCreate until onPause, and again after each onResume; callers read it through
     * isActive.
     */
    private boolean active = false;

    /**
     * Inflates one button into the custom action bar's button row. resourceId names a string
     * resource whose text TypefaceHelper shows as the icon, and newViewId becomes the button's id.
     * Buttons are appended, so repeated calls add more buttons rather than replacing any.
     */
    public View addActionBarButton(int resourceId, View.OnClickListener onClick, int newViewId) {
        // Add a button to the action bar
        LinearLayout container = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.containerActionBarButtons);
        // parameterize button
        View v = LayoutInflater.from(this).inflate(R.layout.action_bar_button, null);
        container.addView(v);
        View icon = v.findViewById(R.id.abMenuButtonIcon);
        String text = getString(resourceId);
        TypefaceHelper.setIconText(icon, text);
        v.setOnClickListener(onClick);
        v.setId(newViewId);
        return v;
    }

    public boolean isActive() {
        return active;
    }

    public void startActivityClass(Class activityClass) {
        Intent myIntent = new Intent(this, activityClass);
        startActivity(myIntent);
    }

    /**
     * Starts the target and finishes this activity, so Back from the new screen does not return
     * here.
     */
    public void replaceWith(Class activityClass) {
        startActivityClass(activityClass);
        finish();
    }

    public Context asContext() {
        return this;
    }

    public Activity asActivity() {
        return this;
    }

    /**
     * Shows the layout's fragmentLoadingAnimation, or lays one over the content when the layout has
     * none. The caller hides it with setVisibility(View.GONE) when its request ends.
     */
    public void showLoading() {
        View loading = findViewById(R.id.fragmentLoadingAnimation);
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        } else {
            LayoutInflater.from(this).inflate(R.layout.fragment_loading_animation, (ViewGroup) findViewById(android.R.id.content), true);
        }
    }

    /**
     * Hook for screens that show a placeholder in their info area; there is none by default.
     */
    public void showInfoTabPlaceholder() {
    }

    /**
     * Empties the row that addActionBarButton fills.
     */
    public void clearActionBarButtons() {
        LinearLayout container = (LinearLayout) getSupportActionBar().getCustomView().findViewById(R.id.containerActionBarButtons);
        container.removeAllViews();
    }

    public void setActionBarTitle(String title) {
        TextView tv = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.actionBarText);
        tv.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
    	active = true;

        // Runs ahead of super.onCreate, where the base class sets up its window, so the theme
        // chosen here applies to this screen.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        TypefaceHelper.init(this);

    	getSupportActionBar().setBackgroundDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.shape_actionbar));
    	// This layout holds the title text and button row that setActionBarTitle,
    	// addActionBarButton and clearActionBarButtons look up.
    	getSupportActionBar().setCustomView(R.layout.action_bar_main);
    	getSupportActionBar().setDisplayShowCustomEnabled(true);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ab_logo75);

    	// From Android M on, the stock back arrow is tinted with the control colour. The
    	// translucent status flag is cleared and system bar backgrounds are enabled so that
    	// setStatusBarColor takes effect.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Drawable backArrow = getApplicationContext().getDrawable(R.drawable.abc_ic_ab_back_material);

            backArrow.setColorFilter(getResources().getColor(R.color.belvifen_actionbar_control_element_text), PorterDuff.Mode.SRC_ATOP);

            getSupportActionBar().setHomeAsUpIndicator(backArrow);

            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.belvifen_actionbar_background));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // The up arrow just finishes this activity, returning to whatever started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	active = false;
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	active = true;
    }
}
