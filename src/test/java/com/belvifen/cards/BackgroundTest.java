/*
 * Tests the app's background work against the test server, each from a fresh install. Users and
 * sets are made through the server's API with AppSteps, and the activities are then driven through
 * Robolectric shadows. A sync runs as the sync framework would run it, and is followed by the
 * media download, with or without the storage permission. The daily reminder alarm and target-date
 * notifications are checked. An image and a sound are uploaded into the HTML editor:
 * ActivityEditHtml starts ActivityUploadImage for a result, which starts a picker (and a crop for
 * images), and the test hands each result back by hand.
 */
package com.belvifen.cards;

import static com.belvifen.cards.AppSteps.PASSWORD;
import static com.belvifen.cards.AppSteps.answerDialog;
import static com.belvifen.cards.AppSteps.ask;
import static com.belvifen.cards.AppSteps.clickActionButton;
import static com.belvifen.cards.AppSteps.createSet;
import static com.belvifen.cards.AppSteps.launchAs;
import static com.belvifen.cards.AppSteps.register;
import static com.belvifen.cards.AppSteps.runRequestedSyncByService;
import static com.belvifen.cards.AppSteps.serverCards;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.EditText;

import com.belvifen.cards.activity.ActivityEditHtml;
import com.belvifen.cards.activity.ActivityLogin;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.activity.ActivityUploadImage;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.util.ImageSync;
import com.belvifen.cards.util.SyncHelper;
import com.yalantis.ucrop.UCrop;

import app.db.CardDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The sync through the sync adapter, the media download, the daily reminder, uploads into a card's HTML. */
public class BackgroundTest extends AppTestCase {

    /**
     * The server's base URL with "api/v5/" cut out, where the server serves its files/ path;
     * images named in card HTML and the URLs of uploaded files start with it.
     */
    private static String web() {
        return TestSupport.server().baseUrl().replace("api/v5/", "");
    }

    /**
     * The first sync brings the set down and downloads the image named in the card's HTML. The
     * second takes the card's status up and brings down a card that another client added.
     */
    @Test
    public void twoWaySyncThroughTheAdapterThenTheMediaDownload() throws Exception {
        register("bg_sync");
        String box = createSet("bg_sync", "Media set", "<p>Look <img src=\"" + web() + "files/avatar.png\"></p>");
        // Granting the permission before launch lets the image download follow the first sync at
        // once; theMediaWaitsForTheStoragePermission runs the same path without it.
        Shadows.shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityMain main = launchAs(ctx, "bg_sync");
        // The sync the app's start requested; this fails if none was requested.
        runRequestedSyncByService(ctx);

        CardDatabase db = CardDatabase.getInstance(ctx);
        assertEquals("Media set", db.getBox(box).cardBoxName);
        List<Card> cards = db.getCardsForBox(Long.parseLong(box), false);
        assertEquals(1, cards.size());
        assertTrue(new File(ImageSync.getImageDirectory(ctx) + "avatar.png").length() > 0);
        // The card counts as having its images only once the download stored them.
        assertEquals(0, db.getCardsWithoutImages().size());

        // the next sync takes an answer up and a card of another client down
        Card card = cards.get(0);
        // The status is stored for the server in the background, so the test waits until the
        // database reports data to sync.
        SyncHelper.syncCardStatus(ctx, card, 1);
        TestSupport.waitUntil("the answer stored for the server", db::hasDataToSync);
        // A card that exists only on the server until the next sync; cardNbr_tmp is the client's
        // temporary number.
        ask("PUT", "changesbothsides", "bg_sync", "{\"add\":{\"cards\":[{\"cardNbr_tmp\":\"client_card_bg\",\"cardBoxNbr\":\""
                + box + "\",\"question\":\"Second\",\"answer\":\"B\"}]}}");
        // The refresh button makes the sync request that the next line needs.
        clickActionButton(main, R.string.icon_refresh);
        runRequestedSyncByService(ctx);
        assertEquals(2, db.getCardsForBox(Long.parseLong(box), false).size());
        // The server card, found by its question, carries the 1 that syncCardStatus stored.
        assertEquals(1, serverCards("bg_sync", "question").get(card.question).get("knownInPlannedRow").getAsInt());
        // Nothing is left waiting once the sync has taken the answer up.
        assertFalse(db.hasDataToSync());
    }

