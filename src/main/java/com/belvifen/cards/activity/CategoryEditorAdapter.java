/*
 * Shows a list of categories in one of two modes, chosen by whether a card is given. With no card,
 * a tap renames a category and a confirmed long press deletes it; both write to the database and
 * update the in-memory list. With a card, each row shows a check for whether the card already has
 * that category, and a tap flips that mark and hands the category and its row to the
 * CategorySelectorCallback. The constructor prepares the list that both modes share.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.belvifen.cards.R;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import java.util.ArrayList;

public class CategoryEditorAdapter extends ArrayAdapter<CardBox> {

    private ArrayList<Category> categories;
    private Card card;
    private LayoutInflater inflater;
    private CategorySelectorCallback callback;

    public CategoryEditorAdapter(Context context, Card card, ArrayList<Category> categories, CategorySelectorCallback callback){
        super(context, R.layout.list_row_category);
        this.card = card;
        this.categories = categories;
        this.inflater = LayoutInflater.from(context);
        this.callback = callback;

        // init selected categories for card
        if(this.card!=null) {
            // Each category is marked preselected exactly when the card's own categories contain
            // one with the same id. This changes the Category objects the caller passed in.
            for (Category category : categories) {
                category.preselected = false;
                for (Category catSet : card.categories) {
                    if (catSet.categoryId.equals(category.categoryId)) {
                        category.preselected = true;
                    }
                }
            }
        }

        // remove the first category with a non-positive id
        try {
            // Only the first category whose id parses to zero or less is removed. The loop breaks
            // straight after the removal, because advancing a for-each iterator after the list
            // changes throws. An id that does not parse ends the scan through the empty catch:
            // with ids "abc" and "0" nothing is removed, while "0", "5", "7" loses only "0". The
            // list belongs to the caller, so the caller's list shrinks too.
            for (Category category : categories) {
                if (Integer.parseInt(category.categoryId) <= 0) {
                    categories.remove(category);
                    break;
                }
            }
        } catch(Exception e){}
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final View row = inflater.inflate(R.layout.list_row_category, null, false);

        final Category category = categories.get(position);

        TextView categoryName = row.findViewById(R.id.category_name);
        FontUtil.setFontNormal(categoryName, category.categoryName);

        if(card==null) {

            // In edit mode the check icon is hidden, because rows are not selectable here.
            FontUtil.setFontIcon(row.findViewById(R.id.category_preselected));
            row.findViewById(R.id.category_preselected).setVisibility(View.GONE);

            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // show dialog
                    DialogUtils.showYesNoDialog(row.getContext(),
                            row.getContext().getString(R.string.delete_category),
                            row.getContext().getString(R.string.delete_category_really),
                            row.getContext().getString(R.string.yes),
                            row.getContext().getString(R.string.no),
                            new PositiveNegativeListener() {
                                @Override
                                public void itsDone(boolean result) {
                                    if (result == true) {

                                        DBHelper.getInstance(row.getContext()).deleteCategory(category.categoryId);
                                        // The row is removed by its position after the database
                                        // delete, and then the list is redrawn.
                                        categories.remove(position);
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                    return true;
                }
            });

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final EditText edittext = new EditText(row.getContext());
                    edittext.setHint(row.getContext().getString(R.string.hint_name_of_folder));
                    edittext.setText(category.categoryName);
                    new AlertDialog.Builder(row.getContext())
                            .setTitle(row.getContext().getString(R.string.rename_category))
                            .setView(edittext)
                            .setPositiveButton(row.getContext().getString(R.string.rename), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("categoryName", edittext.getText().toString());

                                    // The where clause puts the id in unquoted, unlike the quoted
                                    // form used in CategoriesAdapter.
                                    DBHelper.getInstance(row.getContext()).updateCategory(cv, "categoryId=" + category.categoryId, null);

                                    // The new name is copied into the in-memory category at this
                                    // position, so the row shows it without reloading from the
                                    // database.
                                    categories.get(position).categoryName = cv.getAsString("categoryName");
                                    notifyDataSetChanged();
                                }
                            }).setNegativeButton(row.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Do nothing.
                        }
                    }).show();
                }
            });

        } else {

            // if category is selected, show selected icon
            TextView checkbox = row.findViewById(R.id.category_preselected);
            // The empty box is drawn first and swapped for the check when the category is
            // preselected.
            FontUtil.setFontIcon(checkbox, getContext().getString(R.string.icon_check_empty));
            if (category.preselected) {
                FontUtil.setFontIcon(checkbox, getContext().getString(R.string.icon_check));
            }

            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only the flag is flipped here; the adapter neither saves the choice nor
                    // redraws the icon, leaving both to the callback.
                    category.preselected = !category.preselected;
                    callback.categorySelected(category, row);
                }
            });
        }
        return row;
    }
}
