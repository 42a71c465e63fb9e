/*
 * Binds a list of User objects to ranking rows showing name, avatar, score and ranking position,
 * reusing inflated rows through a view holder kept in each row's tag.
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

import timber.log.Timber;

public class RankingAdapter extends ArrayAdapter {
    private Context context;
    private int    layoutResId;
    /**
     * Holds the same list that ArrayAdapter was given, so its count and the positions read here
     * match.
     */
    private ArrayList<User> users = new ArrayList<>();

    public RankingAdapter(@NonNull Context context, int resource, @NonNull ArrayList<User> users) {
        super(context, resource, users);

        this.layoutResId = resource;
        this.context     = context;
        this.users       = users;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RankingViewHolder holder;
        if( convertView == null ) {
            // Requires an Activity context; any other kind of Context throws ClassCastException on
            // this cast.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            convertView = inflater.inflate(layoutResId, parent, false);

            holder = new RankingViewHolder();

            // The important fields
            holder.userName = convertView.findViewById(R.id.userName);
            holder.picture  = convertView.findViewById(R.id.userPicture);
            holder.score    = convertView.findViewById(R.id.userScore);
            holder.position = convertView.findViewById(R.id.userPosition);

            convertView.setTag(holder);
        }
        else {
            holder = (RankingViewHolder) convertView.getTag();
        }

        final User user = users.get(position);
        holder.userName.setText(TXTUtil.fromHtml(user.userName));
        // Numbers go through String.valueOf because passing an int straight to setText would be
        // read as a string resource id instead of the value.
        holder.score.setText(String.valueOf(user.score));
        holder.position.setText(String.valueOf(user.rankingPosition));

        // Get the avatar icon from the cache
        ImageLoader imageLoader = CustomVolleyRequestQueue.getInstance(context.getApplicationContext())
                .getImageLoader();
        holder.picture.setDefaultImageResId(android.R.drawable.arrow_up_float);
        holder.picture.setErrorImageResId(android.R.drawable.ic_menu_gallery);
        // The avatar URL is handed to the shared Volley ImageLoader from CustomVolleyRequestQueue,
        // with framework icons set as default and error images on every bind.
        holder.picture.setImageUrl(user.avatarUrl, imageLoader);

        // Logs the user's name and score at debug level through Timber on every bind.
        Timber.d("Setting score and ranking position for user: " + user.userName);
        Timber.d("Score is: " + user.score);

        return convertView;
    }

    // Holder for the UI elements
    static class RankingViewHolder {
        /**
         * Looked up once per inflated row and reused through the row's tag.
         */
        TextView userName;
        CircleImageView picture;
        TextView score;
        TextView position;
    }
}
