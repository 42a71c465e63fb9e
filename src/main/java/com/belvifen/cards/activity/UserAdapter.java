/*
 * Binds a list of User objects to rows showing each user's name and avatar, recycling rows through
 * a view holder kept in the row's tag.
 */
package com.belvifen.cards.activity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.volley.toolbox.ImageLoader;
import com.belvifen.cards.R;
import com.belvifen.cards.http.requests.CustomVolleyRequestQueue;
import com.belvifen.cards.model.User;
import com.belvifen.cards.util.CircleImageView;
import com.belvifen.cards.util.TXTUtil;

import java.util.ArrayList;

/**
 * Adapter used to provide user lists.
 */
public class UserAdapter extends ArrayAdapter {
    private int              layoutResId;
    private Context          context;
    /**
     * Holds the same list passed to ArrayAdapter, so positions the adapter hands to getView index
     * straight into it.
     */
    private ArrayList<User>  users = new ArrayList<>();

    public UserAdapter(@NonNull Context context, int resource, @NonNull ArrayList<User> objects) {
        super(context, resource, objects);
        this.layoutResId  = resource;
        this.context      = context;
        this.users        = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserViewHolder holder;
        // A row is inflated and its holder created only when no recycled row is offered; otherwise
        // the holder is read back from the tag.
        if( convertView == null ) {
            // The constructor's Context must be an Activity, or this cast throws
            // ClassCastException.
            LayoutInflater inflater = ( (Activity)context ).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new UserViewHolder();

            // The important fields
            holder.userName = convertView.findViewById(R.id.userName);
            holder.picture  = convertView.findViewById(R.id.userPicture);

            convertView.setTag(holder);
        }
        else {
            holder = (UserViewHolder)convertView.getTag();
        }

        final User user = users.get(position);
        holder.userName.setText(TXTUtil.fromHtml(user.userName));

        // Get the avatar icon from the cache
        ImageLoader imageLoader = CustomVolleyRequestQueue
                .getInstance(context.getApplicationContext()).getImageLoader();
        holder.picture.setDefaultImageResId(android.R.drawable.arrow_up_float);
        holder.picture.setErrorImageResId(android.R.drawable.ic_menu_gallery);
        // The avatar is loaded through the shared Volley ImageLoader, with framework icons set as
        // default and error images on every bind.
        holder.picture.setImageUrl(user.avatarUrl, imageLoader);

        return convertView;
    }

    /**
     * Simple view holder for the UI elements inside the list...
     */
    static class UserViewHolder {
        /**
         * Found once per inflated row and reused so getView avoids repeated lookups.
         */
        TextView userName;
        CircleImageView picture;
    }
}
