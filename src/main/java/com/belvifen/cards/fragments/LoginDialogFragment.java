package com.belvifen.cards.fragments;

import timber.log.Timber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.EditText;

import com.belvifen.cards.R;
import com.belvifen.cards.activity.ActivityMain;
import com.belvifen.cards.core.AppPrefs;
import com.belvifen.cards.sync.CardSyncManager;
import com.belvifen.cards.util.SyncHelper;

/**
 * Login prompt. Confirming saves the credentials and clears the stored authorization, then starts
 * a sync whose path depends on the host activity.
 */
public class LoginDialogFragment extends DialogFragment {

    private ActivityMain mainActivity;

    /**
     * Creates an alert dialog, which asks for login data.
     * This one will take care of storing the new login data
     * and starting the sync.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Remember the main activity, if shown there.
        if(getActivity() instanceof ActivityMain){
            mainActivity = (ActivityMain)getActivity();
        }


        // Inflate and set the layout for the dialog.
        // Pass null as the parent view because its going in the dialog
        // layout.
        builder.setView(inflater.inflate(R.layout.dialog_authenticate, null))
                // Add action buttons
                .setPositiveButton(R.string.signin,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                AppPrefs.saveLogin(
                                        getActivity(),
                                        ((EditText) getDialog().findViewById(
                                                R.id.username))
                                                .getText().toString(),
                                        ((EditText) getDialog().findViewById(
                                                R.id.password))
                                                .getText().toString());
                                AppPrefs.clearAuthorization(getActivity());

                                // With the main activity, the login is verified and stats are
                                // refreshed before the sync manager is attached, passing "0". Any
                                // other host only triggers refreshSync.
                                if (mainActivity != null) {
                                    mainActivity.loadLogin();
                                    SyncHelper.refreshStatsAndMessages(mainActivity);
                                    CardSyncManager.getInstance().attachActivity(getActivity(),mainActivity,"0");
                                } else {
                                    // Not in the main activity: sync directly.
                                    CardSyncManager.getInstance()
                                            .refreshSync(getActivity());
                                }
                            }
                        })
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling just closes the dialog; no login data is stored.
                                LoginDialogFragment.this.getDialog().cancel();
                            }
                        }).setTitle(R.string.login);

        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Adds the dialog through a transaction committed here. If commit throws
     * IllegalStateException, for example after the host's state was saved, it is caught and the
     * dialog is simply not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag){
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e) {
            Timber.d(e);
        }
    }
}
