/*
 * Provides an abstract editor screen for a detailed OOI, backed by an EditOoiViewModel that holds
 * the data being edited and emits navigation events. onCreate records the item as recently viewed
 * and creates the view model. onCreateView inflates a shared shell (toolbar, optional static map,
 * images section, button bar) and the subclass's own content. onActivityCreated starts observing
 * the data and navigation. On each data change, field listeners are detached, the views are
 * rebound and the listeners are reattached, so values set by code are not sent back to the view
 * model as edits. Dialog results are routed through onButtonClick by fragment tag.
 */
package com.zendelix.showcase.modules

import android.content.DialogInterface
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.annotation.UiThread
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.zendelix.erzgebirge.R
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.api.sync.BasketsRepository
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.Permission
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedBuilder
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.UserViewModel3
import com.zendelix.showcase.content.details.EditImagesFragment
import com.zendelix.showcase.content.details.EditImagesFragment.ImageAction
import com.zendelix.showcase.content.image.ImageFullscreenFragment
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.DebugLog
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.animation.TranslateBottomBehavior
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.observeOnce
import com.zendelix.showcase.framework.extensions.orNewBuilder
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.navigation.NavigationHelper
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.map.MapBoxFragment
import com.zendelix.showcase.map.MapBoxFragment.MapInteraction
import com.zendelix.showcase.map.icon.MapOverlayFactory

/**
 * T is the detailed object and V its builder. Subclasses supply the view model, the content
 * layout, bindDetailed and openGeometryEditor. They register field listeners through
 * addTextWatcher or addCompoundButtonListener so that the base class can attach and detach them
 * around every rebind.
 */
