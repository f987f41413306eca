/*
 * Provides the screen for creating or editing a social group: text fields, a cover image,
 * visibility controls and pickers for activities, places and members. Every user edit becomes a
 * `viewModel.update` call on the group builder, and `bindDetailed` writes the current group back
 * into the views. Each picker opens in the child container `fragment_container_sub_module` and
 * reports back through a listener interface or a fragment result, and those callbacks turn the
 * selection into builder updates. Visibility is a pair of radio buttons plus a switch, which
 * together map to `PUBLIC`, `PRIVATE` or `HIDDEN`. The user profile observed from
 * `onActivityCreated` reveals the input form, and a URI-picked image cannot be attached until that
 * profile has arrived.
 */
package com.zendelix.showcase.modules

import android.content.res.ColorStateList
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zendelix.erzgebirge.R
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.OAImage
import com.zendelix.sdk.api.sync.RepositoryManager
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.ooi.GroupState
import com.zendelix.sdk.objects.ooi.Meta
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.SocialGroupParticipant
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Region
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.SocialGroupViewModel
import com.zendelix.showcase.buddybeacon.picker.UserPickerFragment
import com.zendelix.showcase.community.userprofile.selection.RegionFavoritesFragment
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.content.details.MediaPickerFragment
import com.zendelix.showcase.content.image.ImageFullscreenFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.LayoutBuilder
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.extensions.OoiBuilderUtils
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.extensions.toApiLocation
import com.zendelix.showcase.framework.views.LoadingStateView

/**
 * Acts as the `Observer` of the view model's user profile and as the listener for the category,
 * region and media pickers, so all picker results come back through overrides in this class.
 */
