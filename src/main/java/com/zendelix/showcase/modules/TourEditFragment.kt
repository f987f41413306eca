/*
 * Edits a tour's texts, category, ratings, attributes and publish state, and handles the follow-up
 * work after a save. The companion factories put the tour id and an EditOrigin into the arguments,
 * which onCreate reads back. onCreateView wires the short description field, the selection buttons
 * that open submodules and the publish switch, and inserts an elevation profile view. Submodule
 * callbacks send each change to viewModel.update as a builder block, while bindDetailed fills the
 * views from a given tour and switches between plan and tour layouts. onSaved then clears planner
 * history, shows the planner intro and starts or removes offline data as the origin and the
 * offline switch require.
 */
package com.zendelix.showcase.modules

import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.appbar.AppBarLayout
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.geojson.edit.InputType
import com.zendelix.sdk.objects.ooi.Exposition
import com.zendelix.sdk.objects.ooi.Label
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.Tag
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.showcase.membership.MembershipGate
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.livedata.OfflineMapsLiveData
import com.zendelix.showcase.livedata.UserProfileLiveData
import com.zendelix.showcase.viewmodel.CategoryViewModel
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.TourEditor as EditTourViewModel
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.content.details.DetailSection
import com.zendelix.showcase.content.details.EditDescriptionFragment
import com.zendelix.showcase.content.details.EditDetailsFragment
import com.zendelix.showcase.content.details.EditExpositionFragment
import com.zendelix.showcase.content.details.EditGettingThereFragment
import com.zendelix.showcase.content.verbose.KnowledgePageFragment
import com.zendelix.showcase.content.verbose.views.elevationprofile.OoiElevationProfileView
import com.zendelix.showcase.framework.ColorUtils
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.TourPlannerIntroDialog
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.applyRouting
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.framework.extensions.toMetrics
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.offline.OfflineUtils
import com.zendelix.showcase.offline.SaveOfflineService
import com.zendelix.showcase.purchase.PurchaseSettings
import com.zendelix.showcase.tourplanner.TourPlanner

/**
 * Fragment for editing the text based information of a tour.
 */
