/*
 * Builds the settings screen and binds each widget to stored preferences, so that a change on
 * screen is written back at once. Start values come from AppPrefs, from the saved UserProfile and
 * from the "reprefs" shared preferences file. Each widget gets its value before its listener is
 * attached, so filling in the screen does not write anything back. The three spinner flags hold
 * the only state shared between callbacks. Three buttons run larger actions: resetting local sync
 * data, and sending authenticated requests that reset statistics or delete the account.
 */
package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.accounts.Account;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.activity.BaseCardActivity;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.PrivacySetting;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.HtmlUtils;
import com.belvifen.cards.util.TypefaceHelper;
import com.belvifen.cards.util.callbacks.BooleanCallback;
import app.db.CardDatabase;
import app.images.ImageLoader;
import app.net.AuthenticatedStringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Fragment with no arguments or saved state of its own; all of its content is built in
 * onCreateView from stored preferences.
 */
public class SettingsFragment extends Fragment {
	/**
	 * Kept as a field so the reminder listener can look up the time label and set button again
	 * after onCreateView has returned.
	 */
	private LinearLayout settingsLayout;
	/**
	 * Held as a field, but only used inside onCreateView.
	 */
	private CheckBox wifiSyncCheckBox;
	
	// onItemSelected is called once right after the view is created; that first call is skipped
	boolean learningSpinnerInitialized = false;
	boolean profileSpinnerInitialized = false;
	boolean mailSpinnerInitialized = false;
	