abstract class OoiEditModule<T : OoiDetailed, V : OoiDetailedBuilder<V, T>> :
	ModuleFragment(), EditImagesFragment.Listener, BaseFragment.FragmentCallback,
	AlertDialogFragment.OnButtonClickListener, ImageSaveListener {

	/**
	 * When this is false, or the fragment is not safe for transactions, the static map layout is
	 * hidden and mapBoxFragment stays null, so the map step in onDetailedChanged is skipped.
	 */
	protected open val staticMapEnabled: Boolean = true

	/**
	 * Only applies to an existing OOI; in add mode the button is always shown, relabelled as
	 * discard.
	 */
	protected open val deleteEnabled: Boolean = true

	/**
	 * When false, the title field is hidden with its top margin zeroed, and no title watcher is
	 * registered.
	 */
	protected open val titleEditable: Boolean = true

	/**
	 * Only checked on the first creation of an editor that was opened with an ooi_id argument.
	 */
	protected open val recentlyViewedEnabled: Boolean = true

	/**
	 * Used as the dialog title only when deleting an existing OOI; the reset dialog for a new OOI
	 * has no title.
	 */
	@StringRes
	protected open val deleteTitleRes: Int = R.string.delete

	/**
	 * Message for the delete confirmation of an existing OOI.
	 */
	@StringRes
	protected open val deleteMessageRes: Int = R.string.alert_delete_text

	/**
	 * Message for the confirmation shown when a new OOI with pending changes is discarded.
	 */
	@StringRes
	protected open val resetMessageRes: Int = R.string.alert_reset_generic

	/**
	 * Shown as a short toast by onSaved.
	 */
	@StringRes
	protected open val saveMessageRes: Int = R.string.alert_save_text

	// ViewModel
	protected lateinit var viewModel: EditOoiViewModel<T, V>

	/**
	 * Debounced watchers keyed by their EditText; registering a second watcher for the same field
	 * replaces the first. Entries are only connected to views by attachListeners. The map is
	 * created in onCreate and cleared in onDestroyView.
	 */
	private lateinit var textWatchers: MutableMap<EditText, DebouncedTextWatcher>
	/**
	 * Same scheme as textWatchers, for check-change listeners on switches and checkboxes.
	 */
	private lateinit var compoundButtonListeners: MutableMap<CompoundButton, CompoundButton.OnCheckedChangeListener>

	protected lateinit var formatter: FormatterFactory

	// Content
	private var loadingStateView: LoadingStateView? = null
	private var toolbar: Toolbar? = null
	private var contentContainer: ViewGroup? = null
	/**
	 * Stays invisible until setLoadingState receives an idle state; its coordinator behavior is
	 * set by setBottomBehavior.
	 */
	private var buttonLayoutBottom: ViewGroup? = null

	// Static map module
	protected var mapBoxFragment: MapBoxFragment? = null
		private set
	/**
	 * Disabled by applyPermissions when the UPDATE permission is missing.
	 */
	private var staticMapButtonEdit: Button? = null

	// Basic edit values
	private var titleEdit: EditText? = null
	/**
	 * Same view id as titleEdit, held as a plain View to toggle its visibility and layout margins.
	 */
	private var titleView: View? = null

	// Button bar
	private var deleteButton: Button? = null
	/**
	 * Saves and closes; its enabled state is recomputed on every data change and may then be
	 * overridden by applyPermissions.
	 */
	protected var leftButton: Button? = null
		private set
	/**
	 * Saves and then opens the preview.
	 */
	protected var rightButton: Button? = null
		private set

	// Images module
	private var imagesFragment: EditImagesFragment? = null

	/**
	 * Inflated into custom_content_container, after the shell's views are set up.
	 */
	@get:LayoutRes
	protected abstract val contentLayoutRes: Int

	@CallSuper
	override fun onCreate(savedInstanceState: Bundle?) {
		// The null check on savedInstanceState below keeps a restored fragment, for example after
		// rotation, from adding the item to the recently viewed basket again.
		super.onCreate(savedInstanceState)

		val arguments = arguments
		// A missing ooi_id means the editor is creating a new OOI; setupDeleteButton makes the
		// same check.
		val id = arguments?.getString("ooi_id")

		// Handle "recently viewed" state
		if (id != null && savedInstanceState == null) {
			if (recentlyViewedEnabled) {
				// Started with async(null), so no result or failure is handled here.
				RepositoryManager.instance(context).baskets.updateItems(
					BasketsRepository.BasketId.RECENTLY_VIEWED.localId,
					BasketsRepository.Utils.BasketOp.ADD,
					id
				).async(null)
			}
		}

		// Get view model
		viewModel = createViewModel()
		// Receives the possibly null id and the full arguments bundle.
		viewModel.initialize(id, arguments)

		// Created before onCreateView, where subclasses register their listeners.
		textWatchers = HashMap()
		compoundButtonListeners = HashMap()

		// Setup formatter.
		formatter = FormatterFactory.fromContext(requireContext())
	}

	// Create the VM here
	@UiThread
	protected abstract fun createViewModel(): EditOoiViewModel<T, V>

	@CallSuper
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		val holder = LayoutHolder.inflate(R.layout.fragment_edit_ooi_module, inflater, container)

		// Setup toolbar
		toolbar = holder.findView(R.id.toolbar)
		bindToolbar(toolbar)
		toolbar?.setNavigationOnClickListener {
			// With pending changes the discard dialog handles the outcome; otherwise the editor
			// closes right away.
			if (!showDiscardDialogIfDirty()) {
				onCancel()
			}
		}

		// Setup map
		if (staticMapEnabled && isFragmentSafe(this)) {
			mapBoxFragment = MapBoxFragment.newInstance(false)
			mapBoxFragment?.let {
				// The tagged replace puts exactly one map fragment in the container.
				childFragmentManager.beginTransaction()
					.replace(R.id.static_map_fragment_container, it, FRAGMENT_TAG_MAP_BOX)
					.commit()
			}

			staticMapButtonEdit = holder.findView(R.id.static_map_button_edit)
			staticMapButtonEdit?.text =
				requireContext().getString(getEditLabelRes())
			staticMapButtonEdit?.setOnClickListener {
				// Pushes text still waiting in a debounce window into the view model, so the save
				// does not miss the last keystrokes. Every saveAndNavigate call in this class is
				// preceded by this step.
				flushTextWatchers()
				viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY)
			}
		} else {
			// Without a map, the whole static map section, including its edit button, is removed
			// from the layout.
			holder.findView<View>(R.id.static_map_layout)?.visibility = View.GONE
		}

		// Setup content module
		loadingStateView = holder.findView(R.id.loading_state)
		contentContainer = holder.findView(R.id.content_container)
		// The content and the button bar stay hidden until onDetailedChanged moves the loading
		// state to IDLE.
		contentContainer?.visibility = View.INVISIBLE
		buttonLayoutBottom = holder.findView(R.id.button_layout_bottom)
		buttonLayoutBottom?.visibility = View.INVISIBLE

		// Setup all fields from basic information
		titleEdit = holder.findEditText(R.id.edit_title)
		titleEdit?.also {
			// Appends a 250-character limit and keeps any filters already set on the field.
			it.filters += InputFilter.LengthFilter(250)
		}
		titleView = holder.findView(R.id.edit_title)

		// Must run after titleEdit and titleView are looked up, since it reads both.
		setupTitleEdit()

		// Setup delete button.
		deleteButton = holder.findView(R.id.button_delete)
		setupDeleteButton()

		// Setup left button.
		leftButton = holder.findView(R.id.button_left)
		leftButton?.setOnClickListener {
			flushTextWatchers()
			viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
		}

		// Setup right button.
		rightButton = holder.findView(R.id.button_right)
		rightButton?.setOnClickListener {
			flushTextWatchers()
			viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.PREVIEW)
		}

		// When the community feature is off, the images container is hidden.
		if (!resources.getBoolean(R.bool.community__enabled)) {
			holder.findView<View>(R.id.edit_images_fragment_container)?.visibility = View.GONE
		}

		// Inflate the content view
		inflater.inflate(
			contentLayoutRes,
			holder.findView(R.id.custom_content_container)
		)

		// Setup images module.
		imagesFragment = childFragmentManager.findFragmentByTag(FRAGMENT_TAG_EDIT_IMAGES) as? EditImagesFragment
		if (isFragmentSafe(this) && imagesFragment == null && holder.findView<View?>(R.id.edit_images_fragment_container) != null) {
			imagesFragment = EditImagesFragment.create(
				getString(R.string.media)
			)
			imagesFragment?.let {
				childFragmentManager.beginTransaction()
					.replace(R.id.edit_images_fragment_container, it, FRAGMENT_TAG_EDIT_IMAGES)
					.commit()
			}
		}

		markInsetsApplied(holder.findView(R.id.custom_content_container))

		return holder.view
	}

	/**
	 * Three cases. An existing OOI asks for delete confirmation with a title. A new OOI with
	 * pending changes asks for reset confirmation without a title. A new OOI with no changes
	 * closes at once through onDiscarded. A positive answer is handled in onButtonClick, which
	 * calls deleteOoi.
	 */
	protected fun setupDeleteButton() {
		val isExisting = arguments?.getString("ooi_id") != null

		deleteButton?.setOnClickListener {
			// Confirm if necessary
			if (isExisting || viewModel.hasPendingChanges()) {
				val builder = AlertDialogFragment.builder()
					.setMessage(getString(if (isExisting) deleteMessageRes else resetMessageRes))
					.setPositiveButton(getString(R.string.yes))
					.setNegativeButton(getString(R.string.no))
				if (isExisting) {
					builder.setTitle(getString(deleteTitleRes))
				}
				showDialog(builder.create(), FRAGMENT_TAG_DELETE_DIALOG)
			} else {
				// A new OOI: Just close the editor
				onDiscarded()
			}
		}

		if (isExisting) {
			// For an existing OOI the button is shown only when deleteEnabled is true.
			deleteButton?.visibility = if (deleteEnabled) View.VISIBLE else View.GONE
		} else { // Add mode.
			deleteButton?.visibility = View.VISIBLE
			deleteButton?.setText(R.string.discard)
		}
	}

	protected fun setupTitleEdit() {
		if (!titleEditable) {
			(titleView?.layoutParams as? ViewGroup.MarginLayoutParams)?.also {
				it.topMargin = 0
				titleView?.layoutParams = it
			}
			titleView?.visibility = View.GONE
		} else {
			titleView?.visibility = View.VISIBLE
			addTextWatcher(
				titleEdit,
				object : DebouncedTextWatcher() {
					// Runs after the debounce delay, or earlier if flushTextWatchers is called,
					// and writes the whole current text into the builder's title.
					override fun onDebouncedTextChanged(text: Editable) {
						viewModel.update {
							title(text.toString())
						}
					}
				})
		}
	}

	override fun onDestroyView() {
		// Listeners are detached before the maps are cleared, because clearing first would leave
		// them attached to the old views with no record of them.
		detachListeners()
		textWatchers.clear()
		compoundButtonListeners.clear()
		super.onDestroyView()
	}

	protected fun setBottomBehavior(delayBottomHide: Boolean) {
		// Does nothing when the button bar is not a direct child of a CoordinatorLayout.
		val layoutParams = buttonLayoutBottom?.layoutParams as? CoordinatorLayout.LayoutParams ?: return
		// Passing false removes any behavior set earlier.
		layoutParams.behavior = if (delayBottomHide) TranslateBottomBehavior() else null
	}

	protected fun setLoadingState(loadingState: LoadingState) {
		loadingStateView?.state = loadingState
		when (loadingState) {
			LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> {
				contentContainer?.visibility = View.VISIBLE
				buttonLayoutBottom?.visibility = View.VISIBLE
			}
			LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> {
				contentContainer?.visibility = View.INVISIBLE
				buttonLayoutBottom?.visibility = View.INVISIBLE
			}
			LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE -> {
				contentContainer?.visibility = View.INVISIBLE
				buttonLayoutBottom?.visibility = View.INVISIBLE
				loadingStateView?.setMessage(context?.getString(R.string.action_try_reload))
				// In the error state, tapping reload discards the changes in the view model, which
				// starts a fresh load.
				loadingStateView?.setOnReloadClickListener { viewModel.discardChanges() }
			}
			else -> { }
		}
	}

	@CallSuper
	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)

		// Keeps the content hidden until the first data arrives.
		setLoadingState(LoadingState.BUSY)

		// Set data and setup fields.
		viewModel.data.observe(safeViewLifecycleOwner) { detailed -> onDetailedChanged(detailed) }
		viewModel.getNavigationLiveData().observe(safeViewLifecycleOwner) {
			it?.let(::onNavigationEvent)
		}
	}

	private fun onDetailedChanged(detailed: T?) {
		// Detaching first keeps the text and check changes made while binding from being sent back
		// to the view model as user edits; attachListeners at the end restores them.
		detachListeners()

		if (detailed != null) {
			setLoadingState(LoadingState.IDLE)

			toolbar?.title = detailed
				.title
				.takeIf { !it.isNullOrBlank() } ?: title

			// Skips a field that has focus, so text the user is typing is not replaced by the
			// echoed value.
			TextViewUtils.setTextIfUnfocused(titleEdit, detailed.title)

			mapBoxFragment?.also { mapBoxFragment ->
				mapBoxFragment.whenMapReady { mapInteraction ->
					onMapReady(detailed, mapInteraction)
				}
			}

			// Fill detailed images
			imagesFragment?.setImages(detailed.images)

			// Disable save button if there is nothing to save.
			leftButton?.isEnabled = viewModel.hasPendingChanges() || viewModel.isSaveable()
		} else {
			// A null value with unsaved edits leaves the current state unchanged; only a clean
			// editor switches to the error view.
			if (!viewModel.isDirty()) {
				setLoadingState(LoadingState.ERRONEOUS)
			}
		}

		// Called for null too, so subclasses must handle a missing object; listeners are still
		// detached at this point.
		bindDetailed(detailed)

		// Permissions are applied only when the dms feature is on and the content is not owned by
		// the current user. An owned item keeps the save-button state computed above.
		if (detailed != null
			&& resources.getBoolean(R.bool.dms__enabled)
			&& !RepositoryManager.instance(requireContext()).utils().isOwnedContent(detailed)
		) {
			// A missing meta or permission set counts as an empty set, which disables delete, save
			// and map editing.
			applyPermissions(detailed.meta?.permissions ?: emptySet())
		}

		attachListeners()
	}

	private fun onMapReady(
		detailed: T,
		mapInteraction: MapInteraction
	) {
		// Works on a copy with snippet IDs excluded, so the map's current settings object is not
		// modified.
		val newDataSettings = mapInteraction.dataSettings.copy()
			.excludeSnippetIds()

		if (MapOverlayFactory.createDetailedOverlays(
				requireContext(), detailed
			) != null) {
			// The detailed item is put into the settings only when overlays can be created for it.
			mapInteraction.applyDataSettings(newDataSettings.putDetailed(detailed))
		}
		mapInteraction.applyDataSettings(newDataSettings)

		mapInteraction.focusDetailed(detailed, false)
	}

	protected open fun onNavigationEvent(navigationEvent: EditOoiViewModel.NavigationEvent) {
		// The keyboard is hidden before any navigation, including events that are only logged.
		hideKeyboard()
		when (navigationEvent) {
			EditOoiViewModel.NavigationEvent.CLOSE_SAVED -> onSaved()
			EditOoiViewModel.NavigationEvent.CLOSE_DELETED -> onDeleted()
			EditOoiViewModel.NavigationEvent.PREVIEW -> onPreview()
			EditOoiViewModel.NavigationEvent.EDIT_GEOMETRY -> openGeometryEditor()
			else -> DebugLog.logDebug(
				javaClass.name,
				"Skip navigation event: $navigationEvent"
			)
		}
	}

	/**
	 * Only records the watcher; it starts receiving changes at the next attachListeners, which
	 * runs at the end of each data change. A null EditText is ignored.
	 */
	protected fun addTextWatcher(
		text: EditText?,
		delayedTextWatcher: DebouncedTextWatcher
	) {
		text?.let {
			textWatchers[it] = delayedTextWatcher
		}
	}

	/**
	 * Only records the listener, like addTextWatcher; a null button is ignored.
	 */
	protected fun addCompoundButtonListener(
		button: CompoundButton?,
		listener: CompoundButton.OnCheckedChangeListener
	) {
		button?.let {
			compoundButtonListeners[it] = listener
		}
	}

	/**
	 * Delete requires DELETE; saving and editing the map both require UPDATE.
	 */
	protected open fun applyPermissions(permissions: Set<Permission>) {
		deleteButton?.isEnabled = permissions.contains(Permission.DELETE)
		leftButton?.isEnabled = permissions.contains(Permission.UPDATE)
		staticMapButtonEdit?.isEnabled = permissions.contains(Permission.UPDATE)
	}

	protected open fun onSaved() {
		Toast.makeText(context, saveMessageRes, Toast.LENGTH_SHORT).show()
		close()
	}

	protected open fun onCancel() {
		close()
	}

	protected open fun onDiscarded() {
		close()
	}

	protected open fun onDeleted() {
		close()
	}

	protected open fun onPreview() {
		// Does nothing until the view model has data.
		val detailed = viewModel.data.value ?: return

		hideKeyboard()

		// Add the OOI fragment
		hostCallbacks.startActivityWithElements(
			OoiDetailFragment.newInstance(detailed, OoiDetailFragment.ViewMode.PREVIEW),
			null
		)
	}

	// FragmentCallback

	override fun onAttached(fragment: BaseFragment) {
		// Pending transactions must not run once the fragment is no longer safe for transactions.
		if (!isFragmentSafe(this)) {
			return
		}

		// Makes child fragments that have been committed, such as the map or images fragment,
		// available right away.
		childFragmentManager.executePendingTransactions()
	}

	// Back press

	public override fun onBackPressed(): Boolean {
		// Child handling in the base class gets the first chance.
		if (super.onBackPressed()) {
			return true
		}

		// Back when dirty: Show a question dialog
		if (showDiscardDialogIfDirty()) {
			return true
		}

		// Normal back handling
		onCancel()
		// Back is always consumed; closing goes through onCancel.
		return true
	}

	/**
	 * Returns true when a dialog was shown. In that dialog, yes saves and closes, no discards, and
	 * the neutral cancel button only dismisses it.
	 */
	private fun showDiscardDialogIfDirty(): Boolean {
		if (viewModel.hasPendingChanges()) {
			val discardDialog = AlertDialogFragment.builder()
				.setMessage(context?.getString(R.string.alert_discard_changes))
				.setPositiveButton(getString(R.string.yes))
				.setNeutralButton(getString(R.string.cancel))
				.setNegativeButton(getString(R.string.no))
				.create()
			showDialog(discardDialog, FRAGMENT_TAG_DISCARD_DIALOG)
			return true
		}
		return false
	}

	// OnButtonClickListener

	override fun onButtonClick(fragment: AlertDialogFragment, button: Int) {
		// Clicks are routed by the tag the dialog was shown with; several of these tags are set in
		// this class.
		if (fragment.tag == FRAGMENT_TAG_DELETE_DIALOG) {
			fragment.dismiss()
			if (button == DialogInterface.BUTTON_POSITIVE) {
				viewModel.deleteOoi()
			}
		}
		if (fragment.tag == FRAGMENT_TAG_DISCARD_DIALOG) {
			fragment.dismiss()
			when (button) {
				DialogInterface.BUTTON_POSITIVE -> {
					flushTextWatchers()
					viewModel.saveAndNavigate(EditOoiViewModel.NavigationEvent.CLOSE_SAVED)
				}
				DialogInterface.BUTTON_NEGATIVE -> {
					onDiscarded()
				}
			}
		}
		if (fragment.tag == FRAGMENT_TAG_IMAGE_THUMBNAIL_DIALOG) {
			if (button == DialogInterface.BUTTON_POSITIVE) {
				// The image ID comes from the tags set in onImageAction; the dialog stays open if
				// the ID, the data or the image is missing.
				val id = fragment.tags?.firstOrNull() ?: return
				val detailed = viewModel.data.value ?: return
				val image = detailed.images?.firstOrNull { it.id == id } ?: return
				// The image is published and marked as primary in the same update.
				val newImage = image.newBuilder()
					.meta(image.meta.orNewBuilder()
						.workflow(Meta.WorkflowState.PUBLISHED)
						.build())
					.addRelation(ImageSnippet.Relation.IS_PRIMARY)
					.build()
				viewModel.addImage(newImage)
			}
			fragment.dismiss()
		}
	}

	// EditImagesFragmentCallback

	override fun onLocationPicked(fragment: EditImagesFragment, uri: Uri, location: Location?) {
		// Waits for one user emission, then fetches the image for the URI. A null fetch result is
		// ignored.
		val userData = UserViewModel3.forFragment(this)
		userData.observeOnce(safeViewLifecycleOwner) { user ->
			// Only handle images which were loaded without any error
			viewModel.fetchImageByUri(
				uri.toString()
			) { image ->
				if (image == null) {
					return@fetchImageByUri
				}
				// The picked location becomes the image point. A fresh Meta replaces the image's
				// own meta, with author and source taken from the user, or null when no user is
				// signed in.
				val newImage = image
					.newBuilder()
					.point(location?.toApiLocation())
					.meta(Meta.builder()
						.author(user?.meta?.author)
						.source(user?.meta?.source)
						.build())
					.addRelation(ImageSnippet.Relation.IS_GALLERY)
					.build()
				this@OoiEditModule.viewModel.addImage(newImage)
			}
		}
	}

	override fun onImagesPicked(fragment: EditImagesFragment, images: List<Image>) {
		// Each picked image is added as it is, one call per image.
		for (image in images) {
			viewModel.addImage(image)
		}
	}

	override fun onImageAction(fragment: EditImagesFragment, imageId: String, action: ImageAction) {
		// Every action needs both the current data and an image with the matching ID; otherwise it
		// is ignored.
		val detailed = viewModel.data.value ?: return
		val image = detailed.images?.firstOrNull { it.id == imageId } ?: return

		when (action) {
			ImageAction.VIEW -> {
				val images = detailed.images ?: return
				// Opens the full list, starting at the tapped image's index.
				val imageFullscreenFragment = ImageFullscreenFragment.newInstance(
					images,
					images.indexOf(image),
					true,
					true
				)
				hostCallbacks.startActivityWithElements(
					imageFullscreenFragment,
					imagesFragment?.getSharedElements()
				)
			}
			ImageAction.SET_PRIMARY -> {
				// Ask to publish the image, if it is not published but the detailed is published
				val needsPublishingConfirmation =
					image.meta?.workflow != Meta.WorkflowState.PUBLISHED
						&& viewModel.data.value?.meta?.workflow == Meta.WorkflowState.PUBLISHED
				if (needsPublishingConfirmation) {
					val okAlert = AlertDialogFragment.builder()
						.setTitle(getString(R.string.publish_image_thumbnail_title))
						.setMessage(getString(R.string.publish_image_thumbnail_text))
						.setPositiveButton(getString(R.string.ok))
						.setTags(listOf(imageId))
						.setNegativeButton(getString(R.string.cancel))
						.create()
					showDialog(okAlert, FRAGMENT_TAG_IMAGE_THUMBNAIL_DIALOG)
				} else {
					val newImage = image.newBuilder()
						.addRelation(ImageSnippet.Relation.IS_PRIMARY)
						.build()
					viewModel.addImage(newImage)
				}
			}
			ImageAction.REMOVE -> {
				viewModel.replaceImage(image)
			}
			ImageAction.EDIT -> {
				// The editor runs as a submodule; its result comes back through saveImage.
				val imageEditFragment = EditImageFragment.newInstance(image, false, true)
				showSubmodule(imageEditFragment)
			}
		}
	}

	override fun onSeeAllClicked(fragment: EditImagesFragment) {
		// Not used.
	}

	// ImageSaveListener

	override fun saveImage(imageId: String?, image: Image?) {
		// A null ID is ignored.
		if (imageId == null) {
			return
		}
		// A null image means no edited version; the stored image with this ID is passed to
		// replaceImage.
		if (image == null) {
			val detailed = viewModel.data.value ?: return
			val originalImage = detailed.images?.firstOrNull { it.id == imageId } ?: return
			viewModel.replaceImage(originalImage)
		} else {
			viewModel.addImage(image)
		}
	}

	// Implementation

	private fun detachListeners() {
		// Pending debounced callbacks are cancelled, so stale text cannot reach the view model
		// after the rebind.
		cancelTextWatchers()
		for ((editText, delayedTextWatcher) in textWatchers) {
			editText.removeTextChangedListener(delayedTextWatcher)
		}
		// Only the button is needed here; the listener stays in the map for reattachment.
		for ((compoundButton) in compoundButtonListeners) {
			compoundButton.setOnCheckedChangeListener(null)
		}
	}

	private fun attachListeners() {
		// Cancels the callbacks queued while binding changed field text, in case a watcher was
		// still attached.
		cancelTextWatchers()
		for ((editText, delayedTextWatcher) in textWatchers) {
			editText.addTextChangedListener(delayedTextWatcher)
		}
		for ((compoundButton, onCheckedChangeListener) in compoundButtonListeners) {
			compoundButton.setOnCheckedChangeListener(onCheckedChangeListener)
		}
	}

	private fun cancelTextWatchers() {
		for (textWatcher in textWatchers.values) {
			textWatcher.cancel()
		}
	}

	/**
	 * Runs every pending debounced callback immediately, so the view model holds the latest field
	 * text.
	 */
	protected fun flushTextWatchers() {
		for (textWatcher in textWatchers.values) {
			textWatcher.flush()
		}
	}

	/**
	 * Display a submodule.
	 */
	protected fun showSubmodule(fragment: BaseFragment) {
		// Ignored when the fragment is not safe for transactions.
		if (!isFragmentSafe(this)) {
			return
		}

		hideKeyboard()

		// Added to the back stack under the submodule tag.
		childFragmentManager.beginTransaction()
			.replace(R.id.fragment_container_sub_module, fragment, FRAGMENT_TAG_SUB_MODULE)
			.addToBackStack(FRAGMENT_TAG_SUB_MODULE)
			.commit()
	}

	/**
	 * Maps checked to PUBLISHED and unchecked to NEW, after waiting for one user emission.
	 * Example: the user checks the switch and errorMessage returns a text; the switch goes back to
	 * unchecked and the text is shown. With no error, the workflow state is written to the meta.
	 * With no signed-in user, the switch is reverted and the community dialog opens.
	 */
	protected fun createPublishSwitchListener(errorMessage: (() -> String?)? = null) = object : CompoundButton.OnCheckedChangeListener {
		override fun onCheckedChanged(
			buttonView: CompoundButton?,
			isChecked: Boolean
		) {
			val state =
				if (isChecked) Meta.WorkflowState.PUBLISHED else Meta.WorkflowState.NEW
			UserViewModel3.forFragment(this@OoiEditModule)
				.observeOnce(safeViewLifecycleOwner) { user ->
					if (user != null) {
						val errorMessage = errorMessage?.invoke()
						if (errorMessage != null) {
							// Reset the switch and show the error
							buttonView?.setOnCheckedChangeListener(null)
							buttonView?.isChecked = !isChecked
							buttonView?.setOnCheckedChangeListener(this)
							Toast.makeText(
								requireContext(),
								errorMessage,
								Toast.LENGTH_LONG
							).show()
						} else {
							viewModel.update { detailed ->
								meta(detailed.meta.orNewBuilder().workflow(state).build())
							}
						}
					} else {
						// Reset the switch
						buttonView?.setOnCheckedChangeListener(null)
						buttonView?.isChecked = !isChecked
						buttonView?.setOnCheckedChangeListener(this)
						// Ask the user to log in
						NavigationHelper.showCommunityDialog(
							this@OoiEditModule, tag = FRAGMENT_TAG_LOGIN_DIALOG
						)
					}
				}
		}
	}

	@StringRes
	protected open fun getEditLabelRes(): Int {
		return R.string.edit_btn
	}

	/**
	 * Receives every data change, including null, while the field listeners are detached.
	 */
	protected abstract fun bindDetailed(detailed: T?)

	/**
	 * Open the OOI geometry editor.
	 */
	protected abstract fun openGeometryEditor()

	/**
	 * Tags identify the child fragments and route dialog clicks in onButtonClick.
	 */
	companion object {

		private const val FRAGMENT_TAG_SUB_MODULE = "submodule_fragment"
		private const val FRAGMENT_TAG_MAP_BOX = "map_box_fragment"
		private const val FRAGMENT_TAG_EDIT_IMAGES = "edit_images_fragment"
		private const val FRAGMENT_TAG_DELETE_DIALOG = "delete_dialog"
		private const val FRAGMENT_TAG_DISCARD_DIALOG = "discard_dialog"
		private const val FRAGMENT_TAG_LOGIN_DIALOG = "login_dialog"
		private const val FRAGMENT_TAG_IMAGE_THUMBNAIL_DIALOG = "publish_image_thumbnail_dialog"
	}
}
