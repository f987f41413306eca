/*
 * Hosts the buddy beacon settings screen as a module: onCreateView inflates the module layout,
 * binds its toolbar, and places a BuddyBeaconSettingsFragment in the child container. newInstance
 * supplies only the title resource id through the arguments.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.settings.BuddyBeaconSettingsFragment

/**
 * Container module hosting the [BuddyBeaconSettingsFragment].
 */
class EditUserPreferenceFragment : ModuleFragment() {

    private lateinit var settingsFragment: BuddyBeaconSettingsFragment

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            LayoutHolder.inflate(R.layout.fragment_edit_user_preference_module, inflater, container)

        val toolbar = view.findView<Toolbar>(R.id.toolbar)
        bindToolbar(toolbar)

        // After recreation the child fragment manager already holds the settings fragment, so it
        // is reused rather than adding a second one to the container.
        settingsFragment =
            (childFragmentManager.findFragmentById(R.id.fragment_container) as BuddyBeaconSettingsFragment?)
                ?: BuddyBeaconSettingsFragment().also {
                    childFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, it)
                        .commit()
                }

        // The root view is marked as having its insets applied before it is returned.
        return view.getView().also { markInsetsApplied(it) }
    }

    companion object {
        @JvmStatic
        fun newInstance(): EditUserPreferenceFragment {
            return EditUserPreferenceFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", R.string.buddybeacon_heading)
                }
            }
        }
    }
}
