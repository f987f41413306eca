/*
 * Registers the app's account, named and typed from string resources, with AccountManager and
 * returns it.
 */
package com.zendelix.sdk.api.sync.framework;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

import com.zendelix.resources.AppResourceIds.Strings;

public class AccountUtils {

	public static Account createOrGetAccount(Context context) {

		Account account = new Account(
			context.getString(Strings.accountName),
			context.getString(Strings.accountType)
		);

		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		// False means the account exists or could not be added; either way the same Account is
		// returned.
		if (accountManager.addAccountExplicitly(account, null, null)) {
			Log.d(AccountUtils.class.getName(), "Created account");
		} else {
			Log.d("AccountUtils", "Account already created");
		}

		return account;
	}
}
