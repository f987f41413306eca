/*
 * Binds a guide snippet with just a teaser, which the layout may lack, and reports no community
 * rating.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.GuideSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

public class GuideSnippetView extends BaseSnippetView {

  private final TextView textTeaser;

  GuideSnippetView(@NonNull ConstraintLayout root) {
    super(root);

    textTeaser = root.findViewById(R.id.text_teaser);
  }

  @Override
  public void handle(@NonNull GuideSnippet snippet) {
    super.handle(snippet);

    // findViewById returns null when the layout has no such id, so the teaser is bound and sized
    // only when it is present.
    if (textTeaser != null) {
      bindText(textTeaser, snippet.getTeaserText());
    }
  }

  @Override
  protected void onLinesChanged(int lines) {
    if (textTeaser != null) {
      textTeaser.setMaxLines(lines);
    }
  }

  @Override
  protected boolean hasCommunityRating(@NonNull OoiSnippet snippet) {
    return false;
  }

}
