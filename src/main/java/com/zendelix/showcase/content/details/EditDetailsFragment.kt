/*
 * Holds the editable state for one item's ratings, best season, tag attributes and cross-country
 * winter info, and reports each change to a `Listener` as soon as it is made. `newInstance` packs
 * a tour's current values into the arguments. `onCreate` reads them back from saved state if there
 * is any, and from the arguments otherwise. `onCreateView` binds the views and watches the view
 * model to decide whether winter controls appear, and `onActivityCreated` loads tag groups and
 * builds one button per group. Pickers open as child fragments, and their results come back
 * through `onChildSelected`, `onDateSelected` and `onTimeSelected`, which keep the fields in step
 * with the views so `onSaveInstanceState` can write them under the same keys.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.os.Parcelable
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.RatingInfo
import com.zendelix.sdk.objects.ooi.Season
import com.zendelix.sdk.objects.ooi.SkiingTechnique
import com.zendelix.sdk.objects.ooi.TagGroup
import com.zendelix.sdk.objects.ooi.WinterInfo
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed
import com.zendelix.sdk.objects.ooi.verbose.Tour
import com.zendelix.sdk.objects.platformdata.ResolvableView
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.ModuleFragment
import com.zendelix.showcase.framework.SelectionFragment
import com.zendelix.showcase.framework.TreePickerFragment
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.framework.dialog.TimePickerFragment
import com.zendelix.showcase.framework.extensions.OoiBuilderUtils
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.framework.views.ClassificationView
import com.zendelix.showcase.framework.views.SeasonsView
import com.zendelix.showcase.viewmodel.CategoryViewModel as EditDetailsViewModel
import java.util.Calendar

/**
 * A fragment for editing the details of an [OoiDetailed], such as ratings, season,
 * attributes and winter info.
 */
