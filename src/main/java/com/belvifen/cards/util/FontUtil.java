/*
 * Loads process-wide typefaces from the app assets and applies them to TextViews, together with
 * HTML-converted text when text is given. init must run before the setters, because the typefaces
 * and the context stay null until then. The HTML setters share one static tag handler and reset it
 * before each text. Every view passed in is cast to TextView, so any other view type throws
 * ClassCastException.
 */
package com.belvifen.cards.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

public class FontUtil {

    private static Typeface regularTypeface;
    private static Typeface boldTypeface;
    private static Typeface iconTypeface;

    private static String regularFontPath;
    private static String boldFontPath;
    private static String iconFontPath;
    private static Context context;
    private static HTMLTagHandler tagHandler;

    public static void init(Context ctx) {
        iconFontPath = "fonts/fontawesome-webfont.ttf";
        iconTypeface = Typeface.createFromAsset(ctx.getAssets(), iconFontPath);
        regularFontPath = "fonts/Roboto-Regular.ttf";
        regularTypeface = Typeface.createFromAsset(ctx.getAssets(), regularFontPath);
        boldFontPath = "fonts/Roboto-Bold.ttf";
        boldTypeface = Typeface.createFromAsset(ctx.getAssets(), boldFontPath);
        // The stored context is later handed to URLImageParser to load images found in the HTML
        // text.
        context = ctx;
    }

    public static void setFontNormal(View view) {
        TextView tv = (TextView) view;
        tv.setTypeface(regularTypeface);
    }

    public static void setFontNormal(View view, String text) {
        if (tagHandler == null) {
            tagHandler = new HTMLTagHandler();
        }
        // The handler is shared, so resetting it clears list state left over from the previous
        // text.
        tagHandler.reset();
        if (regularTypeface != null && view != null) {
            TextView tv = (TextView) view;
            tv.setTypeface(regularTypeface);
        }
        // Without a context, the text is converted with no image parser or tag handler. A null
        // view skips both the typeface and the text.
        if (context != null && view != null) {
            ((TextView) view).setText(TXTUtil.fromHtml(text, new URLImageParser(view, context), tagHandler));
        } else if(view != null) {
            ((TextView) view).setText(TXTUtil.fromHtml(text));
        }
    }

    public static void setFontBold(View view) {
        TextView tv = (TextView) view;
        tv.setTypeface(boldTypeface, Typeface.BOLD);
    }

    public static void setFontIcon(View view) {
        TextView tv = (TextView) view;
        tv.setTypeface(iconTypeface);
    }

    public static void setFontBold(View view, String text) {
        if (tagHandler == null) {
            tagHandler = new HTMLTagHandler();
        }
        tagHandler.reset();
        // Unlike setFontNormal, nothing here is checked for null, so view must be a TextView and
        // init should already have run.
        TextView tv = (TextView) view;
        tv.setTypeface(boldTypeface, Typeface.BOLD);
        ((TextView) view).setText(TXTUtil.fromHtml(text, new URLImageParser(view, context), tagHandler));
    }

    public static void setFontIcon(View view, String word) {
        TextView tv = (TextView) view;
        tv.setTypeface(iconTypeface);
        ((TextView) view).setText(word);
    }

    public static void setFontColor(View view, int resourceColor) {
        TextView tv = (TextView) view;
        tv.setTextColor(resourceColor);
    }
}
