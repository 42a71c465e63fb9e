/*
 * Starts the card server in-process, hands its address to the app through a system property, then
 * runs the nested App test with JUnit so that Robolectric hosts the launcher activity. App maps
 * the billing bind intent to a local binder, builds the activity named by the package's launch
 * intent and idles the main looper so its startup work can finish. It then walks the visible view
 * tree, printing each non-empty text, and draws the decor view into a bitmap for the screenshot.
 * Both properties are set in main before runClasses, so they are in place when the test body runs.
 */
package com.belvifen.cards;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import cardserver.CardServer;

/**
 * The program's start here: runs the launcher activity under Robolectric (the app's host on this
 * machine) against the replacement server of stubs/server, started in-process, with the billing
 * stand-in bound where Google Play's service would be. Prints the texts the screen shows and writes
 * target/launch.png. Run: mvn -q test-compile exec:java
 */
public class Launch {
    /**
     * Set once in main before any test runs and kept for the whole JVM run.
     */
    static CardServer server;

    public static void main(String[] args) {
        // Tells Robolectric to instrument the Android jars itself rather than fetch
        // pre-instrumented ones, so it has to be set before JUnit builds the runner.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The address is read back from baseUrl() instead of being assembled here, so whatever
        // port start binds to is the one the app is given.
        server = CardServer.start(0, new File("target/launch-server"));
        System.setProperty("cards.baseUrl", server.baseUrl());
        // The runner comes from App's @RunWith, and failures are collected in the Result rather
        // than thrown, which is why they are printed one by one below.
        Result r = JUnitCore.runClasses(App.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.out.println(r.wasSuccessful() ? "app started" : "app failed");
        System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric leaves non-daemon threads behind
    }

    /**
     * The qualifiers fix the screen at 360x640 dp at xhdpi, so the decor view and the PNG have a
     * known size. NATIVE graphics makes draw() produce real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        @Test
        public void launch() throws Exception {
            Context ctx = RuntimeEnvironment.getApplication();
            TestSupport.startProviders(ctx);
            // Built with the action and package of Play's billing service, so the shadow below can
            // route the app's bindService for it to the binder from BillingServiceStandIn.onBind.
            Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
                    new ComponentName(ctx, BillingServiceStandIn.class), new BillingServiceStandIn().onBind(billing));
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            // The class is resolved from the manifest's launch intent, so the launcher activity is
            // not named here; the intent is also passed on to buildActivity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            // Twenty rounds of idling plus a 50 ms sleep give at least one second for background
            // work to post results, and each idle runs what has been posted so far.
            for (int i = 0; i < 20; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
            System.out.println("started " + a.getClass().getName() + " against " + System.getProperty("cards.baseUrl"));
            View root = a.getWindow().getDecorView();
            printTexts(root);
            // Sized from the laid-out decor view. A width or height of zero would make
            // createBitmap throw.
            Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            try (FileOutputStream f = new FileOutputStream("target/launch.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 100, f);
            }
            System.out.println("screenshot target/launch.png");
        }

        /**
         * Walks the tree depth-first. Returning when a view is not shown also skips all of its
         * children, because isShown is false for every view below a hidden one.
         */
        static void printTexts(View v) {
            if (!v.isShown()) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                System.out.println("  [" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
