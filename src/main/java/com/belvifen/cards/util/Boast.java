/*
 * Wraps a Toast so that showing a new one cancels the last one shown, by default, instead of
 * letting them queue. The makeText overloads build the wrapper from text or a string resource and
 * use LENGTH_SHORT when no duration is given. The showText overloads build the wrapper and show it
 * in one call. The instance shown last is kept in one static volatile field that all instances
 * share.
 */
package com.belvifen.cards.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * Makes Toast look like boasts
 */
public class Boast {

    private Toast toast;

    /**
     * @param toast Construct an BoastToast object.
     */
    private Boast(Toast toast) {
        // Failing here means that cancel and show never have to deal with a null toast.
        if (toast == null) {
            throw new NullPointerException("Boast.Boast(Toast) requires a non-null parameter.");
        }
        this.toast = toast;
    }

    /**
     * @see android.widget.Toast#makeText(android.content.Context, CharSequence, int)
     */
    @SuppressLint("ShowToast")
    public static Boast makeText(Context context, CharSequence text, int duration) {
        return new Boast(Toast.makeText(context, text, duration));
    }

    public static void showText(Context context, CharSequence text, int duration) {
        makeText(context, text, duration).show();
    }

    /**
     * @see android.widget.Toast#cancel()
     */
    public void cancel() {
        toast.cancel();
    }

    /**
     * This is the instance passed to show most recently, and every show replaces it, even when
     * cancelPrevious is false.
     */
    private static volatile Boast currentToast = null;

    public void show() {
        show(true);
    }

    @SuppressLint("ShowToast")
    public static Boast makeText(Context context, int resId, int duration) throws Resources.NotFoundException {
        return new Boast(Toast.makeText(context, resId, duration));
    }

    public static void showText(Context context, int resId, int duration) throws Resources.NotFoundException {
        makeText(context, resId, duration).show();
    }

    /**
     * When cancelPrevious is false, the earlier toast is left alone and the new one waits behind
     * it.
     */
    public void show(boolean cancelPrevious) {
        if (cancelPrevious && currentToast != null) {
            currentToast.cancel();
        }
        currentToast = this;
        toast.show();
    }

    @SuppressLint("ShowToast")
    public static Boast makeText(Context context, CharSequence text) {
        return new Boast(Toast.makeText(context, text, Toast.LENGTH_SHORT));
    }

    public static void showText(Context context, CharSequence text) {
        makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    @SuppressLint("ShowToast")
    public static Boast makeText(Context context, int resId) throws Resources.NotFoundException {
        return new Boast(Toast.makeText(context, resId, Toast.LENGTH_SHORT));
    }

    public static void showText(Context context, int resId) throws Resources.NotFoundException {
        makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

}