class TourEditFragment : OoiEditModule<Tour, Tour.Builder>(), CategoryPickerFragment.OnSelectionListener,
    EditDetailsFragment.Listener, EditGettingThereFragment.Listener, EditExpositionFragment.ExpositionChangeListener,
    EditDescriptionFragment.TextChangeListener {

    /**
     * Reads the cached tour field, which bindDetailed assigns last, so it reflects the most
     * recently bound tour. A null tour or null labels gives false through the "== true" check, so
     * the tour wording is used.
     */
    override val deleteTitleRes: Int
        get() = if (tour?.labels?.contains(Label.PLAN) == true) {
            R.string.alert_delete_plan_head
        } else {
            R.string.alert_delete_tour_head
        }

    /**
     * Follows the same rule as the delete title, so title and message always agree on plan versus
     * tour wording for the same cached tour.
     */
    override val deleteMessageRes: Int
        get() = if (tour?.labels?.contains(Label.PLAN) == true) {
            R.string.alert_delete_plan_text
        } else {
            R.string.alert_delete_tour_text
        }

    /**
     * Unlike the delete texts, this reads the view model's current data, so a plan whose PLAN
     * label was just removed through the convert dialog already gets the tour wording.
     */
    override val saveMessageRes: Int
        get() = if (viewModel.data.value?.hasLabel(Label.PLAN) == true) {
            R.string.tourplanner_saveDialog_title_plan
        } else {
            R.string.alert_save_tour_text
        }

    override val contentLayoutRes: Int
        get() = R.layout.layout_edit_tour

    override val resetMessageRes: Int
        get() = R.string.alert_reset_tour

    /**
     * Describes how this fragment was started
     */
    enum class EditOrigin {
        /**
         * Together with TOUR_PLANNER, makes onSaved show the planner intro dialog and possibly
         * push the my page module.
         */
        CONVERT_TRACK,
        EDIT_TOUR,
        /**
         * No branch in this class tests for this value, so here it behaves the same as EDIT_TOUR.
         */
        IMPORT,
        /**
         * Also clears the planner history on save, offers the offline option for plans in
         * bindDetailed, and is passed as a flag to TourPlannerFragment when the geometry editor
         * opens.
         */
        TOUR_PLANNER
    }

    /**
     * Kept when the arguments carry no "arg_origin" entry.
     */
    private var editOrigin = EditOrigin.EDIT_TOUR
    private var scrollContainer: NestedScrollView? = null
    private var elevationProfileView: OoiElevationProfileView? = null
    private var shortDescriptionEdit: EditText? = null
    private var categoryButton: SelectionButton? = null
    private var routeDataLayout: ViewGroup? = null
    private var gettingThereButton: SelectionButton? = null
    private var specificDetailsButton: SelectionButton? = null
    private var detailsButton: SelectionButton? = null
    private var descriptionButton: SelectionButton? = null
    private var publishSwitch: Switch? = null
    private var offlineLayout: ViewGroup? = null
    private var saveOfflineSwitch: Switch? = null
    private var saveOfflineText: TextView? = null

    /**
     * Set in onCreate and used by bindDetailed to look up resolvable views, so a bind before
     * onCreate would throw on the uninitialised property.
     */
    private lateinit var editDetailsViewModel: CategoryViewModel
    /**
     * Held so that each bind can remove the observers of the previous lookup before observing a
     * new one; without this, older observers could keep rebinding the specific details button with
     * an outdated tour.
     */
    private var resolvableViewsLiveData: LiveData<*>? = null
    /**
     * Last tour given to bindDetailed; bindDetailed compares it with the incoming tour to detect a
     * plan that became a tour, and the delete texts read it.
     */
    private var tour: Tour? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the presence of the id is checked here; missing arguments or a missing id throw, so
        // the fragment must be created through newInstance.
        arguments?.getString("ooi_id") ?: throw RuntimeException("Cant be started without id argument")
        // The nullable cast yields null when the entry is absent, which the next line maps to
        // EDIT_TOUR.
        val argumentOrigin = arguments?.getSerializable("arg_origin") as EditOrigin?
        editOrigin = argumentOrigin ?: EditOrigin.EDIT_TOUR

        // Fragment scoped, so each instance of this editor has its own category lookup state.
        editDetailsViewModel = ViewModelProvider(this).get(CategoryViewModel::class.java)
    }

    override fun createViewModel(): EditOoiViewModel<Tour, Tour.Builder> {
        // EditTourViewModel is an import alias for TourEditor; obtaining it through
        // ViewModelProvider keeps the edit state across configuration changes of this fragment.
        return ViewModelProvider(this).get(EditTourViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Wraps the base module's view so that all lookups below go through LayoutHolder.
        val layoutHolder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        // Hidden until bindDetailed shows it as the preview button for tours that are not plans.
        rightButton?.visibility = View.GONE

        (layoutHolder.view as? CoordinatorLayout)?.let { coordinatorLayout ->
            scrollContainer = coordinatorLayout.findViewById<NestedScrollView>(R.id.scroll_container)
            (scrollContainer?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                scrollContainer?.layoutParams = it.apply {
                    // Pushes the scroll content down by 22dp converted to pixels for the current
                    // display density.
                    topMargin = DisplayUtils.dpToPixelSize(requireContext(), 22.0f)
                }
            }

            elevationProfileView = OoiElevationProfileView(requireContext()).also {
                LayoutBuilder.setHorizontalPadding(activity, it)
                // The profile is inserted at the submodule container's index, so it comes before
                // the container in child order and the container is drawn on top of it. If the
                // container is missing, indexOfChild returns -1 and addView appends the profile at
                // the end.
                val dynamicStartIndex = coordinatorLayout.indexOfChild(
                    coordinatorLayout.findViewById<View>(R.id.fragment_container_sub_module)
                )
                val layoutParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.WRAP_CONTENT
                )
                // Lets the CoordinatorLayout lay the profile out below the app bar and move it as
                // the app bar scrolls.
                layoutParams.behavior = AppBarLayout.ScrollingViewBehavior()
                coordinatorLayout.addView(it, dynamicStartIndex, layoutParams)
            }
        }

        shortDescriptionEdit = layoutHolder.findEditText(R.id.edit_tour_short_description).also {
            // Debounced, so a burst of typing produces fewer updates. Each update rebuilds texts
            // from orNewBuilder(oldTour.texts) with only the short text replaced, so the other
            // text fields are kept.
            addTextWatcher(it, object : DebouncedTextWatcher() {
                override fun onDebouncedTextChanged(text: Editable) {
                    viewModel.update { oldTour ->
                        texts(
                            orNewBuilder(oldTour.texts)
                                .shortText(text.toString())
                                .build()
                        )
                    }
                }
            })
        }

        routeDataLayout = layoutHolder.findView<ViewGroup>(R.id.layout_edit_route_data).also {
            // This is hidden until the tour is loaded. Only then toggle
            // the visibility depending on whether it's a plan.
            it?.visibility = View.GONE
        }
        categoryButton = layoutHolder.findView<SelectionButton>(R.id.selection_button_category).also {
            it?.setOnClickListener { view -> onCategoryClick(view) }
        }
        gettingThereButton = layoutHolder.findView<SelectionButton>(R.id.selection_button_getting_there).also {
            it?.setOnClickListener { view -> onGettingThereClick(view) }
        }
        specificDetailsButton = layoutHolder.findView<SelectionButton>(R.id.selection_button_specific_details).also {
            // Stays hidden until the resolvable views observed in bindDetailed reach
            // bindSpecificDetailsButton.
            it?.visibility = View.GONE
        }
        detailsButton = layoutHolder.findView<SelectionButton>(R.id.selection_button_details).also {
            it?.setOnClickListener { view -> onDetailsClick(view) }
        }
        descriptionButton = layoutHolder.findView<SelectionButton>(R.id.selection_button_description).also {
            it?.setOnClickListener { view -> onDescriptionClick(view) }
        }
        publishSwitch = layoutHolder.findView<Switch>(R.id.switch_publish).also {
            // The lambda returns null when the tour is already published or has a non-blank short
            // text, and otherwise the make-public alert text. For example, a draft with an empty
            // short description yields the alert, while a draft with a short text yields null.
            addCompoundButtonListener(it, createPublishSwitchListener {
                val workflow = viewModel.data.value?.meta?.workflow
                if (workflow == Meta.WorkflowState.PUBLISHED || !viewModel.data.value?.texts?.short.isNullOrBlank()) {
                    null
                } else {
                    getString(R.string.make_public_alert_text)
                }
            })
        }
        // With the community feature switched off, the publish switch and its section header are
        // both hidden.
        if (!resources.getBoolean(R.bool.community__enabled)) {
            publishSwitch?.visibility = View.GONE
            layoutHolder.findView<View>(R.id.header_community)?.visibility = View.GONE
        }

        // Hidden by default and shown only by bindDetailed, for plans opened from the tour
        // planner.
        offlineLayout = layoutHolder.findView<ViewGroup>(R.id.layout_save_plan_offline).also {
            it?.visibility = View.GONE
        }
        saveOfflineText = layoutHolder.findView<TextView>(R.id.save_plan_offline)
        saveOfflineSwitch = layoutHolder.findView<Switch>(R.id.switch_save_plan_offline)

        return layoutHolder.view
    }

    private fun onCategoryClick(view: View) {
        // Holds at most one id because a tour has a single category; the set stays empty when no
        // category is loaded.
        val mapChosenCategories = HashSet<String>()
        viewModel.data.value?.category?.id?.let {
            mapChosenCategories.add(it)
        }

        // Single selection that closes on choice; the picked tree comes back through
        // onTreesSelected.
        val modal = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeType.ROUTING_TOUR_TREE)
            .setModuleTitle(resources.getString(R.string.category))
            .setPreselected(mapChosenCategories)
            .setSingleSelectAutoClose(true, true)
            .build()
        showSubmodule(modal)
    }

    private fun onGettingThereClick(view: View) {
        // Does nothing while no tour has been loaded into the view model yet; the same holds for
        // the details and description buttons.
        viewModel.data.value?.also { currentTour ->
            showSubmodule(EditGettingThereFragment.create(currentTour))
        }
    }

    private fun onDetailsClick(view: View) {
        viewModel.data.value?.also { currentTour ->
            showSubmodule(EditDetailsFragment.newInstance(currentTour))
        }
    }

    private fun onDescriptionClick(view: View) {
        viewModel.data.value?.also { tour ->
            showSubmodule(EditDescriptionFragment.newInstance(tour))
        }
    }

    override fun onSaved() {
        super.onSaved()
        // Show the plan introduction when coming from the tour planner or a converted track.
        if (editOrigin == EditOrigin.TOUR_PLANNER || editOrigin == EditOrigin.CONVERT_TRACK) {
            // Clear the tour planner history when editing was started from the tour planner.
            if (editOrigin == EditOrigin.TOUR_PLANNER) {
                // Activity scoped, so this is the same TourPlanner instance the planner screens
                // use, and clearing it resets their shared history.
                ViewModelProvider(requireActivity()).get(TourPlanner::class.java).clearHistory()
            }
            // Despite its name, this is a boolean that tells whether a fragment tagged "community"
            // is present.
            val currentFragment = hostCallbacks.hasFragmentTag("community")
            if (!currentFragment) {
                // Push the my page module when no community fragment is present.
                hostCallbacks.startActivityWithElements(MyPageModule.newInstance(), null)
            }
            // Shown for both planner and converted-track origins, whether or not the my page
            // module was pushed.
            showDialog(TourPlannerIntroDialog.newInstance(), TourPlannerIntroDialog::class.java.name)
        }
        viewModel.data.value?.also { tour ->
            val isOffline = OfflineMapsLiveData.isOffline(requireContext(), tour.id)
            // Only two cases act: checked while not yet offline starts SaveOfflineService with
            // media, and unchecked while offline deletes the stored region. Checked and already
            // offline, unchecked and not offline, or a missing switch (where both comparisons are
            // false) do nothing.
            when {
                saveOfflineSwitch?.isChecked == true && !isOffline -> {
                    val activity = requireActivity()
                    Intent(activity, SaveOfflineService::class.java).also {
                        it.putExtra("ooi_id", tour.id)
                        it.putExtra("should_save_media", true)
                        activity.startService(it)
                    }
                }
                saveOfflineSwitch?.isChecked == false && isOffline -> {
                    val offlineId = OfflineMapsLiveData.getOfflineIdFor(requireContext(), tour.id)
                    if (offlineId != null) {
                        // Deletion only happens when an offline id can be resolved for the tour
                        // id.
                        OfflineUtils.deleteOfflineRegions(context, CollectionUtils.wrap(offlineId))
                    }
                }
            }
        }
    }

    override fun openGeometryEditor() {
        viewModel.data.value?.also {
            // Opens the planner on the current tour; the flag tells it whether editing began in
            // the tour planner.
            hostCallbacks.startActivityWithElements(
                TourPlannerFragment.newInstanceForTour(it.id, editOrigin == EditOrigin.TOUR_PLANNER), null
            )
        }
    }

    override fun bindDetailed(tour: Tour?) {
        // A null tour skips all view updates, but the field below is still set to null.
        tour?.also {
            when {
                // Plans hide the route data and the secondary button.
                tour.hasLabel(Label.PLAN) -> {
                    routeDataLayout?.visibility = View.GONE
                    leftButton?.setText(R.string.save)
                    rightButton?.visibility = View.GONE
                    offlineLayout?.visibility = View.GONE
                    // The offline option is offered only for plans opened from the tour planner
                    // and only while no offline save is running; otherwise the layout stays hidden
                    // from the line above.
                    if (editOrigin == EditOrigin.TOUR_PLANNER && !SaveOfflineService.isRunning()) {
                        val userProfileLiveData = UserProfileLiveData.getInstance(requireContext().applicationContext as Application)
                        // Entitled users or destination apps get the full option: an opaque layout
                        // with the checked pro icon and a switch whose state onSaved reads.
                        if (MembershipGate.hasProOrOfflineStorage(userProfileLiveData.value)
                            || resources.getBoolean(R.bool.destination_app__enabled)) {
                            offlineLayout?.visibility = View.VISIBLE
                            offlineLayout?.alpha = 1.0F
                            saveOfflineText?.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_checked),
                                null
                            )
                        }
                        else if (PurchaseSettings.PurchaseSettingsHelper.isProUpgradeEnabled(requireContext())) {
                            // Without entitlement but with the pro upgrade available, the option
                            // is shown dimmed with a pro icon, and tapping the switch leads to the
                            // knowledge page instead of enabling it.
                            offlineLayout?.visibility = View.VISIBLE
                            offlineLayout?.alpha = 0.3F
                            saveOfflineText?.setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_pro_24dp),
                                null
                            )
                            saveOfflineSwitch?.setOnClickListener {
                                onSaveOfflineClick(it)
                            }
                        }
                    }
                }
                else -> {
                    // Tours that are not plans get no offline controls, and the switch is
                    // unchecked.
                    saveOfflineSwitch?.visibility = View.GONE
                    saveOfflineSwitch?.isChecked = false
                    saveOfflineText?.visibility = View.GONE
                    routeDataLayout?.visibility = View.VISIBLE
                    leftButton?.setText(R.string.save)
                    rightButton?.visibility = View.VISIBLE
                    rightButton?.setText(R.string.preview)
                    rightButton?.setOnClickListener {
                        onPreviewClick(it)
                    }
                }
            }
            // Leaves the field alone while it has focus, so a rebind does not overwrite what the
            // user is typing.
            TextViewUtils.setTextIfUnfocused(shortDescriptionEdit, tour.texts?.short)
            categoryButton?.setSubText(tour.category?.title)
            // The category is dereferenced without a null check, so the bound tour is expected to
            // carry a category.
            val icon = tour.category.icon
            // Falls back to 0 when the icon or its color is missing or cannot be parsed.
            val color = ColorUtils.parseColorOrZero(icon?.color)

            //load the category icon asynchronously and show it on the category button
            icon?.id?.let {
                // Loaded through Glide with this fragment as the lifecycle; the drawable is
                // applied with the parsed color once it arrives.
                val request = OAGlide.with(this)
                    .load(OAImage.builder(it).build())
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            categoryButton?.setSubTextDrawable(resource, color)
                        }
                    })
            }

            // oax and formatter come from the base module; the profile is reloaded with every
            // bound tour.
            elevationProfileView?.load(oax, OAGlide.with(this), formatter, tour)
            publishSwitch?.isChecked = tour.meta?.workflow == Meta.WorkflowState.PUBLISHED

            // With DMS enabled, content not owned by the user may be published only with the
            // PUBLISH permission; applyPermissions sets the same enabled state from a permission
            // set.
            if (resources.getBoolean(R.bool.dms__enabled)
                && !RepositoryManager.instance(requireContext()).utils().isOwnedContent(tour)) {
                publishSwitch?.isEnabled = tour.meta?.permissions?.contains(Permission.PUBLISH) == true
            }

            // The previous observer is removed and a new one registered on each bind; it calls
            // bindSpecificDetailsButton with the tour it was bound with.
            resolvableViewsLiveData?.removeObservers(lifecycleOwner)
            // The lookup is keyed by the bound tour's category id, so after a category change the
            // specific details button follows the new category's resolvable views.
            resolvableViewsLiveData = editDetailsViewModel.getResolvableViews(tour.category.id).also { liveData ->
                liveData.observe(lifecycleOwner) {
                    bindSpecificDetailsButton(tour, it)
                }
            }

            // Blink the route data section when a plan was turned into a tour.
            if (this.tour?.hasLabel(Label.PLAN) == true && !tour.hasLabel(Label.PLAN)) {
                // Delayed by 200 ms before blinking. The check compares the previous tour in the
                // field with the incoming one, so the field assignment must stay after it, or the
                // transition would never be seen.
                handler.postDelayed({
                    blinkSection()
                }, 200L)
            }
        }

        // Stored for the delete dialog texts.
        this.tour = tour
    }

    private fun bindSpecificDetailsButton(tour: Tour, resolvableViews: List<ResolvableView>?) {
        // The button appears when either exposition and risk potential editing or belay block
        // editing is resolvable; a null list or a list with neither hides it.
        if (resolvableViews != null && (resolvableViews.contains(ResolvableView.EXPOSITION_AND_RISK_POTENTIAL_EDIT) || resolvableViews.contains(ResolvableView.BELAY_BLOCK_EDIT))) {
            specificDetailsButton?.let {
                it.visibility = View.VISIBLE
                // The listener captures the tour and list from this bind, so the editor opens with
                // the data of the latest observed emission.
                it.setOnClickListener { view -> onSpecificDetailsClick(tour, resolvableViews, view) }
            }
        } else {
            specificDetailsButton?.visibility = View.GONE
        }
    }

    private fun onSpecificDetailsClick(tour: Tour, resolvableViews: List<ResolvableView>, view: View) {
        showSubmodule(EditExpositionFragment.newInstance(tour, resolvableViews))
    }

    private fun blinkSection() {
        // The blink is posted, so the fragment may be detached or have saved its state by the time
        // it runs; requireContext would throw when not added.
        if (this.isAdded && !(this.isDetached || this.isStateSaved)) {
            val scrollX = 0
            // Scrolls to the section's top offset within its parent, or to the top when the
            // section is missing.
            val scrollY = routeDataLayout?.top ?: 0
            scrollContainer?.smoothScrollTo(scrollX, scrollY)

            // The cast throws if the drawable resource is not a TransitionDrawable.
            val transition = ContextCompat.getDrawable(requireContext(), R.drawable.background_blink_transition) as TransitionDrawable
            routeDataLayout?.background = transition
            // Fades from the first layer to the second over 1000 ms to draw attention to the route
            // data.
            transition.startTransition(1000)
        }
    }

    override fun onButtonClick(fragment: AlertDialogFragment, resultCode: Int) {
        super.onButtonClick(fragment, resultCode)
        // Only the convert-to-route dialog is handled here; every other tag is left to the base
        // class.
        when (fragment.tag) {
            "convert_to_route_dialog" -> {
                fragment.dismiss()
                when (resultCode) {
                    DialogInterface.BUTTON_POSITIVE -> {
                        // Works on a copy so the current tour's label set is not mutated; an empty
                        // LinkedHashSet is used when there are no labels. Removing PLAN turns the
                        // plan into a tour, which bindDetailed reacts to when the updated tour is
                        // bound.
                        val newLabels = viewModel.data.value?.labels?.toMutableSet() ?: LinkedHashSet()
                        newLabels.remove(Label.PLAN)
                        viewModel.update {
                            labels(newLabels)
                        }
                    }
                }
            }
        }
    }

    override fun applyPermissions(permissions: Set<Permission>) {
        super.applyPermissions(permissions)
        // Runs after the base handling and overrides the publish switch state from the PUBLISH
        // permission.
        publishSwitch?.isEnabled = permissions.contains(Permission.PUBLISH)
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        // Only the first selected tree is used, and it is cast to Category, which throws for any
        // other tree type.
        selectedCategories.firstOrNull()?.let { selected ->
            viewModel.update { tour ->
                category(selected as Category)
                // Recalculate path and metrics for the new category, except for recorded tours.
                if (tour.path.meta.inputType != InputType.RECORDED) {
                    // Re-routes the existing path for the new category and derives metrics from
                    // the new path; recorded tours keep their path and metrics.
                    val newPath = tour.path.applyRouting(selected)
                    path(newPath)
                    val metrics = newPath.toMetrics()
                    // The metrics are stored in the client-specific edit data as well
                    this.metrics(metrics)
                    // The same metrics are written to the tour and to clientEdit, so both stay
                    // consistent.
                    clientEdit(orNewBuilder(tour.clientEdit).metrics(metrics).build())
                }
            }
        }
    }

    override fun onTextChanged(key: EditGettingThereFragment.TextField, text: String) {
        // Each field rebuilds texts with only its own entry replaced, keeping the other texts.
        viewModel.update { tour ->
            when (key) {
                EditGettingThereFragment.TextField.PUBLIC_TRANSIT -> texts(orNewBuilder(tour.texts).publicTransit(text).build())
                EditGettingThereFragment.TextField.GETTING_THERE -> texts(orNewBuilder(tour.texts).gettingThere(text).build())
                EditGettingThereFragment.TextField.PARKING -> texts(orNewBuilder(tour.texts).parking(text).build())
            }
        }
    }

    override fun onPublicTransportFriendlyChanged(selected: Boolean) {
        // Sets or clears the PUBLIC_TRANSPORT_FRIENDLY label according to the submodule's
        // selection.
        viewModel.update {
            if (selected) {
                addLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            } else {
                removeLabel(Label.PUBLIC_TRANSPORT_FRIENDLY)
            }
        }
    }

    override fun onTextChanged(key: DetailSection, text: String) {
        // SHORT writes the same short text as the short description field; bindDetailed shows it
        // there through setTextIfUnfocused.
        viewModel.update { tour ->
            when (key) {
                DetailSection.SHORT -> texts(orNewBuilder(tour.texts).shortText(text).build())
                DetailSection.LONG -> texts(orNewBuilder(tour.texts).longText(text).build())
                DetailSection.DIRECTIONS -> texts(orNewBuilder(tour.texts).directions(text).build())
                DetailSection.STARTING_POINT -> texts(orNewBuilder(tour.texts).startingPoint(text).build())
                DetailSection.DESTINATION -> texts(orNewBuilder(tour.texts).destination(text).build())
                DetailSection.TERMS -> texts(orNewBuilder(tour.texts).terms(text).build())
                DetailSection.TIP -> texts(orNewBuilder(tour.texts).tip(text).build())
                DetailSection.SAFETY_GUIDELINES -> texts(orNewBuilder(tour.texts).safetyGuidelines(text).build())
                DetailSection.EQUIPMENT -> texts(orNewBuilder(tour.texts).equipment(text).build())
                DetailSection.ADDITIONAL_INFO -> texts(orNewBuilder(tour.texts).additionalInformation(text).build())
            }
        }
    }

    override fun onRatingChanged(key: EditDetailsFragment.RatingCategory, value: Int) {
        // Each rating category rebuilds ratingInfo with only that rating changed.
        viewModel.update { tour ->
            when (key) {
                EditDetailsFragment.RatingCategory.EXPERIENCE -> ratingInfo(orNewBuilder(tour.ratingInfo).experience(value).build())
                EditDetailsFragment.RatingCategory.LANDSCAPE -> ratingInfo(orNewBuilder(tour.ratingInfo).landscape(value).build())
                EditDetailsFragment.RatingCategory.STAMINA -> ratingInfo(orNewBuilder(tour.ratingInfo).stamina(value).build())
                EditDetailsFragment.RatingCategory.TECHNIQUE -> ratingInfo(orNewBuilder(tour.ratingInfo).technique(value).build())
            }
        }
    }

    override fun onSeasonChanged(season: Season) {
        // Replaces the whole season value with the one from the details submodule.
        viewModel.update { season(season) }
    }

    override fun onAttributeChanged(item: TreePickerFragment.TreeItem?, selected: Boolean) {
        // Selecting appends a new Tag built from the item's id and label to the existing list in
        // place; deselecting returns a new list without every tag whose name equals the item id.
        // Selecting the same id twice adds two tags, and one deselect removes both.
        viewModel.update { tour ->
            properties(tour.properties.let { list ->
                if (selected) {
                    list.add(
                        Tag.builder()
                            .name(item?.id)
                            .title(item?.label)
                            .build() as Tag
                    )
                    list
                } else {
                    list.filterNot { tag -> tag.name == item?.id }
                }
            })
        }
    }

    override fun onWinterInfoChanged(winterInfo: WinterInfo) {
        // Replaces the winter info with the value from the details submodule.
        viewModel.update { winterInfo(winterInfo) }
    }

    override fun onExpositionsChanged(expositions: Set<Exposition>) {
        // Replaces the whole exposition set with the one from the exposition editor.
        viewModel.update { exposition(expositions) }
    }

    private fun onSaveOfflineClick(view: View) {
        // Reset the switch and show the knowledge page instead.
        saveOfflineSwitch?.isChecked = false
        NavigationHelper.showKnowledgePage(this, KnowledgePageFragment.Config(NavigationHelper.HelpPage.SAVE_OFFLINE))
    }

    private fun onPreviewClick(view: View) {
        hideKeyboard()
        // Hides the keyboard, then saves and navigates to the preview through the view model.
        viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
    }

    companion object {
        @JvmStatic
        fun newInstance(tour: Tour, origin: EditOrigin): TourEditFragment {
            // Only the tour id is stored, so onCreate needs no other tour data.
            return newInstance(tour.id, origin)
        }

        @JvmStatic
        fun newInstance(tourId: String, origin: EditOrigin): TourEditFragment {
            return TourEditFragment().apply {
                arguments = Bundle().apply {
                    // Uses the same keys that onCreate reads back; the origin is stored as a
                    // Serializable.
                    putString("ooi_id", tourId)
                    putSerializable("arg_origin", origin)
                }
            }
        }
    }
}
