/*
 * Adapter for user autocomplete that keeps two lists: allUsers, the full set given to setUsers,
 * and users, the subset currently shown. The filter runs a case-insensitive substring match on
 * userName over allUsers, and publishResults swaps the result into users. getItem and getCount
 * read users instead of ArrayAdapter's own list.
 */
package com.belvifen.cards.util;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.belvifen.cards.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter  extends ArrayAdapter<User> implements Filterable {

    private Context context;

    private List<User> users = new ArrayList<>();

    private List<User> allUsers = new ArrayList<>();

    public UserAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;
    }

    @Override
    public User getItem(int position) {
        // Position indexes the filtered list, not the full set.
        return users.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint yields a count of 0, which publishResults treats as
                // invalidation, leaving users as it was.
                if (constraint != null) {
                    List<User> users = filterUsers(context, constraint.toString());
                    results.values = users;
                    results.count = users.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    users = (List<User>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * Both lists are cleared and refilled from the argument, so later changes to the caller's list
     * do not reach the adapter.
     */
    public void setUsers(List<User> users) {
        this.users.clear();
        this.users.addAll(users);
        this.allUsers.clear();
        this.allUsers.addAll(users);
    }

    private List<User> filterUsers(Context context, String text) {
        List<User> filteredUsers = new ArrayList<>();
        String typed = text.toLowerCase();
        for (User user : allUsers) {
            // Example: typed "ann" matches "Joanna" but not "Bob"; users with a null name never
            // match, and empty text matches every named user.
            if (user.userName != null && user.userName.toLowerCase().contains(typed)) {
                filteredUsers.add(user);
            }
        }
        return filteredUsers;
    }

    @Override
    public int getCount() {
        return users.size();
    }
}
