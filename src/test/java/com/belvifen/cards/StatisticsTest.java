/*
 * Tests the statistics screens against data made on the test server. twoStudiedSets registers a
 * user, creates two sets and seven cards, and posts five dated answers in one changesbothsides
 * request. Each test then logs in on the form and opens either the main menu's statistics or set
 * A's statistics tab. It compares the level counts read by counts and the chart values read by
 * lastValue. The charts fill only after the server's statistics arrive, so those checks poll with
 * TestSupport.waitUntil, and lastValue answers -1 until then.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.api;
import static com.belvifen.cards.AppSteps.clickMenu;
import static com.belvifen.cards.AppSteps.logInOnForm;
import static com.belvifen.cards.AppSteps.noonDaysAgo;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.fragments.FragmentStatistics;

import java.util.List;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.robolectric.Shadows;

/** The learning statistics of all sets (main menu) and of one set (its statistics tab). */
public class StatisticsTest extends AppTestCase {

    /**
     * Set A: two cards known yesterday (level 1), one not known today (level 0), one never studied.
     * Set B: one card known yesterday and again today (level 2), two never studied.
     */
    private void twoStudiedSets(String user) throws Exception {
        register(user);
        // Each createbox call answers a JSON object whose boxId is the new set's number; both sets
        // are named later, in the single update request.
        String a = api("createbox", user, null).get("boxId").getAsString();
        String b = api("createbox", user, null).get("boxId").getAsString();
        StringBuilder cards = new StringBuilder();
        for (String card : new String[]{"A1", "A2", "A3", "A4", "B1", "B2", "B3"}) {
            // Builds the comma-separated card list, leaving out the separator before the first
            // card. The client_ numbers are temporary, which lets the statistics in the same
            // request refer to cards that have no server number yet. Cards whose name starts with
            // A go to set a, all others to set b.
            cards.append(cards.length() == 0 ? "" : ",").append("{'cardNbr_tmp':'client_").append(card)
                    .append("','cardBoxNbr':'").append(card.startsWith("A") ? a : b).append("','question':'").append(card).append("'}");
        }
        // Each suffix closes the quote of the known value and adds the answer's time in seconds.
        // An entry such as 'known':'1' + yesterday therefore ends as a complete JSON object.
        // Yesterday is noon one day ago; today is the current Unix time.
        String yesterday = "','dateTimeOfQuery':'" + noonDaysAgo(1) + "'}";
        String today = "','dateTimeOfQuery':'" + System.currentTimeMillis() / 1000 + "'}";
        // A single request renames both sets, adds all seven cards and records five answers.
        // Because B1 is known on two days, it reaches level 2.
        api("changesbothsides", user, "{'update':{'cardboxes':[{'cardBoxNbr':'" + a + "','cardBoxName':'Set A'},"
                + "{'cardBoxNbr':'" + b + "','cardBoxName':'Set B'}]},'add':{'cards':[" + cards + "]},'statistics':["
                + "{'cardNbr':'client_A1','known':'1" + yesterday + ",{'cardNbr':'client_A2','known':'1" + yesterday
                + ",{'cardNbr':'client_A3','known':'0" + today + ",{'cardNbr':'client_B1','known':'1" + yesterday
                + ",{'cardNbr':'client_B1','known':'1" + today + "]}");
    }

