/*
 * Binds a landing page snippet with a teaser whose maximum lines follow the count passed to
 * onLinesChanged, and always reports no community rating.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.LandingPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

public class LandingPageSnippetView extends BaseSnippetView {

  private final TextView textTeaser;

  LandingPageSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textTeaser = root.findViewById(R.id.text_teaser);
  }

  @Override
  public void handle(@NonNull LandingPageSnippet snippet) {
    super.handle(snippet);

    bindText(textTeaser, snippet.getTeaserText());
  }

  @Override
  protected void onLinesChanged(int lines) {
    textTeaser.setMaxLines(lines);
  }

  @Override
  protected boolean hasCommunityRating(@NonNull OoiSnippet snippet) {
    return false;
  }

}
