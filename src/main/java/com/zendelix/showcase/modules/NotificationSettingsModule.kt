/*
 * Wraps a notification consent preference screen as a module. onCreateView inflates the layout,
 * binds the toolbar, and places a single ConsentPreferenceFragment in fragment_container. After
 * recreation, the child already in the container is found by id and reused. A new one is added
 * only when none exists and isFragmentSafe allows it.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.settings.ConsentPreferenceFragment

/**
 * Module wrapper for the [ConsentPreferenceFragment] with notification settings.
 */
class NotificationSettingsModule : ModuleFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = NotificationSettingsModule().apply {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.notifications)
            this.arguments = arguments
        }
    }

    private var settingsFragment: ConsentPreferenceFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(
            R.layout.fragment_edit_user_preference_module, inflater, container
        )

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        // The nullable cast yields null for an empty container. Any other fragment type in the
        // container would throw ClassCastException.
        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as ConsentPreferenceFragment?

        if (isFragmentSafe() && settingsFragment == null) {
            // This is built with the key "notif" and flag true, whereas the privacy module passes
            // "privacy" and false.
            settingsFragment = ConsentPreferenceFragment.newInstance("notif", true)
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, settingsFragment as Fragment)
                .commit()
        }

        val view = layoutHolder.view
        // Insets are marked on the whole root view, not just the child container.
        markInsetsApplied(view)

        return view
    }
}