    @Test
    public void statisticsOfAllSets() throws Exception {
        twoStudiedSets("stats1");
        ActivityMain main = logInOnForm(ctx, "stats1").get();

        clickMenu(main, R.string.menu_statistics);
        TestSupport.waitUntil("the statistics", () -> main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentStatistics);
        // Traced over both sets: A3 is at level 0 (1); A1 and A2 are at level 1 (2); B1 is at
        // level 2 (1); levels 3 to 5 are empty; A4, B2 and B3 were never studied (3). That
        // accounts for all seven cards.
        assertEquals(List.of("1", "2", "1", "0", "0", "0", "3"), counts(main));
        // 2 of the 7 cards are at level 1, and 2/7 = 28.6%, which is shown as 29%.
        assertEquals("29%", text(main, R.id.txtCount1Percent));
        assertEquals("11%", text(main, R.id.txtTotalProgressCount));
        LineChartView effort = main.findViewById(R.id.effortChart);
        TestSupport.waitUntil("the server's statistics", () -> lastValue(effort.getLineChartData(), 2) == 1);
        assertEquals(1, lastValue(effort.getLineChartData(), 0), 0);
        // The value 3 expected at index 5 of the seven x-axis points, the day before today's last
        // point, matches yesterday's three known answers, A1, A2 and B1.
        assertEquals(3, effort.getLineChartData().getLines().get(2).getValues().get(5).getY(), 0);
        assertEquals(7, effort.getLineChartData().getAxisXBottom().getValues().size());
        assertEquals(main.getColor(R.color.belvifen_font_gray_dark), effort.getLineChartData().getAxisXBottom().getTextColor());
        assertEquals(42, lastValue(((LineChartView) main.findViewById(R.id.progressChart)).getLineChartData(), 0), 0);

        // Without pro the charts offer the shop.
        main.findViewById(R.id.effort_proButton).performClick();
        // The pro button's click leaves its intent with the shadow. The shop is ActivityMain
        // again, and the gotoShopMerchant extra must be 0, not the fallback of -1.
        Intent shop = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), shop.getComponent().getClassName());
        assertEquals(0, shop.getIntExtra("gotoShopMerchant", -1));
    }

    @Test
    public void statisticsOfOneSet() throws Exception {
        twoStudiedSets("stats2");
        // CardSetTest.open opens set A from the main screen, which is reached by logging in on the
        // form.
        ActivityCardbox opened = CardSetTest.open(logInOnForm(ctx, "stats2").get(), "Set A");

        opened.findViewById(R.id.btnLernplanStatistics).performClick();
        assertEquals(View.VISIBLE, opened.findViewById(R.id.fragmentStats).getVisibility());
        // Set A only: A3 at level 0, A1 and A2 at level 1, and A4 never studied, which gives 1, 2,
        // 0, 0, 0, 0, 1.
        assertEquals(List.of("1", "2", "0", "0", "0", "0", "1"), counts(opened));
        assertEquals("10%", text(opened, R.id.txtTotalProgressCount));
        LineChartView progress = opened.findViewById(R.id.progressChart);
        // Polls until the progress chart's last point reaches 50, which is the sign that the set's
        // statistics have been loaded.
        TestSupport.waitUntil("the set's statistics", () -> lastValue(progress.getLineChartData(), 0) == 50);
        LineChartData effort = ((LineChartView) opened.findViewById(R.id.effortChart)).getLineChartData();
        assertEquals(1, lastValue(effort, 0), 0);
        assertEquals(0, lastValue(effort, 2), 0);
    }

    /** The card counts of levels 0 to 5 and of the cards not yet studied. */
    static List<String> counts(Activity activity) {
        // The list keeps the order used by the tests' expected lists: the six level fields, then
        // the field for cards not yet studied.
        return List.of(text(activity, R.id.txtCount0), text(activity, R.id.txtCount1), text(activity, R.id.txtCount2),
                text(activity, R.id.txtCount3), text(activity, R.id.txtCount4), text(activity, R.id.txtCount5More),
                text(activity, R.id.txtCountNL));
    }

    /** Today's value of a chart line, or -1 while the chart has no data. */
    static float lastValue(LineChartData data, int line) {
        // Answers -1 rather than throwing while the chart has no data or too few lines. This lets
        // waitUntil poll a chart that is not yet filled. No expected value in these tests is
        // negative, so -1 never matches one by accident.
        if (data == null || data.getLines().size() <= line) {
            return -1;
        }
        List<lecho.lib.hellocharts.model.PointValue> values = data.getLines().get(line).getValues();
        // The last point of a line is taken as today's value; an empty line also gives -1.
        return values.isEmpty() ? -1 : values.get(values.size() - 1).getY();
    }
}
