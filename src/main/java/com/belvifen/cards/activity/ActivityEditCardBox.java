/*
 * Edits an existing card box or creates a new one from a single form screen. onCreate picks the
 * mode. If the launching intent carries a "cardBox" extra, the form is filled from it and saving
 * updates the local row through saveCardBox. If reading that extra throws, the form is prepared
 * for a new box, unless a non-pro profile has already made two or more boxes, in which case an
 * upgrade dialog appears instead. The cardBox field is the shared state: every setup method reads
 * it to preselect values, and the save listener tests it to choose between creating and updating.
 * Creating first asks a server for a box number, then stores the box, its categories and its
 * schedule fields locally, and opens the new box.
 */
package com.belvifen.cards.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;
import logging.core.Logger;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.belvifen.cards.R;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.AddOption;
import com.belvifen.cards.model.ApplyOption;
import com.belvifen.cards.model.CardBox;
import com.belvifen.cards.model.CreateBoxInfo;
import com.belvifen.cards.model.EditOption;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.InviteOption;
import com.belvifen.cards.model.TtsLanguage;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.model.ViewOption;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.SyncHelper;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.ViewIdGenerator;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Calls isActive, replaceWith, addActionBarButton and showInfoTabPlaceholder unqualified, so these
 * come through BaseCardActivity.
 */
public class ActivityEditCardBox extends BaseCardActivity {

    /**
     * Null in create mode. It is set from the intent extra in edit mode, and set again from the
     * database after createCardBox succeeds. Each spinner setup reads it to choose the initial
     * selection.
     */
    private CardBox cardBox;
    /**
     * Generated at runtime and kept so createCardBox can find the action bar button again. It uses
     * the id to detach the click listener while a request is running and to reattach it
     * afterwards.
     */
    private int saveButtonId;
    /**
     * Kept as a field so the same listener can be put back on the save button after a failed
     * create request.
     */
    private View.OnClickListener saveClickListener;

    /**
     * Replaces the box's deletable categories with the entries typed into the comma-separated
     * categories field. It is only called after the box row exists, because each inserted category
     * refers to cardBoxNbr.
     */
    private void addCategories(String cardBoxNbr) {
        CardDatabase db = CardDatabase.getInstance(this);
        String txtCategories = ((TextView)findViewById(R.id.txtCategories)).getText().toString();
        // Deleting first means the insert loop that follows adds to a cleared set instead of
        // stacking duplicates on top of earlier deletable entries.
        db.deleteDeletableCategories(cardBoxNbr);
        String[] categories = txtCategories.split(",");
        if(categories != null)
          for (int i=0; i<categories.length; i++) {
            // Skips empty or whitespace-only entries, such as the middle one in "a, ,b" or a
            // trailing comma.
            if(categories[i] == null || categories[i].trim().length() <= 0) continue;
            String name = categories[i].trim();
            Logger.debug("cat:"+name);
            // The rank is the current unix time plus the entry's index, so categories keep the
            // typed order. For example, "Verbs, ,Nouns" at time t gives Verbs rank t+0, skips
            // index 1, and gives Nouns rank t+2.
            long nextRank = HtmlUtils.unixTime() + i;
            CardDatabase.getInstance(this).insertCategory(SyncHelper.newCategoryClientId(), name, true, cardBoxNbr, null, 1, nextRank, false);
          }
    }
    
