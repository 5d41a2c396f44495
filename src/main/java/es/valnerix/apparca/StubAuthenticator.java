/*
 * Account authenticator that holds no state of its own: the two methods that return null hand back
 * no result bundle, and the other five throw UnsupportedOperationException.
 */
package es.valnerix.apparca;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * Stub implementation of AbstractAccountAuthenticator: it adds no accounts
 * and supports no other operation.
 */
public class StubAuthenticator extends AbstractAccountAuthenticator {

    // Simple constructor
    public StubAuthenticator(Context context) {
        // The context is passed only to the base class.
        super(context);
    }

    // Editing properties is not supported
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        throw new UnsupportedOperationException();
    }

    // Don't add additional accounts
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse r, String s, String s2, String[] strings, Bundle bundle) {
        return null;
    }

    // Ignore attempts to confirm credentials
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account, Bundle bundle) {
        return null;
    }

    /**
     * Token requests throw instead of returning a bundle.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    /**
     * Asking for a token label also throws.
     */
    @Override
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }

    /**
     * Credential updates are refused with an exception, unlike confirmCredentials, which returns
     * null.
     */
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account, String s, Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    /**
     * Feature queries throw rather than reporting false.
     */
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) {
        throw new UnsupportedOperationException();
    }
}
