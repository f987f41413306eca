/*
 * A date picker dialog that opens on the date of a start timestamp and limits the choice to a min
 * and max. It reports a new choice as milliseconds at midnight GMT. newInstance stores the three
 * values in the arguments, onCreateDialog reads them to build the DatePickerDialog, and onDateSet
 * notifies the injected listener only when the picked day differs from the start.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;

import com.zendelix.showcase.framework.BaseFragment;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class DatePickerFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {

  public interface OnDateChangedListener {
    void onDateSelected(DatePickerFragment fragment, long timestamp);
  }

  @BaseFragment.FragmentDependency
  private OnDateChangedListener listener;

  public static DatePickerFragment newInstance(long startTimestamp, long minDate, long maxDate) {
    Bundle arguments = new Bundle();

    arguments.putLong("start_date", startTimestamp);
    arguments.putLong("min_date", minDate);
    arguments.putLong("max_date", maxDate);

    DatePickerFragment fragment = new DatePickerFragment();

    fragment.setArguments(arguments);

    return fragment;
  }

  public static DatePickerFragment newInstanceWithMaxDate(long startTimestamp, long maxDate) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(1900, Calendar.FEBRUARY, 1);
    // Only year, month and day are set, so this lower bound keeps the current time of day from
    // getInstance.
    return newInstance(startTimestamp, calendar.getTimeInMillis(), maxDate);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Calendar calendar = getMidnightCalendar();

    // This call replaces the midnight fields, so only the date of the start timestamp is used for
    // the initial picker position.
    // A start at GMT midnight, as onDateSet reports it, is read in GMT so it keeps its date.
    long startDate = getArguments().getLong("start_date");
    // One day is 86,400,000 ms, so a start that divides by it exactly is a GMT midnight.
    if (startDate % TimeUnit.DAYS.toMillis(1) == 0) {
      calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    calendar.setTimeInMillis(startDate);

    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH);
    int day = calendar.get(Calendar.DAY_OF_MONTH);

    DatePickerDialog dialog = new DatePickerDialog(
        getActivity(), this, year, month, day);

    // Both bounds are epoch milliseconds taken straight from the arguments.
    dialog.getDatePicker().setMinDate(getArguments().getLong("min_date"));
    dialog.getDatePicker().setMaxDate(getArguments().getLong("max_date"));

    return dialog;
  }

  @Override
  public void onDateSet(DatePicker view, int year, int month, int day) {
    if (listener != null) {
      Calendar calendar = getMidnightCalendar();
      // The picked day is read in GMT so that onCreateDialog recognises the reported value as a
      // whole day when it comes back as the start.
      calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
      calendar.set(year, month, day);

      long newDate = calendar.getTimeInMillis();

      // If the start was itself a GMT midnight, picking that day again gives the same value and no
      // callback.
      if (newDate != getArguments().getLong("start_date")) {
        listener.onDateSelected(this, newDate);
      }
    }
  }

  @NonNull
  private static Calendar getMidnightCalendar() {
    // Current date with HOUR_OF_DAY set to 0 and the smaller fields cleared
    Calendar calendar = (Calendar) Calendar.getInstance().clone();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.clear(Calendar.MINUTE);
    calendar.clear(Calendar.SECOND);
    calendar.clear(Calendar.MILLISECOND);
    return calendar;
  }

}
