/*
 * Shows a time picker dialog whose starting hour, minute and 12/24-hour mode come from the
 * arguments bundle written by newInstance, or from the current clock and the device's time-format
 * setting when the fragment has no arguments. The fragment passes itself to the dialog as its
 * callback, so a confirmed time goes through onTimeSet and on to the host listener, if one is set.
 */
package com.zendelix.showcase.framework.dialog

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import com.zendelix.showcase.framework.BaseFragment
import java.util.Calendar

class TimePickerFragment : BaseDialogFragment(), TimePickerDialog.OnTimeSetListener {

    interface TimeSetListener {

        fun onTimeSelected(fragment: TimePickerFragment, hourOfDay: Int, minute: Int)

    }

    /**
     * Only read in this class; while it is null, a time picked in the dialog is dropped in
     * onTimeSet.
     */
    @BaseFragment.HostScope
    private var listener: TimeSetListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val calendar = Calendar.getInstance()
        // Bundle.getInt returns 0 for a missing key, so the current-time fallback applies only
        // when there is no arguments bundle at all, not when a single key is absent.
        val hourOfDay: Int = arguments?.getInt(ARGUMENT_HOUR_OF_DAY) ?: calendar[Calendar.HOUR_OF_DAY]
        val minute: Int = arguments?.getInt(ARGUMENT_MINUTE) ?: calendar[Calendar.MINUTE]
        val is24: Boolean = arguments?.getBoolean(ARGUMENT_IS_24HOUR_VIEW)
            ?: DateFormat.is24HourFormat(requireContext())
        // Passing this as the listener routes the dialog's confirm action into onTimeSet below.
        return TimePickerDialog(activity, this, hourOfDay, minute, is24)
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        listener?.onTimeSelected(this, hourOfDay, minute)
    }

    companion object {

        @JvmStatic
        fun newInstance(hourOfDay: Int, minute: Int, is24HourView: Boolean): TimePickerFragment = TimePickerFragment().apply {
            arguments = Bundle().apply {
                putInt(ARGUMENT_HOUR_OF_DAY, hourOfDay)
                putInt(ARGUMENT_MINUTE, minute)
                putBoolean(ARGUMENT_IS_24HOUR_VIEW, is24HourView)
            }
        }

        private const val ARGUMENT_HOUR_OF_DAY = "hour_of_day"
        private const val ARGUMENT_MINUTE = "minute"
        private const val ARGUMENT_IS_24HOUR_VIEW = "is_24hour_view"

    }

}
