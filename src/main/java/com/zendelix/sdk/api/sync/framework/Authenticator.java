/*
 * Implements the platform account authenticator so the app's account type can exist without users
 * adding accounts by hand. A request to add an account returns an error bundle and shows a toast;
 * confirmCredentials returns null and the other operations throw UnsupportedOperationException.
 */
package com.zendelix.sdk.api.sync.framework;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.zendelix.resources.AppResourceIds.Strings;

public class Authenticator extends AbstractAccountAuthenticator {

	/**
	 * Sent under KEY_ERROR_CODE in the addAccount reply.
	 */
	private static final int ERROR_CODE_NO_MANUAL_ACCOUNT_SUPPORTED = 1;

	private final Context mContext;
	private final Handler mHandler;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
		// The no-argument Handler binds to the constructing thread's Looper, so this must be built
		// on a thread that has one; the toast in addAccount runs there.
		mHandler = new Handler();
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
							 String[] requiredFeatures, Bundle options) {
		// Returning an error code and message instead of account data makes AccountManager report
		// the add as failed to its caller.
		final Bundle reply = new Bundle();
		reply.putInt(AccountManager.KEY_ERROR_CODE, ERROR_CODE_NO_MANUAL_ACCOUNT_SUPPORTED);
		reply.putString(AccountManager.KEY_ERROR_MESSAGE, mContext.getResources().getString(Strings.noManualAccountMessage));
		// Posted so the toast is shown on mHandler's thread rather than on whatever thread invokes
		// addAccount.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, mContext.getResources().getString(Strings.noManualAccountMessage), Toast.LENGTH_LONG).show();
			}
		});
		return reply;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		throw new UnsupportedOperationException();
	}
}
