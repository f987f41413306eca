/*
 * Binds a literature snippet. Premium items first get a premium title treatment, then the category
 * row, an optional ISBN row and the price are bound.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.snippet.LiteratureSnippet;

import androidx.core.content.ContextCompat;

public class LiteratureSnippetView extends BaseSnippetView {

  private final TextView textCategory;
  private final TextView textSeparator;
  private final TextView textRegion;

  private final TextView textISBN;
  private final TextView textPrice;

  LiteratureSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textCategory = root.findViewById(R.id.text_category);
    textSeparator = root.findViewById(R.id.text_separator);
    textRegion = root.findViewById(R.id.text_region);

    textISBN = root.findViewById(R.id.text_ISBN);
    textPrice = root.findViewById(R.id.text_price);
  }

  @Override
  public void handle(@NonNull LiteratureSnippet snippet) {
    super.handle(snippet);

    // Runs after super.handle, so for PREMIUM items the premium string is applied with the premium
    // gold and black colors through setTitleText, after the base binding.
    if (snippet.hasLabel(Label.PREMIUM)) {
      setTitleText(context, context.getString(R.string.premium), ContextCompat.getColor(context, R.color.oa_premium_gold), ContextCompat.getColor(context, R.color.oa_black));
    }

    bindCategory(textCategory, textSeparator, textRegion, snippet);

    // A null ISBN hides the row; otherwise the ISBN is put into the snippet_isbn text and counted
    // as one more used line.
    if (snippet.getIsbn() != null) {
      textISBN.setVisibility(View.VISIBLE);
      textISBN.setText(localize(R.string.snippet_isbn).putValue(snippet.getIsbn()).getText());

      usedLines++;
    } else {
      textISBN.setVisibility(View.GONE);
    }

    bindPrice(textPrice, snippet.getPriceInfo());
  }

}
