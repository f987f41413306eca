/*
 * Hosts the connected-accounts settings screen as a child fragment and swaps it for a busy
 * indicator while a community sync of the user profile repository is running. onCreateView
 * inflates the layout, binds the toolbar and adds the child preference fragment if none is
 * present. onResume registers this fragment with the instance from RepositoryManager.instance and
 * onPause unregisters it, so the listener is registered only between resume and pause. While
 * registered, onStatusChanged hides or shows the fragment in the container and sets the loading
 * view to match.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.Repository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.api.sync.SyncAuthority
import com.zendelix.sdk.api.sync.SyncStatus
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.settings.ConnectedAccountsFragment as CommunityPreferenceFragment

class ConnectedAccountsFragment : ModuleFragment(), RepositoryManager.SyncStatusListener {

    private var loadingStateView: LoadingStateView? = null

    private var preferenceFragment: CommunityPreferenceFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val holder = LayoutHolder
            .inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        bindToolbar(holder.findView<Toolbar>(R.id.toolbar))
        loadingStateView = holder.findView(R.id.loading_state)

        // Looking in the container first reuses a child fragment that is already attached, so a
        // repeated view creation does not add a second copy.
        preferenceFragment =
            childFragmentManager.findFragmentById(R.id.fragment_container) as CommunityPreferenceFragment?
        if (isFragmentSafe() && preferenceFragment == null) {
            val preferenceFragment = CommunityPreferenceFragment.newInstance()
            childFragmentManager.beginTransaction()
                .add(
                    R.id.fragment_container,
                    preferenceFragment
                ).commit()
            this.preferenceFragment = preferenceFragment
        }

        return holder.view.also(::markInsetsApplied)
    }

    override fun onResume() {
        super.onResume()

        val syncManager = RepositoryManager.instance(context)
        syncManager.registerSyncStatusListener(this)
    }

    override fun onPause() {
        super.onPause()

        val syncManager = RepositoryManager.instance(context)
        syncManager.unregisterSyncStatusListener(this)
    }

    override fun onStatusChanged(authority: SyncAuthority?, syncStatus: SyncStatus?) {
        // BUSY needs all of the following: a COMMUNITY sync that is running, has USER_PROFILE
        // queried, and has not yet listed it as done. For example, once USER_PROFILE appears in
        // doneRepositories, the else branch shows the content again.
        if (authority == SyncAuthority.COMMUNITY
            && syncStatus != null
            && syncStatus.isRunning
            && syncStatus.queriedRepositories.contains(Repository.Type.USER_PROFILE)
            && !syncStatus.doneRepositories.contains(Repository.Type.USER_PROFILE)
        ) {
            // With an empty container nothing happens, and the loading view keeps its previous
            // state.
            childFragmentManager.findFragmentById(R.id.fragment_container)?.also {
                childFragmentManager.beginTransaction().hide(it).commit()
                loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
            }
        } else if (authority == SyncAuthority.COMMUNITY) {
            childFragmentManager.findFragmentById(R.id.fragment_container)?.also {
                childFragmentManager.beginTransaction().show(it).commit()
                loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
            }
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): ConnectedAccountsFragment {
            return ConnectedAccountsFragment().apply {
                arguments = Bundle().apply {
                    // The title is passed as a string resource id under module_title_id, not as
                    // text.
                    putInt("module_title_id", R.string.community_connectedAccounts)
                }
            }
        }
    }
}
