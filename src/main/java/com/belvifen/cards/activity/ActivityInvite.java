/*
 * Sends an invitation, either to the app or, when the launching intent carries a boxId extra, to
 * that card box. In box mode the screen also shows a friends grid. Tapping a friend fills the text
 * field and stores that friend's id and raw name in fields. The invite button later compares the
 * field with the stored name. The button builds JSON parameters from the field and queues one
 * authenticated request to AppPrefs.inviteUrl. Success shows the server's reply as a dialog and
 * logs an analytics event if the saved profile allows it. Failure shows a generic toast.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.User;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;

/**
 * Activity that invites a user to the app or, if a box id is given, to a card box
 */
public class ActivityInvite extends BaseCardActivity {
    /**
     * Created in onCreate only when the saved profile enables analytics, and null otherwise. The
     * logEvent calls in the response listeners sit in try blocks, so a throw there is only logged.
     */
    private FirebaseAnalytics analytics;
    /**
     * 0 means no friend was picked from the grid. It is set by a grid tap, read by the invite
     * button, and kept until another friend is tapped.
     */
    private int inviteUserId = 0;
    /**
     * The raw, unrendered name of the picked friend. It is compared with the field text to decide
     * between sending userId and user.
     */
    private String inviteUserName = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        UserProfile profile = AppPrefs.getSavedProfile(this);
        if (profile != null && profile.enableGoogleAnalytics) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        // The same boxId check runs again at click time to choose between the box invitation and
        // the app invitation.
        if (getIntent().hasExtra("boxId")) {
            CardDatabase db = CardDatabase.getInstance(this);
            // The box must exist in the local database, because its name is read right away for
            // the button label.
            CardBox cb = db.getBox(getIntent().getStringExtra("boxId"));

            TextView tvIE = (TextView) findViewById(R.id.txtInviteExplanation);
            tvIE.setText(getString(R.string.invite_pleaseEnterMailAddressOrUserName));

            Button btnInvite = (Button) findViewById(R.id.btnInvite);
            // The HTML of the box name is rendered and then placed into the resource's format
            // placeholder as plain text.
            btnInvite.setText(String.format((getString(R.string.buttonInviteToCardset)), HtmlUtils.toSpanned(cb.cardBoxName)));

            // The grid is loaded for this box, and the click listener below is attached to it.
            GridView listFriends = ActivityFriends.loadFriends(this, getIntent().getStringExtra("boxId"));
            listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int i, long l) {
                    User currentUser = (User) adapter.getItemAtPosition(i);

                    EditText editText = ((EditText) findViewById(R.id.txtInviteMail));

                    // The field shows the rendered name, and that rendered text is what the invite
                    // button reads back.
                    editText.setText(HtmlUtils.toSpanned(currentUser.userName));

                    String clickButton = getText(R.string.clickButtonToInviteFriendToBox).toString();

                    // Stored on the outer activity so the separate button listener can see which
                    // friend was picked.
                    ActivityInvite.this.inviteUserId = currentUser.userId;
                    ActivityInvite.this.inviteUserName = currentUser.userName;

                    HtmlUtils.showToast(clickButton, ActivityInvite.this);
                }
            });
        }

        //Referenz auf den Button
        findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                //Gewinne den Namen des Benutzers
                String user = ((EditText) findViewById(R.id.txtInviteMail)).getText().toString();

                AuthenticatedJsonRequest inviteRequest;

//  Gibt es den OnExtra Wert?
                if (!getIntent().hasExtra("boxId")) {

                    JsonObject params = new JsonObject();

                    params.addProperty("user", user);

                    // Box invitations post to the same URL; the server can only tell them apart by
                    // the added boxId property.
                    inviteRequest = new AuthenticatedJsonRequest(ActivityInvite.this, params, AppPrefs.inviteUrl,
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    // The server's response text is shown directly as the dialog
                                    // message.
                                    DialogUtils.showDialog(ActivityInvite.this, response);
                                    UserProfile saved = AppPrefs.getSavedProfile(ActivityInvite.this);

                                    // The profile is read again when the response arrives, but
                                    // analytics itself was only created if the profile allowed it
                                    // during onCreate.
                                    if (saved != null && saved.enableGoogleAnalytics) {

                                        try {
                                            Bundle params = new Bundle();
                                            params.putString(FirebaseAnalytics.Param.METHOD, "Invitation");
                                            analytics.logEvent("InvitationToApp", params);

                                        } catch (Exception ex) {
                                            Timber.e("Firebase Analytics was not yet initialized!");

                                        }


                                    }
                                }
                            },
                            new Response.ErrorListener() {

                                public void onErrorResponse(VolleyError error) {

                                    Timber.d(error.getMessage());

                                    // The error details go only to the log; the user sees the
                                    // generic inviteFail text.
                                    String errorStr = getString(R.string.inviteFail);
                                    HtmlUtils.showToast(errorStr, ActivityInvite.this.asActivity());

                                }

                            });
                } else {
                    //params for inviting to card box
                    JsonObject params = new JsonObject();

                    // The id is sent only while the field still holds exactly the picked name. Any
                    // edit, or a name whose HTML rendering differs from the raw name (for example
                    // "A&amp;B" shown as "A&B"), sends the typed text as user instead.
                    if (ActivityInvite.this.inviteUserId != 0 && user.equals(ActivityInvite.this.inviteUserName)) {
                        params.addProperty("userId", ActivityInvite.this.inviteUserId);
                    } else
                        params.addProperty("user", user);

                    // boxId is added whether the invitee is identified by userId or by typed text.
                    params.addProperty("boxId", getIntent().getStringExtra("boxId"));

                    inviteRequest = new AuthenticatedJsonRequest(ActivityInvite.this, params, AppPrefs.inviteUrl,

                            new Response.Listener<String>() {
                                public void onResponse(String response) {

                                    DialogUtils.showDialog(ActivityInvite.this, response);
                                    UserProfile saved = AppPrefs.getSavedProfile(ActivityInvite.this);


                                    if (saved != null && saved.enableGoogleAnalytics) {

                                        try {

                                            Bundle params = new Bundle();
                                            params.putString(FirebaseAnalytics.Param.METHOD, "Invitation");
                                            // This uses a different event name from the app
                                            // invitation, so the two kinds can be told apart in
                                            // analytics.
                                            analytics.logEvent("InvitationToBox", params);

                                        } catch (Exception ex) {
                                            Timber.e("Fabric was not yet initialized!");

                                        }
                                    }
                                }

                            },

                            new Response.ErrorListener() {

                                public void onErrorResponse(VolleyError error) {

                                    Timber.d(error.getMessage());

                                    String errorStr = getString(R.string.inviteFail);
                                    HtmlUtils.showToast(errorStr, ActivityInvite.this.asActivity());
                                }

                            });
                }

                // Both branches assign inviteRequest, so exactly one request is queued per click,
                // through the authenticated queue of the shared ImageLoader.
                ImageLoader.getInstance(ActivityInvite.this.asActivity()).addAuthenticatedRequest(inviteRequest);
            }
        });
    }
}
