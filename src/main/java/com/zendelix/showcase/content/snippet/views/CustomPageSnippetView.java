/*
 * Fills a custom page snippet card with just the teaser text, which gets the full line budget. It
 * also reports no community rating to the base class.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.CustomPageSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

public class CustomPageSnippetView extends BaseSnippetView {

	private final TextView teaserView;

	CustomPageSnippetView(ConstraintLayout rootView) {
		super(rootView);

		teaserView = rootView.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(CustomPageSnippet snippet) {
		super.handle(snippet);

		bindText(teaserView, snippet.getTeaserText());
	}

	@Override
	protected void onLinesChanged(int lines) {
		teaserView.setMaxLines(lines);
	}

	@Override
	protected boolean hasCommunityRating(OoiSnippet snippet) {
		return false;
	}
}
