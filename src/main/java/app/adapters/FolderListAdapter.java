/*
 * Lists the caller's folders and lets the user rename a folder by tapping it, or delete it by
 * long-pressing it and confirming a yes/no dialog. Both actions send a JSON body keyed by the
 * folder's folderKey to an AppPrefs endpoint as an AuthenticatedJsonRequest queued through the
 * ImageLoader singleton. Only the success listener changes the local CardDatabase copy and the
 * in-memory list, then calls notifyDataSetChanged. The error listeners do nothing, so after a
 * server error both the database and the list stay as they were.
 */
package app.adapters;

import timber.log.Timber;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import org.apache.commons.text.StringEscapeUtils;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;

import java.util.ArrayList;

/**
 * A raw ArrayAdapter whose rows and count come from the folders field rather than from the
 * superclass's item list.
 */
public class FolderListAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private ArrayList<Folder> folders;

	public FolderListAdapter(Context context, ArrayList<Folder> folders) {
		super(context, R.layout.list_row_folder);

		// Kept by reference, so removals and renames below also change the list the caller passed
		// in.
		this.folders = folders;
		Timber.d("### FolderListAdapter has " + folders.size() + " folders.");
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return folders.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new row is inflated on each call and convertView is ignored, so each row's listeners
		// are bound to the folder at this position.
		final View row = inflater.inflate(R.layout.list_row_folder, null, false);
		final Folder folder = folders.get(position);
		TypefaceHelper.setHtml(row.findViewById(R.id.folder_name), folder.folderName);

		row.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				DialogUtils.showYesNoDialog(row.getContext(), row.getContext().getString(R.string.delete_folder),
						row.getContext().getString(R.string.delete_folder_really),
						row.getContext().getString(R.string.yes), row.getContext().getString(R.string.no),
						new BooleanCallback() {

							@Override
							public void onResult(boolean value) {
								if (value) {
									JsonObject params = new JsonObject();
									// The server identifies the folder by its folderKey, sent
									// under the name folderId.
									params.addProperty("folderId", folder.folderKey);
									AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
											row.getContext(), params, AppPrefs.deleteFolderUrl,
											new Response.Listener<String>() {
												@Override
												public void onResponse(String result) {
													// The local row is deleted only once the server has
													// answered successfully.
													CardDatabase.getInstance(row.getContext()).deleteFolder(
															folder.folderKey);
													// Removed by object rather than by position, so the
													// right folder goes even if the list has shifted
													// while the request was pending.
													folders.remove(folder);
													notifyDataSetChanged();
												}
											}, new Response.ErrorListener() {
												@Override
												public void onErrorResponse(VolleyError error) {
													// error happened
												}
											});

									// The request is only queued here; the dialog callback returns
									// before any response arrives.
									ImageLoader.getInstance(row.getContext())
											.addAuthenticatedRequest(request);
								}
							}
						});
				// Returns true, so the long press is reported as consumed.
				return true;
			}
		});

		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final EditText text = new EditText(row.getContext());
				text.setHint(row.getContext().getString(R.string.hint_name_of_folder));
				text.setText(folder.folderName);

				new AlertDialog.Builder(row.getContext())
						.setTitle(row.getContext().getString(R.string.rename_folder))
						.setView(text)
						.setPositiveButton(row.getContext().getString(R.string.rename),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										JsonObject params = new JsonObject();
										params.addProperty("folderId", folder.folderKey);
										// Only the name sent to the server goes through
										// StringEscapeUtils.escapeJson. The local copy below stores the raw text.
										params.addProperty("folderName", StringEscapeUtils.escapeJson(text.getText().toString()));
										AuthenticatedJsonRequest request = new AuthenticatedJsonRequest(
												row.getContext(), params,
												AppPrefs.updateFolderUrl,
												new Response.Listener<String>() {
													@Override
													public void onResponse(String response) {
														ContentValues values = new ContentValues();
														// The text is read from the EditText again when the
														// response arrives, so the raw, unescaped name is
														// what gets stored locally.
														values.put("folderName", text.getText()
																.toString());
														// Matches the row with folderKey compared unquoted.
														CardDatabase.getInstance(row.getContext()).updateFolders(
																values,
																"folderKey=" + folder.folderKey,
																null);
														// Patches the entry at the position captured when
														// the row was drawn, so no new query is needed.
														folders.get(position).folderName = values
																.getAsString("folderName");
														notifyDataSetChanged();
													}
												}, new Response.ErrorListener() {
													@Override
													public void onErrorResponse(VolleyError error) {
														// error happened
													}
												});

										ImageLoader.getInstance(row.getContext())
												.addAuthenticatedRequest(request);
									}
								}).setNegativeButton(row.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
			}
		});
		return row;
	}
}
