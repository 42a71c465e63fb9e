/*
 * A BitmapDrawable shell that paints only its swappable inner drawable and draws nothing until one
 * is assigned.
 */
package com.belvifen.views;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class OverlayDrawable extends BitmapDrawable {

    public Drawable drawable;

    @Override
    public void draw(Canvas canvas) {
        if (drawable != null)
        {
            drawable.draw(canvas);
        }
    }
}
