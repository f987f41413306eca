/*
 * Shows one consent attribute of the current user as a preference screen and sends switch changes
 * back through the user view model. Each user the view model emits goes to bindUser. A null user
 * turns the loading view into a reload error. Otherwise bindUser reads the fragment arguments,
 * picks the attribute named by the requested type and rebuilds the screen from its sections,
 * options and settings. Each switch listener copies the latest user with one setting changed and
 * passes it to updateUser; subclasses override bindUser to append entries after this rendering.
 */
package com.zendelix.showcase.settings

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.SwitchPreference
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.ConsentAttribute
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.viewmodel.UserProfileViewModel as UserPreferenceViewModel
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * A generic fragment displaying consent attributes and their settings.
 */
open class ConsentPreferenceFragment :
    LoadingPreferenceFragment(), Observer<User?> {

    companion object ConsentPreferenceFactory {

        /**
         * The keys are internal so that subclass factories in this module can fill the same
         * bundle.
         */
        internal const val ARG_CONSENT_TYPE = "consent_preference_type"
        internal const val ARG_CATEGORY_WITH_SUMMARY = "consent_preference_category_with_summary"

        /**
         * Packs the attribute name and summary flag that bindUser reads again on every non-null
         * user emission.
         */
        fun newInstance(consentType: String, withSummary: Boolean): ConsentPreferenceFragment {
            return ConsentPreferenceFragment().apply {
                arguments = Bundle().also {
                    it.putString(ARG_CONSENT_TYPE, consentType)
                    it.putBoolean(ARG_CATEGORY_WITH_SUMMARY, withSummary)
                }
            }
        }
    }

    private lateinit var viewModel: UserPreferenceViewModel

    /**
     * Only bindUser sets this, when a non-null user arrives; switch listeners read it at change
     * time, so they build on the latest user.
     */
    protected var user: User? = null
        private set

    private var preferenceType: String? = null
    private var withSummary: Boolean? = false

    override fun onChanged(user: User?) {
        bindUser(user)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(UserPreferenceViewModel::class.java)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Loading stays visible until the first emission; viewLifecycleOwner ends the observation
        // when the view is destroyed.
        setLoading(true)
        viewModel.user.observe(viewLifecycleOwner, this)
    }

    open fun bindUser(user: User?) {
        // Existing preferences stay in place; the reload button asks the view model to fetch the
        // user again.
        if (user == null) {
            loadingStateView?.let {
                it.state = LoadingStateView.LoadingState.ERRONEOUS
                it.setMessage(getString(R.string.action_try_reload))
                it.setOnReloadClickListener { viewModel.refreshUser() }
            }
        } else {
            setLoading(false)
            this.user = user
            this.preferenceType = arguments?.getString(ARG_CONSENT_TYPE)
            this.withSummary = arguments?.getBoolean(ARG_CATEGORY_WITH_SUMMARY)

            // Only the first attribute with a matching name is used; with no match renderAttribute
            // gets null and the screen is left unchanged.
            val consentAttribute = this.user?.consentAttributes?.firstOrNull {
                it.name == preferenceType
            }
            renderAttribute(consentAttribute, withSummary ?: false)
        }
    }

    private fun renderAttribute(consentAttribute: ConsentAttribute?, withSummary: Boolean) {
        consentAttribute?.let { attribute ->
            preferenceScreen.removeAll()
            setDivider(null)

            attribute.description?.let {
                preferenceScreen.addPreference(createTextPreference(requireContext(), it))
            }

            attribute.sections.forEach { section ->
                section.title?.let {
                    preferenceScreen.addPreference(
                        createCategory(requireContext(), it, section.description, false)
                    )
                }

                // Each option becomes its own category. If withSummary is true and the option has
                // a description, that description becomes the summary and the no-title layout is
                // used; otherwise the summary is null and the titled layout is used.
                section.options.forEach { attributeSectionOption ->
                    createCategory(
                        context = requireContext(),
                        title = attributeSectionOption.title,
                        summary = if (withSummary) attributeSectionOption.description else null,
                        noTitleLayout = attributeSectionOption.description != null && withSummary
                    ).let { category ->
                        preferenceScreen.addPreference(category)

                        attributeSectionOption.settings.forEach { consentSetting ->
                            addSettingPreference(
                                context = requireContext(),
                                category = category,
                                summary = attributeSectionOption.description,
                                setting = consentSetting
                            )
                        }
                    }
                }
            }
        }
    }

    protected fun createTextPreference(context: Context, text: String?): Preference {
        return Preference(context).apply {
            summary = text
            isSelectable = false
        }
    }

    protected fun createCategory(
        context: Context,
        title: String?,
        summary: String?,
        noTitleLayout: Boolean
    ): PreferenceCategory {
        return PreferenceCategory(context).apply {
            if (noTitleLayout) {
                layoutResource = R.layout.preference_category_with_summary_no_title
            } else {
                layoutResource = R.layout.preference_category_with_summary
            }
            this.title = title
            this.summary = summary
        }
    }

    private fun addSettingPreference(
        context: Context,
        category: PreferenceCategory,
        summary: String?,
        setting: ConsentSetting
    ) {
        SwitchPreference(context).apply {
            // Because the switch is not persistent, its state comes only from setting.value and is
            // never written to shared preferences.
            isPersistent = false
            category.addPreference(this)

            key = setting.key
            title = if (setting.title != null) setting.title else summary
            isSelectable = false
            isChecked = setting.value

            // Replaces this setting with one holding the new value and hands the rebuilt user to
            // the view model; nothing is sent while user is null. Returning true lets the switch
            // show the new value at once.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                user
                    ?.newBuilder()
                    ?.updateConsentSetting(
                        setting.newBuilder()
                            .value(newValue as Boolean)
                            .build()
                    )
                    ?.build()?.let { viewModel.updateUser(it) }

                true
            }
        }
    }
}
