/*
 * Renders each Notification as a list row with its text, a tappable avatar that opens the other
 * user's profile, and up to two option buttons whose labels and actions depend on the
 * notification's eventId. Most options send a GET request through RequestManager to a Prefs URL
 * built from the notification's ids. On success, a non-empty server reply is toasted and the
 * notification is dropped from the shared list, which redraws the list. The adapter must be built
 * with an Activity context, because rows are inflated through the Activity's inflater.
 */
package com.belvifen.cards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.belvifen.cards.R;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.CustomVolleyRequestQueue;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Notification;
import com.belvifen.cards.sync.SyncManager;
import com.belvifen.cards.util.CircleImageView;
import com.belvifen.cards.util.TXTUtil;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter {
    /**
     * Holds the same list object handed to ArrayAdapter's constructor, so removing an entry here
     * also shrinks the count the adapter reports, and getView positions stay aligned with it.
     */
    private ArrayList<Notification> notifications = new ArrayList<Notification>();
    private Context context;
    private int layoutResId;

    public NotificationAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Notification> objects) {
        super(context, resource, objects);

        this.context = context;
        this.layoutResId = resource;
        this.notifications = objects;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        NotificationViewHolder holder;
        // Rows are recycled: a new row is inflated and its holder stored as the tag only when no
        // old row is offered; otherwise the holder is read back from the tag.
        if (row == null) {
            // This cast requires the constructor's Context to be an Activity; any other kind of
            // context throws ClassCastException here.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new NotificationViewHolder();

            // Notification text
            holder.text = row.findViewById(R.id.notificationText);
            holder.picture = row.findViewById(R.id.userPicture);

            // Options, user defined by eventId
            TextView yesOption = row.findViewById(R.id.notificationYesOption);
            TextView noOption  = row.findViewById(R.id.notificationNoOption);

            row.setTag(holder);
        }
        else {
            holder = (NotificationViewHolder) row.getTag();
        }

        // Everything below is rebound on each call, because a recycled row still carries the text,
        // listeners and visibility of whatever notification it showed before.
        final Notification notification = notifications.get(position);
        holder.text.setText(TXTUtil.fromHtml(notification.textNoLinks));


        // Load the avatar icon
        ImageLoader imageLoader = CustomVolleyRequestQueue.getInstance(context.getApplicationContext())
                .getImageLoader();
        holder.picture.setDefaultImageResId(android.R.drawable.arrow_up_float);
        holder.picture.setErrorImageResId(android.R.drawable.ic_menu_gallery);
        holder.picture.setImageUrl(notification.avatarUrl, imageLoader);

        // Set action if the user clicks on the picture, in general this should show the profile
        // of the corresponding other user.
        final int userId = notification.otherUserId;
        // Captures otherUserId at bind time and passes it to ActivityProfile as the string extra
        // "userId", e.g. 15 becomes "15".
        holder.picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityProfile.class);
                intent.putExtra("userId", String.valueOf(userId));
                context.startActivity(intent);
            }
        });

        // Fetch location of the yes/no options fields.
        // First, make the yes option visible, in specific scenarios it will be hidden.
        row.findViewById(R.id.notificationYesOption).setVisibility(View.VISIBLE);

        // The yes option was just made visible again because some branches below hide it, and a
        // reused row may now show a notification that needs it.
        TextView yesOption = row.findViewById(R.id.notificationYesOption);
        TextView noOption  = row.findViewById(R.id.notificationNoOption);

        // Set the options... based on the type of the event
        final int componentIdToRemove = position;
        // Every branch sets the no option's label and click action, so nothing from a recycled row
        // survives there; branches that hide the yes option keep its old listener, but a GONE view
        // receives no taps.
        switch(notification.eventId) {
            case 2:
                // A friend request.
                yesOption.setText(context.getString(R.string.accept));
                // The URL is the Prefs prefix followed by the id, e.g. otherUserId 15 gives the
                // prefix plus "15"; on a successful reply either button removes this notification
                // from the list.
                bindClickToRequest(yesOption, componentIdToRemove, context,
                        Prefs.URL_ACCEPT_FRIENDSHIP + notification.otherUserId);

                noOption.setText(context.getString(R.string.deny));
                bindClickToRequest(noOption, componentIdToRemove, context,
                        Prefs.URL_DENY_FRIENDSHIP + notification.otherUserId);
                break;

            // Shared box
            case 4:
                yesOption.setText(context.getString(R.string.accept));
                // Same pattern as friend requests, keyed by boxId instead of the user id.
                bindClickToRequest(yesOption, componentIdToRemove, context,
                        Prefs.URL_ACCEPT_SHARED_CARDBOX + notification.boxId);

                noOption.setText(context.getString(R.string.deny));
                bindClickToRequest(noOption, componentIdToRemove, context,
                        Prefs.URL_DENY_SHARED_CARDBOX + notification.boxId);
                break;

            case 6:
            case 7:
                // Extend button, redirect to the shop merchant in the main activity.
                yesOption.setText(context.getString(R.string.extend));
                // Opens ActivityMain with the extra "gotoShopMerchant" set to 0; this button sends
                // no request and does not remove the row, while the no option dismisses it.
                yesOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityMain.class);
                        intent.putExtra("gotoShopMerchant", 0);
                        context.startActivity(intent);
                    }
                });

                // Setup dismiss option.
                setupDismissOption(row, componentIdToRemove, String.valueOf(notification.id));

                break;

            // Cardbox course access request
            case 11:
                // Ok button
                yesOption.setText(context.getString(R.string.grant));
                // Needs both ids joined by a slash: boxId 7 and otherUserId 15 give the prefix
                // plus "7/15".
                bindClickToRequest(yesOption, componentIdToRemove, context,
                        Prefs.URL_GRANT_USE_OF_CARDBOX + notification.boxId + "/" + notification.otherUserId);

                noOption.setText(context.getString(R.string.deny));
                bindClickToRequest(noOption, componentIdToRemove, context,
                        Prefs.URL_DENY_USE_OF_CARDBOX + notification.boxId + "/" + notification.otherUserId);
                break;

            case 20:
                // Someone shared a course with you
                yesOption.setText(context.getString(R.string.accept));
                bindClickToRequest(yesOption, componentIdToRemove, context,
                        Prefs.URL_ACCEPT_COURSE_INVITATION + notification.boxId);

                noOption.setText(context.getString(R.string.deny));
                // Declining only dismisses the notification by its own id instead of calling a
                // course-specific deny URL.
                bindClickToRequest(noOption, componentIdToRemove, context,
                        Prefs.URL_DISMISS_NOTIFICATION + String.valueOf(notification.id));
                break;

            // Someone requested a course application
            case 23:
                // Ok button
                yesOption.setText(context.getString(R.string.grant));
                // Granting builds boxId/otherUserId the same way as case 11, while the no option
                // below only dismisses the notification by id.
                bindClickToRequest(yesOption, componentIdToRemove, context,
                        Prefs.URL_GRANT_COURSE_APPLICATION + notification.boxId + "/" + notification.otherUserId);

                noOption.setText(context.getString(R.string.deny));
                bindClickToRequest(noOption, componentIdToRemove, context,
                        Prefs.URL_DISMISS_NOTIFICATION + String.valueOf(notification.id));

                break;

            case 18:
            case 19:
                // Information only, hide the yes option and offer a dismiss option.
                yesOption.setText(context.getString(R.string.extend));
                // Only the dismiss option stays visible for these events.
                yesOption.setVisibility(View.GONE);
                setupDismissOption(row, componentIdToRemove, String.valueOf(notification.id));
                break;

            // The sync is started while binding, so it runs each time this row is rendered, not
            // when the user taps.
            case 12:
                // Make a sync request.
                SyncManager.instance().initiateSync(context);

                yesOption.setVisibility(View.GONE);
                noOption.setText(R.string.ok);
                // OK sends the dismiss request and, without waiting for its reply, opens
                // ActivityCardbox for each local box whose cardBoxNbr equals boxId as text, e.g.
                // boxId 42 matches "42"; with no match only the dismiss is sent.
                noOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismiss
                        sendDismissRequest(context, Prefs.URL_DISMISS_NOTIFICATION + String.valueOf(notification.id), position );

                        // Try to find the according cardbox and open it.
                        DBHelper dbHelper = DBHelper.getInstance(context);
                        // There should be only one
                        for( CardBox cb : dbHelper.getAllBoxesSmallFootprint(null) )
                            if( cb.cardBoxNbr.equals(String.valueOf(notification.boxId)) ) {
                                Intent intent = new Intent(context, ActivityCardbox.class);
                                intent.putExtra("cardBox", cb.cardBoxNbr);
                                context.startActivity(intent);
                            }
                    }
                });

                break;

            default:
                // Any other eventId gets only an OK button that dismisses the notification by id.
                yesOption.setVisibility(View.GONE);

                // Setup dismiss option.
                setupDismissOption(row, componentIdToRemove, String.valueOf(notification.id));
                break;
        }

        return row;
    }

    // Sets up the dismiss option for a notification.
    private void setupDismissOption(View row, int componentIdToRemove, String notificationId) {
        TextView noOption  = row.findViewById(R.id.notificationNoOption);
        noOption.setText(R.string.ok);

        // Looked up by the same id as noOption, so the label and the dismiss click land on the
        // same view.
        View outerFrame = row.findViewById(R.id.notificationNoOption);
        bindClickToRequest(outerFrame, componentIdToRemove, context, Prefs.URL_DISMISS_NOTIFICATION + notificationId);
    }

    /**
     * Bind click event to send a request and remove the according view.
     */
    private void bindClickToRequest(View clickableArea, final int outerFrame, final Context context,
                                    final String url) {
        // The outerFrame parameter is the row's list position, not a view; it is passed on as the
        // index of the notification to remove.
        clickableArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendDismissRequest(context, url, outerFrame);
            }
        });
    }

    /**
     * Sends a request and removes the corresponding view if successful.
     */
    private void sendDismissRequest(final Context context, String url, final int viewIdToRemove) {
        // Resolves the index to the Notification object when the request is sent, so a reply that
        // arrives after other rows were removed still drops the right entry; an index past the end
        // yields null, and removing null leaves non-null entries in place.
        final Notification target = viewIdToRemove < notifications.size() ? notifications.get(viewIdToRemove) : null;
        BelvifenGetRequest request = new BelvifenGetRequest(context, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A reply that is blank once converted and trimmed shows no toast; any other text
                // is toasted before the row is removed.
                if( !TXTUtil.fromHtml(response).toString().trim().equals("") ) {
                    TXTUtil.belvifenToast(TXTUtil.fromHtml(response).toString().trim(), context);
                }

                // Remove the component
                try {
                    // Removed by identity, since an earlier removal may have shrunk the list.
                    notifications.remove(target);
                }
                catch( IndexOutOfBoundsException e ) {
                    // Entry is already gone, nothing to remove
                }
                // Makes the ListView call getView again, so the remaining rows rebind with their
                // new positions.
                notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On failure the notification stays in the list and only the error's localized
                // message is toasted.
                TXTUtil.belvifenToast(volleyError.getLocalizedMessage(), context);
            }
        });
        // Queues the request; the listeners above run when its reply or error comes back.
        RequestManager.getInstance(context).makeRequest(request);
    }

    // The elements displayed in the row of the list view

    static class NotificationViewHolder {
        /**
         * Found once per inflated row and reused through the row's tag, so getView skips repeated
         * findViewById calls for these views.
         */
        TextView text; // Textual representation of the notification
        CircleImageView picture; // User icon
    }
}
