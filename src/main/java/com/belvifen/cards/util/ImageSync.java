/*
 * Keeps local copies of the media that card content points to, so HTML with img and source tags
 * can be shown offline. syncMediaData drives the work. It shows progress views and makes sure the
 * media directory exists. It then parses card box descriptions, multiple-choice texts and card
 * questions and answers with Jsoup, and hands each src URL to downloadImage, which stores the file
 * under getImageDirectory using the name from getFileName. Multiple choices and cards whose
 * downloads all report success are flagged in CardDatabase in batched transactions, so later runs
 * only revisit what failed. Storage permission is checked before the first download, and
 * clearImageCache removes the directory, which makes the next sync reset every download flag.
 */
package com.belvifen.cards.util;

import timber.log.Timber;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import app.db.CardDatabase;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.BelvifenApplication;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.MultipleChoice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * All members are static and the class holds no fields; the state they share lives on disk in the
 * media directory and in the download flags kept by CardDatabase.
 */
public class ImageSync {

    /**
     * Posts to the main looper so it can be called from whatever thread runs the sync. The dialog
     * explains why storage is needed, and only its click asks the system for write access. The
     * request code comes back in the activity's permission result callback.
     */
    public static void requestWriteStoragePermission(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                DialogUtils.showDialog(activity, activity.getString(R.string.storage_writing_needed), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int paramInt) {
                        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 112);
                    }
                });
            }
        });
    }

    /**
     * Same flow as requestWriteStoragePermission, but asks for read and write access together
     * under a different request code, so the result callback can tell the two requests apart.
     */
    public static void requestStoragePermissions(final Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                DialogUtils.showDialog(activity, activity.getString(R.string.storage_writing_needed), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int paramInt) {
                        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, 114);
                    }
                });
            }
        });
    }

    /**
     * Deletes every downloaded media file and then the directory itself. Files directly inside are
     * removed one by one first, then commons-io deleteDirectory removes whatever is left,
     * including subfolders. When the directory is gone, the next syncMediaData creates it again
     * and resets all image flags, so everything is fetched anew.
     */
    public static void clearImageCache (){
        Timber.d("DELETING all downloaded images.");
        String fullPathToFile = getImageDirectory(BelvifenApplication.getAppContext());
        File dir = new File(fullPathToFile);
        if(dir.isDirectory())
        {
            // list() yields null when the path cannot be read, and the loop is then skipped.
            String[] children = dir.list();
            if(children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(dir, children[i]).delete();
                }
            }
        }
        // IOException and NoSuchMethodError are reported and swallowed here, so the caller carries
        // on whatever state the directory is left in.
        try {
            org.apache.commons.io.FileUtils.deleteDirectory(new File(fullPathToFile));
        } catch (IOException e){
            try {
                // getInstance can itself throw when Crashlytics is not set up yet; the inner catch
                // falls back to a log line so reporting does not break the caller.
                FirebaseCrashlytics.getInstance().recordException(e);
            }catch (Exception fabricException){
                Timber.e("Fabric was not yet initialized!");
            }
        } catch (NoSuchMethodError e1){
            try {
                FirebaseCrashlytics.getInstance().recordException(e1);
            }catch (Exception fabricException){
                Timber.e("Fabric was not yet initialized!");
            }
        }
    }

    /**
     * Fetches one remote file into the media directory under fileName and returns whether the
     * caller may treat it as done. True means the file already existed, was written, had a
     * malformed URL, or is not a supported type. False means an I/O or other exception during the
     * transfer, so syncMediaData leaves the owning card or choice unflagged and tries it again on
     * a later run.
     */
    public static boolean downloadImage(String fileURL, String fileName) {
        if(fileURL.toLowerCase().startsWith("http") && (fileURL.toLowerCase().endsWith(".png") || fileURL.toLowerCase().endsWith(".jpg") || fileURL.toLowerCase().endsWith(".gif") || fileURL.toLowerCase().endsWith(".mp3"))) {
            InputStream is = null;
            BufferedInputStream bis = null;
            FileOutputStream fos = null;
            try {

                // Version name and code go into the request headers. If the package lookup fails
                // they stay empty and 0, and the download still goes ahead.
                String version = "";
                int build = 0;
                Context context = BelvifenApplication.getAppContext();
                try {
                    version = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionName;
                    build = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), 0).versionCode;
                }catch (PackageManager.NameNotFoundException e){
                    //we don't care if there was a name not found exception...
                }

                // The directory path ends with a separator, so appending fileName gives the full
                // file path directly.
                String imgDirectory = getImageDirectory(context);
                File directory = new File(imgDirectory);
                File imgFile = new File(imgDirectory + fileName);
                // An existing file counts as downloaded without any network call, which keeps
                // repeated syncs over the same URLs cheap.
                if(imgFile.exists()){
                    return true;
                }else{
                    // If creating the directory fails, opening the output stream below throws and
                    // the method returns false.
                    if(!directory.exists()){
                        Timber.d("Creating directory " + imgDirectory + " ...");
                        directory.mkdirs();
                        Timber.d("Successfully created directory " + imgDirectory + " .");
                    }
                }

                URL u = new URL(fileURL);

                System.currentTimeMillis();
                // The connection is only made when getInputStream is called, so network failures
                // surface there as IOException subclasses.
                URLConnection connection = u.openConnection();
                // The User-Agent joins the app name, version name, build code and the platform's
                // default http.agent; the build and the package name are also sent as separate
                // headers.
                connection.setRequestProperty("User-Agent",
                        context.getString(R.string.app_name) + " v"+version+" Build " + build + " " + System.getProperty("http.agent"));
                connection.setRequestProperty("build", String.valueOf(build));
                connection.setRequestProperty("applicationId", context.getPackageName());
                is = connection.getInputStream();
                bis = new BufferedInputStream(is);

                // The whole body is held in memory before anything touches the disk, so a transfer
                // that fails while reading leaves no file behind. That matters because an existing
                // file is taken as finished. The value 5000 is only the starting capacity; the
                // buffer grows as bytes are appended.
                ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                int current = 0;

                // Reads one byte per call; the BufferedInputStream keeps this from turning into
                // one socket read per byte.
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }

                // The streams are closed again in finally, which is harmless because closing an
                // already closed stream has no effect.
                bis.close();
                is.close();

                // The cast is chosen by scheme. A mismatch throws ClassCastException, which is
                // swallowed like any other disconnect failure.
                if(fileURL.toLowerCase().startsWith("https")){
                    try{
                        ((HttpsURLConnection)connection).disconnect();
                    }catch (Exception e){
                        //do nothing
                    }
                }else{
                    try{
                        ((HttpURLConnection)connection).disconnect();
                    }catch (Exception e){
                        //do nothing
                    }
                }

                // The file is created only after the full body is in memory. fos is closed in the
                // finally block, which runs before the return value reaches the caller.
                fos = new FileOutputStream(imgFile);
                fos.write(baf.toByteArray());

                fos.flush();

                // the output stream is closed in the finally block
                return true;
            } catch (MalformedURLException e) {
                // A malformed URL is logged but reports true, so the owning card or choice is
                // still flagged as downloaded and is not tried again.
                Timber.e("MalformedUrlException - The response code was: 0 for "+fileURL+". Cause: " + e.getMessage());
                Timber.e(e.getMessage());
                return true;
            }catch (UnknownHostException e){
                // Host lookup failures, such as having no network, fall through to return false,
                // so the owner is tried again on a later sync.
                Timber.e("UnknownHostException - The response code was: 0 for "+fileURL+". Cause: " + e.getMessage());
                Timber.e(e.getMessage());
            } catch (IOException e) {
                Timber.e("Unknown IOException - The response code was: 0 for "+fileURL+". Cause: " + e.getMessage());
                Timber.e(e.getMessage());

            }catch(Exception e){
                Timber.e("Unknown error while downloading file - The response code was: 0 for "+fileURL+". Cause: " + e.getMessage());
                Timber.e(e.getMessage());

            } finally {
                // Each stream is closed in its own try, so a failure closing one does not skip the
                // others; close failures are only reported.
                if(bis != null) {
                    try {
                        bis.close();
                    } catch (IOException ioe) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(ioe);
                        } catch (Exception e) {
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }
                }
                if(is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(ioe);
                        } catch (Exception e) {
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }
                }
                if(fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(ioe);
                        } catch (Exception e) {
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }
                }
            }
            // Reached after any caught exception other than MalformedURLException.
            return false;
        }else{
            Timber.d("***** No - we don't support the file type of "+fileURL);
        }
        // Unsupported URLs report true, so they do not hold back the download flag of their card
        // or choice.
        return true;
    }

    /**
     * Checks only whether a file with that name is present in the media directory; its size and
     * content are not looked at.
     */
    public static boolean imageExists(String fileName){
        Context context = BelvifenApplication.getAppContext();
        String imgDirectory = getImageDirectory(context);
        File imgFile = new File(imgDirectory + fileName);
        if(imgFile.exists()){
            return true;
        }
        return false;
    }

    public static String getFileName(String fileURL){
        String fileName = "";
        String[] firstsplit = fileURL.split("[\\\\/]");
        if(firstsplit != null){
            String last = firstsplit[firstsplit.length-1];
            String[] secondsplit = last.split("\\.");
            // Only segments with at least one dot produce a name. Every part but the last is
            // joined with dots, and the last part is appended as the extension.
            if(secondsplit != null && secondsplit.length > 1){
                for(int i = 0, len = secondsplit.length; i < len; i++){
                    if(i < (secondsplit.length -1)) {
                        fileName += secondsplit[i];
                        if(i < (len -2)){
                            fileName += ".";
                        }
                    }
                }
                fileName += "." + secondsplit[secondsplit.length -1];
            }
        }
        return fileName;
    }

    /**
     * Uses the first entry of getExternalFilesDirs, the app's directory on primary external
     * storage, and appends a belvifen-images folder and a trailing separator. Every method here
     * builds file paths by plain concatenation with this value, so the trailing separator is
     * required.
     */
    public static String getImageDirectory(Context context){
        File[] directories = androidx.core.content.ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
        String fullPathToDirectory = directories[0].getAbsolutePath()+ File.separator +"belvifen-images"+ File.separator;
        return fullPathToDirectory;
    }

    /**
     * View changes must happen on the UI thread, and the sync may call this from another thread.
     * Each view is hidden only if the current layout contains it.
     */
    private static void hideSyncViews(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                    activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                }
                if (activity.findViewById(R.id.txtSyncText) != null) {
                    activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Runs a full media sync for the given activity in three phases: card box descriptions,
     * multiple-choice texts not yet flagged, and cards not yet flagged. Downloads run on the
     * calling thread, so this must not be called on the main thread, where Android rejects network
     * access; view changes are posted with runOnUiThread. It returns early, after posting a
     * permission request, when storage permission is missing at the first URL it meets.
     */
    public static void syncMediaData(final Activity activity){

        // A null activity skips the whole sync and only logs.
        if(activity != null)
        {
            Timber.d("***** We can now download images and so on.");
            try {
                // The progress bar and sync text are shown only if the layout holds the progress
                // bar. Inside the runnable, each view is checked again before it is touched.
                if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                                activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);
                                Timber.d("***** Setting progress bar to indeterminate!!");
                                ((ProgressBar) activity.findViewById(R.id.overview_progress_cardboxes)).setIndeterminate(true);
                            }

                            if (activity.findViewById(R.id.txtSyncText) != null) {
                                activity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
                                Timber.d("***** Setting sync text to synchronizing pictures...");
                                ((TextView)activity.findViewById(R.id.txtSyncText)).setText(activity.getString(R.string.synchronizing_data));
                            }

                        }
                    });
                }
            }catch(Exception e){
                try {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }catch (Exception fabricException){
                    Timber.e("Fabric was not yet initialized!");
                }
            }

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(activity);
            mBuilder.setContentTitle(activity.getString(R.string.synchronizing_media));
            mBuilder.setContentText(activity.getString(R.string.initializing));
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
            mBuilder.setProgress(100, 0, false);

            Timber.d("***** Syncing Media Data.");

            try{

                // When the media directory is missing, for example after clearImageCache, every
                // image flag is reset so the card and multiple-choice phases fetch all media
                // again. The same reset runs if the check itself throws.
                String imgDirectory = getImageDirectory(BelvifenApplication.getAppContext());
                File directory = new File(imgDirectory);

                if(!directory.exists()){
                    Timber.d("Creating directory " + imgDirectory + " ...");
                    directory.mkdirs();
                    CardDatabase.getInstance(activity.getApplicationContext()).markAllImagesNotDownloaded();
                    Timber.d("Successfully created directory " + imgDirectory + " .");
                }

            }catch(Exception e) {
                Timber.e("*** Could not check if files directory exists.");
                CardDatabase.getInstance(activity.getApplicationContext()).markAllImagesNotDownloaded();
            }

            // Set to 1 after the first passed permission check, so the check runs only before the
            // first URL of the run. While it is 0, a missing WRITE_EXTERNAL_STORAGE permission
            // posts the request dialog, hides the sync views and ends the method.
            int permissionGranted = 0;

            //first, download images for all card box descriptions...
            Timber.d("*** Cards for which offline images are not yet downloaded: "+CardDatabase.getInstance(activity).getCardsWithoutImages().size());
            // These lookups only feed the log lines; the lists used below are fetched again.
            Timber.d("*** Multiple choice answers for which offline images are not yet downloaded: "+CardDatabase.getInstance(activity).getMultipleChoicesWithoutImages().size());
            // Box descriptions have no download flag, so every box is parsed on each sync.
            // downloadImage skips files that already exist, and its result is ignored in this
            // phase.
            List<CardBox> cardBoxes = CardDatabase.getInstance(activity).getAllBoxes(false);
            for(CardBox box: cardBoxes){
                // The text check avoids parsing descriptions that cannot hold a src attribute.
                if(box.cardBoxDescriptionMobile.contains("src=")) {
                    Document document = Jsoup.parse(box.cardBoxDescriptionMobile);
                    // get all images
                    Elements images = document.getElementsByTag("img");
                    // Both branches download the same way; the first one only checks the
                    // permission before doing so.
                    for (Element el : images) {

                        if(permissionGranted == 0){
                            if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                requestWriteStoragePermission(activity);
                                hideSyncViews(activity);
                                return;
                            }else{
                                permissionGranted = 1;
                                String imgUrl = el.attr("src");
                                downloadImage(imgUrl, getFileName(imgUrl));
                            }
                        }else{
                            String imgUrl = el.attr("src");
                            downloadImage(imgUrl, getFileName(imgUrl));
                        }
                    }
                    // get all sources
                    Elements sources = document.getElementsByTag("source");
                    // source elements, as used inside HTML audio and video tags, are handled
                    // exactly like img elements.
                    for (Element el : sources) {
                        if(permissionGranted == 0){
                            if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                requestWriteStoragePermission(activity);
                                hideSyncViews(activity);
                                return;
                            }else{
                                permissionGranted = 1;
                                String imgUrl = el.attr("src");
                                downloadImage(imgUrl, getFileName(imgUrl));
                            }
                        }else{
                            String imgUrl = el.attr("src");
                            downloadImage(imgUrl, getFileName(imgUrl));
                        }
                    }
                }
            }

            //second, download images for all multiple choice answers not yet downloaded.
            List<Integer> downloadedMultipleChoices = new ArrayList<>();
            // Only choices not yet flagged are fetched. A choice is collected for flagging only
            // when every download for it reports true.
            List<MultipleChoice> multipleChoices = CardDatabase.getInstance(activity).getMultipleChoicesWithoutImages();

            for(MultipleChoice multipleChoice: multipleChoices){

                // Starts true, so a choice whose text has no src attribute, or no img or source
                // element, is flagged at once.
                boolean allImagesDownloaded = true;

                if(multipleChoice.text.contains("src=")) {
                    Document document = Jsoup.parse(multipleChoice.text);
                    // get all images
                    Elements images = document.getElementsByTag("img");
                    for (Element el : images) {
                        if(permissionGranted == 0){
                            if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                requestWriteStoragePermission(activity);
                                hideSyncViews(activity);
                                return;
                            }else{
                                permissionGranted = 1;
                                String imgUrl = el.attr("src");
                                // One false result is enough to keep the choice pending for the
                                // next sync.
                                boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                if (!isDownloadComplete) {
                                    allImagesDownloaded = false;
                                }
                            }
                        }else{
                            String imgUrl = el.attr("src");
                            boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                            if (!isDownloadComplete) {
                                allImagesDownloaded = false;
                            }
                        }
                    }
                    // get all sources
                    Elements sources = document.getElementsByTag("source");
                    for (Element el : sources) {
                        if(permissionGranted == 0){
                            if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                requestWriteStoragePermission(activity);
                                hideSyncViews(activity);
                                return;
                            }else{
                                permissionGranted = 1;
                                String imgUrl = el.attr("src");
                                boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                if (!isDownloadComplete) {
                                    allImagesDownloaded = false;
                                }
                            }
                        }else{
                            String imgUrl = el.attr("src");
                            boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                            if (!isDownloadComplete) {
                                allImagesDownloaded = false;
                            }
                        }
                    }
                }

                if(allImagesDownloaded) {
                    downloadedMultipleChoices.add(multipleChoice.id);
                }

            }

            // Flags are written in transactions of up to 500 updates. At every 500th id, the open
            // transaction is committed and ended before that id is marked, the thread sleeps 200
            // ms, and a new transaction begins. With 1200 ids the batches hold 499, 500 and 201
            // updates, the last one closed by the commit after the loop.
            CardDatabase.getInstance(activity).beginTransaction();
            int done = 0;
            for(Integer doneId: downloadedMultipleChoices) {
                done++;
                if(done%500 == 0){
                    CardDatabase.getInstance(activity).commitTransaction();
                    CardDatabase.getInstance(activity).endTransaction();
                    try {
                        // The pause falls between transactions, with none open. An interrupt is
                        // only reported, and the loop goes on.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }catch (Exception fabricException){
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }
                    CardDatabase.getInstance(activity).beginTransaction();
                }

                CardDatabase.getInstance(activity).markMultipleChoiceImagesDownloaded(doneId);
            }
            CardDatabase.getInstance(activity).commitTransaction();
            CardDatabase.getInstance(activity).endTransaction();

            //third, download images for all cards not yet downloaded.
            List<Card> cards = CardDatabase.getInstance(activity).getCardsWithoutImages();
            // Cards are identified by their String cardNbr, unlike the integer ids of multiple
            // choices.
            List<String> downloadedCards = new ArrayList<>();

            for(Card card: cards){

                // A null or blank answer counts as fully downloaded, as does one without a src
                // attribute.
                boolean allAnswerImagesDownloaded = true;
                if(card.answer != null && card.answer.trim().length() > 0) {
                    if(card.answer.contains("src=")) {
                        Document document = Jsoup.parse(card.answer);
                        // get all images
                        Elements images = document.getElementsByTag("img");
                        for (Element el : images) {
                            if(permissionGranted == 0){
                                if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                    requestWriteStoragePermission(activity);
                                    hideSyncViews(activity);
                                    return;
                                }else{
                                    permissionGranted = 1;
                                    String imgUrl = el.attr("src");
                                    boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                    if (!isDownloadComplete) {
                                        allAnswerImagesDownloaded = false;
                                    }
                                }
                            }else{
                                String imgUrl = el.attr("src");
                                boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                if (!isDownloadComplete) {
                                    allAnswerImagesDownloaded = false;
                                }
                            }

                        }
                        // get all sources
                        Elements sources = document.getElementsByTag("source");
                        for (Element el : sources) {
                            if(permissionGranted == 0){
                                if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                    requestWriteStoragePermission(activity);
                                    hideSyncViews(activity);
                                    return;
                                }else{
                                    permissionGranted = 1;
                                    String imgUrl = el.attr("src");
                                    boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                    if (!isDownloadComplete) {
                                        allAnswerImagesDownloaded = false;
                                    }
                                }
                            }else{
                                String imgUrl = el.attr("src");
                                boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                if (!isDownloadComplete) {
                                    allAnswerImagesDownloaded = false;
                                }
                            }

                        }
                    }
                }

                // Question media are tracked apart from answer media, and both must succeed for
                // the card to be flagged.
                boolean allQuestionImagesDownloaded = true;
                if(card.question != null && card.question.trim().length() > 0) {
                    if(card.question.contains("src=")) {
                        Document document = Jsoup.parse(card.question);
                        // get all images
                        Elements images = document.getElementsByTag("img");
                        for (Element el : images) {
                            if(permissionGranted == 0){
                                if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                    requestWriteStoragePermission(activity);
                                    hideSyncViews(activity);
                                    return;
                                }else{
                                    permissionGranted = 1;
                                    String imgUrl = el.attr("src");
                                    boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                    if (!isDownloadComplete) {
                                        allQuestionImagesDownloaded = false;
                                    }
                                }
                            }else{
                                String imgUrl = el.attr("src");
                                boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                if (!isDownloadComplete) {
                                    allQuestionImagesDownloaded = false;
                                }
                            }
                        }
                        // get all sources
                        Elements sources = document.getElementsByTag("source");
                        for (Element el : sources) {
                            if(permissionGranted == 0){
                                if (!(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                                    requestWriteStoragePermission(activity);
                                    hideSyncViews(activity);
                                    return;
                                }else{
                                    permissionGranted = 1;
                                    String imgUrl = el.attr("src");
                                    boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                    if (!isDownloadComplete) {
                                        allQuestionImagesDownloaded = false;
                                    }
                                }
                            }else{
                                String imgUrl = el.attr("src");
                                boolean isDownloadComplete = downloadImage(imgUrl, getFileName(imgUrl));
                                if (!isDownloadComplete) {
                                    allQuestionImagesDownloaded = false;
                                }
                            }
                        }
                    }
                }

                // A card with any failed download stays unflagged and is revisited on the next
                // sync, where files already saved are skipped.
                if(allAnswerImagesDownloaded && allQuestionImagesDownloaded){
                    downloadedCards.add(card.cardNbr);
                }else{
                    Timber.d("Downloading images in card "+card.cardNbr+" not complete.");
                }

            }

            // Same batching as for multiple choices: up to 500 updates per transaction, with a 200
            // ms pause between them.
            CardDatabase.getInstance(activity).beginTransaction();
            done = 0;
            for(String doneCard: downloadedCards) {
                done++;
                if(done%500 == 0){
                    CardDatabase.getInstance(activity).commitTransaction();
                    CardDatabase.getInstance(activity).endTransaction();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        try {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }catch (Exception fabricException){
                            Timber.e("Fabric was not yet initialized!");
                        }
                    }
                    CardDatabase.getInstance(activity).beginTransaction();
                }
                CardDatabase.getInstance(activity).markCardImagesDownloaded(doneCard);
            }
            CardDatabase.getInstance(activity).commitTransaction();
            CardDatabase.getInstance(activity).endTransaction();
            // The closing toast and view changes run only if the layout holds the progress bar.
            if(activity != null) {
                try {
                    if (activity.findViewById(R.id.overview_progress_cardboxes) != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                HtmlUtils.showToast(activity.getString(R.string.synchronizing_closed), activity);
                                // A missing view, or an activity other than ActivityMain, throws
                                // here, and the catch below reports it so the UI thread keeps
                                // running. The overview refresh runs only after all three views
                                // are hidden.
                                try {
                                    activity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
                                    activity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
                                    activity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
                                    Timber.d("***** SYNC OF MEDIA DATA DONE. UPDATING OVERVIEW SCREEN");
                                    ((ActivityMain)activity).boxesFragment.checkIfCardboxesAvailable(false, activity, false);
                                }catch(Exception e){
                                    try {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                    }catch (Exception fabricException){
                                        Timber.e("Fabric was not yet initialized!");
                                    }
                                }
                            }
                        });
                    }
                }catch(Exception e){
                    try {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }catch (Exception fabricException){
                        Timber.e("Fabric was not yet initialized!");
                    }
                }
            }
        }else{
            // Reached only when no activity was given; nothing is downloaded or flagged.
            Timber.d("***** We cannot sync media data...");
        }

    }

}
