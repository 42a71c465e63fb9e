/*
 * Shows the cards of one card box as swipeable CardInfoFragment pages, and lets the user share,
 * edit, delete or hear a card. onCreate reads the box, order, filter and optional category from
 * the intent, loads the matching cards into the static cards array, picks a start page and builds
 * the pager and buttons. The adapter and every button index that array by the pager's current
 * item. One TextToSpeech engine per side is created when the box sets a language for it. speak
 * sets that language on first use and then toggles speech. Paging, pausing and destroying stop or
 * release the engines.
 */
package com.belvifen.cards.activity;

import timber.log.Timber;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvifen.cards.R;
import com.belvifen.cards.fragments.CardInfoFragment;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CardBoxFilter;
import com.belvifen.cards.model.CardBoxOrder;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.ViewIdGenerator;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import app.db.CardDatabase;

import java.util.HashMap;
import java.util.Locale;

public class CardPagerActivity extends BaseCardActivity implements TextToSpeech.OnInitListener {

    CardPagerAdapter pagerAdapter;
    /**
     * Static, so it is shared by every instance of this class; the adapter and the share, edit and
     * delete buttons all read it by page index.
     */
    protected static Card[] cards;

    private ViewPager viewPager;

    private CardBox cardBox;


    /*
    * Members for Text-To-Speech
    * */
    private TextToSpeech questionTts;
    private TextToSpeech answerTts;
    private Locale questionLocale;
    private Locale answerLocale;
    /**
     * Cached setLanguage result per side; it starts at 0, which equals
     * TextToSpeech.LANG_AVAILABLE, so before any setLanguage call it blocks nothing.
     */
    private int questionLanguageStatus;
    private int answerLanguageStatus;
    /**
     * Whether setLanguage has already run for each side; onCreate resets both so the language is
     * applied on the first speak call.
     */
    private boolean questionLanguageApplied;
    private boolean answerLanguageApplied;
    /**
     * Last status passed to onInit. It starts at 0, which equals TextToSpeech.SUCCESS, so the
     * checks in onCreate and speak pass before any engine has reported.
     */
    private int ttsInitStatus;

    private void setupPager(int cardPos){
        // A limit of 1 keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(cardPos);
        Timber.d("Wir sind an position %d", cardPos);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
            }

            @Override
            public void onPageSelected(int position) {

                // When another page becomes current, both engines are stopped so a card's speech
                // does not run on over the next card.
                Timber.d("### Seitenposition: " + position);

                // stop speaking question
                if (questionTts != null && questionTts.isSpeaking()) {
                    questionTts.stop();
                }

                // stop speaking answer
                if (answerTts != null && answerTts.isSpeaking()) {
                    answerTts.stop();
                }

                viewPager.requestLayout();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void speakWithUtteranceId(TextToSpeech tts, String text){
        // The activity's hashCode as a string serves as the utterance id, so every utterance from
        // this screen carries the same id.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, hashCode() + "");
    }

    /**
     * Pre-Lollipop variant that passes a fixed utterance id through the parameter map; QUEUE_FLUSH
     * drops anything still queued, as in the newer call.
     */
    private void speakLegacy(TextToSpeech tts, String text){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    /** Called when the activity is first created. */
    @SuppressWarnings("static-access")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CardDatabase myDatabaseHelper = CardDatabase.getInstance(this);
        // Extras are read without null checks, so the starter must supply boxID, order and filter;
        // category, position and cardID are optional.
        String boxID = getIntent().getExtras().getString("boxID");

        //Get card order

        String cardBoxOrderString = getIntent().getExtras().getString("order");

        CardBoxOrder cardBoxOrder = new CardBoxOrder(cardBoxOrderString, this);

        //Get card filter
        String cardBoxFilterString = getIntent().getExtras().getString("filter");

        CardBoxFilter cardBoxFilter = new CardBoxFilter(cardBoxFilterString, this);

        //Get card category
        Category category = null;
        if (getIntent().hasExtra("category")) {
            category = (Category) getIntent().getExtras().getSerializable("category");
        }

        cardBox = myDatabaseHelper.getBox(boxID);

        cards = CardDatabase.getInstance(this)
                .getFilteredCards(cardBox, cardBoxOrder,
                        cardBoxFilter, category);

        // With no matching cards, a dialog is shown and its button closes the activity; returning
        // here skips setContentView, so no pager or buttons are set up.
        if (cards == null || cards.length == 0) {
            DialogUtils.showDialog(this, getString(R.string.no_card_found), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    finish();
                }
            });
            return;
        }