    /**
     * Offers two add-option codes, 'Y' and 'N'. saveCardBox and createCardBox turn the selected
     * position back into a code through AddOption.values[position], so the items here must appear
     * in the same order as that array.
     */
    private void setupAddOptionSpinner() {
        AddOption[] items = new AddOption[] {
                new AddOption('Y',this),
                new AddOption('N',this),
        };
        ArrayAdapter<AddOption> addOptionSpinnerDataAdapter = new ArrayAdapter<AddOption>(this, android.R.layout.simple_spinner_item, items);
        Spinner addOptionSpinner = (Spinner) findViewById(R.id.spinnerAddOption);
        addOptionSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        addOptionSpinner.setAdapter(addOptionSpinnerDataAdapter);
        if(cardBox != null) {
            Logger.debug(ActivityEditCardBox.class.getName(),"AddOption of cardbox is: "+cardBox.addOption);
            // The empty check protects the charAt(0) below. Only the first character of the stored
            // code is used to find the position.
            if(!cardBox.addOption.equals("")) {
                addOptionSpinner.setSelection(Arrays.asList(AddOption.values).indexOf(cardBox.addOption.charAt(0)));
            }
        }
    }
    /**
     * Builds the answer-language choices as locale codes, with an empty code first. saveCardBox
     * stores TtsLanguage.values[position] directly, so this list's order must match that array's
     * order.
     */
    private void setupTtsAnswerSpinner() {
    TtsLanguage[] items = new TtsLanguage[] {
    		new TtsLanguage("", this),
    		new TtsLanguage("bs_BA", this),
    		new TtsLanguage("zh_CN", this),
    		new TtsLanguage("hr_HR", this),
    		new TtsLanguage("nl_NL", this),
    		new TtsLanguage("en_GB", this),
    		new TtsLanguage("en_US", this),
    		new TtsLanguage("fr_FR", this),
    		new TtsLanguage("de_DE", this),
    		new TtsLanguage("el_GR", this),
    		new TtsLanguage("hi_IN", this),
    		new TtsLanguage("it_IT", this),
    		new TtsLanguage("ja_JP", this),
    		new TtsLanguage("ko_KR", this),
    		new TtsLanguage("ro_RO", this),
    		new TtsLanguage("ru_RU", this),
    		new TtsLanguage("sr_SP", this),
    		new TtsLanguage("es_ES", this),
    		new TtsLanguage("sv_SE", this)
    };
	ArrayAdapter<TtsLanguage> ttsAnswerSpinnerDataAdapter = new ArrayAdapter<TtsLanguage>(this, android.R.layout.simple_spinner_item, items);
	Spinner ttsAnswerSpinner = (Spinner) findViewById(R.id.spinnerTtsAnswer);
	ttsAnswerSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	ttsAnswerSpinner.setAdapter(ttsAnswerSpinnerDataAdapter);
	if(cardBox != null) {
		// Looks up the whole stored language string, not its first character, so no empty-string
		// guard is needed here; an empty value matches the first entry.
		ttsAnswerSpinner.setSelection(Arrays.asList(TtsLanguage.values).indexOf(cardBox.answerLanguage));
	}
}
    
    /**
     * Same pattern as the add option: codes 'Y' and 'N', with the selected position read back
     * through ApplyOption.values when saving.
     */
    private void setupApplyOptionSpinner() {
        ApplyOption[] items = new ApplyOption[] {
                new ApplyOption('Y',this),
                new ApplyOption('N',this),
        };
        ArrayAdapter<ApplyOption> applyOptionSpinnerDataAdapter = new ArrayAdapter<ApplyOption>(this, android.R.layout.simple_spinner_item, items);
        Spinner applyOptionSpinner = (Spinner) findViewById(R.id.spinnerApplyOption);
        applyOptionSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        applyOptionSpinner.setAdapter(applyOptionSpinnerDataAdapter);
        // Both conditions are needed: a null box means create mode with no preset, and an empty
        // code would make charAt(0) throw.
        if(cardBox != null && !cardBox.applyOption.equals("")) {
            applyOptionSpinner.setSelection(Arrays.asList(ApplyOption.values).indexOf(cardBox.applyOption.charAt(0)));
        }
    }

