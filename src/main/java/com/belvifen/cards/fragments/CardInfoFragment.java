/*
 * Shows one card's details as a page of CardPagerActivity: question and answer HTML in WebViews,
 * categories, keyword tokens, multiple-choice options with their correct marks, and a header bar
 * with box name, position, learning level and known/half/not-known counts. The header reads values
 * stored by the public setters, while the card itself comes from the arguments bundle keys
 * cardNbr, cardPos and cardsCount. Android's lifecycle fixes the order: onCreateView inflates
 * rootView, onViewCreated queues the help tour, onActivityCreated fills the header, and each
 * onResume reloads the card from CardDatabase and rebinds it. The favorite and learning toggles
 * write straight to the database and change the shared card object in place, and onPause blanks
 * both WebViews.
 */
package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.WebViewHelper;

import app.db.CardDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class CardInfoFragment extends Fragment {

    /**
     * Inflated layout root, set in onCreateView; every view lookup in this class goes through it,
     * so no binding method may run before onCreateView has returned.
     */
    private LinearLayout rootView;

    /**
     * Loaded fresh from CardDatabase by bindCard on every onResume; the favorite and learning
     * toggles change it in place alongside their database writes.
     */
    private Card card;

    /**
     * Box of the loaded card, read in bindCard; only its forceSingleChoice flag is used, to choose
     * radio buttons or checkboxes for multiple-choice rows.
     */
    private CardBox cardBox;

    /**
     * Box number supplied through the setter; updateInfoBar looks the box up by this value, not by
     * the loaded card's box number, and closes the activity when no box matches.
     */
    private String cardBoxNbr;

    /**
     * Overwritten by bindCard with the cardNbr argument, so a value given through setCardNbr does
     * not decide which card gets loaded.
     */
    private String cardNbr;

    /**
     * Shown as the learning level text in the header and used to pick its color, unless the card
     * counts as not yet played.
     */
    private int learningLevel;

    /**
     * Formatted last-play time; setLastPlayedTimestamp replaces it, so whichever of the two
     * setters runs last decides its value.
     */
    private String lastPlayedText;

    /**
     * Seconds since the epoch; together with a non-null lastPlayedText, a value of 0 makes
     * updateInfoBar treat the card as not yet played.
     */
    private int lastPlayedTimestamp;

    /**
     * Only whether this is non-empty matters here: it shows or hides the question speaker button.
     */
    private String questionLanguage;

    /**
     * A non-empty value shows the answer speaker button and also a speaker on every
     * multiple-choice row built in bindCard.
     */
    private String answerLanguage;

    /**
     * The three counts are shown as plain numbers in the header; the half-known one is hidden
     * together with its icon when the preference hides the partial button.
     */
    private int knownCount;

    private int halfKnownCount;

    private int notKnownCount;

    /**
     * Kept so onPause can load a blank page into it, which stops any media still playing inside
     * the card HTML.
     */
    private WebView questionWebView;

    /**
     * Answer view, set up with JavaScript enabled in bindCard and blanked in onPause like the
     * question view.
     */
    private WebView answerWebView;

    public void setAnswerLanguage(String answerLanguage) {
        this.answerLanguage = answerLanguage;
    }

    public void setCardBoxNbr(String cardBoxNbr) {
        this.cardBoxNbr = cardBoxNbr;
    }

    public void setCardNbr(String cardNbr) {
        this.cardNbr = cardNbr;
    }

    /**
     * Draws a filled or empty star from card.favorite and installs the toggle handler. The handler
     * flips the in-memory flag first, writes that new value to the database, shows a toast, then
     * calls this method again to redraw the star; setOnClickListener replaces the earlier
     * listener, so handlers do not pile up.
     */
    private void updateFavoriteIcon() {
        if (card.favorite) {
            TypefaceHelper.setIconText(rootView.findViewById(R.id.ic_favorite),
                    getString(R.string.icon_star));
        } else {
            TypefaceHelper.setIconText(rootView.findViewById(R.id.ic_favorite),
                    getString(R.string.icon_star_empty));
        }

        rootView.findViewById(R.id.ic_favorite).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Update DB.
                        card.favorite = !card.favorite;
                        CardDatabase.getInstance(getActivity()).updateCardFavorite(
                                card.cardNbr, card.favorite);

                        // Inform user.
                        String message = card.favorite ?
                                getString(R.string.marked_as_favorite) :
                                    getString(R.string.unmarked_as_favorite);
                        HtmlUtils.showToast(message, getActivity());

                        // Update Star.
                        updateFavoriteIcon();
                        refreshHeader();
                    }
                });
    }

    private void refreshHeader(){
    }

    /**
     * Matches the switch and the active/inactive label to card.selectedForLearning and installs
     * the toggle handler. A click on a SwitchCompat already flips its own checked state; the
     * handler flips the card field to match, stores it, updates the label and shows a toast, and
     * the closing call re-syncs the switch from the field.
     */
    private void updateSelectedForLearning() {
        SwitchCompat selectedForLearningSwitch = (SwitchCompat) rootView.findViewById(R.id.selectedForLearningSwitch);
        selectedForLearningSwitch.setChecked(card.selectedForLearning);

        if(card.selectedForLearning){
            ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
        }else{
            ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
        }

        selectedForLearningSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update DB.
                card.selectedForLearning = !card.selectedForLearning;
                CardDatabase.getInstance(getActivity()).updateCardSelectedForLearning(
                        card.cardNbr, card.selectedForLearning);

                // Inform user.
                String message;
                if(card.selectedForLearning){
                    message = getString(R.string.marked_for_learning);
                    ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
                }else{
                    message = getString(R.string.unmarked_for_learning);
                    ((TextView) rootView.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
                }
                HtmlUtils.showToast(message, getActivity());

                updateSelectedForLearning();
            }
        });
    }

    /**
     * Each speaker button is visible only when its language is non-null and non-empty. What gets
     * spoken is the card's own question or answer HTML turned into plain text; the language fields
     * decide visibility only.
     */
    private void setupTtsButtons() {
        if (questionLanguage != null && !questionLanguage.equals("")) {
            rootView.findViewById(R.id.card_tts_q).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.card_tts_q).setVisibility(View.GONE);
        }

        if (answerLanguage != null && !answerLanguage.equals("")) {
            rootView.findViewById(R.id.card_tts_a).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.card_tts_a).setVisibility(View.GONE);
        }

        TypefaceHelper.setIconText(rootView.findViewById(R.id.card_tts_q),
                getString(R.string.icon_volume_up));
        // Both speaker handlers cast the host to CardPagerActivity, so a click while hosted by any
        // other activity throws ClassCastException; the text is read from the card at click time,
        // and the tag "q" or "a" tells speak which side is being read.
        rootView.findViewById(R.id.card_tts_q).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String spokenQuestion = HtmlUtils.htmlToPlainString(card.question);

                // Play the part.
                ((CardPagerActivity) getActivity())
                .speak(spokenQuestion, "q");
            }
        });

        TypefaceHelper.setIconText(rootView.findViewById(R.id.card_tts_a),
                getString(R.string.icon_volume_up));
        rootView.findViewById(R.id.card_tts_a).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String spokenAnswer = HtmlUtils.htmlToPlainString(card.answer);

                // Play the part.
                ((CardPagerActivity) getActivity()).speak(spokenAnswer, "a");
            }
        });
    }

    /**
     * Builds a guided tour of the header controls, one rectangle-shaped prompt per view the layout
     * actually contains, in the order learning switch, favorite star, learning level, then known,
     * half-known and not-known counts. It is static, so it needs only a view tree and an activity,
     * not a bound card.
     */
    static void showHelpOverlays(final ViewGroup rootView, final Activity activity){
        final SwitchCompat selectedForLearningSwitch = (SwitchCompat) rootView.findViewById(R.id.selectedForLearningSwitch);
        final TextView favoriteIcon = (TextView) rootView.findViewById(R.id.ic_favorite);
        final TextView learningLevelView = (TextView) rootView.findViewById(R.id.fragment_cardinfo_learning_level);
        final TextView knownView = (TextView) rootView.findViewById(R.id.fragment_cardinfo_known);
        final TextView halfKnownView = (TextView) rootView.findViewById(R.id.fragment_cardinfo_half_known);
        final TextView notKnownView = (TextView) rootView.findViewById(R.id.fragment_cardinfo_not_known);


        // Posting to the root view defers the tour until after layout, so each prompt can find its
        // target's size and position on screen.
        rootView.post(new Runnable(){
            @Override
            public void run() {
                ShowcaseConfig config = new ShowcaseConfig();
                // Each prompt in the sequence appears after a 300 ms delay.
                config.setDelay(300L);
                // The sequence ID and each prompt's singleUse ID let the showcase library remember
                // what was already shown, so a prompt that was seen or skipped does not come back.
                MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, "cardInfoExplanation");
                sequence.setConfig(config);

                // A view that findViewById did not find is left out of the tour instead of causing
                // a failure; the remaining prompts keep their order.
                if(selectedForLearningSwitch != null){
                    MaterialShowcaseView.Builder prompt = new MaterialShowcaseView.Builder(activity);
                    prompt.setTarget(selectedForLearningSwitch);
                    prompt.withRectangleShape();
                    prompt.setContentText(activity.getString(R.string.cardHeaderExplanationActivateButton));
                    prompt.setDismissOnTouch(true);
                    prompt.singleUse("activateButton");
                    prompt.setDismissText(activity.getString(R.string.understoodButton));
                    prompt.setSkipText(activity.getString(R.string.skipButton));


                    sequence.addSequenceItem(prompt.build());
                }
                if(favoriteIcon != null){
                    MaterialShowcaseView.Builder prompt = new MaterialShowcaseView.Builder(activity);
                    prompt.setTarget(favoriteIcon);
                    prompt.withRectangleShape();
                    prompt.setContentText(activity.getString(R.string.cardHeaderExplanationFavoriteButton));
                    prompt.setDismissOnTouch(true);
                    prompt.singleUse("favoriteButton");
                    prompt.setDismissText(activity.getString(R.string.understoodButton));
                    prompt.setSkipText(activity.getString(R.string.skipButton));


                    sequence.addSequenceItem(prompt.build());
                }

                if(learningLevelView != null){
                    MaterialShowcaseView.Builder prompt = new MaterialShowcaseView.Builder(activity);
                    prompt.setTarget(learningLevelView);
                    prompt.withRectangleShape();
                    prompt.setContentText(activity.getString(R.string.cardHeaderExplanationStudyLevel));
                    prompt.setDismissOnTouch(true);
                    prompt.singleUse("studyLevelCard");
                    prompt.setDismissText(activity.getString(R.string.understoodButton));
                    prompt.setSkipText(activity.getString(R.string.skipButton));


                    sequence.addSequenceItem(prompt.build());
                }

                if(knownView != null){
                    MaterialShowcaseView.Builder prompt = new MaterialShowcaseView.Builder(activity);
                    prompt.setTarget(knownView);
                    prompt.withRectangleShape();
                    prompt.setContentText(activity.getString(R.string.cardHeaderExplanationCorrect));
                    prompt.setDismissOnTouch(true);
                    prompt.singleUse("knownCountCard");
                    prompt.setDismissText(activity.getString(R.string.understoodButton));
                    prompt.setSkipText(activity.getString(R.string.skipButton));


                    sequence.addSequenceItem(prompt.build());
                }

                if(halfKnownView != null){
                    MaterialShowcaseView.Builder prompt = new MaterialShowcaseView.Builder(activity);
                    prompt.setTarget(halfKnownView);
                    prompt.withRectangleShape();
                    prompt.setContentText(activity.getString(R.string.cardHeaderExplanationHalf));
                    prompt.setDismissOnTouch(true);
                    prompt.singleUse("halfKnownCountCard");
                    prompt.setDismissText(activity.getString(R.string.understoodButton));
                    prompt.setSkipText(activity.getString(R.string.skipButton));


                    sequence.addSequenceItem(prompt.build());
                }
                if(notKnownView != null){
                    MaterialShowcaseView.Builder prompt = new MaterialShowcaseView.Builder(activity);
                    prompt.setTarget(notKnownView);
                    prompt.withRectangleShape();
                    prompt.setContentText(activity.getString(R.string.cardHeaderExplanationFalse));
                    prompt.setDismissOnTouch(true);
                    prompt.singleUse("notKnownCountCard");
                    prompt.setDismissText(activity.getString(R.string.understoodButton));
                    prompt.setSkipText(activity.getString(R.string.skipButton));

                    sequence.addSequenceItem(prompt.build());
                }

                sequence.start();
            }
        });
    }

    /**
     * Hides the category WebView when the card has no categories or only the root category (ID
     * "0"); otherwise joins the names into one gray italic HTML snippet and loads it.
     */
    private void updateCategories() {
        WebView categoryView = (WebView) rootView.findViewById(R.id.card_category);

        // Check count, hide if none.
        if(card.categories.size() == 0){
            categoryView.setVisibility(View.GONE);
        }else{
            categoryView.setVisibility(View.VISIBLE);
        }

        // Add the categories as content.
        StringBuffer sb = new StringBuffer();
        if (card.categories.size() == 1 && card.categories.get(0).categoryId.equals("0")){
            // Category is Root. Leave.
            categoryView.setVisibility(View.GONE);
        } else {
            // Normal category.
            int i=0;
            // Names are joined with a line break for apps whose package name starts with the
            // prefix tested below and with a comma for all others; categories A and B become
            // "A<br>B" or "A, B".
            for (Category c : card.categories){
                if (i > 0) {
                    // Apps of this package list categories on separate lines.
                    if (getContext().getPackageName().startsWith("com.schluetersche.tfa.cards")) {
                        sb.append("<br>");
                    } else {
                        sb.append(", ");
                    }
                }
                // Each name goes through HtmlUtils.toSpanned twice, keeping the plain string each
                // time, and is then HTML-encoded, so any markup left in the name is displayed as
                // text instead of being interpreted.
                sb.append(TextUtils.htmlEncode(HtmlUtils.toSpanned(HtmlUtils.toSpanned(c.categoryName).toString()).toString()));
                i++;
            }

            // Inserted at position 0 after the loop so the whole joined list sits inside one
            // styled span.
            sb.insert(0, "<span style=\"color: #8e8e8e;\"><i>");
            sb.append("</i></span>");

            HtmlUtils.loadHtmlIntoWebView(sb.toString(), categoryView, getActivity());
        }
    }

    /**
     * Rebuilds the keyword token row from the database. The container is cleared and refilled only
     * when at least one keyword exists; a null or empty result leaves the container as it was.
     */
    private void updateKeywords(){
        ArrayList<Keyword> keywords = CardDatabase.getInstance(getActivity()).getCardKeywords(card.cardNbr);
        Timber.d("### When viewing the cards, the keywords are: " + keywords);
        if(keywords != null && keywords.size() > 0){
            FlexboxLayout keywordsOfCard = (FlexboxLayout) rootView.findViewById(R.id.keywordsOfCardContainer);
            keywordsOfCard.removeAllViews();
            for(Keyword k : keywords){
                Timber.d("***** Keyword for card " + card.cardNbr + ": " + k.keywordText);
                // One inflated keyword_token view per keyword, added in the order the database
                // returns them.
                View tokenView = LayoutInflater.from(getContext()).inflate(R.layout.keyword_token, null);
                ((TextView) tokenView.findViewById(R.id.keywordToken)).setText(k.keywordText);
                keywordsOfCard.addView(tokenView);
            }
        }
    }

    /**
     * Reloads the card named by the cardNbr argument and fills every card view; it runs on each
     * onResume, so database changes made elsewhere show up when the page comes back. When no card
     * is found it closes the host activity and returns before touching any views.
     */
    private void bindCard() {
        // Setup controls.
        cardNbr = this.getArguments().getString("cardNbr");
        card = CardDatabase.getInstance(getActivity()).getCard(cardNbr);

        // Cancelled case?
        if (card == null) {
            getActivity().finish();
            return;
        }
        // The box matters further down only for multiple-choice cards, where it chooses single- or
        // multiple-choice controls.
        cardBox = CardDatabase.getInstance(getActivity()).getBox(card.cardBoxNbr);

        GradientDrawable colorCircle = new GradientDrawable();

        boolean cardWasNotPlayedYet = false;
        if((lastPlayedText == null || lastPlayedTimestamp == 0)){
            cardWasNotPlayedYet = true;
        }else{
            Timber.d("lastPlannedPlayed is: " + lastPlayedText);
        }

        int color = -1;

        if(cardWasNotPlayedYet){
            color = AppPrefs.getKnownColorRes(color);
        }else{
            color = AppPrefs.getKnownColorRes(learningLevel);
        }

        Timber.d("Color code is: " + color);

        colorCircle.setColor(ContextCompat.getColor(getActivity(),color));
        colorCircle.setShape(GradientDrawable.OVAL);

        colorCircle.setSize(200,200);

        // Populate data.
        HtmlUtils.loadHtmlIntoWebView(HtmlUtils.buildCardHtml(card.question, getActivity()),
                questionWebView = (WebView) rootView.findViewById(R.id.card_questionWeb), getActivity());

        // Populate categories
        updateCategories();
        // Populate keywords
        updateKeywords();

        // Option rows are rebuilt from the database each time, after the container is emptied, and
        // the standard answer view stays hidden for multiple-choice cards.
        if (card.multipleChoice) {
            // Process MC.
            card.multipleChoiceAnswers = CardDatabase.getInstance(getActivity()).getMultipleChoiceAnswers(card.cardNbr, false);

            // The answers are stored on the card object, so the row loop below reads
            // card.multipleChoiceAnswers; a null list logs a count of 0 and adds no rows.
            Timber.d("card has MC answer count: " + (card.multipleChoiceAnswers == null ? 0 : card.multipleChoiceAnswers.size()));

            // Hide standard answer box.
            rootView.findViewById(R.id.card_answerWeb).setVisibility(View.GONE);

            // Wipe out container.
            ((LinearLayout) rootView.findViewById(R.id.containerMC)).removeAllViews();

            // Add the answers.
            if (card.multipleChoiceAnswers != null) {
                for (final MultipleChoice choice : card.multipleChoiceAnswers) {
                    Timber.d("Adding MC Answer:" + choice.text);

                    // Inflated without a parent, so the layout params on the next line supply full
                    // width and wrapped height inside the container.
                    View v = LayoutInflater.from(getActivity()).inflate(R.layout.list_row_mc, null);
                    v.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT));
                    HtmlUtils.loadHtmlIntoWebView(HtmlUtils.buildCardHtml(choice.text, getActivity()),
                            ((WebView) v.findViewById(R.id.card_answerbox_text)), getActivity());

                    // Make TTS visible?
                    if (answerLanguage != null && !answerLanguage.equals("")) {
                        // The row speaker follows the same answerLanguage rule as the main answer
                        // button and reads this option's text, reduced to plain text, under the
                        // answer tag "a".
                        v.findViewById(R.id.card_tts_mc).setVisibility(View.VISIBLE);

                        // Enable TTS support.
                        TypefaceHelper.setIconText(v.findViewById(R.id.card_tts_mc), getString(R.string.icon_volume_up));
                        v.findViewById(R.id.card_tts_mc).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                String tts = choice.text;
                                tts = HtmlUtils.htmlToPlainString(tts);
                                // Play the part.
                                ((CardPagerActivity) getActivity()).speak(tts, "a");
                            }
                        });
                    } else {
                        v.findViewById(R.id.card_tts_mc).setVisibility(View.GONE);
                    }

                    // Rows show the correct marks read-only: single-choice boxes use a radio
                    // button and hide the checkbox, other boxes the reverse, each checked when the
                    // option is correct and disabled so the user cannot change it.
                    if (cardBox.forceSingleChoice) {
                        // Use radio buttons.
                        v.findViewById(R.id.card_answerbox).setVisibility(View.GONE);
                        ((AppCompatRadioButton) v.findViewById(R.id.card_radiobutton)).setChecked(choice.correct);
                        v.findViewById(R.id.card_radiobutton).setEnabled(false);
                    } else {
                        // Use checkboxes.
                        v.findViewById(R.id.card_radiobutton).setVisibility(View.GONE);
                        ((AppCompatCheckBox) v.findViewById(R.id.card_answerbox)).setChecked(choice.correct);
                        v.findViewById(R.id.card_answerbox).setEnabled(false);
                    }

                    ((LinearLayout) rootView.findViewById(R.id.containerMC)).addView(v);
                }
            }
        }

        // Populate answer.
        if (!card.multipleChoice) {
            // Only non-multiple-choice cards make the answer view visible again; the answer HTML
            // below is loaded in both cases, into a hidden view for multiple-choice cards.
            rootView.findViewById(R.id.card_answerWeb).setVisibility(View.VISIBLE);
        }
        String htmlAnswer = HtmlUtils.buildCardHtml(card.answer, getActivity());

        answerWebView = (WebView) rootView.findViewById(R.id.card_answerWeb);
        // JavaScript and a WebChromeClient are set up here for the answer view only.
        answerWebView.getSettings().setJavaScriptEnabled(true);
        answerWebView.setWebChromeClient(new WebChromeClient());
        HtmlUtils.loadHtmlIntoWebView(htmlAnswer, answerWebView, getActivity());

        // These run last because they all read fields of the card loaded above.
        updateFavoriteIcon();
        updateSelectedForLearning();
        setupTtsButtons();
        refreshHeader();
    }

    /**
     * Runs after onCreateView and onViewCreated, so rootView exists; since the header reads
     * setter-supplied values, those setters must be called before this point for their values to
     * appear.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        // Default onActivityCreated.
        super.onActivityCreated(bundle);

        // Read properties and setup view.
        updateInfoBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (LinearLayout) inflater.inflate(R.layout.activity_card,
                container, false);
        return rootView;
    }

    @Override
    public void onPause() {
        // Loading a blank page into both WebViews stops any audio or other media still playing in
        // the card HTML when the page leaves the screen.
        Timber.d("### Stopping all MP3 playback of this card ...");
        WebViewHelper.loadBlankPage(questionWebView);
        WebViewHelper.loadBlankPage(answerWebView);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Rebinding on each resume also reloads the content that onPause blanked.
        super.onResume();
        bindCard();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Passes the rootView field rather than the view argument; both are the same object, since
        // onCreateView returned rootView.
        showHelpOverlays(rootView, getActivity());
    }


    public void setLearningLevel(int i) {
        learningLevel = i;
    }

    public void setKnownLastTime(int i) {
        // The value is ignored.
    }

    public void setLastPlayedText(String date) {
        lastPlayedText = date;
    }

    /**
     * Multiplying as a long avoids int overflow: 1,700,000,000 seconds times 1000 exceeds
     * 2,147,483,647 as an int but fits a long. The text uses the device's default time zone and
     * locale, and a timestamp of 0 still yields non-null text, which updateInfoBar reads as not
     * yet played.
     */
    public void setLastPlayedTimestamp(int timeInSeconds) {
        lastPlayedTimestamp = timeInSeconds;
        Date myDate = new Date(((long) timeInSeconds)*1000);
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        lastPlayedText = sdf2.format(myDate);
    }

    public void setQuestionLanguage(String language) {
        questionLanguage = language;
    }


    public void setRepetition(int i) {
        // The value is ignored.
    }

    public void setSelectedForLearning(int i) {
        // The value is ignored.
    }

    public void setHalfKnownCount(int i) {
        halfKnownCount = i;
    }

    public void setKnownCount(int i) {
        knownCount = i;
    }

    public void setNotKnownCount(int i) {
        notKnownCount = i;
    }

    /**
     * Fills the header bar with box name, card position and total, learning level with its color,
     * and the three answer counts. It needs the box number and statistics setters to have run
     * first; an unknown box closes the activity before the name is drawn.
     */
    protected void updateInfoBar() {
        TypefaceHelper.setIconFont(rootView.findViewById(R.id.cardbox_icon_lernplan));

        CardBox cb = CardDatabase.getInstance(getActivity()).getBox(cardBoxNbr);

        // Cancelled case?
        if (cb == null) {
            getActivity().finish();
            return;
        }

        TypefaceHelper.setBoldHtml(rootView.findViewById(R.id.cardbox_txt_lernplan), cb.cardBoxName);

        // The total comes from the cardsCount argument, so a value of 20 is shown as "/ 20".
        TypefaceHelper.setHtml(rootView.findViewById(R.id.fragment_cardinfo_count),
                "/ " + this.getArguments().getInt("cardsCount"));

        boolean cardWasNotPlayedYet = false;
        // Not yet played means text present and timestamp 0, as after setLastPlayedTimestamp(0):
        // such a card shows the not_played_yet string in light gray, while a played card shows its
        // learning level in the color AppPrefs.getKnownColorRes gives for that level.
        if((lastPlayedText != null && lastPlayedTimestamp == 0)){
            Timber.d("This card was not yet played");
            cardWasNotPlayedYet = true;
        }else{
            Timber.d("This card WAS already played.");
        }

        int color = 0;

        if(!cardWasNotPlayedYet){
            TypefaceHelper.setHtml(rootView.findViewById(R.id.fragment_cardinfo_learning_level),
                    getString(R.string.learning_level) + " " + learningLevel);
            color = AppPrefs.getKnownColorRes(learningLevel);
        }else{
            TypefaceHelper.setHtml(rootView.findViewById(R.id.fragment_cardinfo_learning_level),
                    getString(R.string.not_played_yet));
            color = R.color.belvifen_font_gray_light;
        }

        TypefaceHelper.setTextColor(rootView.findViewById(R.id.fragment_cardinfo_learning_level),
                ContextCompat.getColor(getActivity(), color));

        TypefaceHelper.setIconText(rootView.findViewById(R.id.fragment_cardinfo_known_icon), getString(R.string.icon_ok));
        TypefaceHelper.setHtml(rootView.findViewById(R.id.fragment_cardinfo_known),
                String.valueOf(knownCount));

        // Remove half button, if it is not showed on main activity
        if (AppPrefs.shouldHidePartiallyButton(getActivity())) {
            rootView.findViewById(R.id.fragment_cardinfo_half_known_icon).setVisibility(View.GONE);
            rootView.findViewById(R.id.fragment_cardinfo_half_known).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.fragment_cardinfo_half_known_icon).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.fragment_cardinfo_half_known).setVisibility(View.VISIBLE);
            TypefaceHelper.setIconText(rootView.findViewById(R.id.fragment_cardinfo_half_known_icon),
                    getString(R.string.icon_pie_chart));
            TypefaceHelper.setHtml(rootView.findViewById(R.id.fragment_cardinfo_half_known),
                    String.valueOf(halfKnownCount));
        }

        TypefaceHelper.setIconText(rootView.findViewById(R.id.fragment_cardinfo_not_known_icon), getString(R.string.icon_remove));
        TypefaceHelper.setHtml(rootView.findViewById(R.id.fragment_cardinfo_not_known),
                String.valueOf(notKnownCount));

        // cardPos is zero-based, so an argument of 4 is shown as 5.
        TypefaceHelper.setBoldHtml(rootView.findViewById(R.id.fragment_cardinfo_number), ""
                + (this.getArguments().getInt("cardPos") + 1));
    }

}
