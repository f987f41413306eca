/*
 * Reuses the consent screen and, after it is rendered, appends a privacy zones category built from
 * the user's account settings. The category shows how many zones are defined, plus a link button.
 * Both hand a new PrivateZonesFragment to the parent fragment's host callbacks, so the cast
 * requires the parent to be a BaseFragment.
 */
package com.zendelix.showcase.settings

import android.os.Bundle
import androidx.preference.Preference
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.settings.privatezones.PrivateZonesFragment

class PrivacyZonesPreferenceFragment : ConsentPreferenceFragment() {

    companion object PrivacyZonesFactory {
        /**
         * Uses the same argument keys as the base factory, so the inherited bindUser reads them
         * unchanged.
         */
        fun newInstance(consentType: String, withSummary: Boolean): PrivacyZonesPreferenceFragment {
            return PrivacyZonesPreferenceFragment().apply {
                arguments = Bundle().also {
                    it.putString(ARG_CONSENT_TYPE, consentType)
                    it.putBoolean(ARG_CATEGORY_WITH_SUMMARY, withSummary)
                }
            }
        }
    }

    override fun bindUser(user: User?) {
        super.bindUser(user)

        // This runs after the base rendering, so the section comes last; a null user gives null
        // settings and nothing is added.
        addPrivacyZonesSection(user?.accountSettings)
    }

    private fun addPrivacyZonesSection(accountSettings: AccountSettings?) {
        accountSettings?.let { settings ->

            val context = requireContext()
            val category = createCategory(
                context,
                getString(R.string.title_privacy_privacyZones),
                getString(R.string.privacy_privacyZones),
                false
            )
            preferenceScreen.addPreference(category)

            Preference(context).apply {
                isPersistent = false
                // A null zone list counts as 0, so the title then ends in " 0".
                title = getString(R.string.privacy_definedZones) + " " + (settings.privateZones?.size ?: 0)
                isSelectable = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    (parentFragment as BaseFragment).hostCallbacks?.startActivityWithElements(PrivateZonesFragment.newInstance(), null)
                    true
                }

                category.addPreference(this)
            }

            ButtonPreference(context).apply {
                isPersistent = false
                layoutResource = R.layout.preference_button_link
                isEnabled = true

                title = getString(R.string.privacyZones_show)
                // The button opens the same screen as the count row.
                setClickListener {
                    (parentFragment as BaseFragment).hostCallbacks?.startActivityWithElements(PrivateZonesFragment.newInstance(), null)
                }

                category.addPreference(this)
            }
        }
    }
}