    /**
     * Without the permission the sync finishes but the image is not stored; the app asks for the
     * permission through a dialog first.
     */
    @Test
    public void theMediaWaitsForTheStoragePermission() throws Exception {
        register("bg_perm");
        createSet("bg_perm", "Permission set", "<img src=\"" + web() + "files/logo.png\">");
        ActivityMain main = launchAs(ctx, "bg_perm");
        runRequestedSyncByService(ctx);
        File logo = new File(ImageSync.getImageDirectory(ctx) + "logo.png");
        assertFalse(logo.exists());

        // A positive answer makes the activity request the permission with request code 112.
        answerDialog(ctx.getString(R.string.storage_writing_needed), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(main).getLastRequestedPermission();
        assertEquals(112, asked.requestCode);
        // The test delivers the answer to the request itself; a denial brings the second dialog
        // and still no file.
        main.onRequestPermissionsResult(112, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        answerDialog(ctx.getString(R.string.storage_writing_denied), DialogInterface.BUTTON_POSITIVE);
        assertFalse(logo.exists());

        // The shadow must grant the permission as well as the result reporting it, before the
        // download starts; the file and the card's mark are both awaited because both come after
        // it.
        Shadows.shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(112, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitUntil("the image download", () -> logo.length() > 0);
        TestSupport.waitUntil("the card marked", () -> CardDatabase.getInstance(ctx).getCardsWithoutImages().isEmpty());
    }

    /**
     * Ticking the reminder box in the settings schedules an alarm; firing it shows one
     * notification, and tapping that opens ActivityLogin.
     */
    @Test
    public void theDailyReminderNotifiesAtItsTime() throws Exception {
        register("bg_remind");
        ActivityMain main = launchAs(ctx, "bg_remind");
        SettingsTest.openSettings(main).getView().findViewById(R.id.studyReminderCheckBox).performClick();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, Shadows.shadowOf(nm).getAllNotifications().size());

        // The next scheduled alarm is fired, and the main looper is idled so that work posted to
        // the main thread runs before the check.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        List<Notification> shown = Shadows.shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Study reminder", Shadows.shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Study now!", Shadows.shadowOf(shown.get(0)).getContentText().toString());
        Intent tap = Shadows.shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityLogin.class.getName(), tap.getComponent().getClassName());
    }

    /**
     * Two sets with target dates seven and five days ahead. After two alarms, only the seven-day
     * set gets a days-left notification, and tapping it opens the study setup for that set.
     */
    @Test
    public void aSetWithATargetDateIsRemindedOnItsDays() throws Exception {
        register("bg_target");
        String seven = createSet("bg_target", "Seven days", "Q seven");
        String five = createSet("bg_target", "Five days", "Q five");
        ActivityMain main = launchAs(ctx, "bg_target");
        runRequestedSyncByService(ctx);
        // the server hands out no target date: the test sets one on each set
        long day = 24 * 3600;
        targetDate(seven, System.currentTimeMillis() / 1000 + 7 * day);
        targetDate(five, System.currentTimeMillis() / 1000 + 5 * day);
        SettingsTest.openSettings(main).getView().findViewById(R.id.studyReminderCheckBox).performClick();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each of the two fires takes whichever alarm is scheduled next at that moment.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();

        // Only titles with "days left" are kept, which leaves out the plain daily reminder.
        List<Notification> targets = new ArrayList<>();
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            if (Shadows.shadowOf(n).getContentTitle().toString().contains("days left")) {
                targets.add(n);
            }
        }
        assertEquals(1, targets.size());
        assertEquals("7 days left for Seven days", Shadows.shadowOf(targets.get(0)).getContentTitle().toString());
        // The set's one card has never been studied, hence 0% learned, 0 not known and 1 not
        // studied.
        assertEquals("0% learned, 0 cards not known, 1 cards not studied yet. Study now!",
                Shadows.shadowOf(targets.get(0)).getContentText().toString());
        Intent tap = Shadows.shadowOf(targets.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivityStudyConfig.class.getName(), tap.getComponent().getClassName());
        assertEquals(seven, tap.getStringExtra("cardBox"));
    }

