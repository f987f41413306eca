/*
 * Shows a tour's way types as a bar of colored segments, each sized by its share of the total
 * length, plus a legend of items labeled with their percentage. setData stores the tour, clears
 * the cached total and rebuilds both; margins from setMargins are read only during that rebuild,
 * so they must be set first. The total is summed once per tour and shared by the bar and every
 * legend item.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendelix.erzgebirge.R;
import com.zendelix.units.PlaceholderBuilder;
import com.zendelix.units.ValueFormatter;
import com.zendelix.format.FormatterFactory;
import com.zendelix.format.PercentFormatter;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.display.ScreenSize;
import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.showcase.framework.ColorUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ElevationProfileWayTypeView extends LinearLayout
{

	private LinearLayout colorBlock;
	private int barHeight;
	private PercentFormatter formatter;
	private ElevationProfileLegendView legendView;
	private Tour tour;
	/**
	 * NaN marks the total as not yet computed; it is cached per tour and reset when setData is
	 * called.
	 */
	private double totalLength = Double.NaN;

	private int rightMargin;
	private int leftMargin;

	public ElevationProfileWayTypeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context)
	{
		View v = inflate(context, R.layout.elevation_profile_extended_bottom, this);

		legendView = v.findViewById(R.id.tagCloudView);
		colorBlock = v.findViewById(R.id.lLColoredBlock);

		formatter = FormatterFactory.fromContext(getContext()).createPercentFormatter();

		setOrientation(VERTICAL);

		barHeight = DisplayUtils.dpToPixelSize(getContext(), 8);
	}

	private void refresh()
	{
		// Nothing is drawn until a tour has been set.
		if (legendView == null || tour == null)
		{
			return;
		}
		ViewGroup.LayoutParams layoutParams = getLayoutParams();
		if (layoutParams instanceof MarginLayoutParams)
		{
			MarginLayoutParams margin = (MarginLayoutParams) layoutParams;
			margin.leftMargin = leftMargin;
			margin.rightMargin = rightMargin;
		}
		List<LegendEntry> legend = tour.getWayTypeInfo().getLegend();
		// Entries are sorted longest first, so the bar and the legend use the same order.
		Collections.sort(legend, new LengthComparator());
		// Both containers are emptied so a repeated setData replaces rather than appends.
		legendView.removeAllViews();
		colorBlock.removeAllViews();

		double wholewayLength = computeTotalLength();
		for (LegendEntry legendEntry : legend)
		{
			LegendItemView legendItemView = new LegendItemView(getContext(), legendEntry);
			legendView.addView(legendItemView);

			View colorV = new View(getContext());
			colorV.setBackgroundColor(ColorUtils.parseColorOrZero(legendEntry.getColor()));
			// The share of the total length: 3 of 12 gives 0.25, and with a 1080 px screen and 40
			// px margins on each side the segment is 250 px. If every entry has length 0 the share
			// is NaN, which the int cast turns into a width of 0.
			double length = legendEntry.getLength() * 100 / wholewayLength / 100;

			ScreenSize screenSize = ScreenSize.fromContext(getContext());
			final double width = (screenSize.getWidth() - rightMargin - leftMargin) * length;
			colorV.setLayoutParams(new ViewGroup.LayoutParams((int) width, barHeight));
			colorBlock.addView(colorV);
		}
	}

	private double computeTotalLength()
	{
		if (Double.isNaN(totalLength))
		{
			totalLength = 0d;

			List<LegendEntry> entries = tour.getWayTypeInfo().getLegend();
			for (LegendEntry legendEntry : entries)
			{
				totalLength += legendEntry.getLength();
			}
		}

		return totalLength;
	}

	public void setData(Tour tour)
	{
		this.tour = tour;
		totalLength = Double.NaN;
		refresh();
	}

	public void setMargins(int rightMargin, int leftMargin)
	{
		// Stored only; they reach the layout params and segment widths on the next setData.
		this.rightMargin = rightMargin;
		this.leftMargin = leftMargin;
	}

	/**
	 * Raw Comparator: both arguments are cast to LegendEntry, so the list must hold only legend
	 * entries.
	 */
	class LengthComparator implements Comparator
	{
		@Override
		public int compare(Object object, Object nextObject)
		{
			LegendEntry currentCategory = (LegendEntry) object;
			LegendEntry nextCategory = (LegendEntry) nextObject;

			return compareByLength(currentCategory, nextCategory);
		}

		public int compareByLength(LegendEntry currentCategory, LegendEntry nextCategory)
		{
			// Longest first; equal lengths compare as 0.
			return Double.compare(nextCategory.getLength(), currentCategory.getLength());
		}
	}

	/**
	 * Inner class, so each item uses the enclosing view's formatter and cached total.
	 */
	class LegendItemView extends LinearLayout
	{
		public LegendItemView(Context context, LegendEntry entry)
		{
			super(context);
			bindEntry(context, null, entry);
		}

		private void bindEntry(Context context, AttributeSet attrs, LegendEntry entry)
		{
			View v = inflate(context, R.layout.view_legend, this);

			TextView legendText = v.findViewById(R.id.legendText);
			View legendColor = v.findViewById(R.id.legendColor);

			double wholewayLength = computeTotalLength();
			if (entry != null)
			{
				// Percent of the total: 3 of 12 gives 25, formatted with one decimal and put in
				// parentheses after the title.
				double percent = entry.getLength() * 100 / wholewayLength;
				String formattedPercent = formatter.setPercent(percent).formatWithValueFormat(ValueFormatter.oneDecimal());
				legendText.setText(PlaceholderBuilder.of(context).append(entry.getTitle()).parenthesize(formattedPercent).getText());
				legendColor.setBackgroundColor(ColorUtils.parseColorOrZero(entry.getColor()));
			}
		}

	}
}
