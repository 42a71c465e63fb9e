/*
 * Lists a caller-supplied set of categories in one of two modes, chosen by whether a card was
 * passed in. With no card, a tap opens a rename dialog and a long press asks for confirmation
 * before marking the category deleted; both change the database and the shared list. With a card,
 * the constructor sets each category's preselected flag from the card's own categories. A tap then
 * flips that flag and hands the category and its row to the CategorySelectorCallback. In both
 * modes the constructor removes the first category whose numeric id is 0 or less.
 */
package app.adapters;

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
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.activity.CategorySelectorCallback;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import app.db.CardDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class CategoryAdapter extends ArrayAdapter<CardBox> {
	private LayoutInflater inflater;
	private ArrayList<Category> categories;
	private CategorySelectorCallback listener;
	private Card card;

	/**
	 * Lists all categories and marks those that are included in a card as
	 * "preselected".
	 */
	public CategoryAdapter(Context context, Card card, ArrayList<Category> categories, CategorySelectorCallback listener) {
		super(context, R.layout.list_row_category);

		this.card = card;
		// The caller's list is kept by reference, so the flag changes and the removal below, and
		// later renames and deletes, all show up in that same list.
		this.categories = categories;

		inflater = LayoutInflater.from(context);
		this.listener = listener;

		if (card != null) {
			// mark the categories that are included in a card as preselected
			for (Category category : this.categories) {
				// Each flag is reset before matching, so a value left over from earlier use does
				// not persist; for example, with card categories {3, 7}, category 7 ends up true
				// and category 5 ends up false.
				category.preselected = false;
				for (Category cat : card.categories) {
					if (cat.categoryId.equals(category.categoryId))
						category.preselected = true;
				}
			}
		}

		// If an id before the first id of 0 or less is not an integer, parseInt throws, the scan
		// stops and nothing is removed; the exception is swallowed.
		try {
			Iterator<Category> it = this.categories.iterator();
			while (it.hasNext()) {
				Category cat = it.next();
				if (Integer.parseInt(cat.categoryId) <= 0) { // remove the
															// "global" category
					this.categories.remove(cat);
					// The break ends the loop right after remove, so the iterator is never
					// advanced over the changed list and at most one category is removed.
					break;
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final View row = inflater.inflate(R.layout.list_row_category, null, false);
		final Category category = categories.get(position);
		TypefaceHelper.setHtml(row.findViewById(R.id.category_name), category.categoryName);

		if (card == null) { // categories are not related to a card right now
			// In this mode the check icon is hidden, since categories are renamed or deleted here
			// rather than selected.
			TypefaceHelper.setIconFont(row.findViewById(R.id.category_preselected));
			row.findViewById(R.id.category_preselected).setVisibility(View.GONE);

			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					DialogUtils.showYesNoDialog(row.getContext(), row.getContext().getString(R.string.delete_category),
							row.getContext().getString(R.string.delete_category_really),
							row.getContext().getString(R.string.yes), row.getContext().getString(R.string.no),
							new BooleanCallback() {

								@Override
								public void onResult(boolean value) {
									if (value) {
										CardDatabase.getInstance(row.getContext()).markCategoryDeleted(category.categoryId);
										// Removes by the position captured when this row was
										// drawn, after the database flag is set.
										categories.remove(position);
										notifyDataSetChanged();
									}
								}
							});

					// Returns true, so the long press is reported as consumed.
					return true;
				}
			});

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					final EditText text = new EditText(row.getContext());
					text.setHint(row.getContext().getString(R.string.hint_name_of_folder));
					text.setText(category.categoryName);
					new AlertDialog.Builder(row.getContext())
							.setTitle(row.getContext().getString(R.string.rename_category))
							.setView(text)
							.setPositiveButton(row.getContext().getString(R.string.rename),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											ContentValues values = new ContentValues();
											values.put("categoryName", text.getText().toString());
											// Unlike the box adapter, this where clause compares
											// categoryId unquoted.
											CardDatabase.getInstance(row.getContext()).updateCategories(values,
													"categoryId=" + category.categoryId, null);

											// The in-memory name is patched directly, so the list
											// redraws without a new database query.
											categories.get(position).categoryName = values
													.getAsString("categoryName");
											notifyDataSetChanged();
										}
									}).setNegativeButton(row.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
				}
			});
		} else {

			TypefaceHelper.setIconText(row.findViewById(R.id.category_preselected),
					getContext().getString(R.string.icon_check_empty));
			if (category.preselected)
				TypefaceHelper.setIconText(row.findViewById(R.id.category_preselected),
						getContext().getString(R.string.icon_check));

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					category.preselected = !category.preselected;
					// The flag is flipped before the callback, so the listener sees the new state;
					// this row's icon is not redrawn here.
					listener.categorySelected(category, row);
				}
			});
		}

		return row;
	}
}