	/**
	 * Inflates the layout, fills every widget and attaches its listener in one pass, then returns
	 * the layout. The host activity must be a BaseCardActivity because of the cast below, and the
	 * reset-sync dialog also needs it to be an ActivityMain.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		settingsLayout = (LinearLayout) inflater.inflate(R.layout.fragment_settings, container, false);
		
		// Account details
		String username = AppPrefs.getLogin(getActivity());
		// The login name is passed to setHtml, so any markup in it is rendered as HTML rather than
		// shown as plain text.
		View usernameTextView = settingsLayout.findViewById(R.id.settingsUsername);
		TypefaceHelper.setHtml(usernameTextView, username);
		
		View proTillDateTextView = settingsLayout.findViewById(R.id.settingsProLimit);
		TypefaceHelper.setHtml(proTillDateTextView, AppPrefs.getProTillDate(getActivity()));

		wifiSyncCheckBox = (CheckBox) settingsLayout.findViewById(R.id.setting_wifisync);
		TypefaceHelper.setRegularFont(settingsLayout.findViewById(R.id.textView1));
		TypefaceHelper.setRegularFont(settingsLayout.findViewById(R.id.setting_wifisync));

		((BaseCardActivity) getActivity()).clearActionBarButtons();
		
		// The box is checked before the listener is attached, so setting the stored value does not
		// write it straight back.
		wifiSyncCheckBox.setChecked(AppPrefs.isSyncWifiOnly(getActivity()));
		
		wifiSyncCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Stores the new state as soon as the box is toggled; the settings screen has no
				// separate save step.
				AppPrefs.putBooleanValue(getActivity(), "syncWiFiOnly", isChecked);
			}
		});


        // Resetting sync runs these steps in order: it stops any running sync, forgets the last
        // sync time and wipes the local database. Only after the user dismisses the dialog does it
        // start the sync manager again.
        settingsLayout.findViewById(R.id.btnResetSync).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // No sync account may be stored yet, so the cancel is skipped when the account is
                // null.
                Account account = AppPrefs.getSyncAccount(getActivity());
                if(account != null) {
                    // Cancels only the sync for this content authority on this account.
                    ContentResolver.cancelSync(account, "com.belvifen.cards.sync.cards");
                }
                // The stored last sync time is set back to 0, so it no longer points to any
                // earlier successful sync.
                AppPrefs.putLongValue(getActivity(), "lastSuccessfulSync", 0L);
                // Deletes every row in the local card database. The next sync has to fill it
                // again.
                CardDatabase.getInstance(getActivity()).deleteAllData();

                // The sync manager is started again only in the OK handler, so the data is already
                // wiped before it runs.
                DialogUtils.showDialog(getActivity(), getString(R.string.sync_is_resetted),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Casts the host to ActivityMain. This works only when the
                                // settings screen is shown inside that activity.
                                CardSyncManager.getInstance().attachActivity(getActivity(), (ActivityMain) getActivity(), "0");
                                // Leaves the settings screen after the reset has been
                                // acknowledged.
                                getFragmentManager().popBackStack();
                            }
                        }
                );
            }
        });

        // Resetting statistics asks for confirmation first. It then queues an authenticated
        // request to the reset URL and reports the result in a dialog or a toast.
        settingsLayout.findViewById(R.id.btnResetStats).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets true only for the yes button. A no answer sends nothing.
                DialogUtils.showYesNoDialog(getActivity(), getString(R.string.reset_stats), getString(R.string.really_reset_stats), getString(R.string.yes), getString(R.string.no),new BooleanCallback() {
                    @Override
                    public void onResult(boolean response) {
                        if (response) {
                            // On success the user sees a confirmation and the refresh flag is set.
                            // On any Volley error only a generic error toast is shown.
                            AuthenticatedStringRequest request = new AuthenticatedStringRequest(getActivity(), AppPrefs.resetStatsUrl, new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    DialogUtils.showDialog(getActivity(), getString(R.string.stats_deleted));
                                    AppPrefs.setNeedsRefresh(getActivity(), true);
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    HtmlUtils.showToast(getString(R.string.error), getActivity());
                                }
                            });
                            // The request goes out through the ImageLoader singleton's
                            // authenticated queue, not through a queue owned by this fragment.
                            ImageLoader.getInstance(getActivity()).addAuthenticatedRequest(request);
                            // The refresh flag is set here as soon as the request is queued,
                            // before any reply arrives, so it is set whatever the server answers.
                            AppPrefs.setNeedsRefresh(getActivity(), true);
						}
					}
				});
			}
		});

        // Deleting the account follows the same confirm-then-request pattern as the statistics
        // reset, but it posts to the delete-user URL.
        settingsLayout.findViewById(R.id.btnDeleteAccount).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtils.showYesNoDialog(getActivity(), getString(R.string.delete_account), getString(R.string.really_delete_account), getString(R.string.yes), getString(R.string.no),new BooleanCallback() {
                    @Override
                    public void onResult(boolean response) {
						if (response) {
							// On success the confirmation dialog is shown and the user is logged
							// out straight away. On an error the user stays logged in and sees a
							// toast.
							AuthenticatedStringRequest request = new AuthenticatedStringRequest(getActivity(), AppPrefs.deleteUserUrl, new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									DialogUtils.showDialog(getActivity(), getString(R.string.account_deleted));
									AppPrefs.logout(getActivity());
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									HtmlUtils.showToast(getString(R.string.error), getActivity());
								}
							});
							ImageLoader.getInstance(getActivity()).addAuthenticatedRequest(request);
						}
					}
				});
			}
		});
		
		// Each profile-backed widget below reads its start value from this one snapshot. Changes
		// are written through AppPrefs, not into this object.
		UserProfile up = AppPrefs.getSavedProfile(getActivity());
		
		// Initialize settings and bind listeners
		
		// Show answer input
		CheckBox settingsShowAnswerInputCheckBox = (CheckBox) settingsLayout.findViewById(R.id.settingsShowAnswerInput);
		// Filled in before the listener is attached, like every checkbox on this screen.
		settingsShowAnswerInputCheckBox.setChecked(AppPrefs.shouldShowAnswerInput(getActivity()));
		
		settingsShowAnswerInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Written as a plain preference with putBooleanPref, not as a profile field like
				// the options further down.
				AppPrefs.putBooleanPref(getActivity(), "showAnswerInput", isChecked);
			}
		});
		
		// Hide 'partially known' button
		CheckBox settingsHidePartiallyCheckBox = (CheckBox) settingsLayout.findViewById(R.id.settingsHidePartiallyKnownButtonInput);
		// Reads the current value through AppPrefs rather than from the profile snapshot, though
		// changes are saved as profile booleans.
		settingsHidePartiallyCheckBox.setChecked(AppPrefs.shouldHidePartiallyButton(getActivity()));
		
		settingsHidePartiallyCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saves two keys: the chosen value, and a second flag that records the user has
				// set this option at least once.
				AppPrefs.setProfileBoolean(getActivity(), "hidePartiallyButton", isChecked);
				AppPrefs.setProfileBoolean(getActivity(), "hidePartiallyButtonConfigured", true);
			}
		});

		// The font size is shown and saved as raw text. It is never parsed here, so any typed
		// string, including an empty one, is passed to saveFontSize.
		final EditText fontSizeText = (EditText) settingsLayout.findViewById(R.id.settingsFontSize);
		fontSizeText.setText(AppPrefs.getFontSize(getActivity()));
		fontSizeText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every single edit, so typing "18" saves "1" first and then "18".
				AppPrefs.saveFontSize(fontSizeText.getText().toString(), getActivity());
			}
		});
		
		// Daily question count from the profile. Each later numeric field uses the same pattern:
		// show the profile value, then parse and save it after every edit.
		final EditText questionsPerDayText = (EditText) settingsLayout.findViewById(R.id.questionsPerDay);
		questionsPerDayText.setText(String.valueOf(up.questionsPerDay));
		questionsPerDayText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// Empty text, letters such as "12a", or a number too large for an int, such as
					// "99999999999", all make parseInt throw. The catch then keeps the last stored
					// value. A leading minus such as "-3" parses and is saved.
					int questionsPerDay = Integer.parseInt(questionsPerDayText.getText().toString());
					// Saved through the application context rather than the activity itself.
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "questionsPerDay", questionsPerDay);
				} catch(Exception e) {
					Timber.d("Wrong value for questionsPerDay.");
				}
			}
		});
		
		// Limit for new questions per day. It is parsed and saved the same way as the daily
		// question count above.
		final EditText newQuestionsPerDayText = (EditText) settingsLayout.findViewById(R.id.newQuestionsPerDay);
		newQuestionsPerDayText.setText(String.valueOf(up.newQuestionsPerDay));
		newQuestionsPerDayText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int newQuestionsPerDay = Integer.parseInt(newQuestionsPerDayText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "newQuestionsPerDay", newQuestionsPerDay);
				} catch(Exception e) {
					Timber.d("Wrong value for newQuestionsPerDay.");
				}
			}
		});
		
		// Starts a run of ten fields, from first to tenth addition. Each maps one EditText to the
		// profile int key of the same name, with identical parse, save and ignore-on-error
		// handling.
		final EditText firstAdditionText = (EditText) settingsLayout.findViewById(R.id.firstAddition);
		firstAdditionText.setText(String.valueOf(up.firstAddition));
		firstAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int firstAddition = Integer.parseInt(firstAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "firstAddition", firstAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for firstAddition.");
				}
			}
		});

		// Second addition; stored under secondAddition.
		final EditText secondAdditionText = (EditText) settingsLayout.findViewById(R.id.secondAddition);
		secondAdditionText.setText(String.valueOf(up.secondAddition));
		secondAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int secondAddition = Integer.parseInt(secondAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "secondAddition", secondAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for secondAddition.");
				}
			}
		});

		// Third addition; stored under thirdAddition.
		final EditText thirdAdditionText = (EditText) settingsLayout.findViewById(R.id.thirdAddition);
		thirdAdditionText.setText(String.valueOf(up.thirdAddition));
		thirdAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int thirdAddition = Integer.parseInt(thirdAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "thirdAddition", thirdAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for thirdAddition.");
				}
			}
		});

		// Fourth addition; stored under fourthAddition.
		final EditText fourthAdditionText = (EditText) settingsLayout.findViewById(R.id.fourthAddition);
		fourthAdditionText.setText(String.valueOf(up.fourthAddition));
		fourthAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int fourthAddition = Integer.parseInt(fourthAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "fourthAddition", fourthAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for fourthAddition.");
				}
			}
		});

		// Fifth addition; stored under fifthAddition.
		final EditText fifthAdditionText = (EditText) settingsLayout.findViewById(R.id.fifthAddition);
		fifthAdditionText.setText(String.valueOf(up.fifthAddition));
		fifthAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int fifthAddition = Integer.parseInt(fifthAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "fifthAddition", fifthAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for fifthAddition.");
				}
			}
		});

		// Sixth addition; stored under sixthAddition.
		final EditText sixthAdditionText = (EditText) settingsLayout.findViewById(R.id.sixthAddition);
		sixthAdditionText.setText(String.valueOf(up.sixthAddition));
		sixthAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int sixthAddition = Integer.parseInt(sixthAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "sixthAddition", sixthAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for sixthAddition.");
				}
			}
		});

		// Seventh addition; stored under seventhAddition.
		final EditText seventhAdditionText = (EditText) settingsLayout.findViewById(R.id.seventhAddition);
		seventhAdditionText.setText(String.valueOf(up.seventhAddition));
		seventhAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int seventhAddition = Integer.parseInt(seventhAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "seventhAddition", seventhAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for seventhAddition.");
				}
			}
		});
		
		// Eighth addition; stored under eighthAddition.
		final EditText eighthAdditionText = (EditText) settingsLayout.findViewById(R.id.eighthAddition);
		eighthAdditionText.setText(String.valueOf(up.eighthAddition));
		eighthAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int eighthAddition = Integer.parseInt(eighthAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "eighthAddition", eighthAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for eighthAddition.");
				}
			}
		});

		// Ninth addition; stored under ninthAddition.
		final EditText ninthAdditionText = (EditText) settingsLayout.findViewById(R.id.ninthAddition);
		ninthAdditionText.setText(String.valueOf(up.ninthAddition));
		ninthAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int ninthAddition = Integer.parseInt(ninthAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "ninthAddition", ninthAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for ninthAddition.");
				}
			}
		});
		
		// Tenth and last addition; stored under tenthAddition.
		final EditText tenthAdditionText = (EditText) settingsLayout.findViewById(R.id.tenthAddition);
		tenthAdditionText.setText(String.valueOf(up.tenthAddition));
		tenthAdditionText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				try {
					int tenthAddition = Integer.parseInt(tenthAdditionText.getText().toString());
					AppPrefs.setProfileInt(getActivity().getApplicationContext(), "tenthAddition", tenthAddition);
				} catch(Exception e) {
					Timber.d("Wrong value for tenthAddition.");
				}
			}
		});
		
		// Study reminder
		SharedPreferences prefs = getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE);
		// "--" is the default when no key is stored. It also serves as the marker for a disabled
		// reminder, because turning the reminder off removes the key.
		String reminderTime = prefs.getString("reminderTime", "--");
		
		TextView reminderChosenTimeTextView = (TextView) settingsLayout.findViewById(R.id.learningReminderChosenTime);
		reminderChosenTimeTextView.setText(reminderTime);
				
		// Both "--" and an empty string count as no reminder. In that case the box is left
		// unchecked and the button that picks a time is disabled.
		if(reminderTime.equals("--") || reminderTime.equals("")) {
			Timber.d("Reminder is NOT ENABLED " + reminderTime);
			CheckBox settingsRemindMeCheckBox = (CheckBox) settingsLayout.findViewById(R.id.studyReminderCheckBox);
			settingsRemindMeCheckBox.setChecked(false);
			settingsLayout.findViewById(R.id.learningReminderSetButton).setEnabled(false);
		} else {
			Timber.d("Reminder is ENABLED " + reminderTime);
			CheckBox settingsRemindMeCheckBox = (CheckBox) settingsLayout.findViewById(R.id.studyReminderCheckBox);
			settingsRemindMeCheckBox.setChecked(true);
			settingsLayout.findViewById(R.id.learningReminderSetButton).setEnabled(true);
		}
				
		((CheckBox) settingsLayout.findViewById(R.id.studyReminderCheckBox)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the reminder on uses the current clock time, formatted as 24-hour HH:mm;
				// at five past two in the afternoon this gives "14:05".
				if(isChecked) {
					// Default reminder time is the current time
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					String reminderTime = sdf.format(new Date());
					TextView timeTextView = (TextView) settingsLayout.findViewById(R.id.learningReminderChosenTime);
					timeTextView.setText(reminderTime);
					settingsLayout.findViewById(R.id.learningReminderSetButton).setEnabled(true);
					// The time is written to two places: the "reprefs" file, which the next
					// opening of this screen reads, and AppPrefs.setReminderTime.
					getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putString("reminderTime", reminderTime).commit();
					AppPrefs.setReminderTime(getActivity(), reminderTime);
				} else {
					TextView timeTextView = (TextView) settingsLayout.findViewById(R.id.learningReminderChosenTime);
					timeTextView.setText("--");
					settingsLayout.findViewById(R.id.learningReminderSetButton).setEnabled(false);
					// Removing the key, rather than writing "--", still makes the next load fall
					// back to "--" and show the reminder as disabled.
					getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().remove("reminderTime").commit();
					AppPrefs.cancelReminder(getActivity());
				}
			}
		});
		
		// Opens the time picker dialog. The button is only enabled while a reminder time is set.
		settingsLayout.findViewById(R.id.learningReminderSetButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = new TimePickerFragment();
				newFragment.show(getFragmentManager(), "TimePicker");
			}
		});
		
		((CheckBox) settingsLayout.findViewById(R.id.settingsEnforceFontSize)).setChecked(AppPrefs.isFontSizeEnforced(getActivity()));
		((CheckBox) settingsLayout.findViewById(R.id.settingsEnforceFontSize)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Written directly to the "reprefs" file, while the start value comes from
				// AppPrefs.isFontSizeEnforced.
				getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putBoolean("enforceFontSize", isChecked).commit();
			}
		});
		
	    // Only display this field if there are folders with rental time limits
	    ArrayList<Folder> rentedFolders = CardDatabase.getInstance(getActivity()).getRentedFolders();
	    
	    // The rented-folders block stays hidden unless at least one folder comes back from the
	    // database.
	    if (rentedFolders.size() > 0) {
	    	Timber.d("### We list the packages!");
	    	settingsLayout.findViewById(R.id.settingsListOfPackagesBlock).setVisibility(View.VISIBLE);
	    	
	    	StringBuffer listOfPackages = new StringBuffer();
	    	for (Folder f : rentedFolders) {
	    		// rentedUntil is expected as a number whose first eight digits are year, month and
	    		// day. A value with fewer than eight digits would make substring throw.
	    		String rentedUntilString = String.valueOf(f.rentedUntil);
	    		// Inserts dashes after digits four and six; for example 12345678 becomes
	    		// "1234-56-78".
	    		rentedUntilString = rentedUntilString.substring(0, 4) + "-" + rentedUntilString.substring(4, 6) + "-" + rentedUntilString.substring(6, 8);
	    		// The text is built as HTML. &#8226; renders a bullet, and <br/> puts each folder
	    		// on its own line.
	    		listOfPackages.append("&#8226; " + f.getFolderName() + " (" + getActivity().getString(R.string.until) + " " + rentedUntilString + ")<br/>");
	    	}
	    	TextView listOfPackagesTextView = ((TextView) settingsLayout.findViewById(R.id.settingsListOfPackages));
            // Html.fromHtml turns the bullet entities and line breaks built above into styled
            // text.
            listOfPackagesTextView.setText(Html.fromHtml(listOfPackages.toString()));
	    }
	    else {
	    	Timber.d("### No package with time limit present!");
	    }
	    
	    
	    // Downgrade cards only one level
	    CheckBox downgradeOneLevelInputCheckBox = (CheckBox) settingsLayout.findViewById(R.id.settingsDowngradeOneLevelInput);
	    // Unlike the text fields above, these two checkboxes save profile booleans directly on
	    // each toggle.
	    downgradeOneLevelInputCheckBox.setChecked(up.downgradeOneLevel);
	    downgradeOneLevelInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            AppPrefs.setProfileBoolean(getActivity(), "downgradeOneLevel", isChecked);
	        }
	    });
	    
	    // Always increase the study level
	    CheckBox increaseStudyLevelAlwaysInputCheckBox = (CheckBox) settingsLayout.findViewById(R.id.settingsIncreaseStudyLevelAlwaysInput);
	    increaseStudyLevelAlwaysInputCheckBox.setChecked(up.increaseStudyLevelAlways);
	    increaseStudyLevelAlwaysInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            AppPrefs.setProfileBoolean(getActivity(), "increaseStudyLevelAlways", isChecked);
	        }
	    });
	    
	    // Card level from which cards are deactivated. It uses the same parse-or-ignore handling
	    // as the daily counts, but passes the activity instead of the application context.
	    final EditText deactivateCardFromLevelText = (EditText) settingsLayout.findViewById(R.id.deactivateCardFromLevel);
	    deactivateCardFromLevelText.setText(String.valueOf(up.deactivateCardFromLevel));
	    deactivateCardFromLevelText.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {}
	        
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	        
	        @Override
	        public void afterTextChanged(Editable s) {
	            try {
	                int deactivateCardFromLevel = Integer.parseInt(deactivateCardFromLevelText.getText().toString());
	                AppPrefs.setProfileInt(getActivity(), "deactivateCardFromLevel", deactivateCardFromLevel);
	            } catch(Exception e) {
	                Timber.d("Wrong value for PREF_KEY_DEACTIVATE_CARD_FROM_LEVEL.");
	            }
	        }
	    });


		/**
		 * Privacy settings
		 */
		PrivacySetting[] privacySettings = new PrivacySetting[]{
				new PrivacySetting('A', getActivity()),
				new PrivacySetting('B', getActivity()),
				new PrivacySetting('N', getActivity())
		};

