/*
 * Lets the user create or edit one flashcard's question, answer, multiple-choice answers,
 * categories and keywords, and writes them to the local card database before requesting a sync.
 * onCreate resolves the card from the intent extras, either loading the stored copy by number or
 * building a new one with defaults, then fills the WebViews and wires handlers that read the card
 * field when they fire. Touching a WebView sends its HTML to ActivityEditHtml with request code 0,
 * and onActivityResult writes the edited HTML back into the card and redraws. Opening categories
 * sends the whole card to ActivityEditCardCategories with code 1, and the returned card replaces
 * it. saveCard replaces the card's multiple-choice, category and keyword rows before requesting a
 * sync, and leaving goes through confirmLeave, which either saves or, in creating mode, deletes
 * the card locally and on the server.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.ViewIdGenerator;
import com.belvifen.cards.util.SyncHelper;
import com.belvifen.cards.util.HtmlUtils;
import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;
import com.tokenautocomplete.FilteredArrayAdapter;
import logging.core.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The card field is the single state that all handlers share; the view fields below are looked up
 * once in onCreate.
 */
public class ActivityEditCard extends BaseCardActivity {

    /**
     * Replaced wholesale by onCreate, which swaps in the database copy, and by the category
     * editor's result; it stays null only if the database lookup fails, in which case the activity
     * finishes.
     */
    private Card card;
    private WebView questionView;
    private WebView answerView;
    private LinearLayout multipleChoiceContainer;
    /**
     * Box passed in the intent; its number goes onto new cards, and its card count decides whether
     * the pro prompt is shown.
     */
    private CardBox cardBox;

    /**
     * The up/home button goes through the same save-or-discard dialog as back; true is returned
     * for every item, so any other menu item is consumed with no action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmLeave();
        }
        return true;
    }

    /**
     * Request code 0 comes from ActivityEditHtml for the question, the answer or one
     * multiple-choice answer, told apart by the CONTEXT extra; code 1 comes from the category
     * editor and carries a whole replacement card. resultCode is not checked in either case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:

                // When no data intent comes back, the card is left unchanged, but the views are
                // still redrawn below.
                if (data != null) {
                    String content = data.getStringExtra("CONTENT");
                    String context = data.getStringExtra("CONTEXT");
                    // Content is converted to its saved form before it is stored on the card, so
                    // the card fields hold saved-form HTML.
                    content = HtmlUtils.prepareHtmlForSaving(content);

                    Logger.logWithTag(ActivityEditCard.class.toString(), "We got the following content from EditHtml: "+content);

                    // Any CONTEXT other than question or answer is treated as a multiple-choice
                    // answer number, such as "2", which the row's touch handler also set as the
                    // tag on that row's WebView.
                    if (context.equals("question")) {
                        card.question = content;
                    } else {
                        if (context.equals("answer")) {
                            card.answer = content;
                        } else {
                            // multiple choice answer
                            LinearLayout wrapper = (LinearLayout) this.findViewById(R.id.containerMCAnwers);
                            // Finding the WebView depends on the tag set in addMultipleChoiceRow
                            // matching this context string.
                            WebView wv = (WebView) wrapper.findViewWithTag(context);
                            HtmlUtils.loadHtmlIntoWebView(content, wv, this);

                            // The answer is stored by its number rather than by list position, and
                            // the card is marked as multiple choice so refreshCardViews keeps the
                            // answer area shown.
                            card.setMultipleChoiceAnswerByAnswerNbr(Integer.parseInt(context), content);
                            card.multipleChoice = true;
                        }
                    }
                }
                refreshCardViews();

                break;

            case 1:

                // Because openCategories sent the whole card, the returned card carries the
                // category edits together with everything else the card held at that moment.
                Bundle b = data.getExtras();
                // refreshCardViews below rebuilds the multiple-choice rows from this returned card
                // whenever its multipleChoice flag is set.
                card = (Card) b.get("updatedCard");
                Logger.log("card has now count categories: " + card.categories.size());
                refreshCardViews();

                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back never finishes directly; it always goes through the save-or-discard dialog.
     */
    @Override
    public void onBackPressed() {
        confirmLeave();
    }

