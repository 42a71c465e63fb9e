/*
 * Answers the account manager for the sync account type. addAccount and confirmCredentials return
 * null without doing anything, and the other five overridden operations throw
 * UnsupportedOperationException. AuthenticatorService creates one instance and exposes its binder.
 */
package com.belvifen.cards.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.Bundle;

/**
 * Authenticator for the "com.belvifen.cards.sync" account that the sync adapter runs under. The
 * app adds the account itself and keeps the credentials in its own preferences, so this only
 * registers the account type and supports nothing else.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    public AccountAuthenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // A call from the account manager surfaces as UnsupportedOperationException rather than a
        // result bundle.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        // Returns null and leaves the response untouched, so this method creates no account
        // itself.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
            throws NetworkErrorException {
        // Returns null without checking any credentials, like addAccount.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) throws NetworkErrorException {
        // No tokens are issued here, so a token request throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features)
            throws NetworkErrorException {
        // Feature queries throw too, so no feature is ever reported.
        throw new UnsupportedOperationException();
    }
}
