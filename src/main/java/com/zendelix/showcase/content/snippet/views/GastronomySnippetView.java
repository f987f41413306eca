/*
 * Binds a gastronomy snippet with its category row, its teaser text and a closed label driven by
 * the snippet's open state. The teaser's height follows the line count the base class passes to
 * onLinesChanged.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.GastronomySnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

public class GastronomySnippetView extends BaseSnippetView {

  private final TextView textCategory;
  private final TextView textSeparator;
  private final TextView textRegion;

  private final TextView textTeaser;

  private final PropertyView closedLabel;

  GastronomySnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textCategory = root.findViewById(R.id.text_category);
    textSeparator = root.findViewById(R.id.text_separator);
    textRegion = root.findViewById(R.id.text_region);

    textTeaser = root.findViewById(R.id.text_teaser);

    // The closed label is read as a PropertyView, so the view behind this id in the layout must be
    // of that type.
    closedLabel = root.findViewById(R.id.text_closed_label);
  }

  @Override
  public void handle(@NonNull GastronomySnippet snippet) {
    super.handle(snippet);

    bindCategory(textCategory, textSeparator, textRegion, snippet);

    bindText(textTeaser, snippet.getTeaserText());

    OpenState openState = snippet.getOpenState();
    showOpenState(closedLabel, openState);
  }

  @Override
  protected void onLinesChanged(int lines) {
    textTeaser.setMaxLines(lines);
  }
}
