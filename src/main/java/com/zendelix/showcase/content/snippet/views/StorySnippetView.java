/*
 * Fills a story snippet card in three steps. First the base binding runs, then the shared
 * bindCategory helper fills the category, separator and region views, and finally the teaser is
 * bound. The teaser's max lines are set straight to the budget passed to onLinesChanged.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.StorySnippet;

public class StorySnippetView extends BaseSnippetView {
	// UI
	private final TextView categoryView;
	private final TextView separatorView;
	private final TextView regionView;

	private final TextView teaserView;


	StorySnippetView(ConstraintLayout rootView) {
		super(rootView);

		categoryView = rootView.findViewById(R.id.text_category);
		separatorView = rootView.findViewById(R.id.text_separator);
		regionView = rootView.findViewById(R.id.text_region);

		teaserView = rootView.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(StorySnippet snippet) {
		super.handle(snippet);

		// The three views are passed in category, separator, region order, as the helper's
		// parameters expect.
		bindCategory(categoryView, separatorView, regionView, snippet);

		bindText(teaserView, snippet.getTeaserText());
	}


	@Override
	protected void onLinesChanged(int lines) {
		teaserView.setMaxLines(lines);
	}
}
