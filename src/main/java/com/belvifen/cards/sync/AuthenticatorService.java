/*
 * Builds one AccountAuthenticator per service instance in onCreate and hands its binder to each
 * bind.
 */
package com.belvifen.cards.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Lets the account manager reach the AccountAuthenticator.
 */
public class AuthenticatorService extends Service {

    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate runs before onBind, so authenticator is already set here.
        return authenticator.getIBinder();
    }
}