    /**
     * Writes the target date in epoch seconds straight into the local database row of the set with
     * that number.
     */
    private void targetDate(String box, long seconds) {
        ContentValues target = new ContentValues();
        target.put("targetDate", seconds);
        CardDatabase.getInstance(ctx).updateCardBoxes(target, "cardBoxNbr=?", new String[]{box});
    }

    /**
     * The image goes through the gallery chooser and a crop, and the sound through a file pick;
     * each upload adds markup to the text, the file is then fetched from the server by its URL,
     * and saving hands back the edited text with its context.
     */
    @Test
    public void anImageAndASoundAreUploadedIntoTheHtml() throws Exception {
        register("bg_upload");
        AppPrefs.saveLogin(ctx, "bg_upload", PASSWORD);
        Intent edit = new Intent(ctx, ActivityEditHtml.class).putExtra("CONTENT", "<p>Front</p>").putExtra("CONTEXT", "question");
        ActivityEditHtml html = Robolectric.buildActivity(ActivityEditHtml.class, edit).setup().get();
        EditText text = (EditText) html.findViewById(R.id.editHtmlText);

        // an image picked in the gallery, cropped, uploaded
        text.setSelection(text.length());
        html.findViewById(R.id.editHtmlImage).performClick();
        // The request is kept so its result can be handed back to the editor once
        // ActivityUploadImage is done.
        Intent toUpload = Shadows.shadowOf(html).peekNextStartedActivityForResult().intent;
        ActivityUploadImage upload = TestSupport.next(html, ActivityUploadImage.class);
        File picked = new File(ctx.getCacheDir(), "picked.png");
        // A 20 by 10 PNG written to the cache serves as the gallery's pick.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", picked);
        Intent chooser = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(upload).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop activity does not run here, so the test writes its output: the picked file
        // copied to the URI the app asked for.
        Files.copy(picked.toPath(), new File(cropped.getPath()).toPath());
        Shadows.shadowOf(upload).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // The upload runs in the background; the activity finishes once it has its answer.
        TestSupport.waitUntil("the uploaded image", upload::isFinishing);
        Shadows.shadowOf(html).receiveResult(toUpload, Shadows.shadowOf(upload).getResultCode(), Shadows.shadowOf(upload).getResultIntent());
        String withImage = text.getText().toString();
        assertTrue(withImage, withImage.startsWith("<p>Front</p><img "));
        // The greedy pattern takes the last id attribute in the text, which is the new image's
        // URL.
        String imageUrl = withImage.replaceAll("(?s).* id=\"([^\"]*)\".*", "$1");
        assertTrue(imageUrl, imageUrl.startsWith(web() + "files/") && imageUrl.endsWith(".png"));
        assertEquals(200, ((HttpURLConnection) new URL(imageUrl).openConnection()).getResponseCode());

        // a sound picked from the files
        PickedFiles.file = new File(ctx.getCacheDir(), "song.mp3");
        Files.write(PickedFiles.file.toPath(), new byte[]{'I', 'D', '3', 1, 2, 3});
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        // With the caret at 0, the sound markup goes in front, so the text starts with the audio
        // element.
        text.setSelection(0);
        html.findViewById(R.id.editHtmlSound).performClick();
        toUpload = Shadows.shadowOf(html).peekNextStartedActivityForResult().intent;
        upload = TestSupport.next(html, ActivityUploadImage.class);
        // A sound goes straight to a GET_CONTENT pick, without chooser or crop.
        Intent pick = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Shadows.shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.files/song.mp3")));
        TestSupport.waitUntil("the uploaded sound", upload::isFinishing);
        Shadows.shadowOf(html).receiveResult(toUpload, Shadows.shadowOf(upload).getResultCode(), Shadows.shadowOf(upload).getResultIntent());
        String withSound = text.getText().toString();
        assertTrue(withSound, withSound.startsWith("<audio controls=\"controls\"><source "));
        // The lazy pattern takes the id of the audio element's source, which holds the server URL;
        // its src holds a local file path, which must exist.
        String soundUrl = withSound.replaceAll("(?s)<audio.*?<source[^>]* id=\"([^\"]*)\".*", "$1");
        assertTrue(new File(withSound.replaceAll("(?s)<audio.*?<source src=\"([^\"]*)\".*", "$1")).exists());
        assertTrue(soundUrl, soundUrl.startsWith(web() + "files/") && soundUrl.endsWith(".mp3"));
        try (InputStream in = new URL(soundUrl).openStream()) {
            // The file served at the URL must match the picked file byte for byte.
            assertArrayEquals(Files.readAllBytes(PickedFiles.file.toPath()), in.readAllBytes());
        }

        html.findViewById(R.id.editHtmlSave).performClick();
        Intent saved = Shadows.shadowOf(html).getResultIntent();
        // Saving returns exactly the edited text, along with the context the editor was opened
        // with.
        assertEquals(withSound, saved.getStringExtra("CONTENT"));
        assertEquals("question", saved.getStringExtra("CONTEXT"));
    }

