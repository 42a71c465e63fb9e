package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.awaitDialog;
import static com.belvifen.cards.AppSteps.clickMenu;
import static com.belvifen.cards.AppSteps.mainAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSync;
import static com.belvifen.cards.AppSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.android.vending.billing.BillingServiceStandIn;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.fragments.PublisherListFragment;
import com.belvifen.cards.fragments.PublisherShopFragment;
import com.belvifen.cards.fragments.ShopItemDetailsFragment;
import com.belvifen.cards.model.CardBox;

import app.db.CardDatabase;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The shop: publishers, a publisher's sets, a set's details; getting a free set, buying or leasing one. */
public class ShopTest extends AppTestCase {

    @After
    public void unpaid() {
        BillingServiceStandIn.setAnswerPaid(false);
        TestSupport.server().setPlayStoreVerification(false);
    }

    @Test
    public void shopShowsPublishersTheirSetsAndASetsDetails() throws Exception {
        ActivityMain main = shopper("shopper1");

        clickMenu(main, R.string.menu_shop);
        ListView publishers = shopList(main, PublisherListFragment.class);
        // The shop lists two publishers, in this order.
        assertEquals(2, publishers.getAdapter().getCount());
        assertEquals("Open Learning Press", rowText(publishers, 0, R.id.shopItemName));
        assertEquals("Lingua Books", rowText(publishers, 1, R.id.shopItemName));

        Shadows.shadowOf(publishers).performItemClick(1);
        ListView sets = shopList(main, PublisherShopFragment.class);
        // In a publisher's list, row 1 is the "ENGLISH" separator and row 2 is the first set under
        // it.
        assertEquals("ENGLISH", rowText(sets, 1, R.id.gridItemSeparatorText));
        assertEquals("Irregular English verbs", rowText(sets, 2, R.id.shopItemName));

        Shadows.shadowOf(sets).performItemClick(2);
        View details = fragmentView(main, ShopItemDetailsFragment.class);
        assertEquals("Irregular English verbs", text(details, R.id.shopItemName));
        assertEquals("5 " + main.getString(R.string.cards), text(details, R.id.shopItemSmallDescription));
        assertEquals("2.99 €", text(details, R.id.shopItemPrice));
        assertEquals("0.99 €", text(details, R.id.shopItemRentOneMonthPrice));
        assertEquals("7.99 €", text(details, R.id.shopItemRentOneYearPrice));
    }

    @Test
    public void freeSetIsActivatedAndArrivesBySync() throws Exception {
        ActivityMain main = shopper("shopper2");
        clickMenu(main, R.string.menu_shop);
        Shadows.shadowOf(shopList(main, PublisherListFragment.class)).performItemClick(0);
        Shadows.shadowOf(shopList(main, PublisherShopFragment.class)).performItemClick(2);
        View details = fragmentView(main, ShopItemDetailsFragment.class);
        // A sync before the purchase confirms that no set exists locally yet.
        runRequestedSync(ctx);
        assertEquals("[]", boxNames());

        // For a free set, the buy button activates it on the server, shown by the
        // activatingCardboxSucceeded toast, and the next sync brings it down.
        details.findViewById(R.id.shopItemBuyButton).performClick();

        TestSupport.waitUntil("the activation", () -> main.getString(R.string.activatingCardboxSucceeded).equals(ShadowToast.getTextOfLatestToast()));
        runRequestedSync(ctx);
        assertEquals("[European capitals]", boxNames());
    }

    @Test
    public void buyingOrLeasingWithAnUnpaidAnswerGrantsNothing() throws Exception {
        ActivityMain main = shopper("shopper3");
        clickMenu(main, R.string.menu_shop);
        Shadows.shadowOf(shopList(main, PublisherListFragment.class)).performItemClick(1);
        Shadows.shadowOf(shopList(main, PublisherShopFragment.class)).performItemClick(2);
        View details = fragmentView(main, ShopItemDetailsFragment.class);

        details.findViewById(R.id.shopItemBuyButton).performClick();
        details.findViewById(R.id.shopItemRentOneMonthButton).performClick();
        details.findViewById(R.id.shopItemRentThreeMonthsButton).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(Shadows.shadowOf(main).getLastIntentSenderRequest());
        assertTrue(TestSupport.call("GET", "activatebox/" + verbsBoxId(), "shopper3", PASSWORD, null).contains("bought in the shop first"));

        BillingServiceStandIn.setAnswerPaid(true);
        details.findViewById(R.id.shopItemBuyButton).performClick();
        assertEquals(1001, Shadows.shadowOf(main).getLastIntentSenderRequest().requestCode);
    }

