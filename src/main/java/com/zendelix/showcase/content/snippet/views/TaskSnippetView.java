/*
 * Fills a task snippet card with an optional updated date and the teaser. A shown date adds one to
 * usedLines, and onLinesChanged sets the teaser's max lines to the given budget.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.snippet.TaskSnippet;

public class TaskSnippetView extends BaseSnippetView {

	private final TextView updatedAtView;
	private final TextView teaserView;

	TaskSnippetView(ConstraintLayout rootView) {
		super(rootView);

		updatedAtView = rootView.findViewById(R.id.text_updated_at);
		teaserView = rootView.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(TaskSnippet snippet) {
		super.handle(snippet);

		// The date is the meta timestamp's last-modified value. A missing meta or timestamp hides
		// the row instead of failing.
		final String updatedAt = snippet.getMeta() != null && snippet.getMeta().getTimestamp() != null
				? snippet.getMeta().getTimestamp().getLastModifiedAt() : null;

		if (updatedAt != null) {
			updatedAtView.setVisibility(View.VISIBLE);
			updatedAtView.setText(dateFormatter.parseDate(updatedAt)
					.formatDateTime(131092));

			usedLines += 1;
		} else {
			updatedAtView.setVisibility(View.GONE);
		}

		bindText(teaserView, snippet.getTeaserText());
	}

	@Override
	protected void onLinesChanged(int lines) {
		teaserView.setMaxLines(lines);
	}
}
