/*
 * Shows a bottom sheet where the user names a waypoint, adds an optional description and picks an
 * icon, then reports the choice as a save or a delete through Listener. Arguments written by
 * newInstance are read back in onCreate, onCreateView and onActivityCreated, so their keys must
 * stay in step. onCreate must run before onCreateView, because the view setup reads the lateinit
 * origin. Icons arrive asynchronously from the view model. Their preselection and any later icon
 * tap both go through the adapter's selection callback, which re-evaluates whether Save is
 * enabled.
 */
package com.zendelix.showcase.content.details

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendelix.erzgebirge.R
import com.zendelix.framework.display.DisplayUtils
import com.zendelix.framework.views.FloatingLabelLayout
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.sdk.GlideRequests
import com.zendelix.sdk.OAGlide
import com.zendelix.sdk.api.sync.WaypointIconLoaderFactory
import com.zendelix.sdk.objects.ooi.WaypointIcon
import com.zendelix.sdk.objects.ooi.snippet.OoiType
import com.zendelix.showcase.framework.BaseFragment
import com.zendelix.showcase.framework.dialog.BottomSheetFragment
import com.zendelix.showcase.framework.extensions.setSelectableForeground
import com.zendelix.showcase.framework.views.LoadingStateView
import com.zendelix.showcase.framework.views.LoadingStateView.LoadingState
import com.zendelix.showcase.framework.views.StandardButton
import com.zendelix.showcase.modules.OoiDetailFragment
import com.zendelix.showcase.viewmodel.WaypointIconsViewModel as WaypointEditViewModel

/**
 * Bottom sheet for creating, editing or deleting a waypoint.
 */
class WaypointEditFragment : BottomSheetFragment() {

    /**
     * Each key stored here is read back elsewhere by its exact string, so renaming one on only one
     * side silently drops that value. A null iconName later falls back to FLAG, because the cast
     * in onActivityCreated yields null.
     */
    companion object {
        @JvmStatic
        fun newInstance(
            origin: Origin,
            segmentId: String?,
            title: String?,
            description: String?,
            iconName: WaypointIcon.Name? = WaypointIcon.Name.FLAG,
            editMode: Boolean = true
        ): WaypointEditFragment {
            return WaypointEditFragment().apply {
                arguments = Bundle().also {
                    it.putSerializable("origin", origin)
                    it.putString("waypoint_segment_id", segmentId)
                    it.putString("waypoint_title", title)
                    it.putString("waypoint_description", description)
                    it.putSerializable("waypoint_icon_name", iconName)
                    it.putBoolean("is_edit_mode", editMode)
                }
            }
        }
    }

    // The origin of the waypoint, e.g. user-input on the map or the recorded position
    enum class Origin {
        /**
         * Chooses the info text shown at the top of the sheet. The enum is stored as a
         * Serializable, so it survives in the arguments bundle.
         */
        TOURPLANNER, TRACKRECORDER
    }

    /**
     * segmentId is nullable on save, because the fragment passes through whatever argument it got,
     * but it is non-null on delete, because deletion is reported only when a segment id exists.
     */
    interface Listener {

        fun onWaypointSaved(
            fragment: WaypointEditFragment,
            segmentId: String?,
            title: String,
            icon: WaypointIcon,
            description: String?
        )

        fun onWaypointDeleted(
            fragment: WaypointEditFragment,
            segmentId: String
        )
    }

    /**
     * Supplies the icon list as observable data and restarts loading after an error.
     */
    private lateinit var viewModel: WaypointEditViewModel
    /**
     * Assigned in onCreate; reading it earlier throws, so onCreateView depends on onCreate having
     * run.
     */
    private lateinit var origin: Origin
    /**
     * Passed unchanged to onWaypointSaved; when it is null, the delete button only dismisses.
     */
    private var segmentId: String? = null
    private var titleLayout: FloatingLabelLayout? = null
    private var descriptionLayout: FloatingLabelLayout? = null
    private var iconRecycler: RecyclerView? = null
    private var iconAdapter: IconAdapter? = null
    private var loadingStateView: LoadingStateView? = null
    private var deleteButton: StandardButton? = null
    private var cancelButton: StandardButton? = null
    private var saveButton: StandardButton? = null
    /**
     * Every call on it is null-safe, so while it is null, saving and deleting just close the sheet
     * without notifying anyone.
     */
    @BaseFragment.HostScope
    private var listener: Listener? = null
    /**
     * Defaults to true, matching the default used when the argument is read in onCreate.
     */
    private var editMode: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(WaypointEditViewModel::class.java)

