/*
 * Builds a buddy beacon settings screen with two lists: a sending-interval list that is added at
 * once and saved through BuddyBeaconPreferences, and a location-history privacy list that appears
 * only after a user arrives. onActivityCreated shows the busy state, starts observing the view
 * model's user, then adds the interval list. Each non-null user passed to onChanged replaces the
 * previous privacy list. A null user switches the loading view to an error state whose reload
 * button asks the view model to refresh. Picking a privacy option copies the user with the new
 * location history and hands the copy to updateUser.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.ListPreference
import androidx.preference.Preference

import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.AccountSettings
import com.zendelix.sdk.objects.ooi.BuddyBeacon
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.OAApplication
import com.zendelix.showcase.viewmodel.UserProfileViewModel as UserPreferenceViewModel
import com.zendelix.showcase.buddybeacon.BuddyBeaconPreferences
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.units.PlaceholderBuilder

/**
 * Adds a privacy options spinner right after the user has been fetched.
 */
class BuddyBeaconSettingsFragment : LoadingPreferenceFragment(), Observer<User?> {

    /**
     * Assigned in onCreate, which runs before onActivityCreated and both listeners that read it.
     * Reading it earlier throws because it is lateinit.
     */
    private lateinit var viewModel: UserPreferenceViewModel

    // Set once the user has been loaded
    private var user: User? = null

    /**
     * Holds the privacy list now on screen so showUser can remove it before adding a fresh one. It
     * stays null when the user has no account or buddy beacon settings.
     */
    private var privacyPreference: ListPreference? = null

