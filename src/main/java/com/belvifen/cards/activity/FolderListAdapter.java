/*
 * Shows the user's folders as list rows and lets each one be renamed with a tap or deleted with a
 * confirmed long press. Both actions first send a PUT request through RequestManager. The local
 * database and the in-memory folders list change only in the success listener, after which the
 * list is redrawn. If a request fails, its error listener does nothing, so the database and the
 * row stay as they were. The item count comes from the folders list, not from the adapter's own
 * item store.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.belvifen.cards.R;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenPutRequest;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import java.util.ArrayList;

import org.apache.commons.text.StringEscapeUtils;

import timber.log.Timber;

public class FolderListAdapter extends ArrayAdapter {

    /**
     * The same list object the caller passed in; deletes and renames change it in place.
     */
    private ArrayList<Folder> folders;
    private LayoutInflater inflater;

    public FolderListAdapter(@NonNull Context context, @NonNull ArrayList<Folder> folders) {
        super(context, R.layout.list_row_folder);
        this.folders = folders;
        Timber.d("### FolderListAdapter has " + folders.size() + " folders.");
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so each row's listeners
        // capture this row's folder and position.
        final View row = inflater.inflate(R.layout.list_row_folder, null, false);
        final Folder folder = folders.get(position);
        FontUtil.setFontNormal(row.findViewById(R.id.folder_name), folder.folderName);

        // Returning true consumes the long press, so it does not also fire the tap handler.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // show dialog
                DialogUtils.showYesNoDialog(row.getContext(),
                        row.getContext().getString(R.string.delete_folder),
                        row.getContext().getString(R.string.delete_folder_really),
                        row.getContext().getString(R.string.yes),
                        row.getContext().getString(R.string.no),
                        new PositiveNegativeListener() {
                            @Override
                            public void itsDone(boolean result) {
                                // Only a yes answer starts the delete; a no leaves everything
                                // unchanged.
                                if(result==true){
                                    JsonObject data = new JsonObject();
                                    // The folder's key is sent under the name folderId.
                                    data.addProperty("folderId", folder.folderKey);
                                    BelvifenPutRequest deleteFolderRequest = new BelvifenPutRequest(row.getContext(), data, Prefs.URL_DELETE_FOLDER, new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // delete folder in db
                                            DBHelper.getInstance(row.getContext()).deleteFolder(folder.folderKey);
                                            // Removal is by object, so it still finds the folder
                                            // even if its position changed before the response
                                            // arrived.
                                            folders.remove(folder);
                                            notifyDataSetChanged();
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // folder could not be deleted
                                        }
                                    });
                                    // The request is only queued here; the list changes later, in
                                    // the response listener.
                                    RequestManager.getInstance(row.getContext()).makeRequest(deleteFolderRequest);
                                }
                            }
                        });
                return true;
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText edittext = new EditText(row.getContext());
                edittext.setHint(row.getContext().getString(R.string.hint_name_of_folder));
                edittext.setText(folder.folderName);
                // The dialog's text field starts with the current name, and cancelling closes it
                // without sending a request.
                new AlertDialog.Builder(row.getContext())
                        .setTitle(row.getContext().getString(R.string.rename_folder))
                        .setView(edittext)
                        .setPositiveButton(row.getContext().getString(R.string.rename), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                JsonObject data = new JsonObject();
                                data.addProperty("folderId", folder.folderKey);
                                // The name sent to the server is JSON-escaped, while the local
                                // database below stores the text exactly as typed.
                                data.addProperty("folderName", StringEscapeUtils.escapeJson(edittext.getText().toString()));
                                BelvifenPutRequest request = new BelvifenPutRequest(row.getContext(), data, Prefs.URL_UPDATE_FOLDER, new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        ContentValues cv = new ContentValues();
                                        // The text field is read again when the response arrives,
                                        // so the stored name is whatever the field holds at that
                                        // moment.
                                        cv.put("folderName", edittext.getText().toString());

                                        // update local data
                                        DBHelper.getInstance(row.getContext()).updateFolder(cv, "folderKey=" + folder.folderKey, null);

                                        // The in-memory folder at the captured position takes the
                                        // new name, so the row shows it on redraw; the where
                                        // clause above matches folderKey unquoted.
                                        folders.get(position).folderName = cv.getAsString("folderName");
                                        notifyDataSetChanged();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // folder could not be renamed
                                    }
                                });
                                RequestManager.getInstance(row.getContext()).makeRequest(request);
                            }
                        }).setNegativeButton(row.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                }).show();
            }
        });
        return row;
    }
}
