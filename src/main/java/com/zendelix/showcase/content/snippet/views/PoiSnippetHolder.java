/*
 * Binds a point-of-interest snippet row. The base class fills the shared parts, then this holder
 * binds the category and region line, the teaser text and a label for the opening state.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.PoiSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

public class PoiSnippetHolder extends BaseSnippetView {

  private final TextView categoryText;
  private final TextView separatorText;
  private final TextView regionText;
  private final TextView teaserText;
  private final PropertyView closedLabel;

  PoiSnippetHolder(@NonNull ConstraintLayout itemView) {
    super(itemView);

    categoryText = itemView.findViewById(R.id.text_category);
    separatorText = itemView.findViewById(R.id.text_separator);
    regionText = itemView.findViewById(R.id.text_region);
    teaserText = itemView.findViewById(R.id.text_teaser);
    closedLabel = itemView.findViewById(R.id.text_closed_label);
  }

  @Override
  public void handle(@NonNull PoiSnippet poiSnippet) {
    super.handle(poiSnippet);

    bindCategory(categoryText, separatorText, regionText, poiSnippet);
    bindText(teaserText, poiSnippet.getTeaserText());

    // The base class's showOpenState decides how closedLabel presents this state.
    OpenState openState = poiSnippet.getOpenState();
    showOpenState(closedLabel, openState);
  }

  @Override
  protected void onLinesChanged(int lines) {
    // The whole count goes to the teaser, with no extra line for any snippet subtype.
    teaserText.setMaxLines(lines);
  }

}