class EditDetailsFragment : ModuleFragment(),
    DatePickerFragment.OnDateChangedListener,
    TimePickerFragment.TimeSetListener,
    SelectionFragment.SelectionListener {

    /**
     * Sent along with the new value in `onRatingChanged` so the receiver knows which of the four
     * classification views changed.
     */
    enum class RatingCategory {
        EXPERIENCE,
        LANDSCAPE,
        STAMINA,
        TECHNIQUE,
    }

    /**
     * Every callback fires right when the user edits a value, not when the screen closes.
     */
    interface Listener {

        fun onRatingChanged(ratingCategory: RatingCategory, value: Int)

        fun onSeasonChanged(season: Season)

        fun onAttributeChanged(treeItem: TreePickerFragment.TreeItem?, isSelected: Boolean)

        fun onWinterInfoChanged(info: WinterInfo)
    }

    companion object Factory {
        @JvmStatic
        fun newInstance(ooi: OoiDetailed): EditDetailsFragment {
            val arguments = Bundle()
            arguments.putInt(KEY_MODULE_TITLE_ID, R.string.details)
            arguments.putString(KEY_CATEGORY_ID, ooi.getCategory().id)

            if (OoiType.TOUR.equals(ooi.getType())) {
                val tour = ooi as? Tour
                // Attributes are stored by their `name`, and `attachTagButtons` later matches
                // these names against `tag.name` to preselect items.
                tour?.getRatingInfo()?.let { BundleUtils.put(arguments, KEY_RATING_INFO, it) }
                tour?.getProperties()?.let { properties ->
                    arguments.putStringArrayList(
                        KEY_SELECTED_ATTRIBUTES,
                        ArrayList(properties.map { it.name })
                    )
                }
                arguments.putParcelable(KEY_SEASON, SeasonParcelableWrapper(tour?.getSeason()))

                if (tour?.winterInfo != null) {
                    // Techniques are stored as enum names, and `onCreate` turns them back with
                    // `SkiingTechnique.valueOf`.
                    tour.winterInfo?.crossCountrySkiingTechniques?.let {
                        arguments.putStringArrayList(
                            KEY_WINTER_SKIING_TECHNIQUE,
                            ArrayList(it.map { technique -> technique.name })
                        )
                    }

                    tour.winterInfo?.lastGrooming?.let {
                        // The ISO 8601 grooming timestamp becomes epoch millis. When there is no
                        // timestamp the key is never written, so `getLong` later reads 0, and 0 is
                        // treated as "no grooming time" everywhere in this class.
                        arguments.putLong(
                            KEY_WINTER_LAST_GROOMING,
                            TimestampUtils.millisFromIso8601Timestamp(it)
                        )
                    }
                }
            }

            return EditDetailsFragment().apply { this.arguments = arguments }
        }

        /**
         * The fragment tag that lets `onChildSelected` tell the technique picker apart from
         * attribute pickers, which are tagged with their group title plus index.
         */
        private const val SUB_FRAGMENT_TAG_SKIING_TECHNIQUE_PICKER = "skiing_technique_picker"

        private const val KEY_MODULE_TITLE_ID = "module_title_id"
        private const val KEY_CATEGORY_ID = "category_id"
        private const val KEY_RATING_INFO = "rating_info"
        private const val KEY_SEASON = "season"
        private const val KEY_SELECTED_ATTRIBUTES = "selected_attributes"

        private const val KEY_WINTER_LAST_GROOMING = "last_grooming"
        private const val KEY_WINTER_SKIING_TECHNIQUE = "skiing_technique"
        /**
         * Holds the day picked in the date dialog while the time dialog is still open.
         */
        private const val KEY_TEMPORARY_LAST_GROOMING = "temporary_last_grooming"
    }

    @BaseFragment.FragmentDependency
    private var listener: Listener? = null

    /**
     * The bit flags are passed to `formatDateTime` for both places that show the grooming time, so
     * the two always render the same way.
     */
    private val dateFormatStyle = (1 shl 4) or (1 shl 2) or (1 shl 0)
    private lateinit var dateFormatter: DateFormatter

    private lateinit var viewModel: EditDetailsViewModel

    private var categoryId: String? = null
    private var ratingInfo: RatingInfo? = null
    private var season: Season? = null
    /**
     * The day from `onDateSelected`, kept until `onTimeSelected` merges the hour and minute into
     * it.
     */
    private var temporaryLastGrooming: Long? = null
    /**
     * Epoch millis of the last grooming; both null and 0 mean unset.
     */
    private var lastGrooming: Long? = null
    private var skiingTechniques: List<SkiingTechnique>? = null
    /**
     * Names of the selected tags. The list must be mutable because `onChildSelected` adds and
     * removes ids in place.
     */
    private var selectedAttributes: MutableList<String>? = null

    private var experienceView: ClassificationView? = null
    private var landscapeView: ClassificationView? = null
    private var staminaView: ClassificationView? = null
    private var techniqueView: ClassificationView? = null
    private var lastGroomingButton: SelectionButton? = null
    private var skiingTechniqueButton: SelectionButton? = null
    private var seasonsView: SeasonsView? = null

    private var attributeContainer: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(EditDetailsViewModel::class.java)
        dateFormatter = FormatterFactory.FACTORY.create(requireContext()).createDateFormatter()

        // Saved state comes first because `onSaveInstanceState` writes every key read here.
        // `getLong` returns 0 for a key that holds nothing, so a null `temporaryLastGrooming`
        // comes back as 0.
        if (savedInstanceState != null) {
            ratingInfo = BundleUtils.getRatingInfo(savedInstanceState, KEY_RATING_INFO)
            season =
                (savedInstanceState.getParcelable<Parcelable>(KEY_SEASON) as? SeasonParcelableWrapper)?.value()
            selectedAttributes = savedInstanceState.getStringArrayList(KEY_SELECTED_ATTRIBUTES)
            lastGrooming = savedInstanceState.getLong(KEY_WINTER_LAST_GROOMING)
            skiingTechniques =
                savedInstanceState.getStringArrayList(KEY_WINTER_SKIING_TECHNIQUE)
                    ?.map { SkiingTechnique.valueOf(it) }
                    ?.let { ArrayList(it) }
            categoryId = savedInstanceState.getString(KEY_CATEGORY_ID)
            temporaryLastGrooming = savedInstanceState.getLong(KEY_TEMPORARY_LAST_GROOMING)
        } else {
            // This is the first creation. Missing lists fall back to empty mutable lists, so later
            // add and remove calls have a list to change.
            ratingInfo = arguments?.let { BundleUtils.getRatingInfo(it, KEY_RATING_INFO) }
            season =
                (arguments?.getParcelable<SeasonParcelableWrapper>(KEY_SEASON) as? SeasonParcelableWrapper)?.value()
            selectedAttributes =
                arguments?.getStringArrayList(KEY_SELECTED_ATTRIBUTES)?.toMutableList()
                    ?: arrayListOf()
            // `getLong` yields 0 when the key was never written; the result is null only when
            // there are no arguments at all.
            lastGrooming = arguments?.getLong(KEY_WINTER_LAST_GROOMING)
            skiingTechniques =
                arguments?.getStringArrayList(KEY_WINTER_SKIING_TECHNIQUE)
                    ?.map { SkiingTechnique.valueOf(it) }
                    ?.toMutableList()
                    ?: arrayListOf()
            categoryId = arguments?.getString(KEY_CATEGORY_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = LayoutHolder.inflate(R.layout.fragment_edit_details_module, inflater, container)
        bindToolbar(view.findView(R.id.toolbar))

        experienceView = view.findView(R.id.edit_tour_experience)
        landscapeView = view.findView(R.id.edit_tour_landscape)
        staminaView = view.findView(R.id.edit_tour_stamina)
        techniqueView = view.findView(R.id.edit_tour_technique)

        skiingTechniqueButton = view.findView(R.id.btn_skiing_technique)
        lastGroomingButton = view.findView(R.id.btn_last_grooming)

        seasonsView = view.findView(R.id.edit_tour_best_season)

        attributeContainer = view.findView(R.id.edit_details_attribute_container)

        // `ratingInfo` is filled before the listeners are attached. Each `update*` method copies
        // it with `?.newBuilder()`, so a null value would stay null and every rating edit would be
        // dropped from saved state.
        if (ratingInfo == null) {
            ratingInfo = OoiBuilderUtils.orNewBuilder(ratingInfo).build()
        }
        // A missing rating shows as 0.
        experienceView?.classification = ratingInfo?.experience ?: 0
        landscapeView?.classification = ratingInfo?.landscape ?: 0
        staminaView?.classification = ratingInfo?.stamina ?: 0
        techniqueView?.classification = ratingInfo?.technique ?: 0

        experienceView?.setListener {
            updateExperience(it)
        }
        landscapeView?.setListener {
            updateLandscape(it)
        }
        staminaView?.setListener {
            updateStamina(it)
        }
        techniqueView?.setListener {
            updateTechnique(it)
        }

        // Winter info stays hidden until the category's views allow editing it
        val winterInfoLayout = view.findView<ViewGroup?>(R.id.layout_winter_info)
        winterInfoLayout?.visibility = View.GONE

        // The view-model query runs only when a category id exists and the `dms__enabled` flag is
        // true. Otherwise the winter layout stays gone.
        categoryId?.takeIf { resources.getBoolean(R.bool.dms__enabled) }?.let { catId ->
            viewModel.getResolvableViews(catId).observe(lifecycleOwner) { views ->
                updateWinterVisibility(winterInfoLayout, views)
            }
        }

        if (season == null) {
            season = OoiBuilderUtils.orNewBuilder(season).build()
        }
        // The field takes whatever `configure` returns, so it holds the view's version of the
        // season, which is null if `seasonsView` is missing.
        season =
            seasonsView?.configure(SeasonsView.Mode.TWO_STATE_TOGGLE, season)
        seasonsView?.setListener {
            onSeasonChanged(it)
        }

        // `LayoutHolder` wraps the inflated layout, and its `view` is the root returned to the
        // framework.
        val rootView = view.view
        markInsetsApplied(rootView)
        return rootView
    }

    /**
     * The listener hears about the change before the local copy is rebuilt, so `ratingInfo` always
     * matches what was last reported.
     */
    private fun updateExperience(experience: Int) {
        listener?.onRatingChanged(RatingCategory.EXPERIENCE, experience)
        ratingInfo = ratingInfo
            ?.newBuilder()
            ?.experience(experience)
            ?.build()
    }

    private fun updateLandscape(landscape: Int) {
        listener?.onRatingChanged(RatingCategory.LANDSCAPE, landscape)
        ratingInfo = ratingInfo
            ?.newBuilder()
            ?.landscape(landscape)
            ?.build()
    }

    private fun updateStamina(stamina: Int) {
        listener?.onRatingChanged(RatingCategory.STAMINA, stamina)
        ratingInfo = ratingInfo
            ?.newBuilder()
            ?.stamina(stamina)
            ?.build()
    }

    private fun updateTechnique(technique: Int) {
        listener?.onRatingChanged(RatingCategory.TECHNIQUE, technique)
        ratingInfo = ratingInfo
            ?.newBuilder()
            ?.technique(technique)
            ?.build()
    }

    /**
     * The two resolvable views are checked separately. Either one shows the shared layout, but
     * each reveals and wires only its own button.
     */
    private fun updateWinterVisibility(
        winterInfoLayout: ViewGroup?,
        resolvableViews: List<ResolvableView>
    ) {
        if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_TECHNIQUE_EDIT)) {
            winterInfoLayout?.visibility = View.VISIBLE

            skiingTechniqueButton?.visibility = View.VISIBLE
            // The sub text lists the labels of the current techniques, for example "classic,
            // skating" for both.
            skiingTechniqueButton?.setSubText(onAddNewClick()?.joinToString(", "))
            skiingTechniqueButton?.setOnClickListener {
                showTechniquePicker(it)
            }
        }
        if (resolvableViews.contains(ResolvableView.CROSS_COUNTRY_SKIING_LAST_GROOMING)) {
            winterInfoLayout?.visibility = View.VISIBLE

            lastGroomingButton?.visibility = View.VISIBLE
            // A grooming time of 0 or null clears the sub text. Any other value is formatted with
            // `dateFormatStyle`.
            lastGroomingButton?.setSubText(
                if ((lastGrooming
                        ?: 0) != 0L
                ) dateFormatter.dateFromMillis(lastGrooming!!).formatDateTime(
                    dateFormatStyle
                ) else null
            )
            lastGroomingButton?.setOnClickListener {
                showDatePicker(it)
            }
        }
    }

    /**
     * Both technique items start selected when they are in `skiingTechniques`. The picker replaces
     * the sub-module container under the technique tag and is added to the back stack, so Back
     * closes it.
     */
    private fun showTechniquePicker(it: View) {
        val classicItem =
            TreePickerFragment.TreeItem(
                resources.getString(R.string.classic),
                SkiingTechnique.CLASSIC.name,
                null,
                -1,
                emptyList()
            ).apply {
                isSelected = skiingTechniques?.contains(SkiingTechnique.CLASSIC) ?: false
            }
        val skatingItem =
            TreePickerFragment.TreeItem(
                resources.getString(R.string.skating),
                SkiingTechnique.SKATING.name,
                null,
                -1,
                emptyList()
            ).apply {
                isSelected = skiingTechniques?.contains(SkiingTechnique.SKATING) ?: false
            }
        val selectionFragment =
            SelectionFragment.newInstance(arrayListOf(classicItem, skatingItem), false, false)
        // The transaction runs only if `isFragmentSafe` allows it; otherwise the click does
        // nothing.
        if (isFragmentSafe(this)) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_sub_module,
                    selectionFragment,
                    SUB_FRAGMENT_TAG_SKIING_TECHNIQUE_PICKER
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The date picker gets the current time for its first and third arguments. The picked day
     * comes back in `onDateSelected`.
     */
    private fun showDatePicker(button: View) {
        val datePicker = DatePickerFragment.newInstance(
            Calendar.getInstance().timeInMillis,
            0,
            Calendar.getInstance().timeInMillis
        )

        showDialog(datePicker, DatePickerFragment::class.java.name)

    }

    private fun onSeasonChanged(newSeason: Season) {
        listener?.onSeasonChanged(newSeason)
        season = newSeason
    }

    /**
     * Builds a `WinterInfo` from the current techniques, as a sorted set so list order does not
     * matter, and from `lastGrooming`, where 0 becomes a null timestamp. Nothing is built when no
     * listener is set.
     */
    private fun onSearchClosed() {
        listener?.run {
            val info = WinterInfo.builder()
                .crossCountrySkiingTechniques(this@EditDetailsFragment.skiingTechniques?.toSortedSet() ?: emptySet())
                .lastGrooming(lastGrooming?.takeIf { it != 0L }?.let { TimestampUtils.iso8601Timestamp(it) })
                .build()
            listener?.onWinterInfoChanged(info)
        }
    }

    /**
     * Maps the techniques to their localized labels in list order and drops any technique other
     * than classic and skating. Returns null when `skiingTechniques` is null.
     */
    private fun onAddNewClick(): List<String>? {
        return skiingTechniques?.mapNotNull { technique ->
            when (technique) {
                SkiingTechnique.CLASSIC -> {
                    resources.getString(R.string.classic)
                }
                SkiingTechnique.SKATING -> {
                    resources.getString(R.string.skating)
                }
                else -> null
            }
        }
    }

    /**
     * At this point only the temporary day has changed, so the winter info reported here still
     * carries the previous `lastGrooming`. The time picker opens at the current hour and minute
     * and follows the device's 24-hour setting.
     */
    override fun onDateSelected(
        datePickerFragment: DatePickerFragment,
        day: Long
    ) {
        //Stash the last grooming info and open up the next one
        temporaryLastGrooming = day
        onSearchClosed()

        val time = Calendar.getInstance()
        val timePicker = TimePickerFragment.newInstance(
            time.get(Calendar.HOUR_OF_DAY),
            time.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(requireContext())
        )

        showDialog(
            timePicker,
            TimePickerFragment::class.java.name
        )
    }

    /**
     * The stashed day supplies the date, and only hour and minute are overwritten. For example, a
     * stashed day at midnight plus 14 and 30 gives 14:30 on that day. Seconds and milliseconds
     * stay as they were in the stash, and a missing stash starts from epoch 0.
     */
    override fun onTimeSelected(timePickerFragment: TimePickerFragment, hour: Int, minute: Int) {
        val calendar = Calendar.getInstance().apply {
            timeInMillis = temporaryLastGrooming ?: 0L

            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
        }

        lastGrooming = calendar.timeInMillis
        lastGroomingButton?.setSubText(
            dateFormatter.dateFromMillis(
                lastGrooming ?: 0L
            ).formatDateTime(dateFormatStyle)
        )

        onSearchClosed()
    }

    /**
     * Every time the tag groups are emitted, a new set of buttons is appended to the container.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        categoryId?.let { categoryId ->
            viewModel.loadTagGroups(categoryId).observe(lifecycleOwner) {
                attachTagButtons(it)
            }
        }
    }

    /**
     * Adds a selection button for each tag group to the attribute container.
     */
    private fun attachTagButtons(tagGroups: List<TagGroup>) {
        tagGroups.forEachIndexed { groupIndex, tagGroup ->
            val tagButton = SelectionButton(requireContext())
            tagButton.setText(tagGroup.title)
            // The tag is the title plus the group index, for example "Access" and 2 give
            // "Access2". It serves as both the view tag and the picker's fragment tag, so
            // `onChildSelected` can find the matching button; the index keeps groups with the same
            // title apart.
            val buttonTag = tagGroup.title + groupIndex
            tagButton.tag = buttonTag

            val selectedTags: ArrayList<String> = arrayListOf()
            // Add the tags of this group to an item list
            val arrayItems = arrayListOf<TreePickerFragment.TreeItem>().apply {
                tagGroup.tags.forEach { tag ->
                    this.add(
                        TreePickerFragment.TreeItem(
                            tag.title,
                            tag.name,
                            null,
                            -1,
                            emptyList()
                        ).apply {
                            // A tag is preselected when its name appears in `selectedAttributes`,
                            // and its title goes into the sub text. The `!!` throws if a selected
                            // tag has no title.
                            val isSelected = selectedAttributes?.contains(tag.name) ?: false
                            if (isSelected) {
                                this.isSelected = true
                                selectedTags.add(tag.title!!)
                            }
                        })
                }
            }
            tagButton.setOnClickListener {
                openAttributePicker(arrayItems, buttonTag, it)
            }
            // Update the subtext
            tagButton.setSubText(selectedTags.joinToString(", "))

            attributeContainer?.addView(tagButton)
        }
    }

    private fun openAttributePicker(
        arrayItems: ArrayList<TreePickerFragment.TreeItem>,
        tag: String,
        it: View
    ) {
        val selectionFragment =
            SelectionFragment.newInstance(arrayItems, false, false)
        if (isFragmentSafe(this@EditDetailsFragment)) {
            childFragmentManager.beginTransaction()
                .replace(
                    R.id.fragment_container_sub_module,
                    selectionFragment,
                    tag
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The fragment tag picks the branch. For the technique picker, the whole list is rebuilt from
     * the selected item ids, and `valueOf` throws on an id that is not a `SkiingTechnique` name.
     * Any other tag is treated as an attribute group.
     */
    override fun onChildSelected(
        selectionFragment: SelectionFragment?,
        item: TreePickerFragment.TreeItem?,
        isSelected: Boolean,
        selected: MutableList<TreePickerFragment.TreeItem>?
    ) {
        val tag = selectionFragment?.tag
        if (tag == SUB_FRAGMENT_TAG_SKIING_TECHNIQUE_PICKER) {
            skiingTechniques = selected?.map { SkiingTechnique.valueOf(it.id!!) }?.toMutableList() ?: arrayListOf()
            skiingTechniqueButton?.setSubText(onAddNewClick()?.joinToString(", "))
            onSearchClosed()
        } else {
            val button = attributeContainer?.findViewWithTag<SelectionButton>(tag)
            // The sub text is rebuilt from every selected label, not only the item that just
            // changed.
            button?.setSubText(selected?.joinToString(", ") { it.label })

            // Selecting appends the id, and deselecting removes one occurrence. A null item or id
            // skips the list but still reaches the listener.
            if (isSelected && item?.id != null) {
                selectedAttributes?.add(item.id!!)
            } else {
                item?.id?.let {
                    selectedAttributes?.remove(it)
                }
            }

            listener?.onAttributeChanged(item, isSelected)
        }
    }

    /**
     * Null fields are written as 0 or as empty lists, so after a restore `onCreate` reads 0 or
     * empty instead of null.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        ratingInfo?.let { BundleUtils.put(outState, KEY_RATING_INFO, it) }
        outState.putParcelable(KEY_SEASON, SeasonParcelableWrapper(season))
        outState.putStringArrayList(KEY_SELECTED_ATTRIBUTES, ArrayList(selectedAttributes ?: emptyList()))
        outState.putLong(KEY_WINTER_LAST_GROOMING, lastGrooming ?: 0L)
        outState.putString(KEY_CATEGORY_ID, categoryId)

        val skiingTechniqueNames = skiingTechniques?.map { it.name } ?: emptyList()
        outState.putStringArrayList(KEY_WINTER_SKIING_TECHNIQUE, ArrayList(skiingTechniqueNames))
        outState.putLong(KEY_TEMPORARY_LAST_GROOMING, temporaryLastGrooming ?: 0L)
    }
}
