/*
 * Registers a fresh user against the server through AppSteps, takes the raw getprofile JSON and
 * feeds it to AppPrefs. One test checks that saveProfile stores the profile and the login only
 * when the JSON parses. The other checks that pro status and its date display follow pro_till,
 * including the German date form.
 */
package com.belvifen.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belvifen.cards.core.AppPrefs;

import java.time.LocalDate;
import java.util.Locale;

import org.junit.Test;

/** The profile that AppPrefs keeps from the server's answer. */
public class AppPrefsTest extends AppTestCase {

    /** The server's getprofile answer for a new user, as the app receives it. */
    private static String profileOf(String user, String uniId) throws Exception {
        // Registration comes first, since the setuni and getprofile calls sign in as this user.
        AppSteps.register(user);
        if (uniId != null) {
            // Only when a uni id is given does the user get a university, which the saved uni_name
            // then reflects.
            TestSupport.call("POST", "setuni", user, AppSteps.PASSWORD, "{\"uniId\":\"" + uniId + "\"}");
        }
        return AppSteps.reply("GET", "getprofile", user, null);
    }

    @Test
    public void profileIsKeptOnlyWhenItParses() throws Exception {
        String profile = profileOf("prefs_parse", "1");
        AppPrefs.saveLogin(ctx, "prefs_parse@example.com", AppSteps.PASSWORD);
        // Storing the login alone saves no profile yet, so this is null.
        assertNull(AppPrefs.getSavedProfile(ctx));

        assertTrue(AppPrefs.saveProfile(ctx, profile));
        // the profile's user name replaces the mail address typed at sign-in
        assertEquals("prefs_parse", AppPrefs.getLogin(ctx));
        assertEquals("prefs_parse", AppPrefs.getSavedProfile(ctx).userName);
        assertEquals("University of Examplestadt", AppPrefs.getStringPref(ctx, "uni_name", null));

        // The JSON stops right after the pro_till key, so parsing fails and saveProfile returns
        // false.
        assertFalse(AppPrefs.saveProfile(ctx, "{\"userName\":\"someone\",\"pro_till\":"));
        // A failed save keeps the previous login and profile.
        assertEquals("prefs_parse", AppPrefs.getLogin(ctx));
        assertEquals("prefs_parse", AppPrefs.getSavedProfile(ctx).userName);
    }

    @Test
    public void proLastsUntilProTill() throws Exception {
        String profile = profileOf("prefs_pro", null);
        AppPrefs.saveProfile(ctx, profile);
        // A new account carries the never value for pro_till, so pro is off.
        assertFalse(AppPrefs.isProActive(ctx));
        assertEquals("0000-00-00", AppPrefs.getProTillDate(ctx));

        LocalDate till = LocalDate.now().plusDays(30);
        // The replace only has an effect because the server writes pro_till exactly as
        // "0000-00-00" with no spaces.
        AppPrefs.saveProfile(ctx, profile.replace("\"pro_till\":\"0000-00-00\"", "\"pro_till\":\"" + till + "\""));
        assertTrue(AppPrefs.isProActive(ctx));
        assertEquals(till.toString(), AppPrefs.getProTillDate(ctx));
        Locale locale = Locale.getDefault();
        try {
            // Under the German locale the date shows as a two-digit day, a dot, a two-digit month,
            // a dot and the year.
            Locale.setDefault(Locale.GERMANY);
            assertEquals(String.format("%02d.%02d.%d", till.getDayOfMonth(), till.getMonthValue(), till.getYear()),
                    AppPrefs.getProTillDate(ctx));
        } finally {
            // The locale is restored in finally, so later tests do not run under the German
            // locale.
            Locale.setDefault(locale);
        }
        // a date that does not parse shows as never pro
        AppPrefs.saveProfile(ctx, profile.replace("\"pro_till\":\"0000-00-00\"", "\"pro_till\":\"\""));
        assertEquals("0000-00-00", AppPrefs.getProTillDate(ctx));
    }
}
