/*
 * Forwards to another screen: on every resume it launches the Intent stored under the "intent"
 * argument, if there is one, and then calls close() even when no Intent was given.
 */
package com.zendelix.showcase

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.views.LoadingStateView

class IntentHostFragment : ModuleFragment() {

    private var loadingStateView: LoadingStateView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_container_module, inflater, container)
        bindToolbar(holder.findView<Toolbar>(R.id.toolbar))
        loadingStateView = holder.findView(R.id.loading_state)
        markInsetsApplied(holder.findView<View>(R.id.fragment_container))
        return holder.view
    }

    override fun onResume() {
        super.onResume()
        val intent = arguments?.getParcelable<Intent>("intent")
        if (intent != null) {
            // The Intent is started through the hosting activity; when the fragment has no
            // activity, activity is null and nothing is launched, but close() still runs.
            activity?.startActivity(intent)
        }
        close()
    }

    companion object
}