        // Fails fast when the argument is missing or is not an Origin, since the view setup cannot
        // choose its text without it.
        origin =
            arguments?.getSerializable("origin") as? Origin
                ?: throw IllegalArgumentException("Must not be started without ORIGIN argument")
        segmentId = arguments?.getString("waypoint_segment_id")

        // getBoolean returns true when the key is absent; the elvis branch applies only when there
        // are no arguments at all, which keeps the field's default of true.
        editMode = arguments?.getBoolean("is_edit_mode", true) ?: editMode
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layoutHolder = LayoutHolder.inflate(R.layout.fragment_edit_waypoint_bottom_sheet, inflater, container)

        // The when is exhaustive over Origin, so adding an enum value forces a matching text here.
        layoutHolder.findView<TextView>(R.id.waypoint_info_text)?.setText(
            when (origin) {
                Origin.TOURPLANNER -> R.string.waypoints_create_info_text_planner
                Origin.TRACKRECORDER -> R.string.waypoints_create_info_text_tracker
            }
        )

        layoutHolder.findView<View>(R.id.waypoint_help_info_label)?.setOnClickListener {
            mainActivity?.openFragment(
                OoiDetailFragment.newInstance(
                    "45691528",
                    OoiType.KNOWLEDGE_PAGE
                ),
                null
            )
        }

