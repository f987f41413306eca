/*
 * Fills a webcam snippet card the same way as a story card. The base binding runs first, then
 * bindCategory fills the category, separator and region views, then the teaser is bound. The
 * teaser's max lines are set straight to the budget onLinesChanged receives.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;

public class WebcamSnippetView extends BaseSnippetView {
	// UI
	private final TextView categoryView;
	private final TextView separatorView;
	private final TextView regionView;

	private final TextView teaserView;

	WebcamSnippetView(ConstraintLayout rootView) {
		super(rootView);

		categoryView = rootView.findViewById(R.id.text_category);
		separatorView = rootView.findViewById(R.id.text_separator);
		regionView = rootView.findViewById(R.id.text_region);

		teaserView = rootView.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(WebcamSnippet snippet) {
		super.handle(snippet);

		bindCategory(categoryView, separatorView, regionView, snippet);

		// The teaser is bound after the category row, in the same order as the story card.
		bindText(teaserView, snippet.getTeaserText());
	}

	@Override
	protected void onLinesChanged(int lines) {
		teaserView.setMaxLines(lines);
	}
}
