/*
 * Draws a map scale bar, a horizontal line with end ticks and a centred distance label, sized to a
 * rounded distance. updateScale picks the largest preset step in the current unit system that fits
 * the maximum bar span, formats the label, sets the bar width and redraws. While attached, the
 * view listens to shared preferences; when the distance unit preference changes it reloads the
 * unit system and formatter and recomputes from the last scale it received, if any.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.zendelix.converter.ConverterFactory;
import com.zendelix.erzgebirge.R;
import com.zendelix.format.DistanceFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.units2.UnitSystem;

public class MapScaleView extends View implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final float maxBarWidth = DisplayUtils.dpToPx(getContext(), 70);

	private final float barHeight = DisplayUtils.dpToPx(getContext(), 17);

	private final Paint paint = new Paint();

	private UnitSystem distanceUnitSystem;

	private DistanceFormatter labelFormatter;

	private String label;

	private float barWidth = maxBarWidth;

	/**
	 * NaN marks that updateScale has not run yet, so a unit change before the first update only
	 * reloads the units.
	 */
	private double lastMetersPerPixel;

	public MapScaleView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		paint.setAntiAlias(true);
		paint.setColor(ContextCompat.getColor(getContext(), R.color.oa_gray_4b));
		paint.setStrokeWidth(DisplayUtils.dpToPx(getContext(), 1));
		paint.setTextSize(DisplayUtils.dpToPx(getContext(), 12.5f));

		label = "";
		lastMetersPerPixel = Double.NaN;

		reloadUnits(context);
	}

	public void updateScale(double metersPerPixel) {
		// Traced with 2 pixels per dp: maxBarWidth is 140, 6 m/px gives metersPerDp 3 and
		// maxBarWidthMeters 420, so the metric list settles on 200 and barWidth becomes about
		// 66.7.
		final double metersPerDp = metersPerPixel / DisplayUtils.dpToPx(getContext(), 1);
		double distanceMeters = 0;

		final double maxBarWidthMeters = maxBarWidth * metersPerDp;

		// Any unit system other than the two cases leaves distanceMeters at 0, which gives a
		// zero-width bar and a label formatted from 0.
		switch (distanceUnitSystem)
		{
			case METRIC:
				// Picks the largest step not exceeding the meters the full 70dp bar covers, e.g. 70dp
				// at 3 m/dp is 210 m, giving 200 m.
				final double scaleValList[] = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000,
					50000, 100000, 200000, 500000, 1000000, 2000000, 3000000, 4000000, 5000000};
				// Fallback when even the smallest step is larger than the bar's span.
				distanceMeters = 10;

				for (double distance : scaleValList) {
					if (maxBarWidthMeters < distance) {
						break ;
					}
					distanceMeters = distance;
				}

				break;

			case IMPERIAL:
				final double scaleValFeetList[] = {10, 20, 50, 100, 200, 500, 1000, 2000, 3000};
				final double scaleValMilesList[] = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000};

				final double maxBarWidthFeet = ConverterFactory.getLengthConverter().metersToFeet(maxBarWidthMeters);
				final double oneMileInFeet = ConverterFactory.getLengthConverter().milesToFeet(1);
				double distanceFeet = 0;

				for (double feet : scaleValFeetList) {
					if (maxBarWidthFeet < feet) {
						break ;
					}
					distanceFeet = feet;
				}

				// Mile steps only apply once the span reaches a mile and then override the feet
				// result, e.g. a span of 8000 feet first gets 3000 feet, then 1 mile, since 2
				// miles exceeds 8000 feet.
				if (maxBarWidthFeet >= oneMileInFeet) {
					for (double miles : scaleValMilesList) {
						if (maxBarWidthFeet < miles * oneMileInFeet) {
							break ;
						}
						distanceFeet = miles * oneMileInFeet;
					}
				}

				// A span under 10 feet leaves distanceFeet at 0; the 10 foot fallback then draws a
				// bar wider than the maximum.
				if (distanceFeet == 0) {
					// default on imperial system
					distanceFeet = scaleValFeetList[0];
				}

				distanceMeters = ConverterFactory.getLengthConverter().feetToMeters(distanceFeet);

				break;

			default:
				// nothing to do
				break;
		}

		label = labelFormatter.formatScaledDistance(distanceMeters);
		// The bar grows in proportion to the rounded distance, e.g. 200 m at 3 m/dp is about
		// 67dp.
		barWidth = (float) (distanceMeters / metersPerDp);

		// Kept so a unit preference change can redraw at the same map scale.
		lastMetersPerPixel = metersPerPixel;

		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The bar is centred horizontally, extending half its width each side of the middle.
		float left = ((canvas.getWidth() - barWidth) / 2f);
		float right = ((canvas.getWidth() + barWidth) / 2f);

		canvas.drawLine(left, barHeight, right, barHeight, paint);

		// End ticks run from 60% of barHeight down to the line and are inset by half the stroke
		// width so they sit inside the bar's ends.
		canvas.drawLine(left + (paint.getStrokeWidth()/2f), barHeight * 0.6f, left + (paint.getStrokeWidth()/2f), barHeight, paint);
		canvas.drawLine(right - (paint.getStrokeWidth()/2f), barHeight * 0.6f, right - (paint.getStrokeWidth()/2f), barHeight, paint);

		float textWidth = paint.measureText(label);
		float textLeft = ((canvas.getWidth() - textWidth) / 2f);

		// The baseline at 85% of barHeight keeps the label just above the line drawn at barHeight.
		canvas.drawText(label, textLeft, barHeight * 0.85f, paint);

		super.dispatchDraw(canvas);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registration is tied to attachment, so only an attached view gets preference callbacks;
		// onDetachedFromWindow undoes it.
		PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	private void reloadUnits(final Context context) {
		final FormatterFactory formatterFactory = FormatterFactory.fromContext(context);
		distanceUnitSystem = formatterFactory.resolveUnitSystem();
		labelFormatter = formatterFactory.createDistanceFormatter();
	}

	protected void setPaintColor(int color) {
		paint.setColor(color);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(getContext().getString(R.string.preference_key_app_general_distance_unit_system))) {
			reloadUnits(getContext());

			if (!Double.isNaN(lastMetersPerPixel)) {
				updateScale(lastMetersPerPixel);
			}
		}
	}
}
