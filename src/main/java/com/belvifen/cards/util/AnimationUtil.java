/*
 * Plays a fade-in animation loaded from a resource on a view. The duration argument is used as the
 * start offset, so it delays the start of the fade. The length of the fade comes from the
 * resource, and fadeInSlow uses the slower one.
 */
package com.belvifen.cards.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.belvifen.cards.R;

public class AnimationUtil {

    public static void fadeIn(Context context, View view, int duration) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.alpha_fade_in);
        fadeIn.setStartOffset(duration);
        view.startAnimation(fadeIn);
    }

    public static void fadeInSlow(Context context, View view, int duration) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.alpha_fade_in_slow);
        fadeIn.setStartOffset(duration);
        view.startAnimation(fadeIn);
    }

}
