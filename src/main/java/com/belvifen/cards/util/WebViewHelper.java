/*
 * Replaces a WebView's content by loading the asset path nonexistent.html.
 */
package com.belvifen.cards.util;

import android.webkit.WebView;

public class WebViewHelper {
    public static void loadBlankPage(WebView wv) {
        wv.loadUrl("file:///android_asset/nonexistent.html");
    }
}
