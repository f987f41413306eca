/*
 * Fills a track snippet card with duration, length, ascent and descent, a fixed TRACK label and
 * the creation date, and counts three used lines. Duration prefers the moving time and falls back
 * to the minimal one. Missing metrics show a hyphen with an "unknown" description. onLinesChanged
 * hides the label and date when the font is scaled up and the line budget is below three. It shows
 * both again once neither is visible and that condition no longer holds.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.snippet.TrackSnippet;
import com.zendelix.showcase.content.verbose.views.PropertyView;

import androidx.core.content.ContextCompat;

public class TrackSnippetView extends BaseSnippetView {
	// UI
	private final TextView durationView;
	private final TextView lengthView;
	private final TextView ascentView;
	private final TextView descentView;

	private final PropertyView additionalLabelView;

	private final TextView dateView;

	TrackSnippetView(ConstraintLayout rootView) {
		super(rootView);

		durationView = rootView.findViewById(R.id.text_duration);
		lengthView = rootView.findViewById(R.id.text_length);
		ascentView = rootView.findViewById(R.id.text_ascent);
		descentView = rootView.findViewById(R.id.text_descent);
		additionalLabelView = rootView.findViewById(R.id.text_additional_label);
		dateView = rootView.findViewById(R.id.text_date);
	}

	@Override
	public void handle(TrackSnippet snippet) {
		super.handle(snippet);

		final Metrics metrics = snippet.getMetrics();

		if (metrics != null) {
			final Duration durationMetrics = metrics.getDuration();

			if (durationMetrics != null) {
				// For tracks we prefer the moving duration
				final double durationSeconds = durationMetrics.getMoving() != null ? durationMetrics.getMoving() : durationMetrics.getMinimal();

				durationView.setText(
						userSettings.fromMinutes(durationSeconds)
								.formatDuration()
				);
				durationView.setContentDescription(context.getString(R.string.duration) + " " + userSettings.fromMinutes(durationSeconds)
						.formatDurationWords(false));
			} else {
				durationView.setText(R.string.no_value_hyphen);
			}

			final int length = metrics.getLength();
			// Length and elevation use the same formatting and hyphen fallbacks as the tour view.
			lengthView.setText(distanceFormatter.formatInt(length));
			lengthView.setContentDescription(context.getString(R.string.tacho_total_distance) + " " + lengthView.getText());

			final Elevation elevation = metrics.getElevation();

			if (elevation != null) {
				ascentView.setText(unitFormatter.formatAltitude(elevation.getAscent()));
				ascentView.setContentDescription(context.getString(R.string.ascent) + " " + ascentView.getText());

				descentView.setText(unitFormatter.formatAltitude(elevation.getDescent()));
				descentView.setContentDescription(context.getString(R.string.descent) + " " + descentView.getText());
			} else {
				ascentView.setText(R.string.no_value_hyphen);
				ascentView.setContentDescription(context.getString(R.string.ascent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

				descentView.setText(R.string.no_value_hyphen);
				descentView.setContentDescription(context.getString(R.string.descent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
			}
		} else {
			durationView.setText(R.string.no_value_hyphen);
			durationView.setContentDescription(context.getString(R.string.duration) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

			lengthView.setText(R.string.no_value_hyphen);
			lengthView.setContentDescription(context.getString(R.string.tacho_total_distance) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

			ascentView.setText(R.string.no_value_hyphen);
			ascentView.setContentDescription(context.getString(R.string.ascent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));

			descentView.setText(R.string.no_value_hyphen);
			descentView.setContentDescription(context.getString(R.string.descent) + " " + context.getString(com.zendelix.skyline.R.string.unknown));
		}

		// The TRACK label is bound on every call. This differs from tours, whose additional label
		// depends on labels and stages.
		additionalLabelView.setPropertyTextOptional(context.getString(R.string.track).toUpperCase(),
				ContextCompat.getColor(context, R.color.oa_gray_57),
				ContextCompat.getColor(context, R.color.oa_white),
				true
		);

		// The date uses the created-at timestamp and flag value 131093, which differs from the
		// 131092 used for the other snippet dates.
		dateView.setText(dateFormatter.parseDate(snippet.getMeta().getTimestamp().getCreatedAt())
				.formatDateTime(131093));

		// Three used lines are counted regardless of which values are shown.
		usedLines += 3;
	}

	@Override
	protected void onLinesChanged(int lines) {
		// Remove date and track type property if there are to many elements for the text size
		if (context.getResources().getConfiguration().fontScale > 1 && lines < 3) {
			additionalLabelView.setVisibility(View.GONE);
			dateView.setVisibility(View.GONE);
		} else if (dateView.getVisibility() != View.VISIBLE && additionalLabelView.getVisibility() != View.VISIBLE) {
			dateView.setVisibility(View.VISIBLE);
			additionalLabelView.setVisibility(View.VISIBLE);
		}
	}
}