    /**
     * Fills and gates the custom study schedule block. Pro status is read once into a final local,
     * so the checkbox listener uses the value from setup time. A semi-transparent clickable
     * overlay over the block takes the touches aimed at the fields beneath it while the schedule
     * is off. The ten interval fields are then prefilled.
     */
    private void setupCustomScheduleSection() {
        final boolean isPro = AppPrefs.isProActive(this);
        final CheckBox enableCheckBox = ((CheckBox)findViewById(R.id.enableCustomStudyScheduleInput));
        // The stored checked state is restored only for pro users, so a non-pro user always starts
        // with the box unchecked.
        if(cardBox != null && isPro)
            enableCheckBox.setChecked(cardBox.customScheduleActive);
        final View overlay = findViewById(R.id.customScheduleOverlay);
        // The overlay is shown (clickable, alpha 0.7) for a new box, for a box whose schedule is
        // off, or for any non-pro user. It is hidden only for a pro user editing a box whose
        // schedule is active.
        if(cardBox == null || !cardBox.customScheduleActive || !isPro) {
            overlay.setClickable(true);
            overlay.setAlpha(0.7f);
        } else {
            overlay.setClickable(false);
            overlay.setAlpha(0f);
        }
        enableCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                	// A non-pro user who ticks the box has it unticked at once. That
                	// setChecked(false) calls this listener again with false, which reaches the
                	// else branch and shows the overlay again, and then the upgrade dialog opens.
                	if(!isPro) {
                		enableCheckBox.setChecked(false);
                		new AlertDialog.Builder(ActivityEditCardBox.this)
	                    .setTitle(R.string.popup_become_pro_user)
	                    .setMessage(R.string.popup_become_pro_user_custom_schedule)
	                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

	                        public void onClick(DialogInterface dialog, int which) {
	                                // Sends the user to the main screen with the gotoShopMerchant
	                                // extra set to 0.
	                                Intent myIntent = new Intent(ActivityEditCardBox.this, ActivityMain.class);
	                                myIntent.putExtra("gotoShopMerchant", 0);
	                                startActivity(myIntent);
	                        }
	
	                    })
	                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	
	                        // Declining leaves the checkbox unchecked and the overlay in place.
	                        public void onClick(DialogInterface dialog, int which) {
	                                // Ignore
	                        }
	
	                    })
	                    .setIcon(android.R.drawable.ic_dialog_alert)
	                    .show();
                	} else {
                    	overlay.setClickable(false);
                    	overlay.setAlpha(0f);
                	}
                }else {
                    overlay.setClickable(true);
                    overlay.setAlpha(0.7f);
                }
            }
        });
        // Default values
        UserProfile up = AppPrefs.getSavedProfile(this);
        // Each of the ten fields below uses the same rule. The box's value wins when it is above
        // 0. Otherwise the saved profile's value is used. If there is no profile, the field keeps
        // its layout text. For example, a box firstAddition of 0 with a profile value of 3 shows
        // "3".
        int value;
        EditText editText = ((EditText)findViewById(R.id.firstAddition));
        if(cardBox!=null && cardBox.firstAddition > 0){
            value = cardBox.firstAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.firstAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.secondAddition));
        if(cardBox!=null && cardBox.secondAddition > 0){
            value = cardBox.secondAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.secondAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.thirdAddition));
        if(cardBox!=null && cardBox.thirdAddition > 0){
            value = cardBox.thirdAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.thirdAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.fourthAddition));
        if(cardBox!=null && cardBox.fourthAddition > 0){
            value = cardBox.fourthAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.fourthAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.fifthAddition));
        if(cardBox!=null && cardBox.fifthAddition > 0){
            value = cardBox.fifthAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.fifthAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.sixthAddition));
        if(cardBox!=null && cardBox.sixthAddition > 0){
            value = cardBox.sixthAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.sixthAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.seventhAddition));
        if(cardBox!=null && cardBox.seventhAddition > 0){
            value = cardBox.seventhAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.seventhAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.eighthAddition));
        if(cardBox!=null && cardBox.eighthAddition > 0){
            value = cardBox.eighthAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.eighthAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.ninthAddition));
        if(cardBox!=null && cardBox.ninthAddition > 0){
            value = cardBox.ninthAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.ninthAddition;
            editText.setText(String.valueOf(value));
        }
        editText = ((EditText)findViewById(R.id.tenthAddition));
        if(cardBox!=null && cardBox.tenthAddition > 0){
            value = cardBox.tenthAddition;
            editText.setText(String.valueOf(value));
        } else if(up != null) {
            value = up.tenthAddition;
            editText.setText(String.valueOf(value));
        }
    }
    
    /**
     * Edit-option codes 'E' and 'L'. The selected position maps back through EditOption.values
     * when saving, so the two lists must share their order.
     */
    private void setupEditOptionSpinner() {
        EditOption[] items = new EditOption[] {
                new EditOption('E',this),
                new EditOption('L',this),
        };
        ArrayAdapter<EditOption> editOptionSpinnerDataAdapter = new ArrayAdapter<EditOption>(this, android.R.layout.simple_spinner_item, items);
        Spinner editOptionSpinner = (Spinner) findViewById(R.id.spinnerEditOption);
        editOptionSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        editOptionSpinner.setAdapter(editOptionSpinnerDataAdapter);
        if(cardBox != null && !cardBox.editOption.equals("")) {
            editOptionSpinner.setSelection(Arrays.asList(EditOption.values).indexOf(cardBox.editOption.charAt(0)));
        }
    }
    
    /**
     * Fills the folder spinner with the stored folders, framed by two synthetic entries. It runs
     * from onCreate and again from onActivityResult, each time creating a fresh list and adapter,
     * so folders added in the editor appear and the box's folder is selected again.
     */
    private void setupFolderSpinner() {
        ArrayList<Folder> folders = CardDatabase.getInstance(this).getAllFolders();
        LinearLayout folderBlock = (LinearLayout) findViewById(R.id.editCardboxFolderBlock);
        {
        	for(Folder f : folders) {
                // Folder names are stored as HTML. Converting them to Spanned and back to a string
                // shows plain text in the spinner, and that plain name is what gets saved as
                // folderName.
                f.folderName = HtmlUtils.toSpanned(f.folderName).toString();
            }
            Folder noFolder = new Folder();
            // Key "0" is the "no folder" choice at position 0. For a box whose folderKey is not
            // found, the spinner therefore stays on "no folder".
            noFolder.folderKey = "0";
            noFolder.folderName = getString(R.string.noFolder);
            folders.add(0, noFolder);
            Folder createFolder = new Folder();
            // Key "-1" marks the last entry, which is an action rather than a folder: selecting it
            // opens the folder editor.
            createFolder.folderKey = "-1";
            createFolder.folderName = getString(R.string.edit_folders);
            folders.add(createFolder);
            Spinner folderSpinner = (Spinner) findViewById(R.id.folderSpinner);
            ArrayAdapter<Folder> folderSpinnerDataAdapter = new ArrayAdapter<Folder>(this, android.R.layout.simple_spinner_item, folders);
            folderSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
            folderSpinner.setAdapter(folderSpinnerDataAdapter);
            folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            	
                @Override
                public void onItemSelected(final AdapterView<?> parentView, final View selectedItemView, final int position, final long id) {
                	// The last entry opens the folder editor
                	if (((Folder)parentView.getItemAtPosition(position)).folderKey.equals("-1")) {
                		Intent intent = new Intent(ActivityEditCardBox.this, ActivityFolders.class);
                		// Started for a result so that onActivityResult runs on return and
                		// rebuilds this spinner.
                		ActivityEditCardBox.this.startActivityForResult(intent, 0);
                    }
                }
				

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
            });
            folderBlock.setVisibility(View.VISIBLE);
            if (cardBox != null) {
                Logger.debug("The folderKey of the cardbox is: "+cardBox.folderKey);
                int idx = 0;
                boolean selected = false;
                // Linear search by key. The box's folderKey is turned into a string so it compares
                // with Folder.folderKey. For example, with keys [0, 12, 15, -1] and a box
                // folderKey of 15, idx ends at 2.
                for (Folder f : folders) {
                    Logger.debug("Is it folder "+f.folderKey);
                    if (f.folderKey.equals(String.valueOf(cardBox.folderKey))) {
                        Logger.debug("Yay found!");
                        selected = true;
                        break;
                    }
                    idx++;
                }
                // Without the flag, idx would equal folders.size() after a failed search, which is
                // past the last position.
                if (selected) {
                    Logger.debug("So we set the selection to index: "+idx);
                    folderSpinner.setSelection(idx);
                }
            }
        }
    }
    
    /**
     * Invite-option codes 'E' and 'L'. Saving reads InviteOption.values[position], so the order
     * must match that array.
     */
    private void setupInviteOptionSpinner() {
        InviteOption[] items = new InviteOption[] {
                new InviteOption('E',this),
                new InviteOption('L',this),
        };
        ArrayAdapter<InviteOption> inviteOptionSpinnerDataAdapter = new ArrayAdapter<InviteOption>(this, android.R.layout.simple_spinner_item, items);
        Spinner inviteOptionSpinner = (Spinner) findViewById(R.id.spinnerInviteOption);
        inviteOptionSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        inviteOptionSpinner.setAdapter(inviteOptionSpinnerDataAdapter);
        if(cardBox != null && !cardBox.inviteOption.equals("")) {
            inviteOptionSpinner.setSelection(Arrays.asList(InviteOption.values).indexOf(cardBox.inviteOption.charAt(0)));
        }
    }

    /**
     * Same language list as the answer spinner. saveCardBox and createCardBox store
     * TtsLanguage.values[position], so both lists must keep that array's order.
     */
    private void setupTtsQuestionSpinner() {
    TtsLanguage[] items = new TtsLanguage[] {
    		new TtsLanguage("", this),
    		new TtsLanguage("bs_BA", this),
    		new TtsLanguage("zh_CN", this),
    		new TtsLanguage("hr_HR", this),
    		new TtsLanguage("nl_NL", this),
    		new TtsLanguage("en_GB", this),
    		new TtsLanguage("en_US", this),
    		new TtsLanguage("fr_FR", this),
    		new TtsLanguage("de_DE", this),
    		new TtsLanguage("el_GR", this),
    		new TtsLanguage("hi_IN", this),
    		new TtsLanguage("it_IT", this),
    		new TtsLanguage("ja_JP", this),
    		new TtsLanguage("ko_KR", this),
    		new TtsLanguage("ro_RO", this),
    		new TtsLanguage("ru_RU", this),
    		new TtsLanguage("sr_SP", this),
    		new TtsLanguage("es_ES", this),
    		new TtsLanguage("sv_SE", this)
    };
	ArrayAdapter<TtsLanguage> ttsQuestionSpinnerDataAdapter = new ArrayAdapter<TtsLanguage>(this, android.R.layout.simple_spinner_item, items);
	Spinner ttsQuestionSpinner = (Spinner) findViewById(R.id.spinnerTtsQuestion);
	ttsQuestionSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
	ttsQuestionSpinner.setAdapter(ttsQuestionSpinnerDataAdapter);
	if(cardBox != null) {
		ttsQuestionSpinner.setSelection(Arrays.asList(TtsLanguage.values).indexOf(cardBox.questionLanguage));
	    }
    }

    /**
     * Offers three view-option codes, 'F', 'M' and 'E'. The selected position maps back through
     * ViewOption.values when saving.
     */
    private void setupViewOptionSpinner() {
        ViewOption[] items = new ViewOption[] {
                new ViewOption('F',this),
                new ViewOption('M',this),
                new ViewOption('E',this),
        };
        ArrayAdapter<ViewOption> viewOptionSpinnerDataAdapter = new ArrayAdapter<ViewOption>(this, android.R.layout.simple_spinner_item, items);
        Spinner viewOptionSpinner = (Spinner) findViewById(R.id.spinnerViewOption);
        viewOptionSpinnerDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
        viewOptionSpinner.setAdapter(viewOptionSpinnerDataAdapter);
        if(cardBox != null && !cardBox.viewOption.equals("")) {
            viewOptionSpinner.setSelection(Arrays.asList(ViewOption.values).indexOf(cardBox.viewOption.charAt(0)));
        }
    }
    
    /**
     * Writes the edited form back to the existing row, then closes the screen. It is only reached
     * from the save listener when cardBox is non-null, because the row is selected by
     * cardBox.cardBoxNbr. Each spinner's position is turned back into its stored code through the
     * matching values array.
     */
    protected void saveCardBox() {
        ContentValues values = new ContentValues();
        values.put("cardBoxDescriptionMobile", ((TextView)findViewById(R.id.txtDesc)).getText().toString());
        values.put("cardBoxName", ((TextView)findViewById(R.id.txtName)).getText().toString());
        values.put("viewOption", ViewOption.values[((Spinner)findViewById(R.id.spinnerViewOption)).getSelectedItemPosition()].toString());
        values.put("applyOption", ApplyOption.values[((Spinner)findViewById(R.id.spinnerApplyOption)).getSelectedItemPosition()].toString());
        values.put("inviteOption", InviteOption.values[((Spinner)findViewById(R.id.spinnerInviteOption)).getSelectedItemPosition()].toString());
        values.put("addOption", AddOption.values[((Spinner)findViewById(R.id.spinnerAddOption)).getSelectedItemPosition()].toString());
        values.put("editOption", EditOption.values[((Spinner)findViewById(R.id.spinnerEditOption)).getSelectedItemPosition()].toString());
        values.put("questionLanguage", TtsLanguage.values[((Spinner)findViewById(R.id.spinnerTtsQuestion)).getSelectedItemPosition()]);
        values.put("answerLanguage", TtsLanguage.values[((Spinner)findViewById(R.id.spinnerTtsAnswer)).getSelectedItemPosition()]);
        // Both folderKey and folderName come from the same selected Folder, so the two columns
        // stay consistent with each other.
        values.put("folderKey", ((Folder)((Spinner)findViewById(R.id.folderSpinner)).getSelectedItem()).folderKey);
        values.put("folderName", ((Folder)((Spinner)findViewById(R.id.folderSpinner)).getSelectedItem()).folderName);
        // Sets the same updated flag of 1 that createCardBox stores for a new box.
        values.put("updated", 1);
        
        // The box number is placed inside single quotes in the where clause, and no selection
        // arguments are passed.
        CardDatabase.getInstance(this).updateCardBoxes(values, "cardBoxNbr='"+cardBox.cardBoxNbr+"'", null);
        // Closes the form and returns to the screen that opened it.
        finish();
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_cardbox);
        try {
            // This line decides the mode. A missing extras bundle or a non-CardBox value throws,
            // and control moves to the create branch. Any other exception inside this try block
            // also lands there.
            cardBox = (CardBox)getIntent().getExtras().get("cardBox");
            TypefaceHelper.setRegularFont(findViewById(R.id.lblName));
            TypefaceHelper.setRegularFont(findViewById(R.id.lblDesc));
            TypefaceHelper.setRegularFont(findViewById(R.id.lblCategories));
            // Name and description are rendered as HTML, matching the HTML form in which folder
            // names are stored.
            TypefaceHelper.setHtml(findViewById(R.id.txtName), cardBox.cardBoxName);
            TypefaceHelper.setHtml(findViewById(R.id.txtDesc), cardBox.cardBoxDescriptionMobile);
            TypefaceHelper.setHtml(findViewById(R.id.lblCreateCardBox), getString(R.string.edit_cardbox));
            TypefaceHelper.setRegularFont(findViewById(R.id.txtCategories));
            TypefaceHelper.setIconFont(findViewById(R.id.icCreateCardBox));
            TypefaceHelper.setIconFont(findViewById(R.id.icName));
            TypefaceHelper.setIconFont(findViewById(R.id.icFolder));
            TypefaceHelper.setIconFont(findViewById(R.id.icDesc));
            TypefaceHelper.setIconFont(findViewById(R.id.icCategories));
            // In edit mode the free-text categories field is hidden, and a link to the category
            // editor is shown in its place.
            findViewById(R.id.txtCategories).setVisibility(View.GONE);
            findViewById(R.id.txtGotoEditCategories).setVisibility(View.VISIBLE);
            TypefaceHelper.setRegularFont(findViewById(R.id.txtGotoEditCategories));
            findViewById(R.id.containerCategories).setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            // Just create a cardbox then
            UserProfile up = AppPrefs.getSavedProfile(this);
            // With no saved profile, neither the limit check nor the font setup runs, and the rest
            // of onCreate still builds the form in create mode.
            if(up != null) {
                Logger.debug("Number of created cardboxes: "+up.numOfCreatedCardboxes);
                // Non-pro users may create two boxes. For example, a count of 2 with pro_user
                // false shows the dialog, while a count of 1 shows the empty form.
                if(up.numOfCreatedCardboxes >= 2 && !up.pro_user) {
                    // Only shows the dialog when isActive reports true.
                    if(isActive()) {
                        new AlertDialog.Builder(this)
                        .setTitle(R.string.popup_become_pro_user)
                        .setMessage(R.string.popup_become_pro_user_cardboxes_msg)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(ActivityEditCardBox.this, ActivityMain.class);
                                myIntent.putExtra("gotoShopMerchant", 0);
                                startActivity(myIntent);
                            }

                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the upgrade replaces this form with the main screen,
                                // so the user cannot fill in a box past the limit.
                                replaceWith(ActivityMain.class);
                            }

                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                    }
                } else {
                    TypefaceHelper.setRegularFont(findViewById(R.id.lblName));
                    TypefaceHelper.setRegularFont(findViewById(R.id.lblDesc));
                    TypefaceHelper.setRegularFont(findViewById(R.id.lblCreateCardBox));
                    TypefaceHelper.setRegularFont(findViewById(R.id.lblCategories));
                    TypefaceHelper.setRegularFont(findViewById(R.id.txtName));
                    TypefaceHelper.setRegularFont(findViewById(R.id.txtDesc));
                    TypefaceHelper.setRegularFont(findViewById(R.id.txtCategories));
                    TypefaceHelper.setIconFont(findViewById(R.id.icCreateCardBox));
                    TypefaceHelper.setIconFont(findViewById(R.id.icName));
                    TypefaceHelper.setIconFont(findViewById(R.id.icFolder));
                    TypefaceHelper.setIconFont(findViewById(R.id.icDesc));
                    TypefaceHelper.setIconFont(findViewById(R.id.icCategories));
                    // In create mode there is no box number yet, so the link to the category
                    // editor is hidden and the typed categories field is used instead.
                    findViewById(R.id.txtGotoEditCategories).setVisibility(View.GONE);
                }
            }
        }
        // Everything from here runs in both modes. The setup methods below read cardBox, so they
        // must stay after the try/catch that assigns it.
        showInfoTabPlaceholder();

        saveButtonId = ViewIdGenerator.generateViewId(this);
        saveClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null cardBox means create mode. After a successful create, the activity
                // finishes, so this listener does not run again with the new box.
                if(cardBox == null){
            		createCardBox();
                }else {
                	saveCardBox();
                }
            }
        };
    	addActionBarButton(R.string.icon_save, saveClickListener, saveButtonId);
        // The folder spinner queries the database. The option spinners only build fixed lists and
        // preselect from cardBox.
        setupFolderSpinner();
        setupAddOptionSpinner();
        setupApplyOptionSpinner();
        setupEditOptionSpinner();
        setupInviteOptionSpinner();
        setupViewOptionSpinner();
        setupTtsQuestionSpinner();
        setupTtsAnswerSpinner();
        
        TypefaceHelper.setIconFont(findViewById(R.id.icAccessRights));
        TypefaceHelper.setIconFont(findViewById(R.id.icViewOption));
        TypefaceHelper.setIconFont(findViewById(R.id.icApplyOption));
        TypefaceHelper.setIconFont(findViewById(R.id.icInviteOption));
        TypefaceHelper.setIconFont(findViewById(R.id.icEditOption));
        TypefaceHelper.setIconFont(findViewById(R.id.icAddOption));
        TypefaceHelper.setIconFont(findViewById(R.id.icTtsLanguage));
        TypefaceHelper.setIconFont(findViewById(R.id.icTtsQuestion));
        TypefaceHelper.setIconFont(findViewById(R.id.lblTtsQuestion));
        TypefaceHelper.setIconFont(findViewById(R.id.icTtsAnswer));
        TypefaceHelper.setIconFont(findViewById(R.id.lblTtsAnswer));
        findViewById(R.id.txtGotoEditCategories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(ActivityEditCardBox.this, ActivityEditCardCategories.class);
                // Uses cardBox.cardBoxNbr. The link that triggers this is made visible only in the
                // edit branch.
                myIntent.putExtra("cardBoxNbr", cardBox.cardBoxNbr);
                startActivity(myIntent);
            }
        });
        if (cardBox != null) {
	        long creatorId = cardBox.creatorId;
	        long myUserId = AppPrefs.getUserId(this);
	        // When the box was created by another user, the two cardsetEntityData sections are
	        // hidden.
	        if(creatorId != myUserId) {
	            findViewById(R.id.cardsetEntityData1).setVisibility(View.GONE);
	            findViewById(R.id.cardsetEntityData2).setVisibility(View.GONE);
	        }
        }
        // Runs last, after cardBox is settled, because it reads both cardBox and the saved
        // profile.
        setupCustomScheduleSection();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the folder editor: the list is read again and the box's folder selected.
        setupFolderSpinner();
    }

    /**
     * Reads one schedule interval field. The text is trimmed first, so " 7 " gives 7.
     */
    private int readAddition(int viewId) {
        String text = ((EditText)findViewById(viewId)).getText().toString().trim();
        return text.length() == 0 ? 0 : Integer.parseInt(text);
    }

    // Hiding keyboard on activity show
    @Override
    protected void onPostResume() {
    	// Set on each resume, before super, so the soft keyboard stays closed when the form comes
    	// back into view.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	super.onPostResume();
    }
    
    /**
     * Creates the box in two stages: the server supplies the box number, then the local database
     * row is written. The save button's listener is removed first so repeated taps cannot send
     * several create requests while one is pending.
     */
    protected void createCardBox() {
        findViewById(saveButtonId).setOnClickListener(null);

        // Get cardbox nbr from remote source
        AuthenticatedStringRequest checkBoxRequest = new AuthenticatedStringRequest(this,
                AppPrefs.createBoxUrl,new Response.Listener<String>() {
	                @Override
	                public void onResponse(String response) {
		            	final GsonBuilder gsonb = new GsonBuilder();
		                // The Gson instance is given a yyyy-MM-dd date format for any date fields
		                // in the CreateBoxInfo response.
		                gsonb.setDateFormat("yyyy-MM-dd");
		                final Gson gson = gsonb.create();
		                final CreateBoxInfo cbInfo = gson.fromJson(response, CreateBoxInfo.class);
	                	if(cbInfo.success) {
			                // The server's numeric box id becomes the local string key used for
			                // the row, its categories and the intent below.
			                String cardBoxNbr = String.valueOf(cbInfo.boxId);
	                		// create the cardbox: 
			                ContentValues values = new ContentValues();
			                values.put("cardBoxNbr", cardBoxNbr);
			                values.put("cardBoxDescriptionMobile", ((TextView)findViewById(R.id.txtDesc)).getText().toString());
			                values.put("cardBoxName", ((TextView)findViewById(R.id.txtName)).getText().toString());
			                values.put("folderName", ((Folder)((Spinner)findViewById(R.id.folderSpinner)).getSelectedItem()).folderName);
			                // A new box starts with empty merchant and vendor fields, zero cards,
			                // zero learned cards, and both adding and editing allowed.
			                values.put("merchantName", "");
			                values.put("vendorName", "");
			                values.put("folderKey", ((Folder)((Spinner)findViewById(R.id.folderSpinner)).getSelectedItem()).folderKey);
			                values.put("merchantKey", "");
			                values.put("numOfCards", 0);
			                values.put("numOfLearned", 0);
			                values.put("vendorId", 0);
			                values.put("created", HtmlUtils.unixTime());
			                values.put("updated", 1);
			                values.put("addAllowed", 1);
			                values.put("editAllowed", 1);
			                values.put("viewOption", ViewOption.values[((Spinner)findViewById(R.id.spinnerViewOption)).getSelectedItemPosition()].toString());
			                values.put("applyOption", ApplyOption.values[((Spinner)findViewById(R.id.spinnerApplyOption)).getSelectedItemPosition()].toString());
			                values.put("inviteOption", InviteOption.values[((Spinner)findViewById(R.id.spinnerInviteOption)).getSelectedItemPosition()].toString());
			                values.put("addOption", AddOption.values[((Spinner)findViewById(R.id.spinnerAddOption)).getSelectedItemPosition()].toString());
			                values.put("editOption", EditOption.values[((Spinner)findViewById(R.id.spinnerEditOption)).getSelectedItemPosition()].toString());
			                values.put("questionLanguage", TtsLanguage.values[((Spinner)findViewById(R.id.spinnerTtsQuestion)).getSelectedItemPosition()]);
			                values.put("answerLanguage", TtsLanguage.values[((Spinner)findViewById(R.id.spinnerTtsAnswer)).getSelectedItemPosition()]);
					        // Additional parameters for custom schedule
			                values.put("customScheduleActive", ((CheckBox)findViewById(R.id.enableCustomStudyScheduleInput)).isChecked()?1:0);
			                // An empty schedule field is stored as 0, meaning not set. Integer.parseInt
			                // throws on non-numeric text.
			                values.put("firstAddition", readAddition(R.id.firstAddition));
			                values.put("secondAddition", readAddition(R.id.secondAddition));
			                values.put("thirdAddition", readAddition(R.id.thirdAddition));
			                values.put("fourthAddition", readAddition(R.id.fourthAddition));
			                values.put("fifthAddition", readAddition(R.id.fifthAddition));
			                values.put("sixthAddition", readAddition(R.id.sixthAddition));
			                values.put("seventhAddition", readAddition(R.id.seventhAddition));
			                values.put("eighthAddition", readAddition(R.id.eighthAddition));
			                values.put("ninthAddition", readAddition(R.id.ninthAddition));
			                values.put("tenthAddition", readAddition(R.id.tenthAddition));
	                        // Order matters here. The row is inserted first, then reloaded into
	                        // cardBox, and only then are categories added, because addCategories
	                        // ties each category to this cardBoxNbr.
	                        CardDatabase.getInstance(ActivityEditCardBox.this).addCardBox(values);
	                        ActivityEditCardBox.this.cardBox = CardDatabase.getInstance(ActivityEditCardBox.this).getBox(cardBoxNbr);
	                        addCategories(cardBoxNbr);
	                        // Increments the created-box count on the profile object returned by
	                        // getSavedProfile; onCreate compares this count against 2.
	                        UserProfile up = AppPrefs.getSavedProfile(ActivityEditCardBox.this);
	                        if(up != null) {
	                            up.numOfCreatedCardboxes++;
	                        } else {
	                            Logger.debug("*** Could not check the answerNbr of profile AND not increase it.");
	                        }
	                        // Sync is refreshed after the local insert so the new box and its
	                        // categories are included.
	                        CardSyncManager.getInstance().refreshSync(ActivityEditCardBox.this);
	                        Intent myIntent = new Intent(ActivityEditCardBox.this, ActivityCardbox.class);
	                        // The new box is passed by number, as a string extra, rather than as a
	                        // CardBox object.
	                        myIntent.putExtra("cardBox", cardBoxNbr);
	                        startActivity(myIntent);
	                        // Finishing removes the form from the back stack, so Back from the new
	                        // box does not return to a filled-in form.
	                        finish();
	                	} else {
	                        // On a refused create, the save listener is reattached so the user can
	                        // retry with the same form contents.
	                        findViewById(saveButtonId).setOnClickListener(saveClickListener);
	                        HtmlUtils.showToast(getString(R.string.box_could_not_be_created), ActivityEditCardBox.this);
	                	}
	                }
                }, new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors restore the save button the same way as a
                        // refused create.
                        findViewById(saveButtonId).setOnClickListener(saveClickListener);
                        HtmlUtils.showToast(getString(R.string.box_could_not_be_created), ActivityEditCardBox.this);
                    }
                });
        // Shown before the request is queued, as feedback while the server is asked for a box
        // number.
        HtmlUtils.showToastWithDuration(getString(R.string.checking_cardbox_restnum), this, Toast.LENGTH_SHORT);
        // The request is queued through ImageLoader's authenticated queue, and nothing else
        // happens on screen until one of the two listeners runs.
        ImageLoader.getInstance(this).addAuthenticatedRequest(checkBoxRequest);
    }

}
