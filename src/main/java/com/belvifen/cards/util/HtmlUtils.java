/*
 * Static helpers that move card HTML between Android text spans, WebView pages and the stored
 * form. For display, buildCardHtml points img and source tags at local file URLs through
 * ImageSync, keeping each remote URL in the element's id. It then wraps the result with CSS built
 * from AppPrefs and a script whose functions call the "Android" object that loadHtmlWithStyle
 * registers before loading the page. For saving, prepareHtmlForSaving copies each id back into src
 * and keeps only the body, so it undoes the display rewrite and expects that rewrite to have run
 * first. The remaining methods cover time, hashing, toasts, locale parsing and MIME lookup.
 */
package com.belvifen.cards.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.core.BelvifenApplication;

import logging.core.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

public class HtmlUtils {
    /**
     * Converts an html string to a Spanned
     *
     * @param html string with html tags
     */
    @SuppressWarnings("deprecation")
    public static Spanned toSpanned(String html) {

        // A null input gives null rather than an empty span, so callers that dereference the
        // result need non-null html.
        if (html == null) {
            return null;
        }

        Spanned result = null;
        // The flag-taking overload exists from Android N; FROM_HTML_MODE_LEGACY asks it for the
        // legacy conversion, and the one-argument call on older releases covers the same case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }
        return result;
    }

    /**
     * Same version split as toSpanned, but it also passes an ImageGetter that supplies drawables
     * for img tags and a TagHandler for tags the framework leaves alone, such as lists in
     * ListTagHandler; html is not null-checked here.
     */
    @SuppressWarnings("deprecation")
    public static Spanned toSpannedWithImages(String html, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {

        Spanned result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        } else {
            result = Html.fromHtml(html, imageGetter, tagHandler);
        }
        return result;
    }

    /**
     * Formats the current instant as year-month-day and 24-hour time with seconds, in the device's
     * default locale and time zone; a new formatter is built on each call.
     */
    public static String currentDateTime() {

        Date now = new Date();
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        final String strDate = sdfDate.format(now);

        return strDate;
    }

