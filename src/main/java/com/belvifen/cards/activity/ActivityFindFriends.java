/*
 * Searches users by name as the user types and opens the profile of a chosen match. It also offers
 * static helpers that send friendship cancel and request calls from any Context. Each text change
 * resets selectedUserId and reschedules message 100 on a Handler 300 ms later, so searchUsers runs
 * only after a pause in typing. searchUsers posts the text, and an optional "boxId" extra, to
 * findUserUrl, parses the "users" array into User objects and replaces the adapter's contents. All
 * requests are AuthenticatedJsonRequests queued through ImageLoader.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.User;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.UserAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFindFriends extends BaseCardActivity {
    /**
     * Backs the dropdown; its contents are replaced by each search response.
     */
    private UserAdapter userAdapter;
    /**
     * 0 means no user chosen; every text change resets it.
     */
    private int selectedUserId = 0;

    /**
     * Created at the end of onCreate and used by the text watcher to delay searches.
     */
    private Handler handler;

    /**
     * Static so other screens can call it with their own Context. The response body is treated as
     * HTML, reduced to plain text and shown in a dialog. On failure it logs the message and shows
     * the friendRequestFailed toast.
     */
    public static void cancelFriendship(String userId, final Context context) {
        JsonObject params = new JsonObject();
        params.addProperty("userId", userId);

        AuthenticatedJsonRequest jsonRequest = new AuthenticatedJsonRequest(context, params, AppPrefs.cancelFriendshipUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String html = HtmlUtils.toSpanned(response).toString();

                        DialogUtils.showDialog(context, html);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d(error.getMessage());
                HtmlUtils.showToast(context.getString(R.string.friendRequestFailed), context);
            }

        });

        ImageLoader.getInstance(context).addAuthenticatedRequest(jsonRequest);
    }

    private void searchUsers(String searchString) {
        JsonObject params = new JsonObject();
        new JsonArray();

        params.addProperty("user", searchString);

        // The activity can be started with a "boxId" extra, which is then sent with every search.
        if (getIntent().hasExtra("boxId")) {
            params.addProperty("boxId", getIntent().getStringExtra("boxId"));
        }

        AuthenticatedJsonRequest jsonRequest = new AuthenticatedJsonRequest(this, params, AppPrefs.findUserUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Timber.d(response);

                        List<User> matches = new ArrayList<>();

                        // Any parse failure, such as a missing key or a non-numeric userKey, ends
                        // the loop and is reported to Crashlytics. Matches parsed before the
                        // failure are still shown.
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            JSONArray users = jsonObject.getJSONArray("users");

                            for (int userIndex = 0; userIndex < users.length(); ++userIndex) {
                                JSONObject user = users.getJSONObject(userIndex);
                                String userName = user.getString("userName");
                                Timber.d("Matching: " + userName);
                                String userKey = user.getString("userKey");

                                User match = new User();
                                // The name may contain HTML entities; converting to Spanned and
                                // back to a String yields the plain text shown in the dropdown.
                                match.userName = HtmlUtils.toSpanned(userName).toString();
                                // userKey must be a decimal integer string. Anything else throws
                                // NumberFormatException, which the catch below handles.
                                match.userId = Integer.valueOf(userKey);

                                matches.add(match);
                            }
                        } catch (Exception e) {
                            // recordException can itself throw if Firebase is not initialized, so
                            // a nested catch logs that case instead.
                            try {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            } catch (Exception ex) {
                                Timber.e("Fabric was not yet initialized!");
                            }
                        }

                        // Runs even after a parse failure, so the dropdown shows whatever was
                        // parsed, possibly an empty list.
                        userAdapter.setUsers(matches);
                        userAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Search errors are only logged; the adapter keeps its previous entries.
                Timber.d(error.getMessage());
            }

        });

        ImageLoader.getInstance(this).addAuthenticatedRequest(jsonRequest);
    }

    /**
     * Sends the first argument as the "userId" parameter and the second as "userName", and handles
     * the reply the same way as cancelFriendship.
     */
    public static void sendFriendRequestByName(String userName, final String profileUrl, final Context context) {
        JsonObject params = new JsonObject();

        params.addProperty("userId", userName);
        params.addProperty("userName", profileUrl);

        AuthenticatedJsonRequest jsonRequest = new AuthenticatedJsonRequest(context, params, AppPrefs.requestFriendshipUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String html = HtmlUtils.toSpanned(response).toString();

                        DialogUtils.showDialog(context, html);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d(error.getMessage());
                HtmlUtils.showToast(context.getString(R.string.friendRequestFailed), context);
            }

        });

        ImageLoader.getInstance(context).addAuthenticatedRequest(jsonRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_find_friends);

        final AutoCompleteTextView autoCompTextView = (AutoCompleteTextView) findViewById(R.id.userComplete);

        userAdapter = new UserAdapter(this, android.R.layout.simple_dropdown_item_1line);

        // The dropdown is filtered only from three characters on. The delayed search below is not
        // limited by this and fires for any non-empty text.
        autoCompTextView.setThreshold(3);
        autoCompTextView.setAdapter(userAdapter);
        autoCompTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // Opens the chosen user's profile, passing the numeric id as a string extra.
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // user has selected a user
                User selected = userAdapter.getItem(pos);
                selectedUserId = selected.userId;

                Intent profileIntent = new Intent(ActivityFindFriends.this, ActivityProfile.class);
                profileIntent.putExtra("userId", String.valueOf(selectedUserId));
                startActivity(profileIntent);
            }
        });

        autoCompTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                selectedUserId = 0;
                // Debounces typing. For example, typing "ann" quickly removes and reposts the
                // pending message on each keystroke, so one search runs 300 ms after the last
                // character.
                handler.removeMessages(100);
                handler.sendEmptyMessageDelayed(100, 300);
            }

            @Override  public void afterTextChanged(Editable s) {}
        });

        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if(message.what == 100) {
                    // An empty field sends no request, so clearing the text leaves the last
                    // results in the adapter.
                    if(!TextUtils.isEmpty(autoCompTextView.getText())) {
                        // The field's Spanned text is converted to HTML before it is sent as the
                        // search string.
                        searchUsers(HtmlUtils.spannedToHtml(autoCompTextView.getText()));
                    }
                }
                // Returning false lets the Handler's own handleMessage run as well after this
                // callback.
                return false;
            }
        };

        // Without an explicit Looper, the Handler binds to the thread running onCreate, the main
        // thread, so the callback can read the view safely.
        handler = new Handler(callback);

    }


}
