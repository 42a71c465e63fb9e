/*
 * Shows notifications, each with an avatar, a text and up to two action buttons whose labels and
 * targets depend on its eventId. Most actions queue an AuthenticatedStringRequest to a URL made
 * from an AppPrefs base plus ids taken from the notification. On success, any non-blank response
 * text is shown as a toast and the notification is removed from the list. On error, the error
 * message is toasted and the list stays unchanged. Rows are recycled through a
 * NotificationViewHolder kept in the view's tag, which is why the yes button is made visible again
 * on every bind before a case may hide it.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Notification;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.CircleImageView;
import com.belvifen.cards.util.HtmlUtils;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;
import app.net.RequestQueueManager;

import java.util.ArrayList;

public class NotificationAdapter extends ArrayAdapter {

	/**
	 * getView casts this to Activity to reach its layout inflater, so the adapter has to be built
	 * with an Activity context.
	 */
	private Context context;
	private int layoutResId;
	/**
	 * The initial empty list is replaced in the constructor by the caller's list, which is also
	 * passed to the superclass.
	 */
	private ArrayList<Notification> notifications = new ArrayList<Notification>();

	public NotificationAdapter(Context context, int layoutResourceId, ArrayList<Notification> notifications) {
		super(context, layoutResourceId, notifications);
		this.context = context;
		this.layoutResId = layoutResourceId;
		this.notifications = notifications;
	}

	/**
	 * The position and the finished URL are captured when the row is bound, not when it is
	 * clicked.
	 */
	private void bindClickAction(View view, final int position, final Context context, final String url) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteNotification(context, url, position);
			}
		});
	}

	private void deleteNotification(final Context context, String url, final int position) {
		// The notification is looked up at click time by the position captured at bind time; a
		// position past the end of the list gives null, and the later remove then finds nothing to
		// take out.
		final Notification target = position < notifications.size() ? notifications.get(position) : null;

		AuthenticatedStringRequest request = new AuthenticatedStringRequest(context, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The response is converted from HTML to text and trimmed, and the toast appears
				// only when something is left.
				if (!HtmlUtils.toSpanned(response).toString().trim().equals(""))
					HtmlUtils.showToast(HtmlUtils.toSpanned(response).toString().trim(), context);

				// An earlier removal may have shrunk the list since the click, so the entry is
				// removed by identity rather than by position.
				notifications.remove(target);
				notifyDataSetChanged();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				HtmlUtils.showToast(error.getLocalizedMessage(), context);
			}
		});

		// Only queues the request; the list changes later, in the listeners above.
		ImageLoader.getInstance(context).addAuthenticatedRequest(request);
	}

	/**
	 * Relabels the no button as OK and makes it dismiss this notification by id.
	 */
	private void showDismissOption(View convertView, int position, String notificationId) {
		((TextView) convertView.findViewById(R.id.notificationNoOption)).setText(R.string.ok);
		bindClickAction(convertView.findViewById(R.id.notificationNoOption), position, context, AppPrefs.dismissNotificationUrl + notificationId);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NotificationViewHolder holder;

		// A view is inflated and its holder built only when nothing is recycled; otherwise the
		// holder is read back from the tag.
		if (convertView == null) {
			convertView = ((Activity) context).getLayoutInflater().inflate(layoutResId, parent, false);
			// create holder to recycle markups
			holder = new NotificationViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.notificationText);
			holder.avatar = (CircleImageView) convertView.findViewById(R.id.userPicture);
			convertView.setTag(holder);
		} else {
			holder = (NotificationViewHolder) convertView.getTag();
		}

		final Notification notification = notifications.get(position);

		holder.text.setText(HtmlUtils.toSpanned(notification.textNoLinks));

		com.android.volley.toolbox.ImageLoader imageLoader = RequestQueueManager.getInstance(this.context.getApplicationContext()).getImageLoader();
		holder.avatar.setDefaultImageResId(android.R.drawable.arrow_up_float);
		holder.avatar.setErrorImageResId(android.R.drawable.ic_menu_gallery);
		holder.avatar.setImageUrl(notification.avatarUrl, imageLoader);

		// Copied into a final local for the listener and passed on to the profile screen as a
		// string extra.
		final int userId = notification.otherUserId;
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent myIntent = new Intent(context, ActivityProfile.class);
				myIntent.putExtra("userId", String.valueOf(userId));
				context.startActivity(myIntent);
			}
		});

		// Reset on every bind because a recycled view may still be hidden from an earlier case.
		convertView.findViewById(R.id.notificationYesOption).setVisibility(View.VISIBLE); // default

		TextView yesOption = (TextView) convertView.findViewById(R.id.notificationYesOption);
		TextView noOption = (TextView) convertView.findViewById(R.id.notificationNoOption);

		switch (notification.eventId) {
			case Notification.FRIENDSHIP_REQUESTED:
				yesOption.setText(this.context.getString(R.string.accept));
				bindClickAction(yesOption, position, this.context, AppPrefs.acceptFriendshipUrl + notification.otherUserId);

				noOption.setText(this.context.getString(R.string.deny));
				bindClickAction(noOption, position, this.context, AppPrefs.denyFriendshipUrl + notification.otherUserId);
				break;
			case Notification.CARDBOX_SHARED:
				yesOption.setText(this.context.getString(R.string.accept));
				bindClickAction(yesOption, position, this.context, AppPrefs.acceptSharedCardBoxUrl + notification.boxId);

				noOption.setText(this.context.getString(R.string.deny));
				bindClickAction(noOption, position, this.context, AppPrefs.denySharedCardBoxUrl + notification.boxId);
				break;
			case Notification.COURSE_APPLICATION:
				yesOption.setText(this.context.getString(R.string.grant));
				// Both ids go into the path, for example base + "12/34" for box 12 and user 34;
				// deny here only dismisses the notification.
				bindClickAction(yesOption, position, this.context, AppPrefs.grantCourseApplicationUrl + notification.boxId + "/" + notification.otherUserId);

				noOption.setText(this.context.getString(R.string.deny));
				bindClickAction(noOption, position, this.context, AppPrefs.dismissNotificationUrl + String.valueOf(notification.id));
				break;
			case Notification.USER_ACCEPTED_INVITATION_BOX:
				yesOption.setVisibility(View.GONE);
				showDismissOption(convertView, position, String.valueOf(notification.id));
				break;
			case Notification.PRO_ACCOUNT_WILL_END:
			case Notification.PRO_ACCOUNT_HAS_ENDED:
				yesOption.setText(this.context.getString(R.string.extend));
				// Extend opens the main screen with the gotoShopMerchant extra and leaves the
				// notification in place; only OK dismisses it.
				yesOption.setOnClickListener(new View.OnClickListener() { // start  merchant view
					@Override
					public void onClick(View v) {
						Intent myIntent = new Intent(context, ActivityMain.class);
						myIntent.putExtra("gotoShopMerchant", 0);
						context.startActivity(myIntent);
					}
				});
				showDismissOption(convertView, position, String.valueOf(notification.id));
				break;
			case Notification.USE_OF_CARDBOX_REQUESTED:
				yesOption.setText(this.context.getString(R.string.grant));
				bindClickAction(yesOption, position, this.context, AppPrefs.allowCardBoxUseUrl + notification.boxId + "/" + notification.otherUserId);

				noOption.setText(this.context.getString(R.string.deny));
				bindClickAction(noOption, position, this.context, AppPrefs.denyCardBoxUseUrl + notification.boxId + "/" + notification.otherUserId);
				break;
			case Notification.USE_OF_CARDBOX_ACCEPTED:
				// refreshSync runs each time such a row is bound, not when OK is pressed.
				CardSyncManager.getInstance().refreshSync(this.context);
				yesOption.setVisibility(View.GONE);

				noOption.setText(R.string.ok);
				noOption.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dismissal is only queued, so the box screen opens before it
						// completes; every local box whose cardBoxNbr equals boxId as text, for
						// example "7" for box 7, gets its own activity start.
						deleteNotification(context, AppPrefs.dismissNotificationUrl + String.valueOf(notification.id), position);
						for (CardBox box : CardDatabase.getInstance(context).getAllBoxesSmall(null)) {
							if (box.cardBoxNbr.equals(String.valueOf(notification.boxId))) {
								Intent i = new Intent(context, ActivityCardbox.class);
								i.putExtra("cardBox", box.cardBoxNbr);
								context.startActivity(i);
							}
						}
					}
				});
				break;
			case Notification.PACKAGE_RENTAL_WILL_END:
			case Notification.PACKAGE_RENTAL_ENDED:
				yesOption.setText(this.context.getString(R.string.extend));
				// The label is set but the button is hidden, so only the OK dismissal is offered.
				yesOption.setVisibility(View.GONE);
				showDismissOption(convertView, position, String.valueOf(notification.id));
				break;
			case Notification.COURSE_INVITATION:
				yesOption.setText(this.context.getString(R.string.accept));
				bindClickAction(yesOption, position, this.context, AppPrefs.joinCourseUrl + notification.boxId);

				noOption.setText(this.context.getString(R.string.deny));
				bindClickAction(noOption, position, this.context, AppPrefs.dismissNotificationUrl + String.valueOf(notification.id));
				break;
			// Any eventId not handled above gets only the OK dismissal.
			default:
				yesOption.setVisibility(View.GONE);
				showDismissOption(convertView, position, String.valueOf(notification.id));
				break;
		}
		return convertView;

	}

	/**
	 * Caches the avatar and text views; the two option buttons are looked up again on each bind.
	 */
	static class NotificationViewHolder {
		CircleImageView avatar;
		TextView text;
	}
}
