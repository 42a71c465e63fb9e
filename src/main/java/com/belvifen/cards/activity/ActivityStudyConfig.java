/*
 * Lets the user pick a folder, a card box and per-box study options, shows how many cards match,
 * and starts a study or exam session. Picking a folder rebuilds the card box spinner. Picking a
 * box re-runs the per-box setup methods, which load settings stored under keys made from the box
 * number plus a suffix and attach listeners that write changes back. updateCardCount asks
 * CardDatabase for the matching count and rebinds the start button, either to launch
 * CardLearnPagerActivity or to show a no-cards dialog. The "exam" intent extra, read in onCreate,
 * hides the study-mode, study-order and reverse controls and shows the max-cards spinner.
 */
package com.belvifen.cards.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.Category;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.Keyword;
import com.belvifen.cards.model.StudyMode;
import com.belvifen.cards.model.StudyOrder;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.views.KeywordCompletionView;
import logging.core.Logger;
import app.db.CardDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements TokenListener so the keyword completion view reports each added or removed keyword
 * token here, where it is saved for the selected box.
 */
public class ActivityStudyConfig extends Activity implements TokenCompleteTextView.TokenListener {

	/**
	 * Set once in onCreate from the "exam" extra. updateCardCount reads it to pick the count
	 * query, and the start button reads it to add the exam flag.
	 */
	private boolean examMode = false;

