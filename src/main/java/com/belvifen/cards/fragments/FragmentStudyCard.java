/*
 * Shows one study card in a pager, reads the learner's verdict and stores it. onCreateView
 * inflates the layout and calls loadCard, which fetches the card, its box, any multiple-choice
 * answers and the box languages, then wires the buttons. onResume resets to the front side and
 * calls setupCard, which renders the visible side into WebViews, builds one row per
 * multiple-choice answer and sets up text-to-speech. A plain card is graded by the Yes/No buttons;
 * a multiple-choice card is graded by answerHasErrors. Each verdict creates a sync item, calls
 * updateCard with the learningMode argument and notifies learnCallback. The shared fields card,
 * cardBox, cardLayout and answerViews must be filled in that order (inflate, loadCard, setupCard)
 * before any grading runs.
 */
package com.belvifen.cards.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.SyncUtils;
import com.belvifen.cards.util.TXTUtil;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Reads its settings from the arguments bundle: cardNbr, exam, showCorrectAnswer, learningMode,
 * learningFlipSides, learningMchoiceRandom, position and cardCount.
 */
public class FragmentStudyCard extends Fragment {

    /**
     * Read once in loadCard, which shows its toast and sets it back to false, so each true setting
     * yields at most one toast.
     */
    public boolean showSwitchToNewToast = false;
    /**
     * Null when the no-argument constructor is used; every notification checks for null, so
     * results are still written to the database even with no callback.
     */
    private LearnCallback learnCallback;
    private Card card;
    private CardBox cardBox;
    private RelativeLayout cardLayout;
    /**
     * Set to true in onResume and flipped by switchSides; setupCard and setupTtsButton both use it
     * to decide which text is visible.
     */
    private boolean showingFrontSide;
    /**
     * Kept from the arguments so setupCard can call loadCard again when card is still null.
     */
    private String cardNbr;
    /**
     * Filled from the card's box in loadCard, which overwrites any value passed to the setters; a
     * null or empty language hides the matching speaker button.
     */
    private String questionLanguage;
    private String answerLanguage;
    private WebView textWebView;
    /**
     * One inflated row per entry of card.multipleChoiceAnswers, in the same order, because
     * answerHasErrors reads both with the same index.
     */
    private View[] answerViews;

    /**
     * Leaves learnCallback null, so verdicts reach the database but no callback is notified.
     */
    public FragmentStudyCard() {
    }

