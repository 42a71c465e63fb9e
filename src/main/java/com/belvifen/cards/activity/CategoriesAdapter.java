/*
 * Lists the categories of one card box, loaded from the database in the constructor, and lets the
 * user mark them as preselected or rename and delete them. The item count and every row come from
 * the categories list, not from the adapter's own item store. A tap toggles a category's
 * preselected flag and saves it at once. A long press on any category whose id is not "0" opens an
 * options menu whose rename and delete actions write to the database and then reload the whole
 * list for the box.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.belvifen.cards.R;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.util.FontUtil;

import java.util.ArrayList;

import timber.log.Timber;

public class CategoriesAdapter extends ArrayAdapter<CardBox> {

    /**
     * Reloaded from the database after each rename or delete; boxId is kept for that query.
     */
    private ArrayList<Category> categories;
    private String boxId;
    private LayoutInflater inflater;

    public CategoriesAdapter(Context context, String boxId){
        super(context, R.layout.fragment_cardbox);
        this.boxId = boxId;
        categories = DBHelper.getInstance(getContext()).getBoxCategories(boxId);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not reused, so each row's
        // listeners capture only this row's category.
        final View rowView = inflater.inflate(R.layout.list_row_category, null, false);

        final Category category = categories.get(position);

        // The category with id "0" gets no long-press menu, so it cannot be renamed or deleted
        // here.
        if(category.categoryId.equals("0")==false) {
            rowView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Option")
                            .setItems(R.array.cat_option_array, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Timber.d("selected: " + which);
                                    // Option index 0 opens the rename dialog and index 1 marks the
                                    // category deleted; other indexes do nothing.
                                    if (which == 0) {
                                        final EditText edittext = new EditText(getContext());
                                        edittext.setText(category.categoryName);
                                        edittext.setHint(getContext().getResources().getString(R.string.hint_name_of_category));

                                        new AlertDialog.Builder(getContext())
                                                .setTitle(getContext().getResources().getString(R.string.category_edit))
                                                .setMessage(getContext().getResources().getString(R.string.category_name))
                                                .setView(edittext)
                                                .setPositiveButton(getContext().getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int whichButton) {
                                                        String value = edittext.getText().toString();

                                                        ContentValues cv2 = new ContentValues();
                                                        // The updated flag is set along with the new name,
                                                        // and the where clause quotes the id as a text
                                                        // value.
                                                        cv2.put("updated", 1);
                                                        cv2.put("categoryName", value);
                                                        DBHelper db = DBHelper.getInstance(getContext());
                                                        db.updateCategory(cv2, "categoryId='"+category.categoryId+"'", null);
                                                        // Reloading re-reads the box's categories, so the
                                                        // list shows the stored name.
                                                        reloadCategories();
                                                    }
                                                }).setNegativeButton(getContext().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // Do nothing.
                                            }
                                        }).show();
                                    } else if (which == 1) {
                                        final ContentValues cv2 = new ContentValues();
                                        // Deletion only sets the deleted flag on the stored
                                        // category rather than removing it. Whether the category
                                        // then drops out of the list depends on what
                                        // getBoxCategories returns.
                                        cv2.put("deleted", 1);
                                        Timber.d("deleting: " + category.categoryId);
                                        DBHelper.getInstance(getContext()).updateCategory(cv2, "categoryId='"+category.categoryId+"'", null);
                                        reloadCategories();
                                    }
                                }

                                private void reloadCategories() {
                                    // Replaces the list with a fresh query for the same box and
                                    // redraws, so getCount and getView see the stored state.
                                    categories = DBHelper.getInstance(getContext()).getBoxCategories(boxId);
                                    notifyDataSetChanged();
                                }
                            });
                    builder.create().show();
                    return true;
                }
            });
        }

        TextView categoryName = rowView.findViewById(R.id.category_name);
        FontUtil.setFontNormal(categoryName, category.categoryName);

        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... objects) {
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
            }
        }.execute();

        // if category is selected, show selected icon
        TextView checkbox = rowView.findViewById(R.id.category_preselected);
        // The empty box is set first and replaced by the check only when the category is
        // preselected.
        FontUtil.setFontIcon(checkbox, getContext().getString(R.string.icon_check_empty));
        if(category.preselected){
            FontUtil.setFontIcon(checkbox, getContext().getString(R.string.icon_check));
        }

        rowView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The flag is flipped in memory and saved at once. The icon on this row is then
                // redrawn directly, without notifying the adapter.
                category.preselected = !category.preselected;
                DBHelper.getInstance(getContext()).setCategoryPreselected(category.categoryId, category.preselected);

                TextView checkbox = rowView.findViewById(R.id.category_preselected);
                FontUtil.setFontIcon(checkbox, getContext().getString(R.string.icon_check_empty));
                if(category.preselected){
                    FontUtil.setFontIcon(checkbox, getContext().getString(R.string.icon_check));
                }
            }
        });

        return rowView;
    }
}