        titleLayout = layoutHolder.findView<FloatingLabelLayout?>(R.id.waypoint_edit_title)
            ?.apply {
                // Re-checks Save on every edit, so clearing the title disables the button at once.
                editText?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        updateSaveButton()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                })
            }
        descriptionLayout = layoutHolder.findView<FloatingLabelLayout?>(R.id.waypoint_edit_description)?.apply {
            // Shows a Done action on the description keyboard instead of a newline or next action.
            editText?.imeOptions = EditorInfo.IME_ACTION_DONE
        }

        iconRecycler = layoutHolder.findView<RecyclerView?>(R.id.waypoint_edit_icon_recycler_view)

        // The callback also fires when setIconsAndSelection applies the preselection, so Save can
        // become enabled as soon as icons load, not only on a tap.
        iconAdapter = IconAdapter(OAGlide.with(this)).also {
            it.setSelectionCallback {
                hideKeyboard()
                updateSaveButton()
            }
        }

        iconRecycler?.apply {
            adapter = iconAdapter

            layoutManager = LinearLayoutManager(
                requireContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }

        loadingStateView = layoutHolder.findView<LoadingStateView?>(R.id.loading_state)

        deleteButton = layoutHolder.findView<StandardButton?>(R.id.waypoint_edit_delete_button)
            .apply {
                // The receiver is nullable here because apply is not safe-called, which is why
                // visibility is set through this?.
                if (!editMode) this?.visibility = View.GONE
            }
            .also {
                it?.setOnClickListener {
                    // The editMode check is repeated because the handler is attached even when the
                    // button is hidden. The sheet always dismisses, whether or not a deletion was
                    // reported.
                    if (editMode) segmentId?.let {
                        listener?.onWaypointDeleted(this, it)
                    }
                    dismiss()
                }
            }


        cancelButton = layoutHolder.findView<StandardButton?>(R.id.waypoint_cancel_button)
            .also {
                // Closes the sheet without any listener callback.
                it?.setOnClickListener { dismiss() }
            }

        saveButton = layoutHolder.findView<StandardButton?>(R.id.waypoint_save_button)
            ?.apply {
                // Starts disabled because no icon is selected until the icon list has loaded.
                isEnabled = false
            }?.also {
                it.setOnClickListener {
                    // If the title view or the selected icon is missing, the click returns early
                    // and the sheet stays open; a missing description is passed on as null.
                    val title = titleLayout?.textValue ?: return@setOnClickListener
                    val icon = iconAdapter?.let { it.selectedIcon } ?: return@setOnClickListener
                    val description = descriptionLayout?.textValue

                    listener?.onWaypointSaved(this, segmentId, title, icon, description)

                    dismiss()
                }
            }

        // Prefills the title from the arguments, or uses a default string when none was given.
        // Save stays disabled at this point anyway, since selectedIcon is still null.
        arguments?.getString("waypoint_title")?.let {
            titleLayout?.textValue = it
        } ?: run {
            titleLayout?.textValue = getString(R.string.manually_waypoint)
        }

        arguments?.getString("waypoint_description")?.let {
            descriptionLayout?.textValue = it
        }

        return layoutHolder.view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Hides the recycler until icons arrive. The observer is tied to the view lifecycle, so it
        // stops when the view is destroyed.
        showLoadingState(LoadingState.BUSY)
        viewModel.getWaypointIcons().observe(viewLifecycleOwner) { icons ->
            if (!icons.isNullOrEmpty()) {
                val iconName = arguments?.getSerializable("waypoint_icon_name") as? WaypointIcon.Name ?: WaypointIcon.Name.FLAG
                // Looks up the requested icon by name. If it is not in the list, for example when
                // the argument named an icon the server no longer returns, the first icon is
                // selected instead.
                val icon = icons.firstOrNull { it.name == iconName } ?: icons.first()
                iconAdapter?.setIconsAndSelection(icons, icon)
                showLoadingState(LoadingState.IDLE)
            } else {
                // A null or empty list counts as a failure and shows the error state with a reload
                // action.
                showLoadingState(LoadingState.ERRONEOUS)
            }
        }
    }

    private fun updateSaveButton() {
        // Enabled only when both an icon is chosen and the title is non-empty. For example, an
        // icon plus a title of "" leaves Save disabled.
        saveButton?.isEnabled = iconAdapter?.selectedIcon != null && titleLayout?.textValue.isNullOrEmpty().not()
    }

    private fun showLoadingState(state: LoadingState) {
        when (state) {
            // The recycler is visible only in the idle states; the busy and error states hide it
            // so it does not compete with the loading view.
            LoadingState.IDLE, LoadingState.IDLE_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecycler?.visibility = View.VISIBLE
            }
            LoadingState.BUSY, LoadingState.BUSY_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecycler?.visibility = View.GONE
            }
            LoadingState.ERRONEOUS, LoadingState.ERRONEOUS_MESSAGE -> {
                loadingStateView?.setState(state)
                iconRecycler?.visibility = View.GONE

                // Init reload callback
                loadingStateView?.setOnReloadClickListener {
                    viewModel.reload()
                }
            }
            else -> Unit
        }
    }

    //
    // Recycler view adapter for the waypoint icons
    //

    private class IconAdapter(
        private val glideRequests: GlideRequests
    ) : RecyclerView.Adapter<IconAdapter.IconViewHolder>() {

        /**
         * Owned by the adapter and replaced as a whole by setIconsAndSelection.
         */
        private val icons: MutableList<WaypointIcon> = mutableListOf()

        /**
         * Changed only by setIconsAndSelection or by a tap, and both paths also invoke the
         * selection callback.
         */
        var selectedIcon: WaypointIcon? = null
            private set
        private var selectionCallback: ((WaypointIcon) -> Unit)? = null

        fun setSelectionCallback(callback: ((WaypointIcon) -> Unit)) {
            selectionCallback = callback
        }

        /**
         * Replaces the contents instead of the list reference, then redraws every row and
         * announces the preselection as if the user had picked it.
         */
        fun setIconsAndSelection(waypointIcons: List<WaypointIcon>, preselectedIcon: WaypointIcon) {
            icons.clear()
            icons.addAll(waypointIcons)

            selectedIcon = preselectedIcon
            notifyDataSetChanged()

            selectionCallback?.invoke(preselectedIcon)
        }

        override fun getItemCount() = icons.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
            val imageView = ImageView(parent.context)
            // Each icon is a 48dp square with a 4dp margin on every side, so one cell takes 56dp
            // along the horizontal list.
            val layoutSize = DisplayUtils.dpToPixelSize(parent.context, 48f)
            val layoutMargin = DisplayUtils.dpToPixelSize(parent.context, 4f)
            val layoutParams = ViewGroup.MarginLayoutParams(layoutSize, layoutSize)
                .also {
                    it.setMargins(layoutMargin, layoutMargin, layoutMargin, layoutMargin)
                }
            imageView.layoutParams = layoutParams
            imageView.setSelectableForeground()
            return IconViewHolder(imageView)
        }

        override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
            val icon = this.icons[position]

            // Background for the selected icon
            if (selectedIcon?.name == icon.name) {
                holder.iconView.setBackgroundResource(R.drawable.background_oa_gray_border)
            } else {
                val color = ContextCompat.getColor(holder.iconView.context, R.color.oa_gray_background)
                holder.iconView.setBackgroundColor(color)
            }

            // Builds a Glide load model from the icon itself; the image is loaded into the
            // recycled view, replacing the image of its previous row.
            val iconUrl = WaypointIconLoaderFactory.OAWaypointIcon.builder().from(icon).build()
            glideRequests.load(iconUrl).into(holder.iconView)

            // Re-attached on every bind so a recycled holder captures its current icon. A full
            // redraw then moves the highlight from the old selection to the new one.
            holder.iconView.setOnClickListener {
                selectedIcon = icon
                selectionCallback?.invoke(icon)
                notifyDataSetChanged()
            }
        }

        //
        // View holder
        //

        private class IconViewHolder(val iconView: ImageView) : RecyclerView.ViewHolder(iconView)
    }
}
