/*
 * Binds a lodging snippet with its category row, an optional star-category row, the price and a
 * closed label from the open state. Only the star row changes usedLines here, adding one when a
 * star category exists.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.StarCategory;
import com.zendelix.sdk.objects.ooi.snippet.LodgingSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.units.ValueFormatter;

import java.util.Locale;

public class LodgingSnippetView extends BaseSnippetView {

  private final TextView textCategory;
  private final TextView textSeparator;
  private final TextView textRegion;

  private final TextView textStarCategory;

  private final TextView textPrice;

  private final PropertyView closedLabel;

  LodgingSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textCategory = root.findViewById(R.id.text_category);
    textSeparator = root.findViewById(R.id.text_separator);
    textRegion = root.findViewById(R.id.text_region);

    textStarCategory = root.findViewById(R.id.text_star_category);

    textPrice = root.findViewById(R.id.text_price);

    closedLabel = root.findViewById(R.id.text_closed_label);
  }

  @Override
  public void handle(@NonNull LodgingSnippet snippet) {
    super.handle(snippet);

    bindCategory(textCategory, textSeparator, textRegion, snippet);

    StarCategory starCategory = snippet.getStarCategory();
    if (starCategory != null) {
      textStarCategory.setVisibility(View.VISIBLE);
      // The stars value goes through a ValueFormatter decimal formatter in the device's default
      // locale and is placed into the snippet_star_lodging text.
      textStarCategory.setText(localize(R.string.snippet_star_lodging).putValue(ValueFormatter.decimal(0, 1).format(Locale.getDefault(), starCategory.stars())).getText());

      usedLines++;
    } else {
      textStarCategory.setVisibility(View.GONE);
    }

    bindPrice(textPrice, snippet.getPriceInfo());

    // The closed label is updated last, after the price, from the snippet's open state.
    OpenState openState = snippet.getOpenState();
    showOpenState(closedLabel, openState);
  }

}
