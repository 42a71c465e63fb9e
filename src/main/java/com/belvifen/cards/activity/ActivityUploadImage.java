/*
 * Lets the user take or choose an image, or choose an audio file, uploads it as a multipart
 * request and hands the caller's HTML back with a placeholder comment replaced. onCreate opens a
 * picker, and onActivityResult routes each result by request code. An audio pick (1) passes size
 * and extension checks before uploadSound. An image pick (3) goes to UCrop, and UCrop's output
 * (69) is decoded and passed to uploadImage. Each upload listener saves a local copy, swaps the
 * NEW IMAGE or NEW SOUND marker for a tag or removes it, and then returnResult hands the edited
 * HTML back under the "CONTENT" extra.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.images.ImageLoader;
import app.net.AuthenticatedMultipartRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.util.DataPart;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.ImageSync;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick or take an image, or pick an audio file, uploads it and puts it into the given content.
 */
public class ActivityUploadImage extends BaseCardActivity
{
    /**
     * Read from the "kindOfUpload" extra; "image" opens the image chooser and any other value
     * opens the audio picker.
     */
    private String uploadKind;
    /**
     * The caller's HTML, edited by replacing the marker comments and returned by returnResult; it
     * stays null when the intent has no "content" extra.
     */
    private String htmlContent;
    /**
     * Local path of the last picked, cropped or saved file; it becomes the src of the inserted tag
     * for both images and sounds.
     */
    private String uploadedImagePath;
    /**
     * File Uri the camera writes its photo to, set before the chooser opens; it is saved in
     * onSaveInstanceState because the camera result can arrive after the activity was recreated.
     */
    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);
        this.uploadKind = this.getIntent().getExtras().getString("kindOfUpload");
        if (this.getIntent().hasExtra("content"))
            this.htmlContent = this.getIntent().getExtras().getString("content");
        // On recreation only the camera Uri is restored and the method returns, so the picker is
        // not launched a second time while its result is still pending.
        if (savedInstanceState != null) {
            this.uri = savedInstanceState.getParcelable("uri");
            return;
        }
        // Open the picker matching the kind of upload
        if (this.uploadKind.equals("image")) {
            this.launchImagePicker();
        } else {
            // Audio picker for content of type audio/mpeg; its result comes back with request code
            // 1.
            Intent intent = new Intent();
            intent.setType("audio/mpeg");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate; uri is still null here when only the audio picker
        // was used.
        outState.putParcelable("uri", uri);
    }

    /**
     * Opens UCrop on the picked image and writes the result to one fixed file name in the image
     * directory, so each crop overwrites the one before. The result is limited to at most 1024
     * wide and 1280 high, and it comes back to onActivityResult with UCrop's request code 69.
     */
    private void startCrop(Uri source) {
        File imageDirectory = new File(ImageSync.getImageDirectory(this.getApplicationContext()));
        Uri destination = Uri.fromFile(new File(imageDirectory, "belvifen-processed.png"));
        UCrop.Options options = new UCrop.Options();
        options.setStatusBarColor(getResources().getColor(R.color.belvifen_green));
        options.setToolbarWidgetColor(getResources().getColor(R.color.belvifen_control_element_text));
        options.setToolbarColor(getResources().getColor(R.color.belvifen_green));
        UCrop uCrop = UCrop.of(source, destination);
        uCrop.withMaxResultSize(1024, 1280);
        uCrop.withOptions(options);
        uCrop.start(this);
    }

    /**
     * Reads the SIZE column of the first row the content resolver returns for the Uri; the cursor
     * is closed in finally whether or not the read succeeds.
     */
    private long getFileSize(Uri uri) {
        Cursor cursor = getContentResolver()
                .query(uri, null, null, null, null);
        try {
            int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
            cursor.moveToFirst();
            return cursor.getLong(sizeIndex);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the DISPLAY_NAME of the first row, and falls back to the Uri's path when the column
     * is missing, the cursor has no rows or the name is null.
     */
    private String getFileName(Uri uri) {
        Cursor cursor = getContentResolver()
                .query(uri, null, null, null, null);
        try {
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String name = nameIndex >= 0 && cursor.moveToFirst() ? cursor.getString(nameIndex) : null;
            return name != null ? name : uri.getPath();
        } finally {
            cursor.close();
        }
    }

    private void launchImagePicker() {
        File imageDirectory = new File(ImageSync.getImageDirectory(this.getApplicationContext()));
        // The directory has to exist before a camera app writes the photo there; the return value
        // of mkdirs is ignored, so an existing directory is fine.
        imageDirectory.mkdirs();
        String photoFilename = "img_" + System.currentTimeMillis() + ".jpg";
        File cameraPhotoOutput = new File(imageDirectory, photoFilename);
        // Save this Uri in the field to use it later when we finished loading the Activity belonging to the result again.
        uri = Uri.fromFile(cameraPhotoOutput);

        List<Intent> intents = new ArrayList<>();
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(cameraIntent, 0);
        // Each camera activity gets its own copy of the capture intent, pinned to that component,
        // so it can be listed as a separate entry in the chooser.
        for (ResolveInfo resInfo: list) {
            String packageName = resInfo.activityInfo.packageName;
            Intent intent = new Intent(cameraIntent);
            intent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.selectOrTakePicture));
        // EXTRA_INITIAL_INTENTS adds the camera intents to the chooser's list beside the gallery
        // targets.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

        // Request code 3 sends either the gallery pick or the capture to the image branch of
        // onActivityResult.
        startActivityForResult(chooserIntent, 3);
    }

    /**
     * Decodes the cropped file into a Bitmap and starts the upload. When the file cannot be opened
     * or read, the exception is only recorded and no result is returned from here.
     */
    private void handleCropResult(Uri originalUri) {
        uploadedImagePath = originalUri.getPath();
        try {
            Bitmap originalBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), originalUri);
            uploadImage(originalBitmap);
        } catch (FileNotFoundException e) {
            try { FirebaseCrashlytics.getInstance().recordException(e); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
        } catch (IOException e) {
            try { FirebaseCrashlytics.getInstance().recordException(e); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
        }
    }

    /**
     * Handles a picked audio Uri. A file over 1048576 bytes (1024 × 1024) loses its marker and
     * returns at once, and so does a file whose extension is not one of the four listed. An
     * accepted file is uploaded and returns later from the response listener. For example, a
     * 2000000-byte song.mp3 is refused as too large even though mp3 is accepted, because the size
     * check comes first.
     */
    private void processSoundUri(Uri uri) {
        Timber.d("### Processing Sound URI ...");
        // Get the file path if available
        uploadedImagePath = uri.getPath();
        Timber.d("### File path: " + uploadedImagePath);
        // Takes the text after the last dot of the file name, e.g. "song.mp3" gives "mp3". With no dot,
        // lastIndexOf gives -1 and the whole name is used. The comparison below is case-sensitive,
        // so "MP3" counts as unsupported.
        String uploadedFileName = this.getFileName(uri);
        String uploadedFileNameExtension = uploadedFileName.substring(uploadedFileName.lastIndexOf(".") + 1);
        Timber.d("### Extension: " + uploadedFileNameExtension);
        long uploadedFileSize = this.getFileSize(uri);
        Timber.d("### File size: " + uploadedFileSize);
        if (uploadedFileSize > 1048576)
        {
            HtmlUtils.showToast(getString(R.string.uploadFileTooLarge), this);
            htmlContent = htmlContent.replace("<!-- ### NEW SOUND ### -->", "");
            Timber.d("### The file is too large.");
        }
        else if (
                uploadedFileNameExtension.equals("mp3")
                        || uploadedFileNameExtension.equals("mp4")
                        || uploadedFileNameExtension.equals("ogg")
                        || uploadedFileNameExtension.equals("aac")
        )
        {
            Timber.d("### We upload the sound.");
            this.uploadSound(uri);
            // returnResult is skipped here because the upload listeners call it when the request
            // finishes.
            return;
        }
        else
        {
            Timber.d("### The file format is not supported.");
            htmlContent = htmlContent.replace("<!-- ### NEW SOUND ### -->", "");
            HtmlUtils.showToast(getString(R.string.uploadFileFormatNotSupported), this);
        }
        this.returnResult();
    }

    /**
     * Finishes with RESULT_OK on every path, including cancel and errors. The caller can tell an
     * upload from a failure only by whether a tag replaced the marker in "CONTENT".
     */
    private void returnResult() {
        String message = "CONTENT OF file uploader: " + this.htmlContent;
        Timber.d(ActivityUploadImage.class.getName(), message);
        Intent i = new Intent();
        i.putExtra("CONTENT", this.htmlContent);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Dispatches on the request code: 1 is the audio picker, 3 is the image chooser and 69 is the
     * code UCrop uses for startCrop. Branches that continue the flow return early. Any other
     * successful code and every non-OK result strip both markers, show a toast and finish through
     * returnResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                Timber.d("### We picked an AUDIO file.");
                processSoundUri(data.getData());
                return;
            } else if (requestCode == 3) {
                boolean isCamera;
                // A capture writes to the EXTRA_OUTPUT file and may return no data Uri, so a
                // missing intent or Uri is taken as the camera case. Otherwise it counts as the
                // camera only when the returned action is ACTION_IMAGE_CAPTURE.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    String action = data.getAction();
                    isCamera = action == null ? false : action.equals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                }

                // The camera case reads the file Uri stored by launchImagePicker, or restored in
                // onCreate after recreation; the gallery case uses the Uri the picker returned.
                Uri selectedImageUri = isCamera ? uri : (data == null ? null : data.getData());

                if (isCamera) {
                    Timber.d("We used the camera.");
                } else {
                    Timber.d("We got the picture from the file system.");
                    Timber.d(selectedImageUri.getPath());
                }

                startCrop(selectedImageUri);
                return;
            } else if (requestCode == 69) {
                // UCrop.getOutput gives back the destination Uri that startCrop set.
                handleCropResult(UCrop.getOutput(data));
                return;
            }

            // Reached only for a successful result with a request code none of the branches above
            // handle.
            htmlContent = htmlContent.replace("<!-- ### NEW IMAGE ### -->", "");
            htmlContent = htmlContent.replace("<!-- ### NEW SOUND ### -->", "");
            HtmlUtils.showToast(getString(R.string.uploadNoFileSelected), this);
            try { FirebaseCrashlytics.getInstance().recordException(new Exception("It is unclear where to get the selected picture or sound from.")); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
        } else {
            // UCrop reports a failed crop with its own result code; its Throwable is recorded
            // before the shared cleanup below.
            if (resultCode == UCrop.RESULT_ERROR) {
                Throwable cropError = UCrop.getError(data);
                try { FirebaseCrashlytics.getInstance().recordException(cropError); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
            }
            Timber.d("Activity-Result was NOT ok.");
            // htmlContent is null when the intent carried no "content" extra, so the markers are
            // removed only when there is content.
            if (htmlContent != null) {
                htmlContent = htmlContent.replace("<!-- ### NEW IMAGE ### -->", "");
                htmlContent = htmlContent.replace("<!-- ### NEW SOUND ### -->", "");
            }
            HtmlUtils.showToast(getString(R.string.uploadNoFileSelected), this);
            try { FirebaseCrashlytics.getInstance().recordException(new Exception("Result from selecting picture was NOT ok.")); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
        }
        this.returnResult();
    }

    /**
     * Back finishes through returnResult, so the caller still receives the content, with any
     * marker left as it is at this point.
     */
    @Override
    public void onBackPressed() {
        // Make the event visible in the logs
        String message = "BACK button pressed!";
        Timber.d(ActivityUploadImage.class.getName(), message);
        this.returnResult();
        super.onBackPressed();
    }

    /**
     * The Up button (android.R.id.home) returns the content the same way as Back; every item is
     * reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String message = "Item button pressed!";
        Timber.d(ActivityUploadImage.class.getName(), message);
        switch (item.getItemId()) {
            case android.R.id.home:
                this.returnResult();
                break;
        }
        return true;
    }

    /**
     * Posts the bitmap to AppPrefs.uploadUrl as an authenticated multipart request with a
     * "userfile" PNG part and a "json" field of "1". The syncing overlay is shown while the
     * request runs. The response body is read as JSON with "location", "message" and "succeeded"
     * keys.
     */
    private void uploadImage(
            final Bitmap bitmap
    ) {
        AuthenticatedMultipartRequest multipartRequest = new AuthenticatedMultipartRequest(
                this,
                1,
                AppPrefs.uploadUrl,
                // listener
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        Boolean success;
                        String location, message;
                        try {
                            // A body that is not JSON, or one missing any of the three keys,
                            // throws JSONException; that is recorded and returnResult is not
                            // called, so the activity stays open.
                            JSONObject result = new JSONObject(new String(response.data));
                            Timber.d(ActivityUploadImage.class.toString(), new String(response.data));
                            location = result.getString("location");
                            message = result.getString("message");
                            success = result.getBoolean("succeeded");
                            Timber.d(ActivityUploadImage.class.toString(), "Image is uploaded: " + message + " - " + location);
                            HtmlUtils.showToast(message, ActivityUploadImage.this);
                            try {
                                // The local copy is named after the last segment of the location's
                                // path; for example, a location whose path is /files/abc.png gives
                                // abc.png in the image directory.
                                URL hostAndFile = new URL(location);
                                String localName = FilenameUtils.getName(hostAndFile.getPath());
                                String imageDirectory = ImageSync.getImageDirectory(getApplicationContext());
                                File base = new File(imageDirectory);
                                if (!base.exists()) {
                                    base.mkdirs();
                                }
                                File file = new File(base, localName);
                                FileOutputStream out = new FileOutputStream(file);
                                // From here uploadedImagePath names the local copy and no longer
                                // the crop output set in handleCropResult.
                                uploadedImagePath = file.getAbsolutePath();
                                Timber.d("The path of the file is: " + uploadedImagePath);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 85, out);
                                out.flush();
                                out.close();
                            } catch (MalformedURLException e1) {
                                try { FirebaseCrashlytics.getInstance().recordException(e1); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
                            } catch (IOException e2) {
                                try { FirebaseCrashlytics.getInstance().recordException(e2); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
                            }

                            // On success the marker becomes an img tag whose src is the local copy
                            // and whose id is the server location. If building the copy's path
                            // failed before uploadedImagePath was reassigned, src keeps the crop
                            // output path.
                            if (success) {
                                htmlContent = htmlContent.replace("<!-- ### NEW IMAGE ### -->", "<img style=\"max-width: 100%; height: auto;\" src=\"" + uploadedImagePath + "\" id=\"" + location + "\">");
                            } else {
                                htmlContent = htmlContent.replace("<!-- ### NEW IMAGE ### -->", "");
                            }
                            returnResult();
                        } catch (JSONException e) {
                            try { FirebaseCrashlytics.getInstance().recordException(e); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
                        }
                    }
                },
                // error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Shows a toast, removes the marker from the content and returns the
                        // result.
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        if (htmlContent != null) {
                            htmlContent = htmlContent.replace("<!-- ### NEW IMAGE ### -->", "");
                        }
                        returnResult();
                    }
                }
        ) {
            /*
             * Here we are passing image by renaming it with a unique name
             * */
            @Override
            protected Map<String, DataPart> getFileParams() {
                Map<String, DataPart> params = new HashMap<>();
                // The server gets the bytes from bitmapToPngBytes under a name built from the
                // current time; the local copy's name comes from the returned location instead.
                long imagename = System.currentTimeMillis();
                params.put("userfile", new DataPart(imagename + ".png", bitmapToPngBytes(bitmap)));
                return params;
            }

            /*
             * Adds the "json" parameter for the api.
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("json", "1");
                return params;
            }
        };
        // The overlay is shown before the request is queued; the activity then ends through
        // returnResult in the listeners.
        findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);
        ImageLoader.getInstance(this).addAuthenticatedRequest(multipartRequest);

    }

    /**
     * Builds the same request as uploadImage, but the file part is the raw bytes read from the
     * picked Uri, and on success the marker becomes an audio element.
     */
    private void uploadSound(
            final Uri uri
    ) {
        AuthenticatedMultipartRequest multipartRequest = new AuthenticatedMultipartRequest(
                this,
                1,
                AppPrefs.uploadUrl,
                // listener
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        Boolean success;
                        String location, message;
                        try {
                            JSONObject result = new JSONObject(new String(response.data));
                            Timber.d(ActivityUploadImage.class.toString(), new String(response.data));
                            location = result.getString("location");
                            message = result.getString("message");
                            success = result.getBoolean("succeeded");

                            Timber.d(ActivityUploadImage.class.toString(), "Sound is uploaded: " + message + " - " + location);
                            HtmlUtils.showToast(message, ActivityUploadImage.this);
                            try {
                                URL hostAndFile = new URL(location);
                                String localName = FilenameUtils.getName(hostAndFile.getPath());
                                String imageDirectory = ImageSync.getImageDirectory(getApplicationContext());
                                // Copies the content of the picked Uri to imageDirectory +
                                // localName and points uploadedImagePath at the copy. The two
                                // strings are joined with no separator, so this relies on the
                                // directory string ending in one.
                                File file = new File(imageDirectory + localName);
                                FileUtils.copyInputStreamToFile(getContentResolver().openInputStream(uri), file);
                                uploadedImagePath = file.getAbsolutePath();
                            } catch (MalformedURLException e1) {
                                try { FirebaseCrashlytics.getInstance().recordException(e1); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
                            } catch (IOException e2) {
                                try { FirebaseCrashlytics.getInstance().recordException(e2); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
                            }

                            if (success)
                            {
                                Timber.d("### We COULD upload the sound!");
                                // The source is typed audio/mpeg in every case, including mp4, ogg
                                // or aac files that passed the extension check.
                                htmlContent = htmlContent.replace("<!-- ### NEW SOUND ### -->", "<audio controls=\"controls\"><source src=\"" + uploadedImagePath + "\" id=\"" + location + "\" type=\"audio/mpeg\">#Audio#</audio>");
                            }
                            else
                            {
                                Timber.d("### We could NOT upload the sound!");
                                htmlContent = htmlContent.replace("<!-- ### NEW SOUND ### -->", "");
                            }
                            returnResult();
                        } catch (JSONException e) {
                            try { FirebaseCrashlytics.getInstance().recordException(e); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
                        }
                    }
                },
                // error listener
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Mirrors the image error path, but removes only the sound marker.
                        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                        if (htmlContent != null) {
                            htmlContent = htmlContent.replace("<!-- ### NEW SOUND ### -->", "");
                        }
                        returnResult();
                    }
                }
        ) {
            /*
             * Here we are passing the sound by renaming it with a unique name
             * */
            @Override
            protected Map<String, DataPart> getFileParams() {
                Map<String, DataPart> params = new HashMap<>();
                long soundname = System.currentTimeMillis();
                try {
                    Timber.d("### We create the file input stream!");
                    if (uri == null) Timber.d("### The sound file is NULL!");
                    // The whole file is read into memory; processSoundUri has already limited it
                    // to 1048576 bytes.
                    InputStream iStream = getContentResolver().openInputStream(uri);
                    byte[] inputData;
                    try {
                        inputData = IOUtils.toByteArray(iStream);
                    } finally {
                        IOUtils.closeQuietly(iStream);
                    }
                    // The upload is always named with the .mp3 extension, whatever the format of the data.
                    params.put("userfile", new DataPart(soundname + ".mp3", inputData));
                } catch (IOException e) {
                    Timber.d("### We COULD NOT create the file input stream!");
                    Timber.e("### Error: " + e.getMessage());
                    try { FirebaseCrashlytics.getInstance().recordException(e); } catch (Exception ex) { Timber.e("Fabric was not yet initialized!"); }
                }
                // After an IOException the map is returned without a "userfile" part, so the
                // request carries only the json field.
                return params;
            }

            /*
             * Adds the "json" parameter for the api.
             */
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("json", "1");
                return params;
            }
        };
        findViewById(R.id.containerSynchronizing).setVisibility(View.VISIBLE);
        ImageLoader.getInstance(this).addAuthenticatedRequest(multipartRequest);
    }

    /**
     * Encodes the bitmap as PNG into an in-memory byte array, which becomes the payload of the
     * image upload's "userfile" part. PNG is lossless, so Android ignores the quality value of 80.
     */
    public byte[] bitmapToPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
