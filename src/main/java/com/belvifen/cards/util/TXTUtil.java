package com.belvifen.cards.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.util.Patterns;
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

import com.crashlytics.android.Crashlytics;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.activity.BelvifenApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class TXTUtil {

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html, Html.ImageGetter imgGetter, Html.TagHandler tagHandler) {
		// From API 24, FROM_HTML_MODE_LEGACY gives the same block spacing as the older deprecated
		// overload, so output looks alike on all versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imgGetter, tagHandler);
		}
		else {
			return Html.fromHtml(html, imgGetter, tagHandler);
		}
	}

	@SuppressWarnings("WeakerAccess")
    public static String generateDateStamp() {
		Date date = new Date();
		// Formats today's date in the device's default time zone and locale, e.g. year-month-day
		// with zero-padded fields.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return sdf.format(date);
	}

	@SuppressWarnings({"WeakerAccess", "unused"})
    public static String generateTimeStamp() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return sdf.format(date);
	}

	@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
    public static int generateUnixTimeStamp() {
		// Milliseconds are divided down to whole seconds, so 12,345 ms gives 12; the cast to int
		// keeps seconds since the epoch as an int.
		int timestamp = (int)(System.currentTimeMillis() / 1000);
		return timestamp;
	}

	public static String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		// labelRes is 0 when the app label is a literal string, so nonLocalizedLabel is used.
		// Otherwise the label is resolved as a string resource, which localizes it.
		return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
	}

	public static String getBodyOfHtmlDoc(String htmlDoc) {
		org.jsoup.nodes.Document doc = Jsoup.parse(htmlDoc);
		// Jsoup always builds html, head and body elements, even for a bare fragment, so first()
		// finds a body. Only its inner HTML is returned.
		return doc.getElementsByTag("body").first().html();
	}

	public static String getMimeType(String url) {
		String type = null;
		// The result is null when the URL has no extension, or when the extension has no known
		// MIME type.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}

	@SuppressWarnings("RegExpSimplifiable")
	public static String htmlToTTS(String html) {
		// (?s) lets . span line breaks, and the lazy .*? stops at the first closing tag. So "a
		// <i>x</i> b <i>y</i>" becomes "a  b ", removing both runs and their text before the rest
		// is converted to plain text.
		html = html.replaceAll("(?s)<i>.*?</i>", "");
		html = html.replaceAll("(?s)<em>.*?</em>", "");

		return stripHtml(html);
	}

    public static boolean isEmailValid(CharSequence email) {
        // matches() requires the whole sequence to be an address; a valid address with extra text
        // around it fails.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String makeTablesFlexible(String html) {
		org.jsoup.nodes.Document doc = Jsoup.parse(html);
		Elements elements = doc.getElementsByTag("p");

		for (Element element : elements) {
			element.attr("style");
		}

		// outerHtml returns the whole parsed document, so a fragment comes back wrapped in html,
		// head and body tags.
		return doc.outerHtml();
	}

	public static String md5(final String s) {
		MessageDigest digest;
        try {
            // When MD5 is unavailable the error is logged and null is returned, so callers must
            // handle null.
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            try {
                Crashlytics.logException(e);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(e);
			return null;
        }
        digest.reset();
		byte[] bData;
		digest.update((s).getBytes());
		bData = digest.digest();
		// Signum 1 reads the digest as a positive number. toString(16) drops leading zeros, so the
		// loop pads to 32 hex digits; a digest whose first byte is 0x0a gives 31 digits and gets
		// one "0" in front.
		BigInteger bi = new BigInteger(1, bData);
		String hash = bi.toString(16);
		String pad = "";
		for(int i = 0; i < 32 - hash.length(); i++)
			pad += "0";
		return pad + hash;
	}

	public static String prepareHtmlForDisplay(String htmlFromDB, String applicationPrefix, Context context) {

		String htmlBody = htmlFromDB;
		// The media swap runs first, so the margin patterns below act on the rewritten HTML.
		htmlBody = replaceRemoteImages(htmlBody);
		htmlBody = replaceRemoteSounds(htmlBody);

		// The backreferences make the indent match the margin, so a hanging indent such as
		// "margin-left: 0.63cm; text-indent: -0.63cm;" is removed whole. The next line then
		// removes any margin-left left on its own; in the opposite order the text-indent part
		// would remain.
		htmlBody = htmlBody.replaceAll("margin-left: (\\d).(\\d\\d)cm; text-indent: -\\1.\\2cm;", "");
		htmlBody = htmlBody.replaceAll("margin-left: (\\d).(\\d\\d)cm;", "");

		// When the preference is set, the font-size rule gets !important so it overrides sizes set
		// inline in the card HTML.
		String enforce = Prefs.getEnforceFontSize(context) ? " !important" : "";

		String adhoc = "";

		if (Prefs.nightModeIsOn()) {
			// Images whose src contains "latex-" are inverted with a 180-degree hue turn, so dark
			// text on white becomes light on dark while colours keep roughly their hue.
			adhoc = " img[src*=\"latex-\"] { filter: invert(100%) hue-rotate(180deg); } ";
            Timber.d("*** Additional rule for GIF: " + adhoc);
		}

		final String head = "<style type=\"text/css\"> body {color: #5d5d5d; } "
                +" iframe {max-width: 100%;} "
				+ " img { max-width: 100% !important; height:auto !important; } "+adhoc
				+ " table { max-width: 100% !important; }  audio { max-width: 100% !important; }  iframe { max-width: 100% !important; }  pre { white-space: pre; white-space: pre-wrap; word-wrap: break-word;} b, strong { font-weight: bold; }  i, em { font-style: italic; }  * { font-size: " + Prefs.getViewFontSize(context) + enforce + ";} .legalbasis-link { color: #990000;}"
				+	"</style>";

        // These functions call the JavaScript interface named Android, which showContentInWebView
        // registers, so the page only works when it is loaded that way.
        final String jsAndroidCodeToShowImage =
                "<script type=\"text/javascript\">\n"
                        +"   function showAndroidToast(toast) {\n"
                        +"       Android.showToast(toast);\n"
                        +"   }\n"
				        + "   function loadLegalisDoc(element) {"
                        + "       Android.loadLegalisDoc(element.getAttribute('data-parprefix'), element.getAttribute('data-artref'), element.getAttribute('data-parref'), element.getAttribute('data-pktref'), element.getAttribute('data-abrev'));\n"
                        + "    }\n"
                        +"</script>";

        return "<html><head>" + head + "</head><body>" + htmlBody +
                jsAndroidCodeToShowImage + "</body></html>";
    }

	public static String prepareHtmlForSaving(String htmlBody) {

		Timber.d("Preparing html for saving: " + htmlBody);
		// The local-to-remote swap relies on the id attribute that replaceRemoteImages and
		// replaceRemoteSounds stored, so HTML saved here holds the original URLs again.
		// getBodyOfHtmlDoc then removes the document wrapper that Jsoup added.
		htmlBody = replaceLocalImages(htmlBody);
		htmlBody = replaceLocalSounds(htmlBody);

		htmlBody = getBodyOfHtmlDoc(htmlBody);
		htmlBody = htmlBody.replace("\n", "").trim();

		Timber.d("Result: " + htmlBody);

		return htmlBody;
	}

	public static void belvifenToast(String text, Context context) {
		// A length of 0 equals Toast.LENGTH_SHORT.
		belvifenToastWithLength(text, context, 0);
	}

	public static void belvifenToastWithLength(String text, Context context, int length) {
		// A null context is ignored without any message. A failure to build or show the toast,
		// such as a call from a thread without a Looper, is logged and not rethrown.
		if (context != null) {
			Toast toast;
			try {
				toast = Toast.makeText(context, text, length);
				toast.setGravity(Gravity.TOP, 0, 120);
				toast.show();
			} catch (Exception e) {
                try {
                    Crashlytics.logException(e);
                } catch (Exception ex) {
                    Timber.e("Fabric was not yet initialized!");
                }
				Timber.e(e);
			}

		}
	}

    @SuppressWarnings("ConstantConditions")
    public static String replaceLocalImages(String htmlBody) {
        Document document = Jsoup.parse(htmlBody);
        Elements elements = document.getElementsByTag("img");

        for (Element element : elements) {
            // If an image has no id, Jsoup returns an empty string, so its src becomes empty.
            element.attr("src", element.attr("id"));
        }

        return document.outerHtml();
    }

    @SuppressWarnings("ConstantConditions")
    public static String replaceLocalSounds(String htmlBody) {
        Document document = Jsoup.parse(htmlBody);
        Elements elements = document.getElementsByTag("source");

        for (Element element : elements) {
            element.attr("src", element.attr("id"));
        }

        return document.outerHtml();
    }

	/**
	 * If there are remote links like <img src="http://..." />
	 * then this method saves the file locally and inserts the <img src="/dir/to/savedfile.jpg" /> link.
	 * The download happens synchronously.
	 */
	public static String replaceRemoteImages(String htmlBody) {
		Context context = BelvifenApplication.getContext();
		String content = "";

		try {

			// Null input returns the empty string that content starts with. Any exception returns
			// the input unchanged.
			if (null != htmlBody) {
				Document document = Jsoup.parse(htmlBody);
				Elements elements = document.getElementsByTag("img");

				String saveFileAt = FileHelper.getStorageDir(context);

				for (Element element : elements) {
					String url = element.attr("src");

                    // The original URL is stored in id, overwriting any existing id, so
                    // replaceLocalImages can restore it before saving.
                    element.attr("id", url);

					String filename = FileHelper.getFileName(url);

					// A file already cached is reused; the download runs only when it is missing.
					// If the file is still absent after the download, src keeps the remote URL.
					if (FileHelper.fileExistsLocally(filename)) {
						element.attr("src", "file://" + saveFileAt + filename);
					}
					else {
						FileHelper.downloadFile(url, FileHelper.getFileName(url));

						if (FileHelper.fileExistsLocally(filename)) {
							element.attr("src", "file://" + saveFileAt + filename);
						}
					}
				}

				content = document.outerHtml();
			}
		} catch (Exception e) {
			Timber.e("*** There was an exception while trying to replace remote images:");
			Timber.e(e);
			content = htmlBody;
		}

		return content;
	}

    /**
     * If there are remote links like <source src="http://..." />
     * then this method saves the file locally and inserts the local file link.
     * The download happens synchronously.
     */
    public static String replaceRemoteSounds(String htmlBody) {
        Context context = BelvifenApplication.getContext();
        String content = "";

        try {

            // Same null, caching and fallback rules as replaceRemoteImages, applied to source
            // elements.
            if (null != htmlBody) {
                Document document = Jsoup.parse(htmlBody);
                Elements elements = document.getElementsByTag("source");

                String saveFileAt = FileHelper.getStorageDir(context);

                for (Element element : elements) {
                    String url = element.attr("src");

                    element.attr("id", url);

                    String filename = FileHelper.getFileName(url);

                    if (FileHelper.fileExistsLocally(filename)) {
                        element.attr("src", "file://" + saveFileAt + filename);
                    }
                    else {
                        FileHelper.downloadFile(url, FileHelper.getFileName(url));

                        if (FileHelper.fileExistsLocally(filename)) {
                            element.attr("src", "file://" + saveFileAt + filename);
                        }
                    }
                }

                content = document.outerHtml();
            }
        } catch (Exception e) {
            Timber.e("*** There was an exception while trying to replace remote sounds:");
            Timber.e(e);
            content = htmlBody;
        }

        return content;
    }

    // Always overwrites!
    public static void saveStringToFile(String filename, String content, Context context) {

		Timber.d("***** Saving String to file " + filename);

		try {
			Environment.getExternalStorageDirectory();

			// mkdirs creates the storage folder if needed; its result is ignored because an
			// existing folder also returns false.
			File folder = new File(FileHelper.getStorageDir(context.getApplicationContext()));
			//noinspection ResultOfMethodCallIgnored
			folder.mkdirs();

            String path = FileHelper.getStorageDir(context.getApplicationContext()) + filename;

            File file = new File(path);

            if (file.exists()) file.delete();

            // OutputStreamWriter uses the platform's default charset. The writer is closed in
            // finally even when write fails.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    new FileOutputStream(file));
            try {
                outputStreamWriter.write(content);
            } finally {
                outputStreamWriter.close();
            }
		} catch (FileNotFoundException e) {
            try {
                Crashlytics.logException(e);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(e);
		} catch (IOException e) {
            try {
                Crashlytics.logException(e);
            } catch (Exception ex) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(e);
		}
	}

	public static void set(View view, String value) {
		// The view must be a TextView or a subclass; anything else throws ClassCastException.
		TextView textView = (TextView) view;
		textView.setText(value);
	}

	public static void showContentInWebView(String htmlInput, WebView webView, Activity context) {
		// The base URL for relative links comes from Prefs.getApplicationPrefix.
		showContentInWebView(htmlInput, webView, context, Prefs.getApplicationPrefix());
	}

	/**
	 * Splits on commas: "en,US" gives language en, country US; "de" gives country empty; an empty
	 * string gives an empty Locale, and extra tokens are ignored.
	 */
	public static Locale stringToLocale(String value) {
		String language = "";
		String country = "";

		StringTokenizer tempStringTokenizer = new StringTokenizer(value, ",");
		if (tempStringTokenizer.hasMoreTokens())
			language = (String) tempStringTokenizer.nextElement();
		if (tempStringTokenizer.hasMoreTokens())
			country = (String) tempStringTokenizer.nextElement();
		return new Locale(language, country);
	}

	public static String stripHtml(String html) {
		// html must not be null: fromHtml returns null for it, and toString would then throw.
		return fromHtml(html).toString();
	}

	@SuppressWarnings("deprecation")
    public static String toHtml(Spanned spannedData) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return Html.toHtml(spannedData, Html.FROM_HTML_MODE_LEGACY);
		}
		else {
			return Html.toHtml(spannedData);
		}
	}

	@SuppressWarnings({"unused", "WeakerAccess"})
    public static String todayStr() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return sdf.format(date);
	}

	@SuppressWarnings("unused")
    public static String tomorrowStr() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		Calendar c = Calendar.getInstance();
		// Calendar.add rolls over month and year ends, so the last day of a month gives the first
		// of the next.
		c.add(Calendar.DATE, 1);// Adding one here !!!
		Date tomorrow = c.getTime();

		return format.format(tomorrow.getTime());

	}

	@SuppressWarnings("unused")
    public static String yesterdayStr() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);// Removing one here !!!
		Date yesterday = c.getTime();

		return format.format(yesterday.getTime());
	}

	public static void set(View view, int value) {
		TextView textView = (TextView) view;
		// setText(int) reads value as a string resource ID, not as a number to display; a plain
		// number would need String.valueOf.
		textView.setText(value);
	}

	@SuppressWarnings("deprecation")
    public static void showContentInWebView(String htmlBody, WebView mWebView, Activity context, String applicationPrefix) {

		// JavaScript must be on for the injected script and click handlers, and the interface is
		// registered under the name "Android" that they call.
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		mWebView.addJavascriptInterface(new WebAppInterface(context, context), "Android");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Console output goes to the log; returning true marks the message as handled.
                Timber.d("*** WebView message: " + cm.message());
                return true;
            }
        });

		mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each load, every img gets a click handler that passes its src to
                // Android.showImage. evaluateJavascript is used from KitKat, and a javascript: URL
                // before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript("var img = document.getElementsByTagName('img'); for (var i = 0; i < img.length; ++i) {img[i].addEventListener(\"click\", function() {Android.showImage(this.src);}, false);};", null);
                } else {
                    view.loadUrl("javascript:(function(){var img = document.getElementsByTagName('img'); for (var i = 0; i < img.length; ++i) {img[i].addEventListener(\"click\", function() {Android.showImage(this.src);}, false);};})()");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is sent to an external ACTION_VIEW activity, and returning true
                // stops the WebView from loading it itself. This casts the view's context to
                // Activity.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ((Activity)view.getContext()).startActivity(intent);
				return true;
			}
		});

		// The base URL lets relative links resolve against applicationPrefix, and about:blank is
		// used as the history URL.
		mWebView.loadDataWithBaseURL(applicationPrefix, htmlBody, "text/html",
				"UTF-8", "about:blank");
	}

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html){
        Spanned result;
        // Returns null for null input instead of throwing.
        if (html == null) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            result = Html.fromHtml(html);
        }

        return result;
    }

}