    /**
     * The card must be resolved before the save, checkbox and add-answer handlers are wired, since
     * each handler reads the card field at click time.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("ON CREATE");

        setContentView(R.layout.activity_edit_card);

        Bundle extras = getIntent().getExtras();
        // The extras must hold a cardBox whenever a new card is built, because its number is read
        // below.
        cardBox = (CardBox) extras.get("cardBox");
        // A null card means a new one is created; a card with a cardNbr means the stored copy is
        // edited.
        card = (Card) extras.get("card");

        multipleChoiceContainer = (LinearLayout) findViewById(R.id.containerMCAnwers);

        TypefaceHelper.setRegularFont(findViewById(R.id.lblName));
        TypefaceHelper.setRegularFont(findViewById(R.id.lblDesc));
        TypefaceHelper.setRegularFont(findViewById(R.id.lblCategories));
        TypefaceHelper.setRegularFont(findViewById(R.id.lblAnswers));
        TypefaceHelper.setIconFont(findViewById(R.id.btnAddMC));
        TypefaceHelper.setRegularFont(findViewById(R.id.checkMC));
        TypefaceHelper.setIconFont(findViewById(R.id.icCreateCardBox));

        questionView = (WebView) this.findViewById(R.id.editCardQuestionView);

        // The views are first filled from the card passed in, before it is swapped for the
        // database copy below; onResume then redraws them from the resolved card.
        if (card != null && card.question != null) {
            Logger.logWithTag(ActivityEditCard.class.toString(),"Setting question to: "+card.question);
            if (!card.question.trim().equals("")) {
                // Remote sound references are rewritten first and remote images second, on the way
                // into the view only; the card field keeps the unchanged HTML.
                HtmlUtils.loadHtmlIntoWebView(HtmlUtils.replaceRemoteImages(HtmlUtils.replaceRemoteSounds(card.question)), questionView, this);
            } else {
                HtmlUtils.loadHtmlIntoWebView("<br>", questionView, this);
            }
        } else {
            HtmlUtils.loadHtmlIntoWebView("<br>", questionView, this);
        }

        answerView = (WebView) this.findViewById(R.id.editCardAnswerView);

        if (card != null && card.answer != null) {
            if (!card.answer.trim().equals("")) {
                HtmlUtils.loadHtmlIntoWebView(HtmlUtils.replaceRemoteImages(HtmlUtils.replaceRemoteSounds(card.answer)), answerView, this);
            } else {
                HtmlUtils.loadHtmlIntoWebView("<br>", answerView, this);
            }
        } else {
            HtmlUtils.loadHtmlIntoWebView("<br>", answerView, this);
        }


        // Returning false leaves the touch unconsumed; when the finger lifts, the current question
        // HTML is sent to the editor with context "question" and request code 0, and the result
        // arrives in onActivityResult.
        questionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(getApplicationContext(), ActivityEditHtml.class);
                    intent.putExtra("CONTENT", card.question);
                    intent.putExtra("CONTEXT", "question");
                    startActivityForResult(intent, 0);
                }
                return false;
            }
        });

        // The answer works the same way as the question, with context "answer", so
        // onActivityResult writes the result into card.answer.
        answerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Intent intent = new Intent(getApplicationContext(), ActivityEditHtml.class);
                    intent.putExtra("CONTENT", card.answer);
                    intent.putExtra("CONTEXT", "answer");
                    startActivityForResult(intent, 0);
                }
                return false;
            }
        });

        // For a new card, a pro upsell is shown when a profile exists, the user is not pro, the
        // box already holds 200 or more cards and the activity is active; with 150 cards, for
        // example, no dialog appears. The card is built below in every case.
        if (card == null) {
            UserProfile profile = AppPrefs.getSavedProfile(ActivityEditCard.this);
            if (profile != null && cardBox.numOfCards >= 200 && !profile.pro_user && isActive()) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.popup_become_pro_user)
                        .setMessage(R.string.popup_become_pro_user_cards_msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(ActivityEditCard.this, ActivityMain.class);
                                myIntent.putExtra("gotoShopMerchant", 0);
                                ActivityEditCard.this.startActivity(myIntent);
                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining leaves the editor through replaceWith, so nothing is
                                // saved for the new card.
                                replaceWith(ActivityMain.class);
                            }})
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

            // A new card gets a client-side id, the box number, its creation time in Unix seconds,
            // selection for learning, and a zeroed last-played date and timestamp.
            card = new Card();
            card.cardNbr = SyncHelper.newCardClientId();
            card.cardBoxNbr = cardBox.cardBoxNbr;
            card.created = HtmlUtils.unixTime();
            card.selectedForLearning = true;
            card.lastPlannedPlayed = "0000-00-00 00:00:00";
            card.lastPlannedPlayedTs = 0;
        } else {
            if (card.cardNbr != null) {
                // The stored row, found by number, replaces the object that was passed in; if no
                // row is found, the result is null and the check below finishes the activity.
                card = CardDatabase.getInstance(this).getCard(card.cardNbr);
            } else {
                // A passed card without a number is handled like a new card, with the same
                // defaults as above.
                card = new Card();
                card.cardNbr = SyncHelper.newCardClientId();
                card.cardBoxNbr = cardBox.cardBoxNbr;
                card.created = HtmlUtils.unixTime();
                card.selectedForLearning = true;
                card.lastPlannedPlayed = "0000-00-00 00:00:00";
                card.lastPlannedPlayedTs = 0;
            }
            TypefaceHelper.setHtml(findViewById(R.id.lblCreateCardBox), getString(R.string.edit_card));
        }

        // finish() does not stop this method, so loadKeywords below still runs; it handles a null
        // card by showing no keywords.
        if (card == null) {
            this.finish();
        } else {

            // Multiple-choice answers and categories are always read from the database by card
            // number, so any such lists on a card from the intent are replaced.
            card.multipleChoiceAnswers = CardDatabase.getInstance(this).getMultipleChoiceAnswers(card.cardNbr, false);
            card.categories = CardDatabase.getInstance(this).getCardCategories(card.cardNbr);

            clearActionBarButtons();

            addActionBarButton(R.string.icon_save,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Saving is refused while a sync on the cards authority is running for
                            // the sync account; the user gets a wait message and stays on the
                            // screen with the edits kept.
                            if (ContentResolver.isSyncActive(AppPrefs.getSyncAccount(ActivityEditCard.this), "com.belvifen.cards.sync.cards")) {
                                HtmlUtils.showToast(getString(R.string.sync_please_wait), ActivityEditCard.this);
                            } else {
                                saveCard();
                                ActivityEditCard.this.finish();
                            }
                        }

                    }
                    , ViewIdGenerator.generateViewId(this)
            );

            CheckBox checkMC = (CheckBox) findViewById(R.id.checkMC);
            // Non-pro users cannot turn on multiple choice: the box is unchecked again and an
            // upsell dialog is offered. For pro users, the answer area follows the check state.
            checkMC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!AppPrefs.getSavedProfile(ActivityEditCard.this).pro_user) {
                        CheckBox checkMC = (CheckBox) findViewById(R.id.checkMC);
                        checkMC.setChecked(false);

                        new AlertDialog.Builder(ActivityEditCard.this)
                                .setTitle(R.string.popup_become_pro_user)
                                .setMessage(R.string.popup_become_pro_user_multiple_choice)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent myIntent = new Intent(ActivityEditCard.this, ActivityMain.class);
                                        myIntent.putExtra("gotoShopMerchant", 0);
                                        ActivityEditCard.this.startActivity(myIntent);
                                    }})
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                    }})
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        setMultipleChoiceVisible(isChecked);
                    }
                }
            });

            findViewById(R.id.lblCategories).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCategories();
                }
            });

            // Adds an empty answer, marked wrong, with the next free answer number to the card's
            // list and appends its row; list order and row order stay in step, and the row's
            // remove handler depends on that.
            findViewById(R.id.btnAddMC).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    card.multipleChoice = true;

                    final MultipleChoice mc = new MultipleChoice();
                    mc.correct = false;
                    mc.answerNbr = card.getAvailableMultipleChoiceAnswerNbr();
                    mc.text = "";

                    card.multipleChoiceAnswers.add(mc);

                    // create edit box and put it in the wrapper
                    addMultipleChoiceRow(mc);
                }
            });
        }

        // Runs for both new and existing cards and fills the keyword field from the database.
        loadKeywords();

        // For pro users the keyword area is made fully opaque and the pro button is hidden;
        // otherwise the button opens the shop through the main activity.
        if (AppPrefs.isProActive(this)) {
            findViewById(R.id.cardEditKeywordsArea).setAlpha(1F);
            findViewById(R.id.cardEditKeywords_proButton).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cardEditKeywords_proButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(ActivityEditCard.this, ActivityMain.class);
                    myIntent.putExtra("gotoShopMerchant", 0);
                    ActivityEditCard.this.startActivity(myIntent);
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Keeps the soft keyboard hidden each time the screen comes back to the front.
     */
    @Override
    protected void onPostResume() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onPostResume();
    }

    /**
     * The redraw here also picks up any card replaced in onActivityResult, which Android calls
     * before onResume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshCardViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Writes the card row, then replaces all of its multiple-choice, category and keyword rows,
     * then marks the next sync to skip fetching and requests a sync. Both callers finish the
     * activity right after this returns.
     */
    protected void saveCard() {

        ContentValues values = new ContentValues();

        Logger.log("saving card: " + card.cardNbr + " in box: " + card.cardBoxNbr);

        values.put("cardBoxNbr", card.cardBoxNbr);
        values.put("cardNbr", card.cardNbr);
        // deleted is reset to 0 and updatedTs is set to the current Unix time on every save, while
        // created keeps the card's original value.
        values.put("deleted", 0);
        values.put("created", card.created);
        values.put("updatedTs", HtmlUtils.unixTime());

        // ContentValues keeps one value per key, so the multipleChoice put further down replaces
        // this checkbox value.
        values.put("multipleChoice", ((CheckBox) findViewById(R.id.checkMC)).isChecked());

        if (card.favorite) {
            values.put("favorite", 1);
        } else {
            values.put("favorite", 0);
        }

        values.put("answer", card.answer);
        values.put("answerPureText", HtmlUtils.toSpanned(card.answer).toString());
        values.put("question", card.question);
        // The stored flag is 1 when the list holds at least one answer and 0 when it is empty;
        // three answers give 1, for example, whatever the checkbox shows.
        values.put("multipleChoice", (card.multipleChoiceAnswers.size() > 0 ? 1 : 0));
        values.put("questionPureText", HtmlUtils.toSpanned(card.question).toString());

        // Existing answers are deleted and then reinserted numbered 0, 1, 2 in list order, not by
        // each answer's own answerNbr.
        CardDatabase.getInstance(this).deleteMultipleChoice(card.cardNbr);

        int answerNbr = 0;
        for (MultipleChoice mc : card.multipleChoiceAnswers) {
            Logger.log("adding MC: " + mc.text);
            CardDatabase.getInstance(this).insertMultipleChoice(mc.text, mc.correct, card.cardNbr, answerNbr, 1);
            answerNbr++;
        }

        // updated is 0 for a row inserted here and 1 when a row with this number already exists,
        // such as a card created earlier and now opened again.
        if (!CardDatabase.getInstance(this).cardExists(card.cardNbr)) {
            Logger.log("adding card");

            values.put("updated", 0);

            CardDatabase.getInstance(this).addCard(values);
        } else {
            Logger.log("updating card");

            values.put("updated", 1);

            CardDatabase.getInstance(this).updateCard(values, card);
        }

        // delete all categories of this card, we will reinsert them afterwards
        CardDatabase.getInstance(this).deleteCategoriesOfCard(card.cardNbr);

        // delete unknown/default category if there is another one then "Unknown/default"
        if (card.categories.isEmpty()) {
            // A card with no categories gets the category with id "0", named by the no_category
            // string, so every save writes at least one category row.
            Category cat = new Category();
            cat.categoryId = "0";
            cat.categoryName = getString(R.string.no_category);
            card.categories.add(cat);
        } else {

            // A single category is kept as it is, even if its id is "0"; with two or more, every
            // id "0" entry is dropped, so ids [0, 5, 7] become [5, 7].
            if (card.categories.size() == 1) {
                // do nothing
            } else if (card.categories.size() > 1) {
                // delete unknown/default category
                List<Category> toDelete = new ArrayList<Category>();
                for (Category c : card.categories) {
                    if (c.categoryId.equals("0")) {
                        toDelete.add(c);
                    }
                }
                card.categories.removeAll(toDelete);
            }

        }

        // Categories are reinserted in list order after the deletion above; the in-memory list was
        // changed by the steps before, so it also holds any id "0" entry added there.
        for (Category c : card.categories) {

            Logger.log("adding Cat: " + c.categoryName);

            CardDatabase.getInstance(this).insertCategory(
                    c.categoryId,
                    c.categoryName, c.preselected, null, card.cardNbr, 1, 0L, c.undeletable);
        }

        saveKeywords();

        // nextSyncNoFetch is set before the sync is requested; apply writes the preference
        // asynchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("nextSyncNoFetch", true);
        editor.apply();

        SyncHelper.requestSync(this, "com.belvifen.cards.sync.cards");

    }

    /**
     * Shows or hides the add button and the answer container and switches the description label;
     * showing rebuilds every row from the card's list, so repeated calls never duplicate rows.
     */
    protected void setMultipleChoiceVisible(boolean visible) {

        if (visible) {

            findViewById(R.id.containerAddMCButton).setVisibility(View.VISIBLE);
            findViewById(R.id.containerMCAnwers).setVisibility(View.VISIBLE);

            TypefaceHelper.setHtml(findViewById(R.id.lblDesc), getString(R.string.explanation));

            refreshMultipleChoiceViews();
        } else {
            findViewById(R.id.containerAddMCButton).setVisibility(View.GONE);
            findViewById(R.id.containerMCAnwers).setVisibility(View.GONE);
            TypefaceHelper.setHtml(findViewById(R.id.lblDesc), getString(R.string.answer));
        }
    }

    /**
     * Inflates one row for an existing MultipleChoice object and appends it to the container. The
     * handlers capture that object, so toggling correct changes the card's list entry directly,
     * while text edits go back through onActivityResult.
     */
    private void addMultipleChoiceRow(final MultipleChoice multipleChoice) {

        LayoutInflater inflater = LayoutInflater.from(ActivityEditCard.this);
        final View row = inflater.inflate(R.layout.row_add_mc, null);

        LinearLayout multipleChoiceAnswers = (LinearLayout) findViewById(R.id.containerMCAnwers);
        multipleChoiceAnswers.addView(row);

        // A correct answer shows the ok icon on green and a wrong one the remove icon on red; the
        // click handler below reads the icon text to tell which state is shown.
        if (multipleChoice.correct) {
            TypefaceHelper.setIconText(row.findViewById(R.id.mc_correct), getString(R.string.icon_ok));
            ((LinearLayout) row.findViewById(R.id.mc_correct).getParent()).setBackgroundColor(ContextCompat.getColor(this, R.color.green_light));
        } else {
            TypefaceHelper.setIconText(row.findViewById(R.id.mc_correct), getString(R.string.icon_remove));
            ((LinearLayout) row.findViewById(R.id.mc_correct).getParent()).setBackgroundColor(ContextCompat.getColor(this, R.color.red_light));
        }

        WebView wv = (WebView) row.findViewById(R.id.mc_answer);

        if (multipleChoice.text.trim().equals("")) {
            HtmlUtils.loadHtmlIntoWebView("<br>", wv, ActivityEditCard.this);
        } else {
            HtmlUtils.loadHtmlIntoWebView(HtmlUtils.replaceRemoteImages(HtmlUtils.replaceRemoteSounds(multipleChoice.text)), wv, ActivityEditCard.this);
        }

        TypefaceHelper.setIconFont(row.findViewById(R.id.mc_remove));

        // When the finger lifts, the answer number is sent as CONTEXT and also set as the
        // WebView's tag, so onActivityResult can find this WebView by that string.
        row.findViewById(R.id.mc_answer).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    Intent intent = new Intent(getApplicationContext(), ActivityEditHtml.class);
                    intent.putExtra("CONTENT", multipleChoice.text);
                    String answerNbr = String.valueOf(multipleChoice.answerNbr);
                    intent.putExtra("CONTEXT", answerNbr);
                    row.findViewById(R.id.mc_answer).setTag(answerNbr);

                    startActivityForResult(intent, 0);
                }
                return false;
            }
        });

        // The shown icon and the correct flag flip together: seeing the remove icon means the
        // answer becomes correct, and any other icon means it becomes wrong.
        row.findViewById(R.id.mc_correct).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // toggle the answer between correct and wrong
                if (((TextView) v).getText().toString().equals(getString(R.string.icon_remove))) {
                    TypefaceHelper.setIconText(v, getString(R.string.icon_ok));
                    ((LinearLayout) v.getParent()).setBackgroundColor(ContextCompat.getColor(ActivityEditCard.this, R.color.green_light));
                    multipleChoice.correct = true;
                } else {
                    TypefaceHelper.setIconText(v, getString(R.string.icon_remove));
                    ((LinearLayout) v.getParent()).setBackgroundColor(ContextCompat.getColor(ActivityEditCard.this, R.color.red_light));
                    multipleChoice.correct = false;
                }
            }
        });

        // The row's position among the container's children is used as the list index; because
        // rows and list share an order, removing the third row removes the third answer.
        row.findViewById(R.id.mc_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ViewGroup entireRow = (ViewGroup) row.getParent();

                int rowIndex = 0;
                for (int i = 0; i < entireRow.getChildCount(); i++) {

                    if (entireRow.getChildAt(i) == row) {
                        rowIndex = i;
                    }
                }

                card.multipleChoiceAnswers.remove(rowIndex);

                ((ViewManager) row.getParent()).removeView(row);
            }
        });

    }

    /**
     * Clears the container and rebuilds one row per answer in list order.
     */
    private void refreshMultipleChoiceViews() {

        multipleChoiceContainer.removeAllViews();
        for (MultipleChoice mc : card.multipleChoiceAnswers) {
            addMultipleChoiceRow(mc);
        }
    }

    /**
     * Yes saves and finishes. No finishes without saving; when the intent's mode extra is
     * "creating", the card is first deleted locally and a delete request for its number is queued
     * for the server, with its response and error ignored.
     */
    private void confirmLeave() {

        new AlertDialog.Builder(this)
                .setTitle(R.string.changes_not_saved)
                .setMessage(R.string.save_changes_questions)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        saveCard();

                        ActivityEditCard.this.finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // discard a card that was only being created, locally and on the server
                        if (getIntent().getExtras().get("mode").equals("creating") && card != null) {
                            CardDatabase.getInstance(ActivityEditCard.this).deleteCard("cardNbr='" + card.cardNbr + "'", null);

                            AuthenticatedStringRequest request = new AuthenticatedStringRequest(ActivityEditCard.this, AppPrefs.deleteCardUrl + card.cardNbr,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String string) {
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                        }
                                    }
                            );

                            // The delete request is queued through the ImageLoader singleton's
                            // authenticated request queue.
                            ImageLoader.getInstance(ActivityEditCard.this).addAuthenticatedRequest(request);


                        }

                        ActivityEditCard.this.finish();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Copies the checkbox state onto the card before the whole card goes to the category editor,
     * whose result replaces the card in onActivityResult under code 1.
     */
    protected void openCategories() {
        // will still check if multiple choice mode is active
        card.multipleChoice = ((CheckBox) findViewById(R.id.checkMC)).isChecked();

        Intent intent = new Intent(this, ActivityEditCardCategories.class);
        intent.putExtra("card", card);
        startActivityForResult(intent, 1);
    }

    /**
     * Redraws the question, the answer and the multiple-choice area from the current card and sets
     * the checkbox to match; it runs on every resume and after each editor result. When card is
     * set, its question and answer must be non-null.
     */
    private void refreshCardViews() {
        if (card != null) {
            Logger.logWithTag(ActivityEditCard.class.toString(), "Setting question to: "+card.question);
            if (card.question.trim().equals("")) {
                HtmlUtils.loadHtmlIntoWebView("<br>", questionView, this);
            } else {
                HtmlUtils.loadHtmlIntoWebView(HtmlUtils.replaceRemoteImages(HtmlUtils.replaceRemoteSounds(card.question)), questionView, this);
            }
            if (card.answer.trim().equals("")) {
                HtmlUtils.loadHtmlIntoWebView("<br>", answerView, this);
            } else {
                HtmlUtils.loadHtmlIntoWebView(HtmlUtils.replaceRemoteImages(HtmlUtils.replaceRemoteSounds(card.answer)), answerView, this);
            }
            setMultipleChoiceVisible(card.multipleChoice);
            ((CheckBox) findViewById(R.id.checkMC)).setChecked(card.multipleChoice);
        } else {
            HtmlUtils.loadHtmlIntoWebView("<br>", questionView, this);
            HtmlUtils.loadHtmlIntoWebView("<br>", answerView, this);
            setMultipleChoiceVisible(false);
        }
    }

    /**
     * Reads the card's stored keywords and writes each one's string form into the text field,
     * joined by comma and space, so keywords a and b become "a, b"; a null card leaves the field
     * empty.
     */
    private void loadKeywords() {
        Keyword[] keywords = CardDatabase.getInstance(this).getAllKeywords();
        ArrayList<Keyword> cardKeywords;

        if (card != null) {
            cardKeywords = CardDatabase.getInstance(this).getCardKeywords(card.cardNbr);
        } else {
            cardKeywords = new ArrayList<>();
        }

        new FilteredArrayAdapter<Keyword>(this, android.R.layout.simple_list_item_1, keywords) {
            @Override
            protected boolean keepObject(Keyword obj, String filter) {
                return obj.getKeywordText().toLowerCase().contains(filter.toLowerCase());
            }
        };

        EditText keywordsField = (EditText) findViewById(R.id.cardKeywords);

        boolean needsComma = false;
        StringBuffer text = new StringBuffer();

        for (Keyword k : cardKeywords) {

            if (needsComma) {
                text.append(", ");
            }
            text.append(k);

            needsComma = true;
        }

        keywordsField.setText(text);
    }

    /**
     * Deletes the card's keyword links, removes line breaks, splits the field on commas, trims
     * each piece and skips blank ones; a known keyword text keeps its stored number, and a new one
     * gets a random UUID. For example, " a, ,b " gives the two keywords a and b.
     */
    private void saveKeywords() {

        CardDatabase.getInstance(this).deleteKeywordsOfCard(card.cardNbr);

        String keywordsString = ((EditText) findViewById(R.id.cardKeywords)).getText().toString().replace("\n", "").replace("\r", "");
        String[] keywords = keywordsString.split(",");

        ArrayList<Keyword> add = new ArrayList<>();
        for (String k : keywords) {
            if (k != null && !k.trim().equals("")) {

                String keywordNbr = CardDatabase.getInstance(this).getKeywordNbr(k.trim());
                if (keywordNbr == null) {
                    keywordNbr = UUID.randomUUID().toString();
                }
                Logger.log("### Saving keyword: " + k.trim());
                add.add(new Keyword(keywordNbr, k.trim()));
            }
        }

        // The collected keywords are saved for this card and box in a single call, in the order
        // they were typed.
        CardDatabase.getInstance(this).saveKeywords(card.cardNbr, card.cardBoxNbr, add.toArray(new Keyword[add.size()]));
    }

}
