/*
 * Binds a region snippet row with its category and region line. When the region has protected-area
 * restrictions, the teaser shows them in place of the region's own teaser text.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Restriction;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.RegionSnippet;
import com.zendelix.sdk.utils.UriBuilder;

public class RegionSnippetHolder extends BaseSnippetView {

  private final TextView categoryText;
  private final TextView separatorText;
  private final TextView regionText;
  private final TextView teaserText;

  RegionSnippetHolder(@NonNull ConstraintLayout view) {
    super(view);

    categoryText = view.findViewById(R.id.text_category);
    separatorText = view.findViewById(R.id.text_separator);
    regionText = view.findViewById(R.id.text_region);
    teaserText = view.findViewById(R.id.text_teaser);
  }

  @Override
  public void handle(@NonNull RegionSnippet regionSnippet) {
    super.handle(regionSnippet);

    bindCategory(categoryText, separatorText, regionText, regionSnippet);

    // Restrictions are used only when protected-area info exists and its list is not empty. Their
    // texts are joined with ", ", so restrictions A and B read "A, B", shown on a light gray
    // background.
    if (regionSnippet.getProtectedAreaInfo() != null && !regionSnippet.getProtectedAreaInfo().getRestrictions().isEmpty()) {
      String restrictions = UriBuilder.joinTokens(", ", regionSnippet.getProtectedAreaInfo().getRestrictions(), Restriction::getText);
      bindText(teaserText, restrictions);
      teaserText.setBackgroundColor(teaserText.getContext().getColor(R.color.oa_light_gray));
    } else {
      bindText(teaserText, regionSnippet.getTeaserText());
      // Clearing the background stops a gray one from an earlier bind on this holder from
      // remaining.
      teaserText.setBackground(null);
    }
  }

  /**
   * Regions never report a community rating, whatever the snippet holds.
   */
  @Override
  protected boolean hasCommunityRating(OoiSnippet ooiSnippet) {
    return false;
  }

  @Override
  protected void onLinesChanged(int lines) {
    teaserText.setMaxLines(lines);
  }
}
