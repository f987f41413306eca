/*
 * Shows a knowledge-page dialog card with an image, title, teaser text and action buttons, filled
 * from a KnowledgePageSnippet. newInstance packs a parcelable Config and a next-button visibility
 * into the arguments, and onCreate reads and validates them. onCreateView inflates the layout and
 * caches the views. onActivityCreated then gets the snippet, either straight from the Config or
 * through KnowledgePageViewModel, and hands it to bindSnippet. bindSnippet picks between a custom
 * action button and a PRO purchase button from the configured action, the snippet's labels and the
 * user's membership, and every click is reported to the host's Listener.
 */
package com.zendelix.showcase.content.verbose

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.view.doOnLayout
import androidx.core.view.doOnPreDraw
import androidx.core.view.isVisible
import androidx.core.view.updateLayoutParams
import androidx.core.view.updatePadding
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.parcelable.ooi.KnowledgePageSnippetWrapper
import com.zendelix.showcase.AnalyticsFacade
import com.zendelix.showcase.viewmodel.KnowledgePageViewModel
import com.zendelix.showcase.content.verbose.KnowledgePageFragment.ActionType.BECOME_PRO
import com.zendelix.showcase.content.verbose.KnowledgePageFragment.ActionType.LOGIN
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.extensions.hasElevatedLevel
import com.zendelix.showcase.framework.isLandscape
import com.zendelix.showcase.framework.isSplitScreen
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState.BUSY
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState.ERRONEOUS
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState.IDLE
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.purchase.PurchaseSettings
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Keeps its view references in nullable fields set in onCreateView, so every later use goes
 * through ?. and does nothing on a view the layout lacks.
 */
class KnowledgePageFragment : BaseFragment() {
    /**
     * Kept so bindSnippet can look up the read-on button after inflation.
     */
    private var rootView: View? = null

    /**
     * Assigned in onCreate from the "config" argument; reading it before onCreate throws because
     * it is lateinit.
     */
    lateinit var config: Config

    private lateinit var knowledgePageViewModel: KnowledgePageViewModel

    private var loadingView: LoadingStateView? = null
    private var dialogContainer: CardView? = null
    private var pageImage: ImageView? = null
    private var titleText: TextView? = null
    private var teaserText: TextView? = null
    private var proActionButton: StandardButton? = null
    private var nextButton: StandardButton? = null
    private var customActionButton: StandardButton? = null
    private var buttonSpacer: View? = null
    private var loginBlock: View? = null

    // Config

    class Config(
        val name: String,
        val action: ActionType? = null,
        val buttonText: String? = null,
        val arguments: Bundle? = null,
        val snippet: KnowledgePageSnippet? = null,
    ) : Parcelable {

        /**
         * Same as the primary constructor with only a name; action, buttonText, arguments and
         * snippet are all null.
         */
        constructor(name: String) : this(
            name = name,
            action = null,
            buttonText = null,
            arguments = null,
            snippet = null
        )

        constructor(
            name: String,
            action: ActionType?,
        ) : this(
            name = name,
            action = action,
            buttonText = null,
            arguments = null,
            snippet = null
        )

        /**
         * The HelpPage overloads store the page's value string as name, which onCreate and
         * trackFeatureUsage compare against HelpPage values.
         */
        constructor(name: NavigationHelper.HelpPage) : this(name.value)
        constructor(name: NavigationHelper.HelpPage, action: ActionType?) : this(name.value, action)

        constructor(
            name: NavigationHelper.HelpPage,
            action: ActionType? = null,
            buttonText: String? = null,
            arguments: Bundle? = null,
            snippet: KnowledgePageSnippet? = null
        ) : this(
            name = name.value,
            action = action,
            buttonText = buttonText,
            arguments = arguments,
            snippet = snippet
        )

        override fun describeContents(): Int = 0

        /**
         * The write order (name, action, buttonText, arguments, wrapped snippet) must match the
         * read order in the Parcel constructor below; swapping either side corrupts every later
         * field. The snippet is wrapped even when it is null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.run {
            writeString(name)
            writeSerializable(action)
            writeString(buttonText)
            writeBundle(arguments)
            writeParcelable(KnowledgePageSnippetWrapper(snippet), flags)
        }

        /**
         * A null name is read as "", which onCreate then rejects as blank. The safe casts turn an
         * unexpected action or wrapper type into null instead of throwing.
         */
        constructor(parcel: Parcel) : this(
            name = parcel.readString() ?: "",
            action = parcel.readSerializable() as? ActionType,
            buttonText = parcel.readString(),
            arguments = parcel.readBundle(Bundle::class.java.classLoader),
            snippet = (parcel.readParcelable<Parcelable>(KnowledgePageSnippetWrapper::class.java.classLoader) as? KnowledgePageSnippetWrapper)?.value()
        )

        /**
         * Builds Config from a Parcel through the Parcel constructor, so it shares the read order
         * above.
         */
        class ConfigCreator : Parcelable.Creator<Config> {
            override fun createFromParcel(parcel: Parcel): Config {
                return Config(parcel)
            }

            override fun newArray(size: Int): Array<Config?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Config> = ConfigCreator()
        }
    }