    /**
     * Whole seconds since the Unix epoch: milliseconds divided by 1000, then narrowed to int.
     */
    public static int unixTime() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Returns the application label
     */
    public static String appName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as a literal rather than a string resource, so
        // nonLocalizedLabel is read instead of resolving a resource id.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static String extractBodyText(String html) {
        // Jsoup.parse always builds html, head and body elements, so even a bare fragment has a
        // body to select; the inner HTML of that body is returned.
        Document doc = Jsoup.parse(html);
        return doc.select("body").first().html();
    }

    public static String mimeTypeOfUrl(String url) {
        // MimeTypeMap knows only common extensions, so an unknown or missing one yields null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            return mime;
        }
        return null;
    }

    public static String stripEmphasis(String html) {
        // remove <i> and <em>
        html = html.replaceAll("(?s)<i>.*?</i>", "");
        html = html.replaceAll("(?s)<em>.*?</em>", "");
        // remove other remaining html
        html = htmlToPlainString(html);
        return html;
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, or null
     * if MD5 is unavailable.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.reset();
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            // Create Hex String
            BigInteger md5Hex = new BigInteger(1, messageDigest);
            String md5Str = md5Hex.toString(16);

            // Restores the dropped zeros: a digest whose first byte is 0x0a prints as 31 hex
            // digits and gets one "0" prepended, giving 32.
            while (md5Str.length() < 32) {
                md5Str = "0" + md5Str;
            }
            return md5Str;
        } catch (NoSuchAlgorithmException e) {
            // The crash-report call is wrapped so a failure of the reporter itself only logs
            // instead of escaping the outer handler.
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
            } catch (Exception ex) {
                Logger.error("Fabric was not yet initialized!");
            }
            Logger.exception(e);
        }
        return null;
    }

    /**
     * Add required css rules to html
     *
     * @param html       html for card
     * @param context    context used to read the font settings
     * @return html fragment for card content
     */
    public static String buildCardHtml(String html, Context context) {

        // These run first and store each remote URL in the element's id, which
        // prepareHtmlForSaving relies on to restore the src values.
        html = replaceRemoteImages(html);
        html = replaceRemoteSounds(html);

        // remove identation
        html = html.replaceAll("margin-left: (\\d).(\\d\\d)cm; text-indent: -\\1.\\2cm;", "");
        html = html.replaceAll("margin-left: (\\d).(\\d\\d)cm;", "");

        boolean enforced = AppPrefs.isFontSizeEnforced(context);

        String enforced_string = "";
        if (enforced) {
            // " !important" lets the font-size rule override sizes set inline in the card HTML.
            enforced_string = " !important";
        }

        String additional_rule = "";

        if (AppPrefs.isDarkMode()) {
            // In dark mode, images whose src contains "latex-" are colour-inverted and then
            // hue-rotated by 180 degrees, so dark-on-light formulas turn light-on-dark while other
            // hues stay near their original colours.
            additional_rule = " img[src*=\"latex-\"] { filter: invert(100%) hue-rotate(180deg); } ";
            Logger.debug("*** Additional rule for GIF: " + additional_rule);
        }

        // The font-size rule uses the * selector, so it applies to every element rather than
        // inheriting from body.
        String css = "<style type=\"text/css\"> body { color: #5d5d5d; } " +
                " iframe {max-width: 100%;} " +
                " img { max-width: 100% !important; height:auto !important; } " +
                additional_rule +
                " table { max-width: 100% !important; } " +
                " audio { max-width: 100% !important; } " +
                " iframe { max-width: 100% !important; } " +
                " pre { white-space: pre; white-space: pre-wrap; word-wrap: break-word;}" +
                " b, strong { font-weight: bold; } " +
                " i, em { font-style: italic; } " +
                " * { font-size: " + AppPrefs.getFontSize(context) + enforced_string + ";}" +
                " .legalbasis-link { color: #990000;}" +

                "</style>";

        // The script functions only forward to the "Android" object, which exists in the page only
        // after loadHtmlWithStyle has registered WebAppBridge under that name; loadLegalisDoc
        // passes five data- attributes of the clicked element.
        return "<html><head>" + css + "</head><body>" + html +
                "<script type=\"text/javascript\">\n" +
                "   function showAndroidToast(toast) {\n" +
                "       Android.showToast(toast);\n" +
                "   }\n" +
                "   function loadLegalisDoc(element) {" +
                "       Android.loadLegalisDoc(element.getAttribute('data-parprefix'), element.getAttribute('data-artref'), element.getAttribute('data-parref'), element.getAttribute('data-pktref'), element.getAttribute('data-abrev'));\n" +
                "    }\n" +
                "</script></body></html>";
    }

    /**
     * Prepares html for saving. Restores the original image and source urls
     * and keeps only the content of the body.
     *
     * @param html string that contains/is html
     * @return html representing content entered by user, without header
     */
    public static String prepareHtmlForSaving(String html) {

        Logger.debug(HtmlUtils.class.toString(), "Preparing html for saving: " + html);

        // Both id replacements come before extractBodyText because each returns a whole parsed
        // document, and the body is cut out of that document last.
        html = replaceImageIds(html);
        html = replaceSourceIds(html);
        html = extractBodyText(html);
        // Newlines are dropped and the ends trimmed, so the stored form is a single line of body
        // markup.
        html = html.replace("\n", "");
        html = html.trim();

        Logger.debug(HtmlUtils.class.toString(), "Result: " + html);

        return html;
    }

    public static void showToast(String text, Context context) {
        showToastWithDuration(text, context, Toast.LENGTH_SHORT);
    }

    /**
     * A null context shows nothing; the toast is placed at the top with a 120-pixel vertical
     * offset, and any exception while making or showing it is reported and logged instead of
     * thrown.
     */
    public static void showToastWithDuration(String text, Context context, int duration) {
        if (context != null) {
            try {
                Toast toast = Toast.makeText(context, text, duration);
                toast.setGravity(Gravity.TOP, 0, 120);
                toast.show();
            } catch (Exception e) {
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                } catch (Exception ex) {
                    Logger.error("Fabric was not yet initialized!");
                }
                Logger.exception(e);
            }
        }
    }

    public static String replaceImageIds(String htmlstring) {
        Document doc = Jsoup.parse(htmlstring);
        Elements images = doc.select("img");
        for (Element image : images) {
            // Puts back the URL that replaceRemoteImages saved in the id attribute.
            image.attr("src", image.attr("id"));
        }
        return doc.outerHtml();
    }

    public static String replaceSourceIds(String htmlstring) {
        Document doc = Jsoup.parse(htmlstring);
        Elements sources = doc.select("source");
        for (Element source : sources) {
            // Same restore as replaceImageIds, for the source elements that replaceRemoteSounds
            // rewrote.
            source.attr("src", source.attr("id"));
        }
        return doc.outerHtml();
    }

    /**
     * Null input returns an empty string, and any exception returns the input unchanged, so a
     * failure leaves remote URLs in place instead of breaking the card.
     */
    public static String replaceRemoteImages(String html) {

        Context context = BelvifenApplication.getAppContext();

        try {
            if (html != null) {
                Document doc = Jsoup.parse(html);
                Elements images = doc.select("img");

                String dir = ImageSync.getImageDirectory(context);
                for (Element image : images) {
                    String imgUrl = image.attr("src");
                    // The remote URL is kept in the id before src changes, so saving can restore
                    // it.
                    image.attr("id", imgUrl);

                    String local_filename = ImageSync.getFileName(imgUrl);
                    if (ImageSync.imageExists(local_filename)) {
                        // The file URL is the directory string followed directly by the local file
                        // name.
                        String file_protocol = "file://" + dir + local_filename;
                        image.attr("src", file_protocol);
                        continue;
                    } else {
                        // When the file is not cached, a download is attempted and the file
                        // checked again; if it is still missing, src keeps the remote URL.
                        ImageSync.downloadImage(imgUrl, ImageSync.getFileName(imgUrl));
                        if (ImageSync.imageExists(local_filename)) {
                            String file_protocol = "file://" + dir + local_filename;
                            image.attr("src", file_protocol);
                            continue;
                        }
                    }
                }
                return doc.outerHtml();
            }
            return "";
        } catch (Exception e) {
            Logger.error("*** There was an exception while trying to replace remote images:");
            Logger.exception(e);
            return html;
        }
    }

    /**
     * Same rewrite as replaceRemoteImages, applied to source elements; audio files go through
     * ImageSync and the same image directory.
     */
    public static String replaceRemoteSounds(String html) {

        Context context = BelvifenApplication.getAppContext();

        try {
            if (html != null) {
                Document doc = Jsoup.parse(html);
                Elements audios = doc.select("source");

                String dir = ImageSync.getImageDirectory(context);
                for (Element audio : audios) {
                    String src = audio.attr("src");
                    audio.attr("id", src);

                    String local_filename = ImageSync.getFileName(src);
                    if (ImageSync.imageExists(local_filename)) {
                        String file_protocol = "file://" + dir + local_filename;
                        audio.attr("src", file_protocol);
                        continue;
                    } else {
                        ImageSync.downloadImage(src, ImageSync.getFileName(src));
                        if (ImageSync.imageExists(local_filename)) {
                            String file_protocol = "file://" + dir + local_filename;
                            audio.attr("src", file_protocol);
                            continue;
                        }
                    }
                }
                return doc.outerHtml();
            }
            return "";
        } catch (Exception e) {
            Logger.error("*** There was an exception while trying to replace remote sounds:");
            Logger.exception(e);
            return html;
        }
    }

    public static void setViewText(View view, String text) {
        // Throws ClassCastException if the view is not a TextView.
        TextView tv = (TextView) view;
        tv.setText(text);
    }

    public static void loadHtmlIntoWebView(String str, WebView wv, Activity act) {
        // Uses the base URL from AppPrefs, so relative links and resources in the card resolve
        // against it.
        HtmlUtils.loadHtmlWithStyle(str, wv, act, AppPrefs.getWebBaseUrl());
    }

    public static void loadHtmlWithStyle(String str, WebView wv, Activity act, String baseUrl) {

        // JavaScript is needed both for the bridge functions written by buildCardHtml and for the
        // click handlers injected when the page finishes.
        wv.getSettings().setJavaScriptEnabled(true);

        wv.getSettings().setPluginState(WebSettings.PluginState.ON);

        // The bridge is registered under "Android", the name used by the scripts above; the
        // WebView exposes an added interface only to pages loaded after the call, so it comes
        // before loadDataWithBaseURL.
        wv.addJavascriptInterface(new WebAppBridge(act, act), "Android");
        wv.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                Logger.debug("*** WebView message: " + cmsg.message());
                // Returning true marks the console message as handled after it is sent to the
                // debug log.
                return true;
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView current_wv, String url) {

                // evaluateJavascript exists from KitKat; older releases run the same script
                // through a javascript: URL. Either way, each img present when loading finishes
                // gets a click listener that passes its resolved src to Android.showImage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    current_wv.evaluateJavascript(
                            "var img = document.getElementsByTagName('img'); for (var i = 0; i < img.length; ++i) {" +
                                    "img[i].addEventListener(\"click\", function() {" +
                                    "Android.showImage(this.src);" +
                                    "}, false);};", null);
                }
                else {
                    current_wv.loadUrl(
                            "javascript:(function(){var img = document.getElementsByTagName('img'); for (var i = 0; i < img.length; ++i) {" +
                                    "img[i].addEventListener(\"click\", function() {" +
                                    "Android.showImage(this.src);" +
                                    "}, false);};})()");
                }
            }

            // Every navigation the page attempts is handed to an ACTION_VIEW intent, for example a
            // browser, and returning true keeps the WebView on the card; the view's context is
            // cast to Activity to start it.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                ((Activity) view.getContext()).startActivity(i);
                return true;
            }
        });

        // The last argument sets the history entry to about:blank, and the content is read as
        // UTF-8 HTML.
        wv.loadDataWithBaseURL(baseUrl, str, "text/html", "UTF-8", "about:blank");
    }

    /**
     * Splits on commas: "de,AT" gives language de and country AT, a single token leaves the
     * country empty, and tokens after the second are ignored.
     */
    public static Locale parseLocale(String language) {

        String language_re = "";
        String country_re = "";

        StringTokenizer token = new StringTokenizer(language, ",");

        if (token.hasMoreTokens()) {
            String language_token = token.nextElement().toString();
            language_re = language_token;
        }

        if (token.hasMoreTokens()) {
            String country_token = token.nextElement().toString();
            country_re = country_token;
        }

        Locale result = new Locale(language_re, country_re);

        return result;
    }

    public static String htmlToPlainString(String html) {
        // toString keeps only the text of the spans, dropping all markup.
        return HtmlUtils.toSpanned(html).toString();
    }

    /**
     * Converts a Spanned back to html.
     *
     * @param spanned html string
     * @return html.
     */
    public static String spannedToHtml(Spanned spanned) {
        String result;
        // The option-taking overload exists from Android N; older releases use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.toHtml(spanned, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.toHtml(spanned);
        }

        return result;
    }
}
