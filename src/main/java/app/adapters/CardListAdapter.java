/*
 * Renders cards as list rows with question and answer text and a background that marks whether the
 * card is selected for learning. A round indicator on each row takes its color from how often the
 * card was known in a row. Each row caches its child views in a holder stored as the view's tag,
 * so recycled rows skip the lookups. Tapping a row saves the list's scroll position for that box
 * in preferences. It then opens the card pager with the tapped position, order, filter, optional
 * category and the card and box numbers. Order, filter, category and list view come from setters,
 * and a missing order or filter falls back to a default on first click.
 */
package app.adapters;

import timber.log.Timber;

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

import androidx.core.content.ContextCompat;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.util.TypefaceHelper;

public class CardListAdapter extends ArrayAdapter<Card> {

    private ListView listView;

    private CardBoxOrder cardBoxOrder;

    private Category category;

    private CardBoxFilter cardBoxFilter;

    public void setCategory(Category category) {
        this.category = category;
    }

    /**
     * Holds a row's child views, found once when the row is inflated and reused through the view's
     * tag.
     */
    private static class ViewHolder {
        TextView questionView;
        TextView answerView;
        TextView favoriteView;
        ImageView indicatorView;

        LinearLayout rowLayout;

        LinearLayout borderLayout;
    }

    public CardListAdapter(Context context, Card[] cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Card card = getItem(position);

        ViewHolder viewHolder;

        // A fresh row is inflated and its views are looked up once; a recycled row gets its holder
        // back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_row_card, parent, false);

            viewHolder.questionView = (TextView) convertView.findViewById(R.id.card_question);
            viewHolder.answerView = (TextView) convertView.findViewById(R.id.card_answer);
            viewHolder.favoriteView = (TextView) convertView.findViewById(R.id.ic_favorite);
            viewHolder.indicatorView = (ImageView) convertView.findViewById(R.id.imgIndicatorKnown);
            viewHolder.rowLayout = (LinearLayout) convertView.findViewById(R.id.list_row_card_layout);
            viewHolder.borderLayout = (LinearLayout) convertView.findViewById(R.id.list_row_card_layout_border);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Unselected cards get the lighter background and the dark shadow border, and selected
        // ones get white with the regular border. Both cases are set every time because rows are
        // recycled.
        if (!card.selectedForLearning) {
            viewHolder.questionView.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_background_even_lighter));
            viewHolder.rowLayout.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_background_even_lighter));
            viewHolder.borderLayout.setBackgroundResource(R.drawable.border_shadow_dark);
        } else {
            viewHolder.questionView.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_white));
            viewHolder.rowLayout.setBackgroundColor(getContext().getResources().getColor(R.color.belvifen_white));
            viewHolder.borderLayout.setBackgroundResource(R.drawable.border_shadow);
        }

        // The plain text is shown on one line by replacing line breaks with spaces. If that
        // throws, for example because the plain text is null, the raw question is shown instead.
        try {
            TypefaceHelper.setHtml(viewHolder.questionView, card.questionPureText.replace('\n', ' '));
        } catch (Exception e) {
            TypefaceHelper.setHtml(viewHolder.questionView, card.question);
        }

        final String cardNbr = card.cardNbr;
        final String cardBoxNbr = card.cardBoxNbr;

        String lastPlannedPlayed = card.lastPlannedPlayed;
        int lastPlannedPlayedTs = card.lastPlannedPlayedTs;
        // A card counts as not played when it has a planned-played value but a zero timestamp. A
        // null value means it is colored by its known-in-a-row count instead.
        boolean isNotPlayed = lastPlannedPlayed != null && lastPlannedPlayedTs == 0;
        int knownInPlannedRow = card.knownInPlannedRow;

        // Multiple-choice cards show a fixed label instead of their answer text.
        if (card.multipleChoice) {
            TypefaceHelper.setHtml(viewHolder.answerView, getContext().getString(R.string.multiple_choice));
        } else {
            try {
                TypefaceHelper.setHtml(viewHolder.answerView, card.answerPureText.replace('\n', ' '));
            } catch (Exception ex) {
                TypefaceHelper.setHtml(viewHolder.answerView, card.answer);
            }
        }


        viewHolder.rowLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without a list view no scroll position is saved, but the pager still opens.
                if (listView != null) {
                    int position = listView.getFirstVisiblePosition();

                    SharedPreferences sp = getContext().getSharedPreferences("reprefs", Context.MODE_PRIVATE);
                    // The key includes the box number, so each box keeps its own position.
                    // commit() writes synchronously, so the value is stored before the pager
                    // starts.
                    sp.edit().putInt("list_position_" + cardBoxNbr, position).commit();
                    Timber.d("Saving position " + position + " for cardbox " + cardBoxNbr);
                }

                Intent intent = new Intent(getContext(), CardPagerActivity.class);
                intent.putExtra("position", position);

                // The defaults are created on the first click and kept in the fields, so later
                // clicks reuse them unless a setter replaces them.
                if (cardBoxOrder == null) {
                    cardBoxOrder = new CardBoxOrder("fixedOrder", getContext());
                }

                if (cardBoxFilter == null) {
                    cardBoxFilter = new CardBoxFilter("all", getContext());
                }

                intent.putExtra("order", cardBoxOrder.getValue());
                intent.putExtra("filter", cardBoxFilter.getValue());

                if (category != null) {
                    intent.putExtra("category", category);
                }

                intent.putExtra("cardID", cardNbr);
                intent.putExtra("boxID", cardBoxNbr);
                getContext().startActivity(intent);
            }
        });

        viewHolder.favoriteView.setVisibility(View.GONE);

        GradientDrawable shape = new GradientDrawable();
        int color;
        if (isNotPlayed) {
            // Not-played cards pass -1 to the color lookup, and all others pass their
            // known-in-a-row count.
            color = AppPrefs.getKnownColorRes(-1);
        } else {
            color = AppPrefs.getKnownColorRes(knownInPlannedRow);
        }

        shape.setColor(ContextCompat.getColor(getContext(), color));
        shape.setShape(GradientDrawable.OVAL);
        shape.setSize(200, 200);
        int sdk = Build.VERSION.SDK_INT;
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            viewHolder.indicatorView.setBackground(shape);
        } else {
            viewHolder.indicatorView.setBackgroundDrawable(shape);
        }

        return convertView;
    }

    public void setFilter(CardBoxFilter cardBoxFilter) {
        this.cardBoxFilter = cardBoxFilter;
    }

    public void setListView(ListView view) {
        listView = view;
    }

    public void setOrder(CardBoxOrder cardBoxOrder) {
        this.cardBoxOrder = cardBoxOrder;
    }
}