        final int cardPos = getIntent().getExtras().getInt("position");

        //Position from intent but overwritten by card given by ID
        int startPosition = cardPos;

        // A cardID extra overrides the position: the index of the first card whose cardNbr matches
        // is taken, and with no match the position extra stays. E.g. cards A, B, C with cardID B
        // start at 1.
        if (getIntent().hasExtra("cardID")) {
            String cardID = getIntent().getExtras().getString("cardID");
            int index = 0;
            for (Card card : cards) {
                if (card.cardNbr.equals(cardID)) {
                    startPosition = index;
                    break;
                }
                index++;
            }
        }

        setContentView(R.layout.card_pager);

        FragmentManager fm = getSupportFragmentManager();

        pagerAdapter = new CardPagerAdapter(fm);

        //Clear the actionbar
        clearActionBarButtons();

        // Falls back to page 0 when the index is past the end or its slot is null, e.g. position 5
        // with 3 cards.
        if(startPosition >= cards.length || cards[startPosition] == null) startPosition = 0;

        CardDatabase.getInstance(this)
                .getCard(cards[startPosition].cardNbr);

        String questionLanguage = cardBox.questionLanguage;
        String answerLanguage = cardBox.answerLanguage;

        // A locale is parsed only from a non-empty language string; a side left with a null locale
        // gets no engine below.
        if(questionLanguage != null && !questionLanguage.equals("")) {
            questionLocale = HtmlUtils.parseLocale(questionLanguage);
        }
        if(answerLanguage != null && !answerLanguage.equals("")) {
            answerLocale = HtmlUtils.parseLocale(answerLanguage);
        }

        // An engine is created for a side only when that side has a locale and no engine exists
        // yet; this activity is its init listener, and onInit records the status that speak
        // checks.
        if (questionTts == null && ttsInitStatus == TextToSpeech.SUCCESS && questionLocale != null) {
            Timber.d("Creating question tts object.");
            questionTts = new TextToSpeech(asContext(), this);
        }

        if (answerTts == null && ttsInitStatus == TextToSpeech.SUCCESS && answerLocale != null) {
            Timber.d("Creating answer tts object.");
            answerTts = new TextToSpeech(asContext(), this);
        }

        // Makes the next speak call on each side apply the language again for the box just loaded.
        questionLanguageApplied = false;
        answerLanguageApplied = false;

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        setupPager(startPosition);

        clearActionBarButtons();