    /**
     * Compares each answer's correct flag with the checked state of its row's visible control; any
     * mismatch makes the result true. For example, with correct flags [true, false] and checked
     * states [true, true], index 1 mismatches and the method returns true. The loop never stops
     * early, because it also colours and disables every row, so after one call the card can no
     * longer be changed.
     */
    public boolean answerHasErrors() {
        boolean hasErrors = false;
        // now we check if the answers are correct
        for (int i = 0; i < card.multipleChoiceAnswers.size(); i++) {
            Timber.d("MC " + i + " correct? " + card.multipleChoiceAnswers.get(i).correct);
            // In single-choice mode setupCard hides the checkbox, so the radio button is read
            // here; otherwise the checkbox is read. The flag must match the one used when the rows
            // were built.
            if (cardBox.forceSingleChoice) {
                Timber.d("Answer " + i + " is correct: " + card.multipleChoiceAnswers.get(i).correct);
                Timber.d("We checked it: " + ((AppCompatRadioButton) answerViews[i].findViewById(R.id.card_radiobutton)).isChecked());
                // An unchecked correct answer counts as an error just as a checked wrong answer
                // does.
                if (!(card.multipleChoiceAnswers.get(i).correct == (((AppCompatRadioButton) answerViews[i].findViewById(R.id.card_radiobutton))
                        .isChecked()))) {
                    Timber.d("So its an ERROR!");
                    hasErrors = true;
                } else {
                    Timber.d("So its NOT an ERROR!");
                }
            } else {
                Timber.d("Answer " + i + " is correct: " + card.multipleChoiceAnswers.get(i).correct);
                Timber.d("We checked it: " + ((AppCompatCheckBox) answerViews[i].findViewById(R.id.card_answerbox)).isChecked());
                if (!(card.multipleChoiceAnswers.get(i).correct == (((AppCompatCheckBox) answerViews[i].findViewById(R.id.card_answerbox))
                        .isChecked()))) {
                    Timber.d("So its an ERROR!");
                    hasErrors = true;
                } else {
                    Timber.d("So its NOT an ERROR!");
                }
            }
            // The empty branch means no colouring in an exam or when correct answers are hidden.
            // Otherwise correct answers turn light green and wrong ones light red, whatever the
            // learner checked.
            if (getArguments().getBoolean("exam") || !getArguments().getBoolean("showCorrectAnswer")) {
            } else {
                if (card.multipleChoiceAnswers.get(i).correct) {
                    answerViews[i].findViewById(R.id.card_answerbox_container)
                            .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_light));
                } else {
                    answerViews[i].findViewById(R.id.card_answerbox_container)
                            .setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red_light));
                }
            }
            // Disabling the control after grading stops the selection from being changed once it
            // has been judged.
            if (cardBox.forceSingleChoice) {
                answerViews[i].findViewById(R.id.card_radiobutton).setEnabled(false);
            } else {
                answerViews[i].findViewById(R.id.card_answerbox).setEnabled(false);
            }
        }
        return hasErrors;
    }

    /**
     * Fonts and visibility: a multiple-choice card shows only Check, and any other card shows Yes,
     * No and Show other side. The listeners are attached here. loadCard calls this, and onResume
     * calls it again for multiple-choice cards, which puts back the original Check listener in
     * place of the next-card listener an earlier check may have installed.
     */
    protected void initButtons() {
        FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnYes));
        FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnNo));
        FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnShowOtherSide));
        FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnCheck));

        Timber.d("current card is MC -> " + card.multipleChoice);
        if (card.multipleChoice) {
            cardLayout.findViewById(R.id.btnYes).setVisibility(View.GONE);
            cardLayout.findViewById(R.id.btnNo).setVisibility(View.GONE);
            cardLayout.findViewById(R.id.btnShowOtherSide).setVisibility(View.GONE);
            cardLayout.findViewById(R.id.btnCheck).setVisibility(View.VISIBLE);
        } else {
            cardLayout.findViewById(R.id.btnYes).setVisibility(View.VISIBLE);
            cardLayout.findViewById(R.id.btnNo).setVisibility(View.VISIBLE);
            cardLayout.findViewById(R.id.btnShowOtherSide).setVisibility(View.VISIBLE);
            cardLayout.findViewById(R.id.btnCheck).setVisibility(View.GONE);
        }
        // Known: creates a sync item, raises the card's level, notifies the callback and then logs
        // a 1 in the audition table.
        cardLayout.findViewById(R.id.btnYes).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SyncUtils.createSyncItem(getActivity(), card, true);
                DBHelper.getInstance(getActivity())
                        .updateCard(true, getArguments().getInt("learningMode"), card);
                if (learnCallback != null) {
                    learnCallback.learned(true);
                }
                // The audition table stores 1 for known and 0 for not known, the same coding the
                // Check handler uses.
                DBHelper.getInstance(getActivity()).addToAudition(card.cardNbr, 1);
            }
        });
        // Mirrors Yes with false everywhere and an audition value of 0.
        cardLayout.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SyncUtils.createSyncItem(getActivity(), card, false);
                DBHelper.getInstance(getActivity())
                        .updateCard(false, getArguments().getInt("learningMode"), card);
                if (learnCallback != null) {
                    learnCallback.learned(false);
                }
                DBHelper.getInstance(getActivity()).addToAudition(card.cardNbr, 0);
            }
        });
        cardLayout.findViewById(R.id.btnShowOtherSide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchSides();
            }
        });
        // The audition entry is written at once. Whether the card itself is updated now or on a
        // second tap depends on the exam and showCorrectAnswer arguments.
        cardLayout.findViewById(R.id.btnCheck).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("NOW we check if the Mchoice-Answer is CORRECT or NOT.");
                boolean hasErrors = answerHasErrors();
                DBHelper.getInstance(getActivity()).addToAudition(card.cardNbr, hasErrors ? 0 : 1);

                // Feedback mode: the button is relabelled and recoloured, and its listener is
                // replaced so that the next tap stores the verdict and moves on. The database
                // update waits for that second tap.
                if (!getArguments().getBoolean("exam") && getArguments().getBoolean("showCorrectAnswer")) {
                    if (hasErrors) {
                        FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnCheck), getString(R.string.wrong_next_card));
                        FontUtil.setFontColor(cardLayout.findViewById(R.id.btnCheck), 0xFFFFFFFF);
                        cardLayout.findViewById(R.id.btnCheck).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
                        cardLayout.findViewById(R.id.btnCheck).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                SyncUtils.createSyncItem(getActivity(), card, false);
                                DBHelper.getInstance(getActivity())
                                        .updateCard(false, getArguments().getInt("learningMode"), card);
                                if (learnCallback != null) {
                                    learnCallback.learned(false);
                                }
                            }
                        });
                    } else {
                        FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnCheck), getString(R.string.correct_next_card));
                        FontUtil.setFontColor(cardLayout.findViewById(R.id.btnCheck), 0xFFFFFFFF);
                        cardLayout.findViewById(R.id.btnCheck).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
                        cardLayout.findViewById(R.id.btnCheck).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                SyncUtils.createSyncItem(getActivity(), card, true);
                                DBHelper.getInstance(getActivity())
                                        .updateCard(true, getArguments().getInt("learningMode"), card);
                                if (learnCallback != null) {
                                    learnCallback.learned(true);
                                }
                            }
                        });
                    }
                } else {
                    // Without feedback (exam, or solutions hidden) the verdict is stored and
                    // reported at once with no second tap.
                    SyncUtils.createSyncItem(getActivity(), card, !hasErrors);
                    DBHelper.getInstance(getActivity())
                            .updateCard(!hasErrors, getArguments().getInt("learningMode"), card);
                    if (learnCallback != null) {
                        learnCallback.learned(!hasErrors);
                    }
                }

                Timber.d("So NOW we can set the explanation VISIBLE.");
                // The explanation shown after checking is the side not shown on the front, rendered
                // like the card text.
                String learnText = TXTUtil.prepareHtmlForDisplay(getArguments().getInt("learningFlipSides") == 1 ? card.question : card.answer, "#ffffff", getActivity());
                // setupCard hides this container on every rebuild, so the explanation is visible
                // only after a check.
                cardLayout.findViewById(R.id.txtMultipleChoiceExplanationContainer).setVisibility(View.VISIBLE);
                WebView txtMultipleChoiceExplanation = (WebView) cardLayout.findViewById(R.id.txtMultipleChoiceExplanation);
                Timber.d("I set the explanation to VISIBLE.");
                TXTUtil.showContentInWebView(learnText, txtMultipleChoiceExplanation, getActivity());

                TextView ttsExplanation = (TextView) cardLayout.findViewById(R.id.card_tts_explanation);
                final String audioLang;

                // The speaker is shown only for a non-empty answer language; audioLang gets
                // answerLanguage in both branches.
                if (answerLanguage != null && !answerLanguage.equals("")) {
                    ttsExplanation.setVisibility(View.VISIBLE);
                    audioLang = answerLanguage;
                } else {
                    ttsExplanation.setVisibility(View.GONE);
                    audioLang = answerLanguage;
                }
                // The spoken text is taken from card.answer through htmlToTTS, and the click
                // handler passes it through htmlToTTS once more before speaking it with audioLang.
                final String t = TXTUtil.htmlToTTS(card.answer);
                FontUtil.setFontIcon(ttsExplanation, getString(R.string.icon_volume_up));
                ttsExplanation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        String text = TXTUtil.htmlToTTS(t);
                        ((CardLearnPagerActivity) getActivity()).speak(text, audioLang);
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("ON CREATE STUDY CARD FRAGMENT");
        // Not attached to the container here; the returned view is handed to the framework.
        cardLayout = (RelativeLayout) inflater.inflate(R.layout.activity_studycards, container, false);
        cardNbr = getArguments().getString("cardNbr");
        // Must follow the inflation, because loadCard tags cardLayout and looks up views inside
        // it.
        loadCard(cardNbr);
        return cardLayout;
    }

    @Override
    public void onResume() {
        Timber.d("ON RESUME STUDY CARD FRAGMENT");
        // A resumed page always starts on the front side, and setupCard rebuilds it from that
        // state.
        showingFrontSide = true;
        setupCard();
        // setupCard has already finished the activity when no card could be loaded; the remaining
        // updates would dereference card, so they are skipped, but super.onResume is still
        // required.
        if (card == null) {
            super.onResume();
            return;
        }
        // Rewires Check for multiple-choice cards, replacing any next-card listener left over from
        // an earlier check.
        if (card.multipleChoice) {
            initButtons();
        }
        refreshHeader();
        updateFavoriteIcon();
        updateSelectedForLearning();
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes the inflated layout, not the view argument; both are the view returned by
        // onCreateView.
        FragmentViewCard.showIntroShowcase(cardLayout, getActivity());
    }

    /**
     * Fills the header: box name, "/ cardCount", learning level, the 1-based position and the
     * known and not-known counts. Any exception, such as a null box from getCardBox, is logged
     * instead of thrown, so a header failure does not close the screen.
     */
    protected void refreshHeader() {
        try {
            Timber.d("Refreshing header for card " + card.cardNbr + ": " + card.knownInPlannedRow + "/" + card.timesKnown + "/" + card.timesNotKnown);
            // lernplan-box
            FontUtil.setFontIcon(cardLayout.findViewById(R.id.cardbox_icon_lernplan));

            CardBox box = DBHelper.getInstance(getActivity()).getCardBox(card.cardBoxNbr);
            FontUtil.setFontBold(cardLayout.findViewById(R.id.cardbox_txt_lernplan), box.cardBoxName);
            // "2 of 5"
            FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_count), "/ " + getArguments().getInt("cardCount"));
            // learning level
            if (card.lastPlannedPlayed == null || card.lastPlannedPlayedTs != 0) {
                // Reached when lastPlannedPlayed is null or lastPlannedPlayedTs is non-zero: shows
                // the knownInPlannedRow level, coloured by Prefs.getColorForKnownCount.
                FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), getString(R.string.learning_level) + " " + card
                        .knownInPlannedRow);
                FontUtil.setFontColor(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), ContextCompat.getColor(getActivity(), Prefs
                        .getColorForKnownCount(card.knownInPlannedRow)));
            } else {
                // Reached only when lastPlannedPlayed is set and lastPlannedPlayedTs is 0.
                FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), getString(R.string.not_played_yet));
                FontUtil.setFontColor(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), ContextCompat.getColor(getActivity(), R.color
                        .belvifen_font_gray_light));
            }

            // number
            FontUtil.setFontBold(cardLayout.findViewById(R.id.fragment_cardinfo_number), (getArguments().getInt("position") + 1) + "");
            // thumbsup, thumbsdown
            FontUtil.setFontIcon(cardLayout.findViewById(R.id.fragment_cardinfo_known_icon), getString(R.string.icon_ok));
            // The number above is the position argument plus one (position 0 shows "1"), and it
            // pairs with the "/ cardCount" label to read like "2 of 5".
            FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_known), String.valueOf(card.timesKnown));
            FontUtil.setFontIcon(cardLayout.findViewById(R.id.fragment_cardinfo_not_known_icon), getString(R.string.icon_remove));
            FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_not_known), String.valueOf(card.timesNotKnown));
        } catch (Exception ex) {
            // The inner try covers the case, named in the log message, where Crashlytics is not
            // set up yet; either way the exception also goes to Timber.
            try {
                Crashlytics.logException(ex);
            } catch (Exception e) {
                Timber.e("Fabric was not yet initialized!");
            }
            Timber.e(ex);
        }
    }

    /**
     * loadCard later overwrites this from the box when the box exists, so the value survives only
     * if set afterwards or when there is no box.
     */
    public void setAnswerLanguage(String answerLanguage) {
        this.answerLanguage = answerLanguage;
    }

    public void setQuestionLanguage(String questionLanguage) {
        this.questionLanguage = questionLanguage;
    }

    /**
     * Rebuilds the whole visible side from card, cardBox and showingFrontSide. It must not run
     * before loadCard has tried to fill card. It runs on every resume and every side switch, so
     * each step here resets views rather than adding to them.
     */
    public void setupCard() {
        // Retries the load in case it failed when the view was created; a second failure finishes
        // the host activity.
        if (this.card == null) {
            loadCard(cardNbr);
        }
        if (this.card == null) {
            // an error has occured, lets finish this
            getActivity().finish();
            return;
        }
        Timber.d("setupCard for: " + this.card.cardNbr);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // The study guide appears only once: on the first non-exam study of a plain card. The flag
        // defaults to true when missing and is written back as false with apply.
        if (prefs.getBoolean("firstTimeStudying", true) && !getArguments().getBoolean("exam") && !this.card.multipleChoice) {
            cardLayout.findViewById(R.id.studyGuide).setVisibility(View.VISIBLE);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext())
                                                               .edit();
            editor.putBoolean("firstTimeStudying", false);
            editor.apply();
        } else {
            cardLayout.findViewById(R.id.studyGuide).setVisibility(View.GONE);
        }
        // The typed-answer field only makes sense for plain cards, so multiple-choice cards never
        // show it.
        if (Prefs.getShowAnswerInput(getActivity()) && !this.card.multipleChoice) {
            cardLayout.findViewById(R.id.studyingYourAnswer).setVisibility(View.VISIBLE);
        } else {
            cardLayout.findViewById(R.id.studyingYourAnswer).setVisibility(View.GONE);
        }
        setupCategories();

        // Hidden on each rebuild; the Check handler shows it again after grading.
        cardLayout.findViewById(R.id.txtMultipleChoiceExplanationContainer).setVisibility(View.GONE);

        if (showingFrontSide) {
            cardLayout.findViewById(R.id.card_textWeb).setVisibility(View.VISIBLE);
            FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnShowOtherSide), getString(R.string.show_answer));

            // learningFlipSides 1 swaps the sides: the front then shows card.answer and the back
            // shows card.question. With 0 the front shows the question.
            String learnText = TXTUtil.prepareHtmlForDisplay((getArguments().getInt("learningFlipSides") == 1 ? card.answer
                    : card.question), "#ffffff", getActivity());

            textWebView = (WebView) cardLayout.findViewById(R.id.card_textWeb);
            TXTUtil.showContentInWebView(learnText, textWebView, getActivity());
            textWebView.invalidate();

            if (this.card.multipleChoice) {
                String txtAnswersBase = getArguments().getInt("learningFlipSides") == 1 ? card.question : card.answer;
                // we SHOULD also add the remaining MC-cards
                ((LinearLayout) cardLayout.findViewById(R.id.containerMC)).removeAllViews();
                // The container was just cleared, so rebuilding on resume does not stack duplicate
                // rows. A null list adds no rows and leaves answerViews as it was.
                ArrayList<MultipleChoice> multipleChoiceAnswers = card.multipleChoiceAnswers;
                if (multipleChoiceAnswers != null) {
                    // k advances with the loop, so answerViews[k] lines up with
                    // card.multipleChoiceAnswers[k].
                    answerViews = new View[multipleChoiceAnswers.size()];
                    int k = 0;
                    for (final MultipleChoice choice : card.multipleChoiceAnswers) {
                        Timber.d("Adding MC Answer:" + choice.text);
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        // Inflated against the container for its layout rules but not attached; it
                        // is added explicitly after its controls are set up.
                        final View answerView = inflater.inflate(R.layout.list_row_mc, (LinearLayout) cardLayout.findViewById(R.id.containerMC), false);
                        answerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                        learnText = TXTUtil.prepareHtmlForDisplay(choice.text, "#ffffff", getActivity());
                        TXTUtil.showContentInWebView(learnText, (WebView) answerView.findViewById(R.id.card_answerbox_text), getActivity());
                        // Turns a plain tap on the answer text into a click on the row's control,
                        // while a scroll or multi-touch gesture on the WebView toggles nothing.
                        answerView.findViewById(R.id.card_answerbox_text).setOnTouchListener(new View.OnTouchListener() {

                            // idle = 0, pressed = 1, moved = 2, other = 3
                            private int touchState = 0;
                            // Position of the last ACTION_DOWN, used to measure movement against
                            // the touch slop.
                            private float downX, downY;

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                switch (event.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        downX = event.getX();
                                        downY = event.getY();
                                        // A DOWN while the gesture is not idle marks it as other,
                                        // so its UP will not click.
                                        if (touchState == 0) {
                                            touchState = 1;
                                        } else {
                                            touchState = 3;
                                        }
                                        break;
                                    case MotionEvent.ACTION_MOVE:
                                        // Movement within the system touch slop keeps the press:
                                        // with a slop of 16 px, a 10 px drift stays pressed and a
                                        // 20 px drift becomes moved.
                                        int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                                        if (touchState == 1 && Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                                            break;
                                        }
                                        // A moved gesture stays moved; any other state becomes
                                        // other, and neither clicks on UP.
                                        if (touchState == 1 || touchState == 2) {
                                            touchState = 2;
                                        } else {
                                            touchState = 3;
                                        }
                                        break;
                                    // An ACTION_UP after a plain press clicks the row's visible
                                    // control, so tapping the answer text toggles that answer.
                                    // Returning false still passes the event on to the WebView.
                                    case MotionEvent.ACTION_UP:
                                        if (touchState == 1) {
                                            if (cardBox.forceSingleChoice) {
                                                answerView.findViewById(R.id.card_radiobutton).performClick();
                                            } else {
                                                answerView.findViewById(R.id.card_answerbox).performClick();
                                            }
                                        }
                                        // Every UP resets to idle, so the next gesture starts
                                        // fresh.
                                        touchState = 0;
                                        break;
                                    case MotionEvent.ACTION_CANCEL:
                                        touchState = 0;
                                        break;
                                    // Other actions, such as a second pointer going down, mark the
                                    // gesture as other so its UP will not click.
                                    default:
                                        touchState = 3;
                                }
                                return false;
                            }

                        });
                        // A per-row speaker reads that answer's text in the answer language;
                        // without a language the speaker is hidden.
                        if (answerLanguage != null && !answerLanguage.equals("")) {
                            answerView.findViewById(R.id.card_tts_mc).setVisibility(View.VISIBLE);
                            FontUtil.setFontIcon(answerView.findViewById(R.id.card_tts_mc), getString(R.string.icon_volume_up));
                            final String audioLang = answerLanguage;

                            answerView.findViewById(R.id.card_tts_mc).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String text = TXTUtil.htmlToTTS(choice.text);
                                    ((CardLearnPagerActivity) getActivity()).speak(text, audioLang);
                                }
                            });
                        } else {
                            answerView.findViewById(R.id.card_tts_mc).setVisibility(View.GONE);
                        }

                        // Only one control per row stays visible, matching the one answerHasErrors
                        // and the touch listener read.
                        if (cardBox.forceSingleChoice) {
                            ((AppCompatCheckBox) answerView.findViewById(R.id.card_answerbox)).setVisibility(View.GONE);
                        } else {
                            ((AppCompatRadioButton) answerView.findViewById(R.id.card_radiobutton)).setVisibility(View.GONE);
                        }
                        answerViews[k] = answerView;
                        k++;
                        ((LinearLayout) cardLayout.findViewById(R.id.containerMC)).addView(answerView);

                        // In an exam or without shown solutions, a single-choice card is graded as
                        // soon as a radio button is clicked. answerHasErrors then reads every row,
                        // including the one just clicked. This path records the audition entry
                        // before updateCard, whereas the Check path records it in the same call as
                        // the grading.
                        if (getArguments().getBoolean("exam") || !getArguments().getBoolean("showCorrectAnswer")) {
                            if (cardBox.forceSingleChoice) {
                                View.OnClickListener click = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Timber.d(FragmentStudyCard.class.toString(), "*** Clicked radio button: We should now proceed to next card!");

                                        boolean hasErrors = answerHasErrors();
                                        SyncUtils.createSyncItem(getActivity(), card, !hasErrors);
                                        DBHelper.getInstance(getActivity()).addToAudition(card.cardNbr, hasErrors ? 0 : 1);
                                        DBHelper.getInstance(getActivity())
                                                .updateCard(!hasErrors, getArguments().getInt("learningMode"), card);
                                        if (learnCallback != null) {
                                            learnCallback.learned(!hasErrors);
                                        }
                                    }
                                };
                                ((AppCompatRadioButton) answerView.findViewById(R.id.card_radiobutton)).setOnClickListener(click);
                            }
                        }

                    }
                }
            }
        } else {
            // The back side shows card.answer when learningFlipSides is 0 and card.question when
            // it is 1.
            FontUtil.setFontNormal(cardLayout.findViewById(R.id.btnShowOtherSide), getString(R.string.show_question));
            cardLayout.findViewById(R.id.card_textWeb).setVisibility(View.VISIBLE);
            String learnText = TXTUtil.prepareHtmlForDisplay((getArguments().getInt("learningFlipSides") == 1 ? card.question
                    : card.answer), "#ffffff", getActivity());
            textWebView = (WebView) cardLayout.findViewById(R.id.card_textWeb);
            TXTUtil.showContentInWebView(learnText, textWebView, getActivity());
            textWebView.invalidate();
        }
        // Run after the text is set, because setupTtsButton uses the same side choice.
        updateFavoriteIcon();
        updateSelectedForLearning();
        setupTtsButton();

        // now we decide which buttons we have to show:
        if (this.card.multipleChoice && (!cardBox.forceSingleChoice || !this.card.multipleChoice
                || !getArguments().getBoolean("exam") && getArguments().getBoolean("showCorrectAnswer"))) {
            // For a multiple-choice card this reduces to: checkboxes, or single choice with shown
            // solutions. For example, single choice in an exam hides Check, and checkbox cards
            // always show it. Plain cards land in the else branch.
            cardLayout.findViewById(R.id.btnCheck).setVisibility(View.VISIBLE);
        } else {
            // for single choice without shown solution, the selection of a radio button already switches to the next question
            cardLayout.findViewById(R.id.btnCheck).setVisibility(View.GONE);
        }

        // Hands the page view to the host only when the host is a CardLearnPagerActivity.
        if (getActivity() instanceof CardLearnPagerActivity) {
            Timber.d(FragmentStudyCard.class.getName(), "*** Giving view of FragmentStudyCard to CardLearnPagerActivity.");
            ((CardLearnPagerActivity) getActivity()).currentPageView = cardLayout;
        }
    }

    /**
     * Multiple-choice cards have no back side to show, so the call does nothing for them.
     * Otherwise the flag is flipped and the whole side is rebuilt.
     */
    public void switchSides() {
        if (card.multipleChoice) {
            return;
        }
        showingFrontSide = !showingFrontSide;
        Timber.d("SHOWING FRONT SIDE: " + showingFrontSide);
        setupCard();
    }

    /**
     * Tags the layout as "card_" plus the number, for example "card_42", before the lookup, so the
     * tag is set even when the card is missing.
     */
    private void loadCard(String cardNbrSlide) {
        cardLayout.setTag("card_" + cardNbrSlide);
        card = DBHelper.getInstance(getActivity()).getCardById(cardNbrSlide);
        // A missing card moves the pager on and leaves card null; setupCard then retries once and
        // finishes the activity.
        if (card == null) {
            ((CardLearnPagerActivity) getActivity()).next();
        } else {
            // Holds forceSingleChoice, which chooses radio buttons or checkboxes throughout this
            // fragment.
            cardBox
                    = DBHelper.getInstance(getActivity()).getCardBox(card.cardBoxNbr);
            if (card.multipleChoice) {
                Timber.d("IS MULTIPLE CHOICE");
                // Randomised order only when the learningMchoiceRandom argument is true; this
                // order becomes the row order and the answerViews order.
                card.multipleChoiceAnswers = DBHelper.getInstance(getActivity()).getMultipleChoiceAnswers(cardNbrSlide, getArguments().getBoolean
                        ("learningMchoiceRandom", false));
            } else {
                Timber.d("IS NOT MULTIPLE CHOICE");
            }

            // Applies the daily limit on new cards only in learningMode 0 with a positive
            // newQuestionsPerDay. A card with 0 known and 0 not known, when 0 new cards remain
            // today, triggers the toast and the statistics screen; a card answered once (1 + 0)
            // passes.
            if (getArguments().getInt("learningMode") == 0 && Prefs.getProfile(getActivity()).newQuestionsPerDay > 0) {
                int remainingNewQuestionsToday = DBHelper.getInstance(getActivity())
                        .getNumOfRemainingNewQuestionsToday();
                // this is a new card, not answered previously and we have reached the limit of new questions per day:
                if (card.timesKnown + card.timesNotKnown == 0 && remainingNewQuestionsToday == 0) {
                    TXTUtil.belvifenToast(getString(R.string.limit_new_cards_reached), getActivity());
                    ((CardLearnPagerActivity) getActivity()).showStatistics();
                }
            }

            // Fetched again and checked for null; the box languages replace anything given through
            // the setters.
            CardBox box = DBHelper.getInstance(getActivity()).getCardBox(card.cardBoxNbr);
            if (box != null) {
                questionLanguage = box.questionLanguage;
                answerLanguage = box.answerLanguage;
            }
            updateFavoriteIcon();
            updateSelectedForLearning();
            // Needs card and cardBox to be set, so it comes after they are loaded.
            initButtons();
            if (showSwitchToNewToast) {
                TXTUtil.belvifenToast(getString(R.string.from_now_nonlearned), getActivity());
                showSwitchToNewToast = false;
            }
        }
    }

    /**
     * Shows a filled or empty star. A tap flips the flag in memory and in the database, shows a
     * toast and calls this method again, which redraws the icon and reattaches the same listener.
     */
    private void updateFavoriteIcon() {
        if (card != null && card.favorite) {
            FontUtil.setFontIcon(cardLayout.findViewById(R.id.ic_favorite), getString(R.string.icon_star));
        } else {
            FontUtil.setFontIcon(cardLayout.findViewById(R.id.ic_favorite), getString(R.string.icon_star_empty));
        }
        cardLayout.findViewById(R.id.ic_favorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                card.favorite = !card.favorite;
                DBHelper.getInstance(getActivity()).setFavorite(card.cardNbr, card.favorite);
                TXTUtil.belvifenToast((card.favorite ? getString(R.string.marked_as_favorite)
                        : getString(R.string.unmarked_as_favorite)), getActivity());
                updateFavoriteIcon();
            }
        });
    }

    /**
     * Makes the switch and the active/inactive label match card.selectedForLearning. A tap flips
     * the field, stores it, shows a toast and calls this method again, so the switch ends up
     * matching the stored value.
     */
    private void updateSelectedForLearning() {
        SwitchCompat selectedForLearning = (SwitchCompat) cardLayout.findViewById(R.id.selectedForLearningSwitch);
        selectedForLearning.setChecked(card.selectedForLearning);
        if (card.selectedForLearning) {
            ((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
        } else {
            ((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
        }
        selectedForLearning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                card.selectedForLearning = !card.selectedForLearning;
                DBHelper.getInstance(getActivity()).setSelectedForLearning(card.cardNbr, card.selectedForLearning);
                String text;
                if (card.selectedForLearning) {
                    text = getString(R.string.marked_for_learning);
                    ((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
                } else {
                    text = getString(R.string.unmarked_for_learning);
                    ((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
                }
                TXTUtil.belvifenToast(text, getActivity());
                updateSelectedForLearning();
            }
        });
    }

    /**
     * Reads the question when the question is visible, which is the front with learningFlipSides 0
     * or the back with 1; otherwise it reads the answer. For example, learningFlipSides 1 on the
     * back side reads card.question in questionLanguage.
     */
    private void setupTtsButton() {
        String learnText;
        String audioLang;
        if (showingFrontSide && getArguments().getInt("learningFlipSides") == 0 ||
            !showingFrontSide && getArguments().getInt("learningFlipSides") == 1
        ) {
            learnText = TXTUtil.htmlToTTS(card.question);
            audioLang = questionLanguage;
        } else {
            learnText = TXTUtil.htmlToTTS(card.answer);
            audioLang = answerLanguage;
        }

        TextView ttsExplanation = (TextView) cardLayout.findViewById(R.id.card_tts_learn);
        // No speaker without a language, since speak needs one to choose the voice.
        if (audioLang != null && !audioLang.equals("")) {
            ttsExplanation.setVisibility(View.VISIBLE);
        } else {
            ttsExplanation.setVisibility(View.GONE);
        }
        final String t = learnText;
        final String l = audioLang;
        FontUtil.setFontIcon(ttsExplanation, getString(R.string.icon_volume_up));
        ttsExplanation.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                // The text was already converted by htmlToTTS above and passes through it again
                // here before speak.
                String text = TXTUtil.htmlToTTS(t);
                ((CardLearnPagerActivity) getActivity()).speak(text, l);
            }
        });
    }

    /**
     * The callback receives true or false each time a verdict on this card is stored.
     */
    public FragmentStudyCard(LearnCallback learnCallback) {
        this.learnCallback = learnCallback;
    }

    /**
     * Shows the card's categories as one gray italic line in a WebView. It is hidden when there
     * are no categories, or when the only category has the id "0". Names are joined with line
     * breaks when the app's package name starts with a given prefix, and with ", " otherwise: for
     * example "A" and "B" become "A, B".
     */
    private void setupCategories() {
        WebView cardCategory = (WebView) cardLayout.findViewById(R.id.card_category);
        if (card.categories.size() == 0) {
            cardCategory.setVisibility(View.GONE);
        } else {
            cardCategory.setVisibility(View.VISIBLE);
        }
        // With zero categories the else branch still runs, so only the empty span is loaded into
        // the already hidden WebView.
        if (card.categories.size() == 1 && card.categories.get(0).categoryId.equals("0")) {
            cardCategory.setVisibility(View.GONE);
        } else {
            StringBuffer categoryBuffer = new StringBuffer();
            int i = 0;
            for (Category category : card.categories) {
                if (i > 0) {
                    if (getContext().getPackageName().startsWith("com.schluetersche")) {
                        categoryBuffer.append("<br>");
                    } else {
                        categoryBuffer.append(", ");
                    }
                }
                // Names pass through fromHtml twice, so doubly escaped entities end up as plain
                // text, e.g. "&amp;amp;" becomes "&amp;" and then "&".
                categoryBuffer.append(TextUtils.htmlEncode(TXTUtil.fromHtml(TXTUtil.fromHtml(category.categoryName).toString()).toString()));
                i++;
            }
            // The wrapper is added after joining so it encloses all names. htmlEncode in the loop
            // escapes the decoded names again, so a name containing "&" is sent as "&amp;" and
            // shows as plain text in the WebView.
            categoryBuffer.insert(0, "<span style=\"color: #8e8e8e;\"><i>").append("</i></span>");
            TXTUtil.showContentInWebView(categoryBuffer.toString(), cardCategory, getActivity());
        }
    }
}
