/*
 * Lets the user edit the profile whose id matches UserProfileRepository's default local id. The
 * form is filled from the user that ProfileViewModel publishes, and every edit goes back through
 * viewModel.update or updateUser. Text fields send changes through debounced watchers kept in
 * textWatchers. Button fields open child pickers or dialogs, and their results come back through
 * the listener interfaces the class implements, told apart by the fragment tag each dialog was
 * shown with. While bindUser fills a field, setTextSafely detaches that field's watcher, so
 * rebinding does not write the same values back, and leaving the screen is blocked until both
 * names are non-blank.
 */
package com.zendelix.showcase.modules

import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.search.SuggestQuery
import com.zendelix.sdk.api.sync.UserProfileRepository
import com.zendelix.sdk.objects.category.Category
import com.zendelix.sdk.objects.category.CategoryTree
import com.zendelix.sdk.objects.ooi.Address
import com.zendelix.sdk.objects.ooi.Contact
import com.zendelix.sdk.objects.ooi.Gender
import com.zendelix.sdk.objects.ooi.OutdoorQualification
import com.zendelix.sdk.objects.ooi.RelatedRegion
import com.zendelix.sdk.objects.ooi.Texts
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet
import com.zendelix.sdk.objects.ooi.verbose.Image
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.User
import com.zendelix.sdk.objects.platformdata.PlatformDataObject
import com.zendelix.sdk.objects.search.CoordinateSuggestion
import com.zendelix.sdk.objects.search.LocationSuggestion
import com.zendelix.sdk.objects.search.OoiSuggestion
import com.zendelix.sdk.objects.search.Suggestion
import com.zendelix.sdk.utils.CollectionUtils
import com.zendelix.sdk.utils.UriBuilder
import com.zendelix.showcase.livedata.CategoryTreeLiveData
import com.zendelix.showcase.viewmodel.ProfileViewModel
import com.zendelix.showcase.community.userprofile.ProfileViewBinder
import com.zendelix.showcase.community.userprofile.selection.QualificationFavoritesFragment
import com.zendelix.showcase.community.userprofile.selection.RegionFavoritesFragment
import com.zendelix.showcase.community.userprofile.selection.WebAndSocialFragment
import com.zendelix.showcase.community.userprofile.views.UserProfileEditPrimaryImageView
import com.zendelix.showcase.content.categories.CategoryPickerFragment
import com.zendelix.showcase.content.details.MediaPickerFragment
import com.zendelix.showcase.content.image.ImageFullscreenFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.dialog.AlertDialogFragment
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.framework.extensions.UserUtils
import com.zendelix.showcase.framework.extensions.getChildViews
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.views.LoadingStateView
import java.util.ArrayList
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Objects

/**
 * Acts as the listener for every picker and dialog it opens, so each result callback below reads
 * the current user from viewModel rather than holding its own copy.
 */
