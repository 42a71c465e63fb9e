/*
 * Hands out view ids: the platform's View.generateViewId from JELLY_BEAN_MR1 on, or an id from its
 * own atomic counter on earlier releases.
 */
package com.belvifen.cards.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {
  private static final AtomicInteger counter = new AtomicInteger(1);

  /**
   * The compare-and-set loop retries whenever another thread moved the counter between get and
   * set, so concurrent callers each receive a distinct value.
   */
  public static int nextId() {
      // ids wrap back to 1 once they would exceed 0x00FFFFFF
    int result;
    for (;;) {
      result = counter.get();
      int newValue = result + 1;
      // For example, a counter at 16777215 returns 16777215 and resets itself to 1.
      if (newValue > 16777215) newValue = 1;
      if (counter.compareAndSet(result, newValue)) {
        return result;
      }
    }
  }

  public static int generateViewId(Activity activity) {
      final View v = activity.findViewById(android.R.id.content);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
          return ViewIdGenerator.nextId();
      }
      else {
          return View.generateViewId();
      }
  }
}
