/*
 * Builds the settings screen in a single pass of onCreateView. Each widget is first filled from a
 * stored value and only then given a listener, so filling it never writes anything back. Changes
 * are saved as the user makes them: checkboxes on every toggle, spinners on every pick after the
 * first callback, and number fields each time their text parses as an int. Values go to several
 * places: Prefs helpers, Prefs.saveSetting for the profile options, and the "reprefs" shared
 * preferences file, which is used directly for the reminder time and enforceFontSize. Three
 * buttons run destructive actions: a local sync reset that wipes the database and restarts sync,
 * and two confirmed GET requests that reset stats or delete the account.
 */
package com.belvifen.cards.fragments;

import android.accounts.Account;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import com.belvifen.cards.activity.Prefs;
import com.belvifen.cards.activity.BelvifenActionBarActivity;
import com.belvifen.cards.database.DBHelper;
import com.belvifen.cards.http.RequestManager;
import com.belvifen.cards.http.requests.BelvifenGetRequest;
import com.belvifen.cards.model.Folder;
import com.belvifen.cards.model.PrivacySetting;
import com.belvifen.cards.model.UserProfile;
import com.belvifen.cards.sync.SyncManager;
import com.belvifen.cards.util.DialogUtils;
import com.belvifen.cards.util.FontUtil;
import com.belvifen.cards.util.TXTUtil;
import com.belvifen.cards.util.listener.PositiveNegativeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import timber.log.Timber;

/**
 * The only state is the inflated root, the wifi-sync checkbox and the three spinner flags. Every
 * other widget is a final local that its own listener captures, or it is found again through
 * rootLayout.
 */
public class FragmentSettings extends Fragment {

    /**
     * Kept as a field because the reminder checkbox listener finds the time label and the set
     * button through it long after onCreateView has returned.
     */
    private LinearLayout rootLayout;
    private CheckBox wifiSyncCheckBox;

    /* The first selection callback of each spinner comes from setting it up and is skipped. */
    boolean learningSpinnerReady = false, profileSpinnerReady = false, mailSpinnerReady = false;

