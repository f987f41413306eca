package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.sdk.OAGlide
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.objects.ooi.RatingDetails
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Source
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.Basket
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.showcase.BillingViewModel
import com.zendelix.showcase.GPXDialogFragment
import com.zendelix.showcase.IntentFactory
import com.zendelix.showcase.content.verbose.ImagesPreviewFragment
import com.zendelix.showcase.content.verbose.DetailedCallback
import com.zendelix.showcase.content.verbose.OoiAction
import com.zendelix.showcase.content.verbose.QuestionsAndAnswersPreviewFragment
import com.zendelix.showcase.content.verbose.RatingsPreviewFragment
import com.zendelix.showcase.content.verbose.WeatherFragment
import com.zendelix.showcase.content.verbose.detail.DescriptionFragment
import com.zendelix.showcase.content.verbose.detail.GettingThereFragment
import com.zendelix.showcase.content.verbose.detail.OoiDetailBaseFragment
import com.zendelix.showcase.content.verbose.views.ActionHandlerAware
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.toRelatedOoi
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.purchase.PurchaseHandler
import com.zendelix.showcase.viewmodel.OoiStatusViewModel
import java.io.File

/**
 * The detail screen of one ooi. It loads the ooi named by its arguments ("ooi_id", "ooi_type",
 * "ooi_share_token"), or shows the ooi handed in for a preview, puts its title on the toolbar and
 * hosts the detail modules: the description first, further modules as submodules. The modules
 * share its view model and raise their [OoiAction]s here, where they run against the loaded ooi.
 */