        //Add send button
        addActionBarButton(R.string.icon_share_alt, new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The shared text is the card link prefix followed by the current card's cardNbr.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "" + getResources().getText(R.string.card_link_prefix) + cards[viewPager.getCurrentItem()].cardNbr);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
            }

        }, ViewIdGenerator.generateViewId(this));

        // Delete and edit buttons appear only for boxes that allow editing; share is added in
        // every case.
        if (cardBox.editAllowed) {
            //Add delete button to actionbar
            addActionBarButton(R.string.icon_trash, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //Ask if the user really wants to delete the card
                    DialogUtils.showYesNoDialog(CardPagerActivity.this, getString(R.string.delete_card),
                            getString(R.string.delete_card_really), getString(R.string.delete),
                            getString(R.string.cancel), new BooleanCallback() {

                                @Override
                                public void onResult(boolean result) {
                                    // Only a confirmed dialog deletes. The card on the page shown
                                    // at that moment is removed by cardNbr, and the activity
                                    // closes because the cards array still holds it.
                                    if (result) {
                                        //Delete card
                                        CardDatabase.getInstance(CardPagerActivity.this)
                                                .deleteCard("cardNbr='" + cards[viewPager.getCurrentItem()].cardNbr + "'", null);
                                        finish();
                                    }
                                }
                            });

                }

            }, ViewIdGenerator.generateViewId(this));

            //Add edit button to actionbar
            addActionBarButton(R.string.icon_edit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Edit card
                    Intent editCardIntent = new Intent(CardPagerActivity.this, ActivityEditCard.class);
                    // The box is fetched again by the intent's boxID, and the mode extra tells the
                    // editor to edit the given card.
                    editCardIntent.putExtra("cardBox", CardDatabase.getInstance(CardPagerActivity.this).getBox(getIntent().getExtras().getString("boxID")));
                    editCardIntent.putExtra("card", cards[viewPager.getCurrentItem()]);
                    editCardIntent.putExtra("mode", "editing");
                    startActivity(editCardIntent);
                }
            }, ViewIdGenerator.generateViewId(this));
        }

    }

    @Override
    public void onDestroy() {
        // shutdown TTS engines
        if (questionTts != null) {
            questionTts.stop();
            questionTts.shutdown();
        }
        if (answerTts != null) {
            answerTts.stop();
            answerTts.shutdown();
        }

        super.onDestroy();
    }

    /**
     * As a FragmentStatePagerAdapter it builds a CardInfoFragment for a card on demand and keeps
     * only pages near the current one.
     */
    class CardPagerAdapter extends FragmentStatePagerAdapter {

        public CardPagerAdapter(FragmentManager cl) {
            super(cl);
        }

        @Override
        public int getCount() {
            return cards.length;
        }

        @SuppressWarnings("static-access")
        @Override
        public Fragment getItem(final int position) {
            Timber.d("***** Setting cursor to position " + position + " which has card: " + cards[position]);
            // The card's statistics and the box's languages are passed through setters. cardNbr,
            // the page index and the card count go into the arguments bundle.
            CardInfoFragment cardInfo = new CardInfoFragment();
            cardInfo.setCardBoxNbr(cards[position].cardBoxNbr);
            cardInfo.setCardNbr(cards[position].cardNbr);
            cardInfo.setLearningLevel(cards[position].knownInPlannedRow);
            cardInfo.setKnownCount(cards[position].timesKnown);
            cardInfo.setHalfKnownCount(cards[position].timesHalfKnown);
            cardInfo.setNotKnownCount(cards[position].timesNotKnown);
            cardInfo.setKnownLastTime(cards[position].knownLastTime);
            cardInfo.setLastPlayedText(cards[position].lastPlannedPlayed);
            cardInfo.setLastPlayedTimestamp(cards[position].lastPlannedPlayedTs);
            cardInfo.setRepetition(cards[position].repetition);
            cardInfo.setSelectedForLearning(cards[position].selectedForLearning ? 1 : 0);
            Timber.d("Question language of cardbox: " + cardBox.questionLanguage);
            Timber.d("Answer language of cardbox: " + cardBox.answerLanguage);
            cardInfo.setQuestionLanguage(cardBox.questionLanguage);
            cardInfo.setAnswerLanguage(cardBox.answerLanguage);
            Bundle data = new Bundle();
            data.putString("cardNbr", cards[position].cardNbr );
            data.putInt("cardPos", position);
            data.putInt("cardsCount", cards.length);
            cardInfo.setArguments(data);
            return cardInfo;
        }

    }

    @Override
    public void onInit(int status) {
        Timber.d("Running onInit.");
        // Both engines share this listener, so the stored status is whichever engine reported
        // last.
        ttsInitStatus = status;
        if (ttsInitStatus == TextToSpeech.SUCCESS) {
            Timber.d("Initialization of TTS was successful.");
        } else {
            Timber.d("Initialization of TTS failed.");
        }
    }

    @Override
    public void onPause() {
        // stop speaking question
        if (questionTts != null) {
            questionTts.stop();
        }

        // stop speaking answer
        if (answerTts != null) {
            answerTts.stop();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @SuppressWarnings({"static-access", "deprecation"})
    public void speak(String text, String textType) {
        final int sdkVer = android.os.Build.VERSION.SDK_INT;
        if(ttsInitStatus == TextToSpeech.SUCCESS) {
            // is TTS available for the question side?
            if (questionTts != null && textType.equals("q")) {
                // Runs once per side. LANG_MISSING_DATA opens the system TTS data installer and
                // other results are only logged. The flag is set in every case, so setLanguage is
                // not called again.
                if (!questionLanguageApplied && questionTts != null && ttsInitStatus == TextToSpeech.SUCCESS && questionLocale != null) {
                    Timber.d("Setting question language for TTS object.");
                    questionLanguageStatus = questionTts.setLanguage(questionLocale);
                    if (questionLanguageStatus == TextToSpeech.LANG_MISSING_DATA) {
                        final Intent installIntent = new Intent();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                    } else if(questionLanguageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Timber.d("TTS language for question not supported");
                    } else {
                        Timber.d("TTS for question should work fine");
                    }
                    questionLanguageApplied = true;
                }
                // The cached result is checked on every call, so once data is missing or the
                // language is unsupported, each later call shows a toast and returns without
                // speaking.
                if(questionLanguageStatus == TextToSpeech.LANG_MISSING_DATA) {
                    String toastText = getString(R.string.tts_data_missing_question);
                    HtmlUtils.showToast(toastText, this.asContext());
                    return;
                } else if(questionLanguageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                    String toastText = getString(R.string.tts_question_language_not_supported);
                    HtmlUtils.showToast(toastText, this.asContext());
                    return;
                }
                // E.g. a first press starts speech, and a second press before it ends stops it;
                // otherwise the SDK level picks the speak variant.
                if (questionTts.isSpeaking()) {
                    questionTts.stop();
                } else if (sdkVer >= Build.VERSION_CODES.LOLLIPOP) {
                    speakWithUtteranceId(questionTts, text);
                } else {// SDK < LOLLIPOP
                    speakLegacy(questionTts, text);
                }
            } else if (answerTts != null && textType.equals("a")) {
                // Same once-only language step as the question side, using the answer locale and
                // status.
                if (!answerLanguageApplied && answerTts != null && ttsInitStatus == TextToSpeech.SUCCESS && answerLocale != null) {
                    Timber.d("Setting answer language for TTS object.");
                    answerLanguageStatus = answerTts.setLanguage(answerLocale);
                    if (answerLanguageStatus == TextToSpeech.LANG_MISSING_DATA) {
                        final Intent installIntent = new Intent();
                        installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                        startActivity(installIntent);
                    } else if(answerLanguageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Timber.d("TTS language for answer not supported");
                    } else {
                        Timber.d("TTS for answer should work fine");
                    }
                    answerLanguageApplied = true;
                }
                if (answerLanguageStatus == TextToSpeech.LANG_MISSING_DATA) {
                    String toastText = getString(R.string.tts_data_missing_answer);
                    HtmlUtils.showToast(toastText, this.asContext());
                    return;
                } else if (answerLanguageStatus == TextToSpeech.LANG_NOT_SUPPORTED) {
                    String toastText = getString(R.string.tts_answer_language_not_supported);
                    HtmlUtils.showToast(toastText, this.asContext());
                    return;
                }
                if (answerTts.isSpeaking()) {
                    answerTts.stop();
                } else if (sdkVer >= Build.VERSION_CODES.LOLLIPOP) {
                    speakWithUtteranceId(answerTts, text);
                } else {
                    speakLegacy(answerTts, text);
                }
            }
        }
    }
}
