/*
 * Shows the user's connected accounts as a preference screen, where each account's consent
 * settings can be switched and the account can be connected or disconnected. The fragment observes
 * the view model's user. A non-null value is stored and rebuilds the whole screen, while null puts
 * the loading view into an error state with a reload action. For each account, populateAccounts
 * adds an image header, then categories and switches from the matching consent attribute, then a
 * connect or disconnect button. A switch change sends a rebuilt user to the view model, and
 * confirming the disconnect dialog opens tokenizedUrl in a web page.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.OAX
import com.zendelix.sdk.objects.ooi.ConnectedAccount
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.UserProfileViewModel as UserViewModel
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.modules.WebPageFragment

/**
 * The fragment is both the user observer and the listener for dialog buttons, so onButtonClick
 * uses the dialog tag to tell which dialog answered.
 */
class ConnectedAccountsFragment : LoadingPreferenceFragment(), Observer<User?>, AlertDialogFragment.OnButtonClickListener {

    private lateinit var viewModel: UserViewModel
    /**
     * Holds the last non-null user received; onSettingChanged builds its update from it, and
     * populateAccounts reads its consent attributes.
     */
    private var user: User? = null
    /**
     * Set in populateAccounts only for a connected account whose button URL has no non-blank token
     * while an active session token exists; each later such account overwrites it, so the
     * disconnect dialog opens the last one.
     */
    private var tokenizedUrl: String? = null

    override fun onChanged(user: User?) {
        updateUser(user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider(this) ties the view model to this fragment, so it survives
        // configuration changes together with the fragment.
        viewModel = ViewModelProvider(this)[UserViewModel::class.java]
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Loading stays shown until the first user value arrives; observing with
        // viewLifecycleOwner stops updates once the view is destroyed.
        setLoading(true)
        viewModel.user.observe(viewLifecycleOwner, this)
    }

    fun updateUser(user: User?) {
        if (user != null) {
            setLoading(false)
            // This must be stored before populateAccounts runs, because that method reads
            // user?.consentAttributes rather than its own parameter.
            this.user = user
            populateAccounts(user.connectedAccounts)
        } else {
            // A null user leaves the current preferences in place and only switches the loading
            // view to an error with a reload button.
            loadingStateView?.state = LoadingStateView.LoadingState.ERRONEOUS
            loadingStateView?.setMessage(getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener { view: View -> onReloadClicked(this, view) }
        }
    }

    private fun populateAccounts(accounts: List<ConnectedAccount>?, showDescriptionInsteadOfSummary: Boolean = false) {
        // A null list returns before anything is removed and leaves the screen as it was; an empty
        // list clears it.
        accounts ?: return

        // Everything is cleared first, so each new user replaces the screen instead of appending
        // to it.
        preferenceScreen.removeAll()
        setDivider(null)

        for (account in accounts) {

            // This is a header row for each account, showing its title, description and the image
            // found by primaryImage id; it is neither selectable nor persisted.
            val avatarPreference = context?.let { context ->
                ImagePreference(context).apply {
                    setPersistent(false)
                    setLayoutResource(R.layout.preference_category_with_image)
                    setSelectable(false)
                    setTitle(account.title)
                    setImageUrl(account.primaryImage.id)
                    setSummary(account.description)
                }
            }
            preferenceScreen.addPreference(avatarPreference)

            val consentAttributesName = account.consentAttributesName
            val consentAttributes = user?.consentAttributes
            if (consentAttributesName != null && consentAttributes != null) {
                // first expects exactly such an attribute and throws NoSuchElementException when
                // no name matches.
                val attribute = consentAttributes.first { it.name == consentAttributesName }
                for (section in attribute.sections) {
                    if (section.title != null) {
                        preferenceScreen.addPreference(createCategory(requireContext(), section.title, section.description, showSummary = false))
                    }
                    for (option in section.options) {
                        // With the default false flag the summary is null and the titled layout is
                        // used, and option.description is instead passed to each switch as a
                        // fallback title.
                        val optionCategory = createCategory(requireContext(),
                                                            option.title,
                                                            if (showDescriptionInsteadOfSummary) option.description else null,
                                                            /*showSummary=*/option.description != null && showDescriptionInsteadOfSummary)
                        preferenceScreen.addPreference(optionCategory)
                        for (setting in option.settings) {
                            addSettingPreference(requireContext(), setting, option.description, optionCategory)
                        }
                    }
                }
            }

            val buttonPreference = ButtonPreference(context)
            buttonPreference.setPersistent(false)
            buttonPreference.setSelectable(false)

            if (account.isConnected) {
                buttonPreference.setLayoutResource(R.layout.preference_disconnected_button_link)

                // If the button URL already carries a non-blank token it is left as is and
                // tokenizedUrl is not touched; otherwise the active community session token is
                // appended.
                val uri = Uri.parse(account.buttonUrl)
                val token = uri.getQueryParameter("token")

                if (token.isNullOrBlank()) {
                    val oax = OAX(buttonPreference.context)
                    val activeSession = oax.community().user().getActiveSession()
                    val communityToken = activeSession?.token

                    if (communityToken != null) {
                        uri.buildUpon()
                            .appendQueryParameter("token", communityToken)
                            .build()
                            .let {
                                tokenizedUrl = it.toString()
                            }
                    }
                }

                buttonPreference.setTitle(getString(R.string.connectedAccounts_disconnect))
                // The disconnect button only shows the confirmation dialog; the URL is opened
                // later by onButtonClick.
                buttonPreference.setClickListener { view: View -> showDisconnectDialog(this, view) }
            } else {
                buttonPreference.setLayoutResource(R.layout.preference_button_link)
                buttonPreference.setTitle(getString(R.string.connectedAccounts_connect))
                buttonPreference.setClickListener { view: View -> onConnectClicked(account, buttonPreference, this, view) }
            }
            preferenceScreen.addPreference(buttonPreference)
        }
    }

    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        // Only the disconnect dialog is handled here; buttons from other dialogs are ignored, and
        // a negative answer just dismisses it.
        if (dialog.tag == CONNECTED_DIALOG_TAG) {
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (parentFragment as? BaseFragment)?.hostCallbacks
                    ?.startActivityWithElements(WebPageFragment.newInstance(tokenizedUrl.toString()), null)
            }
        }
    }

