/*
 * Hands out view IDs. Below API 17 it uses its own atomic counter, and otherwise it uses the
 * platform generator.
 */
package com.belvifen.cards.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class IdUtil {

    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    public static int generateViewId() {
        for (;;) {
            final int result = viewIdCounter.get();
            // Aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // For example, when the counter holds 0x00FFFFFF, that value is returned and the
            // counter goes back to 1.
            if (newValue > 0x00FFFFFF) newValue = 1;
            // The compare-and-set fails if another thread changed the counter in the meantime, and
            // the loop then tries again, so no two callers get the same value within one cycle.
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public static int getId(Activity activity) {
        int id;
        if (Build.VERSION.SDK_INT < 17) {
            id = IdUtil.generateViewId();
        } else {
            id = View.generateViewId();
        }
        return id;
    }

}