    /**
     * Every block below follows one order: read the stored value, put it in the widget, then
     * attach the listener that saves changes. Moving a listener above its fill step would save the
     * restored value as if the user had changed it.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        this.rootLayout = (LinearLayout) inflater.inflate(
                R.layout.fragment_settings, container, false);

        // Set username
        FontUtil.setFontNormal(rootLayout.findViewById(R.id.settingsUsername), Prefs.getLogin(getActivity()));
        // Username and pro limit are set once at creation, and nothing on this screen updates them
        // while it stays open.
        FontUtil.setFontNormal(rootLayout.findViewById(R.id.settingsProLimit), Prefs.getProLimit(getActivity()));

        // Looked up before the font calls so that the field is ready when its stored state is
        // restored below.
        wifiSyncCheckBox = (CheckBox) rootLayout.findViewById(R.id.setting_wifisync);
        FontUtil.setFontNormal(rootLayout.findViewById(R.id.textView1));
        FontUtil.setFontNormal(rootLayout.findViewById(R.id.setting_wifisync));

        ((BelvifenActionBarActivity) getActivity()).removeAllActionBarButtons();

        // The checkbox is set before its listener exists, so restoring the stored value does not
        // call Prefs.setValue.
        wifiSyncCheckBox.setChecked(Prefs.syncWiFiOnly(getActivity()));
        wifiSyncCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Saved under the key syncWiFiOnly on every toggle. Prefs.syncWiFiOnly reads it
                // back above, so the two must use the same key.
                Prefs.setValue(getActivity(), "syncWiFiOnly", isChecked);
            }
        });

        // No confirmation step: the click itself cancels sync and clears the data, and the dialog
        // only reports what has already happened.
        rootLayout.findViewById(R.id.btnResetSync).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Cancel any pending sync for the account
                        Account account = Prefs.getAccount(getActivity());
                        // With no stored account there is nothing to cancel, and the reset goes on
                        // anyway.
                        if (account != null) {
                            // The authority string has to match the one the sync adapter is
                            // registered under, or the cancel request matches no sync.
                            ContentResolver.cancelSync(account, "com.belvifen.cards.sync.cards");
                        }

                        // Both this write and the database wipe below happen before the dialog
                        // appears, so the data is already gone whatever the user does with the
                        // dialog.
                        Prefs.setValue(getActivity(), "lastSuccessfulSync", 0L);
                        // Clears every local table through the shared DBHelper instance; nothing
                        // on this screen restores the data except the new sync started from the
                        // dialog.
                        DBHelper.getInstance(getActivity()).deleteAllData();
                        DialogUtils.showDialog(getActivity(), getString(R.string.sync_is_resetted), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the dialog's click starts the new sync, passing "0". The
                                // cast requires the host to be an ActivityMain as well.
                                SyncManager.instance().initiateSync(getActivity(), (ActivityMain)getActivity(), "0");
                                // Popping the back stack leaves the settings screen once the new
                                // sync has been started.
                                getFragmentManager().popBackStack();
                            }
                        });
                    }
                });

        rootLayout.findViewById(R.id.btnResetStats).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing is sent unless the user confirms; for the negative choice the
                        // listener gets false and does nothing.
                        DialogUtils.showYesNoDialog(
                                getActivity(),
                                getString(R.string.reset_stats),
                                getString(R.string.really_reset_stats),
                                getString(R.string.yes),
                                getString(R.string.no),
                                new PositiveNegativeListener() {
                                    public void itsDone(boolean itsYes) {
                                        if (itsYes)
                                        {
                                            // The two listeners run only when Volley delivers a
                                            // reply or an error, after this click handler has
                                            // returned.
                                            final BelvifenGetRequest req = new BelvifenGetRequest(
                                                    getActivity(),
                                                    Prefs.URL_RESET_STATS,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            // Reports success, then sets the refresh flag again,
                                                            // even though it was already set when the request
                                                            // was queued.
                                                            DialogUtils.showDialog(getActivity(), getString(R.string.stats_deleted));
                                                            Prefs.setNeedsRefresh(getActivity(), true);
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            // On failure only a toast appears. The refresh flag
                                                            // set at queue time stays set.
                                                            TXTUtil.belvifenToast(getString(R.string.error), getActivity());
                                                        }
                                                    });
                                            // Queues the request and returns at once, so the next
                                            // line runs before any response arrives.
                                            RequestManager.getInstance(getActivity()).makeRequest(req);
                                            // Setting the flag here marks data for refresh whether
                                            // or not the server reset succeeds.
                                            Prefs.setNeedsRefresh(getActivity(), true);
                                        }
                                    }
                                });
                    }
                });

        // Uses the same confirm-then-request pattern as the stats reset, but sends the request to
        // Prefs.URL_DELETE_USER.
        rootLayout.findViewById(R.id.btnDeleteAccount).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogUtils.showYesNoDialog(
                                getActivity(),
                                getString(R.string.delete_account),
                                getString(R.string.really_delete_account),
                                getString(R.string.yes),
                                getString(R.string.no),
                                new PositiveNegativeListener() {
                                    public void itsDone(boolean itsYes) {
                                        if (itsYes)
                                        {
                                            // Built only after a yes answer, so cancelling the
                                            // dialog never contacts the server.
                                            final BelvifenGetRequest req = new BelvifenGetRequest(
                                                    getActivity(),
                                                    Prefs.URL_DELETE_USER,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String response) {
                                                            // The dialog and the logout both run only on a
                                                            // successful reply.
                                                            DialogUtils.showDialog(getActivity(), getString(R.string.account_deleted));
                                                            // On an error reply the user stays logged in
                                                            // locally; only the toast below appears.
                                                            Prefs.logout(getActivity());
                                                        }
                                                    },
                                                    new Response.ErrorListener() {
                                                        @Override
                                                        public void onErrorResponse(VolleyError error) {
                                                            TXTUtil.belvifenToast(getString(R.string.error), getActivity());
                                                        }
                                                    });
                                            // Unlike the stats reset, no local flag is changed at
                                            // queue time; every local change waits for the
                                            // response.
                                            RequestManager.getInstance(getActivity()).makeRequest(req);
                                        }
                                    }
                                });
                    }
                });

        // Every profile field read below comes from this one snapshot, so it must not be null.
        // Values saved later on this screen do not change it.
        final UserProfile profile = Prefs.getProfile(getActivity());

        //attach the toggle for the option of showing the answer input
        CheckBox showAnswerInputCheckBox = (CheckBox) rootLayout.
                findViewById(R.id.settingsShowAnswerInput);
        // Read through Prefs.getShowAnswerInput and written through Prefs.setPreference under
        // showAnswerInput, so that key must be the one the getter reads.
        showAnswerInputCheckBox.setChecked(Prefs.getShowAnswerInput(getActivity()));
        showAnswerInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Prefs.setPreference(getActivity(), "showAnswerInput", isChecked);
            }
        });

        //attach the view for the font size input
        final EditText fontSizeEditText = (EditText) rootLayout.
                findViewById(R.id.settingsFontSize);
        // Font size stays text from start to end: it is restored as a String, and every edit is
        // saved without parsing, even an empty field.
        fontSizeEditText.setText(Prefs.getViewFontSize(getActivity()));
        fontSizeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves on every keystroke, so typing 18 stores 1 first and then 18.
                Prefs.setViewFontSize(fontSizeEditText.getText().toString(), getActivity());
            }
        });

        //attach the view for the questions per day
        final EditText questionsPerDayEditText = (EditText) rootLayout.
                findViewById(R.id.questionsPerDay);
        // Filled before the watcher is attached, so the restored count is not saved back.
        questionsPerDayEditText.setText(String.valueOf(profile.questionsPerDay));
        questionsPerDayEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saves once the whole text parses as an int: typing 12 saves 1 and then 12. An
                // empty field, a lone minus sign or a number beyond int range, such as 3000000000,
                // throws NumberFormatException, which is caught, so the last saved value stays. A
                // negative entry like -5 parses and is saved as it is.
                try {
                    int questionsPerDay = Integer.parseInt(
                            questionsPerDayEditText.getText().toString());
                    // The number fields pass the application context. The toggles and spinners
                    // further down pass the activity.
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "questionsPerDay",
                            questionsPerDay);
                } catch (Exception e) {
                    // The broad catch also takes any failure inside saveSetting or getActivity,
                    // and logs it with the same message as a bad number.
                    Timber.d("Wrong value for questionsPerDay.");
                }
            }
        });

        //attach the view for the new questions per day
        final EditText newQuestionsPerDayEditText = (EditText) rootLayout.
                findViewById(R.id.newQuestionsPerDay);
        // Same restore-then-watch order and parse rules as questions per day, saved under
        // newQuestionsPerDay.
        newQuestionsPerDayEditText.setText(String.valueOf(profile.newQuestionsPerDay));
        newQuestionsPerDayEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int newQuestionsPerDay = Integer.parseInt(
                            newQuestionsPerDayEditText.getText().toString());
                    // As above, a value reaches saveSetting only after a full int parse succeeds.
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "newQuestionsPerDay",
                            newQuestionsPerDay);
                } catch (Exception e) {
                    Timber.d("Wrong value for newQuestionsPerDay.");
                }
            }
        });

        //attach the view for the period after the first addition
        final EditText firstAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.firstAddition);
        // This and the nine fields after it, first through tenth, each restore one profile field
        // and save it under the key of the same name, with the same parse-and-catch handling.
        firstAdditionEditText.setText(String.valueOf(profile.firstAddition));
        firstAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Partial input such as an empty string fails the parse and is dropped, so
                    // clearing the field to retype leaves the old period stored.
                    int firstAddition = Integer.parseInt(firstAdditionEditText.getText().toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "firstAddition",
                            firstAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for firstAddition.");
                }
            }
        });

        //attach the view for the period after the second addition
        final EditText secondAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.secondAddition);
        // No check links this value to firstAddition, so the periods can be saved in any order of
        // size.
        secondAdditionEditText.setText(String.valueOf(profile.secondAddition));
        secondAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int secondAddition = Integer.parseInt(secondAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "secondAddition",
                            secondAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for secondAddition.");
                }
            }
        });

        //attach the view for the period after the third addition
        final EditText thirdAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.thirdAddition);
        // Each period field is saved on its own, so changing one never touches the other nine.
        thirdAdditionEditText.setText(String.valueOf(profile.thirdAddition));
        thirdAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int thirdAddition = Integer.parseInt(thirdAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "thirdAddition",
                            thirdAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for thirdAddition.");
                }
            }
        });

        //attach the view for the period after the fourth addition
        final EditText fourthAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.fourthAddition);
        // Zero and negative periods parse and are saved; no range is enforced here.
        fourthAdditionEditText.setText(String.valueOf(profile.fourthAddition));
        fourthAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int fourthAddition = Integer.parseInt(fourthAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "fourthAddition",
                            fourthAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for fourthAddition.");
                }
            }
        });

        //attach the view for the period after the fifth addition
        final EditText fifthAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.fifthAddition);
        fifthAdditionEditText.setText(String.valueOf(profile.fifthAddition));
        fifthAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int fifthAddition = Integer.parseInt(fifthAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "fifthAddition",
                            fifthAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for fifthAddition.");
                }
            }
        });

        //attach the view for the period after the sixth addition
        final EditText sixthAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.sixthAddition);
        // Same pattern: the key name equals the profile field name.
        sixthAdditionEditText.setText(String.valueOf(profile.sixthAddition));
        sixthAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int sixthAddition = Integer.parseInt(sixthAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "sixthAddition",
                            sixthAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for sixthAddition.");
                }
            }
        });

        //attach the view for the period after the seventh addition
        final EditText seventhAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.seventhAddition);
        seventhAdditionEditText.setText(String.valueOf(profile.seventhAddition));
        seventhAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int seventhAddition = Integer.parseInt(seventhAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "seventhAddition",
                            seventhAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for seventhAddition.");
                }
            }
        });

        //attach the view for the period after the eighth addition
        final EditText eighthAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.eighthAddition);
        // An int overflow in the typed text fails the parse, and nothing is saved.
        eighthAdditionEditText.setText(String.valueOf(profile.eighthAddition));
        eighthAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int eighthAddition = Integer.parseInt(eighthAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "eighthAddition",
                            eighthAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for eighthAddition.");
                }
            }
        });

        //attach the view for the period after the ninth addition
        final EditText ninthAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.ninthAddition);
        ninthAdditionEditText.setText(String.valueOf(profile.ninthAddition));
        ninthAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int ninthAddition = Integer.parseInt(ninthAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "ninthAddition",
                            ninthAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for ninthAddition.");
                }
            }

        });

        //attach the view for the period after the tenth addition
        final EditText tenthAdditionEditText = (EditText) rootLayout.
                findViewById(R.id.tenthAddition);
        // Last of the ten period fields, handled exactly like the first.
        tenthAdditionEditText.setText(String.valueOf(profile.tenthAddition));
        tenthAdditionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int tenthAddition = Integer.parseInt(tenthAdditionEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity().getApplicationContext(),
                            "tenthAddition",
                            tenthAddition);
                } catch (Exception e) {
                    Timber.d("Wrong value for tenthAddition.");
                }
            }
        });

        // "reprefs" is read directly rather than through Prefs. "--" is the default when no
        // reminderTime is stored, and it also marks the reminder as off.
        String reminderTime = getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE)
                .getString("reminderTime", "--");
        ((TextView) rootLayout.findViewById(R.id.learningReminderChosenTime)).setText(reminderTime);

        // Runs before the checkbox listener is attached, so restoring the state neither activates
        // nor disables the reminder. Both "--" and an empty string count as off; any other stored
        // text, such as 07:30, is shown as it is and counts as on.
        if (reminderTime.equals("--") || reminderTime.equals("")) {
            Timber.d("Reminder is NOT ENABLED " + reminderTime);
            ((CheckBox) rootLayout.findViewById(R.id.studyReminderCheckBox)).setChecked(false);
            // The set button works only while a reminder exists, and the checkbox listener keeps
            // it in step from here on.
            rootLayout.findViewById(R.id.learningReminderSetButton).setEnabled(false);
        } else {
            Timber.d("Reminder is ENABLED " + reminderTime);
            ((CheckBox) rootLayout.findViewById(R.id.studyReminderCheckBox)).setChecked(true);
            rootLayout.findViewById(R.id.learningReminderSetButton).setEnabled(true);
        }

        ((CheckBox) rootLayout.findViewById(R.id.studyReminderCheckBox)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking starts with the current time in 24-hour HH:mm, so a check at a
                    // quarter past two in the afternoon stores 14:15.
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                    String time = sdf.format(new Date());
                    ((TextView) rootLayout.findViewById(R.id.learningReminderChosenTime)).setText(time);
                    rootLayout.findViewById(R.id.learningReminderSetButton).setEnabled(true);
                    // commit writes synchronously, so the new time is stored before
                    // Prefs.activateLearningReminder is called.
                    getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE)
                            .edit().putString("reminderTime", time).commit();
                    Prefs.activateLearningReminder(getActivity(), time);
                } else {
                    ((TextView) rootLayout.findViewById(R.id.learningReminderChosenTime)).setText("--");
                    rootLayout.findViewById(R.id.learningReminderSetButton).setEnabled(false);
                    // Removing the key, rather than storing "--", makes the next load fall back to
                    // the "--" default and show the box unchecked.
                    getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE)
                            .edit().remove("reminderTime").commit();
                    Prefs.disableLearningReminder(getActivity());
                }
            }
        });

        rootLayout.findViewById(R.id.learningReminderSetButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing another time is left to TimePickerFragment, shown under the tag
                // TimePicker. No code here updates the label after it closes.
                new TimePickerFragment().show(getFragmentManager(), "TimePicker");
            }
        });

        // Enforce font size setting
        ((CheckBox) rootLayout.findViewById(R.id.settingsEnforceFontSize)).setChecked(Prefs.getEnforceFontSize(getActivity()));
        ((CheckBox) rootLayout.findViewById(R.id.settingsEnforceFontSize)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written straight to reprefs under enforceFontSize but read through
                // Prefs.getEnforceFontSize, so both must use that file and key.
                getActivity().getSharedPreferences("reprefs", Context.MODE_PRIVATE).edit().putBoolean("enforceFontSize", isChecked).commit();
            }
        });

        // Check if any of the owned packages has time limit
        ArrayList<Folder> foldersWithLimits = DBHelper.getInstance(getActivity()).getAllFoldersWithTimeLimit();
        // With no time-limited folders the block keeps its layout visibility; only this branch
        // makes it visible.
        if (foldersWithLimits.size() > 0) {
            Timber.d("### We list the packages!");

            rootLayout.findViewById(R.id.settingsListOfPackagesBlock).setVisibility(View.VISIBLE);
            StringBuffer listOfPackages = new StringBuffer();

            // List each folder with its expiry date as yyyy-MM-dd
            for(Folder folder : foldersWithLimits) {
                    // Assumes rentedUntil prints as at least eight digits, which are cut four, two
                    // and two, so 12345678 becomes 1234-56-78. A shorter value makes substring
                    // throw StringIndexOutOfBoundsException.
                    String until = String.valueOf(folder.rentedUntil);
                    until = until.substring(0, 4) + "-" + until.substring(4, 6) + "-" + until.substring(6, 8);
                    // Each entry is an HTML fragment: "&#8226;" renders as a bullet and "<br/>"
                    // ends the line, so the buffer only reads correctly after Html.fromHtml below.
                    listOfPackages.append("&#8226; " + folder.getFolderName() + " (" + getActivity().getString(R.string.until) + " " + until +")<br/>");
            }
            ((TextView) rootLayout.findViewById(R.id.settingsListOfPackages)).setText(Html.fromHtml(listOfPackages.toString()));
        } else {
            // An empty result only logs, so the list text view is never filled.
            Timber.d("### No package with time limit present!");
        }
        //attach the toggle for the option of downgrading by only one level in case the answer is wrong
        CheckBox downgradeOneLevelInputCheckBox = (CheckBox) rootLayout.
                findViewById(R.id.settingsDowngradeOneLevelInput);
        // Restored from the profile snapshot before the listener exists, so only the user's
        // toggles are saved.
        downgradeOneLevelInputCheckBox.setChecked(profile.downgradeOneLevel);
        downgradeOneLevelInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Saved as a boolean on each toggle, without confirmation.
                Prefs.saveSetting(
                        getActivity(),
                        "downgradeOneLevel",
                        isChecked);
            }
        });

        //attach the toggle for the option of increasing a studylevel always after a good answer
        CheckBox increaseStudyLevelAlwaysInputCheckBox = (CheckBox) rootLayout.
                findViewById(R.id.settingsIncreaseStudyLevelAlwaysInput);
        // Same pattern as the toggle above: the snapshot value first, then a save on every change.
        increaseStudyLevelAlwaysInputCheckBox.setChecked(profile.increaseStudyLevelAlways);
        increaseStudyLevelAlwaysInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Prefs.saveSetting(
                        getActivity(),
                        "increaseStudyLevelAlways",
                        isChecked);
            }
        });
        //attach the view for the deactivate card from level
        final EditText deactivateCardFromLevelEditText = (EditText) rootLayout.
                findViewById(R.id.deactivateCardFromLevel);
        // Same parse rules as the number fields above, saved under deactivateCardFromLevel. Zero
        // and negative levels are accepted without a check.
        deactivateCardFromLevelEditText.setText(String.valueOf(profile.deactivateCardFromLevel));
        deactivateCardFromLevelEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    int deactivateCardFromLevel = Integer.parseInt(deactivateCardFromLevelEditText.getText().
                            toString());
                    Prefs.saveSetting(
                            getActivity(),
                            "deactivateCardFromLevel",
                            deactivateCardFromLevel);
                } catch (Exception e) {
                    Timber.d("Wrong value for PREF_KEY_DEACTIVATE_CARD_FROM_LEVEL.");
                }
            }
        });

        // Privacy settings
        PrivacySetting[] settings = {new PrivacySetting('A', getActivity()),
                                     new PrivacySetting('B', getActivity()),
                                     new PrivacySetting('N', getActivity())};
        // One adapter backs all three spinners, so they all list the rows in the order built
        // above: A, B, N.
        ArrayAdapter adapter = new ArrayAdapter<PrivacySetting>(getActivity(), android.R.layout.simple_spinner_item, settings);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner learningPrivacySpinner = (Spinner) rootLayout.findViewById(R.id.privacyLearningSpinner);
        Spinner profilePrivacySpinner = (Spinner) rootLayout.findViewById(R.id.privacyProfileSpinner);
        Spinner mailPrivacySpinner = (Spinner) rootLayout.findViewById(R.id.privacyMailSpinner);
        learningPrivacySpinner.setAdapter(adapter);
        profilePrivacySpinner.setAdapter(adapter);
        mailPrivacySpinner.setAdapter(adapter);

        // A null stored value leaves the spinner on its first row. Otherwise the row is the index
        // of the value's first character in PrivacySetting.values, which must list the letters in
        // the adapter's order. If it does, a stored value starting with N selects row 2. An empty
        // stored string throws at charAt(0).
        if (null != profile.privacyLearning) {
            learningPrivacySpinner.setSelection(Arrays.asList(PrivacySetting.values).indexOf(profile.privacyLearning.charAt(0)));
        }
        if (null != profile.privacyProfile) {
            profilePrivacySpinner.setSelection(Arrays.asList(PrivacySetting.values).indexOf(profile.privacyProfile.charAt(0)));
        }
        if (null != profile.privacyMail) {
            mailPrivacySpinner.setSelection(Arrays.asList(PrivacySetting.values).indexOf(profile.privacyMail.charAt(0)));
        }

        learningPrivacySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Each spinner has its own flag, so one spinner's startup callback does not unlock
                // saving for another. After the first callback every selection is saved.
                if (learningSpinnerReady) {
                    PrivacySetting setting = (PrivacySetting) adapterView.getItemAtPosition(pos);
                    // The chosen row's getValue result is saved as a String under privacyLearning.
                    Prefs.saveSetting(
                            getActivity(),
                            "privacyLearning",
                            String.valueOf(setting.getValue()));
                }
                else {
                    // Setting the flag here means the startup selection itself is never saved,
                    // even when it differs from the stored value.
                    learningSpinnerReady = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing!
            }
        });
        profilePrivacySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (profileSpinnerReady) {
                    PrivacySetting setting = (PrivacySetting) adapterView.getItemAtPosition(pos);
                    // Same skip-then-save rule, saved under privacyProfile.
                    Prefs.saveSetting(
                            getActivity(),
                            "privacyProfile",
                            String.valueOf(setting.getValue()));
                }
                else {
                    profileSpinnerReady = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing!
            }
        });
        mailPrivacySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                if (mailSpinnerReady) {
                    PrivacySetting setting = (PrivacySetting) adapterView.getItemAtPosition(pos);
                    // Same skip-then-save rule, saved under privacyMail.
                    Prefs.saveSetting(
                            getActivity(),
                            "privacyMail",
                            String.valueOf(setting.getValue()));
                }
                else {
                    mailSpinnerReady = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing!
            }
        });

        //attach the toggle for the option of hiding in ranking
        CheckBox hideInRankingInputCheckBox = (CheckBox) rootLayout.
                findViewById(R.id.setting_hideInRanking);
        // Same pattern as the other profile toggles: the snapshot value first, then the listener.
        hideInRankingInputCheckBox.setChecked(profile.hideInRanking);
        hideInRankingInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Saved as a boolean under hideInRanking on each toggle.
                Prefs.saveSetting(
                        getActivity(),
                        "hideInRanking",
                        isChecked);
            }
        });

        //attach the toggle for the option of enabling google analytics
        CheckBox enableGoogleAnalyticsInputCheckBox = (CheckBox) rootLayout.
                findViewById(R.id.setting_enableGoogleAnalytics);
        enableGoogleAnalyticsInputCheckBox.setChecked(profile.enableGoogleAnalytics);
        enableGoogleAnalyticsInputCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Saved as a boolean under enableGoogleAnalytics. This screen only stores the
                // value and does not act on it.
                Prefs.saveSetting(
                        getActivity(),
                        "enableGoogleAnalytics",
                        isChecked);
            }
        });

        // Returned only after every listener is attached, so no user input can reach a widget that
        // is not yet wired.
        return rootLayout;
    }
}
