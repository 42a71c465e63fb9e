/*
 * Shows the categories of one card box as list rows, loading them from the CardDatabase singleton
 * when the adapter is built and again after each edit or delete. A tap on a row flips that
 * category's preselected flag, stores it through updateCategoryPreselected and redraws the check
 * icon on the row. A long press on any category whose id is not "0" opens an option list. Its
 * first item renames the category and its second flags it deleted. Both options write through
 * updateCategories and then reload the whole list, so the categories field is replaced rather than
 * edited in place.
 */
package app.adapters;

import timber.log.Timber;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.belvifen.cards.R;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.util.TypefaceHelper;

import app.db.CardDatabase;

import java.util.ArrayList;

/**
 * Although typed as an ArrayAdapter of CardBox, rows come from the categories list; getCount and
 * getView are overridden, so the superclass's own item list is never read here.
 */
public class CardBoxCategoryAdapter extends ArrayAdapter<CardBox> {
	private LayoutInflater inflater;
	private ArrayList<Category> categories;
	/**
	 * Kept so that reloadCategories can query the same box again.
	 */
	private String cardBoxId;

	public CardBoxCategoryAdapter(Context context, String cardBoxId) {
		super(context, R.layout.fragment_cardbox);
		this.cardBoxId = cardBoxId;
		// Loaded eagerly, so getCount has a size to report before any row is drawn.
		this.categories = CardDatabase.getInstance(getContext()).getBoxCategories(this.cardBoxId);

		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is ignored, so the listeners set
		// below always belong to the category at this position.
		final View row = inflater.inflate(R.layout.list_row_category, null, false);

		final Category category = categories.get(position);
		// Category "0" gets no long-press menu, so it can be neither renamed nor deleted from this
		// list.
		if (!category.categoryId.equals("0")) {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
					builder.setTitle("Option").setItems(R.array.cat_option_array, new DialogInterface.OnClickListener() {
						// Swaps in a freshly queried list; notifyDataSetChanged then makes the
						// list view call getCount and getView again against it.
						private void reloadCategories() {
							categories = CardDatabase.getInstance(getContext()).getBoxCategories(cardBoxId);
							notifyDataSetChanged();
						}

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Timber.d("selected: " + which);
							// which is the index of the chosen entry in R.array.cat_option_array:
							// 0 renames, 1 deletes, and any other index does nothing.
							if (which == 0) {
								// edit
								final EditText text = new EditText(getContext());
								text.setText(category.categoryName);
								text.setHint(getContext().getResources().getString(R.string.hint_name_of_category));
								new AlertDialog.Builder(getContext())
										.setTitle(getContext().getResources().getString(R.string.category_edit))
										.setMessage(getContext().getResources().getString(R.string.category_name))
										.setView(text)
										.setPositiveButton(getContext().getResources().getString(R.string.save),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														String name = text.getText().toString();

														ContentValues values = new ContentValues();
														values.put("updated", 1);
														values.put("categoryName", name);
														// Matches the row by the quoted categoryId; the name
														// is stored exactly as typed, empty text included,
														// together with updated set to 1.
														CardDatabase.getInstance(getContext()).updateCategories(values,
																"categoryId='" + category.categoryId + "'",
																null);
														reloadCategories();
													}
												})
										.setNegativeButton(getContext().getResources().getString(R.string.cancel),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												})
										.show();
							} else if (which == 1) {
								// delete
								ContentValues values = new ContentValues();
								// Flags the category with deleted = 1 instead of removing its row,
								// then reloads the list from the database.
								values.put("deleted", 1);
								Timber.d("deleting: " + category.categoryId);
								CardDatabase.getInstance(getContext()).updateCategories(values, "categoryId='" + category.categoryId + "'", null);
								reloadCategories();
							}
						}
					});
					builder.create().show();
					// Returning true marks the long press as consumed, so the row's click listener
					// does not also toggle the category.
					return true;
				}
			});
		}
		TypefaceHelper.setHtml(row.findViewById(R.id.category_name), category.categoryName);
		// The empty box is drawn first and replaced only when the flag is set, so the row shows
		// exactly one of the two icons.
		TypefaceHelper.setIconText(row.findViewById(R.id.category_preselected), getContext().getString(R.string.icon_check_empty));
		if (category.preselected)
			TypefaceHelper.setIconText(row.findViewById(R.id.category_preselected), getContext().getString(R.string.icon_check));

		row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The in-memory flag is flipped and stored at once, and only this row's icon is
				// redrawn, without notifyDataSetChanged.
				category.preselected = !category.preselected;
				CardDatabase.getInstance(getContext()).updateCategoryPreselected(category.categoryId, category.preselected);
				TypefaceHelper.setIconText(row.findViewById(R.id.category_preselected), getContext().getString(R.string.icon_check_empty));
				if (category.preselected)
					TypefaceHelper.setIconText(row.findViewById(R.id.category_preselected), getContext().getString(R.string.icon_check));
			}
		});
		return row;
	}
}
