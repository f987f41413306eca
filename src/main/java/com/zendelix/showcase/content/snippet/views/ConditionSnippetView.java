/*
 * Fills a condition snippet card with a header row and the teaser. The header row holds a date and
 * a region title joined by a separator. The date prefers validFrom, shown inside the
 * date_from_active string on a light-gray background. It falls back to dayOfInspection, shown bare
 * with no background, and is hidden when neither exists. The separator appears only when both date
 * and region are shown. The header counts as one used line when either item is present.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.RelatedRegion;
import com.zendelix.sdk.objects.ooi.snippet.ConditionSnippet;
import com.zendelix.units.PlaceholderBuilder;

public class ConditionSnippetView extends BaseSnippetView {
	// UI
	private final TextView dayOfInspectionView;
	private final TextView separatorView;
	private final TextView regionView;

	private final TextView teaserView;

	ConditionSnippetView(ConstraintLayout rootView) {
		super(rootView);

		dayOfInspectionView = rootView.findViewById(R.id.text_day_of_inspection);
		separatorView = rootView.findViewById(R.id.text_separator);
		regionView = rootView.findViewById(R.id.text_region);

		teaserView = rootView.findViewById(R.id.text_teaser);
	}

	@Override
	public void handle(ConditionSnippet snippet) {
		super.handle(snippet);

		boolean dayOfInspectionAdded = false;

		if (snippet.getValidFrom() != null) {
			final String dateFromActiveString = dateFormatter.parseDate(snippet.getValidFrom())
					.formatDateTime(131092);

			dayOfInspectionView.setVisibility(View.VISIBLE);
			dayOfInspectionView.setText(PlaceholderBuilder.ofResource(dayOfInspectionView.getContext(), R.string.date_from_active)
					.putValue(dateFromActiveString)
					.getText());
			// Because this branch sets a gray background, the dayOfInspection branch below has to
			// clear it.
			dayOfInspectionView.setBackgroundColor(dayOfInspectionView.getContext().getColor(R.color.oa_light_gray));

			dayOfInspectionAdded = true;
		} else if (snippet.getDayOfInspection() == null) {
			dayOfInspectionView.setVisibility(View.GONE);
		} else {
			dayOfInspectionView.setVisibility(View.VISIBLE);
			dayOfInspectionView.setText(dateFormatter.parseDate(snippet.getDayOfInspection())
					.formatDateTime(131092));
			// This clears the gray background that an earlier validFrom bind may have left on this
			// view.
			dayOfInspectionView.setBackground(null);

			dayOfInspectionAdded = true;
		}

		boolean regionAdded = false;

		final RelatedRegion relatedRegion = snippet.getPrimaryRegion();
		// A missing region and a region without a title are treated alike: both hide the region
		// and the separator.
		final String regionTitle = relatedRegion != null ? relatedRegion.getTitle() : null;

		if (regionTitle != null) {
			regionView.setText(regionTitle);
			regionView.setVisibility(View.VISIBLE);

			// The separator sits only between two shown items. With no date it stays hidden, so
			// the region starts the row.
			separatorView.setVisibility(dayOfInspectionAdded ? View.VISIBLE : View.GONE);

			regionAdded = true;
		} else {
			regionView.setVisibility(View.GONE);
			separatorView.setVisibility(View.GONE);
		}

		// fit layout
		if (dayOfInspectionAdded || regionAdded) {
			// Date and region share one row, so only one line is counted even when both are shown.
			usedLines += 1;
		}

		bindText(teaserView, snippet.getTeaserText());
	}


	@Override
	protected void onLinesChanged(int lines) {
		teaserView.setMaxLines(lines);
	}
}
