/*
 * Gives the system an authenticator binder for the app's account type. GetAccount builds the
 * account with a fixed name, so every caller gets an equal Account for the same type and addresses
 * one account. Adding an account and confirming credentials return null rather than failing. Every
 * other operation throws UnsupportedOperationException, since the account has no tokens,
 * credentials or properties.
 */
package ro.valnedor.sotaspotter.common.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Service exposing a do-nothing authenticator, so the app owns the account type that its sync
 * adapter runs under. The account carries no credentials.
 */
public class GenericAccountService extends Service {
    /**
     * Accounts compare by name and type, so this fixed name makes the sync setup and the tests
     * refer to the same account.
     */
    private static final String ACCOUNT_NAME = "sync";
    private Authenticator mAuthenticator;

    public static Account GetAccount(String accountType) {
        return new Account(ACCOUNT_NAME, accountType);
    }

    @Override
    public void onCreate() {
        // One authenticator is built per service instance, before any bind asks for its binder.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            // Unlike the other operations, this returns null instead of throwing, so a request to
            // add an account of this type does not raise an exception here.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options)
                throws NetworkErrorException {
            // There are no credentials to check, and this also returns null rather than throwing.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            // No auth tokens exist for this account, so a token request gets
            // UnsupportedOperationException.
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
            throw new UnsupportedOperationException();
        }
    }
}
