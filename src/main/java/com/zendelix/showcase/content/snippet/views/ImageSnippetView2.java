/*
 * Binds an image snippet with a fallback title and a date row built from the snippet's
 * last-modified timestamp. The date row shows only when that value exists, and it is then counted
 * in usedLines.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.ImageSnippet;

public class ImageSnippetView2 extends BaseSnippetView {

  private final TextView textCreatedAt;

  ImageSnippetView2(@NonNull ConstraintLayout root) {
    super(root);

    textCreatedAt = root.findViewById(R.id.text_created_at);
  }

  @Override
  public void handle(@NonNull ImageSnippet snippet) {
    super.handle(snippet);

    String lastModifiedAt = snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null ? snippet.getMeta().getTimestamp().getLastModifiedAt() : null;
    if (lastModifiedAt != null) {
      textCreatedAt.setVisibility(View.VISIBLE);
      textCreatedAt.setText(dateFormatter.parseDate(lastModifiedAt).formatDateTime(131092));

      usedLines++;
    } else {
      textCreatedAt.setVisibility(View.GONE);
    }

    // This check runs after super.handle, so it sees the title that call left; when that title is
    // null or empty, the generic image string is shown instead.
    if (titleView.getText() == null || titleView.getText().length() == 0) {
      titleView.setText(R.string.image);
    }
  }
}