    private fun addSettingPreference(context: Context, setting: ConsentSetting, optionDescription: String?, category: PreferenceCategory) {
        val switchPreference = SwitchPreference(context)
        switchPreference.setPersistent(false)
        category.addPreference(switchPreference)

        switchPreference.setKey(setting.key)
        // A setting without its own title takes the option's description, and stays untitled when
        // both are null.
        switchPreference.setTitle(setting.title ?: optionDescription)
        switchPreference.setIconSpaceReserved(false)
        switchPreference.setChecked(setting.value)
        // The switch is not persisted, so its state only reaches the user through
        // onSettingChanged.
        switchPreference.setOnPreferenceChangeListener { preference: Preference, newValue: Any ->
            onSettingChanged(this, setting, preference, newValue)
        }
    }

    private fun createCategory(context: Context, title: String?, summary: String?, showSummary: Boolean): PreferenceCategory {
        val preferenceCategory = PreferenceCategory(context)
        // showSummary only picks the layout; the title and summary are set in both cases.
        if (showSummary) {
            preferenceCategory.setLayoutResource(R.layout.preference_category_with_summary_no_title)
        } else {
            preferenceCategory.setLayoutResource(R.layout.preference_category_with_summary)
        }
        preferenceCategory.setTitle(title)
        preferenceCategory.setSummary(summary)
        return preferenceCategory
    }

    companion object {

        @JvmStatic
        fun newInstance(): ConnectedAccountsFragment {
            val bundle = Bundle()
            // The title resource id is passed to the host through the arguments under
            // module_title_id.
            bundle.putInt("module_title_id", R.string.community_connectedAccounts)
            return ConnectedAccountsFragment().apply { arguments = bundle }
        }

        private fun onConnectClicked(
            account: ConnectedAccount,
            buttonPreference: ButtonPreference,
            fragment: ConnectedAccountsFragment,
            @Suppress("UNUSED_PARAMETER") view: View,
        ) {
            // The web page opens only when the URL lacks a non-blank token and a session token
            // exists; in every other case the click does nothing.
            val uri = Uri.parse(account.buttonUrl)
            val token = uri.getQueryParameter("token")

            if (token.isNullOrBlank()) {
                val oax = OAX(buttonPreference.context)
                val activeSession = oax.community().user().getActiveSession()
                val communityToken = activeSession?.token

                if (communityToken != null) {
                    uri.buildUpon()
                        .appendQueryParameter("token", communityToken)
                        .build()
                        .let { uriWithToken ->
                            (fragment.parentFragment as BaseFragment).hostCallbacks
                                ?.startActivityWithElements(WebPageFragment.newInstance(uriWithToken.toString()), null)
                        }
                }
            }
        }

        private fun showDisconnectDialog(fragment: ConnectedAccountsFragment, @Suppress("UNUSED_PARAMETER") view: View) {
            // The dialog is not cancelable, so it closes only through a button, and
            // CONNECTED_DIALOG_TAG is what onButtonClick checks.
            AlertDialogFragment.builder()
                .message(fragment.getString(R.string.button_generic_confirm))
                .positiveButton(fragment.getString(R.string.ok))
                .negativeButton(fragment.getString(R.string.cancel))
                .cancelable(false)
                .build()
                .show(fragment.childFragmentManager, CONNECTED_DIALOG_TAG)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onReloadClicked(fragment: ConnectedAccountsFragment, view: View) {
            // The observer set in onActivityCreated handles whatever user the view model then
            // publishes.
            fragment.viewModel.refreshUser()
        }

        @Suppress("UNUSED_PARAMETER")
        private fun onSettingChanged(fragment: ConnectedAccountsFragment,
                                     setting: ConsentSetting,
                                     pref: Preference,
                                     newValue: Any): Boolean {
            // Builds a copy of the stored user with this setting's new value and hands it to the
            // view model; with no stored user nothing is sent, and returning true lets the switch
            // keep its new state either way.
            fragment.user?.newBuilder()
                ?.updateConsentSetting(setting.newBuilder().value(newValue as Boolean).build())
                ?.build()
                ?.let {
                    fragment.viewModel.updateUser(it)
                }
            return true
        }
    }
}

/**
 * The same tag is used to show the dialog and to recognise it in onButtonClick.
 */
private const val CONNECTED_DIALOG_TAG = "connection_disconnected_dialog"
