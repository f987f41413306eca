/*
 * Wraps the privacy zones preference screen as a module. The flow matches the notification module:
 * inflate the layout, bind the toolbar, then reuse the PrivacyZonesPreferenceFragment already in
 * fragment_container. A fresh one is added only when that container is empty and isFragmentSafe
 * allows it.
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
import com.zendelix.showcase.settings.PrivacyZonesPreferenceFragment

/**
 * Module wrapper for the [PrivacyZonesPreferenceFragment].
 */
class PrivacySettingsModule : ModuleFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = PrivacySettingsModule().apply {
            val arguments = Bundle()
            arguments.putInt("module_title_id", R.string.community_privacy)
            this.arguments = arguments
        }
    }

    private var settingsFragment: PrivacyZonesPreferenceFragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(
            R.layout.fragment_edit_user_privacy_settings_module, inflater, container
        )

        val toolbar = layoutHolder.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        // The nullable cast gives null when the container is empty. A fragment of another type
        // there would throw ClassCastException.
        settingsFragment = childFragmentManager.findFragmentById(R.id.fragment_container) as PrivacyZonesPreferenceFragment?

        if (isFragmentSafe() && settingsFragment == null) {
            // This is created with the key "privacy" and flag false. The plain commit assumes
            // isFragmentSafe already passed.
            settingsFragment = PrivacyZonesPreferenceFragment.newInstance("privacy", false)
            childFragmentManager.beginTransaction()
                .add(R.id.fragment_container, settingsFragment as Fragment)
                .commit()
        }

        val view = layoutHolder.view
        markInsetsApplied(view)

        return view
    }
}
