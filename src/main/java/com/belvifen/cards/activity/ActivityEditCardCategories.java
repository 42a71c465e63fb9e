/*
 * Shows the categories of a card box and lets the user tick categories on a card or create a new
 * category on the server. onCreate reads the "card" and "cardBoxNbr" extras and looks up the box,
 * then calls loadCategories, which reads the box's categories from the local CardDatabase and
 * binds them to the list through CategoryAdapter. Each time the list, the card's categories or the
 * created categories change, the activity writes "categories" and "updatedCard" back into its own
 * launch intent and sets RESULT_OK with it, so the caller gets the latest state whenever the
 * screen closes. Creating a category posts the name to createCategoryUrl plus the box number and,
 * on success, stores the category locally and reloads the list.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import app.adapters.CategoryAdapter;
import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedJsonRequest;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import org.apache.commons.text.StringEscapeUtils;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.CreateCategoryInfo;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;

import java.util.ArrayList;
import java.util.Set;

public class ActivityEditCardCategories extends BaseCardActivity {

    /**
     * Box looked up from the "cardBoxNbr" extra; loadCategories uses it only when no card was
     * passed.
     */
    private CardBox cardBox;
    /**
     * Card being edited, possibly null; the selection callback changes its categories list in
     * place.
     */
    private Card card;
    /**
     * Categories last read from the database, also returned to the caller as the "categories"
     * extra.
     */
    private ArrayList<Category> categories;

    /**
     * Works in two modes. With a card, the adapter gets the card and a selection callback. Without
     * a card but with a box, it gets a plain list with no card and no callback. If both are null,
     * it returns without touching the list. It is called from onCreate and again after a category
     * is created, and each call replaces the adapter.
     */
    private void loadCategories() {
        ListView categoryList;
        CategoryAdapter categoryListAdapter;
        if (card != null) {
            // The box number comes from the card here, so a passed card takes priority over the
            // "cardBoxNbr" extra.
            categories = CardDatabase.getInstance(this).getUndeletableBoxCategories(card.cardBoxNbr);
            // The launch intent doubles as the result intent, so extras added here reach the
            // caller along with everything it originally sent.
            getIntent().putExtra("categories", categories);
            setResult(RESULT_OK, getIntent());
            categoryList = (ListView) findViewById(R.id.list_of_categories);
            categoryList.setDividerHeight(0);
            categoryList.setDivider(null);
            categoryListAdapter = new CategoryAdapter(this, card, categories, new CategorySelectorCallback() {
                @Override
                public void categorySelected(Category category, View categoryLayout) {
                    Timber.d("CLICK FOR A CATEGORY!");
                    int index = -1;
                    // The loop keeps the last matching index, so only one entry with that
                    // categoryId is removed per click.
                    for (int i = 0; i < card.categories.size(); ++i) {
                        if (card.categories.get(i).categoryId.equals(category.categoryId)) {
                            index = i;
                        }
                    }

                    if (index >= 0) {
                        card.categories.remove(index);
                    }

                    if (category.preselected) {
                        card.categories.add(category);
                        TypefaceHelper.setIconText(categoryLayout.findViewById(R.id.category_preselected),
                                getString(R.string.icon_check));
                    } else {
                        TypefaceHelper.setIconText(categoryLayout.findViewById(R.id.category_preselected),
                                getString(R.string.icon_check_empty));
                    }

                    // Republishes the card after every click so the caller sees each change even
                    // if the screen is left abruptly.
                    getIntent().putExtra("updatedCard", card);
                    setResult(RESULT_OK, getIntent());
                }
            });
        } else {
            // With neither a card nor a box there is nothing to list. Returning here also stops
            // categoryList from reaching setAdapter unassigned.
            if (cardBox == null) return;

            categories = CardDatabase.getInstance(this).getUndeletableBoxCategories(cardBox.cardBoxNbr);
            getIntent().putExtra("categories", categories);
            setResult(RESULT_OK, getIntent());
            categoryList = (ListView) findViewById(R.id.list_of_categories);
            categoryList.setDividerHeight(0);
            categoryList.setDivider(null);
            // No card and no callback, so the list is display-only in this mode.
            categoryListAdapter = new CategoryAdapter(this, null, categories, null);
        }

        categoryList.setAdapter(categoryListAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_categories);

        // Logs every extra with its key, value and class name before the extras are used.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            Set<String> keys = extras.keySet();
            for (String key : keys) {
                Object value = extras.get(key);
                Timber.d(String.format("%s %s (%s)", key, String.valueOf(value), value == null ? "null" : value.getClass().getName()));
            }
        }

        card = (Card) extras.get("card");
        String boxNbr = extras.getString("cardBoxNbr");
        // The box is looked up even when a card is given. boxNbr is then replaced by the card's
        // box number, which the create request and local insert use.
        cardBox = CardDatabase.getInstance(this).getBox(boxNbr);
        if(card != null) {
            boxNbr = card.cardBoxNbr;
        }

        loadCategories();

        clearActionBarButtons();

        // Effectively final copy captured by the anonymous dialog and network listeners.
        final String finalBoxNbr = boxNbr;

        findViewById(R.id.floating_add_category_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText editText = new EditText(ActivityEditCardCategories.this);
                editText.setHint(getString(R.string.hint_name_of_category));

                new AlertDialog.Builder(ActivityEditCardCategories.this)
                        .setTitle(getString(R.string.new_category))
                        .setMessage(getString(R.string.new_category_name))
                        .setView(editText)
                        .setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                final String categoryName = editText.getText().toString();
                                JsonObject params = new JsonObject();

                                // The name is JSON-escaped before being added as a property, so
                                // the server receives the escaped form, while the local insert
                                // below uses the raw text.
                                params.addProperty("categoryName", StringEscapeUtils.escapeJson(categoryName));

                                // The URL is the box number appended directly to
                                // createCategoryUrl, for example box "17" gives createCategoryUrl
                                // followed by "17".
                                AuthenticatedJsonRequest jsonRequest = new AuthenticatedJsonRequest(ActivityEditCardCategories.this, params, AppPrefs.createCategoryUrl + finalBoxNbr,
                                        new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                GsonBuilder gsonBuilder = new GsonBuilder();
                                                // Lets Gson parse any date fields of
                                                // CreateCategoryInfo in year-month-day form.
                                                gsonBuilder.setDateFormat("yyyy-MM-dd");
                                                CreateCategoryInfo category = gsonBuilder.create().fromJson(response, CreateCategoryInfo.class);
                                                if (category.success) {
                                                    // Stores the category under the server-assigned
                                                    // categoryId (as a string) with the typed name and
                                                    // the current unix time, then reloads so the new row
                                                    // appears.
                                                    CardDatabase.getInstance(ActivityEditCardCategories.this).insertCategory(String.valueOf(category.categoryId), categoryName, true, finalBoxNbr, null, 1, HtmlUtils.unixTime(), false);
                                                    loadCategories();
                                                } else {
                                                    HtmlUtils.showToast(getString(R.string.creating_category_failed), ActivityEditCardCategories.this);
                                                }
                                            }
                                        }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A toast appears only when there is no error object, no
                                        // network response, or an HTTP 401. Any other HTTP error
                                        // shows nothing.
                                        if (error == null ||
                                            error.networkResponse == null ||
                                            error.networkResponse.statusCode == 401) {
                                            HtmlUtils.showToast(getString(R.string.online_required_create_category), ActivityEditCardCategories.this);
                                        }
                                    }
                                });
                                // The "creating" toast is shown before the request is queued, so
                                // it appears even if the request later fails.
                                HtmlUtils.showToastWithDuration(getString(R.string.creating_category), ActivityEditCardCategories.this, Toast.LENGTH_SHORT);
                                ImageLoader.getInstance(ActivityEditCardCategories.this).addAuthenticatedRequest(jsonRequest);
                            }

                        }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    // Empty handler; the dialog closes on its own when the button is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        });

        View categorySelectionLayout = findViewById(R.id.categorySelectionButtons);
        // Hides the selection button row.
        categorySelectionLayout.setVisibility(View.GONE);

        // Sets an initial result carrying the unchanged card (or null), so leaving without any
        // click still returns RESULT_OK with "updatedCard".
        getIntent().putExtra("updatedCard", card);
        setResult(RESULT_OK, getIntent());
    }
}
