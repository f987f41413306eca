/*
 * Binds an organization snippet: a region row, a stats row of published tours and active authors
 * joined by a separator, and a teaser. onLinesChanged reads the visibility that handle left on the
 * region and stats views to decide how many lines the teaser may use. Its result therefore depends
 * on the last bound snippet.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OrganizationSnippet;
import com.zendelix.units.PlaceholderBuilder;

public class OrganizationSnippetView extends BaseSnippetView {

  private final TextView textRegion;

  private final TextView textStatsTours;
  private final TextView textStatsSeparator;
  private final TextView textStatsAuthors;

  private final TextView textTeaser;

  OrganizationSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textRegion = root.findViewById(R.id.text_region);

    textStatsTours = root.findViewById(R.id.text_stats_tours);
    textStatsSeparator = root.findViewById(R.id.text_stats_separator);
    textStatsAuthors = root.findViewById(R.id.text_stats_authors);

    textTeaser = root.findViewById(R.id.text_teaser);
  }

  @Override
  public void handle(@NonNull OrganizationSnippet snippet) {
    super.handle(snippet);


    // The region row needs both a primary region and a title; if either one is missing, the row is
    // hidden.
    if (snippet.getPrimaryRegion() != null && snippet.getPrimaryRegion().getTitle() != null) {
      textRegion.setVisibility(View.VISIBLE);
      textRegion.setText(snippet.getPrimaryRegion().getTitle());
    } else {
      textRegion.setVisibility(View.GONE);
    }


    // Missing stats count as zero tours and zero authors, which hides both stats views.
    int tourCount = snippet.getStats() != null ? snippet.getStats().getPublishedToursCount() : 0;
    int authorCount = snippet.getStats() != null ? snippet.getStats().getActiveAuthorsCount() : 0;

    if (tourCount > 0) {
      textStatsTours.setVisibility(View.VISIBLE);
      textStatsTours.setText(PlaceholderBuilder.ofQuantity(context, R.plurals.tour_quantity, tourCount).getText());
    } else {
      textStatsTours.setVisibility(View.GONE);
    }
    if (authorCount > 0) {
      textStatsAuthors.setVisibility(View.VISIBLE);
      textStatsAuthors.setText(PlaceholderBuilder.ofQuantity(context, R.plurals.author_quantity, authorCount).getText());
    } else {
      textStatsAuthors.setVisibility(View.GONE);
    }
    // The separator shows only between two visible parts: with 5 tours and 0 authors, only the
    // tours text shows and the separator stays hidden.
    if (textStatsTours.getVisibility() == View.VISIBLE && textStatsAuthors.getVisibility() == View.VISIBLE) {
      textStatsSeparator.setVisibility(View.VISIBLE);
    } else {
      textStatsSeparator.setVisibility(View.GONE);
    }


    bindText(textTeaser, snippet.getTeaserText());
  }

  @Override
  protected void onLinesChanged(int lines) {
    int teaserLines = (textStatsTours.getVisibility() == View.VISIBLE || textStatsAuthors.getVisibility() == View.VISIBLE) && textRegion.getVisibility() == View.VISIBLE
        ? lines - 1
        : lines;

    textTeaser.setMaxLines(teaserLines);
  }

  @Override
  protected boolean hasCommunityRating(@NonNull OoiSnippet snippet) {
    return false;
  }

}
