/*
 * Provides the editing screen for a task or an inspection on top of OoiEditModule. The companion
 * factories pack the entity id, a title resource, the related oois, the inspection flag and a
 * nested initial-args bundle into the fragment arguments. onCreate rejects arguments without a
 * valid first related ooi. onCreateView shows either the inspection section or the task section
 * and wires its inputs. Every user change goes through viewModel.update: text, the done switch,
 * date-picker results told apart by dialog tag, and results from the responsibles picker.
 * bindDetailed pushes the model's Task back into whichever views exist.
 */
package com.zendelix.showcase.modules

import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProvider
import com.zendelix.erzgebirge.R
import com.zendelix.format.DateFormatter
import com.zendelix.format.FormatterFactory
import com.zendelix.framework.views.LayoutHolder
import com.zendelix.framework.views.SelectionButton
import com.zendelix.sdk.objects.ooi.RelatedOoi
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet
import com.zendelix.sdk.objects.ooi.snippet.UserSnippet
import com.zendelix.sdk.objects.ooi.verbose.Task
import com.zendelix.sdk.utils.BundleUtils
import com.zendelix.sdk.utils.TimestampUtils
import com.zendelix.showcase.content.treepicker.ResponsiblesPickerModuleFragment as TreePickerFragment
import com.zendelix.showcase.framework.DebouncedTextWatcher
import com.zendelix.showcase.framework.TextViewUtils
import com.zendelix.showcase.framework.dialog.DatePickerFragment
import com.zendelix.showcase.framework.extensions.OoiBuilderUtils
import com.zendelix.showcase.framework.extensions.hasInspectionDate
import com.zendelix.showcase.framework.extensions.isFragmentSafe
import com.zendelix.showcase.viewmodel.EditOoiViewModel
import com.zendelix.showcase.viewmodel.TaskEditor as TaskEditViewModel
import java.util.concurrent.TimeUnit

