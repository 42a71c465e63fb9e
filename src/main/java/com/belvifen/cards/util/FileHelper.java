/*
 * Downloads the images and audio that cards, multiple-choice answers and card-box descriptions
 * reference through HTML src attributes, and stores them in one app-specific external directory so
 * they can be shown offline. syncImages drives the work: it shows sync views, parses each stored
 * HTML fragment with Jsoup, and passes every img and source URL through getFileName and
 * downloadFile. It then records in DBHelper which entries are fully downloaded, and finally hides
 * the sync views. getStorageDir is the single source of the target path, and every method that
 * reads, writes or deletes files uses it. The permission helpers post a dialog to the main thread
 * and then pass the system result back to the activity under the request codes below.
 */
package com.belvifen.cards.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.BelvifenApplication;
import com.belvifen.cards.database.DBHelper;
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

import org.apache.commons.io.FileUtils;
import org.apache.http.util.ByteArrayBuffer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import timber.log.Timber;

public class FileHelper {    

	/**
	 * Request codes passed to ActivityCompat.requestPermissions, so the activity's
	 * permission-result callback can tell which of the three prompts it is answering.
	 */
	public static final int REQUEST_WRITE_STORAGE = 112;
	public static final int REQUEST_READ_STORAGE = 113;
	public static final int REQUEST_READ_WRITE_STORAGE = 114;		
	
