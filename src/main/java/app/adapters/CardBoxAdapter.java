/*
 * Binds a list of card boxes to rows that show a title, a card count, a progress pie and a
 * percentage. Each row's actions depend on whether its box is in the active set read from the
 * database. Active rows open the box, start a study setup and offer deactivation by long press.
 * Inactive rows offer activation, and on the profile screen bought boxes open the card set they
 * were copied from. Activation and deactivation go out as authenticated requests, and success
 * reloads or trims the list, then refreshes sync. The active set is read at construction and again
 * on every updateCardBoxes call.
 */
package app.adapters;

import timber.log.Timber;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityCardbox;
import com.belvifen.cards.activity.ActivityListCardsetsOfUni;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.ActivityProfile;
import com.belvifen.cards.activity.ActivityStudyConfig;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.core.ScoreCalculator;
import com.belvifen.cards.fragments.OverviewFragment;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The rows live in cardBoxes rather than in the ArrayAdapter's own storage, so getCount and
 * getView are overridden to read from it.
 */
public class CardBoxAdapter extends ArrayAdapter<CardBox> {
    /**
     * The context in which the items are shown.
     */
    private Context context;
    /**
     * The layout inflater to inflate the cardbox layout.
     */
    private LayoutInflater inflater;
    /**
     * The color to show when the cards in a box are known five times in a row.
     */
    private int colorKnown5Times;
    /**
     * The color to show when the cards in a box are known four times in a row.
     */
    private int colorKnown4Times;
    /**
     * The color to show when the cards in a box are known three times in a row.
     */
    private int colorKnown3Times;
    /**
     * The color to show when the cards in a box are known two times in a row.
     */
    private int colorKnown2Times;
    /**
     * The color to show when the cards in a box are known once in a row.
     */
    private int colorKnown1Times;
    /**
     * The color to show when the cards in a box are not known in a row.
     */
    private int colorKnown0Times;
    /**
     * The color to show when the cards in a box are not played.
     */
    private int colorNotPlayed;
    /**
     * The list of cardboxes to show.
     */
    private ArrayList<CardBox> cardBoxes = new ArrayList<CardBox>();
    /**
     * The list of active cardboxes.
     */
    private ArrayList<CardBox> activeCardBoxes = new ArrayList<CardBox>();
    /**
     * The listener of cardboxes which may be interested in our actions.
     */
    private OverviewFragment listener;
    /**
     * If the cardboxes shown are profile cardboxes, the flag is true.
     */
    private boolean isProfileView = false;

    /**
     * Put the result of this construtor in your list view via setAdapter().
     *
     * @param context  the application context
     * @param cardBoxes a list with cardboxes
     */
    public CardBoxAdapter(final Context context, final ArrayList<CardBox> cardBoxes) {
        // The superclass gets no items, so every row count and row comes from cardBoxes.
        super(context, R.layout.fragment_cardbox);
        this.context = context;
        
        // The list is kept by reference, so removals in deactivateCardBox also change the caller's
        // list object.
        this.cardBoxes = cardBoxes;
        
        inflater = LayoutInflater.from(context);
        // Colors are resolved once here, so each graph drawn later reuses them instead of looking
        // them up per row.
        colorKnown5Times = ContextCompat.getColor(context, R.color.known5times);
        colorKnown4Times = ContextCompat.getColor(context, R.color.known4times);
        colorKnown3Times = ContextCompat.getColor(context, R.color.known3times);
        colorKnown2Times = ContextCompat.getColor(context, R.color.known2times);
        colorKnown1Times = ContextCompat.getColor(context, R.color.known1times);
        colorKnown0Times = ContextCompat.getColor(context, R.color.known0times);
        colorNotPlayed = ContextCompat.getColor(context, R.color.notplayed);
        // This snapshot drives isCardBoxActive and stays as it is until updateCardBoxes reloads
        // it.
        activeCardBoxes = CardDatabase.getInstance(context).getAllBoxes(false);
        // Only the profile activity switches inactive rows to the join or shop wording.
        if (context instanceof ActivityProfile) {
            isProfileView = true;
        }
    }

