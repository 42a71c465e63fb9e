/*
 * Binds card rows from a database cursor: each row shows the question and answer text and a
 * coloured dot chosen from the card's known count. Tapping a row saves the list's first visible
 * position for that box and opens CardPagerActivity. newView and getItemViewType both choose the
 * layout from searchMode and the selectedForLearning column. setListCards must be called before
 * any row is tapped.
 */
package com.belvifen.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.belvifen.cards.R;
import com.belvifen.cards.util.FontUtil;

import timber.log.Timber;

public class CardsAdapter extends CursorAdapter {

	private LayoutInflater inflater;
	private boolean searchMode;
	private ListView listView;

	public CardsAdapter(Context context, Cursor c, boolean searchMode) {
		super(context, c, true);
		this.searchMode = searchMode;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		// Prefers the plain-text question with line breaks turned into spaces. If that read fails,
		// for example because a null value makes replace throw, the raw question column is shown
		// instead.
		try {
			FontUtil.setFontNormal(
					view.findViewById(R.id.card_question), cursor.getString(
							cursor.getColumnIndex("questionPureText"))
							.replace('\n', ' '));
		} catch (Exception e) {
			FontUtil.setFontNormal(view.findViewById(R.id.card_question), cursor.getString(cursor
					.getColumnIndex("question")));
		}

		final int position = cursor.getPosition();
		final String cardNbr = cursor.getString(cursor
				.getColumnIndex("cardNbr"));
		final String cardBoxNbr = cursor.getString(cursor
				.getColumnIndex("cardBoxNbr"));

		String lastPlayedPlayed = cursor.getString(cursor
				.getColumnIndex("lastPlannedPlayed"));

		int lastPlayedTimestamp = cursor.getInt(cursor
				.getColumnIndex("lastPlannedPlayedTs"));

		// The colour for count -1 is used only when lastPlannedPlayed is present and its timestamp
		// is 0. A null lastPlannedPlayed falls through to the known count.
		boolean notYetPlayed = false;
		if (lastPlayedPlayed != null) {
			if (lastPlayedTimestamp == 0) {
				notYetPlayed = true;
			}
		}

		int known = cursor.getInt(cursor.getColumnIndex("knownInPlannedRow"));

		// Multiple-choice cards show a fixed label instead of their answer; other cards use the
		// same plain-text fallback as the question.
		if (cursor.getInt(cursor.getColumnIndex("multipleChoice")) == 1) {
			FontUtil.setFontNormal(
					view.findViewById(R.id.card_answer),
					context.getString(R.string.multiple_choice));
		} else {
			try {
				FontUtil.setFontNormal(
						view.findViewById(R.id.card_answer), cursor.getString(
								cursor.getColumnIndex("answerPureText"))
								.replace('\n', ' '));
			} catch (Exception e) {
				FontUtil.setFontNormal(view.findViewById(R.id.card_answer), cursor.getString(cursor
						.getColumnIndex("answer")));
			}
		}

		/*
		map card questions to pager activity to go directly to correct card
		 */

		view.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {

				int listViewPos = listView.getFirstVisiblePosition();

				SharedPreferences editor = context.getSharedPreferences("reprefs", Context.MODE_PRIVATE);
				// Saved under "list_position_" plus the box number in the reprefs file. commit
				// writes synchronously, so the value is stored before the activity starts.
				editor.edit().putInt("list_position_"+cardBoxNbr, listViewPos).commit();

				Timber.d("Saving position "+listViewPos+" for cardbox "+cardBoxNbr);

				Intent intent = new Intent(context,
						CardPagerActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("cardID", cardNbr);
				intent.putExtra("boxID", cardBoxNbr);
				
				context.startActivity(intent);
			}
		});

		// favorite icon is hidden
		view.findViewById(R.id.ic_favorite).setVisibility(View.GONE);

		GradientDrawable shape = new GradientDrawable();

		if (notYetPlayed) {
			shape.setColor(ContextCompat.getColor(
					context, Prefs.getColorForKnownCount(-1)));
		} else {
			shape.setColor(ContextCompat.getColor(context,
					Prefs.getColorForKnownCount(known)));
		}

		shape.setShape(GradientDrawable.OVAL);
		shape.setSize(200, 200);

		// setBackground exists only from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= 16) {
			view.findViewById(R.id.imgIndicatorKnown).setBackground(
					shape);
		} else {
			view.findViewById(R.id.imgIndicatorKnown)
					.setBackgroundDrawable(shape);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		if (searchMode)
			return inflater.inflate(R.layout.list_row_search, parent, false);
		int selectedForLearning = cursor.getInt(cursor
				.getColumnIndex("selectedForLearning"));

		if (selectedForLearning == 0) {
			return inflater
					.inflate(R.layout.list_row_card_inactive, parent, false);
		}

		return inflater.inflate(R.layout.list_row_card, parent, false);
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 covers the normal and search layouts, and type 1 the inactive layout. These must
		// match newView's choice, so a recycled view always has the layout its row needs.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		if (searchMode)
			return 0;
		Cursor cursor = getCursor();
		// Moves the adapter's shared cursor to read the flag for this position.
		cursor.moveToPosition(position);
		return cursor.getInt(cursor.getColumnIndex("selectedForLearning")) == 0 ? 1 : 0;
	}

	public void setListCards(ListView listCards) {
		this.listView = listCards;

	}
}