class TaskEditorFragment : OoiEditModule<Task, Task.Builder>(), TreePickerFragment.SelectionListener,
    DatePickerFragment.OnDateChangedListener {

    companion object {

        /**
         * Opens an existing task, treating it as an inspection when the snippet carries an
         * inspection date, and passes along the snippet's content list as the related oois.
         */
        @JvmStatic
        fun newInstance(task: TaskSnippet): TaskEditorFragment {
            val ooiId = task.id
            val isInspection = task.hasInspectionDate
            val listRelatedOoi = task.forContentList
            return newInstance(ooiId, isInspection, listRelatedOoi)
        }

        /**
         * Wraps the single related ooi in a one-element list so all construction goes through the
         * list overload.
         */
        @JvmStatic
        fun newInstance(ooiId: String?, isInspection: Boolean, relatedOoi: RelatedOoi): TaskEditorFragment {
            return newInstance(ooiId, isInspection, listOf(relatedOoi))
        }

        /**
         * A null ooiId means a new entity, so only the title changes between "new" and "edit"
         * variants. For example, a null id with isInspection true stores R.string.new_inspection
         * and no "ooi_id" key.
         */
        @JvmStatic
        fun newInstance(ooiId: String?, isInspection: Boolean, relatedOois: List<RelatedOoi>): TaskEditorFragment {
            val fragment = TaskEditorFragment()
            val arguments = Bundle()
            if (ooiId != null) {
                arguments.putString("ooi_id", ooiId)
                arguments.putInt("module_title_id", if (isInspection) R.string.edit_inspection else R.string.edit_task)
            } else {
                arguments.putInt("module_title_id", if (isInspection) R.string.new_inspection else R.string.new_task)
            }

            // The related oois are written into both bundles because onCreate and
            // validateInitialArgs each read and require them from their own bundle.
            BundleUtils.putRelatedOois(arguments, "relatedOois", relatedOois)
            arguments.putBoolean("is_inspection", isInspection)
            // Seeds the new entity: an inspection starts with the current ISO-8601 timestamp as
            // its date of inspection and is_open false, while a plain task starts with is_open
            // true.
            val initialArgs = Bundle()
            if (isInspection) {
                initialArgs.putString("dateOfInspection", TimestampUtils.iso8601Timestamp())
            }
            BundleUtils.putRelatedOois(initialArgs, "relatedOois", relatedOois)
            initialArgs.putBoolean("is_open", !isInspection)
            arguments.putBundle("initial_args", initialArgs)

            fragment.arguments = arguments
            return fragment
        }

    }

    /**
     * Holds only the first related ooi; it is assigned in onCreate, so reading it earlier throws.
     */
    private lateinit var relatedOoi: RelatedOoi
    /**
     * Inspections get a fixed title; if arguments are missing the comparison against true yields
     * an editable title.
     */
    override val titleEditable: Boolean get() = arguments?.getBoolean("is_inspection") != true

    private lateinit var dateFormatter: DateFormatter

    /**
     * These view references stay null until onCreateView and only one mode's views are ever
     * assigned; bindDetailed relies on safe calls to skip the others.
     */
    private var inspectionDateButton: SelectionButton? = null
    private var assigneesButton: SelectionButton? = null
    private var dueDateButton: SelectionButton? = null
    private var doneSwitch: SwitchCompat? = null
    private var editText: EditText? = null

    override val staticMapEnabled: Boolean
        get() = false

    override val recentlyViewedEnabled: Boolean get() {
        return false
    }

    override val deleteEnabled: Boolean get() {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        dateFormatter = FormatterFactory.create(context).createDateFormatter()

        // Fails fast on a missing list, an empty list or an invalid first entry, so every later
        // use of relatedOoi can assume a valid value.
        val relatedOois = arguments?.let {
            BundleUtils.getRelatedOois(it, "relatedOois")
        }
        val firstRelatedOoi = relatedOois?.firstOrNull()
        if (relatedOois == null || firstRelatedOoi == null || !firstRelatedOoi.isValid) {
            throw IllegalArgumentException("Must not be started without relatedOois argument")
        }

        // Only store one of all provided
        relatedOoi = relatedOois.first()

        // Applies the same check to the nested initial-args bundle; throwing here stops a
        // misconfigured fragment before any view is built.
        validateInitialArgs()
    }

    private fun validateInitialArgs() {
        val relatedOois = arguments?.getBundle("initial_args")?.let {
            BundleUtils.getRelatedOois(it, "relatedOois")
        }
        val firstRelatedOoi = relatedOois?.firstOrNull()
        if (relatedOois == null || firstRelatedOoi == null || !firstRelatedOoi.isValid) {
            throw IllegalArgumentException("Invalid InitialArgs provided")
        }
    }

    override fun createViewModel(): EditOoiViewModel<Task, Task.Builder> {
        return ViewModelProvider(this).get(TaskEditViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Wraps the base class's inflated view so the task-specific child views below can be
        // looked up.
        val layoutHolder = LayoutHolder(super.onCreateView(inflater, container, savedInstanceState))

        // no save button here
        rightButton?.visibility = View.GONE

        editText = layoutHolder.findEditText(R.id.edit_text_task)
        // Each debounced change writes the same string into the builder twice, as the long text
        // and as the teaser text. orNewBuilder builds on the existing texts when present.
        addTextWatcher(editText, object : DebouncedTextWatcher() {
            override fun onDebouncedTextChanged(editable: Editable) {
                viewModel.update { currentData ->
                    texts(OoiBuilderUtils.orNewBuilder(currentData.texts)
                        .longText(editable.toString())
                        .build())
                    teaserText(editable.toString())
                }
            }
        })

        // Exactly one of the two detail layouts is made visible, depending on the inspection flag
        // given at construction.
        if (arguments?.getBoolean("is_inspection") == true) {
            layoutHolder.findView<View>(R.id.layout_inspection_details)?.visibility = View.VISIBLE
            layoutHolder.findView<View>(R.id.layout_task_details)?.visibility = View.GONE
            // The nullable cast lets a missing button yield null, in which case no icon or click
            // listener is set.
            inspectionDateButton = (layoutHolder.findView(R.id.btn_date_of_inspection) as SelectionButton?)?.also {
                it.setStartImage(R.drawable.ic_date_range_24dp)
                it.setOnClickListener { v -> onInspectionDateClick(v) }
            }
        } else {
            layoutHolder.findView<View>(R.id.layout_task_details)?.visibility = View.VISIBLE
            layoutHolder.findView<View>(R.id.layout_inspection_details)?.visibility = View.GONE
            doneSwitch = layoutHolder.findView(R.id.switch_task_done) as SwitchCompat?
            addCompoundButtonListener(doneSwitch) { button: CompoundButton, checked: Boolean ->
                onTaskDoneChanged(button, checked)
            }

            assigneesButton = (layoutHolder.findView(R.id.btn_assignees) as SelectionButton?)?.also {
                it.setStartImage(R.drawable.ic_user_24dp)
                it.setOnClickListener { v -> onAssigneesClick(v) }
            }

            dueDateButton = (layoutHolder.findView(R.id.btn_due_date) as SelectionButton?)?.also {
                it.setStartImage(R.drawable.ic_date_range_24dp)
                it.setOnClickListener { v -> onDueDateClick(v) }
            }
        }

        return layoutHolder.view
    }

    override fun openGeometryEditor() {
    }

    override val contentLayoutRes: Int get() {
        return R.layout.layout_edit_task
    }

    /**
     * Shows a date picker for the date of inspection, limited to the past year.
     */
    private fun onInspectionDateClick(view: View) {
        // Starts at now and allows dates from 365 days ago up to now, so an inspection date can
        // never lie in the future.
        val fragment = DatePickerFragment.newInstance(
                System.currentTimeMillis(),
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(365),
                System.currentTimeMillis()
        )
        showDialog(fragment, "date_picker_date_of_inspection")
    }

    private fun onTaskDoneChanged(button: CompoundButton, checked: Boolean) {
        // The switch shows "done", so it is stored inverted: checked true becomes isOpen(false).
        viewModel.update {
            isOpen(!checked)
        }
    }

    /**
     * Shows a list of users that you can pick from.
     */
    private fun onAssigneesClick(view: View) {
        // Skips opening the picker when the fragment is not in a usable state.
        if (!isFragmentSafe(this)) return

        hideKeyboard()

        // Preselects the current assignees by id, dropping any without an id; with no model data
        // yet, null is passed.
        val factory = TreePickerFragment.newBuilder()
                .setTitle(resources.getString(R.string.assigned_persons))
                .setShowAssumeButton(true)
                .setSingleSelect(false)
                .setPreselectedItems(viewModel.data.value?.assignees?.mapNotNull { it.id }?.toSet())
                .build()

        // The picker replaces the sub-module container and joins the back stack, so Back returns
        // to the editor. Its selection arrives through onSnippetsSelected.
        childFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container_sub_module, factory)
                .addToBackStack(null)
                .commit()
    }

    /**
     * Shows a date picker for the due date, limited to the coming year.
     */
    private fun onDueDateClick(view: View) {
        // Mirrors the inspection picker: it starts at now and allows dates from now up to 365 days
        // ahead.
        val fragment = DatePickerFragment.newInstance(
                System.currentTimeMillis(),
                System.currentTimeMillis(),
                System.currentTimeMillis() + TimeUnit.DAYS.toMillis(365)
        )
        showDialog(fragment, "date_picker_due_date")
    }

    override fun bindDetailed(task: Task?) {
        // A null task leaves every view as it was.
        if (task == null) return

        // An absent date passes null as the sub text; otherwise the stored string is parsed and
        // reformatted for display.
        inspectionDateButton?.setSubText(task.dateOfInspection?.let {
            dateFormatter.parseDate(it).formatDateTime(131092)
        })

        // Assignee titles are shown joined by Kotlin's default ", " separator.
        assigneesButton?.setSubText(task.assignees?.joinToString { it.title })

        dueDateButton?.setSubText(task.dueAt?.let {
            dateFormatter.parseDate(it).formatDateTime(131092)
        })

        // A null isOpen also checks the switch, since only an explicit true counts as open.
        doneSwitch?.isChecked = task.isOpen != true

        TextViewUtils.setTextIfUnfocused(editText, task.texts?.getLong())
    }

    override fun onDateSelected(fragment: DatePickerFragment, date: Long) {
        // The tags must match those passed to showDialog; any other tag is ignored. The picked
        // millis are converted to the formatter's date and stored as a formatted string.
        when (fragment.tag) {
            "date_picker_date_of_inspection" -> {
                viewModel.update {
                    dateOfInspection(dateFormatter.dateFromMillis(date).format())
                }
            }
            "date_picker_due_date" -> {
                viewModel.update {
                    dueAt(dateFormatter.dateFromMillis(date).format())
                }
            }
        }
    }

    override fun onSnippetsSelected(responsibles: List<UserSnippet>) {
        // Replaces the whole assignee list with the picker's result rather than merging it with
        // the previous list.
        viewModel.update {
            assignees(responsibles)
        }
    }

}
