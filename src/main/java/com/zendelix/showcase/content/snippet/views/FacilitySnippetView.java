/*
 * Binds a facility snippet, starting with an open-tasks row that always shows and carries a red or
 * green marker. Three optional rows follow: last inspection, last modification and location
 * number. Each one shows as a label and value pair only when its source value is non-null.
 * usedLines grows by one for the tasks row and by one for each optional row shown, so a fully
 * filled snippet adds four.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.FacilitySnippet;
import com.zendelix.units.DateTimeFormatter;

import java.text.DateFormat;
import java.util.Date;

public class FacilitySnippetView extends BaseSnippetView {

  private final TextView textOpenTasksNumber;

  private final TextView textLastInspection;
  private final TextView textLastInspectionDate;

  private final TextView textLastModified;
  private final TextView textLastModifiedDate;

  private final TextView textLocation;
  private final TextView textLocationNumber;

  FacilitySnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textOpenTasksNumber = root.findViewById(R.id.text_open_tasks_number);

    textLastInspection = root.findViewById(R.id.text_last_inspection);
    textLastInspectionDate = root.findViewById(R.id.text_last_inspection_date);

    textLastModified = root.findViewById(R.id.text_last_modified);
    textLastModifiedDate = root.findViewById(R.id.text_last_modified_date);

    textLocation = root.findViewById(R.id.text_location);
    textLocationNumber = root.findViewById(R.id.text_location_number);
  }

  @Override
  public void handle(@NonNull FacilitySnippet snippet) {
    super.handle(snippet);

    // The marker drawable goes on the left side only; the zeros leave top, right and bottom
    // without a drawable.
    textOpenTasksNumber.setCompoundDrawablesWithIntrinsicBounds(snippet.hasOpenTasks()
        ? R.drawable.ic_circle_red
        : R.drawable.ic_circle_green, 0, 0, 0);
    textOpenTasksNumber.setText(snippet.hasOpenTasks()
        ? context.getResources().getString(R.string.openTasks)
        : context.getResources().getString(R.string.no_open_tasks));

    // The tasks row is always displayed, so it is counted without a condition.
    usedLines++;

    if (snippet.getDayOfInspection() != null) {
      textLastInspection.setVisibility(View.VISIBLE);
      textLastInspectionDate.setVisibility(View.VISIBLE);

      // The inspection day string is parsed by dateFormatter and turned into a java.util.Date
      // through its millisecond value. It is then formatted as a medium-length date in the
      // device's default locale.
      DateTimeFormatter lastInspectionDate = dateFormatter.parseDate(snippet.getDayOfInspection());
      textLastInspectionDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(lastInspectionDate.getMillis())));

      usedLines++;
    } else {
      textLastInspection.setVisibility(View.GONE);
      textLastInspectionDate.setVisibility(View.GONE);
    }

    // The null-safe chain yields null when meta, its timestamp or the value itself is missing,
    // which hides both last-modified views.
    String lastModifiedAt = snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null ? snippet.getMeta().getTimestamp().getLastModifiedAt() : null;
    if (lastModifiedAt != null) {
      DateTimeFormatter lastModified = dateFormatter.parseDate(snippet.getMeta().getTimestamp().getLastModifiedAt());
      textLastModifiedDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(lastModified.getMillis())));

      textLastModifiedDate.setVisibility(View.VISIBLE);
      textLastModified.setVisibility(View.VISIBLE);

      usedLines++;
    } else {
      textLastModifiedDate.setVisibility(View.GONE);
      textLastModified.setVisibility(View.GONE);
    }

    // Shows the location number as given, together with its label; a null number hides both views
    // and leaves usedLines unchanged.
    if (snippet.getLocationNumber() != null) {
      textLocationNumber.setText(snippet.getLocationNumber());

      textLocationNumber.setVisibility(View.VISIBLE);
      textLocation.setVisibility(View.VISIBLE);

      usedLines++;
    } else {
      textLocationNumber.setVisibility(View.GONE);
      textLocation.setVisibility(View.GONE);
    }
  }
}
