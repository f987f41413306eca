/*
 * Runs a login with no UI of its own and hands the result to a LoginListener. A factory method
 * builds the arguments bundle, either from credentials or from a single sign-on provider and
 * token, and both set wait_for_profile_sync. Once the activity exists, the bundle goes to
 * LoaderUtils. The result comes back through onResult and is forwarded as is.
 */
package com.zendelix.showcase.community.auth

import android.os.Bundle
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LoginResult
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.loader.LoaderUtils

class LoginFragment : BaseFragment(), ResultListener<LoginResult?> {

    interface LoginListener {
        fun onLoginResult(fragment: LoginFragment, result: LoginResult?)
    }

    /**
     * While this is null, deliverResult drops results silently.
     */
    @BaseFragment.FragmentDependency
    private var listener: LoginListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs on every activity creation, so a recreated fragment starts its login again.
        // The fragment also serves as the listener for the result.
        LoaderUtils.loginWithCredentials(this, arguments, this)
    }

    override fun onResult(result: LoginResult?) {
        this.deliverResult(result as LoginResult?)
    }

    /**
     * Passing the fragment lets one listener tell apart several LoginFragment instances. A null
     * result is forwarded unchanged.
     */
    fun deliverResult(result: LoginResult?) {
        listener?.onLoginResult(this, result)
    }

    companion object {
        @JvmStatic
        fun newInstanceWithCredentials(
            username: String,
            password: String,
            waitForProfileSync: Boolean,
        ): LoginFragment {
            val instance = LoginFragment()
            val args = Bundle()
            // These key strings must match the ones the login call reads from the arguments.
            args.putString("login_user_name", username)
            args.putString("login_password", password)
            args.putBoolean("wait_for_profile_sync", waitForProfileSync)
            instance.arguments = args
            return instance
        }

        @JvmStatic
        fun newInstanceWithSingleSignOn(
            singleSignOnProvider: SingleSignOnProvider,
            singleSignOnIdToken: String,
            waitForProfileSync: Boolean,
        ): LoginFragment {
            val instance = LoginFragment()
            val args = Bundle()
            // The provider goes in as Serializable, so it comes back as a copy after the bundle is
            // restored.
            args.putSerializable(
                "login_single_sign_on_provider",
                singleSignOnProvider
            )
            args.putString("login_single_sign_on_token", singleSignOnIdToken)
            args.putBoolean("wait_for_profile_sync", waitForProfileSync)
            instance.arguments = args
            return instance
        }
    }
}
