/*
 * Holds three typefaces loaded from assets and the context given to init, and applies them to
 * views cast to TextView. init has to run before the setters for the typefaces to be set; setHtml
 * checks for a missing typeface, context or view, while the other setters do not. HTML setters
 * share one ListTagHandler, reset before each conversion, and pass an HtmlImageGetter built from
 * the view and the stored context.
 */
package com.belvifen.cards.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class TypefaceHelper {

    private static Typeface robotoRegularTypeface;
    private static String robotoRegularPath;

    private static Typeface robotoBoldTypeface;
    private static String robotoBoldPath;

    private static Typeface fontAwesomeTypeface;
    private static String fontAwesomePath;

    private static Context context;

    /**
     * A single shared handler, created on first use; it keeps list state between tags, which is
     * why every conversion resets it first.
     */
    private static ListTagHandler tagHandler;

    /**
     * Each call reloads all three typefaces and replaces the stored context.
     */
    public static void init(Context contxt) {        
        fontAwesomePath = "fonts/fontawesome-webfont.ttf";
        fontAwesomeTypeface = Typeface.createFromAsset(contxt.getAssets(), fontAwesomePath);
        robotoRegularPath = "fonts/Roboto-Regular.ttf";
        robotoRegularTypeface = Typeface.createFromAsset(contxt.getAssets(), robotoRegularPath);
        robotoBoldPath = "fonts/Roboto-Bold.ttf";
        robotoBoldTypeface = Typeface.createFromAsset(contxt.getAssets(), robotoBoldPath);
        context = contxt;
    }

    public static void setBold(View view) {
        TextView tv = (TextView) view;
        tv.setTypeface(robotoBoldTypeface, Typeface.BOLD);
    }

    public static void setBoldHtml(View view, String text) {
        if (tagHandler == null) {
            tagHandler = new ListTagHandler();
        }
        tagHandler.reset();
        TextView tv = (TextView) view;
        tv.setTypeface(robotoBoldTypeface, Typeface.BOLD);
        // Unlike setHtml, there is no check for a missing context or view before the image getter
        // is built.
        tv.setText(HtmlUtils.toSpannedWithImages(text, new HtmlImageGetter(view, context), tagHandler));
    }

    public static void setTextColor(View view, int color) {
        TextView tv = (TextView) view;
        tv.setTextColor(color);
    }

    public static void setIconFont(View view) {
        TextView tv = (TextView) view;
        tv.setTypeface(fontAwesomeTypeface);
    }

    public static void setIconText(View view, String text) {
        TextView tv = (TextView) view;
        tv.setTypeface(fontAwesomeTypeface);
        tv.setText(text);
    }

    public static void setRegularFont(View view) {
        TextView tv = (TextView) view;
        tv.setTypeface(robotoRegularTypeface);
    }

    public static void setHtml(View view, String text) {
        if (tagHandler == null) {
            tagHandler = new ListTagHandler();
        }
        tagHandler.reset();

        // A missing typeface from an absent init is skipped rather than passed to setTypeface.
        if (robotoRegularTypeface != null && view != null) {
            TextView tv = (TextView) view;
            tv.setTypeface(robotoRegularTypeface);
        }

        // Without a context, the text falls back to toSpanned, which has no image getter or list
        // handling; a null view sets nothing.
        if (context != null && view != null) {
            TextView tv = (TextView) view;
            tv.setText(HtmlUtils.toSpannedWithImages(text, new HtmlImageGetter(view, context), tagHandler));
        }
        else {
            if (view != null) {
                TextView tv = (TextView) view;
                tv.setText(HtmlUtils.toSpanned(text));
            }
        }
    }
}
