/*
 * Runs a logout with no UI of its own once the activity is created. It records an analytics
 * launch, then forwards the result to a LogoutListener.
 */
package com.zendelix.showcase.community.auth

import android.os.Bundle
import com.zendelix.sdk.ResultListener
import com.zendelix.sdk.objects.community.authentication.LogoutResult
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.loader.LoaderUtils

class LogoutFragment : BaseFragment(), ResultListener<LogoutResult?> {

    interface LogoutListener {
        fun onLogoutResult(fragment: LogoutFragment, result: LogoutResult?)
    }

    @BaseFragment.FragmentDependency
    private var listener: LogoutListener? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This runs on every activity creation, so recreation triggers another logout.
        LoaderUtils.logout(this, this)
    }

    override fun onResult(result: LogoutResult?) {
        this.deliverResult(result as LogoutResult?)
    }

    fun deliverResult(result: LogoutResult?) {
        // A launch is tracked for every result, including null or failed ones, before the listener
        // is called.
        AnalyticsFacade.trackLaunch()
        listener?.onLogoutResult(this, result)
    }

    companion object {
        @JvmStatic
        fun create(): LogoutFragment {
            return LogoutFragment()
        }
    }
}
