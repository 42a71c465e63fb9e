package com.belvifen.cards;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.db.CardDatabase;

import cardserver.CardServer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

/**
 * What the tests share: the replacement server (started once, in-process, on the port that the
 * surefire setting cards.baseUrl names), a fresh app for each test, and waiting for the app's
 * network answers while the main looper runs.
 */
public final class TestSupport {
    private static CardServer server;

    private TestSupport() {
    }

    /** The running server; the app's classes reach it through AppPrefs.baseUrl. */
    public static synchronized CardServer server() {
        if (server == null) {
            URL base = url(System.getProperty("cards.baseUrl"));
            File data = new File("target/test-server-" + ProcessHandle.current().pid());
            server = CardServer.start(base.getPort(), data);
        }
        return server;
    }

    /** Starts the server and Android's start-up providers; the app was created fresh for the test. */
    public static Context freshApp() {
        server();
        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric ends a test with Application.onTerminate, after @After: the app's onTerminate
        // then makes the database again, on the ended test's files. Open this test's own, as onCreate does.
        forget("app.db.CardDatabase");
        CardDatabase.getInstance(ctx).openWritableDatabase();
        startProviders(ctx);
        return ctx;
    }

    /**
     * Forgets the app's singletons after a test, so that the next test's application starts as a
     * fresh install (Robolectric keeps static fields from one test to the next).
     */
    public static void forgetApp() {
        for (String cls : new String[]{"app.db.CardDatabase", "app.net.RequestQueueManager", "app.images.ImageLoader",
                "com.belvifen.cards.sync.CardSyncManager", "com.belvifen.cards.core.UserProfileManager"}) {
            forget(cls);
        }
        // the sync service keeps its adapter, made with the application it was bound in, in a static field
        forget("com.belvifen.cards.sync.CardSyncService", "syncAdapter");
    }

    private static void forget(String cls) {
        forget(cls, "instance");
    }

    private static void forget(String cls, String field) {
        try {
            Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What Android does at an app's start and Robolectric leaves out: the manifest's Firebase init provider. */
    public static void startProviders(Context ctx) {
        if (FirebaseApp.getApps(ctx).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, ctx.getPackageName() + ".firebaseinitprovider");
        }
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The activity of the expected class that the given one started, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // the login screen may also have started the intro from its start-up thread
        while (intent != null && (intent.getComponent() == null || !expected.getName().equals(intent.getComponent().getClassName()))) {
            intent = Shadows.shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            fail("expected " + expected.getSimpleName() + " to start");
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for the activity that the given one starts (perhaps after a server answer) and starts it. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        waitUntil(expected.getSimpleName(), () -> {
            Intent next = Shadows.shadowOf(from).peekNextStartedActivity();
            while (next != null && !next.getComponent().getClassName().equals(expected.getName())) {
                Shadows.shadowOf(from).getNextStartedActivity();
                next = Shadows.shadowOf(from).peekNextStartedActivity();
            }
            return next != null;
        });
        return next(from, expected);
    }

    /** A call to the server as another client would make it (Basic auth), answering the body. */
    public static String call(String method, String path, String user, String password, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url(server().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static URL url(String spec) {
        try {
            return new URL(spec);
        } catch (Exception e) {
            throw new IllegalStateException(spec, e);
        }
    }
}