class SocialGroupEditFragment :
    OoiEditModule<SocialGroup, SocialGroup.Builder>(),
    Observer<User?>,
    RegionFavoritesFragment.RegionSelectionListener,
    CategoryPickerFragment.OnSelectionListener,
    MediaPickerFragment.MediaPickerListener {

    private var imageView: ImageView? = null
    private var editImageButton: FloatingActionButton? = null
    private var titleEditText: EditText? = null
    private var descriptionEditText: EditText? = null
    private var visibilityContainer: LinearLayout? = null
    private var visibilitySwitch: SwitchCompat? = null
    private var publicRadioButton: RadioButton? = null
    private var favoriteActivitiesButton: SelectionButton? = null
    private var favoritePlacesButton: SelectionButton? = null
    private var groupMembersButton: SelectionButton? = null
    private var privateRadioButton: RadioButton? = null
    private var inputContentContainer: LinearLayout? = null
    private var loadingStateView: LoadingStateView? = null
    /**
     * Set only by `showUser` when a non-null profile arrives. `onUriChosen` refuses to handle a
     * picked image while this is null, because the new image's meta author and source are copied
     * from it.
     */
    private var user: User? = null

    /**
     * A single instance is shared by both radio buttons, so `bindRadioListeners` and
     * `unbindRadioListeners` attach and detach the same listener. The click is routed by the view
     * id.
     */
    private val clickListener = View.OnClickListener {
        onRadioClicked(it)
    }

    override val contentLayoutRes: Int
        get() = R.layout.layout_edit_social_group

    override fun createViewModel(): EditOoiViewModel<SocialGroup, SocialGroup.Builder> {
        return ViewModelProvider(this).get(SocialGroupViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The holder wraps the view built by the base class's `onCreateView`, and every view below
        // is looked up inside that layout.
        val holder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))
        bindToolbar(holder.findView(R.id.toolbar))
        imageView = holder.findView(R.id.social_group_image)
        editImageButton = holder.findView(R.id.edit_social_group_image_button)
        markInsetsApplied(holder.view)

        titleEditText = holder.findView(R.id.social_group_title_edit_text)
        descriptionEditText = holder.findView(R.id.social_group_description_edit_text)
        privateRadioButton = holder.findView(R.id.private_radio_button)
        publicRadioButton = holder.findView(R.id.public_radio_button)
        visibilityContainer = holder.findView(R.id.visibility_container)
        visibilitySwitch = holder.findView(R.id.visibility_switch)
        loadingStateView = holder.findView(R.id.loading_state)
        inputContentContainer = holder.findView(R.id.input_content_container)

        // Each debounced change produces one builder update, not one per keystroke, and the update
        // sets the title to the whole current text.
        addTextWatcher(
            titleEditText,
            object : DebouncedTextWatcher() {
                override fun onDebouncedTextChanged(s: Editable) {
                    viewModel.update { builder, _ ->
                        builder.title(s.toString())
                    }
                }
            })
        // The long text is set on a texts builder obtained from `OoiBuilderUtils.orNewBuilder`
        // with the group's current texts, and the built texts replace the group's texts.
        addTextWatcher(
            descriptionEditText,
            object : DebouncedTextWatcher() {
                override fun onDebouncedTextChanged(s: Editable) {
                    viewModel.update { builder, currentData ->
                        builder.texts(
                            OoiBuilderUtils.orNewBuilder(currentData.texts)
                                .longText(s.toString())
                                .build()
                        )
                    }
                }
            })

        // The switch is only shown for private groups, and it decides between a listed (`PRIVATE`)
        // and a hidden (`HIDDEN`) private group.
        visibilitySwitch?.setOnCheckedChangeListener { buttonView, isChecked ->
            onVisibilityCheckedChanged(buttonView, isChecked)
        }

        favoriteActivitiesButton = holder.findView(R.id.favorite_activities)
        favoriteActivitiesButton?.setOnClickListener { onFavoredActivitiesClick(it) }

        favoritePlacesButton = holder.findView(R.id.favorite_places)
        favoritePlacesButton?.setOnClickListener { onFavoredPlacesClick(it) }
        groupMembersButton = holder.findView(R.id.group_members)
        groupMembersButton?.setOnClickListener { onGroupMembersClick(it) }

        bindRadioListeners()

        return holder.view
    }

    /**
     * With the switch on, the state follows the radio selection: public gives `PUBLIC`, and
     * private or no selection gives `PRIVATE`. With the switch off the state is always `HIDDEN`,
     * whatever the radios show. For example, private selected with the switch turned off gives
     * `HIDDEN`.
     */
    private fun onVisibilityCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
        if (checked) {
            if (selectedVisibilityId() == R.id.public_radio_button) {
                viewModel.update { builder, _ ->
                    builder.groupState(GroupState.PUBLIC)
                }
            } else {
                viewModel.update { builder, _ ->
                    builder.groupState(GroupState.PRIVATE)
                }
            }
        } else {
            viewModel.update { builder, _ ->
                builder.groupState(GroupState.HIDDEN)
            }
        }
    }

    /**
     * The picker opens with the ids of the group's current activities preselected, and the chosen
     * trees come back through `onTreesSelected`. Adding the transaction to the back stack lets
     * back navigation return to this form, and nothing is committed when `isFragmentSafe` rejects
     * this fragment.
     */
    private fun onFavoredActivitiesClick(view: View) {
        val fragment = CategoryPickerFragment.builder()
            .setTreeSource(CategoryTreeLiveData.TreeType.FAVORED_SPORTS)
            .setModuleTitle(getString(R.string.socialGroup_activities))
            .setPreselected(CollectionUtils.asIdSet(CollectionUtils.safe(viewModel.data.value?.activities)))
            .build()
        if (isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The region picker gets the ids of the group's current regions, and its result arrives in
     * `onRegionsChanged`.
     */
    private fun onFavoredPlacesClick(view: View) {
        val fragment = RegionFavoritesFragment.newInstance(
            CollectionUtils.asIdList(CollectionUtils.safe(viewModel.data.value?.regions))
        )
        if (isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The ids of existing participants go to the user picker together with the "already invited"
     * string resource, and an empty list is used when there is no data or no participants. The
     * picked ids come back as a fragment result under the key registered in `onActivityCreated`.
     */
    private fun onGroupMembersClick(view: View) {
        val fragment = UserPickerFragment.newInstance(
            viewModel.data.value?.participants?.map { it.id } ?: emptyList(),
            R.string.socialgroups_already_invited_user
        )
        if (isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Returns without touching any view when there is no group or the fragment has no context.
     * Otherwise it rebinds the texts, image button, cover image, visibility controls and the
     * sub-texts of the three selection buttons from the given group.
     */
    override fun bindDetailed(socialGroup: SocialGroup?) {
        if (null == socialGroup) {
            return
        }

        val context = context ?: return

        socialGroup.title?.let {
            TextViewUtils.setTextIfUnfocused(titleEditText, it)
        }
        socialGroup.texts?.`long`?.let {
            TextViewUtils.setTextIfUnfocused(descriptionEditText, it)
        }

        setLoadingState(LoadingStateView.LoadingState.IDLE)

        editImageButton?.setImageResource(R.drawable.ic_camera)
        editImageButton?.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(context, R.color.oa_white)
        )
        editImageButton?.setOnClickListener { onEditImageClick(it) }

        // The image is only loaded when the group has a primary image with an id. The layout
        // helper then sets the view's height relative to the screen.
        socialGroup.primaryImage?.id?.let { imageId ->
            imageView?.let { imageView ->
                val image = OAImage.builder(imageId).build()
                OAGlide.with(this)
                    .load(image)
                    .placeholder(R.drawable.user_profile_background_default)
                    .into(imageView)
                LayoutBuilder.setImageHeightToScreen(imageView)
            }
        }

        // `PUBLIC` hides the switch container. `PRIVATE` and `HIDDEN` both select the private
        // radio and differ only in the switch position. When setting `isChecked` changes the
        // switch, its change listener runs and writes back the state that matches what is bound
        // here.
        when (socialGroup.groupState) {
            GroupState.PUBLIC -> {
                selectVisibility(R.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }
            GroupState.PRIVATE -> {
                selectVisibility(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = true
            }
            GroupState.HIDDEN -> {
                selectVisibility(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
                visibilitySwitch?.isChecked = false
            }
        }

        // Titles are joined with a comma and a space. For example, activities titled Hiking and
        // Climbing become "Hiking, Climbing".
        favoriteActivitiesButton?.setSubText(UriBuilder.joinTokens(
            ", ",
            socialGroup.activities,
        ) { it.title })
        favoritePlacesButton?.setSubText(UriBuilder.joinTokens(
            ", ",
            socialGroup.regions,
        ) { it.title })

        // The participant count picks the zero, one or many format string, and "{0}" in it is
        // replaced by the count. For example, 3 participants use `socialGroup_membersN` with "{0}"
        // replaced by "3".
        socialGroup.participants.size.run {
            val membersTextFormat = when (this) {
                0 -> context.getString(R.string.socialGroup_members0)
                1 -> context.getString(R.string.socialGroup_members1)
                else -> context.getString(R.string.socialGroup_membersN)
            }
            groupMembersButton?.setSubText(membersTextFormat.replace("{0}", this.toString()))
        }
    }

    private fun onEditImageClick(view: View) {
        showImageOptions()
    }

    private fun onRadioClicked(view: View) {
        onVisibilityChanged(view.id)
    }

    private fun openImagePicker() {
        showDialog(MediaPickerFragment.newInstance(), "image_picker")
    }

    /**
     * Without a primary image this goes straight to the media picker. With one, it shows four
     * options whose list positions `onButtonClick` handles by index, so the order of `items` must
     * match that `when`.
     */
    private fun showImageOptions() {
        val currentData = viewModel.data.value
        if (currentData?.primaryImage != null) {
            val items = listOf(
                getString(R.string.view),
                getString(R.string.profile_changeProfileImage),
                getString(R.string.edit_image),
                getString(R.string.remove_image)
            )
            val alert = AlertDialogFragment.builder()
                .setPositiveButton(getString(R.string.edit_image))
                .setNeutralButton(getString(R.string.cancel))
                .setItems(items)
                .setCancelable(true)
                .setAutoDismissOnSingleChoice(true)
                .build()
            showDialog(alert, "change_picture_dialog")
        } else {
            openImagePicker()
        }
    }

    /**
     * The user-picker result listener is registered on the parent fragment manager under the key
     * `user_picker_fragment_selected_user_ids`, tied to `lifecycleOwner`. Profile observation is
     * started here as well.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        parentFragmentManager.setFragmentResultListener(
            "user_picker_fragment_selected_user_ids",
            lifecycleOwner
        ) { requestKey, result ->
            onUserPickerResult(requestKey, result)
        }
        observeGroup()
    }

    /**
     * An empty selection does nothing. A group without an id, such as one not yet created, neither
     * sends invites nor changes the local participant list. Otherwise the invite goes to the
     * repository first, and then the ids are appended locally.
     */
    private fun onUserPickerResult(requestKey: String, result: Bundle) {
        val selectedUserIds =
            result.getStringArray("selected_user_ids") ?: arrayOf()
        if (selectedUserIds.isEmpty()) {
            return
        }

        val id = viewModel.data.value?.id ?: return
        RepositoryManager.instance(context).socialGroups.invite(
            id,
            selectedUserIds.toList()
        )
        // The selected ids are appended to the current participants, each wrapped in a participant
        // that carries nothing but its id.
        viewModel.update { builder, currentData ->
            builder.participants((currentData.participants ?: emptyList()) + selectedUserIds.map {
                SocialGroupParticipant.builder().id(it).build()
            })
        }
    }

    /**
     * The loading view stays `BUSY` until the profile observer delivers a value. The cast only
     * succeeds for a `SocialGroupViewModel`, which is what `createViewModel` returns.
     */
    private fun observeGroup() {
        loadingStateView?.state = LoadingStateView.LoadingState.BUSY
        (viewModel as? SocialGroupViewModel)?.getUserProfile()?.observe(lifecycleOwner, this)
    }

    override fun onChanged(user: User?) {
        showUser(user)
    }

    /**
     * A null profile puts the loading view into its error state with a reload action, and the
     * input content is not revealed. The reload action calls `discardChanges` on the view model.
     */
    fun showUser(user: User?) {
        if (null != user) {
            loadingStateView?.state = LoadingStateView.LoadingState.IDLE
            inputContentContainer?.visibility = View.VISIBLE
            this.user = user
        } else {
            loadingStateView?.state = LoadingStateView.LoadingState.ERRONEOUS
            loadingStateView?.setMessage(getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener { onReloadClick(it) }
        }
    }

    private fun onReloadClick(view: View) {
        viewModel.discardChanges()
    }

    /**
     * Handles only the "change_picture_dialog" dialog with a position above -1. Positions 0 to 3
     * mean view, change, edit and remove, in the order of `items` in `showImageOptions`. Any other
     * dialog or position goes to the base class.
     */
    override fun onButtonClick(dialog: AlertDialogFragment, position: Int) {
        if ("change_picture_dialog" == dialog.tag && position > -1) {
            try {
                when (position) {
                    0 -> {
                        // Opens the primary image in fullscreen as a one-element list, starting at
                        // index 0.
                        val imageFullscreenFragment = ImageFullscreenFragment.newInstance(
                            CollectionUtils.wrap(
                                Image
                                    .builder()
                                    .id(viewModel.data.value?.primaryImage?.id)
                                    .build()
                            ),
                            0,
                            true,
                            true
                        )
                        hostCallbacks.showFragment(imageFullscreenFragment, null)
                    }
                    1 -> openImagePicker()
                    2 -> {
                        viewModel.data.value?.let {
                            val image = Image
                                .builder()
                                .id(it.primaryImage.id)
                                .build()
                            val fragment = EditImageFragment.newInstance(image, false, true)
                            if (isFragmentSafe(this)) {
                                childFragmentManager.beginTransaction()
                                    .replace(R.id.fragment_container_sub_module, fragment)
                                    .addToBackStack(null)
                                    .commit()
                            }
                        }
                    }
                    // Builds an image holding only the primary image's id and asks the view model
                    // to remove it.
                    3 -> {
                        val image = Image
                            .builder()
                            .id(viewModel.data.value?.primaryImage?.id)
                            .build()
                        viewModel.removeImage(image)
                    }
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }

            dialog.dismiss()
        } else {
            super.onButtonClick(dialog, position)
        }
    }

    private fun bindRadioListeners() {
        publicRadioButton?.setOnClickListener(clickListener)
        privateRadioButton?.setOnClickListener(clickListener)
    }

    private fun unbindRadioListeners() {
        publicRadioButton?.setOnClickListener(null)
        privateRadioButton?.setOnClickListener(null)
    }

    /**
     * Sets both radios explicitly so exactly one is checked for a known id. Any other id leaves
     * both radios unchanged.
     */
    private fun selectVisibility(selectedId: Int) {
        // Listeners are detached so that checking the buttons here does not report a user click
        unbindRadioListeners()
        when (selectedId) {
            R.id.private_radio_button -> {
                publicRadioButton?.isChecked = false
                privateRadioButton?.isChecked = true
            }
            R.id.public_radio_button -> {
                publicRadioButton?.isChecked = true
                privateRadioButton?.isChecked = false
            }
        }
        bindRadioListeners()
    }

    /**
     * Returns the id of the checked radio, checking public first, or null when neither is checked.
     */
    private fun selectedVisibilityId(): Int? {
        if (publicRadioButton?.isChecked == true) {
            return publicRadioButton?.id
        }
        if (privateRadioButton?.isChecked == true) {
            return privateRadioButton?.id
        }
        return null
    }

    /**
     * A radio click writes the new state, re-syncs the radios and shows or hides the switch
     * container. Choosing private always writes `PRIVATE`, whatever position the switch currently
     * shows. A null or unknown id does nothing.
     */
    private fun onVisibilityChanged(selectedId: Int?) {
        when (selectedId) {
            R.id.public_radio_button -> {
                viewModel.update { builder, _ ->
                    builder.groupState(GroupState.PUBLIC)
                }
                selectVisibility(R.id.public_radio_button)
                visibilityContainer?.visibility = View.GONE
            }
            R.id.private_radio_button -> {
                viewModel.update { builder, _ ->
                    builder.groupState(GroupState.PRIVATE)
                }
                selectVisibility(R.id.private_radio_button)
                visibilityContainer?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A null selection is ignored. The selection is compared with the current regions as id sets,
     * so a change in order alone, such as {a, b} against {b, a}, causes no update. Only `Region`
     * entries are kept, each reduced to a `RelatedRegion` with its title and id.
     */
    override fun onRegionsChanged(fragment: RegionFavoritesFragment?, selectedRegions: List<OoiDetailed>?) {
        if (selectedRegions != null) {
            val selectedRegionIds = CollectionUtils.asIdSet(selectedRegions)
            val currentRegionsIds = CollectionUtils.asIdSet(viewModel.data.value?.regions)
            if (selectedRegionIds != currentRegionsIds) {
                viewModel.update { builder, _ ->
                    builder.regions(
                        selectedRegions
                            .filterIsInstance<Region>()
                            .map {
                                RelatedRegion.builder()
                                    .title(it.title)
                                    .id(it.id).build()
                            }
                    )
                }
            }

        }
    }

    /**
     * The whole selection replaces the group's activities rather than being merged with the
     * existing ones.
     */
    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        viewModel.update { builder, _ ->
            builder.activities(ArrayList<Category>(selectedCategories))
        }
    }

    /**
     * Returns false, leaving the URI unhandled, while no profile has been received. Otherwise
     * every existing image is removed, then the old primary image if it is found among the images,
     * and `true` is returned before the picked image has been fetched.
     */
    override fun onUriChosen(fragment: MediaPickerFragment, imageUri: Uri, location: Location?): Boolean {
        val user = this.user ?: return false

        // Existing images are dropped before the picked image is added as the new primary image
        viewModel.data.value?.let { socialGroup ->
            socialGroup.images?.let { images ->
                images.forEach {
                    viewModel.removeImage(it)
                }
            }
        }

        viewModel.data.value?.primaryImage?.let { oldPrimaryImage ->
            viewModel.data.value?.images?.let { allExistingImages ->
                (RepositoryManager.instance(context)
                    .utils()
                    .getObjectByIdIfContained(oldPrimaryImage, allExistingImages) as Image?)?.let { image ->
                    viewModel.removeImage(image)
                }
            }
        }

        // The image is fetched asynchronously from the URI string. A null result adds nothing.
        // Otherwise the image gets the pick location, meta built from the profile's author and
        // source, and the `IS_PRIMARY` relation.
        viewModel.fetchImageByUri(imageUri.toString()) { socialGroupImage ->
            socialGroupImage?.apply {
                val image = socialGroupImage.newBuilder()
                    .point(location?.toApiLocation())
                    .meta(
                        Meta.builder()
                            .author(user.meta?.author)
                            .source(user.meta?.source)
                            .build()
                    )
                    .addRelation(ImageSnippet.Relation.IS_PRIMARY)
                    .build()
                viewModel.addImage(image)
            }
        }

        return true
    }

    /**
     * A null list, or one with only null entries, changes nothing. Otherwise the existing images
     * are cleared the same way as in `onUriChosen`, and only the first chosen image is added as
     * the new primary image.
     */
    override fun onImagesChosen(fragment: MediaPickerFragment, chosenImages: List<Image?>?) {
        val images = chosenImages?.filterNotNull() ?: return
        if (images.isEmpty()) {
            return
        }

        viewModel.data.value?.let { socialGroup ->
            socialGroup.images?.let { existingImages ->
                existingImages.forEach {
                    viewModel.removeImage(it)
                }
            }
        }

        viewModel.data.value?.primaryImage?.let { oldPrimaryImage ->
            viewModel.data.value?.images?.let { allExistingImages ->
                (RepositoryManager.instance(context)
                    .utils()
                    .getObjectByIdIfContained(oldPrimaryImage, allExistingImages) as Image?)?.let { image ->
                    viewModel.removeImage(image)
                }
            }
        }

        val image = images[0].newBuilder()
            .addRelation(ImageSnippet.Relation.IS_PRIMARY)
            .build()
        viewModel.addImage(image)
    }

    /**
     * These overrides turn off the base class's static map and its title editing, and the geometry
     * editor is a no-op.
     */
    override val staticMapEnabled: Boolean get() {
        return false
    }

    override val titleEditable: Boolean get() {
        return false
    }

    override fun openGeometryEditor() {
    }

    companion object {

        /**
         * A null id sets up the "create" title and no `ooi_id` argument. Any id sets the
         * social-group title and stores the id under `ooi_id`.
         */
        @JvmStatic
        fun newInstance(groupId: String? = null): SocialGroupEditFragment {
            return SocialGroupEditFragment().apply {
                arguments = Bundle().apply {
                    putInt("module_title_id", when (groupId) {
                        null -> R.string.socialGroup_create
                        else -> R.string.socialgroup
                    })
                    groupId?.let { putString("ooi_id", it) }
                }
            }
        }
    }
}