    /**
     * Activates a cardbox and refreshes the cardbox view in case of success.
     *
     * @param cardBoxNbr the number of the cardbox to activate
     */
    final void activateCardBox(final String cardBoxNbr) {
        // The box number is appended directly to the activation URL, and the request is sent
        // through the image loader's authenticated queue below.
        AuthenticatedStringRequest activateRequest = new AuthenticatedStringRequest(getContext(),
                AppPrefs.activateBoxUrl + cardBoxNbr, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Gson gson = new Gson();
                // The response must be a JSON object with a boolean success and a string message,
                // because get() returns null for a missing key and the next call would throw.
                JsonObject json = gson.fromJson(response, JsonObject.class);
                boolean success = json.get("success").getAsBoolean();
                String message = json.get("message").getAsString();

                if (success) {
                    // Without a registered fragment the list is not reloaded, though sync still
                    // refreshes and the toast still shows.
                    if (listener != null) {
                        listener.loadCardBoxesOfFolder(listener.getFolderKey());
                    }

                    CardSyncManager.getInstance().refreshSync(getContext());
                }

                // The server's message is shown whether or not activation succeeded.
                HtmlUtils.showToast(message, getContext());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // errors are ignored
            }
        });
        
        ImageLoader.getInstance(getContext()).addAuthenticatedRequest(activateRequest);
    }

    /**
     * Deactivates a cardbox and refreshes the cardbox view in case of success.
     *
     * @param cardBoxNbr the number of the cardbox to deactivate
     */
    final void deactivateCardBox(final String cardBoxNbr) {
        // The box is removed by its number, since the list may have changed since the row was bound.
        AuthenticatedStringRequest deactivateRequest = new AuthenticatedStringRequest(getContext(),
                AppPrefs.deactivateBoxUrl + cardBoxNbr, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                Gson gson = new Gson();
                JsonObject json = gson.fromJson(response, JsonObject.class);
                boolean success = json.get("success").getAsBoolean();

                if (success) {
                    HtmlUtils.showToast(getContext().getString(R.string.deactivatingCardboxSucceeded), getContext());
                    // Only the first row with a matching number is removed. If none matches, the
                    // list stays as is but is still re-bound.
                    for (int i = 0; i < cardBoxes.size(); i++) {
                        if (cardBoxes.get(i).cardBoxNbr.equals(cardBoxNbr)) {
                            cardBoxes.remove(i);
                            break;
                        }
                    }

                    // Passing the same list back re-reads the active set from the database and
                    // redraws the rows.
                    updateCardBoxes(cardBoxes);

                    CardSyncManager.getInstance().refreshSync(getContext());
                } else {
                    HtmlUtils.showToast(getContext().getString(R.string.deactivatingCardboxFailed), getContext());
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error gives the same failure toast as an unsuccessful
                // response.
                HtmlUtils.showToast(getContext().getString(R.string.deactivatingCardboxFailed), getContext());
            }
        });
        
        ImageLoader.getInstance(getContext()).addAuthenticatedRequest(deactivateRequest);
    }

    /**
     * Draws the progress graph of the given cardbox.
     *
     * @param graph the graph object to insert the data in
     * @param context the activity context to use for resource access
     * @param cardBox the CardBox
     */
    private void drawProgressGraph(final PieGraph graph, final Context context, final CardBox cardBox) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The ring is 14 density-independent pixels thick. At density 2.0 that is 28 physical
        // pixels.
        int thickness = (int) (14 * dm.density);
        graph.setThickness(thickness);

        // Slices are built in doInBackground off the UI thread and installed on the UI thread in
        // onPostExecute.
        new AsyncTask() {
            private float fiveValue;
            private float fourValue;
            private float threeValue;
            private float twoValue;
            private float oneValue;
            private float zeroValue;
            private float notLearnedValue;
            ArrayList<PieSlice> slices;

            @Override
            protected void onPostExecute(Object result) {
                // Old slices are cleared first, so a recycled row's graph does not keep the
                // previous box's segments.
                graph.removeSlices();
                graph.setSlices(slices);
                graph.postInvalidate();
                super.onPostExecute(result);
            }

            @Override
            protected Object doInBackground(Object... arg0) {
                this.fiveValue = cardBox.stepFive;
                this.fourValue = cardBox.stepFour;
                this.threeValue = cardBox.stepThree;
                this.twoValue = cardBox.stepTwo;
                this.oneValue = cardBox.stepOne;
                this.zeroValue = cardBox.stepZero;
                this.notLearnedValue = cardBox.stepNotLearned;

                // With no cards in any step the pie would be empty, so a not-played slice of value
                // 1 fills the whole ring. For example, all seven counts at 0 give one full
                // not-played circle.
                if (this.fiveValue + this.fourValue + this.threeValue + this.twoValue + this.oneValue + this.zeroValue + this.notLearnedValue == 0) {
                    this.notLearnedValue = 1;
                }

                this.slices = new ArrayList();

                PieSlice slice = new PieSlice();
                slice.setColor(colorKnown5Times);
                slice.setValue(this.fiveValue);

                // Steps with a value of zero are left out, and slices are added in order from
                // known five times down to not played. For example, counts 3,0,0,0,0,1,6 for five
                // through not learned give three slices.
                if (slice.getValue() > 0) {
                    this.slices.add(slice);
                }

                PieSlice sliceFour = new PieSlice();
                sliceFour.setColor(colorKnown4Times);
                sliceFour.setValue(this.fourValue);

                if (sliceFour.getValue() > 0) {
                    this.slices.add(sliceFour);
                }

                PieSlice sliceThree = new PieSlice();
                sliceThree.setColor(colorKnown3Times);
                sliceThree.setValue(this.threeValue);

                if (sliceThree.getValue() > 0) {
                    this.slices.add(sliceThree);
                }

                PieSlice sliceTwo = new PieSlice();
                sliceTwo.setColor(colorKnown2Times);
                sliceTwo.setValue(this.twoValue);

                if (sliceTwo.getValue() > 0) {
                    this.slices.add(sliceTwo);
                }

                PieSlice sliceOne = new PieSlice();
                sliceOne.setColor(colorKnown1Times);
                sliceOne.setValue(this.oneValue);

                if (sliceOne.getValue() > 0) {
                    this.slices.add(sliceOne);
                }

                PieSlice sliceZero = new PieSlice();
                sliceZero.setColor(colorKnown0Times);
                sliceZero.setValue(this.zeroValue);

                if (sliceZero.getValue() > 0) {
                    this.slices.add(sliceZero);
                }


                PieSlice sliceNotLearned = new PieSlice();
                sliceNotLearned.setColor(colorNotPlayed);
                sliceNotLearned.setValue(this.notLearnedValue);

                if (sliceNotLearned.getValue() > 0) {
                    this.slices.add(sliceNotLearned);
                }

                return null;
            }
        }.execute();
    }

    /**
     * Matches on box number, so a row counts as active when any stored active box has the same
     * number, whatever the object identity.
     */
    private boolean isCardBoxActive(CardBox box) {
        Timber.d("***** Checking if box " + box.cardBoxNbr + " is active.");

        for (CardBox activeBox : activeCardBoxes) {
            if (activeBox.cardBoxNbr.equals(box.cardBoxNbr)) {
                Timber.d("***** Is Cardbox " + activeBox.cardBoxNbr + " equal to " + box.cardBoxNbr + "?");
                return true;
            }
        }

        return false;
    }
    /**
     * Builds the view of a cardbox item.
     *
     * @param position the position of the cardbox item
     *
     * @return the view of the cardbox item
     */
    private View buildCardBoxView(int position, View convertView, ViewGroup parent) {
        Timber.d("Getting the view for BoxesAdapter!");
        // Rows are recycled, so each branch below sets again the listeners, icon, button text and
        // exam button visibility it relies on.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fragment_cardbox, null, false);
        }

        final CardBox cardBox = cardBoxes.get(position);
        final String cardBoxNbr = cardBox.cardBoxNbr;

        // In the university card-set listing, every row only shows a membership notice, and none
        // of the other branch setup runs.
        if (context instanceof ActivityListCardsetsOfUni) {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    DialogUtils.showDialog(context, "Du kannst für Deine Uni lernen, sobald Du Mitglied im Lernclub Nordstern bist.");
                }
            });
        } else if (!isCardBoxActive(cardBox)) {
            // Clearing the long-click listener stops a recycled row that held an active box from
            // still offering deactivation.
            convertView.setOnClickListener(new ActivateClickListener(this, cardBoxNbr));
            convertView.setOnLongClickListener(null);

            TextView repeatIcon = (TextView) convertView.findViewById(R.id.fragment_cardbox_repeat);
            repeatIcon.setText(getContext().getString(R.string.icon_download_alt));

            TextView btnText;

            // On the profile screen, a bought box shows a cart icon and a shop label, and an
            // unbought one offers joining. Everywhere else the label is plain activation.
            if (isProfileView) {
                if (cardBox.bought) {
                    repeatIcon.setText(getContext().getString(R.string.icon_shopping_cart));
                    btnText = (TextView) convertView.findViewById(R.id.fragment_cardbox_btn_text);
                    btnText.setText(getContext().getString(R.string.viewInShop));
                } else {
                    btnText = (TextView) convertView.findViewById(R.id.fragment_cardbox_btn_text);
                    btnText.setText(getContext().getString(R.string.cardboxJoin));
                }
            } else {
                btnText = (TextView) convertView.findViewById(R.id.fragment_cardbox_btn_text);
                btnText.setText(getContext().getString(R.string.cardboxActivate));
            }

            View examBtn = convertView.findViewById(R.id.fragment_cardbox_exam_btn);
            examBtn.setVisibility(View.GONE);

            // A bought box in the profile starts the main activity with the card set it was copied
            // from, instead of activating.
            if (isProfileView && cardBox.bought) {
                final Context ctx = convertView.getContext();
                convertView.findViewById(R.id.fragment_cardbox_repeat_btn).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent browse = new Intent(ctx, ActivityMain.class);
                        browse.putExtra("gotoCardset", cardBox.directCopyOf);
                        ctx.startActivity(browse);
                    }
                });
            } else {
                // Otherwise the button activates the box directly, without the confirmation dialog
                // that a tap on the row shows.
                View repeatBtn = convertView.findViewById(R.id.fragment_cardbox_repeat_btn);
                repeatBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        activateCardBox(cardBoxNbr);
                    }
                });
            }
        } else {
            // For an active box, a tap on the row opens it and the button opens study
            // configuration. Both intents carry the box number under cardBox.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent browse = new Intent(getContext(), ActivityCardbox.class);
                    browse.putExtra("cardBox", cardBoxNbr);
                    getContext().startActivity(browse);
                }

            });

            // A long press asks for confirmation before deactivating the box number captured here.
            convertView.setOnLongClickListener(new DeactivateLongClickListener(this, cardBoxNbr));

            TextView repeatIcon = (TextView) convertView.findViewById(R.id.fragment_cardbox_repeat);
            repeatIcon.setText(getContext().getString(R.string.icon_retweet));

            TextView btnText = (TextView) convertView.findViewById(R.id.fragment_cardbox_btn_text);
            btnText.setText(getContext().getString(R.string.learnplan_learn));

            // Brings back the exam button that the inactive branch hides on recycled rows.
            convertView.findViewById(R.id.fragment_cardbox_exam_btn).setVisibility(View.VISIBLE);

            View repeatBtn = convertView.findViewById(R.id.fragment_cardbox_repeat_btn);
            repeatBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent browse = new Intent(getContext(), ActivityStudyConfig.class);
                    browse.putExtra("cardBox", cardBoxNbr);
                    getContext().startActivity(browse);
                }
            });
        }

        TypefaceHelper.setHtml(convertView.findViewById(R.id.fragment_cardbox_title), cardBox.cardBoxName);

        View descriptionView = convertView.findViewById(R.id.fragment_cardbox_desc);
        // The description is hidden for every row, whichever branch ran.
        descriptionView.setVisibility(View.GONE);

        TypefaceHelper.setIconFont(convertView.findViewById(R.id.fragment_cardbox_repeat));
        TypefaceHelper.setIconFont(convertView.findViewById(R.id.fragment_cardbox_exam));

        int numCards = cardBox.numOfCards;
        // Concatenating with an empty string turns the int count into text, so 42 becomes "42".
        TypefaceHelper.setHtml(convertView.findViewById(R.id.fragment_cardbox_cards_count), "" + numCards);
        TypefaceHelper.setIconFont(convertView.findViewById(R.id.fragment_cardbox_cards_count_icon));

        // The graph fills asynchronously, so the row is returned before its slices appear.
        drawProgressGraph((PieGraph) convertView.findViewById(R.id.graph), getContext(), cardBox);
        showProgressPercent((TextView) convertView.findViewById(R.id.txtTotalProgressCount), cardBox);
        return convertView;
    }

    private void showProgressPercent(TextView txtEl, CardBox cardBox) {
        // Only steps one to five and the card count are passed to the score calculation. The zero
        // and not-learned steps are not.
        double score = ScoreCalculator.computePercentage(cardBox.stepFive, cardBox.stepFour, cardBox.stepThree, cardBox.stepTwo, cardBox.stepOne, cardBox.numOfCards);
        // The pattern "#" prints no decimals, so 66.7 becomes "67". Zero, negative or NaN scores
        // print "0".
        DecimalFormat df = new DecimalFormat("#");
        String txt = score > 0 ? df.format(score) : "0";

        TypefaceHelper.setHtml(txtEl, txt + "%");
    }

    @Override
    public int getCount() {
        // Counts the adapter's own list, since the superclass was given no items.
        return cardBoxes.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildCardBoxView(position, convertView, parent);
    }

    /**
     * Updates the shown cardboxes.
     *
     * @param cards the list containing all cardboxes to show
     */
    public void updateCardBoxes(ArrayList<CardBox> cards) {
        // The new list replaces the old one, and the active set is reloaded before the views
        // redraw, so each row's branch reflects the database at that moment.
        cardBoxes = cards;
        activeCardBoxes = CardDatabase.getInstance(context).getAllBoxes(false);
        notifyDataSetChanged();
    }

    /**
     * Sets the listener to this cardbox object.
     *
     * @param listener the listener
     */
    public void setListener(OverviewFragment listener) {
        // The fragment is used only after a successful activation, to reload its current folder.
        this.listener = listener;
    }

}