    override fun onChanged(user: User?) = showUser(user)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[UserPreferenceViewModel::class.java]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The views toggled here already exist, because onCreateView runs before
        // onActivityCreated. They stay in the busy state until showUser gets a user.
        setLoading(true)
        // The owner is the per-view lifecycle from LoadingPreferenceFragment, which is replaced in
        // onDestroyView, so each new view observes against a fresh lifecycle.
        viewModel.user.observe(getPreferenceViewLifecycleOwner(), this)
        setupSendingIntervalPreference()
    }

    private fun setupSendingIntervalPreference() {
        val context = context
        val sendingIntervalPreference = ListPreference(context)
        sendingIntervalPreference.key = getString(R.string.preference_key_buddy_beacon_sending_interval)
        preferenceScreen.addPreference(sendingIntervalPreference)
        sendingIntervalPreference.setPersistent(true)
        sendingIntervalPreference.setTitle(getString(R.string.buddybeacon_settings_send))
        sendingIntervalPreference.setSummary(getString(R.string.buddybeacon_settings_send))
        // If no developer settings are found, the code treats the app as not in developer mode.
        val isDeveloperMode = (OAApplication.getDeveloperSettings(
                sendingIntervalPreference.context)?.isDeveloperMode ?: false)
        val intervalValues = resources.getStringArray(
                R.array.preference_buddy_beacon_sending_interval_values)
        val intervalEntries: MutableList<CharSequence> = mutableListOf()
        // Values are seconds held as strings. Values under 60 get a seconds label only in
        // developer mode and are skipped otherwise. Larger values become whole minutes, for
        // example "300" gives 5 and "90" gives 1.
        intervalValues.forEach {
            // Values below one minute are only offered in developer mode
            val timeValue = if (Integer.parseInt(it) < 60) {
                if (isDeveloperMode) {
                    PlaceholderBuilder.ofQuantity(requireContext(),
                            R.plurals.second_quantity,
                            Integer.parseInt(
                                    it)).text
                } else {
                    null
                }
            } else {
                PlaceholderBuilder.ofQuantity(requireContext(),
                        R.plurals.minute_quantity,
                        Integer.parseInt(it) / 60).text
            }
            timeValue?.let { value -> intervalEntries.add(value) }
        }
        sendingIntervalPreference.entries = intervalEntries.toTypedArray()
        val filteredValues: MutableList<CharSequence> = mutableListOf()
        // Applies the same filter as the labels, so entries and entryValues keep the same length
        // and order. If the two filters diverged, a label would map to the wrong value.
        intervalValues.forEach {
            if (isDeveloperMode || Integer.parseInt(it) >= 60) {
                filteredValues.add(it)
            }
        }
        sendingIntervalPreference.entryValues = (filteredValues.toTypedArray())
        val sendingInterval = BuddyBeaconPreferences(
                sendingIntervalPreference.context).getSendingIntervalValue()
        // A stored interval wins. Otherwise the item at index 2 of the unfiltered values array is
        // used, so that array needs at least three items.
        sendingIntervalPreference.value = if (sendingInterval != null) {
            sendingInterval
        } else {
            val defaultValues = resources.getStringArray(
                    R.array.preference_buddy_beacon_sending_interval_values)
            defaultValues[2]
        }
        // The provider shows the chosen entry's label and takes over from the summary set above.
        sendingIntervalPreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
        sendingIntervalPreference.setIconSpaceReserved(false)
        sendingIntervalPreference.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { preference: Preference?, newValue: Any ->
                 onSendingIntervalChange(sendingIntervalPreference, preference, newValue)
            }
    }

    private fun onSendingIntervalChange(listPreference: ListPreference,
                                        preference: Preference?,
                                        newValue: Any): Boolean {
        val context = listPreference.context
        // Writes the new value as a string. Returning true lets the list accept and persist it as
        // well.
        BuddyBeaconPreferences(context).setSendingIntervalValue(newValue.toString())
        return true
    }

    fun showUser(newUser: User?) {
        if (newUser != null) {
            setLoading(false)
            user = newUser
            // Removing the old list first prevents a second "LocationHistory" row each time the
            // user is emitted again.
            privacyPreference?.let {
                preferenceScreen.removePreference(it)
                privacyPreference = null
            }
            val context = requireContext()
            setupPrivacyPreference(context, user?.accountSettings)
        } else {
            // Does nothing if the view has not been created, because loadingStateView is null
            // then.
            loadingStateView?.apply {
                setState(LoadingStateView.LoadingState.ERRONEOUS)
                setMessage(getString(R.string.action_try_reload))
                setOnReloadClickListener(this@BuddyBeaconSettingsFragment::onReloadClick)
            }
        }
    }

    /**
     * A successful refresh reaches showUser again through onChanged.
     */
    private fun onReloadClick(view: View) = viewModel.refreshUser()

    private fun setupPrivacyPreference(context: Context, accountSettings: AccountSettings?) {

        if (accountSettings == null) return
        // With no buddy beacon settings, no privacy list is added.
        val buddyBeaconSettings = accountSettings.buddyBeacon ?: return

        privacyPreference = ListPreference(context).also {
            preferenceScreen.addPreference(it)
            it.key = "LocationHistory"
            it.setTitle(getString(R.string.buddybeacon_privacy_heading))
            it.setSummary(getString(R.string.buddybeacon_privacy_heading))
            // Both arrays walk values() in the same order, so each label sits at the same index as
            // its raw value. The when covers every constant, so adding one fails to compile until
            // it gets a label.
            it.entries = BuddyBeacon.LocationHistory.values().map { preferenceValue ->
                when (preferenceValue) {
                    BuddyBeacon.LocationHistory.ALWAYS_VISIBLE -> getString(R.string.buddybeacon_privacy_always)
                    BuddyBeacon.LocationHistory.NEVER_VISIBLE -> getString(R.string.buddybeacon_privacy_never)
                    BuddyBeacon.LocationHistory.VISIBLE_WHILST_SENDING -> getString(R.string.buddybeacon_privacy_when_sending)
                }
            }.toTypedArray()
            it.entryValues = BuddyBeacon.LocationHistory.values().map { preferenceValue ->
                preferenceValue.mRawValue
            }.toTypedArray()
            // Falls back to VISIBLE_WHILST_SENDING when the account has no location history set.
            it.value = buddyBeaconSettings.locationHistory?.mRawValue
                    ?: BuddyBeacon.LocationHistory.VISIBLE_WHILST_SENDING.mRawValue
            it.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance())
            it.setIconSpaceReserved(false)
        }

        // The listener captures the buddy beacon and account settings of the user shown when this
        // list was built.
        privacyPreference?.onPreferenceChangeListener =
            Preference.OnPreferenceChangeListener { listPreference: Preference?, newValue: Any? ->
                onLocationHistoryChange(buddyBeaconSettings,
                        this,
                        accountSettings,
                        listPreference,
                        newValue)
            }
    }

    private fun onLocationHistoryChange(buddyLocationSetting: BuddyBeacon,
                                        fragment: BuddyBeaconSettingsFragment,
                                        accountSettings: AccountSettings,
                                        listPreference: Preference?,
                                        newValue: Any?): Boolean {
        // Build new objects from immutable source where only a single property changed
        val newBuddyBeaconSetting = buddyLocationSetting.newBuilder()
                .locationHistory(BuddyBeacon.LocationHistory.values().firstOrNull {
                    // Finds the constant whose raw value equals the selected value. If none
                    // matches, null is passed to the builder.
                    it.mRawValue == newValue
                })
                .build()
        // Only the buddy beacon part of the account settings changes. If no user is held, nothing
        // is sent.
        fragment.user?.newBuilder()?.accountSettings(accountSettings.newBuilder()
                .buddyBeacon(newBuddyBeaconSetting)
                .build())?.build()?.let {
            fragment.viewModel.updateUser(it)
        }
        // The selection is accepted right away, without waiting for updateUser to finish.
        return true
    }
}
