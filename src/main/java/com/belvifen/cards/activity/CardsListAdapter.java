/*
 * Binds an array of cards to list rows showing the question, the answer and a coloured round
 * indicator, and opens CardPagerActivity when a row is tapped. getView fills each row through a
 * cached ViewHolder. It shades the row by whether the card is selected for learning and picks the
 * indicator colour from the card's planned-play history. The order, filter, category and list view
 * given through the setters are read only in the row click handler, where a missing order or
 * filter falls back to a default before going into the Intent.
 */
package com.belvifen.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belvifen.cards.R;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.util.FontUtil;

import timber.log.Timber;

public class CardsListAdapter extends ArrayAdapter<Card> {
    /**
     * Order and filter passed to the pager; if either is still null at click time it is replaced
     * by a default instance, which is kept for later clicks.
     */
    private CardBoxOrder order;
    private CardBoxFilter filter;
    /**
     * List whose first visible position is saved on click; if it was never set, no position is
     * saved.
     */
    private ListView listView;
    private Category category;

    public CardsListAdapter(@NonNull Context context, @NonNull Card[] objects) {
        // Resource id 0 is passed because getView inflates its own row layout rather than using
        // the default one.
        super(context, 0, objects);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        // Width and height in pixels of the oval drawn behind the known indicator.
        int size = 200;
        // Get the data item for this position
        final Card card = getItem(position);
        final ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {
            // If there's no view to re-use, inflate a brand new view for row
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_card, parent, false);
            viewHolder.question = (TextView) convertView.findViewById(R.id.card_question);
            viewHolder.answer = (TextView) convertView.findViewById(R.id.card_answer);
            viewHolder.favorite = (TextView) convertView.findViewById(R.id.ic_favorite);
            viewHolder.knownIndicator = (ImageView) convertView.findViewById(R.id.imgIndicatorKnown);
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.list_row_card_layout);
            viewHolder.border = (LinearLayout) convertView.findViewById(R.id.list_row_card_layout_border);
            // Cache the viewHolder object inside the fresh view
            convertView.setTag(viewHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Cards not selected for learning get the lighter background and the dark shadow border,
        // and selected ones get white and the plain shadow. Both branches set all three views, so
        // a recycled row never keeps the previous card's look.
        if(!card.selectedForLearning){
            viewHolder.question.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_background_even_lighter));
            viewHolder.layout.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_background_even_lighter));
            viewHolder.border.setBackgroundResource(R.drawable.border_shadow_dark);
        } else {
            viewHolder.question.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_white));
            viewHolder.layout.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_white));
            viewHolder.border.setBackgroundResource(R.drawable.border_shadow);
        }

        // Populate the data from the data object via the viewHolder object
        // into the template view.
        try {
            // Newlines are flattened to spaces so the question reads as one line. If the
            // plain-text field cannot be used, for example when it is null and replace throws, the
            // raw question is shown instead.
            FontUtil.setFontNormal(viewHolder.question, card.questionPureText.replace('\n', ' '));
        } catch(Exception e){
            FontUtil.setFontNormal(viewHolder.question, card.question);
        }

        final String cardID = card.cardNbr;
        final String boxID = card.cardBoxNbr;
        final String lastPlayedDate = card.lastPlannedPlayed;
        final int lastPlayedSeconds = card.lastPlannedPlayedTs;

        int notPlayedBefore = 0;
        // A card counts as not played before only when it has a planned date but a zero timestamp.
        // Example: a set date with timestamp 0 gives -1; a set date with timestamp 500 and
        // knownInPlannedRow 3 gives 3; a null date always uses knownInPlannedRow.
        if (lastPlayedDate!=null && lastPlayedSeconds == 0) notPlayedBefore = 1;
        final int colorValue = notPlayedBefore == 1 ? -1 : card.knownInPlannedRow;

        // Multiple-choice cards show a fixed label instead of their answer, and other cards use
        // the same flatten-or-fallback rule as the question.
        if (card.multipleChoice) {
            FontUtil.setFontNormal(viewHolder.answer, getContext().getString(R.string.multiple_choice));
        } else {
            try {
                FontUtil.setFontNormal(viewHolder.answer, card.answerPureText.replace('\n', ' '));
            } catch (Exception e){
                FontUtil.setFontNormal(viewHolder.answer, card.answer);
            }
        }

        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listView!=null) {
                    // This local position is the list's first visible row and is used only for the
                    // saved scroll state. The position extra below is the tapped row's adapter
                    // position, because this variable's scope ends with the if block.
                    int position = listView.getFirstVisiblePosition();
                    SharedPreferences preferences = getContext().getSharedPreferences("reprefs", Context.MODE_PRIVATE);
                    // Stored per card box under a key built from the box id; commit writes
                    // synchronously, so the value is saved before the pager starts.
                    preferences.edit().putInt("list_position_" + boxID, position).commit();

                    Timber.d("Saving position " + position + " for cardbox " + boxID);
                }
                Intent i = new Intent(getContext(), CardPagerActivity.class);
                i.putExtra("position", position);
                if(order == null) order = new CardBoxOrder("fixedOrder", getContext());
                if(filter == null) filter = new CardBoxFilter("all", getContext());
                i.putExtra("order", order.getValue());
                i.putExtra("filter", filter.getValue());
                if(category!=null) i.putExtra("category", category);
                i.putExtra("cardID", cardID);
                i.putExtra("boxID", boxID);
                getContext().startActivity(i);
            }
        });

        // The favourite marker is hidden on every row.
        viewHolder.favorite.setVisibility(View.GONE);

        GradientDrawable shape = new GradientDrawable();
        // Both branches pass the same value as colorValue, which is already -1 for cards not
        // played before.
        if(notPlayedBefore!=0) {
            shape.setColor(ContextCompat.getColor(getContext(), (Prefs.getColorForKnownCount(-1))));
        } else {
            shape.setColor(ContextCompat.getColor(getContext(), (Prefs.getColorForKnownCount(colorValue))));
        }

        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(size, size);
        // setBackground needs API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16)
            viewHolder.knownIndicator.setBackground(shape);
        else
            viewHolder.knownIndicator.setBackgroundDrawable(shape);

        // Return the completed view to render on screen
        return convertView;
    }

    public void setOrder(CardBoxOrder order){
        this.order = order;
    }

    public void setFilter(CardBoxFilter filter) {
        this.filter = filter;
    }

    public void setListCards(ListView listCards) {
        this.listView = listCards;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    // ViewHolder pattern (listview cache)
    private static class ViewHolder {
        TextView question;
        TextView answer;
        LinearLayout layout;
        LinearLayout border;
        TextView favorite;
        ImageView knownIndicator;
    }
}
