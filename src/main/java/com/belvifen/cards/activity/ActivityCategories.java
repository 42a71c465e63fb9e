/*
 * Shows the categories of the card box passed in the "cardBox" intent extra and lets the user mark
 * all of them as preselected or none, closing at once if that extra is missing. The list rows come
 * from CardBoxCategoryAdapter for the box number. Each select-all or unselect-all click first
 * writes the flag for every category of the box to CardDatabase, then redraws the check icons of
 * the rows currently on screen.
 */
package com.belvifen.cards.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.adapters.CardBoxCategoryAdapter;
import app.db.CardDatabase;

import com.belvifen.cards.R;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.util.TypefaceHelper;

import java.util.ArrayList;

public class ActivityCategories extends BaseCardActivity {
    /**
     * Set only when the extra is present; populateCategoryList and both click handlers read
     * cardBox.cardBoxNbr, so they must run after this assignment.
     */
    private CardBox cardBox;

    /** Called when the activity is first created */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        // With no card box there is nothing to list, so the activity ends at once.
        if (getIntent().hasExtra("cardBox")) {
            cardBox = (CardBox) getIntent().getExtras().get("cardBox");
            populateCategoryList();
            clearActionBarButtons();
            // In selection mode the add button is hidden and the select/unselect buttons are shown
            // instead.
            findViewById(R.id.floating_add_category_button).setVisibility(View.GONE);
            findViewById(R.id.categorySelectionButtons).setVisibility(View.VISIBLE);

            findViewById(R.id.selectAllCategories).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Categories are read again from the database on every click, so categories
                    // added since the list was built are also updated.
                    ArrayList<Category> categories = CardDatabase.getInstance(asContext()).getBoxCategories(cardBox.cardBoxNbr);

                    for (Category category : categories) {
                        CardDatabase.getInstance(asContext()).updateCategoryPreselected(category.categoryId, true);
                    }

                    // The icons are changed in place after the database writes; the adapter is not
                    // rebuilt.
                    updateCategorySelection(true);
                }
            });

            findViewById(R.id.unselectAllCategories).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Category> categories = CardDatabase.getInstance(asContext()).getBoxCategories(cardBox.cardBoxNbr);

                    for (Category category : categories) {
                        CardDatabase.getInstance(asContext()).updateCategoryPreselected(category.categoryId, false);
                    }

                    updateCategorySelection(false);
                }
            });
        } else {
            finish();
        }

    }

    private void populateCategoryList() {

        ListView listview = (ListView) findViewById(R.id.list_of_categories);

        // Zero height together with a null divider removes the row separators.
        listview.setDividerHeight(0);
        listview.setDivider(null);

        listview.setAdapter(new CardBoxCategoryAdapter(this, cardBox.cardBoxNbr));

    }

    private void updateCategorySelection(boolean checked) {

        ListView listView = (ListView) findViewById(R.id.list_of_categories);

        // getChildAt only returns rows currently attached to the list, so indexes past those give
        // null and are skipped by the check below.
        for (int i = 0; i < listView.getCount(); i++) {

            View listItem = listView.getChildAt(i);
            if (listItem != null) {

                View preselectIcon =
                        listItem.findViewById(R.id.category_preselected);

                // The icon glyph comes from a string resource: the check mark when selecting, the
                // empty box when unselecting.
                TypefaceHelper.setIconText(
                        preselectIcon,
                        asContext().getString(checked ? R.string.icon_check : R.string.icon_check_empty));
            }
        }


    }




}