class OoiDetailFragment : ModuleFragment(), OoiDetailBaseFragment.ActionListener, AlertDialogFragment.OnButtonClickListener,
    GPXDialogFragment.OnFileReadyListener {

    enum class ViewMode {
        DEFAULT,

        /** Shows an ooi that is not saved yet; it is not loaded by its id. */
        PREVIEW
    }

    private var toolbar: Toolbar? = null
    private var loadingStateView: LoadingStateView? = null

    /** The page's action bar and section buttons: they fill from the ooi and raise their actions here. */
    private var detailViews: List<ActionHandlerAware> = emptyList()

    /** The shown ooi; null until loaded. */
    var detailed: OoiDetailed? = null
        private set

    /**
     * Whether the ooi is on My Map. A My Map toggle sets the expected state before its basket
     * update returns; [showBasket] then sets the state the basket reports.
     */
    var isOnMyMap: Boolean? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments ?: Bundle()
        val preview = BundleUtils.getOoiSnippet(args, ARG_PREVIEW) as? OoiDetailed
        if (preview != null) {
            detailed = preview
            return
        }
        val ooiId = args.getString(ARG_OOI_ID) ?: return
        ViewModelProvider(this).get(OoiStatusViewModel::class.java)
            .observeDetail(ooiId, args.getSerializable(ARG_OOI_TYPE) as OoiType?, args.getString(ARG_SHARE_TOKEN))
            .observe(this, Observer { showOoi(it) })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val holder = LayoutHolder.inflate(R.layout.fragment_ooi_detail_module, inflater, container)
        toolbar = holder.findView(R.id.toolbar)
        bindToolbar(toolbar)
        if (toolbar?.title.isNullOrEmpty()) {
            toolbar?.title = arguments?.getString(ARG_OOI_TITLE)
        }
        loadingStateView = holder.findView(R.id.loading_state)
        detailViews = listOf(
            R.id.ooi_primary_image, R.id.ooi_title, R.id.ooi_upper_label, R.id.ooi_category_info, R.id.ooi_quick_facts_and_labels,
            R.id.ooi_description, R.id.ooi_premium, R.id.ooi_non_premium, R.id.ooi_premium_unlocked, R.id.ooi_accessibility, R.id.ooi_meta,
            R.id.ooi_track_statistics, R.id.ooi_elevation_profile, R.id.ooi_contact, R.id.ooi_website, R.id.ooi_booking_button,
            R.id.ooi_inquire_button, R.id.ooi_restrictions, R.id.ooi_closure, R.id.ooi_facility_responsibles,
            R.id.ooi_convert_track_to_route, R.id.ooi_logo_image, R.id.ooi_action_footer, R.id.ooi_additional_buttons,
            R.id.ooi_additional_standard_buttons
        ).map { holder.findView<View>(it) as ActionHandlerAware }
        detailViews.forEach { it.setActionHandler(DetailedCallback { action -> onAction(action) }) }
        // the premium module buys through the activity's billing, as MainActivity gets it
        val billing = ViewModelProvider(requireActivity()).get(BillingViewModel::class.java)
        detailViews.filterIsInstance<PurchaseHandler>().forEach { it.onPurchaseRequested(this, billing) }
        markInsetsApplied(holder.view)
        return holder.view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val current = detailed
        if (current != null) {
            showOoi(current)
        } else {
            loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
        }
        // The description module reads the ooi from this fragment's view model and arguments.
        if (savedInstanceState == null && arguments?.getString(ARG_OOI_ID) != null && isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, DescriptionFragment.newInstance())
                .commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        toolbar = null
        loadingStateView = null
        detailViews = emptyList()
    }

    /**
     * Shows the given ooi; a null ooi means it could not be loaded.
     */
    fun showOoi(ooi: OoiDetailed?) {
        if (ooi != null) {
            detailed = ooi
        }
        loadingStateView?.setState(if (detailed != null) LoadingStateView.LoadingState.IDLE else LoadingStateView.LoadingState.ERRONEOUS)
        detailed?.title?.let { toolbar?.title = it }
        val shown = detailed ?: return
        if (detailViews.isNotEmpty()) {
            val formatter = FormatterFactory.create(requireContext())
            detailViews.forEach { it.load(oa(), OAGlide.with(this), formatter, shown) }
            // a tour's forecast card, hosted like the description module
            if (shown.type == OoiType.TOUR && childFragmentManager.findFragmentById(R.id.weather_container) == null && isFragmentSafe(this)) {
                childFragmentManager.beginTransaction().replace(R.id.weather_container, WeatherFragment.newInstance(shown.id, OoiType.TOUR)).commit()
            }
            // the community's images, reviews and questions of what can be reviewed, each with its way to add one
            if (OoiAction.OPEN_REVIEWS.isActionAvailable(requireContext(), shown) && OoiAction.NEW_REVIEW.isActionAvailable(requireContext(), shown)
                && childFragmentManager.findFragmentById(R.id.ratings_preview_container) == null && isFragmentSafe(this)) {
                val relatedOoi = shown.toRelatedOoi()
                val communityInfo = shown.communityInfo
                childFragmentManager.beginTransaction()
                    .replace(R.id.images_preview_container, ImagesPreviewFragment.newInstance(relatedOoi, true))
                    .replace(R.id.ratings_preview_container, RatingsPreviewFragment.newInstance(relatedOoi, communityInfo?.rating ?: 0.0,
                        communityInfo?.ratingCount ?: 0, communityInfo?.ratingDetails ?: RatingDetails.builder().build(), true))
                    .replace(R.id.questions_preview_container, QuestionsAndAnswersPreviewFragment.newInstance(relatedOoi, true))
                    .commit()
            }
        }
    }

    /** Runs an action of a detail module against the shown ooi; without an ooi it is dropped. */
    override fun onAction(action: OoiAction) {
        val ooi = detailed ?: return
        action.execute(this, ooi, emptyList())
    }

    /**
     * Takes the choices of the dialogs the actions open here: the getting-there dialog (route
     * planner or an external app), the more menu, whose item tags are the menu item ids, and the
     * challenge's leave question, whose positive button leaves it.
     */
    override fun onButtonClick(dialog: AlertDialogFragment, which: Int) {
        val ooi = detailed ?: return
        when (dialog.tag) {
            OoiAction.TAG_GETTING_THERE_DIALOG -> GettingThereFragment.openDirections(this, ooi, which)
            OoiAction.SHOW_MORE_MENU.name -> dialog.tags?.getOrNull(which)?.toIntOrNull()
                ?.let { OoiAction.fromMenuItemId(it) }?.let { onAction(it) }
            OoiAction.REQUEST_CHALLENGE_LEAVE.name -> if (which == DialogInterface.BUTTON_POSITIVE) onAction(OoiAction.CHALLENGE_LEAVE)
            OoiAction.REQUEST_CHALLENGE_SIGNUP.name -> if (which == DialogInterface.BUTTON_POSITIVE) onAction(OoiAction.CHALLENGE_SIGNUP)
            OoiAction.REQUEST_CONVERT_PLAN_TO_ROUTE.name -> if (which == DialogInterface.BUTTON_POSITIVE) onAction(OoiAction.CONVERT_PLAN_TO_ROUTE)
            OoiAction.REQUEST_CONVERT_TRACK_TO_ROUTE.name -> if (which == DialogInterface.BUTTON_POSITIVE) onAction(OoiAction.CONVERT_TRACK_TO_ROUTE)
            OoiAction.REQUEST_DOWNLOAD.name -> if (which == DialogInterface.BUTTON_POSITIVE) onAction(when {
                dialog.tags?.contains("remove_download") == true -> OoiAction.REMOVE_DOWNLOAD
                dialog.isCheckboxChecked -> OoiAction.DOWNLOAD
                else -> OoiAction.DOWNLOAD_WITHOUT_IMAGES
            })
        }
    }

    /** Hands an exported GPX file to the share sheet. */
    override fun onFileReady(fragment: GPXDialogFragment, file: File) {
        IntentFactory.createShareFileIntent(requireContext(), file, "application/gpx+xml", getString(R.string.share))?.let { startActivity(it) }
    }

    /**
     * Displays a detail module above the screen, on the child back stack.
     */
    fun showSubmodule(fragment: BaseFragment) {
        if (!isFragmentSafe(this)) {
            return
        }
        hideKeyboard()
        childFragmentManager.beginTransaction()
            .replace(R.id.fragment_container_sub_module, fragment, FRAGMENT_TAG_SUB_MODULE)
            .addToBackStack(FRAGMENT_TAG_SUB_MODULE)
            .commit()
    }

    /** Shows the map with this screen's content. */
    fun showMapTab() {
        showMapFragment()
    }

    /** Sets the My Map state expected while a My Map update is running. */
    fun setTemporaryValue(onMyMap: Boolean) {
        isOnMyMap = onMyMap
    }

    /**
     * Takes the answer of a basket update: the ooi is on My Map when the basket holds it. The
     * changed ids are the oois the update was about.
     */
    fun showBasket(title: String?, basket: Basket?, changedIds: Set<String>) {
        val id = detailed?.id ?: return
        if (basket == null || id !in changedIds) {
            return
        }
        isOnMyMap = basket.items?.any { it.id == id } == true
        navigationHost?.invalidateMapConfig()
    }

    companion object {
        private const val ARG_OOI_ID = "ooi_id"
        private const val ARG_OOI_TYPE = "ooi_type"
        private const val ARG_SHARE_TOKEN = "ooi_share_token"
        private const val ARG_OOI_TITLE = "ooi_title"
        private const val ARG_PRIMARY_IMAGE_ID = "ooi_primary_image_id"
        private const val ARG_TRANSITION_NAME = "ooi_transition_name"
        private const val ARG_PREVIEW = "ooi_preview"
        private const val ARG_VIEW_MODE = "view_mode"
        private const val FRAGMENT_TAG_SUB_MODULE = "submodule_fragment"

        @JvmStatic
        fun newInstance(
            ooiId: String?,
            title: String?,
            type: OoiType?,
            primaryImageId: String?,
            shareToken: String?,
            transitionName: String?
        ): OoiDetailFragment = OoiDetailFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_OOI_ID, ooiId)
                putString(ARG_OOI_TITLE, title)
                putSerializable(ARG_OOI_TYPE, type)
                putString(ARG_PRIMARY_IMAGE_ID, primaryImageId)
                putString(ARG_SHARE_TOKEN, shareToken)
                putString(ARG_TRANSITION_NAME, transitionName)
            }
        }

        @JvmStatic
        fun newInstance(ooiId: String?, type: OoiType?): OoiDetailFragment =
            newInstance(ooiId, null, type, null, null, null)

        @JvmStatic
        fun newInstance(snippet: OoiSnippet): OoiDetailFragment =
            newInstance(snippet.id, snippet.title, snippet.type, snippet.primaryImage?.id, null, null)

        @JvmStatic
        fun newInstance(suggestion: OoiSuggestion): OoiDetailFragment =
            newInstance(suggestion.id, suggestion.title, null, null, null, null)

        @JvmStatic
        fun newInstance(region: RelatedRegion): OoiDetailFragment =
            newInstance(region.id, region.title, OoiType.REGION, null, null, null)

        /** The source of an ooi is the organization that provides it. */
        @JvmStatic
        fun newInstance(source: Source): OoiDetailFragment =
            newInstance(source.id, source.name, OoiType.ORGANIZATION, null, null, null)

        /**
         * Shows the given ooi itself; in [ViewMode.PREVIEW] it is not loaded by its id, since it
         * may not be saved yet.
         */
        @JvmStatic
        fun newInstance(detailed: OoiDetailed, viewMode: ViewMode): OoiDetailFragment {
            if (viewMode != ViewMode.PREVIEW) {
                return newInstance(detailed)
            }
            return OoiDetailFragment().apply {
                arguments = BundleUtils.put(Bundle(), ARG_PREVIEW, detailed).apply {
                    putString(ARG_OOI_TITLE, detailed.title)
                    putSerializable(ARG_OOI_TYPE, detailed.type)
                    putSerializable(ARG_VIEW_MODE, viewMode)
                }
            }
        }
    }
}
