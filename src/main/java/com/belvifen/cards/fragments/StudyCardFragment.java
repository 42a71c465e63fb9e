/*
 * Shows one study card in a pager and records how well the user knew it. onCreateView reads the
 * "cardNbr" argument and calls loadCard, which pulls the card, its box and any multiple-choice
 * answers from CardDatabase and wires the favorite star, the active switch and the action buttons.
 * onResume resets showingFront to true and calls setupCard, which draws the current side, rebuilds
 * the answer rows and the speaker icon; toggleSide flips showingFront and redraws through
 * setupCard. Each rating path writes the status through SyncHelper, saveKnownCardData and
 * saveAuditionResult, then tells the LearningLevelListener 0 (not known), 1 (known) or 2
 * (partially known). Fragment arguments steer the display, and the host is cast to
 * CardLearnPagerActivity for navigation and speech.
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
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.CardLearnPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.SyncHelper;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;

import app.db.CardDatabase;
import timber.log.Timber;

import java.util.ArrayList;

public class StudyCardFragment extends Fragment {

    /**
     * One inflated row per multiple-choice answer, in the same order as
     * card.multipleChoiceAnswers; checkMultipleChoiceAnswers reads both with the same index, so
     * the array must come from the latest setupCard run on the front side.
     */
    private View[] answerViews;
    /**
     * Stays null when the database has no card for cardNbr; setupCard then retries the load and
     * finishes the activity if it is still null.
     */
    private Card card;
    /**
     * Box the card belongs to, read in loadCard; its forceSingleChoice flag picks radio buttons
     * over checkboxes for answer rows, checking and the Check button.
     */
    private CardBox cardBox;
    private String cardNbr;
    private WebView cardTextView;
    /**
     * True while the front is drawn; which text counts as front depends on the "learningFlipSides"
     * argument (1 puts the answer on the front).
     */
    private boolean showingFront;
    /**
     * Null when the no-argument constructor is used; ratings are still stored in that case, but
     * every notification is guarded and skipped.
     */
    private LearningLevelListener callback;
    /**
     * Set by the caller before the card loads; loadCard shows the matching toast once and clears
     * the flag.
     */
    public boolean nonLearnedNotice = false;
    /**
     * Root of the inflated layout; every view lookup in this class goes through it.
     */
    private RelativeLayout cardLayout;
    /**
     * Language codes come from the card's box; they stay null when the box is missing, and a null
     * or empty code hides the matching speaker icons.
     */
    private String questionLanguage;
    private String answerLanguage;

    /**
     * Leaves callback null, so rating results reach the database but no listener.
     */
    public StudyCardFragment() {}

    public StudyCardFragment(LearningLevelListener callback) {
        this.callback = callback;
    }

    /**
     * Asks once whether the partially-known button should be kept, and only while that button
     * exists and is visible and the choice has not been stored yet. Both answers store the
     * configured flag, so the dialog does not come back; "hidePartiallyButton" is stored as the
     * opposite of the answer.
     */
    private void askToUsePartially() {
        if ( ( cardLayout.findViewById( R.id.btnPartially ) != null ) && ( cardLayout.findViewById( R.id.btnPartially ).getVisibility() == View.VISIBLE ) ) {
            if ( ! AppPrefs.isPartiallyButtonConfigured( getActivity() ) ) {
                DialogUtils.showYesNoDialog(getActivity(), getString(R.string.usePartiallyButtonQuestionTitle), getString(R.string.usePartiallyButtonQuestionText), getString(R.string.yes), getString(R.string.no), new BooleanCallback() {
                    @Override
                    public void onResult(boolean value) {
                        AppPrefs.setProfileBoolean( getActivity(), "hidePartiallyButton", !value);
                        AppPrefs.setProfileBoolean( getActivity(), "hidePartiallyButtonConfigured", true);
                        // A "no" answer hides the button at once instead of waiting for the next
                        // setupActionButtons call.
                        if (value == false) {
                            cardLayout.findViewById( R.id.btnPartially ).setVisibility(View.GONE);
                        }
                    }
                } );
            }
        }
    }

    /**
     * Hides the category line when the card has no categories, or when its single category has id
     * "0"; otherwise joins the names into gray italic HTML. The separator is a line break for one
     * package-name prefix and ", " for all others, so categories "A" and "B" become "A, B" in the
     * latter case.
     */
    private void showCategories() {
        WebView categoryView = (WebView) cardLayout.findViewById( R.id.card_category );
        if ( card.categories.size() == 0 ) {
            categoryView.setVisibility( View.GONE );
        } else {
            categoryView.setVisibility( View.VISIBLE );
        }
        if ( ( card.categories.size() == 1 ) && card.categories.get( 0 ).categoryId.equals( "0" ) ) {
            categoryView.setVisibility( View.GONE );
        } else {
            StringBuffer catStringBuffer = new StringBuffer();
            int categoryCount = 0;
            for ( Category category : card.categories ) {
                if ( categoryCount > 0 ) {
                    catStringBuffer.append( ( getContext().getPackageName().startsWith( "com.schluetersche.tfa.cards" ) ) ? "<br>" : ", " );
                }
                // The name passes through HtmlUtils.toSpanned twice to become plain text, then
                // TextUtils.htmlEncode escapes characters such as & and < so they show as text
                // inside the wrapping span.
                catStringBuffer.append( TextUtils.htmlEncode( HtmlUtils.toSpanned( HtmlUtils.toSpanned( category.categoryName ).toString() ).toString() ) );
                categoryCount++;
            }
            catStringBuffer.insert( 0, "<span style=\"color: #8e8e8e;\"><i>" ).append( "</i></span>" );
            HtmlUtils.loadHtmlIntoWebView( catStringBuffer.toString(), categoryView , getActivity() );
        }
    }

    /**
     * Tags the layout with "card_" plus the number so the view can be found by card. A missing
     * card makes the activity move to the next card and leaves the rest of the fragment state
     * untouched. Otherwise it loads the box and, for multiple-choice cards, the answers, shuffled
     * when "learningMchoiceRandom" is true.
     */
    private void loadCard( String cardNbr ) {
        this.cardLayout.setTag( "card_" + cardNbr );
        this.card = CardDatabase.getInstance( getActivity() ).getCard( cardNbr );
        if ( this.card == null ) {
            ( (CardLearnPagerActivity) getActivity() ).goToNextCard();
        } else {
            this.cardBox = CardDatabase.getInstance( getActivity() ).getBox( this.card.cardBoxNbr );
            if ( this.card.multipleChoice ) {
                Timber.d( "IS MULTIPLE CHOICE" );
                // Answers are loaded here rather than in setupCard, so answer order stays the same
                // while the fragment keeps its card.
                this.card.multipleChoiceAnswers = CardDatabase.getInstance( getActivity() ).getMultipleChoiceAnswers( cardNbr, getArguments().getBoolean( "learningMchoiceRandom", false ) );
            } else {
                Timber.d( "IS NOT MULTIPLE CHOICE" );
            }
            // The daily new-card limit applies only in schedule mode with a positive
            // newQuestionsPerDay setting.
            if ( ( getArguments().getInt( "learningMode" ) == StudyMode.SCHEDULE ) && ( AppPrefs.getSavedProfile( getActivity() ).newQuestionsPerDay > 0 ) ) {
                int maxCards = CardDatabase.getInstance( getActivity() ).getRemainingNewQuestionsToday();
                // A card counts as new when it has never been rated: timesKnown 0, timesHalfKnown
                // 0 and timesNotKnown 0 add up to 0. With 0 new cards left today, the toast shows
                // and the activity shows its results.
                if (card.timesKnown + card.timesHalfKnown + card.timesNotKnown == 0 && maxCards == 0) {
                    HtmlUtils.showToast(getString(R.string.limit_new_cards_reached), getActivity() );
                    ((CardLearnPagerActivity) getActivity()).showResults();
                }
            }
            // Null-checked here because getBox can return nothing; the languages then stay at
            // their previous values, null for a fresh fragment.
            CardBox box = CardDatabase.getInstance( getActivity() ).getBox( this.card.cardBoxNbr );
            if ( box != null ) {
                this.questionLanguage = box.questionLanguage;
                this.answerLanguage = box.answerLanguage;
            }
            // These three calls read card fields and attach listeners, so they run only on the
            // branch where the card was found.
            updateFavoriteButton();
            updateSelectedSwitch();
            setupActionButtons();
            if ( this.nonLearnedNotice ) {
                HtmlUtils.showToast( getString( R.string.from_now_nonlearned ), getActivity() );
                this.nonLearnedNotice = false;
            }
        }
    }

    /**
     * Sets the star icon from card.favorite. A click flips the flag, stores it through
     * updateCardFavorite, shows a toast and calls this method again to redraw the icon.
     */
    private void updateFavoriteButton() {
        if ( card != null && card.favorite ) {
            TypefaceHelper.setIconText( cardLayout.findViewById( R.id.ic_favorite ), getString( R.string.icon_star) );
        } else {
            TypefaceHelper.setIconText( cardLayout.findViewById( R.id.ic_favorite ), getString( R.string.icon_star_empty) );
        }
        cardLayout.findViewById( R.id.ic_favorite ).setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                card.favorite = !card.favorite;
                CardDatabase.getInstance( getActivity() ).updateCardFavorite( card.cardNbr, card.favorite );
                HtmlUtils.showToast( card.favorite ? getString( R.string.marked_as_favorite ) : getString( R.string.unmarked_as_favorite ), getActivity() );
                updateFavoriteButton();
            }
        } );
    }

    /**
     * Keeps the switch and the active/inactive label in line with card.selectedForLearning. The
     * click handler flips the flag, stores it, toasts, then calls this method again so the switch
     * shows the stored value.
     */
    private void updateSelectedSwitch() {
        SwitchCompat switchCompat = (SwitchCompat) cardLayout.findViewById( R.id.selectedForLearningSwitch );
        switchCompat.setChecked( card.selectedForLearning );
        if ( card.selectedForLearning ) {
            ( (TextView) cardLayout.findViewById( R.id.cardActiveIndicator )).setText( R.string.active );
        } else {
            ( (TextView) cardLayout.findViewById( R.id.cardActiveIndicator )).setText( R.string.inactive );
        }
        switchCompat.setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                card.selectedForLearning = !card.selectedForLearning;
                CardDatabase.getInstance( getActivity() ).updateCardSelectedForLearning( card.cardNbr, card.selectedForLearning );
                String message;
                if ( card.selectedForLearning ) {
                    message = getString( R.string.marked_for_learning );
                    ( (TextView) cardLayout.findViewById( R.id.cardActiveIndicator )).setText( R.string.active );
                } else {
                    message = getString( R.string.unmarked_for_learning );
                    ( (TextView) cardLayout.findViewById( R.id.cardActiveIndicator )).setText( R.string.inactive );
                }
                HtmlUtils.showToast(message, getActivity() );
                updateSelectedSwitch();
            }
        } );
    }

    /**
     * Picks the text and language for the speaker icon from the visible side. showingFront true
     * with learningFlipSides 0 speaks the question; true with 1 speaks the answer; false with 0
     * speaks the answer; false with 1 speaks the question.
     */
    private void setupTextToSpeech() {
        final String languageCode;
        final String spokenText;
        if ( ( showingFront && ( getArguments().getInt( "learningFlipSides" ) == 0 ) ) || ( ! showingFront && ( getArguments().getInt( "learningFlipSides" ) == 1 ) ) ) {
            languageCode = this.questionLanguage;
            spokenText = this.card.question;
        } else {
            languageCode = this.answerLanguage;
            spokenText = this.card.answer;
        }

        final TextView ttsView = (TextView) cardLayout.findViewById( R.id.card_tts_learn );
        // Without a language code there is nothing to pass to speakText, so the icon is hidden;
        // its click listener is still set.
        if ( ( languageCode == null ) || languageCode.equals( "" ) ) {
            ttsView.setVisibility( View.GONE );
        } else {
            ttsView.setVisibility( View.VISIBLE );
        }
        TypefaceHelper.setIconText( ttsView, getString( R.string.icon_volume_up) );
        // Emphasis is stripped once when the side is drawn and again at click time before the text
        // goes to the activity's speech method.
        final String stringText = HtmlUtils.stripEmphasis( spokenText );
        ttsView.setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                String plainText = HtmlUtils.stripEmphasis( stringText );
                ( (CardLearnPagerActivity) getActivity() ).speakText( plainText, languageCode );
            }
        } );
    }

    /**
     * Returns true when any row's checked state differs from that answer's correct flag, so a
     * correct result needs every correct answer ticked and every wrong one unticked. Example:
     * answers [correct, wrong] with both ticked give a mismatch on row 1 and return true. Needs
     * card, cardBox and answerViews set by loadCard and setupCard.
     */
    public boolean checkMultipleChoiceAnswers() {
        boolean isError = false;
        for ( int i = 0; i < card.multipleChoiceAnswers.size(); i++ ) {
            Timber.d( "MC " + i + " correct? " + card.multipleChoiceAnswers.get( i ).correct );
            // With forceSingleChoice the radio button of each row is compared; otherwise its
            // checkbox.
            if ( cardBox.forceSingleChoice ) {
                Timber.d( "Answer " + i + " is correct: " + card.multipleChoiceAnswers.get( i ).correct );
                AppCompatRadioButton radioButton = (AppCompatRadioButton) answerViews[ i ].findViewById( R.id.card_radiobutton );
                Timber.d( "We checked it: " + radioButton.isChecked() );
                if ( card.multipleChoiceAnswers.get( i ).correct == radioButton.isChecked() ) {
                    Timber.d( "So its NOT an ERROR!" );
                } else {
                    Timber.d( "So its an ERROR!" );
                    isError= true;
                }
            } else {
                Timber.d( "Answer " + i + " is correct: " + card.multipleChoiceAnswers.get( i ).correct );
                AppCompatCheckBox checkBox = (AppCompatCheckBox) answerViews[ i ].findViewById( R.id.card_answerbox );
                Timber.d( "We checked it: " + checkBox.isChecked() );
                if ( card.multipleChoiceAnswers.get( i ).correct == checkBox.isChecked() ) {
                    Timber.d( "So its NOT an ERROR!" );
                } else {
                    Timber.d( "So its an ERROR!" );
                    isError = true;
                }
            }
            // Rows are colored only outside exam mode and when "showCorrectAnswer" is true.
            if ( ( getArguments().getBoolean( "exam" ) ) || ( ! getArguments().getBoolean( "showCorrectAnswer" ) ) ) {
                // dont color correct/wrong
            } else {
                View answerContainer = null;
                // The color follows the answer's correct flag, not the user's choice: correct rows
                // turn light green and wrong rows light red.
                if ( card.multipleChoiceAnswers.get( i ).correct ) {
                    answerContainer = answerViews[ i ].findViewById( R.id.card_answerbox_container );
                    answerContainer.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.green_light ) );
                } else {
                    answerContainer = answerViews[ i ].findViewById( R.id.card_answerbox_container );
                    answerContainer.setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.red_light ) );
                }
            }
            // Disabling every control freezes the answer once it has been checked, so the result
            // saved by the caller matches what is shown.
            if ( cardBox.forceSingleChoice ) {
                answerViews[ i ].findViewById( R.id.card_radiobutton ).setEnabled( false );
            } else {
                answerViews[ i ].findViewById( R.id.card_answerbox ).setEnabled( false );
            }
        }
        return isError;
    }

    /**
     * Multiple-choice cards show only the Check button; other cards show known, partially, not
     * known and show-other-side, with partially hidden by preference. Ratings map to levels: Yes
     * 1, Partially 2, No 0. Each handler syncs, saves known data under the current learning mode,
     * notifies the listener and stores the audition result, in that order.
     */
    protected void setupActionButtons() {
        TypefaceHelper.setRegularFont( cardLayout.findViewById( R.id.btnYes ) );
        TypefaceHelper.setRegularFont( cardLayout.findViewById( R.id.btnPartially ) );
        TypefaceHelper.setRegularFont( cardLayout.findViewById( R.id.btnNo ) );
        TypefaceHelper.setRegularFont( cardLayout.findViewById( R.id.btnShowOtherSide ) );
        TypefaceHelper.setRegularFont( cardLayout.findViewById( R.id.btnCheck ) );
        Timber.d( "current card is MC -> " + card.multipleChoice );
        if ( card.multipleChoice ) {
            cardLayout.findViewById( R.id.btnYes ).setVisibility( View.GONE );
            if ( cardLayout.findViewById( R.id.btnPartially ) != null ) {
                cardLayout.findViewById( R.id.btnPartially ).setVisibility( View.GONE );
            }
            cardLayout.findViewById( R.id.btnNo ).setVisibility( View.GONE );
            cardLayout.findViewById( R.id.btnShowOtherSide ).setVisibility( View.GONE );
            cardLayout.findViewById( R.id.btnCheck ).setVisibility( View.VISIBLE );
        } else {
            cardLayout.findViewById( R.id.btnYes ).setVisibility( View.VISIBLE );
            // Only a visible partially button can trigger askToUsePartially, which itself checks
            // visibility first.
            if ( AppPrefs.shouldHidePartiallyButton( getActivity() ) ) {
                cardLayout.findViewById( R.id.btnPartially ).setVisibility( View.GONE );
            } else {
                cardLayout.findViewById( R.id.btnPartially ).setVisibility( View.VISIBLE );
                askToUsePartially();
            }
            cardLayout.findViewById( R.id.btnNo ).setVisibility( View.VISIBLE );
            cardLayout.findViewById( R.id.btnShowOtherSide ).setVisibility( View.VISIBLE );
            cardLayout.findViewById( R.id.btnCheck ).setVisibility( View.GONE );
        }
        cardLayout.findViewById( R.id.btnYes ).setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                SyncHelper.syncCardStatus( getActivity(), card, 1 );
                CardDatabase.getInstance( getActivity() ).saveKnownCardData( 1, getArguments().getInt( "learningMode" ), card );
                if ( callback != null ) {
                    callback.onLearningLevelChanged( 1 );
                }
                CardDatabase.getInstance( getActivity() ).saveAuditionResult( card.cardNbr, 1 );
            }
        } );
        cardLayout.findViewById( R.id.btnPartially ).setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                SyncHelper.syncCardStatus( getActivity(), card, 2 );
                CardDatabase.getInstance( getActivity() ).saveKnownCardData( 2, getArguments().getInt( "learningMode" ), card );
                if ( callback != null ) {
                    callback.onLearningLevelChanged( 2 );
                }
                CardDatabase.getInstance( getActivity() ).saveAuditionResult( card.cardNbr, 2 );
            }
        } );
        cardLayout.findViewById( R.id.btnNo ).setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                SyncHelper.syncCardStatus( getActivity(), card, 0 );
                CardDatabase.getInstance( getActivity() ).saveKnownCardData(0, getArguments().getInt( "learningMode" ), card );
                if ( callback != null ) {
                    callback.onLearningLevelChanged( 0 );
                }
                CardDatabase.getInstance( getActivity() ).saveAuditionResult( card.cardNbr, 0 );
            }
        } );
        cardLayout.findViewById( R.id.btnShowOtherSide ).setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                toggleSide();
            }
        } );
        // Check scores the multiple-choice answer. In exam mode, or when correct answers are not
        // shown, the result is committed at once. Otherwise the button turns red or green and gets
        // a new listener, so a second press commits 0 or 1 and the user sees the colored rows
        // before moving on.
        cardLayout.findViewById( R.id.btnCheck ).setOnClickListener( new View.OnClickListener() {

            public void onClick(View view) {
                Timber.d( "NOW we check if the Mchoice-Answer is CORRECT or NOT." );
                // 1 when an error was found; "answerStatus ^ 1" turns it into known (1) / not known (0)
                int answerStatus = ( checkMultipleChoiceAnswers() ) ? 1 : 0 ;
                // The audition result is saved on the first press; the second-press listeners
                // below save only sync status and known data.
                CardDatabase.getInstance( getActivity() ).saveAuditionResult( card.cardNbr, answerStatus ^ 1 );
                if ( ( getArguments().getBoolean( "exam" ) ) || ( ! getArguments().getBoolean( "showCorrectAnswer" ) ) ) {
                    SyncHelper.syncCardStatus( getActivity(), card, answerStatus ^ 1 );
                    CardDatabase.getInstance( getActivity() ).saveKnownCardData( answerStatus ^ 1, getArguments().getInt( "learningMode" ), card );
                    if ( callback != null ) {
                        callback.onLearningLevelChanged( answerStatus ^ 1 );
                    }
                } else {
                    if ( answerStatus != 0 ) {
                        TypefaceHelper.setHtml( cardLayout.findViewById( R.id.btnCheck ), getString( R.string.wrong_next_card ) );
                        // -1 is the color int 0xFFFFFFFF, opaque white, the same kind of value as
                        // the ContextCompat.getColor results passed to setTextColor elsewhere.
                        TypefaceHelper.setTextColor( cardLayout.findViewById( R.id.btnCheck ), -1 );
                        cardLayout.findViewById( R.id.btnCheck ).setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.red ) );
                        cardLayout.findViewById( R.id.btnCheck ).setOnClickListener( new View.OnClickListener() {

                            public void onClick(View view) {
                                SyncHelper.syncCardStatus( getActivity(), card, 0 );
                                CardDatabase.getInstance( getActivity() ).saveKnownCardData( 0, getArguments().getInt( "learningMode" ), card );
                                if ( callback != null ) {
                                    callback.onLearningLevelChanged( 0 );
                                }
                            }
                        } );
                    } else {
                        TypefaceHelper.setHtml( cardLayout.findViewById( R.id.btnCheck ), getString( R.string.correct_next_card ) );
                        TypefaceHelper.setTextColor( cardLayout.findViewById( R.id.btnCheck ), -1 );
                        cardLayout.findViewById( R.id.btnCheck ).setBackgroundColor( ContextCompat.getColor( getActivity(), R.color.green ) );
                        cardLayout.findViewById( R.id.btnCheck ).setOnClickListener( new View.OnClickListener() {

                            public void onClick(View view) {
                                SyncHelper.syncCardStatus( getActivity(), card, 1 );
                                CardDatabase.getInstance( getActivity() ).saveKnownCardData( 1, getArguments().getInt( "learningMode" ), card );
                                if ( callback != null ) {
                                    callback.onLearningLevelChanged( 1 );
                                }
                            }
                        } );
                    }
                }
                Timber.d( "So NOW we can set the explanation VISIBLE." );
                // The explanation shown after checking is the side not shown on the front, with a
                // speaker icon only when an answer language exists.
                final String explanationHtml = HtmlUtils.buildCardHtml( ( getArguments().getInt( "learningFlipSides" ) == 1 ) ? card.question : card.answer, getActivity() );
                cardLayout.findViewById( R.id.txtMultipleChoiceExplanationContainer ).setVisibility( View.VISIBLE );
                WebView txtMultipleChoiceExplanation = (WebView) cardLayout.findViewById( R.id.txtMultipleChoiceExplanation );
                Timber.d( "I set the explanation to VISIBLE." );
                HtmlUtils.loadHtmlIntoWebView( explanationHtml, txtMultipleChoiceExplanation, getActivity() );
                TextView ttsTextView = (TextView) cardLayout.findViewById( R.id.card_tts_explanation );
                // The speaker next to the explanation depends only on answerLanguage.
                int ttsVisibility = (answerLanguage == null || answerLanguage.equals( "" )) ? View.GONE : View.VISIBLE;
                ttsTextView.setVisibility( ttsVisibility );
                // The spoken text is card.answer with emphasis stripped, taken once when Check is
                // pressed.
                final String answerText = HtmlUtils.stripEmphasis( card.answer );
                TypefaceHelper.setIconText( ttsTextView, getString( R.string.icon_volume_up) );
                ttsTextView.setOnClickListener( new View.OnClickListener() {

                    public void onClick(View view) {
                        String plainAnswer = HtmlUtils.stripEmphasis( answerText );
                        ( (CardLearnPagerActivity) getActivity() ).speakText( plainAnswer, answerLanguage );
                    }
                } );
            }
        } );
    }

    /**
     * loadCard runs here, before onResume, so the buttons already have listeners when setupCard
     * first draws the card. The layout is inflated without attaching because the pager adds the
     * returned view itself.
     */
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Timber.d( "ON CREATE STUDY CARD FRAGMENT" );
        this.cardLayout = (RelativeLayout)layoutInflater.inflate( R.layout.activity_studycards, viewGroup, false);
        this.cardNbr = getArguments().getString( "cardNbr" );
        loadCard( cardNbr );
        return this.cardLayout;
    }

    /**
     * Each resume starts on the front side. For multiple-choice cards, setupActionButtons
     * reinstalls the original Check listener, replacing a one-shot next-card listener a previous
     * check may have left. super.onResume is called on both the missing-card path and the normal
     * path.
     */
    public void onResume() {
        Timber.d( "ON RESUME STUDY CARD FRAGMENT" );
        this.showingFront = true;
        if ( card != null && card.multipleChoice ) {
            setupActionButtons();
        }
        setupCard();
        // setupCard may have finished the activity when no card exists, so the header and the
        // controls that read card fields are skipped.
        if ( card == null ) {
            super.onResume();
            return;
        }
        updateCardInfo();
        updateFavoriteButton();
        updateSelectedSwitch();
        super.onResume();
    }

    /**
     * Help overlays are added once the view hierarchy exists.
     */
    public void onViewCreated(View view, Bundle bundle) {
        CardInfoFragment.showHelpOverlays(cardLayout, getActivity() );
    }

    /**
     * Fills the header with the box name, position, total count, learning level and the known,
     * partially and not-known counters. All of it runs inside a try, so any failure, for example a
     * null box when reading cardBoxName, is logged and reported to Crashlytics instead of ending
     * the screen.
     */
    protected void updateCardInfo() {
        try {
            RelativeLayout header = this.cardLayout;
            Timber.d( "Refreshing header for card " + card.cardNbr + ": " + card.knownInPlannedRow + "/" + card.timesKnown + "/" + card.timesNotKnown );
            TypefaceHelper.setIconFont( header.findViewById( R.id.cardbox_icon_lernplan ) );
            CardBox box = CardDatabase.getInstance( getActivity() ).getBox( card.cardBoxNbr );
            TypefaceHelper.setBoldHtml( cardLayout.findViewById( R.id.cardbox_txt_lernplan ), box.cardBoxName );
            TypefaceHelper.setHtml( header.findViewById( R.id.fragment_cardinfo_count ), "/ " + getArguments().getInt( "cardCount" ) );
            // The learning level is shown when lastPlannedPlayed is null or lastPlannedPlayedTs is
            // non-zero; only a non-null lastPlannedPlayed with timestamp 0 shows the gray "not
            // played yet" text.
            if ( ( card.lastPlannedPlayed == null ) || ( card.lastPlannedPlayedTs != 0 ) ) {
                TypefaceHelper.setHtml( header.findViewById( R.id.fragment_cardinfo_learning_level ), getString( R.string.learning_level ) + " " + card.knownInPlannedRow );
                TypefaceHelper.setTextColor( header.findViewById( R.id.fragment_cardinfo_learning_level ), ContextCompat.getColor( getActivity(), AppPrefs.getKnownColorRes( card.knownInPlannedRow ) ) );
            } else {
                TypefaceHelper.setHtml( header.findViewById( R.id.fragment_cardinfo_learning_level ), getString( R.string.not_played_yet ) );
                TypefaceHelper.setTextColor( header.findViewById( R.id.fragment_cardinfo_learning_level ), ContextCompat.getColor( getActivity(), R.color.belvifen_font_gray_light ) );
            }
            // The position argument is zero-based, so position 0 displays "1" next to "/ " and the
            // cardCount argument.
            TypefaceHelper.setBoldHtml( header.findViewById( R.id.fragment_cardinfo_number ), "" + ( getArguments().getInt( "position" ) + 1 ) );
            TypefaceHelper.setIconText( header.findViewById( R.id.fragment_cardinfo_known_icon ), getString( R.string.icon_ok) );
            TypefaceHelper.setHtml( header.findViewById( R.id.fragment_cardinfo_known ), card.timesKnown + "" );
            // The partially-known counter follows the same preference as the partially button, so
            // counts for a hidden rating are not shown.
            if ( AppPrefs.shouldHidePartiallyButton( getActivity() ) ) {
                header.findViewById( R.id.fragment_cardinfo_half_known_icon ).setVisibility( View.GONE );
                header.findViewById( R.id.fragment_cardinfo_half_known ).setVisibility( View.GONE );
            } else {
                header.findViewById( R.id.fragment_cardinfo_half_known_icon ).setVisibility( View.VISIBLE );
                header.findViewById( R.id.fragment_cardinfo_half_known ).setVisibility( View.VISIBLE );
                TypefaceHelper.setIconText( header.findViewById( R.id.fragment_cardinfo_half_known_icon ), getString( R.string.icon_pie_chart ) );
                TypefaceHelper.setHtml( header.findViewById( R.id.fragment_cardinfo_half_known ), card.timesHalfKnown + "" );
            }
            TypefaceHelper.setIconText( header.findViewById( R.id.fragment_cardinfo_not_known_icon ), getString( R.string.icon_remove) );
            TypefaceHelper.setHtml( header.findViewById( R.id.fragment_cardinfo_not_known ), card.timesNotKnown + "" );
        } catch ( Exception e2 ) {
            // Reporting has its own try so that a Crashlytics failure is logged as well and does
            // not escape the outer handler.
            try {
                FirebaseCrashlytics.getInstance().recordException( e2 );
            } catch ( Exception ex ) {
                Timber.e( "Fabric was not yet initialized!" );
            }
            Timber.e(e2);
        }
    }

    /**
     * Draws the current side and resets per-draw state: study guide, answer input, categories,
     * hidden explanation, card text, multiple-choice rows, favorite, switch, speaker and Check
     * visibility. It retries loadCard when card is null and finishes the activity if the card is
     * still missing.
     */
    public void setupCard() {
        if (card == null) {
            loadCard( cardNbr );
        }
        if (card == null) {
            getActivity().finish();
        } else {
            Timber.d( "setupCard for: " + card.cardNbr );
            final String otherSideText;
            // The study guide appears on the first non-exam, non-multiple-choice card and is
            // switched off in the default preferences right away, so it shows only once across
            // sessions.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getBoolean( "firstTimeStudying", true ) && ! getArguments().getBoolean( "exam" ) && ! card.multipleChoice) {
                cardLayout.findViewById(R.id.studyGuide).setVisibility(View.VISIBLE);
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).edit();
                edit.putBoolean( "firstTimeStudying", false );
                edit.apply();
            } else {
                cardLayout.findViewById(R.id.studyGuide).setVisibility(View.GONE);
            }
            EditText editText = (EditText) cardLayout.findViewById(R.id.studyingYourAnswer);
            Timber.d("### Value in studyingYourAnswer is: " + editText.getText());
            // On the back side an empty answer field is hidden. Typed text stays visible, so an
            // answer entered on the front can be compared after flipping. On the front, the field
            // follows the preference and is never shown for multiple-choice cards.
            if (editText.getText().toString().trim().equals("") && ! showingFront) {
                Timber.d("### Hiding studyingYourAnswer.");
                editText.setVisibility(View.GONE);
            } else if (AppPrefs.shouldShowAnswerInput( getActivity() ) && ! card.multipleChoice) {
                editText.setVisibility(View.VISIBLE);
            } else {
                editText.setVisibility(View.GONE);
            }
            showCategories();
            // The explanation belongs to a finished check, so every redraw hides it until Check is
            // pressed again.
            cardLayout.findViewById( R.id.txtMultipleChoiceExplanationContainer ).setVisibility( View.GONE );
            if ( showingFront ) {
                cardLayout.findViewById( R.id.card_textWeb ).setVisibility( View.VISIBLE );
                TypefaceHelper.setHtml( cardLayout.findViewById( R.id.btnShowOtherSide ), getString( R.string.show_answer ) );
                String htmlString = null;
                // learningFlipSides 1 shows the answer as the front text; any other value shows
                // the question.
                if ( getArguments().getInt( "learningFlipSides" ) == 1 ) {
                    htmlString = card.answer;
                } else {
                    htmlString = card.question;
                }
                WebView cardWebView = (WebView) cardLayout.findViewById( R.id.card_textWeb );
                cardTextView = cardWebView;
                HtmlUtils.loadHtmlIntoWebView( HtmlUtils.buildCardHtml( htmlString, getActivity() ), cardWebView, getActivity() );
                cardWebView.invalidate();
                if ( card.multipleChoice ) {
                    if ( getArguments().getInt( "learningFlipSides" ) == 1 ) {
                        otherSideText = card.question;
                    } else {
                        otherSideText = card.answer;
                    }
                    ((LinearLayout) cardLayout.findViewById(R.id.containerMC)).removeAllViews();
                    if ( card.multipleChoiceAnswers != null ) {
                        // The array is sized to the answer list and filled in list order through
                        // answerIndex, keeping the index link checkMultipleChoiceAnswers relies
                        // on.
                        answerViews = new View[ card.multipleChoiceAnswers.size() ];
                        int answerIndex = 0;
                        for ( final MultipleChoice multipleChoice : card.multipleChoiceAnswers ) {
                            Timber.d( "Adding MC Answer:" + multipleChoice.text );

                            final View answerRow = LayoutInflater.from( getActivity() ).inflate( R.layout.list_row_mc, (LinearLayout) cardLayout.findViewById( R.id.containerMC ), false );
                            answerRow.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT ) );
                            HtmlUtils.loadHtmlIntoWebView( HtmlUtils.buildCardHtml( multipleChoice.text, getActivity() ), (WebView) answerRow.findViewById( R.id.card_answerbox_text ), getActivity() );
                            answerRow.findViewById( R.id.card_answerbox_text ).setOnTouchListener( new View.OnTouchListener() {

                                // 0: idle, 1: pressed, 2: moved while pressed, 3: interrupted
                                private int touchState = 0;
                                private float downX, downY;

                                // Lets a tap on the answer text toggle the row's radio button or
                                // checkbox. Every branch returns false, so the WebView still
                                // receives the event for its own handling. ACTION_UP resets the
                                // state to 0 and forwards a click only after a plain press.
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    int action = motionEvent.getAction();
                                    if ( action == MotionEvent.ACTION_DOWN ) {
                                        downX = motionEvent.getX();
                                        downY = motionEvent.getY();
                                        // A second ACTION_DOWN before an ACTION_UP marks the
                                        // gesture as interrupted, so it cannot count as a tap.
                                        if ( touchState == 0 ) {
                                            touchState = 1;
                                            return false;
                                        }
                                        touchState = 3;
                                        return false;
                                    }
                                    if ( action == MotionEvent.ACTION_MOVE ) {
                                        // Movement within the system touch slop on both axes keeps
                                        // the press a tap. With a slop of 24 pixels, a 10-pixel
                                        // drift stays in state 1, while 30 pixels on either axis
                                        // moves it to state 2.
                                        int slop = ViewConfiguration.get( view.getContext() ).getScaledTouchSlop();
                                        if ( ( touchState == 1 ) && ( Math.abs( motionEvent.getX() - downX ) <= slop ) && ( Math.abs( motionEvent.getY() - downY ) <= slop ) ) {
                                            return false;
                                        }
                                        // A pressed or already-moved gesture becomes or stays
                                        // "moved"; a move from idle or interrupted marks it
                                        // interrupted.
                                        if ( ( touchState == 1 ) || ( touchState == 2 ) ) {
                                            touchState = 2;
                                            return false;
                                        }
                                        touchState = 3;
                                        return false;
                                    }
                                    if ( action == MotionEvent.ACTION_UP ) {
                                        int lastState = touchState;
                                        touchState = 0;
                                        // Only a gesture still in state 1 at release counts as a
                                        // tap; moved or interrupted gestures just reset.
                                        if ( lastState != 1 ) {
                                            return false;
                                        }
                                        // performClick toggles the control the row shows, the
                                        // radio button or the checkbox, and runs its click
                                        // listener if one was set.
                                        if ( cardBox.forceSingleChoice ) {
                                            answerRow.findViewById( R.id.card_radiobutton ).performClick();
                                            return false;
                                        }
                                        answerRow.findViewById( R.id.card_answerbox ).performClick();
                                        return false;
                                    }
                                    if ( action == MotionEvent.ACTION_CANCEL ) {
                                        touchState = 0;
                                        return false;
                                    }
                                    // getAction keeps pointer-index bits, so secondary-pointer
                                    // events match none of the checks above and land here, marking
                                    // the gesture interrupted.
                                    touchState = 3;
                                    return false;
                                }
                            });
                            // Each row has its own speaker, which speaks that answer's text in
                            // answerLanguage.
                            if ( ( answerLanguage == null ) || answerLanguage.equals( "" ) ) {
                                answerRow.findViewById( R.id.card_tts_mc ).setVisibility( View.GONE );
                            } else {
                                answerRow.findViewById( R.id.card_tts_mc ).setVisibility( View.VISIBLE );
                                TypefaceHelper.setIconText( answerRow.findViewById( R.id.card_tts_mc ), getString( R.string.icon_volume_up) );
                                answerRow.findViewById( R.id.card_tts_mc ).setOnClickListener( new View.OnClickListener() {

                                    public void onClick(View view) {
                                        String strippedText = HtmlUtils.stripEmphasis( multipleChoice.text );
                                        ( (CardLearnPagerActivity) getActivity() ).speakText( strippedText, answerLanguage );
                                    }
                                } );
                            }
                            // A row keeps only the control that matches the box: a radio button
                            // for single choice, a checkbox otherwise.
                            if ( cardBox.forceSingleChoice ) {
                                ( (AppCompatCheckBox) answerRow.findViewById( R.id.card_answerbox )).setVisibility( View.GONE );
                            } else {
                                ( (AppCompatRadioButton) answerRow.findViewById( R.id.card_radiobutton ) ).setVisibility( View.GONE );
                            }
                            answerViews[ answerIndex ] = answerRow;
                            answerIndex++;
                            ((LinearLayout) cardLayout.findViewById(R.id.containerMC)).addView(answerRow);
                            // Outside exam mode with correct answers shown, radio buttons get no
                            // listener, so the Check button scores the card. Otherwise a
                            // single-choice radio click checks and commits the result at once.
                            // Checkbox rows get no listener in either case and rely on Check.
                            if ( ( ! getArguments().getBoolean( "exam" ) ) && ( getArguments().getBoolean( "showCorrectAnswer" ) ) ) {
                                // dont set the listeners
                            } else {
                                if ( cardBox.forceSingleChoice ) {
                                    ( ( AppCompatRadioButton ) answerRow.findViewById( R.id.card_radiobutton ) ).setOnClickListener( new View.OnClickListener() {

                                        public void onClick(View view) {
                                            Timber.d( StudyCardFragment.class.toString(), "*** Clicked radio button: We should now proceed to next card!" );
                                            // An error gives answerStatus 1, which XOR 1 turns
                                            // into level 0 (not known); no error gives level 1
                                            // (known).
                                            int answerStatus = ( checkMultipleChoiceAnswers() ) ? 1 : 0 ;
                                            SyncHelper.syncCardStatus( getActivity(), card, answerStatus ^ 1 );
                                            CardDatabase.getInstance( getActivity() ).saveAuditionResult( card.cardNbr, answerStatus ^ 1 );
                                            CardDatabase.getInstance( getActivity() ).saveKnownCardData( answerStatus ^ 1, getArguments().getInt( "learningMode" ), card );
                                            if ( callback != null ) {
                                                callback.onLearningLevelChanged( answerStatus ^ 1 );
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            } else {
                // Back side: learningFlipSides 1 shows the question here, any other value the
                // answer.
                TypefaceHelper.setHtml( cardLayout.findViewById( R.id.btnShowOtherSide ), getString( R.string.show_question ) );
                cardLayout.findViewById( R.id.card_textWeb ).setVisibility( View.VISIBLE );
                String htmlString = null;
                if ( getArguments().getInt( "learningFlipSides" ) == 1 ) {
                    htmlString = card.question;
                } else {
                    htmlString = card.answer;
                }
                WebView cardWebView = (WebView) cardLayout.findViewById( R.id.card_textWeb );
                cardTextView = cardWebView;
                HtmlUtils.loadHtmlIntoWebView( HtmlUtils.buildCardHtml( htmlString, getActivity() ), cardWebView, getActivity() );
                cardWebView.invalidate();
            }
            // Favorite, switch and speaker are refreshed after every draw, so the speaker always
            // matches the side now shown.
            updateFavoriteButton();
            updateSelectedSwitch();
            setupTextToSpeech();
            // Check is hidden for ordinary cards, and for single-choice cards in exam mode or
            // without correct-answer display, where a radio click commits the result. It is shown
            // for all other multiple-choice cases.
            if ( ( ! card.multipleChoice ) || ( ( cardBox.forceSingleChoice ) && ( card.multipleChoice ) && ( getArguments().getBoolean( "exam" ) || ( ! getArguments().getBoolean( "showCorrectAnswer" )))) ) {
                cardLayout.findViewById( R.id.btnCheck ).setVisibility( View.GONE );
            } else {
                cardLayout.findViewById( R.id.btnCheck ).setVisibility( View.VISIBLE );
            }
            // The host activity keeps a reference to this card's layout in placeholderView.
            if ( getActivity() instanceof CardLearnPagerActivity ) {
                Timber.d( StudyCardFragment.class.getName(), "*** Giving view of FragmentStudyCard to CardLearnPagerActivity." );
                ( (CardLearnPagerActivity) getActivity() ).placeholderView = this.cardLayout;
            }
        }
    }

    /**
     * Only non-multiple-choice cards flip. Flipping inverts showingFront and redraws everything
     * through setupCard, including the speaker text and language.
     */
    public void toggleSide() {
        if ( ! card.multipleChoice ) {
            showingFront = !showingFront;
            Timber.d( "SHOWING FRONT SIDE: " + showingFront );
            setupCard();
        }
    }
}