    // Action

    enum class ActionType {
        OPEN_TOUR_PLANNER,
        LOGIN_WITH_REDIRECT,
        OPEN_PLANS,
        LOGIN,
        OPEN_HUAWEI_SETTINGS,
        BECOME_PRO,
        OPEN_FEATURE,
        OPEN_LINK,
        OPEN_SURVEY,
        OPEN_OOI,
        OPEN_LIST,
        CLOSE;

        @StringRes
        fun getLabelResId(): Int = when (this) {
            OPEN_PLANS,
            OPEN_TOUR_PLANNER -> R.string.trynow
            LOGIN,
            LOGIN_WITH_REDIRECT -> R.string.login
            OPEN_HUAWEI_SETTINGS -> R.string.open_settings
            BECOME_PRO -> R.string.purchase_proMember_none
            OPEN_FEATURE -> R.string.start
            OPEN_LINK,
            OPEN_OOI -> R.string.open
            OPEN_SURVEY -> R.string.popup_survey_cta
            OPEN_LIST -> R.string.showAll
            CLOSE -> R.string.ok
        }
    }

    // Listener

    interface Listener {
        fun onClose(fragment: KnowledgePageFragment)
        fun onOpenPage(fragment: KnowledgePageFragment, pageId: String)
        fun onAction(fragment: KnowledgePageFragment, action: ActionType)
        fun onNext(fragment: KnowledgePageFragment)
    }

    /**
     * Filled through BaseFragment's FragmentDependency mechanism; each call site uses ?., so
     * clicks are silently dropped while it is null.
     */
    @BaseFragment.FragmentDependency
    private var listener: Listener? = null

    // Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view model is created before config is read, so a missing config throws only after
        // the view model exists.
        knowledgePageViewModel = ViewModelProvider(this)[KnowledgePageViewModel::class.java]

        // A missing "config" argument throws IllegalArgumentException. The key must match the one
        // newInstance writes.
        config = requireNotNull(arguments?.getParcelable<Config>("config")) {
            "Must not be started without config argument"
        }

        // A blank name, including the "" the Parcel constructor substitutes for null, also fails
        // here.
        require(config.name.isNotBlank()) {
            "Must not be started with empty KnowledgePageName"
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_knowledge_page, container, false)

        // Any click on the root view that no child view handles closes the dialog.
        rootView?.setOnClickListener {
            listener?.onClose(this)
        }

        // In landscape outside split screen the top padding is removed; bindSnippet hides the
        // image in the same case.
        if (requireContext().isLandscape() && !requireActivity().isSplitScreen()) {
            rootView?.also { rootView ->
                rootView.updatePadding(top = 0)
            }
        }

        loadingView = rootView?.findViewById(R.id.loading_state)
        // Starts BUSY until onActivityCreated binds a snippet. Reload goes back to BUSY and asks
        // the view model to refresh; the observer registered in onActivityCreated receives the
        // result.
        loadingView?.setState(BUSY)
        loadingView?.setOnReloadClickListener {
            loadingView?.setState(BUSY)
            knowledgePageViewModel.refresh()
        }