	/**
	 * Posts to the main looper, so it can be called from a worker thread such as the one running
	 * syncImages. The permission request is only made when the user clicks the dialog button, so
	 * nothing is requested if the dialog is dismissed another way.
	 */
	public static void askForPermissionReadingStorage(final Activity hostActivity) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				DialogUtils.showDialog(hostActivity,hostActivity.getString(R.string.storage_reading_needed), new android.content.DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog,
			                int which) {
			            ActivityCompat.requestPermissions(hostActivity,
			                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
			                    REQUEST_READ_STORAGE);
			        }
			    });
			}
		});
	}
	
	public static void askForPermissionWritingStorage(final Activity hostActivity) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				DialogUtils.showDialog(hostActivity,hostActivity.getString(R.string.storage_writing_needed), new android.content.DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog,
			                int which) {
			            ActivityCompat.requestPermissions(hostActivity,
			                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                    REQUEST_WRITE_STORAGE);
			        }
			    });
			}
		});
	}
	
	/**
	 * Same flow as the two single-permission helpers but asks for both permissions at once under
	 * REQUEST_READ_WRITE_STORAGE. It reuses the writing-needed message text.
	 */
	public static void askForPermissionsReadingAndWritingStorage(final Activity hostActivity) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				DialogUtils.showDialog(hostActivity,hostActivity.getString(R.string.storage_writing_needed), new android.content.DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog,
			                int which) {
			            ActivityCompat.requestPermissions(hostActivity,
			                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
			                    REQUEST_READ_WRITE_STORAGE);
			        }
			    });
			}
		});
	}		
		
	/**
	 * Removes every downloaded media file together with the storage directory. Callers that later
	 * sync again get the directory recreated by syncImages, which also resets the download flags
	 * in the database.
	 */
	public static void clearFiles() {
		Timber.d("DELETING all downloaded images.");
		
        String fullPath = (FileHelper.getStorageDir(BelvifenApplication.getContext())); 
        File targetDir = new File(fullPath);
        // First deletes the direct children one by one, ignoring each delete result; list()
        // returns null on an I/O error, which is why that case is checked.
        if (targetDir.isDirectory()) {
            String[] children = targetDir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    new File(targetDir, children[i]).delete();
                }	            	
            }
        }		                
        
        // The recursive delete then removes the directory itself and anything the first pass left,
        // such as subdirectories. NoSuchMethodError is caught as well, so a missing FileUtils
        // method at runtime is logged instead of crashing.
        try {
        	FileUtils.deleteDirectory(new File(fullPath));
        } catch (IOException e) {
        	// The Crashlytics call is wrapped because the code treats a throw from it as Fabric
        	// not being initialised yet; the original failure is then only noted in the log.
        	try {
        		Crashlytics.logException(e);
        	} catch (Exception ex) {
        		Timber.e("Fabric was not yet initialized!");
        	}
        } catch (NoSuchMethodError e) {
        	try {
        		Crashlytics.logException(e);
        	} catch (Exception ex) {
        		Timber.e("Fabric was not yet initialized!");
        	}
        }				
	}
	
	/**
	 * Returns true when the file is now on disk, was already there, or is not a supported media
	 * URL; false means a network or I/O failure, and syncImages uses that to keep the owning entry
	 * marked as not downloaded. fileName is appended directly to the storage path, so it must be a
	 * bare name such as the one getFileName returns.
	 */
	public static boolean downloadFile(String fileUrl, String fileName) {
		boolean success = false;
		
		if (fileUrl.toLowerCase().startsWith("http") && 
				(fileUrl.toLowerCase().endsWith(".png") || fileUrl.toLowerCase().endsWith(".jpg") || fileUrl.toLowerCase().endsWith(".gif") || fileUrl.toLowerCase().endsWith(".mp3") )) {
			int fileSize = 0;
		    InputStream isInputStream = null;
		    BufferedInputStream bis = null;
		    FileOutputStream outputStream = null;
		    URL URL;
		    boolean bisClosed = false;
		    boolean inputStreamClosed = false;
		    try {
		    	String fullPath = (FileHelper.getStorageDir(BelvifenApplication.getContext()));
		    	File filesDirectory = new File(fullPath);
		    	File file = new File(fullPath + fileName);
		    	
		    	// An existing file is taken as complete, so repeated syncs do no network work for
		    	// media already stored.
		    	if (file.exists()) {
		    		return true;
		    	}
		    	
		    	// The directory may have been removed by clearFiles or never created; mkdirs
		    	// creates the missing parents, and its result is not checked.
		    	if (!filesDirectory.exists()) {
		    		// Create all intermediate directories
		    		Timber.d("Creating directory " + fullPath + " ...");
		    		((File)filesDirectory).mkdirs();
		    		Timber.d("Successfully created directory " + fullPath + " .");
		    	} 
		        URL = new URL(fileUrl);	  
		        System.currentTimeMillis();
		        URLConnection ucon = URL.openConnection();
		        isInputStream = ucon.getInputStream();
		        bis = new BufferedInputStream(isInputStream);
		        // The whole response body is read into memory one byte at a time through the
		        // buffered stream. 5000 is only the initial capacity; ByteArrayBuffer grows as
		        // bytes are appended.
		        ByteArrayBuffer bufferArrayByte = new ByteArrayBuffer(5000);
		        int currentarrayByte = 0;		        
		        while ((currentarrayByte = bis.read()) != -1) {
		            bufferArrayByte.append((byte) currentarrayByte);
		        }
		        
		        // The flags record a successful close so the finally block does not close these
		        // streams a second time.
		        bis.close();
		        bisClosed = true;
		        isInputStream.close();	
		        inputStreamClosed = true;
		        
		        // The cast is chosen by the URL scheme to reach disconnect(); any failure here,
		        // such as a ClassCastException, is swallowed because the data has already been
		        // read.
		        try {
		        	if (fileUrl.toLowerCase().startsWith("https")) {
		        		((HttpsURLConnection) ucon).disconnect();
		        	} else {
		        		((HttpURLConnection) ucon).disconnect();
		        	}			        			        		
		        } catch (Exception e) {
		        	
		        }
		                
		        // The file is created only after the full body has arrived, so an exception during
		        // the read leaves no file, and the exists() check above will not mistake a broken
		        // download for a finished one on the next run.
		        outputStream = new FileOutputStream(file);
		        outputStream.write(bufferArrayByte.toByteArray());
		        outputStream.flush();
		        success = true;
		    } catch (MalformedURLException e) {
		    	Timber.e("MalformedUrlException - The response code was: " + fileSize + " for "  + fileUrl + ". Cause: " + e.getMessage());
		    	success = true;
		    	Timber.e(e.getMessage());
		    } catch (UnknownHostException e) {
		    	Timber.e("UnknownHostException - The response code was: " + fileSize + " for "  + fileUrl + ". Cause: " + e.getMessage());
		    	Timber.e(e.getMessage());
			} catch (IOException e) {
				Timber.e("Unknown IOException - The response code was: " + fileSize + " for "  + fileUrl + ". Cause: " + e.getMessage());
		    	Timber.e(e.getMessage());
			} catch (Exception e) {
				Timber.e("Unknown error while downloading file - The response code was: " + fileSize + " for "  + fileUrl + ". Cause: " + e.getMessage());
		    	Timber.e(e.getMessage());
		    } finally {
		    	// Closes whatever the try block left open after an early exception; each close
		    	// failure is logged but never changes the returned value.
		    	if (!bisClosed && bis != null) {
		    		try {
		    			bis.close();
		    		} catch (IOException e) {
		    			try {
		    				Crashlytics.logException(e);
		    			} catch (Exception ex) {
		    				Timber.e("Fabric was not yet initialized!");
		    			}
		    		}
		    	}
		    	if (!inputStreamClosed && isInputStream != null) {		    		
		    		try {
						isInputStream.close();
					} catch (IOException e) {
						try {
							Crashlytics.logException(e);
						} catch (Exception ex) {
							Timber.e("Fabric was not yet initialized!");
						}
					}
		    	}
		    	if (outputStream != null) {
		    		try {
		    			outputStream.close();
		    		} catch (IOException e) {
		    			try {
		    				Crashlytics.logException(e);
		    			} catch (Exception ex) {
		    				Timber.e("Fabric was not yet initialized!");
		    			}
		    		}
		    	}
		    }
		} else {
			// Unsupported types, for example a video link, are logged and reported as successful.
			Timber.d("***** No - we don't support the file type of " + fileUrl);
			success = true;
		}
		
		return success;
	}
	
	/**
	 * Builds the path the same way downloadFile does, so a name from getFileName finds the file
	 * that downloadFile stored.
	 */
	public static boolean fileExistsLocally(String fileName) {
        String fullPath = (FileHelper.getStorageDir(BelvifenApplication.getContext())); 
        File file = new File(fullPath + fileName);
        if (file.exists()) {
        	return true;
        } 
        
        return false;		
	}
	
	public void resizeImage() {
		
	}
	
	public static String getFileName(String fileUrl) {		
    	String fileName = "";
    	String[] chunksUrlSplit = fileUrl.split("[\\\\/]");
    	if (chunksUrlSplit != null) {
    		// File name is at last position
    		String[] chunksNameSplit = chunksUrlSplit[chunksUrlSplit.length - 1].split("\\.");
    		// Fewer than two parts means there is no extension, and the method returns "" in that
    		// case.
    		if (chunksNameSplit != null && chunksNameSplit.length > 1) {
    			// Last position is the file extension
    			for(int i=0; i<chunksNameSplit.length; i++) {
    				// Parts before the last are joined with dots between them but not after the
    				// final one; the extension is appended after the loop. Empty parts are kept,
    				// so "a..b" still comes back as "a..b".
    				if (i < chunksNameSplit.length - 1) {
    					fileName += chunksNameSplit[i];
    					if (i < chunksNameSplit.length - 2) {
    						fileName += ".";
    					}
    				}
    			}
    			fileName += "." + chunksNameSplit[chunksNameSplit.length - 1];
    		}
    	}
    	
    	return fileName;
	}
	
	/**
	 * Uses the first entry of the app-specific external files directories, the primary volume, and
	 * appends a fixed subfolder. The trailing separator is part of the contract: callers
	 * concatenate the file name directly onto this string.
	 */
	public static String getStorageDir(Context context) {
        File[] filesDirs = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null);
        String externalStorage = filesDirs[0].getAbsolutePath();
        
        return externalStorage + File.separator + "belvifen-images" + File.separator;
	}
	
	/**
	 * Decodes an image file scaled down by an integer factor derived from the requested size, so a
	 * large picture is never fully loaded into memory just to be shrunk.
	 */
	public static Bitmap resizeBitmap(String sImagePath, int targetWidth, int targetHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, the first decodeFile call only fills outWidth and outHeight
		// and returns no bitmap.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sImagePath, options);
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		// The factor is the smaller of the two ratios, with a non-positive target ignored.
		// Example: a 2000x1000 image with target 500x500 gives min(4, 2) = 2; target 0x300 gives
		// min(MAX_VALUE, 3) = 3; both targets 0 gives 1. A target larger than the image gives 0,
		// which the decoder treats like 1.
		int inSampleSize = (targetWidth > 0 || targetHeight > 0) ? Math.min(targetWidth > 0 ? imageWidth / targetWidth : Integer.MAX_VALUE, targetHeight > 0 ? imageHeight / targetHeight : Integer.MAX_VALUE) : 1;

		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPurgeable = true;

		return BitmapFactory.decodeFile(sImagePath, options);
	}
	
	/**
	 * Blocks on network reads and Thread.sleep while pushing view changes through runOnUiThread,
	 * so it is meant to be called off the main thread. A null activity only logs and returns.
	 */
	public static void syncImages(final Activity hostActivity) {
		if (hostActivity != null	) {
			Timber.d("***** We can now download images and so on.");
			try {
				// The progress bar's presence is checked both here and again inside the runnable,
				// because the layout shown by the time the runnable executes may differ.
				if (hostActivity != null && (hostActivity.findViewById(R.id.overview_progress_cardboxes) != null)) {
					hostActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (hostActivity != null && (hostActivity.findViewById(R.id.overview_progress_cardboxes) != null)) {																		
								hostActivity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.VISIBLE);			
								Timber.d("***** Setting progress bar to indeterminate!!");
								ProgressBar progressBar = (ProgressBar)(hostActivity.findViewById(R.id.overview_progress_cardboxes));
								progressBar.setIndeterminate(true);
							}						
							if (hostActivity != null && (hostActivity.findViewById(R.id.txtSyncText) != null)) {									
								hostActivity.findViewById(R.id.txtSyncText).setVisibility(View.VISIBLE);
								Timber.d("***** Setting sync text to synchronizing pictures...");
								TextView txtSyncText = (TextView)(hostActivity.findViewById(R.id.txtSyncText));
								txtSyncText.setText(hostActivity.getString(R.string.synchronizing_data));						
							}
						}
					});
				}				
			} catch (Exception e) {
				try {
					Crashlytics.logException(e);
				} catch (Exception ex) {
					Timber.e("Fabric was not yet initialized!");
				}
			}
			
			
			// Create Notification builder
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(hostActivity);
			mBuilder.setContentTitle(hostActivity.getString(R.string.synchronizing_media)).setContentText(hostActivity.getString(R.string.initializing))
						.setSmallIcon(R.drawable.ic_launcher);

			// Set progress indicator in notification
			mBuilder.setProgress(100, 0, false);				
			
			Timber.d("***** Syncing Media Data.");
			try {
				String fullPath = (FileHelper.getStorageDir(BelvifenApplication.getContext()));
				File filesDirectory = new File(fullPath);	
				// A freshly created directory means no media can be on disk, so every card is
				// flagged as not downloaded and the passes below consider all of them again.
				if (!filesDirectory.exists()) {
					// Create all intermediate directories
					Timber.d("Creating directory " + fullPath + " ...");
					((File)filesDirectory).mkdirs();	
					DBHelper.getInstance(hostActivity.getApplicationContext()).setAllCardsToImagesNotDownloaded();																
					Timber.d("Successfully created directory " + fullPath + " .");
				} 					
			} catch (Exception e) {
				Timber.e("*** Could not check if files directory exists.");
				// If the check itself fails, the same reset is done so that stale flags cannot
				// hide media that is actually missing.
				DBHelper.getInstance(hostActivity.getApplicationContext()).setAllCardsToImagesNotDownloaded();
			}	
			
			Timber.d("*** Cards for which offline images are not yet downloaded: " + DBHelper.getInstance(hostActivity).getCardsWithoutOfflineImages().size());	
			Timber.d("*** Multiple choice answers for which offline images are not yet downloaded: " + DBHelper.getInstance(hostActivity).getMChoicesWithoutOfflineImages().size());							
			
			// Get all cardboxes where the description contains src
			boolean askedForPermission = false;
	    	// Card-box descriptions have no downloaded flag, so every box is scanned on each sync;
	    	// files already present return early inside downloadFile.
	    	List<CardBox> allCardBoxes = DBHelper.getInstance(hostActivity).getAllBoxes(false);    	
			for (CardBox oBox : allCardBoxes) {
				// The "src=" substring test avoids a Jsoup parse for descriptions that cannot
				// contain media references.
				if (oBox.cardBoxDescriptionMobile.contains("src=")) {
					Element elDescription = Jsoup.parse(oBox.cardBoxDescriptionMobile);
					// Now, get all images from description of the cardbox, as well as all video paths
					Elements images = elDescription.getElementsByTag("img");
					for (Element el : images) {		
						// askedForPermission is shared by every loop below and becomes true after
						// the first permitted download, so the permission is checked only once per
						// sync. Every later download in this run skips the check.
						if (!askedForPermission) {
							// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	 
		    					final String fileUrl = el.attr("src");
		    					downloadFile(fileUrl, getFileName(fileUrl));
		    					askedForPermission = true;
		    				} else {
		    					// Without write permission the sync stops here: the dialog is
		    					// posted, the views hidden and no database flags are written for
		    					// this run. The user must start the sync again after granting.
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
						} else {
							final String fileUrl = el.attr("src");
							downloadFile(fileUrl, getFileName(fileUrl));
						}
					}
					Elements sources = elDescription.getElementsByTag("source");
					for (Element el : sources) {
						if (!askedForPermission) {
							// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	 
		    					final String fileUrl = el.attr("src");
		    					downloadFile(fileUrl, getFileName(fileUrl));
		    					askedForPermission = true;
		    				} else {
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
						} else {
							final String fileUrl = el.attr("src");
							downloadFile(fileUrl, getFileName(fileUrl));
						}
					}
				}
			}					
			
			// Only answers still flagged as lacking offline images are processed, and their ids
			// are collected so the flags can be written in one batched pass afterwards.
			List<Integer> setMChoicesToDownloaded = new ArrayList<Integer>();
			for (MultipleChoice mChoice : DBHelper.getInstance(hostActivity).getMChoicesWithoutOfflineImages()) {
				// Starts true, so an answer with no media, or only unsupported media, is marked as
				// downloaded; any single false from downloadFile keeps it in the pending set.
				boolean allImagesDownloaded = true;
				if (mChoice.text.contains("src=")) {
					Element el = Jsoup.parse(mChoice.text);
					// Now, get all images from the multiple choice text
					Elements images = el.getElementsByTag("img");
					for (Element e : images) {						
						if (!askedForPermission) {
							// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	 
		    					final String fileUrl = e.attr("src");	    					
		    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
		    						allImagesDownloaded = false;
		    					}
		    					askedForPermission = true;
		    				} else {
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
						} else {
							final String fileUrl = e.attr("src");	    					
	    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
	    						allImagesDownloaded = false;
	    					}
						}
					}						
					
					Elements sources = el.getElementsByTag("source");
					for (Element e : sources) {
						if (!askedForPermission) {
							// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	 
		    					final String fileUrl = e.attr("src");	    					
		    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
		    						allImagesDownloaded = false;
		    					}
		    					askedForPermission = true;
		    				} else {
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
						} else {
							final String fileUrl = e.attr("src");	    					
	    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
	    						allImagesDownloaded = false;
	    					}
						}
					}			
				}
				
				if (allImagesDownloaded) {
					setMChoicesToDownloaded.add(mChoice.id);
				}
			}
			
			// Updates run inside transactions that are committed every 500 items, with a 200 ms
			// pause before a new one begins. Example: with 1200 ids, commits happen on reaching
			// items 500 and 1000, covering items 1–499 and 500–999, and the last commit covers
			// 1000–1200.
			DBHelper.getInstance(hostActivity).beginTransaction();
			int counter = 0;
			for (int tmpMChoiceId : setMChoicesToDownloaded) {
				counter++;
				if (counter % 500 == 0) {
					DBHelper.getInstance(hostActivity).setTransactionSuccessful();
					DBHelper.getInstance(hostActivity).endTransaction();
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						try {
							Crashlytics.logException(e);
						} catch (Exception ex) {
							Timber.e("Fabric was not yet initialized!");
						}
					}
					
					DBHelper.getInstance(hostActivity).beginTransaction();
				}
				DBHelper.getInstance(hostActivity).setMChoiceToAllImagesDownloaded(tmpMChoiceId);						
			}
			DBHelper.getInstance(hostActivity).setTransactionSuccessful();
			DBHelper.getInstance(hostActivity).endTransaction();
			
			// Cards are keyed by their cardNbr string; both the answer and the question are
			// scanned, and a failure in either one keeps the card pending.
			List<String> setCardsToDownloaded = new ArrayList<>();
			for (Card card : DBHelper.getInstance(hostActivity).getCardsWithoutOfflineImages()) {
				boolean allImagesDownloaded = true;
				// Null or blank answers are skipped, and such a card can still be marked complete
				// by its question alone.
				if (card.answer != null && card.answer.trim().length() > 0 && card.answer.contains("src=")) {
					Element el = Jsoup.parse(card.answer);
					// Now, get all images from the answer of the card
					Elements images = el.getElementsByTag("img");
					for (Element e : images) {						
						if (!askedForPermission) {
							// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	
		    					
		    					final String fileUrl = e.attr("src");	    					
		    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
		    						allImagesDownloaded = false;
		    					}
		    					askedForPermission = true;
		    				} else {
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
						} else {
							final String fileUrl = e.attr("src");	    					
	    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
	    						allImagesDownloaded = false;
	    					}
						}
					}						
					
					Elements sources = el.getElementsByTag("source");
					for (Element e : sources) {
						if (!askedForPermission) {
							// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	 
		    					final String fileUrl = e.attr("src");	    					
		    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
		    						allImagesDownloaded = false;
		    					}
		    					askedForPermission = true;
		    				} else {
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
						} else {
							final String fileUrl = e.attr("src");	    					
	    					if (!downloadFile(fileUrl, getFileName(fileUrl))) {
	    						allImagesDownloaded = false;
	    					}
						}
					}
				}	
				
				// Same handling as the answer, reusing the same allImagesDownloaded flag so the
				// card is complete only when both parts succeeded.
				if (card.question != null && card.question.trim().length() > 0 && card.question.contains("src=")) {
                    Element el = Jsoup.parse(card.question);                    
                    // Now, get all images from the question of the card
                    Elements images = el.getElementsByTag("img");
                    for (Element e : images) {                        
                        if (!askedForPermission) {
                        	// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	 
		    					final String fileUrl = e.attr("src");	                           
		                        if (!downloadFile(fileUrl, getFileName(fileUrl))) {                            
		                            allImagesDownloaded = false;                            
		                        }
		                        askedForPermission = true;
		    				} else {
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
                        } else {
                            final String fileUrl = e.attr("src");                               
                            if (!downloadFile(fileUrl, getFileName(fileUrl))) {                            
                                allImagesDownloaded = false;                            
                            }
                        }
                    }                       
                    
                    Elements sources = el.getElementsByTag("source");
                    for (Element e : sources) {
                        if (!askedForPermission) {
                        	// Only ask for the permission if it is not already granted
		    				if (ContextCompat.checkSelfPermission(hostActivity,
		    						android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {	 
		    					final String fileUrl = e.attr("src");                           
		                        if (!downloadFile(fileUrl, getFileName(fileUrl))) {                            
		                            allImagesDownloaded = false;                            
		                        }
		                        askedForPermission = true;
		    				} else {
		    					askForPermissionWritingStorage(hostActivity);
		    					hideSyncViews(hostActivity);
		    					return;
		    				}
                        } else {
                            final String fileUrl = e.attr("src");                               
                            if (!downloadFile(fileUrl, getFileName(fileUrl))) {                            
                                allImagesDownloaded = false;                            
                            }
                        }                        
                    }
                }					
				
				// A card left pending is retried on the next sync, because
				// getCardsWithoutOfflineImages will return it again.
				if (allImagesDownloaded) {
					setCardsToDownloaded.add(card.cardNbr);
				} else {
					Timber.d("Downloading images in card %s not complete.", card.cardNbr);
				}
			}
			
			// Same 500-item batching as for the multiple-choice answers above.
			DBHelper.getInstance(hostActivity).beginTransaction();
			counter = 0;
			for (String tmpCardId : setCardsToDownloaded) {
				counter++;
				if (counter % 500 == 0) {
					DBHelper.getInstance(hostActivity).setTransactionSuccessful();
					DBHelper.getInstance(hostActivity).endTransaction();
					
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						try {
							Crashlytics.logException(e);
						} catch (Exception ex) {
							Timber.e("Fabric was not yet initialized!");
						}
					}
					
					DBHelper.getInstance(hostActivity).beginTransaction();
				}
				
				DBHelper.getInstance(hostActivity).setCardToAllImagesDownloaded(tmpCardId);				
			}
			DBHelper.getInstance(hostActivity).setTransactionSuccessful();
			DBHelper.getInstance(hostActivity).endTransaction();
			
			// Now let's close the downloaded animation
			if (hostActivity != null) {				
				try {
					// The finishing step is only scheduled when the overview progress bar exists,
					// since it assumes the main overview layout is showing.
					if (hostActivity != null && (hostActivity.findViewById(R.id.overview_progress_cardboxes) != null)) {
						hostActivity.runOnUiThread(new Runnable() {
							public void run() {
						    	stopSyncAnimationWithDelay(hostActivity);							
							}
						});
					}
				} catch (Exception e) {
					try {
						Crashlytics.logException(e);
					} catch (Exception ex) {
						Timber.e("Fabric was not yet initialized!");
					}
				}
			}			
		} else {
			Timber.d("***** We cannot sync media data...");
		}
				
	}
	
	/**
	 * Hides the progress views that syncImages made visible; each view is null-checked because the
	 * current layout may not contain it.
	 */
	private static void hideSyncViews(final Activity hostActivity) {
		hostActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (hostActivity.findViewById(R.id.overview_progress_cardboxes) != null) {
					hostActivity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
				}
				if (hostActivity.findViewById(R.id.txtSyncText) != null) {
					hostActivity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Runs on the UI thread. It shows a finishing toast, hides the three sync views and asks the
	 * main screen to refresh its card-box list. A missing view or an activity other than
	 * ActivityMain throws inside the try and is only logged, so the toast may already have
	 * appeared even when the refresh does not happen.
	 */
	private static void stopSyncAnimationWithDelay(final Activity hostActivity) {
		TXTUtil.belvifenToast(hostActivity.getString(R.string.synchronizing_closed), hostActivity);
        
		try {        
			hostActivity.findViewById(R.id.overview_progress_cardboxes).setVisibility(View.GONE);
			hostActivity.findViewById(R.id.txtSyncText).setVisibility(View.GONE);
			hostActivity.findViewById(R.id.containerSynchronizing).setVisibility(View.GONE);
			
			Timber.d("***** SYNC OF MEDIA DATA DONE. UPDATING OVERVIEW SCREEN");
			
			// Now we can show the available cardboxes
			((ActivityMain)hostActivity).overview.checkIfCardboxesAvailable(false, hostActivity, false);
        } catch (Exception ex) {
        	try {
        		Crashlytics.logException(ex);
        	} catch (Exception e) {
        		Timber.e("Fabric was not yet initialized!");
        	}
        }			
	}	

}
