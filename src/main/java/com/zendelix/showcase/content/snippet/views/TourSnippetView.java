/*
 * Fills a tour snippet card in three parts: an optional title badge taken from the tour's labels,
 * four metrics (duration, length, ascent, descent), and a tag row. The tag row holds the
 * difficulty, one additional label and the open state. A missing metric shows a hyphen, and its
 * accessibility description then says the value is unknown. The metrics block always adds two used
 * lines. The tag row adds one more only the first time tags appear on this view, and the inherited
 * hasRating flag remembers that across binds.
 */
package com.zendelix.showcase.content.snippet.views;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Duration;
import com.zendelix.sdk.objects.ooi.Elevation;
import com.zendelix.sdk.objects.ooi.Label;
import com.zendelix.sdk.objects.ooi.Metrics;
import com.zendelix.sdk.objects.ooi.OpenState;
import com.zendelix.sdk.objects.ooi.snippet.TourSnippet;
import com.zendelix.showcase.content.DifficultyProperty;
import com.zendelix.showcase.content.verbose.views.PropertyView;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.units.PlaceholderBuilder;

import androidx.core.content.ContextCompat;

import java.util.Locale;

public class TourSnippetView extends BaseSnippetView {
	// UI
	private final TextView durationView;
	private final TextView lengthView;
	private final TextView ascentView;
	private final TextView descentView;
	private final PropertyView difficultyView;
	private final PropertyView additionalLabelView;
	private final PropertyView closedLabelView;

	TourSnippetView(ConstraintLayout rootView) {
		super(rootView);

		durationView = rootView.findViewById(R.id.text_duration);
		lengthView = rootView.findViewById(R.id.text_length);
		ascentView = rootView.findViewById(R.id.text_ascent);
		descentView = rootView.findViewById(R.id.text_descent);
		difficultyView = rootView.findViewById(R.id.text_difficulty);
		additionalLabelView = rootView.findViewById(R.id.text_additional_label);
		closedLabelView = rootView.findViewById(R.id.text_closed_label);
	}

