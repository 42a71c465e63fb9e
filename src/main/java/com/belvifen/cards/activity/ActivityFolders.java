/*
 * Lists the folders stored in the local CardDatabase and lets the user create a new one through a
 * dialog. The create flow posts the JSON-escaped name to createFolderUrl and reads "folderKey"
 * from the JSON reply. It then stores a Folder with that key and the typed name locally, and calls
 * loadFolders again, which builds a fresh FolderListAdapter over every stored folder. Request
 * errors leave both the database and the list unchanged.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import app.adapters.FolderListAdapter;
import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.commons.text.StringEscapeUtils;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Folder;

import java.util.ArrayList;

public class ActivityFolders extends BaseCardActivity {

    /**
     * Rereads all folders and replaces the adapter each time; it is called in onCreate and after
     * each successful create.
     */
    private void loadFolders() {
        final ArrayList<Folder> folders = CardDatabase.getInstance(this).getAllFolders();

        final ListView folderList = (ListView) findViewById(R.id.list_of_folders);
        folderList.setDividerHeight(0);
        folderList.setDivider(null);
        final FolderListAdapter folderListAdapter = new FolderListAdapter(this, folders);
        folderList.setAdapter(folderListAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_folders);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        clearActionBarButtons();

        loadFolders();

        findViewById(R.id.floating_add_folder_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(ActivityFolders.this);
                editText.setHint(getString(R.string.hint_name_of_folder));

                new AlertDialog.Builder(ActivityFolders.this)
                        .setTitle(getString(R.string.create_folder))
                        .setMessage(getString(R.string.name_of_new_folder))
                        .setView(editText)
                        .setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                final String folderName = editText.getText().toString();
                                // An empty name closes the dialog without a request. Names made
                                // only of spaces are not empty and are sent.
                                if (!folderName.equals("")) {
                                    JsonObject params = new JsonObject();

                                    // The server receives the JSON-escaped name, while the local
                                    // Folder below stores the raw text.
                                    params.addProperty("folderName", StringEscapeUtils.escapeJson(folderName));

                                    AuthenticatedJsonRequest jsonRequest = new AuthenticatedJsonRequest(ActivityFolders.this, params, AppPrefs.createFolderUrl,
                                            new Response.Listener<String>() {
                                                @Override
                                                public void onResponse(String response) {
                                                    Gson gson = new Gson();
                                                    JsonObject result = gson.fromJson(response, JsonObject.class);
                                                    // The reply must be a JSON object with a "folderKey"
                                                    // member. If that member is missing, get returns
                                                    // null and this line throws before anything is
                                                    // stored.
                                                    String folderKey = result.get("folderKey").getAsString();
                                                    Folder folder = new Folder();
                                                    folder.folderName = folderName;
                                                    folder.folderKey = folderKey;
                                                    CardDatabase.getInstance(ActivityFolders.this).insertFolder(folder);

                                                    loadFolders();
                                                }
                                            }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    });
                                    // Queued through ImageLoader's authenticated request queue,
                                    // like every other request in these activities.
                                    ImageLoader.getInstance(ActivityFolders.this).addAuthenticatedRequest(jsonRequest);
                                }
                            }

                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });
    }
}
