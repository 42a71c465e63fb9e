package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.webkit.WebView;

import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.HtmlUtils;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** HtmlUtils' rules for card HTML, plain text, escaping and checksums. */
public class HtmlUtilsTest extends AppTestCase {

    @Test
    public void cardHtmlIsStyledForShowingAndCleanedForSaving() {
        // the font settings as the settings screen stores them
        AppPrefs.saveFontSize("20", ctx);
        ctx.getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putBoolean("enforceFontSize", true).commit();

        String card = "<p style=\"margin-left: 1.25cm; text-indent: -1.25cm;\">Frage</p>";
        String shown = HtmlUtils.buildCardHtml(card, ctx);
        assertTrue(shown, shown.contains("* { font-size: 20 !important;}"));
        assertTrue(shown, shown.contains("<p style=\"\">Frage</p>"));
        assertFalse(shown, shown.contains("invert(100%)"));
        RuntimeEnvironment.setQualifiers("+night");
        assertTrue(HtmlUtils.buildCardHtml(card, ctx).contains("img[src*=\"latex-\"] { filter: invert(100%)"));

        // shown images and sounds point to local files and keep their address in the id
        String saved = HtmlUtils.prepareHtmlForSaving("<html><head></head><body><p>Frage</p>\n"
                + "<img src=\"file:///data/x.png\" id=\"http://host/x.png\">\n"
                + "<audio controls><source src=\"file:///data/a.mp3\" id=\"http://host/a.mp3\"></audio></body></html>");
        assertTrue(saved, saved.startsWith("<p>Frage</p>"));
        assertTrue(saved, saved.contains("<img src=\"http://host/x.png\"") && saved.contains("<source src=\"http://host/a.mp3\""));
        assertFalse(saved, saved.contains("\n") || saved.contains("body") || saved.contains("file:"));
    }

    @Test
    public void htmlTurnsIntoPlainTextAndBack() {
        assertEquals("A & B\nC <D>", HtmlUtils.htmlToPlainString("<b>A</b> &amp; B<br>C &lt;D&gt;"));
        assertNull(HtmlUtils.toSpanned(null));
        // what the study screen speaks and compares: italic and emphasised parts, also over lines, are left out
        assertEquals("das Haus , ", HtmlUtils.stripEmphasis("das Haus <i>(n.)</i>, <em>pl.\n H\u00e4user</em>"));
        // typed text (the friend search) goes out as escaped html
        assertEquals("<p dir=\"ltr\">Anna &amp; &lt;Ben&gt;</p>\n", HtmlUtils.spannedToHtml(new SpannableString("Anna & <Ben>")));
    }

    @Test
    public void aCardLoadsOnTheSiteAndATappedLinkOpensOutsideIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView card = new WebView(activity);
        HtmlUtils.loadHtmlIntoWebView("<a href=\"https://example.org/\">x</a>", card, activity);
        // relative links and images resolve against the site of the server the app talks to
        assertEquals(AppPrefs.getWebBaseUrl(), Shadows.shadowOf(card).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(Shadows.shadowOf(card).getWebViewClient().shouldOverrideUrlLoading(card, "https://example.org/"));
        assertEquals("https://example.org/", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void checksumAndSpeechLocale() {
        // the card list's checksum is compared with the server's: lower-case hex, leading zeros kept
        assertEquals("063663fd1c63e09b0c9916c9db1648cb", HtmlUtils.md5("21:0"));
        assertEquals(new Locale("de", "AT"), HtmlUtils.parseLocale("de,AT"));
        assertEquals(new Locale("en"), HtmlUtils.parseLocale("en"));
    }
}