class EditUserProfileFragment : ModuleFragment(),
    View.OnClickListener,
    RegionFavoritesFragment.RegionSelectionListener,
    QualificationFavoritesFragment.QualificationSelectionListener,
    WebAndSocialFragment.OnFieldChangedListener,
    CategoryPickerFragment.OnSelectionListener,
    MediaPickerFragment.MediaPickerListener,
    AlertDialogFragment.OnButtonClickListener,
    DatePickerFragment.OnDateChangedListener,
    RegionPickerFragment.OnSuggestionListener,
    ImageSaveListener {
    /**
     * Created in onCreate; it is the only source of the user shown here and the only place edits
     * are written.
     */
    internal lateinit var viewModel: ProfileViewModel
    private lateinit var dateFormatter: DateFormatter
    /**
     * Built once from the context in onCreate; dateFormatter is derived from it and used both to
     * show the birthday and to seed the date picker.
     */
    private lateinit var formatter: FormatterFactory

    private var loadingStateView: LoadingStateView? = null
    private var inputContentContainer: ViewGroup? = null
    /**
     * Children of content_container that implement ProfileViewBinder; filterIsInstance drops the
     * rest, and each one is rebound on every user emission.
     */
    private var profileSections: List<ProfileViewBinder>? = null

    private var firstNameField: EditText? = null
    private var lastNameField: EditText? = null
    private var phoneField: EditText? = null
    private var streetField: EditText? = null
    private var houseNumberField: EditText? = null
    private var zipField: EditText? = null
    private var cityField: EditText? = null
    private var countryButton: SelectionButton? = null
    private var genderButton: SelectionButton? = null
    private var birthdayButton: SelectionButton? = null
    private var homebaseButton: SelectionButton? = null

    private var aboutMeField: EditText? = null
    private var webAndSocialButton: SelectionButton? = null
    private var favoriteActivitiesButton: SelectionButton? = null
    private var favoritePlacesButton: SelectionButton? = null
    private var qualificationsButton: SelectionButton? = null

    /**
     * Keyed by the EditText instance itself, so setTextSafely can find the watcher to detach; it
     * is recreated in onCreateView, so it only refers to the current view hierarchy.
     */
    private var textWatchers: MutableMap<EditText, DebouncedTextWatcher>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance always writes the "user_id" key, even with a null value, so fragments built
        // through it pass this check; any other construction without the key fails here.
        if (arguments?.containsKey("user_id") != true) {
            throw RuntimeException("Cant be started without id argument")
        }

        // ViewModelProvider(this) scopes the view model to this fragment, so it is not shared with
        // the child pickers.
        viewModel = ViewModelProvider(this).get(ProfileViewModel::class.java)

        formatter = FormatterFactory.fromContext(requireContext())
        dateFormatter = formatter.createDateFormatter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_user_profile_module, inflater, container)
        // A fresh map for each view hierarchy; the watchers registered below capture viewModel,
        // not the old views.
        textWatchers = LinkedHashMap()

        bindToolbar(layoutHolder.findView(R.id.toolbar))

        loadingStateView = layoutHolder.findView(R.id.loading_state)

        val profileContainerView: ViewGroup = layoutHolder.findView(R.id.content_container)
        profileSections = profileContainerView.getChildViews().filterIsInstance<ProfileViewBinder>()

        inputContentContainer = layoutHolder.findView(R.id.input_content_container)
        // The form stays hidden until onUserLoaded receives a non-null user, so empty fields are
        // never shown as if they were the profile.
        inputContentContainer?.visibility = View.GONE

        if (!resources.getBoolean(R.bool.in_app_purchases__enabled)) {
            val addressInfo = layoutHolder.findView<TextView>(R.id.address_info)
            addressInfo?.visibility = View.GONE
        }

        val userProfileEditPrimaryImageView = layoutHolder.findView<UserProfileEditPrimaryImageView>(R.id.user_primary_image)
        // Hands this fragment to the image view as its listener; onClick tells background from
        // profile by the tapped view's tag.
        userProfileEditPrimaryImageView.setListeners(this)

        // Shows the image whose id came in as "image_id" before the user has loaded.
        arguments?.getString("image_id")?.let {
            userProfileEditPrimaryImageView.loadImage(OAGlide.with(this), it, null)
        }

        firstNameField = layoutHolder.findEditText(R.id.first_name)
        // Clearing the first name stores null rather than an empty string; hasRequiredNames still
        // blocks leaving with the field blank.
        textWatchers?.put(firstNameField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                if (editable.isEmpty()) {
                    viewModel.update { firstName(null) }
                } else {
                    viewModel.update { firstName(editable.toString()) }
                }
            }
        })

        lastNameField = layoutHolder.findEditText(R.id.last_name)
        textWatchers?.put(lastNameField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                if (editable.isEmpty()) {
                    viewModel.update { lastName(null) }
                } else {
                    viewModel.update { lastName(editable.toString()) }
                }
            }
        })

        phoneField = layoutHolder.findEditText(R.id.phone)
        // Unlike the name fields, the phone writes the text as is, so clearing it stores an empty
        // string; the existing contact is copied through newBuilder, so its other fields are kept.
        textWatchers?.put(phoneField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update {
                    contact((it.contact?.newBuilder() ?: Contact.builder()).phone(editable.toString()).build())
                }
            }
        })
        // Address fields copy the current address, change one value and wrap it into a copy of the
        // current contact, so editing the street keeps house number, zip, town and country; the
        // next three fields follow the same pattern.
        streetField = layoutHolder.findEditText(R.id.street)
        textWatchers?.put(streetField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update {
                    val address = (it.contact?.address?.newBuilder() ?: Address.builder())
                        .street(editable.toString()).build()
                    contact((it.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                }
            }
        })
        houseNumberField = layoutHolder.findEditText(R.id.nr)
        textWatchers?.put(houseNumberField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update {
                    val address = (it.contact?.address?.newBuilder() ?: Address.builder())
                        .housenumber(editable.toString()).build()
                    contact((it.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                }
            }
        })
        zipField = layoutHolder.findEditText(R.id.zip)
        textWatchers?.put(zipField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update {
                    val address = (it.contact?.address?.newBuilder() ?: Address.builder())
                        .zipcode(editable.toString()).build()
                    contact((it.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                }
            }
        })
        cityField = layoutHolder.findEditText(R.id.city)
        textWatchers?.put(cityField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update {
                    val address = (it.contact?.address?.newBuilder() ?: Address.builder())
                        .town(editable.toString()).build()
                    contact((it.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                }
            }
        })
        // Country, gender and birthday get their click listeners in bindUser, because their
        // handlers need the loaded user.
        countryButton = layoutHolder.findView(R.id.country)
        genderButton = layoutHolder.findView(R.id.gender)
        birthdayButton = layoutHolder.findView(R.id.date_of_birth)
        homebaseButton = layoutHolder.findView(R.id.homebase)
        homebaseButton?.setOnClickListener { onHomebaseClick(it) }
        qualificationsButton = layoutHolder.findView(R.id.qualifications)
        qualificationsButton?.setOnClickListener { onQualificationsClick(it) }

        webAndSocialButton = layoutHolder.findView(R.id.web_and_social)
        webAndSocialButton?.setOnClickListener { onWebAndSocialClick(it) }

        // Found with findView, unlike the other text fields; the EditText type comes from the
        // field declaration.
        aboutMeField = layoutHolder.findView(R.id.about_me)
        textWatchers?.put(aboutMeField!!, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update {
                    texts((it.texts?.newBuilder() ?: Texts.builder()).aboutMe(editable.toString()).build())
                }
            }
        })

        favoriteActivitiesButton = layoutHolder.findView(R.id.favorite_activities)
        favoriteActivitiesButton?.setOnClickListener { onFavoriteActivitiesClick(it) }

        favoritePlacesButton = layoutHolder.findView(R.id.favorite_places)
        favoritePlacesButton?.setOnClickListener { onFavoritePlacesClick(it) }

        // Marks insets as applied on the root view before handing it to the framework.
        return layoutHolder.view.apply {
            markInsetsApplied(this)
        }
    }

    private fun onHomebaseClick(view: View) {
        // The suggest query only asks for REGION suggestions; the chosen region comes back through
        // onOoiSuggestionSelected, which pops this picker off the back stack.
        val regionPickerFragment =
            RegionPickerFragment.newInstance(SuggestQuery.builder().type(Suggestion.Type.REGION).build(),
                getString(R.string.region_search_placeholder),
                true
            )

        // Every child picker is shown only when isFragmentSafe(this) holds, and goes on the back
        // stack so back returns to the form.
        if (isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, regionPickerFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun onQualificationsClick(view: View) {
        // Hides the keyboard first, unlike the other pickers.
        hideKeyboard()

        if (isFragmentSafe(this)) {
            // Preselects the ids of the current qualifications; while no user has loaded, the set
            // is empty.
            val userProfile = viewModel.getUser().value
            val qualificationFavoritesFragment =
                QualificationFavoritesFragment.newInstance(CollectionUtils.asIdSet(userProfile?.outdoorQualifications
                    .orEmpty()))
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, qualificationFavoritesFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun onWebAndSocialClick(view: View) {
        // Nothing opens until a user has loaded, because the fragment is built from that user.
        val user = viewModel.getUser().value ?: return

        if (isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, WebAndSocialFragment.createForUser(user))
                .addToBackStack(null)
                .commit()
        }
    }

    private fun onFavoriteActivitiesClick(view: View) {
        // The picker is built before the safety check, with the current favoredSports ids
        // preselected; the selection returns through onTreesSelected.
        val categoryPickerFragment =
            CategoryPickerFragment.builder().setTreeSource(CategoryTreeLiveData.TreeType.FAVORED_SPORTS)
                .setModuleTitle(getString(R.string.favoriteActivities))
                .setPreselected(CollectionUtils.asIdSet(viewModel.getUser().value?.favoredSports.orEmpty()))
                .build()

        if (isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, categoryPickerFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun onFavoritePlacesClick(view: View) {
        if (isFragmentSafe(this)) {
            val userProfile = viewModel.getUser().value
            // Passes the stored region ids as a list; the new choice returns through
            // onRegionsChanged.
            val regionFavoritesFragment =
                RegionFavoritesFragment.newInstance(CollectionUtils.asIdList(userProfile?.regions.orEmpty()))
            childFragmentManager.beginTransaction()
                .replace(R.id.fragment_container_sub_module, regionFavoritesFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Taps on the header images come here; nothing happens while no user has loaded.
     */
    override fun onClick(view: View) {
        val user = viewModel.getUser().value ?: return

        // The user clicked either the background or the profile image
        val imageRelation = if (view.tag == 871) {
            ImageSnippet.Relation.IS_BACKGROUND
        } else {
            ImageSnippet.Relation.IS_PROFILE
        }

        // If we have an image:
        //   if it's a profile image show a profile image dialog
        //   if it's a background image show a background image dialog
        if (imageRelation == ImageSnippet.Relation.IS_BACKGROUND && UserUtils.getBackgroundImage(user) != null
            || imageRelation == ImageSnippet.Relation.IS_PROFILE && UserUtils.getProfileImage(user) != null) {
            // onButtonClick uses this tag to tell which image the options apply to.
            val fragmentTag: String = if (imageRelation == ImageSnippet.Relation.IS_PROFILE) {
                "dialog_change_profile_image"
            } else {
                "dialog_change_background_image"
            }

            // The order of these four items is the contract with onButtonClick: position 0 views,
            // 1 changes, 2 edits and 3 removes the image.
            val items = listOf(getString(R.string.view),
                getString(if (imageRelation == ImageSnippet.Relation.IS_PROFILE)
                    R.string.profile_changeProfileImage
                else
                    R.string.profile_changeBgImage),
                getString(R.string.edit_image),
                getString(R.string.remove_image))

            showDialog(
                AlertDialogFragment.builder()
                    .title(getString(R.string.image))
                    .neutralButton(getString(R.string.cancel))
                    .items(items)
                    .cancelableOnTouchOutside(true)
                    .autoDismissOnSingleChoice(true)
                    .build(),
                fragmentTag
            )
        } else {
            launchImagePicker(imageRelation)
        }
    }

    private fun launchImagePicker(relation: ImageSnippet.Relation) {
        // The relation travels only in this tag; onImagesChosen reads fragment.tag back, and any
        // tag other than the profile one is treated as background.
        val fragmentTag: String = if (relation == ImageSnippet.Relation.IS_PROFILE) {
            "image_picker_profile_image"
        } else {
            "image_picker_background_image"
        }
        showDialog(MediaPickerFragment.newInstance(), fragmentTag)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Shows the busy state before observing, so the first emission replaces it with IDLE or
        // ERRONEOUS.
        loadingStateView?.setState(LoadingStateView.LoadingState.BUSY)
        // Observes through lifecycleOwner, so onUserLoaded runs for each emission, including the
        // ones that follow each viewModel.update.
        viewModel.getUser().observe(lifecycleOwner) { this.onUserLoaded(it) }
    }

    /**
     * A null user switches to the error state with a reload action that calls viewModel.refresh; a
     * non-null user shows the form and binds it.
     */
    private fun onUserLoaded(user: User?) {
        if (user != null) {
            loadingStateView?.setState(LoadingStateView.LoadingState.IDLE)
            inputContentContainer?.visibility = View.VISIBLE
            bindUser(user)
        } else {
            loadingStateView?.setState(LoadingStateView.LoadingState.ERRONEOUS)
            loadingStateView?.setMessage(getString(R.string.action_try_reload))
            loadingStateView?.setOnReloadClickListener { onReloadClick(it) }
        }
    }

    private fun onReloadClick(view: View) {
        viewModel.refresh()
    }

    private fun bindUser(user: User) {
        // Any user other than the default local profile throws, so this screen can never write to
        // someone else's profile.
        if (user.id != UserProfileRepository.userProfileDefaultLocalId()) {
            throw RuntimeException("Cannot edit foreign user profile")
        }

        val glideRequests = OAGlide.with(this)
        // Each section is rebound with the same request object and formatter on every emission.
        profileSections?.forEach {
            it.bind(getOax(), glideRequests, formatter, user)
        }

        // Each text field goes through setTextSafely, so filling it does not echo an update back
        // into the view model.
        setTextSafely(firstNameField, user.firstName)
        setTextSafely(lastNameField, user.lastName)

        setTextSafely(phoneField, user.contact?.phone)
        setTextSafely(streetField, user.contact?.address?.street)
        setTextSafely(houseNumberField, user.contact?.address?.housenumber)
        setTextSafely(zipField, user.contact?.address?.zipcode)
        setTextSafely(cityField, user.contact?.address?.town)

        countryButton?.setSubText(user.contact?.address?.country)
        // Listeners are set again on each bind, replacing the previous ones.
        countryButton?.setOnClickListener { onCountryClick(it) }

        genderButton?.setSubText(genderLabel(user.gender))
        // The lambda captures the user of this bind; because it is replaced on each emission, the
        // dialog preselects from the latest user.
        genderButton?.setOnClickListener { onGenderClick(user, it) }

        // 131092: numeric date with year
        birthdayButton?.setSubText(dateFormatter.parseDateDefault(user.birthday).formatDateTime(131092))
        birthdayButton?.setOnClickListener { onBirthdayClick(user, it) }

        homebaseButton?.setSubText(user.primaryRegion?.title)

        setTextSafely(aboutMeField, user.texts?.aboutMe)

        // joinTokens maps each item to its title and joins with ", ", so qualifications titled "A"
        // and "B" show as "A, B".
        qualificationsButton?.setSubText(UriBuilder.joinTokens(", ", user.outdoorQualifications) { qualificationTitle(it) })

        webAndSocialButton?.let {
            // Only link types that buildFieldValues returns as keys are listed, using their
            // string-resource labels.
            val userFields = WebAndSocialFragment.buildFieldValues(user)
            it.setSubText(UriBuilder.joinTokens(", ", userFields.keys) { linkType -> linkLabel(linkType) })
        }

        favoriteActivitiesButton?.setSubText(UriBuilder.joinTokens(", ", user.favoredSports) { categoryTitle(it) })

        // Stored regions hold ids, so their snippets load asynchronously and onRegionsLoaded fills
        // the favorite places subtext when they arrive.
        getOax().contents()
            .loadRegionSnippets(CollectionUtils.asIdList(user.regions))
            .async { onRegionsLoaded(it) }
    }


    private fun onCountryClick(view: View) {
        // Country codes are loaded again on every tap; the dialog opens only after the async
        // result arrives.
        getOax().platformData()
            .loadCountryCodes()
            .async { onCountryCodesLoaded(it) }
    }

    private fun onCountryCodesLoaded(countries: List<PlatformDataObject>?) {
        // A null result from the load shows no dialog.
        if (countries == null) {
            return
        }

        // Titles and ids are added at the same positions, so onButtonClick can take the id at the
        // chosen item's index.
        val items = ArrayList<String?>()
        val tags = ArrayList<String>()
        for (country in countries) {
            items.add(country.title)
            tags.add(country.id)
        }

        showDialog(
            AlertDialogFragment.builder()
                .title(getString(R.string.register_country))
                .neutralButton(getString(R.string.cancel))
                .items(items)
                .tags(tags)
                .cancelableOnTouchOutside(true)
                .autoDismissOnSingleChoice(true)
                .build(),
            "dialog_change_country"
        )
    }

    private fun onGenderClick(user: User, view: View) {
        val items = ArrayList<String>()
        // Stays 0 when the user's gender matches no value, so the first gender is preselected;
        // indices follow Gender.values(), which onButtonClick maps back.
        var selected = 0

        for (i in Gender.values().indices) {
            val gender = Gender.values()[i]
            items.add(genderLabel(gender))

            if (user.gender == gender) {
                selected = i
            }
        }

        showDialog(
            AlertDialogFragment.builder()
                .title(getString(R.string.gender))
                .neutralButton(getString(R.string.cancel))
                .singleChoiceItems(items, selected)
                .cancelable(true)
                .cancelableOnTouchOutside(true)
                .autoDismissOnSingleChoice(true)
                .build(),
            "dialog_change_gender"
        )
    }

    private fun onBirthdayClick(user: User, view: View) {
        val now = Calendar.getInstance()
        // With no stored birthday the picker starts at today.
        val date: Long = if (user.birthday != null) {
            dateFormatter.parseDateDefault(user.birthday).millis
        } else {
            now.timeInMillis
        }

        // The current time is the maximum, so no future birthday can be picked; the result returns
        // through onDateSelected.
        val fragment = DatePickerFragment.newInstanceWithMaxDate(date, now.timeInMillis)
        showDialog(fragment, DatePickerFragment::class.java.name)
    }

    private fun qualificationTitle(input: OutdoorQualification): String = input.title

    private fun linkLabel(input: WebAndSocialFragment.SocialLinkType): String = getString(input.titleResId)

    private fun categoryTitle(input: Category): String = input.title

    private fun regionTitle(input: RegionSnippet): String = input.title

    private fun onRegionsLoaded(regions: List<RegionSnippet>) {
        favoritePlacesButton?.setSubText(UriBuilder.joinTokens(", ", regions) { regionTitle(it) })
    }

    private fun setTextSafely(view: EditText?, text: String?) {
        // A null field is skipped, so binding works before or without every view.
        view ?: return

        // Detach the watcher so that setting the text doesn't trigger an update
        view.removeTextChangedListener(textWatchers?.get(view))
        TextViewUtils.setTextIfUnfocused(view, text)
        // The same watcher instance is attached again, so later typing still updates the view
        // model.
        view.addTextChangedListener(textWatchers?.get(view))
    }

    /**
     * UNSPECIFIED and any other value share the undefined label.
     */
    private fun genderLabel(input: Gender): String {
        return when (input) {
            Gender.MALE -> getString(R.string.gender_male)
            Gender.FEMALE -> getString(R.string.gender_female)
            Gender.UNSPECIFIED -> getString(R.string.gender_undefined)
            else -> getString(R.string.gender_undefined)
        }
    }

    /**
     * Handles every AlertDialogFragment shown here, dispatching on its tag; fragment.dismiss() at
     * the end runs only when no early return was taken.
     */
    override fun onButtonClick(fragment: AlertDialogFragment, which: Int) {
        val user = viewModel.getUser().value ?: return

        if (Objects.equals(fragment.tag, "dialog_change_profile_image")
            || Objects.equals(fragment.tag, "dialog_change_background_image")) {
            val relation: ImageSnippet.Relation = if (Objects.equals(fragment.tag, "dialog_change_profile_image")) {
                ImageSnippet.Relation.IS_PROFILE
            } else {
                ImageSnippet.Relation.IS_BACKGROUND
            }

            // The image is looked up again from the current user, so the action applies to
            // whatever image the user has now.
            val image: Image? = if (relation == ImageSnippet.Relation.IS_PROFILE) {
                UserUtils.getProfileImage(user)
            } else {
                UserUtils.getBackgroundImage(user)
            }

            if (image == null) {
                return
            }

            if (!isFragmentSafe(this)) {
                return
            }

            // Items: [view image, change image, edit image, remove image]
            when (which) {
                // Opens a one-image list in full screen, starting at index 0.
                0 -> getHostCallbacks().showFragment(
                    ImageFullscreenFragment.newInstance(CollectionUtils.wrap(image), 0, true, true),
                    null
                )
                1 -> launchImagePicker(relation)
                // The editor goes into the child container on the back stack; saved or removed
                // results come back through saveImage.
                2 -> {
                    childFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container_sub_module, EditImageFragment.newInstance(image, false, true))
                        .addToBackStack(null)
                        .commit()
                }
                3 -> viewModel.removeImage(image)
            }
        } else if (Objects.equals(fragment.tag, "dialog_change_country")) {
            // Only non-negative values are treated as list positions; for example, which = 2 reads
            // tags[2] as the code and items[2] as the title.
            if (which > -1) {
                val countryCodes = fragment.tags ?: return
                val countryTitles = fragment.items ?: return
                val countryCode = countryCodes.getOrNull(which) ?: return
                val countryTitle = countryTitles.getOrNull(which) ?: return

                // Stores the title as country and the id under "countryCode" on the address,
                // keeping the other address and contact fields.
                viewModel.update {
                    val address = (it.contact?.address?.newBuilder() ?: Address.builder())
                        .country(countryTitle)
                        .set("countryCode", countryCode)
                        .build()
                    contact((it.contact?.newBuilder() ?: Contact.builder()).address(address).build())
                }
            }
        } else if (Objects.equals(fragment.tag, "dialog_change_gender")) {
            // A which of -2 is skipped; gender() is only called for an index inside
            // Gender.values().
            if (which != -2) {
                viewModel.update {
                    Gender.values().getOrNull(which)?.let { selectedGender -> gender(selectedGender) }
                }
            }
        }
        fragment.dismiss()
    }

    /**
     * Replaces the whole qualification list with the selection.
     */
    override fun onQualificationsSelected(qualifications: List<OutdoorQualification>) {
        viewModel.update { outdoorQualifications(qualifications) }
    }

    override fun onTreesSelected(selectedCategories: List<CategoryTree>) {
        viewModel.update { favoredSports(selectedCategories) }
    }

    /**
     * Pops the region picker first, then stores only the suggestion's id and title as the primary
     * region.
     */
    override fun onOoiSuggestionSelected(fragment: RegionPickerFragment, regionSuggestion: OoiSuggestion) {
        if (!isFragmentSafe(this)) {
            return
        }

        childFragmentManager.popBackStackImmediate()
        viewModel.update {
            primaryRegion(RelatedRegion.builder().id(regionSuggestion.id).title(regionSuggestion.title).build())
        }
    }

    override fun onDateSelected(fragment: DatePickerFragment, millis: Long) {
        viewModel.update {
            // The picked millis are turned back into the formatter's date string before storing.
            birthday(dateFormatter.dateFromMillis(millis).formatDate())
        }
    }

    override fun onFieldChanged(key: WebAndSocialFragment.SocialLinkType, text: String) {
        when(key) {
            // The website goes into the contact's homepage; each other link type is written by its
            // own updater through updateUser, and unmatched types are ignored.
            WebAndSocialFragment.SocialLinkType.WEBSITE -> viewModel.update {
                contact((it.contact?.newBuilder() ?: Contact.builder()).homepage(text).build())
            }
            WebAndSocialFragment.SocialLinkType.GOOGLE -> viewModel.updateUser(GoogleProfileUpdater(text))
            WebAndSocialFragment.SocialLinkType.FACEBOOK -> viewModel.updateUser(FacebookProfileUpdater(text))
            WebAndSocialFragment.SocialLinkType.TWITTER -> viewModel.updateUser(TwitterProfileUpdater(text))
            WebAndSocialFragment.SocialLinkType.INSTAGRAM -> viewModel.updateUser(InstagramProfileUpdater(text))
            WebAndSocialFragment.SocialLinkType.YOUTUBE -> viewModel.updateUser(YoutubeWebProfileUpdate(text))
            WebAndSocialFragment.SocialLinkType.XING -> viewModel.updateUser(XingWebProfileUpdate(text))
            WebAndSocialFragment.SocialLinkType.LINKED_IN -> viewModel.updateUser(LinkedInWebProfileUpdate(text))
            else -> {
            }
        }
    }

    override fun onRegionsChanged(fragment: RegionFavoritesFragment, regions: List<OoiDetailed>) {
        val userProfile = viewModel.getUser().value
        val originals = CollectionUtils.asIdSet(userProfile?.regions.orEmpty())
        // The subtext shows the new titles at once, whether or not anything is written.
        favoritePlacesButton?.setSubText(UriBuilder.joinTokens(", ", regions) { it.title })

        // Only update if the selection differs from the stored regions
        val changes = CollectionUtils.asIdSet(regions)
        // Compares id sets, so order is ignored: stored {a, b} and a new list [b, a] write
        // nothing.
        if (changes != originals) {
            viewModel.update {
                // Stores only the id and title of each region.
                this.regions(regions.map { region ->
                    RelatedRegion.builder().id(region.id).title(region.title).build()
                })
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // Returning true consumes back while a name is missing, so the screen stays open.
        return if (hasRequiredNames()) {
            super.onBackPressed()
        } else true
    }

    override fun close() {
        // Close is likewise ignored until both names are present.
        if (hasRequiredNames()) {
            super.close()
        }
    }

    /**
     * The last name is checked first: with both blank, focus moves to the last name and only its
     * toast shows; returns true only when both hold text.
     */
    private fun hasRequiredNames(): Boolean {
        if (lastNameField?.text.isNullOrBlank()) {
            lastNameField?.requestFocus()
            Toast.makeText(context, R.string.userprofile_edit_lastNameRequired, Toast.LENGTH_SHORT).show()
        } else if (firstNameField?.text.isNullOrBlank()) {
            firstNameField?.requestFocus()
            Toast.makeText(context, R.string.userprofile_edit_firstNameRequired, Toast.LENGTH_SHORT).show()
        } else {
            return true
        }

        return false
    }

    override fun onUriChosen(fragment: MediaPickerFragment, uri: Uri, location: Location?): Boolean {
        // The user is read once at call time; the image is loaded from the URI string and, when
        // both exist, handed on as a one-item list with the same picker, so its tag still gives
        // the relation.
        val user = viewModel.getUser().value
        viewModel.loadImage(uri.toString()) { image ->
            if (image != null && user != null) {
                onImagesChosen(fragment, listOf(image))
            }
        }
        return true
    }

    /**
     * Nulls are dropped and only the first remaining image is used; a null or empty list does
     * nothing.
     */
    override fun onImagesChosen(fragment: MediaPickerFragment, chosenImages: List<Image?>?) {
        val images = chosenImages?.filterNotNull() ?: return
        if (images.isEmpty()) {
            return
        }

        val fragmentTag = fragment.tag
        // Only the profile picker tag gives IS_PROFILE; any other tag, including null, gives
        // IS_BACKGROUND.
        val imageRelation: ImageSnippet.Relation = if (fragmentTag == "image_picker_profile_image") {
            ImageSnippet.Relation.IS_PROFILE
        } else {
            ImageSnippet.Relation.IS_BACKGROUND
        }

        // Make sure to update the relation
        val image = images[0].newBuilder().addRelation(imageRelation).build()

        // The view model receives a copy built through newBuilder with the relation added.
        viewModel.addImage(image)
    }

    override fun saveImage(imageId: String?, image: Image?) {
        val user = viewModel.getUser().value ?: return

        if (imageId == null) {
            return
        }

        // A null image means removal: the user's image with the same id is removed, and if none
        // matches nothing happens.
        if (image == null) {
            // Remove image
            val existingImage = user.images?.find { it.id == imageId }
            if (existingImage != null) {
                viewModel.removeImage(existingImage)
            }
            return
        }

        viewModel.addImage(image)
    }

    override fun onCoordinateSuggestionSelected(fragment: RegionPickerFragment, coordinateSuggestion: CoordinateSuggestion) {
    }

    override fun onLocationSuggestionSelected(fragment: RegionPickerFragment, locationSuggestion: LocationSuggestion) {
    }

    companion object {

        /**
         * Creates a new instance of [EditUserProfileFragment] for the given user
         */
        @JvmStatic
        fun newInstance(moduleTitle: String?, user: User): EditUserProfileFragment {
            // Passes the profile image id, if any, so onCreateView can show it before the user has
            // loaded.
            val profileImage = UserUtils.getProfileImage(user)
            return newInstance(moduleTitle, user.id, profileImage?.id)
        }

        @JvmStatic
        fun newInstance(moduleTitle: String?, userId: String?, imageId: String?): EditUserProfileFragment {
            val arguments = Bundle()
            // The title is stored under "module_title"; "image_id" is only written when an id is
            // given.
            arguments.putString("module_title", moduleTitle)
            arguments.putString("user_id", userId)

            imageId?.let {
                arguments.putString("image_id", it)
            }

            return EditUserProfileFragment().apply {
                setArguments(arguments)
            }
        }
    }
}
