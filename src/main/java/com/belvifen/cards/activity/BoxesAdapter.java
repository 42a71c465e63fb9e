/*
 * Shows each card box as a list row whose look and actions depend on whether the box's number
 * appears in the active-box list read from DBHelper. The constructor and
 * notifyDataSetChanged(ArrayList) load that list, and buildRow checks each row against it. Row
 * taps, long presses and dialogs send activation or deactivation requests through RequestManager,
 * and a successful reply starts a sync and refreshes either the overview fragment or this adapter.
 * Each row also shows a progress percentage and a pie chart that a background task builds from the
 * box's per-step card counts.
 */
package com.belvifen.cards.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.echo.holographlibrary.PieGraph;
import com.echo.holographlibrary.PieSlice;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belvifen.cards.R;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.fragments.FragmentOverview;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.sync.SyncManager;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.TXTUtil;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

import timber.log.Timber;

public class BoxesAdapter extends ArrayAdapter<CardBox> {

    /**
     * The rows are drawn from this list. The constructor and notifyDataSetChanged(ArrayList) store
     * the caller's list itself, so when deactivateBox removes a box, that caller's list changes
     * too.
     */
    private ArrayList<CardBox> boxes = new ArrayList<CardBox>();
    /**
     * A row counts as active when its cardBoxNbr matches an entry here. It is reloaded only in the
     * constructor and notifyDataSetChanged(ArrayList), so the plain notifyDataSetChanged() keeps
     * the old set.
     */
    private ArrayList<CardBox> activeBoxes = new ArrayList<CardBox>();

    private LayoutInflater inflater;
    private Context context;
    private int colorKnown5Times;
    private int colorKnown4Times;
    private int colorKnown3Times;
    private int colorKnown2Times;
    private int colorKnown1Times;
    private int colorKnown0Times;
    private int colorNotPlayed;
    /**
     * True when the adapter was created with an ActivityProfile context; it changes the labels and
     * the button action of inactive rows.
     */
    private boolean profileMode = false;

    /**
     * Optional; when set, a successful activation asks it to reload the inactive boxes for its
     * folder key.
     */
    private FragmentOverview fragmentOverview;



    public BoxesAdapter(Context context, ArrayList<CardBox> boxes) {
        // The resource-only super constructor leaves ArrayAdapter's own item list empty, so
        // getCount and buildRow read the boxes field instead.
        super(context, R.layout.fragment_cardbox);
        this.context = context;
        this.boxes = boxes;
        this.inflater = LayoutInflater.from(context);

        // The slice colours are resolved once here, so every pie task reuses the same ints instead
        // of reading resources for each row.
        colorKnown5Times = ContextCompat.getColor(context, R.color.known5times);
        colorKnown4Times = ContextCompat.getColor(context, R.color.known4times);
        colorKnown3Times = ContextCompat.getColor(context, R.color.known3times);
        colorKnown2Times = ContextCompat.getColor(context, R.color.known2times);
        colorKnown1Times = ContextCompat.getColor(context, R.color.known1times);
        colorKnown0Times = ContextCompat.getColor(context, R.color.known0times);
        colorNotPlayed = ContextCompat.getColor(context, R.color.notplayed);

        activeBoxes = DBHelper.getInstance(context).getAllBoxes(false);
        profileMode = context instanceof ActivityProfile;

    }

    @Override
    public int getCount() {
        return boxes.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildRow(position, convertView, parent);
    }

    /**
     * Swaps the row list and re-reads the active boxes before redrawing, so every row is
     * classified against the current database state.
     */
    public void notifyDataSetChanged(ArrayList<CardBox> boxes) {
        this.boxes = boxes;
        activeBoxes = DBHelper.getInstance(context).getAllBoxes(false);
        notifyDataSetChanged();
    }

    public void setFragmentOverview(FragmentOverview fragmentOverview) {
        this.fragmentOverview = fragmentOverview;
    }

    /**
     * A linear scan that matches by cardBoxNbr with equals, so two CardBox objects with the same
     * number count as the same box. Every entry in activeBoxes needs a non-null cardBoxNbr.
     */
    private boolean isBoxActive(CardBox cardboxOfList) {

        Timber.d("***** Checking if box "+cardboxOfList.cardBoxNbr+" is active.");

        for (CardBox activeBox : activeBoxes) {
            if (activeBox.cardBoxNbr.equals(cardboxOfList.cardBoxNbr)) {
                Timber.d("***** Is Cardbox "+activeBox.cardBoxNbr+" equal to " + cardboxOfList.cardBoxNbr +"?");
                return true;
            }
        }
        return false;

    }

