/*
 * Shows one card of a card box: a header with the box name, the card's position in the selection,
 * its learning level and known/not-known counts, and a body with the question, categories,
 * keywords, either multiple-choice rows or the answer, a favorite toggle, a learning switch and
 * text-to-speech buttons. The hosting code supplies state through the setters and the arguments
 * "cardNbr", "cardsCount" and "cardPos" before the fragment is shown. onCreateView inflates
 * cardLayout, onViewCreated queues the intro showcase, onActivityCreated fills the header once,
 * and onResume rebuilds the body from the database each time. A missing box or card finishes the
 * hosting activity.
 */
package com.belvifen.cards.fragments;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.flexbox.FlexboxLayout;
import com.belvifen.cards.R;
import com.belvifen.cards.activity.CardPagerActivity;
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.model.Card;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.MultipleChoice;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.TXTUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import timber.log.Timber;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class FragmentViewCard extends Fragment {

	private WebView questionWebView;
	private WebView answerWebView;
	private String questionLanguage;
	private String answerLanguage;

	/**
	 * Box number from setCardBoxNbr, read only by refreshHeader; the body uses the box of the
	 * loaded card instead.
	 */
	private String cardBoxNbr;
	private String cardNbr;
	/**
	 * Reloaded from the database on every onResume; the favorite and learning listeners change
	 * this object and then persist the change.
	 */
	private Card card;
	private LinearLayout cardLayout;
	
	/**
	 * Box of the loaded card, looked up by card.cardBoxNbr; its forceSingleChoice chooses radio
	 * buttons or checkboxes for answer rows.
	 */
	private CardBox cardBox;
	/**
	 * Formatted date string; setLastPlannedPlayedTs overwrites it, so calling setLastPlannedPlayed
	 * afterwards replaces the formatted value.
	 */
	private String lastPlannedPlayed;
	/**
	 * Timestamp in seconds, 0 when the card has no planned play.
	 */
	private int lastPlannedPlayedTs;
	private int timesKnown;
	private int timesNotKnown;
	/**
	 * Shown as the learning level and passed to Prefs.getColorForKnownCount to choose a color
	 * resource.
	 */
	private int knownInPlannedRow;
	
	
	/**
	 * Must be called before onActivityCreated, because refreshHeader reads this value there.
	 */
	public void setCardBoxNbr(String cardBoxNbr) {
		this.cardBoxNbr = cardBoxNbr;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflated with attachToRoot false because the fragment manager attaches the returned
		// view; every other method finds its views through cardLayout.
		cardLayout = (LinearLayout)inflater.inflate(R.layout.activity_card, container, false);
		
	    return cardLayout;
	}
	
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Runs once, after the view exists and the activity is attached, because it needs
		// getActivity() and getArguments().
		refreshHeader();
	}


	/** 
	 * Sets up the whole card from scratch every time it has to be loaded.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setupCard();
	}


	/**
	 * The showcase view to learn about what to do in the card view is started from here.
     */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		// Passes cardLayout, the same view returned by onCreateView; the showcase itself is
		// deferred until after layout.
		showIntroShowcase(cardLayout, getActivity());
	}


	/**
	 * Fills the header from the box record, the arguments and the plan statistics set through the
	 * setters.
	 */
	protected void refreshHeader() {
		FontUtil.setFontIcon(cardLayout.findViewById(R.id.cardbox_icon_lernplan));
		
		CardBox cardBox = DBHelper.getInstance(getActivity()).getCardBox(cardBoxNbr);
		if (cardBox == null)
		{
			// Without a box the header cannot be filled, so the activity is closed and the header
			// views are left untouched.
			getActivity().finish();
		}
		else
		{
			FontUtil.setFontBold(cardLayout.findViewById(R.id.cardbox_txt_lernplan), cardBox.cardBoxName);
			
			// Bundle.getInt yields 0 when the key is absent, so the count then reads "/ 0".
			int numberOfCardsInSelection = getArguments().getInt("cardsCount");
			FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_count), "/ " + numberOfCardsInSelection);
			
			// Is there any information about the plan row available?
			if (lastPlannedPlayed != null && lastPlannedPlayedTs == 0)
			{
				// Taken when a date string exists but the timestamp is 0, which is what
				// setLastPlannedPlayedTs(0) produces. If neither setter was called,
				// lastPlannedPlayed is null and the else branch shows level 0.
				Timber.d("This card was not yet played");
				FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), getString(R.string.not_played_yet));
				FontUtil.setFontColor(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), ContextCompat.getColor(getActivity(), R.color.belvifen_font_gray_light));
			}
			else
			{
				Timber.d("This card WAS already played.");
				FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), getString(R.string.learning_level) + " " + knownInPlannedRow);
				// getColorForKnownCount returns a color resource id, which ContextCompat resolves
				// to the actual color.
				FontUtil.setFontColor(cardLayout.findViewById(R.id.fragment_cardinfo_learning_level), ContextCompat.getColor(getActivity(),Prefs.getColorForKnownCount(knownInPlannedRow)));
			}
		
			
			FontUtil.setFontIcon(cardLayout.findViewById(R.id.fragment_cardinfo_known_icon), getString(R.string.icon_ok));
			FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_known), String.valueOf(timesKnown));
			
			
			FontUtil.setFontIcon(cardLayout.findViewById(R.id.fragment_cardinfo_not_known_icon), getString(R.string.icon_remove));
			FontUtil.setFontNormal(cardLayout.findViewById(R.id.fragment_cardinfo_not_known),  String.valueOf(timesNotKnown));
			
			// cardPos is zero-based, so position 0 is shown as "1".
			FontUtil.setFontBold(cardLayout.findViewById(R.id.fragment_cardinfo_number ), "" + (getArguments().getInt("cardPos") + 1));
		}
		
	}


	/**
	 * Sets everything in the view, that depends on the card (question, answer, multiple choice layout, buttons...)
	 */
	private void setupCard() {
		// Show card
		cardNbr = getArguments().getString("cardNbr");
		// Fetched again on every resume so changes made elsewhere appear when the user returns.
		card = DBHelper.getInstance(getActivity()).getCardById(cardNbr);
		if (card != null)  
		{
			cardBox = DBHelper.getInstance(getActivity()).getCardBox(card.cardBoxNbr);
			
			GradientDrawable gradientDrawable = new GradientDrawable();
			
			int colorCode = 0;
			// Unlike the header, a null date or a zero timestamp both count as unplayed here and
			// get the color for -1.
			if (lastPlannedPlayed == null || lastPlannedPlayedTs == 0)
			{
				colorCode = Prefs.getColorForKnownCount(-1);
			}
			else
			{
				Timber.d("lastPlannedPlayed is: " + lastPlannedPlayed);
				colorCode = Prefs.getColorForKnownCount(knownInPlannedRow);
			}
			
			Timber.d("Color code is: " + colorCode);
			// colorCode is a resource id, not a color value, so it is resolved through
			// ContextCompat first.
			gradientDrawable.setColor(ContextCompat.getColor(getActivity(), colorCode));
		    gradientDrawable.setShape(GradientDrawable.OVAL); 
		    gradientDrawable.setSize(200,200);

		    // Question text
		    String q = TXTUtil.prepareHtmlForDisplay(card.question, "#ffffff", getActivity());
		    // The question HTML is prepared with "#ffffff" before it is loaded into its web view.
		    questionWebView = (WebView) cardLayout.findViewById(R.id.card_questionWeb);
		    TXTUtil.showContentInWebView(q, questionWebView, getActivity());


			// Show all categories of the card (if any)
		    showCategories();

			// Show all keywords of this card
		    showKeywords();


			// Set up the multiple choice layout
			if (card.multipleChoice)
			{
				// Answers are loaded again on each setup and stored on the card, so the rows
				// always match the database.
				card.multipleChoiceAnswers = DBHelper.getInstance(getActivity()).getMultipleChoiceAnswers(card.cardNbr,false);
				Timber.d("card has MC answer count: " + card.multipleChoiceAnswers.size());

				// Multiple-choice cards show their answers as rows, so the free-text answer view
				// is hidden.
				cardLayout.findViewById(R.id.card_answerWeb).setVisibility(View.GONE);

				// Remove previously added answer views and put them in fresh
				LinearLayout containerMC = (LinearLayout)  cardLayout.findViewById(R.id.containerMC);
				// setupCard runs on every resume; clearing first keeps rows from being added
				// twice.
				containerMC.removeAllViews();

				// iterate through those answers and show answers themselves
				if (card.multipleChoiceAnswers != null)
				{
					for (final MultipleChoice answer : card.multipleChoiceAnswers )
					{
						Timber.d("Adding MC Answer:" + answer.text);
						LayoutInflater inflater = LayoutInflater.from(getActivity());
						// Inflated without a parent, which is why the layout params are set
						// explicitly on the next line.
						View mcView = inflater.inflate(R.layout.list_row_mc, null);
						mcView.setLayoutParams(new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						
						String mcText = TXTUtil.prepareHtmlForDisplay(answer.text, "#ffffff", getActivity());
						WebView answerView = (WebView) mcView.findViewById(R.id.card_answerbox_text);
				    	TXTUtil.showContentInWebView(mcText, answerView, getActivity());

						// Without an answer language there is nothing to speak, so the per-row
						// speech button is hidden.
						if (answerLanguage == null || answerLanguage.equals(""))
						    mcView.findViewById(R.id.card_tts_mc).setVisibility(View.GONE);
						else 
						{
							mcView.findViewById(R.id.card_tts_mc).setVisibility(View.VISIBLE);
							FontUtil.setFontIcon(mcView.findViewById(R.id.card_tts_mc), getString(R.string.icon_volume_up));
							mcView.findViewById(R.id.card_tts_mc).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Converts this row's HTML to speech text and passes it with
									// the tag "a", the same tag the main answer button uses.
									String MoveDirectory = TXTUtil.htmlToTTS(answer.text);
									((CardPagerActivity)getActivity()).speak(MoveDirectory, "a");
								}
							});
						}

						// Single-choice boxes show a radio button and hide the checkbox; otherwise
						// the reverse.
						if (cardBox.forceSingleChoice == true)
						{
							(mcView.findViewById(R.id.card_answerbox)).setVisibility(View.GONE);
							((AppCompatRadioButton)mcView.findViewById(R.id.card_radiobutton)).setChecked(answer.correct);
							// The control is disabled so it only displays whether the answer is
							// correct and cannot be changed.
							mcView.findViewById(R.id.card_radiobutton).setEnabled(false);
						} 
						else 
						{
							(mcView.findViewById(R.id.card_radiobutton)).setVisibility(View.GONE);
							((AppCompatCheckBox)mcView.findViewById(R.id.card_answerbox)).setChecked(answer.correct);
							// Same as the radio case: the checkbox shows answer.correct and cannot
							// be toggled.
							mcView.findViewById(R.id.card_answerbox).setEnabled(false);
						}
						
						((LinearLayout)  cardLayout.findViewById(R.id.containerMC)).addView(mcView);
					}
				}

			}

			// The answer web view is shown for cards without multiple choice, with
			// JavaScript and a chrome client enabled for its content.
			if (!card.multipleChoice)
				cardLayout.findViewById(R.id.card_answerWeb).setVisibility(View.VISIBLE);
			
			// Loaded for every card, including multiple-choice cards, where the view stays hidden.
			String ans = TXTUtil.prepareHtmlForDisplay(card.answer, "#fff", getActivity());
			answerWebView = (WebView) cardLayout.findViewById(R.id.card_answerWeb);
			WebSettings answerWebSettings = answerWebView.getSettings();
			// JavaScript and the chrome client apply only to the answer view, not to the question
			// or category views.
			answerWebSettings.setJavaScriptEnabled(true);
			answerWebView.setWebChromeClient(new WebChromeClient());
	    	TXTUtil.showContentInWebView(ans, answerWebView, getActivity());

			
			// Show favorite status
			setupFavoriteButton();

			// Show learning status
			setupLearningSwitch();

			// Set up text-to-speech buttons
			setupTtsButtons();
			
		}
		else
		{
			// Without the card there is nothing to show, so the hosting activity is closed.
			getActivity().finish();
		}
	}


	/**
	 * Shows the categories of the card in the category web view.
	 */
	private void showCategories() {
		// Shown only when the card has categories, and hidden again if the only category has id
		// "0".
		WebView categoryView = (WebView) cardLayout.findViewById(R.id.card_category);
		if (card.categories.size() == 0)
			categoryView.setVisibility(View.GONE);
		else
			categoryView.setVisibility(View.VISIBLE);

		StringBuffer categoriesText = new StringBuffer();
		if (card.categories.size() == 1 && card.categories.get(0).categoryId.equals("0"))
		{
			categoryView.setVisibility(View.GONE);
		}
		else
		{
			int count = 0;
			for (Category category : card.categories)
			{
				// A separator goes before every category except the first. Its kind depends on the
				// package name prefix: a line break or ", ". For example, A, B and C give "A, B,
				// C".
				if (count > 0)
				{
					// Some builds separate the categories by line breaks
					if (getContext().getPackageName().startsWith("com.schluetersche"))
						categoriesText.append("<br>");
					else
						categoriesText.append(", ");
				}
				// The name goes through TXTUtil.fromHtml twice, and htmlEncode then escapes the
				// result so it is inserted as text, not markup.
				categoriesText.append(TextUtils.htmlEncode(TXTUtil.fromHtml(TXTUtil.fromHtml(category.categoryName).toString()).toString()));
				count++;
			}
			// The whole list is wrapped in one gray italic span.
			categoriesText.insert(0, "<span style=\"color: #8e8e8e;\"><i>").append("</i></span>");
			TXTUtil.showContentInWebView(categoriesText.toString(), categoryView, getActivity());
		}
	}


	/**
	 * Shows the keywords of the card as tokens.
	 */
	private void showKeywords() {
		ArrayList<Keyword> allKeywordsOfCard = DBHelper.getInstance(getActivity()).getAllKeywordsOfCard(card.cardNbr);
		Timber.d("### When viewing the cards, the keywords are: " + allKeywordsOfCard.toString());
		if (allKeywordsOfCard != null && allKeywordsOfCard.size() > 0)
		{
			FlexboxLayout keywordsContainer = (FlexboxLayout) cardLayout.findViewById(R.id.keywordsOfCardContainer);
			// Cleared before adding so repeated resumes do not duplicate tokens.
			keywordsContainer.removeAllViews();
			for (Keyword keyword : allKeywordsOfCard)
			{
				Timber.d("***** Keyword for card " + card.cardNbr + ": " + keyword.keywordText);
				// Inflated without a parent; FlexboxLayout supplies layout params when the view is
				// added.
				View keywordView = LayoutInflater.from(getContext()).inflate(R.layout.keyword_token, null);
				((TextView) keywordView.findViewById(R.id.keywordToken)).setText(keyword.keywordText);
				keywordsContainer.addView(keywordView);
			}
		}
	}


	/**
	 * Shows the favorite status and toggles it on click.
	 */
	private void setupFavoriteButton() {
		if (card.favorite)
			FontUtil.setFontIcon(cardLayout.findViewById(R.id.ic_favorite), getString(R.string.icon_star));
		else
			FontUtil.setFontIcon(cardLayout.findViewById(R.id.ic_favorite), getString(R.string.icon_star_empty));

		cardLayout.findViewById(R.id.ic_favorite).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggled in memory first, then saved, so the toast and the redrawn icon reflect
				// the new value.
				card.favorite = !card.favorite;
				DBHelper.getInstance(getActivity()).setFavorite(card.cardNbr, card.favorite);
				TXTUtil.belvifenToast(card.favorite ? getString(R.string.marked_as_favorite) : getString(R.string.unmarked_as_favorite), getActivity());
				// Redraws the icon and registers the listener again.
				setupFavoriteButton();
			}
		});
	}


	/**
	 * Shows whether the card is selected for learning and toggles it on click.
	 */
	private void setupLearningSwitch() {
		SwitchCompat learningSwitch = (SwitchCompat) cardLayout.findViewById(R.id.selectedForLearningSwitch);
		// setChecked does not fire the click listener below, so syncing the switch here does not
		// toggle the card.
		learningSwitch.setChecked(card.selectedForLearning);
		if (card.selectedForLearning)
			((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
		else
			((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);

		learningSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The new value comes from the card rather than the switch; setupLearningSwitch
				// then syncs the switch to the card.
				card.selectedForLearning = !card.selectedForLearning;
				DBHelper.getInstance(getActivity()).setSelectedForLearning(card.cardNbr, card.selectedForLearning);
				String message;
				if (card.selectedForLearning)
				{
					message = getString(R.string.marked_for_learning);
					((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.active);
				}
				else
				{
					message = getString(R.string.unmarked_for_learning);
					((TextView) cardLayout.findViewById(R.id.cardActiveIndicator)).setText(R.string.inactive);
				}
				TXTUtil.belvifenToast(message, getActivity());
				setupLearningSwitch();
			}
		});
	}


	/**
	 * Shows the text-to-speech buttons for question and answer if a language is set for them.
	 */
	private void setupTtsButtons() {
		// The speech buttons are shown only when a language is set, but both listeners are
		// attached either way.
		if (questionLanguage != null && !questionLanguage.equals(""))
			cardLayout.findViewById(R.id.card_tts_q).setVisibility(View.VISIBLE);
		else
			cardLayout.findViewById(R.id.card_tts_q).setVisibility(View.GONE);

		if (answerLanguage != null && !answerLanguage.equals(""))
			cardLayout.findViewById(R.id.card_tts_a).setVisibility(View.VISIBLE);
		else
			cardLayout.findViewById(R.id.card_tts_a).setVisibility(View.GONE);

		FontUtil.setFontIcon(cardLayout.findViewById(R.id.card_tts_q), getString(R.string.icon_volume_up));
		cardLayout.findViewById(R.id.card_tts_q).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads card.question at click time and requires the host activity to be a
				// CardPagerActivity.
				String questionText = TXTUtil.htmlToTTS(card.question);
				((CardPagerActivity) getActivity()).speak(questionText, "q");
			}
		});

		FontUtil.setFontIcon(cardLayout.findViewById(R.id.card_tts_a), getString(R.string.icon_volume_up));
		cardLayout.findViewById(R.id.card_tts_a).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String answerText = TXTUtil.htmlToTTS(card.answer);
				((CardPagerActivity) getActivity()).speak(answerText, "a");
			}
		});
	}


	/**
	 * Shows a sequence of showcase views explaining the elements of the card header.
	 */
	static void showIntroShowcase(ViewGroup layout, final Activity activity) {
		// Any of these views can be null if the layout lacks it; null targets are skipped below.
		final SwitchCompat learningSwitch = (SwitchCompat) layout.findViewById(R.id.selectedForLearningSwitch);
		final TextView favoriteIcon = (TextView) layout.findViewById(R.id.ic_favorite);
		final TextView learningLevel = (TextView) layout.findViewById(R.id.fragment_cardinfo_learning_level);
		final TextView knownCount = (TextView) layout.findViewById(R.id.fragment_cardinfo_known);
		final TextView notKnownCount = (TextView) layout.findViewById(R.id.fragment_cardinfo_not_known);

		// Posted so the sequence starts after layout, when the target views have positions.
		layout.post(new Runnable() {
			@Override
			public void run() {
				ShowcaseConfig config = new ShowcaseConfig();
				// Waits 300 ms before each showcase item.
				config.setDelay(300L);

				// The sequence id and the singleUse id on each item let the library remember what
				// was already shown, so each explanation appears once.
				MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(activity, "cardInfoExplanation");
				sequence.setConfig(config);

				if (learningSwitch != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(learningSwitch).withRectangleShape()
							.setContentText(activity.getString(R.string.cardHeaderExplanationActivateButton))
							.setDismissOnTouch(true).singleUse("activateButton")
							.setDismissText(activity.getString(R.string.understoodButton)).build());
				}
				if (favoriteIcon != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(favoriteIcon).withRectangleShape()
							.setContentText(activity.getString(R.string.cardHeaderExplanationFavoriteButton))
							.setDismissOnTouch(true).singleUse("favoriteButton")
							.setDismissText(activity.getString(R.string.understoodButton)).build());
				}
				if (learningLevel != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(learningLevel).withRectangleShape()
							.setContentText(activity.getString(R.string.cardHeaderExplanationStudyLevel))
							.setDismissOnTouch(true).singleUse("studyLevelCard")
							.setDismissText(activity.getString(R.string.understoodButton)).build());
				}
				if (knownCount != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(knownCount).withRectangleShape()
							.setContentText(activity.getString(R.string.cardHeaderExplanationCorrect))
							.setDismissOnTouch(true).singleUse("knownCountCard")
							.setDismissText(activity.getString(R.string.understoodButton)).build());
				}
				if (notKnownCount != null)
				{
					sequence.addSequenceItem(new MaterialShowcaseView.Builder(activity).setTarget(notKnownCount).withRectangleShape()
							.setContentText(activity.getString(R.string.cardHeaderExplanationFalse))
							.setDismissOnTouch(true).singleUse("notKnownCountCard")
							.setDismissText(activity.getString(R.string.understoodButton)).build());
				}

				sequence.start();
			}
		});
	}


	/**
	 * Must be set before onResume; an empty or null value hides the answer speech buttons.
	 */
	public void setAnswerLanguage(String answerLanguage) {
		this.answerLanguage = answerLanguage;
	}

	/**
	 * setupCard replaces this value with the "cardNbr" argument.
	 */
	public void setCardNbr(String cardNbr) {
		this.cardNbr = cardNbr;
	}

	public void setKnownInPlannedRow(int knownInPlannedRow) {
		this.knownInPlannedRow = knownInPlannedRow;
	}

	public void setLastPlannedPlayed(String lastPlannedPlayed) {
		this.lastPlannedPlayed = lastPlannedPlayed;
	}

	public void setLastPlannedPlayedTs(int lastPlannedPlayedTs) {
		this.lastPlannedPlayedTs = lastPlannedPlayedTs;
		// Seconds are multiplied by 1000L as a long: 1,700,000,000 × 1000 would overflow an int.
		// The result is formatted in the default time zone.
		Date date = new Date(lastPlannedPlayedTs * 1000L);
		lastPlannedPlayed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public void setQuestionLanguage(String questionLanguage) {
		this.questionLanguage = questionLanguage;
	}

	public void setTimesKnown(int timesKnown) {
		this.timesKnown = timesKnown;
	}

	public void setTimesNotKnown(int timesNotKnown) {
		this.timesNotKnown = timesNotKnown;
	}

	public void setRepetition(int repetition) {
	}

	public void setSelectedForLearning(int selectedForLearning) {
	}
}
