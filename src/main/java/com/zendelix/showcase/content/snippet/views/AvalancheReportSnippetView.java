/*
 * Binds an avalanche report snippet to its card. After the shared base binding it shows the
 * report's creation date and the teaser text, and it caps the teaser at whatever line budget
 * onLinesChanged receives.
 */
package com.zendelix.showcase.content.snippet.views;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;

public class AvalancheReportSnippetView extends BaseSnippetView {

	private final TextView dateView;
	private final TextView teaserView;

	AvalancheReportSnippetView(ConstraintLayout rootView) {
		super(rootView);

		dateView = rootView.findViewById(R.id.text_date);
		teaserView = rootView.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(AvalancheReportSnippet snippet) {
		super.handle(snippet);

		// The date is read from the report's valid block as its created-at value, parsed, then
		// formatted with flag value 22.
		dateView.setText(dateFormatter.parseDate(snippet.getReport().getValid().getCreatedAt())
				.formatDateTime(22));

		bindText(teaserView, snippet.getTeaserText());
	}

	@Override
	protected void onLinesChanged(int lines) {
		teaserView.setMaxLines(lines);

	}
}
