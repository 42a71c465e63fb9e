package com.belvifen.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belvifen.cards.R;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.ThemeUtils;

/**
 * Generic activity used to implement a unified look across all activities.
 *
 */
public class BelvifenActionBarActivity extends AppCompatActivity {
    /**
     * True from onCreate or onResume until onPause, so it reports whether the activity is in the
     * foreground.
     */
    private boolean running = false;

    /**
     * Adds an icon based button to the ActionBar using the passed icon ID, and onClick listener
     * and view id so it can be accessed using findViewById.
     *
     * @param iconId Icon to show on the button.
     * @param listener The {@link android.view.View.OnClickListener} used to respond to the user click.
     * @param id The ID to assign to to view so the button can be accessed using the findViewById mechanism.
     * @return {@link android.view.View} representing the button.
     */
    public View addABMenuButton(int iconId, View.OnClickListener listener, int id) {
        LinearLayout layout = getSupportActionBar()
                .getCustomView()
                .findViewById(R.id.containerActionBarButtons);
        // Inflated without a parent, so layout parameters on the button's root are dropped and
        // addView uses defaults.
        View button = LayoutInflater.from(this).inflate(R.layout.action_bar_button, null);
        layout.addView(button);
        FontUtil.setFontIcon(button.findViewById(R.id.abMenuButtonIcon), getString(iconId));
        button.setOnClickListener(listener);
        // If two buttons get the same id, findViewById returns only the first one.
        button.setId(id);

        return button;
    }

    public Context getContext() {
        return this;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the next activity.
     */
    public void nextActivity(Class className) {
        startActivity(new Intent(this, className));
    }
    /**
     * Starts the next activity and finishes this one.
     *
     * @param classname The class to invoke the next activity.
     */
    public void nextActivityAndFinish(Class classname) {
        nextActivity(classname);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        running = true;
        // The theme must be applied before super.onCreate so every view created afterwards uses
        // it.
        ThemeUtils.setThemeToActivity(this);

        super.onCreate(savedInstanceState);

        // Fonts and other things
        FontUtil.init(this);

        // The theme must supply an action bar, because the result is used without a null check
        // throughout.
        getSupportActionBar().setBackgroundDrawable(
                ContextCompat.getDrawable(this, R.drawable.shape_actionbar));

        getSupportActionBar().setCustomView(R.layout.action_bar_main); // Our custom action bar.
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Icon
        getSupportActionBar().setIcon(R.drawable.ab_logo75);

        // Custom back button color
        if( Build.VERSION.SDK_INT >= 23 ) {
            Drawable upArrow = getApplicationContext().getDrawable(R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(getResources().getColor(R.color.belvifen_control_element_text),
                    PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);

            // Update the status bar color
            Window window = getWindow();
            // The status bar must not be translucent and the window must draw system bar
            // backgrounds, or setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.belvifen_green));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes this activity and returns to whatever is below it on the back stack,
        // not to a declared parent.
        if (item.getItemId() == android.R.id.home) {
            // Just finish the activity
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        running = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        running = true;
    }

    /**
     * Removes all action bar buttons in case we don't need them, etc.
     */
    public void removeAllActionBarButtons() {
        // This also removes buttons added by addABMenuButton; they must be added again if needed.
        LinearLayout layout = getSupportActionBar()
                .getCustomView()
                .findViewById(R.id.containerActionBarButtons);
        layout.removeAllViews();
    }

    /**
     * Sets the action bar text.
     *
     * @param text Text to set.
     */
    public void setActionBarText(String text) {
        // The custom action bar layout must contain actionBarText.
        TextView actionBarText = getSupportActionBar().getCustomView()
                .findViewById(R.id.actionBarText);
        actionBarText.setText(text);
    }
}
