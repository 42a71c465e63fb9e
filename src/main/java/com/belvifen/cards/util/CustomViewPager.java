/*
 * A ViewPager whose swiping can be switched off: while locked, both touch hooks return false
 * without calling the base pager, so drags neither move pages nor get taken from child views.
 */
package com.belvifen.cards.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {

    // When true, the pager ignores touch input so pages cannot be swiped.
    private Boolean swipeLocked = false;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeLocked(Boolean value) {
        this.swipeLocked = value;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so when locked the base pager never sees the event at all.
        return !swipeLocked && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !this.swipeLocked && super.onTouchEvent(event);
    }
}