	/**
	 * The default is true. The key's presence is checked directly in the "reprefs" preferences
	 * file, so an unset key keeps true rather than taking whatever AppPrefs returns for a missing
	 * key. Only onCreate calls this, not box selection, so the checkbox reflects the box selected
	 * at creation.
	 */
	private void setupShowCorrectAnswer() {
		Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
		final CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
		CheckBox checkBox = (CheckBox) findViewById(R.id.studyExtrasShowCorrectAnswerCheckbox);
		boolean defaultValue = true;
		// For box "12" the key is "12box_showCorrectAnswer".
		final String key = box.cardBoxNbr + "box_showCorrectAnswer";
		if (getSharedPreferences("reprefs", Context.MODE_PRIVATE).contains(key)) {
			defaultValue = AppPrefs.getBooleanValue(this, key);
		}
		checkBox.setChecked(defaultValue);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				// Reads the spinner again instead of capturing the box, so the value is stored for
				// whichever box is selected when the checkbox is toggled.
				Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
				CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
				AppPrefs.putBooleanValue(ActivityStudyConfig.this, box.cardBoxNbr + "box_showCorrectAnswer", isChecked);
			}
		});
	}

	/**
	 * Builds six StudyMode entries, 0 to 5, so a spinner position equals a mode number. The chosen
	 * position is stored as a long under "<box>box_setting". Every box selection calls this again,
	 * replacing the adapter and listener.
	 */
	private void setupStudyMode() {
		StudyMode modes[] = new StudyMode[]{new StudyMode(0, this), new StudyMode(1, this), new StudyMode(2, this), new StudyMode(3, this),
				new StudyMode(4, this), new StudyMode(5, this)};
		ArrayAdapter<StudyMode> aa = new ArrayAdapter<StudyMode>(this, android.R.layout.simple_spinner_item, modes);
		Spinner spinner = (Spinner) findViewById(R.id.studyModeSpinner);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int index, long arg3) {
				Spinner cardboxSpinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
				CardBox box = (CardBox) cardboxSpinner.getItemAtPosition(cardboxSpinner.getSelectedItemPosition());
				// updateCardCount reads the spinner position back as the mode number and compares
				// it with StudyMode.SCHEDULE, so the array order must match the mode constants.
				AppPrefs.putLongValue(ActivityStudyConfig.this, box.cardBoxNbr + "box_setting", index);
				updateCardCount();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		Spinner spinner2 = (Spinner) findViewById(R.id.cardBoxesSpinner);
		// An IndexOutOfBoundsException while reading the selected box is caught, and the mode
		// spinner keeps its default position.
		try {
			CardBox box = (CardBox) spinner2.getItemAtPosition(spinner2.getSelectedItemPosition());
			int studyMode = (int) AppPrefs.getLongValue(this, box.cardBoxNbr + "box_setting");
			Logger.log("BOX " + box.cardBoxNbr + ": studyMode is set to " + studyMode);
			// The listener is attached before this call, so a changed selection goes through
			// onItemSelected, which rewrites the same value and recounts.
			spinner.setSelection(studyMode);
		} catch (IndexOutOfBoundsException iobe) {
			// no card box to read the setting for
		}

	}

	/**
	 * Seven StudyOrder entries, 0 to 6, stored by position under "<box>box_ordersetting". A change
	 * here only saves the order; it does not recount, because order does not affect the count.
	 */
	private void setupStudyOrder() {
		StudyOrder items[] = new StudyOrder[]{new StudyOrder(0, this), new StudyOrder(1, this), new StudyOrder(2, this), new StudyOrder(3, this),
				new StudyOrder(4, this), new StudyOrder(5, this), new StudyOrder(6, this)};
		ArrayAdapter<StudyOrder> aa = new ArrayAdapter<StudyOrder>(this, android.R.layout.simple_spinner_item, items);
		Spinner spinner = (Spinner) findViewById(R.id.studyOrderSpinner);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(aa);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View v, int index, long arg3) {
				Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
				CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
				AppPrefs.putLongValue(ActivityStudyConfig.this, box.cardBoxNbr + "box_ordersetting", index);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		Spinner spinner2 = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox box = (CardBox) spinner2.getItemAtPosition(spinner2.getSelectedItemPosition());
		int studyOrder = (int) AppPrefs.getLongValue(this, box.cardBoxNbr + "box_ordersetting");
		Logger.log("BOX " + box.cardBoxNbr + ": studyOrder is set to " + studyOrder);
		spinner.setSelection(studyOrder);
	}

	/**
	 * Reads the selected folder and box, builds the keyword flag and category filter for that box,
	 * queries the count that fits the mode, and shows it. It then rebinds the start button: a zero
	 * count gets the no-cards handler, anything else gets the launch handler.
	 */
	private void updateCardCount() {
		Spinner spinner = (Spinner) findViewById(R.id.folderSpinner);
		Folder folder = (Folder) spinner.getSelectedItem();
		String folderKey = folder.folderKey;

		Spinner spinner2 = (Spinner) findViewById(R.id.cardBoxesSpinner);
		int selectedItemPosition = spinner2.getSelectedItemPosition();
		CardBox cardBox;
		// With no readable selection, a synthetic box "0" is used, the same key as the all-boxes
		// entry.
		try {
			cardBox = (CardBox) spinner2.getItemAtPosition(spinner2.getSelectedItemPosition());
		} catch (IndexOutOfBoundsException e) {
			cardBox = new CardBox();
			cardBox.cardBoxNbr = "0";
		}
		// Spinner entries come from getAllBoxesSmall, so a real box is reloaded in full from the
		// database before buildCategoryFilter uses it. Box "0" is not reloaded, and its category
		// filter stays "".
		if (!cardBox.cardBoxNbr.equals("0")) {
			cardBox = CardDatabase.getInstance(this).getBox(cardBox.cardBoxNbr);
		}

		String cardBoxNbr = cardBox.cardBoxNbr;
		// Keyword filtering is stored per box under "<box>box_keywordssetting" and is passed to
		// every count query below.
		boolean keywordAuditionEnabled = AppPrefs.getBooleanValue(this, cardBox.cardBoxNbr + "box_keywordssetting");
		Spinner studyModeSpinner = (Spinner) findViewById(R.id.studyModeSpinner);
		int studyMode = studyModeSpinner.getSelectedItemPosition();
		String categoryFilter = "";
		if (!cardBox.cardBoxNbr.equals("0")) {
			categoryFilter = CardDatabase.getInstance(this).buildCategoryFilter(cardBox, this);
		}
		if (examMode) {
			// Exam mode always counts with StudyMode.ALL, because the study-mode spinner is hidden
			// there and its position is not used.
			long count = CardDatabase.getInstance(this).getCardsCountForBox(folderKey, cardBoxNbr, keywordAuditionEnabled, StudyMode.ALL, categoryFilter);
			TypefaceHelper.setHtml(findViewById(R.id.studyConfigCardsCount), String.valueOf(count));
			if (count == 0) {
				setupNoCardsButton(findViewById(R.id.studyConfigLayout));
				return;
			}
		} else {
			// Every mode except SCHEDULE shows one count. SCHEDULE shows scheduled and new cards
			// separately through the studyScheduleNumOfCards format string.
			if (studyMode != StudyMode.SCHEDULE) {
				long count = CardDatabase.getInstance(this).getCardsCountForBox(folderKey, cardBoxNbr, keywordAuditionEnabled, studyMode, categoryFilter);
				TypefaceHelper.setHtml(findViewById(R.id.studyConfigCardsCount), String.valueOf(count));

				if (count == 0) {
					setupNoCardsButton(findViewById(R.id.studyConfigLayout));
					return;
				}
			} else {
				// studyMode == 0 -> learnplan
				long learnplanCount = CardDatabase.getInstance(this).countLearnplanCardsToday(keywordAuditionEnabled, folderKey, cardBoxNbr,
						categoryFilter);
				long newCardsCount = CardDatabase.getInstance(this).countNewCardsToday(keywordAuditionEnabled, folderKey, cardBoxNbr, categoryFilter);
				int remainingQuestionsToday = CardDatabase.getInstance(this).getRemainingQuestionsToday();
				// When getRemainingQuestionsToday is above -1, the new-card count is reduced by
				// the scheduled count, with a floor of 0. Example: 8 scheduled and 20 new shows 12
				// new; 25 scheduled and 20 new shows 0. At -1 the raw new count is shown.
				if (remainingQuestionsToday > -1) {
					newCardsCount = Math.max(0, newCardsCount - learnplanCount);
				}
				TypefaceHelper.setHtml(findViewById(R.id.studyConfigCardsCount),
						String.format(getResources().getString(R.string.studyScheduleNumOfCards), String.valueOf(learnplanCount), String.valueOf(newCardsCount)));
				// The no-cards handler is used only when both numbers are zero; either one alone
				// is enough to start.
				if (learnplanCount == 0 && newCardsCount == 0) {
					setupNoCardsButton(findViewById(R.id.studyConfigLayout));
					return;
				}
			}
		}
		// Each call sets a new listener on the same button and the last one wins, so every change
		// that can alter the count must end here or in setupNoCardsButton.
		setupRepeatButton(findViewById(R.id.studyConfigLayout));
	}

	/**
	 * The click handler reads folder, box, max count and exam mode when clicked, not when it is
	 * installed, so it always uses the current screen state.
	 */
	private void setupRepeatButton(View v) {
		v.findViewById(R.id.lernplan_button_repeat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				Spinner spinner = (Spinner) findViewById(R.id.folderSpinner);
				Folder folder = (Folder) spinner.getSelectedItem();
				String folderKey = folder.folderKey;
				Integer maxNumber = 0;
				// The max-cards spinner is visible only in exam mode. When it is hidden, or "no
				// limit" is chosen, maxNumber stays 0 and no extra is sent. Choosing "30" sends
				// maxNumberOfCards = 30.
				if (findViewById(R.id.examMaxNumberOfCards).getVisibility() == View.VISIBLE) {
					Spinner maxNumberOfCardsSpinner = (Spinner) findViewById(R.id.examMaxNumberOfCards);
					String selectedItem = (String) maxNumberOfCardsSpinner.getSelectedItem();
					if (!selectedItem.equals(getString(R.string.studyOptionsNoLimit))) {
						maxNumber = Integer.valueOf(selectedItem);
					}
				}

				Spinner spinner2 = (Spinner) findViewById(R.id.cardBoxesSpinner);
				CardBox cardBox = (CardBox) spinner2.getItemAtPosition(spinner2.getSelectedItemPosition());
				Intent i = new Intent(ActivityStudyConfig.this, CardLearnPagerActivity.class);
				// The synthetic "0" entries for all folders or all boxes are not put into the
				// intent; only a real key is passed.
				if (!folderKey.equals("0")) {
					i.putExtra("folder", folderKey);
				}
				if (!cardBox.cardBoxNbr.equals("0")) {
					i.putExtra("cardBox", cardBox.cardBoxNbr);
				}
				if (maxNumber != 0) {
					i.putExtra("maxNumberOfCards", maxNumber);
				}
				if (examMode) {
					i.putExtra("exam", true);
				}

				startActivity(i);
				// finish() closes this screen once the session has been launched.
				finish();
			}
		});
	}

	/**
	 * Replaces the start button's handler with one that shows the no_cards_today dialog; its
	 * button handler does nothing.
	 */
	private void setupNoCardsButton(View v) {
		v.findViewById(R.id.lernplan_button_repeat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				DialogUtils.showDialog(ActivityStudyConfig.this, R.string.no_cards_today, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
			}
		});
	}

	/**
	 * Loads the boxes for the selected folder, passing null for the all-folders key "0". Box names
	 * are turned from HTML into plain text, and an "all active" entry with number "0" is put
	 * first. Each folder change creates a new adapter and listener.
	 */
	private void setupCardBoxes() {
		Spinner spinner = (Spinner) findViewById(R.id.folderSpinner);
		Folder folder = (Folder) spinner.getSelectedItem();
		String folderKey = folder.folderKey;

		ArrayList<CardBox> boxList;
		if (folderKey.equals("0")) {
			boxList = CardDatabase.getInstance(this).getAllBoxesSmall(null);
		} else {
			boxList = CardDatabase.getInstance(this).getAllBoxesSmall(folderKey);
		}
		for (CardBox cardBox : boxList) {
			cardBox.cardBoxName = HtmlUtils.toSpanned(cardBox.cardBoxName).toString();
		}
		CardBox allBoxes = new CardBox();
		allBoxes.cardBoxNbr = "0";
		allBoxes.cardBoxName = getString(R.string.studyOptionsAllActive);
		boxList.add(0, allBoxes);
		Spinner spinner2 = (Spinner) findViewById(R.id.cardBoxesSpinner);
		ArrayAdapter<CardBox> aa = new ArrayAdapter<CardBox>(this, android.R.layout.simple_spinner_item, boxList);
		spinner2.setAdapter(aa);

		// Box selection re-runs each per-box setup so every control shows the stored settings for
		// the new box. updateCardCount comes last so the count uses the restored mode and keyword
		// settings. setupShowCorrectAnswer is not in this list.
		spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				updateCategories();
				setupStudyMode();
				setupStudyOrder();
				setupPlaceholder();
				setupMultipleChoiceRandom();
				setupReverseSides();
				setupGroupByBoxes();
				setupKeywords();
				setupKeywordCompletion();
				updateCardCount();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		// Preselects the box named by the "cardBox" extra. With boxes ["0","5","9"], "9" gives
		// index 2. With "7" the loop ends at 3, which equals the size, so it falls back to 0. The
		// extra is checked again on every folder change.
		if (getIntent().hasExtra("cardBox")) {
			String selectedBox = getIntent().getStringExtra("cardBox");
			int index = 0;
			for (CardBox box : boxList) {
				if (box.cardBoxNbr.equals(selectedBox)) {
					break;
				}
				index++;
			}
			spinner2.setSelection(index < boxList.size() ? index : 0);
		}
	}

	/**
	 * Shows the categories row, with the names of the preselected categories, only for a real box.
	 * For the all-boxes entry or a null selection the row is hidden.
	 */
	private void updateCategories() {
		LinearLayout categoryOptions = (LinearLayout)findViewById(R.id.categoriesOptions);
		Spinner spinner2 = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox box = null;
		try {
		box = (CardBox) spinner2.getSelectedItem();
		} catch (IndexOutOfBoundsException e) {
			
		}
		if (box == null || box.cardBoxNbr.equals("0")) {
			categoryOptions.setVisibility(View.GONE);
			return;
		}
		ArrayList<Category> boxCategories = CardDatabase.getInstance(this).getBoxCategories(box.cardBoxNbr);
		// The row is also hidden when the box has no categories, or has exactly one category that
		// is already preselected, because that leaves nothing to choose.
		if (boxCategories.size() == 0 || (boxCategories.size() == 1 && boxCategories.get(0).preselected)) {
			categoryOptions.setVisibility(View.GONE);
		} else {
			categoryOptions.setVisibility(View.VISIBLE);
			String text = "";
			boolean somethingSelected = false;
			// Preselected names are joined with ", ", for example "A, B". Each name is turned from
			// HTML into text first.
			for (Category category: boxCategories) {
				if (category.preselected) {
					if (somethingSelected) {
						text += ", ";
					}
					somethingSelected = true;
					text += HtmlUtils.toSpanned(category.categoryName);
				}
			}
			((TextView)findViewById(R.id.categoriesSelectionText)).setText(text);
		}
	}

	/**
	 * Folder names are turned from HTML into plain text and an "all folders" entry with key "0" is
	 * put first. A folder change rebuilds the box list and then recounts.
	 */
	private void setupFolders() {

		ArrayList<Folder> folderList = CardDatabase.getInstance(this).getAllFolders();
		LinearLayout folderBlock = (LinearLayout) findViewById(R.id.studyConfigFolderBlock);
		for (Folder folder : folderList) {
			folder.folderName = HtmlUtils.toSpanned(folder.folderName).toString();
		}
		Folder allFolders = new Folder();
		allFolders.folderKey = "0";
		allFolders.folderName = getString(R.string.allFolders);
		folderList.add(0, allFolders);
		Spinner spinner = (Spinner) findViewById(R.id.folderSpinner);
		spinner.setAdapter(new ArrayAdapter<Folder>(this, android.R.layout.simple_spinner_item, folderList));

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				setupCardBoxes();
				updateCardCount();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
		// A list of size 1 holds only the synthetic entry, meaning there are no real folders, so
		// the folder picker is hidden.
		if (folderList.size() == 1) {
			folderBlock.setVisibility(View.GONE);
		} else {
			folderBlock.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the other extras this setting is app-wide, not per box. It is read through
	 * isGroupingByCardsets and written under "groupCardsByCardsets".
	 */
	private void setupGroupByBoxes() {
		CheckBox box = (CheckBox) findViewById(R.id.settingsGroupByBoxes);
		boolean checked = AppPrefs.isGroupingByCardsets(getApplicationContext());
		box.setChecked(checked);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				AppPrefs.putBooleanPref(getApplicationContext(), "groupCardsByCardsets", arg1);
			}
		});
	}

	/**
	 * The first entry is the no-limit label, which setupRepeatButton detects by comparing strings.
	 * Every other entry goes through Integer.valueOf, so it must be a plain integer string.
	 */
	private void setupMaxNumberOfCards() {
		Spinner spinner = (Spinner) findViewById(R.id.examMaxNumberOfCards);
		List<String> questionNumbers = new ArrayList<String>();
		questionNumbers.add(getString(R.string.studyOptionsNoLimit));
		questionNumbers.add("10");
		questionNumbers.add("20");
		questionNumbers.add("30");
		questionNumbers.add("40");
		questionNumbers.add("50");
		questionNumbers.add("70");
		questionNumbers.add("90");
		questionNumbers.add("100");
		questionNumbers.add("120");
		questionNumbers.add("150");
		ArrayAdapter<String> aa = new ArrayAdapter<String>(ActivityStudyConfig.this, android.R.layout.simple_spinner_item, questionNumbers);
		spinner.setAdapter(aa);
	}

	/**
	 * The keyword section is shown only when getKeywordsForBox(null) returns at least one keyword;
	 * otherwise this method leaves its visibility unchanged.
	 */
	private void setupKeywords() {
		boolean hasKeywords = CardDatabase.getInstance(this).getKeywordsForBox(null).length > 0;
		if (hasKeywords) {
			findViewById(R.id.studyExtrasKeywordsContainer).setVisibility(View.VISIBLE);
			Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
			CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
			boolean keywordAuditionEnabled = AppPrefs.getBooleanValue(this, box.cardBoxNbr + "box_keywordssetting");
			CheckBox checkBox = (CheckBox) findViewById(R.id.studyExtrasKeywordsCheckbox);
			checkBox.setChecked(keywordAuditionEnabled);
			// The keyword selector is visible only while keyword filtering is enabled for this
			// box.
			if (keywordAuditionEnabled) {
				findViewById(R.id.studyExtrasKeywordsSelect).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.studyExtrasKeywordsSelect).setVisibility(View.GONE);
			}
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
					CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
					AppPrefs.putBooleanValue(ActivityStudyConfig.this, box.cardBoxNbr + "box_keywordssetting", arg1);
					if (arg1) {
						findViewById(R.id.studyExtrasKeywordsSelect).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.studyExtrasKeywordsSelect).setVisibility(View.GONE);
					}
					// Recounts because the keyword flag is part of every count query.
					updateCardCount();
				}
			});
		}
	}

	private void setupPlaceholder() {
	}

	/**
	 * Random answer order for multiple choice is stored per box under
	 * "<box>box_mchoicerandomsetting".
	 */
	private void setupMultipleChoiceRandom() {
		Spinner boxSpinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox cardBox = (CardBox) boxSpinner.getItemAtPosition(boxSpinner.getSelectedItemPosition());
		CheckBox checkBox = (CheckBox) findViewById(R.id.studyExtrasMultipleChoiceRandomCheckbox);
		boolean randomAnswerOrder = AppPrefs.getBooleanValue(this, cardBox.cardBoxNbr + "box_mchoicerandomsetting");
		Logger.log("BOX " + cardBox.cardBoxNbr + ": randomAnswerOrder is set to " + randomAnswerOrder);
		checkBox.setChecked(randomAnswerOrder);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
				CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
				AppPrefs.putBooleanValue(ActivityStudyConfig.this, box.cardBoxNbr + "box_mchoicerandomsetting", isChecked);
			}
		});
	}

	/**
	 * Reversed sides are stored per box as a long, 1 or 0, under "<box>box_flipSidesSetting". When
	 * reading it, any nonzero value checks the box.
	 */
	private void setupReverseSides() {
		Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
		CheckBox reverseSidesCheckBox = (CheckBox) findViewById(R.id.studyExtrasReverseCheckbox);
		int reverseBox = (int) AppPrefs.getLongValue(this, box.cardBoxNbr + "box_flipSidesSetting");
		Logger.log("BOX " + box.cardBoxNbr + ": reverseBox is set to " + reverseBox);
		if (reverseBox == 0) {
			reverseSidesCheckBox.setChecked(false);
		} else {
			reverseSidesCheckBox.setChecked(true);
		}
		reverseSidesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
				CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
				AppPrefs.putLongValue(ActivityStudyConfig.this, box.cardBoxNbr + "box_flipSidesSetting", isChecked ? 1l : 0l);
			}
		});
	}

	/**
	 * Saves the added keyword for the selected box and recounts, since keywords feed the count
	 * query.
	 */
	@Override
	public void onTokenAdded(Object token) {
		Keyword keyword = (Keyword) token;
		Spinner boxSpinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox box = (CardBox) boxSpinner.getItemAtPosition(boxSpinner.getSelectedItemPosition());
		String cardBoxNbr = box.cardBoxNbr;
		CardDatabase.getInstance(this).addAuditionKeyword(keyword, cardBoxNbr);
		updateCardCount();
	}

	@Override
	public void onTokenIgnored(Object token) {
	}

	/**
	 * The reverse of onTokenAdded: removes the keyword for the selected box and recounts.
	 */
	@Override
	public void onTokenRemoved(Object token) {
		Keyword keyword = (Keyword) token;
		Spinner boxSpinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox box = (CardBox) boxSpinner.getItemAtPosition(boxSpinner.getSelectedItemPosition());
		String cardBoxNbr = box.cardBoxNbr;
		CardDatabase.getInstance(this).removeAuditionKeyword(keyword, cardBoxNbr);
		updateCardCount();
	}

	/**
	 * Request code 1 is the categories screen started from the categories row. The count is
	 * refreshed on return because the category filter may have changed, and onResume refreshes the
	 * category text.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			updateCardCount();
		}
	}

	/**
	 * The setup order matters. Folders come before boxes because setupCardBoxes reads the folder
	 * selection. Boxes come before each per-box setup because those read the selected box.
	 * updateCardCount comes after the controls it reads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read before updateCardCount and before the visibility switch below, since both
		// use it.
		examMode = getIntent().getBooleanExtra("exam", false);
		setContentView(R.layout.activity_study_config);

		TypefaceHelper.setIconText(findViewById(R.id.studyConfigIcon), getString(R.string.icon_cog));
		TypefaceHelper.setIconText(findViewById(R.id.lernplan_ico_repeat), getString(R.string.icon_retweet));
		TypefaceHelper.setIconText(findViewById(R.id.studyConfigCloseCross), getString(R.string.icon_remove));

		View layout = findViewById(R.id.studyConfigLayout);
		// Gives the button a launch handler before any count exists; updateCardCount replaces it
		// later in this method.
		setupRepeatButton(layout);
		layout.findViewById(R.id.categoriesOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Spinner spinner2 = (Spinner) findViewById(R.id.cardBoxesSpinner);
                CardBox cardBox = (CardBox) spinner2.getItemAtPosition(spinner2.getSelectedItemPosition());
                Intent intent = new Intent(ActivityStudyConfig.this, ActivityCategories.class);
                // The whole CardBox object is passed as an extra, not just its number.
                intent.putExtra("cardBox", cardBox);
                startActivityForResult(intent, 1);

            }
        });
		layout.findViewById(R.id.studyConfigCloseCross).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (examMode) {
			((TextView) findViewById(R.id.cardbox_txt_lernplan)).setText(getString(R.string.examOptions));
			((TextView) findViewById(R.id.lernplan_ico_text)).setText(getString(R.string.startExam));
			((TextView) findViewById(R.id.lernplan_ico_repeat)).setText(getString(R.string.icon_graduation_cap));
			findViewById(R.id.studyModeText).setVisibility(View.GONE);
			findViewById(R.id.studyModeSpinner).setVisibility(View.GONE);
			findViewById(R.id.studyOrderText).setVisibility(View.GONE);
			findViewById(R.id.studyOrderSpinner).setVisibility(View.GONE);
			findViewById(R.id.studyExtrasReverse).setVisibility(View.GONE);
			findViewById(R.id.examMaxNumberOfCardsTitle).setVisibility(View.VISIBLE);
			findViewById(R.id.examMaxNumberOfCards).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.examMaxNumberOfCardsTitle).setVisibility(View.GONE);
			findViewById(R.id.examMaxNumberOfCards).setVisibility(View.GONE);
			findViewById(R.id.studyModeText).setVisibility(View.VISIBLE);
			findViewById(R.id.studyModeSpinner).setVisibility(View.VISIBLE);
			findViewById(R.id.studyOrderText).setVisibility(View.VISIBLE);
			findViewById(R.id.studyOrderSpinner).setVisibility(View.VISIBLE);
			findViewById(R.id.studyExtrasReverse).setVisibility(View.VISIBLE);
		}
		// The show-correct-answer row is hidden in both modes, although setupShowCorrectAnswer
		// still initialises its checkbox.
		findViewById(R.id.studyExtrasShowCorrectAnswer).setVisibility(View.GONE);

		setupFolders();
		setupCardBoxes();
		updateCategories();
		setupStudyMode();
		setupStudyOrder();
		setupPlaceholder();
		setupMultipleChoiceRandom();
		setupReverseSides();
		setupGroupByBoxes();
		setupShowCorrectAnswer();
		setupKeywords();
		setupKeywordCompletion();
		updateCardCount();
		setupMaxNumberOfCards();
	}

	/**
	 * Refreshes the category summary each time the screen returns to the front, for example after
	 * the categories screen closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateCategories();
	}

	/**
	 * Fills the keyword completion view with the selected box's keywords, with suggestions after
	 * one typed character and delete-on-click tokens. The box's saved audition keywords are added
	 * as tokens only when the view has no tokens yet, and contains() skips duplicates.
	 */
	public void setupKeywordCompletion() {
		Spinner spinner = (Spinner) findViewById(R.id.cardBoxesSpinner);
		CardBox box = (CardBox) spinner.getItemAtPosition(spinner.getSelectedItemPosition());
		Keyword keywords[] = CardDatabase.getInstance(this).getKeywordsForBox(box.cardBoxNbr);
		Keyword preselectedKeywords[] = CardDatabase.getInstance(this).getAuditionKeywords(box.cardBoxNbr);
		Logger.log(ActivityStudyConfig.class.toString(), "***** Number of keywords: " + keywords.length);
		for (Keyword kw : keywords) {
			Logger.log(ActivityStudyConfig.class.toString(), "***** Keyword: " + kw.keywordText);
		}
		FilteredArrayAdapter<Keyword> adapter = new FilteredArrayAdapter<Keyword>(this, android.R.layout.simple_list_item_1, keywords) {

			@Override
			protected boolean keepObject(Keyword keyword, String constraint) {
				// Both sides are lowercased, so the match is a case-insensitive substring match:
				// typing "ER" keeps "Verb".
				constraint = constraint.toLowerCase();
				return keyword.getKeywordText().toLowerCase().contains(constraint);
			}
		};

		KeywordCompletionView completionView = (KeywordCompletionView) findViewById(R.id.keywordsCompletionView);
		completionView.setAdapter(adapter);
		completionView.setTokenListener(this);
		completionView.setTokenClickStyle(TokenCompleteTextView.TokenClickStyle.Delete);
		completionView.setThreshold(1);
		Logger.log("*** How many preselected keywords: " + preselectedKeywords.length);
		if (completionView.getObjects().size() == 0) {
			for (Keyword preselectedKeyword : preselectedKeywords) {
				if (!completionView.getObjects().contains(preselectedKeyword)) {
					completionView.addObjectAsync(preselectedKeyword);
				}
			}
		}
	}
}
