/*
 * Gets a Google id token for single sign-on, either from the last signed-in account or by starting
 * the Google sign-in activity from a fragment. getSignInToken returns the token right away when it
 * can; otherwise it returns null, and the token arrives later in that fragment's activity result.
 * The caller must pass that result to parseSignInResult, which recognises it by the shared
 * RC_SIGN_IN request code.
 */
package com.zendelix.showcase.community.auth

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.sdk.utils.GoogleServicesHelper
import com.zendelix.showcase.framework.DebugLog

object LoginResultExtractor {

    /**
     * Request code shared by both launch paths and by parseSignInResult; results that carry any
     * other code produce null there.
     */
    private const val RC_SIGN_IN = 7432

    /**
     * Returns the id token of the last signed in Google account if it may be used,
     * otherwise starts the Google sign in activity.
     *
     * @return the provider and the token if a usable Google id token is present, null otherwise.
     */
    @JvmStatic
    fun getSignInToken(
            fragment: Fragment,
            acceptCached: Boolean = true
    ): Pair<SingleSignOnProvider, String>? {
        if (acceptCached) {
            // A cached account with no id token falls through to a new interactive sign-in, the
            // same as when no account is cached.
            val account = GoogleSignIn.getLastSignedInAccount(fragment.requireContext())
            val idToken = account?.idToken
            if (idToken != null) {
                return SingleSignOnProvider.GOOGLE to idToken
            }
        }

        // The id token is only requested for the configured web client id, which is why this
        // builder asks for it explicitly.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(GoogleServicesHelper.webClientId(fragment.requireContext()))
                .build()

        val client = GoogleSignIn.getClient(fragment.requireActivity(), options)

        // When cached accounts are allowed but gave no token, the client signs out first and
        // launches sign-in only once that finishes, whatever its result; otherwise sign-in starts
        // at once.
        if (acceptCached) {
            client.signOut().addOnCompleteListener { startSignInIntent(fragment, client, it) }
        } else {
            fragment.startActivityForResult(client.signInIntent, RC_SIGN_IN)
        }

        return null
    }

    private fun startSignInIntent(fragment: Fragment, client: GoogleSignInClient, task: Task<Void>) {
        fragment.startActivityForResult(client.signInIntent, RC_SIGN_IN)
    }

    @JvmStatic
    fun parseSignInResult(
            context: Context,
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ): Pair<SingleSignOnProvider, String>? {
        // A failed sign-in is logged with its status code and yields null, the same result as a
        // successful account that has no id token.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                val idToken = account.idToken
                if (idToken != null) {
                    return SingleSignOnProvider.GOOGLE to idToken
                }
            } catch (e: ApiException) {
                DebugLog.logWarning(javaClass.name, "handleSignInResult:failed code=" + e.statusCode)
            }
        }
        return null
    }
}