    /**
     * The content holds a marker comment where the upload is to go; when the upload cannot go
     * ahead, the marker comes out and the rest is handed back.
     */
    @Test
    public void anUnsupportedOrCancelledPickTakesTheMarkerOut() throws Exception {
        PickedFiles.file = new File(ctx.getCacheDir(), "song.wav");
        Files.write(PickedFiles.file.toPath(), new byte[]{'R', 'I', 'F', 'F'});
        Robolectric.setupContentProvider(PickedFiles.class, "picked.files");
        ActivityUploadImage upload = Robolectric.buildActivity(ActivityUploadImage.class, new Intent(ctx, ActivityUploadImage.class)
                .putExtra("kindOfUpload", "sound").putExtra("content", "<p>A</p><!-- ### NEW SOUND ### -->")).setup().get();
        Intent pick = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.files/song.wav")));
        // The provider reports audio/mpeg for every URI, yet the app turns down the song.wav pick
        // with the not-supported toast.
        assertEquals(ctx.getString(R.string.uploadFileFormatNotSupported), ShadowToast.getTextOfLatestToast());
        assertEquals("<p>A</p>", Shadows.shadowOf(upload).getResultIntent().getStringExtra("CONTENT"));

        upload = Robolectric.buildActivity(ActivityUploadImage.class, new Intent(ctx, ActivityUploadImage.class)
                .putExtra("kindOfUpload", "image").putExtra("content", "<p>B</p><!-- ### NEW IMAGE ### -->")).setup().get();
        Intent chooser = Shadows.shadowOf(upload).getNextStartedActivityForResult().intent;
        // A cancelled chooser shows a toast, yet the result code is still OK, so the editor gets
        // the content back without the marker.
        Shadows.shadowOf(upload).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(ctx.getString(R.string.uploadNoFileSelected), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(upload).getResultCode());
        assertEquals("<p>B</p>", Shadows.shadowOf(upload).getResultIntent().getStringExtra("CONTENT"));
    }

    /** A picker's content provider with one file, as a file manager would offer it. */
    public static class PickedFiles extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; the test sets the field
         * before setupContentProvider.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // One row for any URI or projection, with the OpenableColumns that the app reads to
            // get the file's name and size.
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            c.addRow(new Object[]{file.getName(), file.length()});
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // The same type for every URI, including the .wav file.
            return "audio/mpeg";
        }

        /**
         * The picker is only read from; inserting, deleting and updating change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
