/*
 * Fills a comment snippet card with a date, the teaser text and an optional star rating. Each
 * extra row that is shown adds one to usedLines. onLinesChanged gives the teaser the line budget,
 * minus one when the rating bar is visible.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.CommentSnippet;

public class CommentSnippetView extends BaseSnippetView {

	private final TextView createdAtView;
	private final TextView teaserView;

	CommentSnippetView(ConstraintLayout rootView) {
		super(rootView);

		createdAtView = rootView.findViewById(R.id.text_created_at);
		teaserView = rootView.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(CommentSnippet snippet) {
		super.handle(snippet);

		// The shown date is the meta timestamp's last-modified value. A missing meta or timestamp
		// hides the row.
		final String createdAt = snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null
				? snippet.getMeta().getTimestamp().getLastModifiedAt() : null;

		if (createdAt != null) {
			createdAtView.setVisibility(View.VISIBLE);
			createdAtView.setText(dateFormatter.parseDate(createdAt).formatDateTime(131092));

			// The date row is counted against the card's line budget, and the rating row below is
			// counted the same way.
			usedLines += 1;
		} else {
			createdAtView.setVisibility(View.GONE);
		}

		bindText(teaserView, snippet.getTeaserText());

		if (ratingView != null) {
			// Only assessments above 0 show stars, and 0 or less hides the bar. The double is
			// narrowed to float for setRating.
			if (snippet.getAssessment() > 0.0) {
				ratingView.setVisibility(View.VISIBLE);
				ratingView.setRating((float) snippet.getAssessment());

				usedLines += 1;
			} else {
				ratingView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onLinesChanged(int lines) {
		int usedLines;

		// For example, with lines = 4 the teaser gets 3 lines when the rating is shown and 4 when
		// it is hidden.
		if (ratingView != null && ratingView.getVisibility() == View.VISIBLE) {
			usedLines = lines - 1;
		} else {
			usedLines = lines;
		}

		teaserView.setMaxLines(usedLines);
	}
}