		// A single adapter serves all three privacy spinners. Each spinner keeps its own
		// selection, so they can show different choices from the same three options.
		ArrayAdapter<PrivacySetting> privacySettingAdapter = new ArrayAdapter<PrivacySetting>(getActivity(),
				android.R.layout.simple_spinner_item, privacySettings);
		privacySettingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner settingsLearningStatsSpinner = (Spinner) settingsLayout.findViewById(R.id.privacyLearningSpinner);
		Spinner settingsUserProfileSpinner = (Spinner) settingsLayout.findViewById(R.id.privacyProfileSpinner);
		Spinner settingsEmailSpinner = (Spinner) settingsLayout.findViewById(R.id.privacyMailSpinner);

		settingsLearningStatsSpinner.setAdapter(privacySettingAdapter);
		settingsUserProfileSpinner.setAdapter(privacySettingAdapter);
		settingsEmailSpinner.setAdapter(privacySettingAdapter);

		// Initial selection
		if (up.privacyLearning != null) {
			// Finds the position by looking up the first character of the stored string in
			// PrivacySetting.values. Only that first character is used, and a null string leaves
			// the default selection.
			settingsLearningStatsSpinner.setSelection(
					Arrays.asList(PrivacySetting.values).indexOf(up.privacyLearning.charAt(0)));
		}
		if (up.privacyProfile != null) {
			settingsUserProfileSpinner.setSelection(
					Arrays.asList(PrivacySetting.values).indexOf(up.privacyProfile.charAt(0)));
		}
		if (up.privacyMail != null) {
			settingsEmailSpinner.setSelection(
					Arrays.asList(PrivacySetting.values).indexOf(up.privacyMail.charAt(0)));
		}

		settingsLearningStatsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignore the call made when the view is created
				if(!learningSpinnerInitialized) {
					learningSpinnerInitialized = true;
					return;
				}
				// The items are the PrivacySetting objects themselves, so the cast gives back the
				// option the user picked.
				PrivacySetting selectedPrivacySetting = (PrivacySetting) parent.getItemAtPosition(position);
				AppPrefs.setProfileString(getActivity(), "privacyLearning", String.valueOf(selectedPrivacySetting.getValue()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		settingsUserProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignore the call made when the view is created
				if(!profileSpinnerInitialized) {
					profileSpinnerInitialized = true;
					return;
				}
				PrivacySetting selectedPrivacySetting = (PrivacySetting) parent.getItemAtPosition(position);
				AppPrefs.setProfileString(getActivity(), "privacyProfile", String.valueOf(selectedPrivacySetting.getValue()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		settingsEmailSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignore the call made when the view is created
				if(!mailSpinnerInitialized) {
					mailSpinnerInitialized = true;
					return;
				}
				PrivacySetting selectedPrivacySetting = (PrivacySetting) parent.getItemAtPosition(position);
				AppPrefs.setProfileString(getActivity(), "privacyMail", String.valueOf(selectedPrivacySetting.getValue()));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

        ((CheckBox) settingsLayout.findViewById(R.id.setting_hideInRanking)).setChecked(
                up.hideInRanking);
        ((CheckBox) settingsLayout.findViewById(R.id.setting_hideInRanking)).setOnCheckedChangeListener(
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Saved as a profile boolean on each toggle; its start value comes from
                        // the profile snapshot read above.
                        AppPrefs.setProfileBoolean(getActivity(), "hideInRanking", isChecked);
                    }
                });

        ((CheckBox) settingsLayout.findViewById(R.id.setting_enableGoogleAnalytics)).setChecked(
                up.enableGoogleAnalytics);
        ((CheckBox) settingsLayout.findViewById(R.id.setting_enableGoogleAnalytics)).setOnCheckedChangeListener(
                new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Same toggle-and-save handling as the ranking option, under its own
                        // profile key.
                        AppPrefs.setProfileBoolean(getActivity(), "enableGoogleAnalytics", isChecked);
                    }
                });

		// Returns the inflated layout, with every widget already filled in and its listener
		// attached.
		return settingsLayout;
	}
}