    @Test
    public void aStorePurchaseIsKeptAndGrantedOnlyWhenTheServerVerifiesIt() throws Exception {
        ActivityMain main = shopper("shopper4");
        // The extras have the shape of a Play in-app purchase result for the product lingua_verbs.
        Intent result = new Intent().putExtra("INAPP_PURCHASE_DATA",
                "{\"orderId\":\"GPA.1\",\"productId\":\"lingua_verbs\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");

        // With server verification off, the purchase cannot be checked. It is kept as one order
        // for the server, and the set stays locked.
        Shadows.shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, result);
        awaitDialog(main.getString(R.string.purchase_not_checkable));
        assertEquals(1, CardDatabase.getInstance(ctx).getOrdersForServer().size());
        assertTrue(TestSupport.call("GET", "activatebox/" + verbsBoxId(), "shopper4", PASSWORD, null).contains("bought in the shop first"));

        // With verification on, the same result is accepted and the server activates the set.
        TestSupport.server().setPlayStoreVerification(true);
        Shadows.shadowOf(main).callOnActivityResult(1001, Activity.RESULT_OK, result);
        awaitDialog(main.getString(R.string.purchase_successful));
        assertTrue(TestSupport.call("GET", "activatebox/" + verbsBoxId(), "shopper4", PASSWORD, null).contains("\"success\":true"));
    }

    @Test
    public void otherScreensOpenAPublishersSetsOrASetDirectly() throws Exception {
        ActivityMain main = shopper("shopper5");
        // menu_upgrade starts a second ActivityMain that opens straight on a publisher's sets.
        clickMenu(main, R.string.menu_upgrade);
        ActivityMain shop = TestSupport.next(main, ActivityMain.class);
        assertEquals("European capitals", rowText(shopList(shop, PublisherShopFragment.class), 2, R.id.shopItemName));

        // A gotoCardset extra with a set's id opens that set's details directly.
        ActivityMain item = Robolectric.buildActivity(ActivityMain.class,
                new Intent(ctx, ActivityMain.class).putExtra("gotoCardset", verbsBoxId())).setup().get();
        assertEquals("Irregular English verbs", text(fragmentView(item, ShopItemDetailsFragment.class), R.id.shopItemName));

        // An id the shop does not know, 999999, leads to a dialog naming the shop's web address.
        ActivityMain missing = Robolectric.buildActivity(ActivityMain.class,
                new Intent(ctx, ActivityMain.class).putExtra("gotoCardset", 999999)).setup().get();
        awaitDialog(missing.getString(R.string.boxNotAvailableInShop) + " " + AppPrefs.getWebBaseUrl());
    }

    /** The home screen of a stored login, with the billing stand-in bound where Google Play's service would be. */
    private ActivityMain shopper(String user) throws Exception {
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName(ctx, BillingServiceStandIn.class), Robolectric.setupService(BillingServiceStandIn.class).onBind(billing));
        register(user);
        return mainAs(ctx, user).get();
    }

    private int verbsBoxId() throws Exception {
        String shop = TestSupport.call("GET", "shopcontent", AppPrefs.getLogin(ctx), PASSWORD, null);
        // Finds the set's id in the raw shopcontent JSON. The pattern expects "boxId" directly
        // before "boxName" with no spaces, and the assert shows the whole answer if it fails.
        Matcher m = Pattern.compile("\"boxId\":(\\d+),\"boxName\":\"Irregular English verbs\"").matcher(shop);
        assertTrue(shop, m.find());
        return Integer.parseInt(m.group(1));
    }

    private static ListView shopList(ActivityMain main, Class<? extends Fragment> fragment) throws Exception {
        ListView list = fragmentView(main, fragment).findViewById(R.id.shopgrid);
        // Waits until the list has an adapter with at least one row, since the shop's content
        // arrives in the background.
        TestSupport.waitUntil("the shop list", () -> list.getAdapter() != null && !list.getAdapter().isEmpty());
        return list;
    }

    private static View fragmentView(ActivityMain main, Class<? extends Fragment> fragment) throws Exception {
        // isInstance is false for null, so this also waits while content_frame is still empty.
        TestSupport.waitUntil(fragment.getSimpleName(), () -> fragment.isInstance(main.getFragmentManager().findFragmentById(R.id.content_frame)));
        return main.getFragmentManager().findFragmentById(R.id.content_frame).getView();
    }

    private static String rowText(ListView list, int position, int id) {
        return text(list.getAdapter().getView(position, null, list), id);
    }

    private String boxNames() {
        StringBuilder names = new StringBuilder();
        for (CardBox box : CardDatabase.getInstance(ctx).getAllBoxesSmall(null)) {
            // Joins the names with ", " and no leading separator: one set gives "[European
            // capitals]", none gives "[]".
            names.append(names.length() == 0 ? "" : ", ").append(box.cardBoxName);
        }
        return "[" + names + "]";
    }
}
