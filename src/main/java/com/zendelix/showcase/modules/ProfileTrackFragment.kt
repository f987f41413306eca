/*
 * Edit screen for one track, built on OoiEditModule. onCreate reads the track id, origin and
 * end-tracking flag from the arguments. onCreateView then builds the form and picks which publish
 * controls to show, and bindDetailed refreshes the views from each track the edit view model
 * delivers. User edits are not written to the track here but sent to the view model as update
 * objects (TrackShortTextUpdate, TrackCategoryUpdate). A second view model turns the track into a
 * route; its result is observed from onActivityCreated, and dialog clicks and dismissals are told
 * apart by fragment tag.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.ConsentSetting
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.verbose.Track
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.showcase.livedata.CategoryTreeLiveData as CategoryTreeRepository
import com.zendelix.showcase.viewmodel.EditOoiViewModel as BaseEditOoiViewModel
import com.zendelix.showcase.viewmodel.BaseTrackViewModel
import com.zendelix.showcase.viewmodel.TourImportViewModel as ConvertTrackToRouteViewModel
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.AppReviewRequestFragment as AppReviewDialog
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.BaseDialogFragment
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.StandardButton
import java.util.HashSet

/**
 * Screen for editing a track.
 */
class ProfileTrackFragment :
    OoiEditModule<Track, Track.Builder>(),
    CategoryPickerFragment.OnSelectionListener,
    BaseDialogFragment.DismissListener {

    /**
     * Where the screen was opened from; only TRACK_RECORDER changes behaviour, in onSaved.
     */
    enum class TrackOrigin {
        TRACK_RECORDER,
        EDIT_TRACK
    }

    private lateinit var editTrackViewModel: BaseTrackViewModel
    private lateinit var convertTrackToRouteViewModel: ConvertTrackToRouteViewModel

    /**
     * Stays EDIT_TRACK when the "arg_origin" argument is missing.
     */
    private var origin = TrackOrigin.EDIT_TRACK
    /**
     * When true, the short description is hidden and the community area offers the auto-publish
     * consent switch instead of the publish switch.
     */
    private var showEndTrackingVersion = false

    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var shortDescriptionField: EditText? = null
    private var shortDescriptionLayout: FloatingLabelLayout? = null
    private var categoryButton: SelectionButton? = null
    private var undoCropButton: StandardButton? = null
    private var communityHeader: TextView? = null
    private var publishSwitch: Switch? = null
    private var autoPublishSwitch: Switch? = null

    /**
     * Last value passed to bindDetailed, null included, kept so openGeometryEditor can read its
     * id; null until the first bind.
     */
    private var track: Track? = null

    override val saveMessageRes: Int get() {
        return R.string.alert_save_text
    }

    override val deleteMessageRes: Int get() {
        return R.string.delete_track_alert
    }

    override val resetMessageRes: Int get() {
        return R.string.alert_reset_generic
    }

    override val deleteTitleRes: Int get() {
        return R.string.delete_track
    }

    override val contentLayoutRes: Int get() {
        return R.layout.layout_edit_track
    }

    override fun getEditLabelRes(): Int {
        return R.string.crop_track
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Every factory in the companion object sets "ooi_id", so this only fails for instances
        // created without them.
        if (arguments?.getString("ooi_id") == null) {
            throw RuntimeException("Cant be started without id argument")
        }

        // The nullable cast turns a missing argument into null, which then falls back to
        // EDIT_TRACK.
        origin = arguments?.getSerializable("arg_origin") as TrackOrigin? ?: TrackOrigin.EDIT_TRACK
        showEndTrackingVersion = arguments?.getBoolean("show_end_tracking_version") ?: false

        // Created here so that onActivityCreated can observe its result; its scope is this
        // fragment.
        convertTrackToRouteViewModel = ViewModelProvider(this).get(ConvertTrackToRouteViewModel::class.java)
    }

    /**
     * Keeps a typed reference because this screen calls track-specific methods
     * (applyDetailedUpdate, updateUser, refresh, recalculateMetrics). onCreateView reads
     * editTrackViewModel when the end-tracking flag is set, so this must have run by then.
     */
    override fun createViewModel(): BaseEditOoiViewModel<Track, Track.Builder> {
        editTrackViewModel = ViewModelProvider(this).get(BaseTrackViewModel::class.java)

        return editTrackViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val dh = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        val deleteButton: Button? = rightButton
        // The base class's right-hand button is never shown on this screen.
        deleteButton?.visibility = View.GONE

        (dh.view as? CoordinatorLayout)?.also { coordinatorLayout ->
            scrollContainer = coordinatorLayout.findViewById(R.id.scroll_container)
            // A 22dp top margin is applied only when the scroll container exists and its layout
            // params support margins; otherwise the layout is left as inflated.
            val layoutParams = scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams
            layoutParams?.also { margin ->
                scrollContainer?.also { view ->
                    layoutParams.topMargin = DisplayUtils.dpToPixelSize(requireContext(), 22f)
                    view.layoutParams = margin
                }
            }

            // The elevation profile is inserted just before the sub-module container, so views in
            // that container draw above it. If that container is not found, indexOfChild returns
            // -1 and addView appends at the end. ScrollingViewBehavior positions it relative to
            // the app bar.
            elevationProfileView = OoiElevationProfileView(requireContext()).also { view ->
                LayoutBuilder.setHorizontalPadding(activity, view)
                val insertIndex =
                    coordinatorLayout.indexOfChild(coordinatorLayout.findViewById(R.id.fragment_container_sub_module))
                coordinatorLayout.addView(view, insertIndex, CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { params ->
                    params.behavior = AppBarLayout.ScrollingViewBehavior()
                })
            }
        }

        // Each debounced change becomes a TrackShortTextUpdate, so typing produces one view-model
        // update per pause rather than per keystroke.
        shortDescriptionField = dh.findEditText(R.id.edit_track_short_description).also {
            addTextWatcher(
                it,
                object : DebouncedTextWatcher() {
                    override fun onDebouncedTextChanged(text: Editable) {
                        viewModel.update(TrackShortTextUpdate(text))
                    }
                }
            )
        }
        // The same id is looked up again as its FloatingLabelLayout to hide the whole field in the
        // end-tracking version.
        shortDescriptionLayout = dh.findView<FloatingLabelLayout>(R.id.edit_track_short_description)
            ?.also { it.visibility = if (showEndTrackingVersion) View.GONE else View.VISIBLE }

        categoryButton = dh.findView<SelectionButton>(R.id.selection_button_category)?.also { button ->
            button.setOnClickListener {
                openCategoryPicker(it)
            }
        }

        // Built in code as a borderless link-style button; bindDetailed decides its visibility
        // once a track is known.
        val undoCropButton = StandardButton(
            ContextThemeWrapper(context, R.style.AppTheme_Base_LinkTextButton),
            null,
            com.zendelix.erzgebirge.R.style.Widget_AppCompat_Button_Borderless
        ).also {
            it.text = getString(R.string.undo_crop)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER
            it.layoutParams = params

            it.setOnClickListener { view ->
                openUndoCropDialog(view)
            }
        }
        this.undoCropButton = undoCropButton

        // Index 1 places the button right after the first child of the content container; without
        // that container the button is never attached.
        dh.findView<LinearLayout>(R.id.content_container)?.also { container ->
            container.addView(undoCropButton, 1)
        }

        communityHeader = dh.findView(R.id.header_community)
        publishSwitch = dh.findView(R.id.switch_publish)
        autoPublishSwitch = dh.findView(R.id.switch_auto_publish)

        // The user is read synchronously from the LiveData's current value, so it may be null. The
        // condition hides all community controls unless the consent value is explicitly false. For
        // example, a missing setting or a value of true hides them, and false shows the
        // auto-publish switch.
        if (showEndTrackingVersion) {
            val user = editTrackViewModel.applyDetailedUpdate().value
            var consentSetting = UserUtils.getConsentSetting(user,
                "privacy",
                "consent.privacy.autoPublishTracks")
            if (consentSetting?.value != false) {
                autoPublishSwitch?.visibility = View.GONE
                publishSwitch?.visibility = View.GONE
                communityHeader?.visibility = View.GONE
            } else {
                autoPublishSwitch?.text = getString(R.string.tracks_auto_publish)
                // consentSetting is reassigned on every toggle, so each change builds on the
                // previous updated setting rather than the original one.
                autoPublishSwitch?.setOnCheckedChangeListener { autoPublishSwitch, isChecked ->
                    consentSetting = updateAutoPublishConsent(consentSetting,
                        user,
                        autoPublishSwitch,
                        isChecked)
                }
                autoPublishSwitch?.visibility = View.VISIBLE
                publishSwitch?.visibility = View.GONE
            }
        } else {
            // In the normal version the publish switch uses the base class's listener, with
            // publishAlertText supplying an optional warning.
            addCompoundButtonListener(publishSwitch, createPublishSwitchListener({ publishAlertText() }))
        }

        // The resource flag overrides both branches above: with community disabled, no publish
        // control is shown.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            autoPublishSwitch?.visibility = View.GONE
            communityHeader?.visibility = View.GONE
        }

        return dh.view
    }

    /**
     * A warning is returned only for a track that is not yet published and has no short text. A
     * published track, or an unpublished one with short text, gives null.
     */
    private fun publishAlertText(): String? {
        val track = viewModel.data.value
        return if (
            track?.meta?.workflow != Meta.WorkflowState.PUBLISHED &&
            viewModel.data.value?.texts?.short.isNullOrBlank()
        ) {
            getString(R.string.make_public_alert_text)
        } else {
            null
        }
    }

    /**
     * Preselects the current category id, if any. The picker closes itself after a single choice,
     * and the result arrives in onTreesSelected.
     */
    private fun openCategoryPicker(view: View) {
        val selectedCategories = HashSet<String>()
        viewModel.data.value?.category?.id?.let { id -> selectedCategories.add(id) }
        showSubmodule(
            CategoryPickerFragment.builder()
                .setTreeSource(CategoryTreeRepository.TreeType.ROUTING_TOUR_TREE)
                .setModuleTitle(resources.getString(R.string.category))
                .setPreselected(selectedCategories)
                .setSingleSelectAutoClose(true, true)
                .build()
        )
    }

    /**
     * The tag "undo_cropping_dialog" is what onButtonClick matches to run the undo.
     */
    private fun openUndoCropDialog(view: View) {
        showDialog(AlertDialogFragment.builder()
            .title(getString(R.string.undo_crop))
            .message(getString(R.string.undo_crop_alert))
            .positiveButton(getString(R.string.button_yes))
            .negativeButton(getString(R.string.button_no))
            .build(), "undo_cropping_dialog")
    }

    /**
     * Builds a copy of the consent setting with the new value and a user copy carrying it. It
     * hands that user to the view model and refreshes. The new setting is returned so the next
     * toggle starts from it, or null when no setting was given.
     */
    private fun updateAutoPublishConsent(
        consentSetting: ConsentSetting?,
        user: User?,
        autoPublishSwitch: CompoundButton?,
        isChecked: Boolean,
    ): ConsentSetting? {
        val updatedConsentSetting = consentSetting?.newBuilder()?.value(isChecked)?.build()
        user?.newBuilder()
            ?.updateConsentSetting(updatedConsentSetting)
            ?.build()
            ?.let { updatedUser ->
                editTrackViewModel.updateUser(updatedUser)
                editTrackViewModel.refresh()
            }
        return updatedConsentSetting
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Observed with lifecycleOwner, so results are delivered only while that owner is active.
        convertTrackToRouteViewModel.result().observe(lifecycleOwner) { state: ConvertTrackToRouteViewModel.Result? ->
            onImportResult(state)
        }
    }

    /**
     * BUSY shows the loading state, and DONE clears it. On DONE with a tour, this screen is popped
     * and the tour editor opens with origin IMPORT. DONE without a tour only clears loading, and
     * any other status is ignored.
     */
    private fun onImportResult(result: ConvertTrackToRouteViewModel.Result?) {
        if (result == null) {
            return
        }

        when (result.status()) {
            ConvertTrackToRouteViewModel.Status.BUSY -> setLoadingState(LoadingStateView.LoadingState.BUSY)

            ConvertTrackToRouteViewModel.Status.DONE -> {
                setLoadingState(LoadingStateView.LoadingState.IDLE)
                val tour = result.tour() ?: return

                navigation().popBackStack()
                navigation().openModule(TourEditFragment.newInstance(tour, TourEditFragment.EditOrigin.IMPORT), null)
            }

            else -> {
            }
        }
    }

    /**
     * onButtonClick requests CUSTOM_ACTION through saveAndNavigate when the convert-to-route
     * dialog is confirmed. Here the conversion starts for the current track id, and nothing
     * happens if there is no id.
     */
    override fun onNavigationEvent(navigationEvent: BaseEditOoiViewModel.NavigationEvent) {
        when (navigationEvent) {
            BaseEditOoiViewModel.NavigationEvent.CUSTOM_ACTION -> {
                viewModel.data.value?.id?.let(convertTrackToRouteViewModel::convert)
            }

            else -> super.onNavigationEvent(navigationEvent)
        }
    }

    override fun onSaved() {
        super.onSaved()

        // Only after recording does saving continue. It opens MyPageModule unless a "community"
        // module is already open, then shows the review dialog, whose dismissal opens the track
        // detail in onDismissed.
        when (origin) {
            TrackOrigin.TRACK_RECORDER -> {
                if (!navigation().hasModule("community")) {
                    navigation().openModule(MyPageModule.newInstance(), null)
                }
                showDialog(AppReviewDialog.newInstance(), "app_review_dialog")
            }
            else -> Unit
        }
    }

    /**
     * Uses the track stored by bindDetailed, so it does nothing before the first bind or when the
     * track has no id.
     */
    override fun openGeometryEditor() {
        track?.id?.let {
            navigation().openModule(TrackCroppingFragment.newInstance(it), null)
        }
    }

    /**
     * A null track leaves every view unchanged but still clears the stored track.
     */
    override fun bindDetailed(track: Track?) {
        if (track != null) {
            TextViewUtils.setTextIfUnfocused(shortDescriptionField, track.texts?.short)

            categoryButton?.setSubText(track.category?.title)

            val icon = track.category?.icon
            // The tint is parsed up front and captured for the asynchronous icon load below.
            val tintColor = ColorUtils.parseColor(icon?.color)
            if (icon != null && icon.id != null) {
                // The icon arrives asynchronously, so it may be applied after a later bind has
                // already changed the category text.
                OAGlide.with(this).load(OAImage.builder(icon.id).build())
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: Transition<in Drawable>?,
                        ) {
                            categoryButton?.setSubTextDrawable(resource, tintColor)
                        }
                    })
            }

            elevationProfileView?.load(oax, OAGlide.with(this), formatter, track)

            // The switch mirrors the workflow state: checked only for PUBLISHED.
            publishSwitch?.isChecked = track.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // The undo button only applies to tracks that were cropped and still keep their original path
            track.path?.meta?.summary?.let { summary ->
                undoCropButton?.visibility =
                    if (summary.cutStartTime != null
                        && summary.cutEndTime != null
                        && summary.cutStartTime >= 0
                        && summary.cutEndTime >= 0
                        && summary.cutStartTime < summary.cutEndTime
                        && track.path?.original != null
                    ) {
                        // Example: cut times 10 and 50 with an original path present make the
                        // button visible. Times 30 and 30, a negative time, or no original path
                        // hide it, as does a track without a path summary.
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            } ?: run { undoCropButton?.visibility = View.GONE }

            // With the DMS flag on and content the current user does not own, the switch is
            // enabled only when the track's permissions include PUBLISH. Missing permissions
            // disable it.
            if (resources.getBoolean(R.bool.dms__enabled) && !RepositoryManager.instance(requireContext()).utils()
                    .isOwnedContent(track)
            ) {
                publishSwitch?.isEnabled = track.meta?.permissions?.contains(Permission.PUBLISH)
                    ?: false
            }
        }
        // Stored even when null, so openGeometryEditor then does nothing.
        this.track = track
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        // Enables the switch exactly when PUBLISH is in the set, replacing whatever bindDetailed
        // set before.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first tree is used, and an empty selection changes nothing.
        val singleCategory = selectedCategories.firstOrNull() ?: return
        viewModel.update(TrackCategoryUpdate(singleCategory))
    }

    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        super.onButtonClick(fragment, which)

        // Dialogs are identified only by tag. Each matched dialog is dismissed here, and only the
        // positive button triggers its action.
        val isConvertToRouteDialog = "convert_to_route_dialog" == fragment.tag

        if (isConvertToRouteDialog) {
            fragment.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Saves first; the resulting CUSTOM_ACTION reaches onNavigationEvent, which starts
                // the conversion.
                viewModel.saveAndNavigate(BaseEditOoiViewModel.NavigationEvent.CUSTOM_ACTION)
            }
        } else if ("undo_cropping_dialog" == fragment.tag) {
            fragment.dismiss()

            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Confirming the undo asks the view model to recalculate the metrics.
                editTrackViewModel.recalculateMetrics()
            }
        }
    }

    override fun onDismissed(fragment: BaseDialogFragment) {
        // Fires only for the review dialog shown after saving a recording, and opens the current
        // track's detail screen if data is loaded.
        if ("app_review_dialog" == fragment.tag) {
            viewModel.data.value?.let { track ->
                navigation().openModule(OoiDetailFragment.newInstance(track), null)
            }
        }
    }

    companion object {
        /**
         * Same result as create: the end-tracking flag is false.
         */
        @JvmStatic
        fun newInstance(trackId: String, origin: TrackOrigin): ProfileTrackFragment = create(trackId, origin)

        @JvmStatic
        fun create(
            trackId: String,
            origin: TrackOrigin,
        ): ProfileTrackFragment {
            return createWithFlag(trackId, origin, false)
        }

        /**
         * The argument keys here must match the ones onCreate reads.
         */
        @JvmStatic
        fun createWithFlag(
            trackId: String,
            origin: TrackOrigin,
            flag: Boolean,
        ): ProfileTrackFragment {
            val args = Bundle()
            args.putString("ooi_id", trackId)
            args.putBoolean("show_end_tracking_version", flag)
            args.putSerializable("arg_origin", origin)
            return ProfileTrackFragment().also {
                it.arguments = args
            }
        }
    }
}
