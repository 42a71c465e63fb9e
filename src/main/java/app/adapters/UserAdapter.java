/*
 * Renders users in a list with the view-holder pattern. A row is inflated once and its name and
 * avatar views are cached in its tag. Each bind rebuilds the display name with status suffixes and
 * requests the avatar through the Volley ImageLoader held by RequestQueueManager.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.net.RequestQueueManager;

import com.android.volley.toolbox.ImageLoader;

import com.belvifen.cards.R;
import com.belvifen.cards.model.User;
import com.belvifen.cards.util.CircleImageView;
import com.belvifen.cards.util.HtmlUtils;

import java.util.ArrayList;

public class UserAdapter extends ArrayAdapter {

    /**
     * Cached child views of one row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView nameView;
        CircleImageView pictureView;
    }
    private Context context;
    private ArrayList<User> users = new ArrayList<>();
    private int layoutResId;

    public UserAdapter(final Context context, final int layoutResourceId, final ArrayList<User> users) {
        super(context, layoutResourceId, users);
        layoutResId = layoutResourceId;
        this.context = context;
        this.users = users;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        final UserAdapter.ViewHolder holder;

        // Only a fresh row is inflated here; the context must be an Activity, or the cast throws
        // ClassCastException.
        if (v == null) {
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);

            holder = new UserAdapter.ViewHolder();
            holder.nameView = (TextView) v.findViewById(R.id.userName);
            holder.pictureView = (CircleImageView) v.findViewById(R.id.userPicture);

            v.setTag(holder);
        } else {
            holder = (UserAdapter.ViewHolder) v.getTag();
        }

        final User user = users.get(position);
        String newName = HtmlUtils.toSpanned(user.userName).toString();
        // Suffixes are appended in the order banned, invited, leader, so a banned leader named Ann
        // reads Ann (banned text) (leader text), with both texts taken from string resources.
        if (user.banned) {
            newName += " (" + context.getString(R.string.user_banned) + ")";
        }

        if (user.invited) {
            newName += " (" + context.getString(R.string.user_invited) + ")";
        }

        if (user.leader) {
            newName += " (" + context.getString(R.string.user_leader) + ")";
        }

        holder.nameView.setText(newName);

        final ImageLoader imageLoader = RequestQueueManager.getInstance(context.getApplicationContext()).getImageLoader();
        // The platform arrow drawable is the placeholder and the gallery icon is the error image;
        // both are set before setImageUrl starts the load.
        holder.pictureView.setDefaultImageResId(android.R.drawable.arrow_up_float);
        holder.pictureView.setErrorImageResId(android.R.drawable.ic_menu_gallery);
        holder.pictureView.setImageUrl(user.avatarUrl, imageLoader);

        return v;
    }
}