	@Override
	public void handle(TourSnippet snippet) {
		super.handle(snippet);

		// PREMIUM takes precedence over TOP when a tour has both labels. With neither label, no
		// title badge is set here.
		if (snippet.hasLabel(Label.PREMIUM)) {
			setTitleText(
					context,
					context.getString(R.string.premium),
					ContextCompat.getColor(context, R.color.oa_premium_gold),
					ContextCompat.getColor(context, R.color.oa_black)
			);
		} else if (snippet.hasLabel(Label.TOP)) {
			final int backgroundColor = ContextCompat.getColor(context, R.color.oa_black);
			final int textColor = ContextCompat.getColor(context, R.color.oa_white);

			setTitleText(
					context,
					context.getString(R.string.label_top).toUpperCase(Locale.ENGLISH),
					backgroundColor,
					LayoutBuilder.isDarkMode(context) ? ColorUtils.darken(textColor) : textColor);
		}

		final Metrics metrics = snippet.getMetrics();

		if (metrics != null) {
			final Duration durationMetrics = metrics.getDuration();

			if (durationMetrics != null) {
				// The minimal duration in minutes is formatted through the user settings. The
				// spoken description spells the same value out in words after the duration label.
				durationView.setText(
						userSettings.fromMinutes(durationMetrics.getMinimal())
								.formatDuration()
				);
				durationView.setContentDescription(
						context.getString(R.string.duration) + " " +
								userSettings.fromMinutes(durationMetrics.getMinimal())
										.formatDurationWords(false)
				);
			} else {
				durationView.setText(R.string.no_value_hyphen);
			}

			final int length = metrics.getLength();
			// The integer length is formatted by the distance formatter, and its content
			// description reuses the text just shown.
			lengthView.setText(distanceFormatter.formatInt(length));
			lengthView.setContentDescription(context.getString(R.string.tacho_total_distance) + " " + lengthView.getText());

			final Elevation elevation = metrics.getElevation();

			if (elevation != null) {
				// Ascent and descent are formatted as altitudes. When elevation is missing, both
				// fall back to a hyphen with an "unknown" description.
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

		// Two used lines are counted for the metrics, even when every value is a hyphen.
		usedLines += 2;

		boolean hasTag = false;

		// The boolean returned by bindView alone decides whether the difficulty tag is shown.
		if (DifficultyProperty.fromTourSnippet(snippet).bindView(context, difficultyView, true)) {
			setVisibilityIfChanged(difficultyView, View.VISIBLE);

			hasTag = true;
		} else {
			setVisibilityIfChanged(difficultyView, View.GONE);
		}

		// At most one additional label is shown. The choice is made in this order: PLAN, then a
		// stages tour, then the first entry of the stage tour info.
		if (snippet.hasLabel(Label.PLAN)) {
			setVisibilityIfChanged(additionalLabelView, View.VISIBLE);

			additionalLabelView.setPropertyTextOptional(context.getString(R.string.tour_plan).toUpperCase(),
					ContextCompat.getColor(context, R.color.oa_gray_57),
					ContextCompat.getColor(context, R.color.oa_white), true
			);

			hasTag = true;
		} else {

			if (snippet.isStagesTour()) {
				setVisibilityIfChanged(additionalLabelView, View.VISIBLE);

				additionalLabelView.setTextFromResource(R.string.stagesTour, true);

				hasTag = true;
			} else {

				// A missing or empty stage info list hides the label.
				if (snippet.getStageTourInfo() == null || snippet.getStageTourInfo().isEmpty()) {
					setVisibilityIfChanged(additionalLabelView, View.GONE);
				} else {
					setVisibilityIfChanged(additionalLabelView, View.VISIBLE);

					final int stage = snippet.getStageTourInfo().get(0).getStage();

					// A stage above 0 is put into the stageApps string, so stage 3 fills that
					// string with "3". A stage of 0 or less falls back to the plain stage text.
					if (stage > 0) {
						additionalLabelView.setPropertyText(PlaceholderBuilder.ofResource(context, R.string.stageApps).putValue(String.valueOf(stage)).getText(), true);
					} else {
						additionalLabelView.setPropertyText(context.getString(R.string.stage), true);
					}

					hasTag = true;
				}
			}
		}

		// When the open state is null, this block is skipped and the closed label's visibility is
		// left unchanged. UNKNOWN hides the label.
		if (snippet.getOpenState() != null) {
			final OpenState openState = snippet.getOpenState();

			if (openState != null && openState != OpenState.UNKNOWN) {

				setVisibilityIfChanged(closedLabelView, View.VISIBLE);

				// Each of the three handled states sets its own string and its own open-state
				// colour.
				switch (openState) {
					case OPENED:
						closedLabelView.setTextFromResourceColored(R.string.openedState_opened,
								ContextCompat.getColor(context, R.color.oa_open_state_opened),
								true
						);
						break;
					case CLOSED:
						closedLabelView.setTextFromResourceColored(R.string.openedState_closed,
								ContextCompat.getColor(context, R.color.oa_open_state_closed),
								true
						);
						break;
					case PARTLY_OPENED:
						closedLabelView.setTextFromResourceColored(R.string.partly_open,
								ContextCompat.getColor(context, R.color.oa_open_state_partly),
								true
						);
						break;
				}

				hasTag = true;
			} else {
				setVisibilityIfChanged(closedLabelView, View.GONE);
			}
		}

		if (hasTag) {
			// The tag row takes one extra line the first time it is shown
			if (!hasRating) {
				usedLines += 1;
			}

			// hasRating stays true after the first tag row, so later binds of this view do not add
			// the line again.
			hasRating = true;
		} else {
			// When a view that showed tags before now has none, the distance view's top padding is
			// set to 20 dp and its other paddings are kept.
			if (hasRating) {
				distanceView.setPadding(
						distanceView.getPaddingLeft(),
						DisplayUtils.dpToPixelSize(context, 20.0f),
						distanceView.getPaddingRight(),
						distanceView.getPaddingBottom()
				);
			}
		}
	}
}
