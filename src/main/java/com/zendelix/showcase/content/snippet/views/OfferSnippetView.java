/*
 * Binds an offer snippet with its category row, an optional booking-end row and the price; offers
 * always report no community rating.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.OfferSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

public class OfferSnippetView extends BaseSnippetView {

  private final TextView textCategory;
  private final TextView textSeparator;
  private final TextView textRegion;

  private final TextView textOfferEnd;
  private final TextView textPrice;

  OfferSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textCategory = root.findViewById(R.id.text_category);
    textSeparator = root.findViewById(R.id.text_separator);
    textRegion = root.findViewById(R.id.text_region);

    textOfferEnd = root.findViewById(R.id.text_offer_end);
    textPrice = root.findViewById(R.id.text_price);
  }

  @Override
  public void handle(@NonNull OfferSnippet snippet) {
    super.handle(snippet);

    bindCategory(textCategory, textSeparator, textRegion, snippet);

    // The offer end string is parsed by dateFormatter, formatted as a date and placed into the
    // snippet_booking_until text. A null end hides the row and leaves usedLines unchanged.
    if (snippet.getOfferEnd() != null) {
      textOfferEnd.setVisibility(View.VISIBLE);
      textOfferEnd.setText(localize(R.string.snippet_booking_until).putValue(dateFormatter.parseDate(snippet.getOfferEnd()).formatDate()).getText());

      usedLines++;
    } else {
      textOfferEnd.setVisibility(View.GONE);
    }

    bindPrice(textPrice, snippet.getPriceInfo());
  }

  @Override
  protected boolean hasCommunityRating(@NonNull OoiSnippet snippet) {
    return false;
  }

}