    private void activateBox(final String cardBoxNbr) {
        // Sends a GET to the activation URL with the box number appended. The reply is read as a
        // JSON object with a boolean success and a string message. The message is toasted in both
        // cases, but only a success refreshes the overview fragment's inactive list and starts a
        // sync.
        BelvifenGetRequest request = new BelvifenGetRequest(getContext(), Prefs.URL_ACTIVATE_CARDBOX+cardBoxNbr, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {
                Gson gson = new Gson();

                JsonObject result = gson.fromJson(response, JsonObject.class);

                boolean success = result.get("success").getAsBoolean();
                String message = result.get("message").getAsString();
                if (success) {
                    if (fragmentOverview!=null)
                        fragmentOverview.getInactiveCardboxes(fragmentOverview.getFolderKey());
                    SyncManager.instance().initiateSync(getContext());
                }
                TXTUtil.belvifenToast(message, getContext());

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }

        });

        RequestManager.getInstance(getContext()).makeRequest(request);

    }

    /**
     * The box is removed from the list by its number; position is not used for that.
     */
    private void deactivateBox(final String cardBoxNbr, final int position) {
        // Unlike activation, the toasts here come from fixed string resources, and a network error
        // also shows the failure text.
        BelvifenGetRequest request = new BelvifenGetRequest(getContext(), Prefs.URL_DEACTIVATE_CARDBOX+cardBoxNbr, new Response.Listener<String>() {


            @Override
            public void onResponse(String response) {

                Gson gson = new Gson();

                JsonObject result = gson.fromJson(response, JsonObject.class);

                boolean success = result.get("success").getAsBoolean();
                if (success) {
                    TXTUtil.belvifenToast(getContext().getString(R.string.deactivatingCardboxSucceeded), getContext());
                    // The box is looked up by its number, so a box that is no longer listed is
                    // ignored and the list is still redrawn and the sync still starts.
                    try {
                        // Only the first entry with a matching number is removed. The break ends
                        // the scan right after the removal, so the loop never reads an index that
                        // the removal has shifted.
                        for (int i = 0; i < boxes.size(); i++) {
                            if (cardBoxNbr.equals(boxes.get(i).cardBoxNbr)) {
                                boxes.remove(i);
                                break;
                            }
                        }
                    } catch (IndexOutOfBoundsException e) {
                        // do nothing
                    }
                    // Uses the list overload, so activeBoxes is re-read as well as the rows being
                    // redrawn.
                    notifyDataSetChanged(boxes);
                    SyncManager.instance().initiateSync(getContext());
                } else {
                    TXTUtil.belvifenToast(getContext().getString(R.string.deactivatingCardboxFailed), getContext());
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                TXTUtil.belvifenToast(getContext().getString(R.string.deactivatingCardboxFailed), getContext());
            }

        });

        RequestManager.getInstance(getContext()).makeRequest(request);
    }

    /**
     * ListView hands back recycled views, so each branch resets every listener, label and
     * exam-button visibility that the other branch sets. For example, the inactive branch clears
     * the long-click listener and hides the exam button that an active row may have left on a
     * reused view.
     */
    private View buildRow(final int position, View convertView, ViewGroup parent) {

        View cardboxView;

        Timber.d("Getting the view for BoxesAdapter!");

        if (convertView==null) {
            cardboxView = inflater.inflate(R.layout.fragment_cardbox, null, false);
        } else {
            cardboxView = convertView;
        }

        // These are captured in final locals for the anonymous listeners below. Each rebind of the
        // view replaces those listeners, so they always refer to the box last bound to it.
        final CardBox currBox = boxes.get(position);
        final String cardBoxNbr = currBox.cardBoxNbr;

        // set actions
        if (!isBoxActive(currBox)) {
            // Tapping an inactive row asks for confirmation and activates the box only on a yes.
            cardboxView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    DialogUtils.showYesNoDialog(getContext(), getContext().getString(R.string.inactiveBox), getContext().getString(R.string.activateCardboxQuestion), getContext().getString(R.string.yes), getContext().getString(R.string.no), new PositiveNegativeListener() {

                        @Override
                        public void itsDone(boolean positive) {

                            if (positive)
                                activateBox(cardBoxNbr);

                        }
                    });

                }

            });

            // set icon
            ((TextView)cardboxView.findViewById(R.id.fragment_cardbox_repeat)).setText(getContext().getString(R.string.icon_download_alt));
            // In profile mode a bought box shows the shopping-cart icon and the shop label, and an
            // unbought box shows the join label; outside profile mode the label reads activate.
            if (profileMode) {
                if (currBox.bought) {
                    ((TextView)cardboxView.findViewById(R.id.fragment_cardbox_repeat)).setText(getContext().getString(R.string.icon_shopping_cart));
                    ((TextView)cardboxView.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.viewInShop));
                } else {
                    ((TextView)cardboxView.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.cardboxJoin));
                }
            } else {
                ((TextView)cardboxView.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.cardboxActivate));
            }
            cardboxView.findViewById(R.id.fragment_cardbox_exam_btn).setVisibility(View.GONE);
            cardboxView.setOnLongClickListener(null);

        // This is still inside the inactive branch. The button either opens ActivityMain with
        // gotoCardset set to directCopyOf, or activates the box at once without the confirmation
        // that the row tap shows.
        if (profileMode && currBox.bought) {
            final Context viewContext = cardboxView.getContext();
            cardboxView.findViewById(R.id.fragment_cardbox_repeat_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(viewContext, ActivityMain.class);
                    intent.putExtra("gotoCardset", currBox.directCopyOf);
                    viewContext.startActivity(intent);
                }
            });
        } else {
            cardboxView.findViewById(R.id.fragment_cardbox_repeat_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    activateBox(cardBoxNbr);
                }

            });
        }
        } else {

        // For active rows a tap opens ActivityCardbox for this box, a long press offers
        // deactivation, and the button opens ActivityStudyConfig.
        cardboxView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ActivityCardbox.class);
				intent.putExtra("cardBox", cardBoxNbr);
				getContext().startActivity(intent);
			}

		});

        cardboxView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                DialogUtils.showYesNoDialog(getContext(), getContext().getString(R.string.activeBox), getContext().getString(R.string.deactivateCardboxQuestion), getContext().getString(R.string.yes), getContext().getString(R.string.no), new PositiveNegativeListener() {

                    @Override
                    public void itsDone(boolean positive) {

                        if (positive) {
                            TXTUtil.belvifenToast(getContext().getString(R.string.deactivatingCardbox), getContext());
                            deactivateBox(cardBoxNbr, position);
                        }
                    }

                });


                // Returning true consumes the long press, so the row's click listener does not run
                // on release.
                return true;
            }
        });

        // set icon
        ((TextView)cardboxView.findViewById(R.id.fragment_cardbox_repeat)).setText(getContext().getString(R.string.icon_retweet));
        ((TextView)cardboxView.findViewById(R.id.fragment_cardbox_btn_text)).setText(getContext().getString(R.string.learnplan_learn));
        // Shown again because an inactive row recycled into this view would have left it hidden.
        cardboxView.findViewById(R.id.fragment_cardbox_exam_btn).setVisibility(View.VISIBLE);

        cardboxView.findViewById(R.id.fragment_cardbox_repeat_btn).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getContext(), ActivityStudyConfig.class);
                        intent.putExtra("cardBox", cardBoxNbr);
						getContext().startActivity(intent);
					}
				});

        }

        // From here on the steps apply to both active and inactive rows.
        FontUtil.setFontNormal(cardboxView.findViewById(R.id.fragment_cardbox_title), currBox.cardBoxName);
        cardboxView.findViewById(R.id.fragment_cardbox_desc).setVisibility(View.GONE);
        FontUtil.setFontIcon(cardboxView.findViewById(R.id.fragment_cardbox_repeat));
        FontUtil.setFontIcon(cardboxView.findViewById(R.id.fragment_cardbox_exam));

        int numOfCards = currBox.numOfCards;
        FontUtil.setFontNormal(cardboxView.findViewById(R.id.fragment_cardbox_cards_count), ""+ numOfCards);
        FontUtil.setFontIcon(cardboxView.findViewById(R.id.fragment_cardbox_cards_count_icon));

        PieGraph pieChart = (PieGraph) cardboxView.findViewById(R.id.graph);
        // The chart is filled asynchronously, so this view is returned before its slices are set.
        updatePieChart(pieChart, getContext(), currBox);

        setProgressText((TextView) cardboxView.findViewById(R.id.txtTotalProgressCount), currBox);

        return cardboxView;

    }

    /**
     * Weights each card by its step, so a box with every card at step five shows 100. Example: 3
     * cards, one at step one and the rest elsewhere: 1 / 15 × 100 ≈ 6.67, which the "#" pattern
     * prints as 7. With numOfCards 0 and all step counts 0, 0/0 gives NaN, which fails the > 0
     * test and prints "0".
     */
    private void setProgressText(TextView view, CardBox cardbox) {
        double percentage = (cardbox.stepOne * 1.0 + cardbox.stepTwo * 2.0
                + cardbox.stepThree * 3.0 + cardbox.stepFour * 4.0 + cardbox.stepFive* 5.0)
                / (cardbox.numOfCards*5.0) * 100;

        DecimalFormat df = new DecimalFormat("#");
        String strPercentage = "";
        if (percentage > 0) {
            strPercentage = df.format(percentage);
        } else {
            strPercentage = "0";
        }
        FontUtil.setFontNormal(view, strPercentage + "%");
    }

    private void updatePieChart(final PieGraph pieGraph, final Context context, final CardBox cardBox) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts 14 density-independent pixels to pixels; at density 2.0 the thickness is 28 px.
        int thickness = (int) (14 * scale);
        pieGraph.setThickness(thickness);

        // doInBackground builds the slice list, and onPostExecute applies it on the UI thread. The
        // task's own fields carry the counts from one step to the next.
        AsyncTask task = new AsyncTask() {

            private float fiveValue;
            private float fourValue;
            private float threeValue;
            private float twoValue;
            private float oneValue;
            private float zeroValue;
            private float notLearnedValue;

            ArrayList<PieSlice> slices;

            @Override
            protected void onPostExecute(Object o) {
                pieGraph.removeSlices();
                pieGraph.setSlices(slices);
                pieGraph.postInvalidate();
                super.onPostExecute(o);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                fiveValue = cardBox.stepFive;
                fourValue = cardBox.stepFour;
                threeValue = cardBox.stepThree;
                twoValue = cardBox.stepTwo;
                oneValue = cardBox.stepOne;
                zeroValue = cardBox.stepZero;
                notLearnedValue = cardBox.stepNotLearned;

                // An empty box would produce no slices, so one not-learned unit is used to draw a
                // single not-played slice over the whole chart.
                if (fiveValue + fourValue + threeValue + twoValue + oneValue + zeroValue + notLearnedValue == 0)
                    notLearnedValue = 1;


                slices = new ArrayList<PieSlice>();

                // Slices are added in a fixed order from step five down to not played, and any
                // slice with value zero is left out of the list.
                PieSlice recentlyKnown5 = new PieSlice();
                recentlyKnown5.setColor(colorKnown5Times);
                recentlyKnown5.setValue(fiveValue);
                if (recentlyKnown5.getValue() > 0) {
                    slices.add(recentlyKnown5);
                }

                PieSlice recentlyKnown4 = new PieSlice();
                recentlyKnown4.setColor(colorKnown4Times);
                recentlyKnown4.setValue(fourValue);
                if (recentlyKnown4.getValue() > 0) {
                    slices.add(recentlyKnown4);
                }

                PieSlice recentlyKnown3 = new PieSlice();
                recentlyKnown3.setColor(colorKnown3Times);
                recentlyKnown3.setValue(threeValue);
                if (recentlyKnown3.getValue() > 0) {
                    slices.add(recentlyKnown3);
                }

                PieSlice recentlyKnown2 = new PieSlice();
                recentlyKnown2.setColor(colorKnown2Times);
                recentlyKnown2.setValue(twoValue);
                if (recentlyKnown2.getValue() > 0) {
                    slices.add(recentlyKnown2);
                }

                PieSlice recentlyKnown1 = new PieSlice();
                recentlyKnown1.setColor(colorKnown1Times);
                recentlyKnown1.setValue(oneValue);
                if (recentlyKnown1.getValue() > 0) {
                    slices.add(recentlyKnown1);
                }

                PieSlice recentlyKnown0 = new PieSlice();
                recentlyKnown0.setColor(colorKnown0Times);
                recentlyKnown0.setValue(zeroValue);
                if (recentlyKnown0.getValue() > 0) {
                    slices.add(recentlyKnown0);
                }

                PieSlice notPlayed = new PieSlice();
                notPlayed.setColor(colorNotPlayed);
                notPlayed.setValue(notLearnedValue);
                if (notPlayed.getValue() > 0) {
                    slices.add(notPlayed);
                }

                return null;
            }
        };
        task.execute();
    }

}
