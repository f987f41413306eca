/*
 * Binds a hut snippet: a category row, an optional bed-count row, an optional altitude row and a
 * closed label from the open state. Each optional row shows only when its value is present and
 * then adds one to usedLines, so this method adds between zero and two.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.HutSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

public class HutSnippetView extends BaseSnippetView {

  private final TextView textCategory;
  private final TextView textSeparator;
  private final TextView textRegion;

  private final TextView textBedCount;
  private final TextView textAltitude;

  private final PropertyView closedLabel;

  HutSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textCategory = root.findViewById(R.id.text_category);
    textSeparator = root.findViewById(R.id.text_separator);
    textRegion = root.findViewById(R.id.text_region);

    textBedCount = root.findViewById(R.id.text_bed_count);
    textAltitude = root.findViewById(R.id.text_altitude);

    closedLabel = root.findViewById(R.id.text_closed_label);
  }

  @Override
  public void handle(@NonNull HutSnippet snippet) {
    super.handle(snippet);

    bindCategory(textCategory, textSeparator, textRegion, snippet);

    // A count of zero or less hides the row; 12 beds, for example, shows the snippet_bed_count
    // text with 12 formatted by formatInt.
    if (snippet.getBedCount() > 0) {
      textBedCount.setVisibility(View.VISIBLE);
      textBedCount.setText(localize(R.string.snippet_bed_count).putValue(formatInt(snippet.getBedCount())).getText());

      usedLines++;
    } else {
      textBedCount.setVisibility(View.GONE);
    }

    if (snippet.getPoint().hasAltitude()) {
      textAltitude.setVisibility(View.VISIBLE);
      // The altitude is formatted with unitFormatter's default altitude format and inserted with
      // putValueAndUnit into the snippet_height text.
      textAltitude.setText(localize(R.string.snippet_height).putValueAndUnit(unitFormatter.formatAltitudeDefault(snippet.getPoint().getAltitude())).getText());

      usedLines++;
    } else {
      textAltitude.setVisibility(View.GONE);
    }

    OpenState openState = snippet.getOpenState();
    showOpenState(closedLabel, openState);
  }

}