        dialogContainer = rootView?.findViewById(R.id.knowledge_page_dialog_container)
        // The card stays hidden until a snippet is bound, so an error leaves only the loading view
        // showing.
        dialogContainer?.visibility = View.GONE
        rootView?.findViewById<View>(R.id.knowledge_page_close)?.setOnClickListener {
            listener?.onClose(this)
        }
        pageImage = rootView?.findViewById(R.id.knowledge_page_image)
        titleText = rootView?.findViewById(R.id.knowledge_page_title_text)
        teaserText = rootView?.findViewById(R.id.knowledge_page_teaser_text)
        proActionButton = rootView?.findViewById(R.id.knowledge_page_pro_action_button)
        nextButton = rootView?.findViewById(R.id.knowledge_page_next_button)
        customActionButton = rootView?.findViewById(R.id.knowledge_page_custom_action_button)
        buttonSpacer = rootView?.findViewById(R.id.knowledge_page_button_spacer)
        loginBlock = rootView?.findViewById(R.id.knowledge_page_login_block)
        // The login button always reports LOGIN, whatever action the Config holds.
        rootView?.findViewById<View>(R.id.knowledge_page_login_button)?.setOnClickListener {
            listener?.onAction(this, LOGIN)
        }

        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The passed-in snippet is used only when the page is MANUAL. For every other name a
        // snippet in the Config is ignored and the page is loaded by name. This path passes no
        // user, so bindSnippet treats the user as logged out.
        if (config.snippet != null && config.name == NavigationHelper.HelpPage.MANUAL.value) {
            loadingView?.setState(IDLE)
            dialogContainer?.visibility = View.VISIBLE
            config.snippet?.let { bindSnippet(it) }
        } else {
            // Observed with viewLifecycleOwner, so updates stop when the view is destroyed. The
            // pair holds the snippet first and the user second; a null pair or a null snippet
            // shows ERRONEOUS with its reload option.
            knowledgePageViewModel.loadSnippet(config.name).observe(viewLifecycleOwner) { snippetData ->
                when (val snippet = snippetData?.first) {
                    null -> {
                        loadingView?.setState(ERRONEOUS)
                    }
                    else -> {
                        loadingView?.setState(IDLE)
                        dialogContainer?.visibility = View.VISIBLE
                        bindSnippet(snippet, snippetData.second)
                    }
                }
            }
        }
    }

    /**
     * Shows or hides each view from the snippet and config. user is null when not logged in or
     * when no user was passed, which matters for the login block and the PRO buttons.
     */
    private fun bindSnippet(snippet: KnowledgePageSnippet, user: User? = null) {
        val pageImage = pageImage
        if (pageImage != null) {
            // The image is shown only in portrait or in split screen; landscape full screen hides
            // it.
            if (!requireContext().isLandscape() || requireActivity().isSplitScreen()) {
                // Waits for layout so the width is known, then sets the height to half of it (a
                // width of 600 gives 300). The resulting relayout is why the path is computed in
                // doOnPreDraw.
                pageImage.doOnLayout {
                    pageImage.updateLayoutParams<ViewGroup.LayoutParams> {
                        height = pageImage.width / 2
                    }

                    pageImage.doOnPreDraw { view ->
                        // Use the full width of the dialog for the image on phones
                        val width = view.width - 8.dp
                        // Worked example, taking 8.dp as 16 px: with a view width of 400, width is
                        // 384 and the phone height is 200 - 16 = 184, giving a ratio of about
                        // 2.09. Tablets take 50.dp off the height as well, so the ratio is wider.
                        val height = view.width / 2 - 8.dp - if (resources.isTablet()) 50.dp else 0.dp
                        val ratio = width / height.toFloat()

                        val imageSize = pageImage.context.getImageService().getOptimalImageSize()

                        val imagePath = snippet.toPath(imageSize, ratio)
                        // When toPath returns null, no image is loaded.
                        imagePath?.let { pageImage.loadPage(it) }
                    }
                }
            } else {
                pageImage.visibility = View.GONE
            }
        }

        titleText?.text = snippet.teaserTitle
        TextViewUtils.setTrimmedTextOrHide(teaserText, snippet.teaserText)

        // The read-on button stays as the layout sets it unless the snippet provides a page link;
        // it then opens the snippet's id through onOpenPage.
        if (snippet.providesPageLink()) {
            rootView?.findViewById<TextView>(R.id.knowledge_page_read_on_button)?.also { button ->
                button.visibility = View.VISIBLE
                button.setOnClickListener {
                    listener?.onOpenPage(this, snippet.id)
                }
            }
        }

        // An action and its text exist only when the Config has an action. An explicit buttonText
        // overrides the action's default label.
        val action: ActionType?
        val actionButtonText: String?
        if (config.action != null) {
            action = config.action
            actionButtonText = config.buttonText ?: config.action?.let { getString(it.getLabelResId()) }
        } else {
            action = null
            actionButtonText = null
        }

        // Without arguments the next button is GONE. With arguments a missing key reads as 0,
        // which equals View.VISIBLE. isActivated mirrors whether the button is visible.
        val nextButtonVisibility =
            if (arguments == null) View.GONE else requireArguments().getInt(ARG_NEXT_BUTTON_VISIBILITY)
        nextButton?.visibility = nextButtonVisibility
        nextButton?.isActivated = nextButtonVisibility == View.VISIBLE
        nextButton?.setOnClickListener {
            listener?.onNext(this)
        }

        // Every configured action except BECOME_PRO gets the custom button and hides the login
        // block and the PRO button. actionButtonText is never null once action is set, so action
        // decides this branch. BECOME_PRO falls through to the purchase branch.
        if (actionButtonText != null && action != null && action != BECOME_PRO) {
            loginBlock?.visibility = View.GONE
            proActionButton?.visibility = View.GONE
            customActionButton?.visibility = View.VISIBLE
            customActionButton?.isActivated = true

            customActionButton.configureButton(
                enabled = true,
                text = actionButtonText,
                onClick = {
                    listener?.onAction(this, action)
                }
            )
        } else if (PurchaseSettings.isProUpgradeEnabled(requireContext())) {
            loginBlock?.visibility = View.VISIBLE
            proActionButton?.isActivated = true

            // PRO pages and the BECOME_PRO action share this branch. Without a user the purchase
            // button is offered, because user?.membership is null.
            if (snippet.hasLabel(Label.PRO) || action == BECOME_PRO) {
                if (user?.membership?.isProUser() == true) {
                    // User is already a PRO user
                    proActionButton.configureButton(
                        enabled = false,
                        text = getString(R.string.pro_purchased),
                        iconRes = R.drawable.ic_pro_checked_white_24dp
                    )
                } else {
                    // User is not PRO
                    proActionButton.configureButton(
                        enabled = true,
                        text = getString(R.string.purchase_proMember_none),
                        iconRes = R.drawable.ic_pro_white_24dp,
                        onClick = {
                            NavigationHelper.showHelp(this@KnowledgePageFragment)

                            trackFeatureUsage()
                        }
                    )
                }
            } else if (snippet.hasLabel(Label.PRO_PLUS)) {
                // The elevated-level check comes first, so a member who is also PRO sees the
                // purchased state rather than the upgrade offer.
                if (user?.membership?.hasElevatedLevel() == true) {
                    // User is already a PRO PLUS user
                    proActionButton.configureButton(
                        enabled = false,
                        text = getString(R.string.pro_purchased),
                        iconRes = R.drawable.ic_pro_checked_white_24dp
                    )
                } else if (user?.membership?.isProUser() == true) {
                    // User is PRO but not PRO PLUS
                    proActionButton.configureButton(
                        enabled = true,
                        text = getString(R.string.payments_upgradeProPlus),
                        iconRes = R.drawable.ic_pro_plus_white_24dp,
                        onClick = {
                            NavigationHelper.showHelp(this@KnowledgePageFragment)

                            trackFeatureUsage()
                        }
                    )
                } else {
                    // User is neither PRO nor PRO PLUS
                    proActionButton.configureButton(
                        enabled = true,
                        text = getString(R.string.purchase_proMemberPlus_none),
                        iconRes = R.drawable.ic_pro_plus_white_24dp,
                        onClick = {
                            NavigationHelper.showHelp(this@KnowledgePageFragment)

                            trackFeatureUsage()
                        }
                    )
                }
            } else {
                // Page has no PRO label, so no purchase button is needed
                proActionButton.setVisible(false)
            }

            // Replaces the VISIBLE set above. The login block shows only when there is no user and
            // the page is PRO, PRO_PLUS or BECOME_PRO. For example, a logged-out user on a
            // PRO_PLUS page sees it, and any logged-in user does not.
            loginBlock?.isVisible = !(user != null
                    || (!snippet.hasLabel(Label.PRO)
                    && !snippet.hasLabel(Label.PRO_PLUS)
                    && action != BECOME_PRO))
        } else {
            proActionButton.setVisible(false)
            loginBlock?.visibility = View.GONE
        }
    }

    /**
     * An extension on a nullable button, so a missing view is skipped, but setVisible(true) still
     * hides the shared spacer. An iconRes of 0 clears all compound drawables. Otherwise the icon
     * goes on the left and a blank spacer drawable on the right. A null onClick keeps any previous
     * listener.
     */
    private fun StandardButton?.configureButton(
        enabled: Boolean,
        text: String,
        @DrawableRes iconRes: Int = 0,
        onClick: (() -> Unit)? = null,
    ) {
        setVisible(true)
        this?.isEnabled = enabled
        this?.text = text

        if (iconRes != 0) {
            this?.setCompoundDrawablesWithIntrinsicBounds(
                iconRes,
                0,
                R.drawable.ic_blank_spacer_75,
                0
            )
        } else {
            this?.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )
        }

        onClick?.let {
            this?.setOnClickListener { _ -> it() }
        }
    }

    private fun trackFeatureUsage() {
        // Maps the page name to an impression type. The listed tutorial and partner pages map to
        // null and are not tracked, and any unlisted name counts as MAP_LAYER_PRO_FEATURE.
        when (config.name) {
            NavigationHelper.HelpPage.SAVE_OFFLINE.value -> AnalyticsFacade.ImpressionType.OFFLINE_DOWNLOAD
            NavigationHelper.HelpPage.MY_MAP.value -> AnalyticsFacade.ImpressionType.MY_MAP
            NavigationHelper.HelpPage.CREATE_LIST.value -> AnalyticsFacade.ImpressionType.CREATE_LIST
            NavigationHelper.HelpPage.EXPLORERS_CHOICE.value,
            NavigationHelper.HelpPage.NAVIGATION_TUTORIAL_PAGE_1.value,
            NavigationHelper.HelpPage.NAVIGATION_TUTORIAL_PAGE_2.value,
            NavigationHelper.HelpPage.VERIFIED_PARTNER.value -> null // Ignore
            else -> AnalyticsFacade.ImpressionType.MAP_LAYER_PRO_FEATURE
        }?.let { impressionType ->
            AnalyticsFacade.trackImpressionStart(impressionType)
            // Start and end are recorded back to back, marking the click as a single impression.
            AnalyticsFacade.trackImpressionEnd(impressionType)
        }
    }

    /**
     * The spacer is shown exactly when this button is hidden. Both buttons share one spacer, so
     * the last call decides its visibility.
     */
    private fun StandardButton?.setVisible(visible: Boolean) {
        if (visible) {
            this?.visibility = View.VISIBLE
            buttonSpacer?.visibility = View.GONE
        } else {
            this?.visibility = View.GONE
            buttonSpacer?.visibility = View.VISIBLE
        }
    }

    companion object {
        private const val ARG_NEXT_BUTTON_VISIBILITY = "next_button_visibility"

        /**
         * The "config" key must equal the one onCreate reads. nextButtonVisibility is expected to
         * be a View visibility constant, since bindSnippet passes it straight to setVisibility.
         */
        @JvmStatic
        fun newInstance(config: Config, nextButtonVisibility: Int) =
            KnowledgePageFragment().apply {
                val args = Bundle()
                args.putParcelable("config", config)
                args.putInt(ARG_NEXT_BUTTON_VISIBILITY, nextButtonVisibility)
                arguments = args
            }
    }
}
