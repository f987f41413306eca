/*
 * Lays out legend items in a grid of equal cells and draws single legend entries as colored label
 * bitmaps. onMeasure sizes the view and stores measuredWidth, which onLayout then reads, so layout
 * relies on a measure pass first. Both passes use the same column count: the view width divided by
 * the widest child plus 16 px, at least one. onLayout fills cells row by row and mirrors the order
 * for right-to-left layouts.
 */
package com.zendelix.showcase.content.verbose.views.elevationprofile;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.sdk.OAGlide;
import com.zendelix.sdk.objects.ooi.LegendEntry;
import com.zendelix.showcase.framework.ColorUtils;

import java.util.ArrayList;

public class ElevationProfileLegendView extends ViewGroup
{
	private int columnPadding;
	private int rowPadding;
	/**
	 * Fallback width when layout params give neither a fixed width nor MATCH_PARENT.
	 */
	private int screenWidth;
	private int gravity;
	/**
	 * Written by onMeasure and read by onLayout as the row width to fill.
	 */
	private int measuredWidth;
	private ArrayList<Integer> rowWidths;

	public ElevationProfileLegendView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public void setGravity(int gravity)
	{
		this.gravity = gravity;
	}

	public void setRowPadding(float rowPadding)
	{
		this.rowPadding = DisplayUtils.dpToPixelSize(getContext(), rowPadding);
	}

	public void setColumnPadding(float columnPadding)
	{
		this.columnPadding = DisplayUtils.dpToPixelSize(getContext(), columnPadding);
	}

	private void readAttributes(Context context, AttributeSet attrs)
	{
		initDisplay(context);

		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.gravity, android.R.attr.maxLines});
		gravity = a.getInteger(0, Gravity.NO_GRAVITY);
		a.recycle();

		a = getContext().obtainStyledAttributes(attrs, R.styleable.LegendView);
		rowPadding = a.getDimensionPixelSize(1, 0);
		columnPadding = a.getDimensionPixelSize(0, 0);
		a.recycle();
	}

	private void initDisplay(Context context)
	{
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		rowWidths = new ArrayList<>();
		gravity = Gravity.NO_GRAVITY;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		View v;

		int childCount = getChildCount();
		boolean isRTL = getResources().getBoolean(R.bool.is_right_to_left);

		float currentLeft = isRTL ? measuredWidth : 0;
		int topOffset;
		float width = measuredWidth;
		int cols;
		float maxWidth = 0;
		float maxHeight = 0;

		for (int i = 0; i < childCount; i++)
		{
			v = getChildAt(i);

			// This pass includes GONE children, so a hidden wide child still widens every cell.
			maxWidth = Math.max(v.getMeasuredWidth(), maxWidth);
			maxHeight = Math.max(v.getMeasuredHeight(), maxHeight);
		}

		maxWidth += 16;
		maxHeight += 16;

		// In RTL the first cell starts one cell width in from the right edge.
		currentLeft = isRTL ? currentLeft - maxWidth : 0;
		// For example a 1000 px row with a widest child of 184 px gives cells of 200 px and 5
		// columns.
		cols = Math.max(1, (int) (width / maxWidth));

		int currentTop = 0;
		for (int i = 0; i < childCount; i++)
		{
			v = getChildAt(i);
			if (v.getVisibility() == View.GONE)
			{
				// GONE children are skipped; the remaining children are still laid out.
				continue;
			}
			int childWidth = v.getMeasuredWidth() + v.getPaddingRight() + v.getPaddingLeft();
			int childHeight = v.getMeasuredHeight() + v.getPaddingTop() + v.getPaddingBottom();

			topOffset = currentTop;

			// In RTL a child spans the full cell width; otherwise it spans its own width plus
			// padding from the cell's left edge.
			v.layout((int) currentLeft, topOffset, (int) (isRTL ? currentLeft + maxWidth : currentLeft + childWidth), topOffset + childHeight);

			// Column position comes from the child index, so a skipped GONE child still counts
			// toward filling its row.
			if (i % cols == cols - 1)
			{
				currentTop += maxHeight;
				currentLeft = isRTL ? measuredWidth - maxWidth : 0;
			}
			else
			{
				currentLeft = isRTL ? currentLeft - maxWidth : currentLeft + maxWidth;
			}
		}
	}

	public static Bitmap createLegendBitmap(Context context, LegendEntry legendEntry, float width)
	{

		Rect bounds = new Rect();

		Paint textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(DisplayUtils.dpToPx(context, 11));
		textPaint.setAntiAlias(true);

		final float padding = DisplayUtils.dpToPx(context, 2);
		final float paddingV = DisplayUtils.dpToPx(context, 2);

		textPaint.getTextBounds(legendEntry.getTitle(), 0, legendEntry.getTitle().length(), bounds);

		// Without a usable width the bitmap is the text plus one padding on each side, and its
		// height adds three vertical paddings to the text height.
		float w = 2 * padding + bounds.width();
		float h = 3 * paddingV + bounds.height();

		float xPosition = padding;
		float maximumWidth = width - bounds.width() - 2 * padding;

		// A given width is used only if it leaves room for the text plus padding, and the text is
		// then centered: width 100 px, text 60 px and padding 4 px leave 32, so the bitmap is 100
		// px wide and the text starts at 20.
		if (width > 0 && maximumWidth > 0)
		{
			w = width;
			xPosition = (width - bounds.width()) / 2f;
		}

		Bitmap bmp = OAGlide.get(context).getBitmapPool().get((int) w, (int) h, Bitmap.Config.ARGB_8888);

		Paint rect = new Paint();
		rect.setColor(ColorUtils.parseColorOrZero(legendEntry.getColor()));

		// A color that parses to 0 is transparent, which isLightColor treats as light, so the text
		// turns black.
		if (isLightColor(rect.getColor()))
		{
			textPaint.setColor(Color.BLACK);
		}

		Rect dst = new Rect(0, 0, (int) w, (int) h);
		Canvas canvas = new Canvas(bmp);
		canvas.drawRect(dst, rect);
		canvas.drawText(legendEntry.getTitle(), xPosition, paddingV + bounds.height(), textPaint);

		return bmp;
	}


	/**
	 * Uses a weighted brightness with 200 as the light threshold: white gives exactly 255 and is
	 * light, pure red gives about 125 and is dark. Only the exact value 0 returns early; alpha is
	 * otherwise ignored.
	 */
	public static boolean isLightColor(int color)
	{
		// A fully transparent color counts as light.
		if (Color.TRANSPARENT == color)
		{
			return true;
		}
		boolean rtnValue;
		int[] rgb = {Color.red(color), Color.green(color), Color.blue(color)};
		int brightness = (int) Math.sqrt(rgb[0] * rgb[0] * .241 + rgb[1]
			* rgb[1] * .691 + rgb[2] * rgb[2] * .068);
		if (brightness < 200)
		{
			rtnValue = false;
		}
		else
		{
			rtnValue = true;
		}
		return rtnValue;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int childCount = getChildCount();

		rowWidths.clear();
		rowWidths.add(0);

		measuredWidth = resolveWidth(MeasureSpec.getSize(widthMeasureSpec));
		int widestChild = 0;

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);
			try
			{
				// measureChildWithMargins needs MarginLayoutParams; with plain params it throws a
				// ClassCastException, and measureChild is used instead.
				measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			}
			catch (Exception e)
			{
				measureChild(child, widthMeasureSpec, heightMeasureSpec);

			}
			widestChild = Math.max(child.getMeasuredWidth(), widestChild);
		}

		// Same column formula as onLayout, taken from this first pass over all children including
		// GONE ones.
		int cols = Math.max(1, (int) (measuredWidth / ((float) widestChild + 16)));
		int row = 0;

		int currentWidth = 0;
		int currentHeight = 0;
		int totalHeight = 0;
		int lastPadding = 0;

		for (int i = 0; i < childCount; i++)
		{
			View child = getChildAt(i);

			if (child.getVisibility() != GONE)
			{
				try
				{
					measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
				}
				catch (Exception e)
				{
					measureChild(child, widthMeasureSpec, heightMeasureSpec);

				}
				int childWidth = child.getMeasuredWidth() + child.getPaddingRight() + child.getPaddingLeft();
				int childHeight = child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom();

				currentWidth = Math.max(currentWidth, childWidth);
				if (i % cols == cols - 1)
				{
					// At a row's last column the row's tallest child plus rowPadding is added to
					// the total: five visible children in two columns add two full rows, and the
					// fifth child's height is added after the loop.
					currentHeight = Math.max(currentHeight, childHeight);
					row++;
					rowWidths.add(childWidth);
					totalHeight = totalHeight + rowPadding + currentHeight;
					currentHeight = 0;
				}
				else
				{
					rowWidths.set(row, rowWidths.get(row) + lastPadding + childWidth);
					currentHeight = Math.max(currentHeight, childHeight);
					lastPadding = columnPadding;
				}
			}
		}

		// With WRAP_CONTENT the width shrinks to the widest visible child including its padding.
		if (getLayoutParams().width == LayoutParams.WRAP_CONTENT)
		{
			measuredWidth = currentWidth;
		}

		// The last partial row adds no rowPadding; the view's own vertical padding is added once.
		int measuredHeight = (int) (totalHeight + (currentHeight + getPaddingTop() + getPaddingBottom()));

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private int resolveWidth(int parentWidth)
	{
		// A fixed width in pixels wins, MATCH_PARENT takes the spec size, and WRAP_CONTENT or
		// missing params fall back to the screen width.
		int width = screenWidth;
		if (getLayoutParams() != null)
		{
			if (getLayoutParams().width > 0)
			{
				width = getLayoutParams().width;
			}
			else if (getLayoutParams().width == LayoutParams.MATCH_PARENT)
			{
				width = parentWidth;
			}
		}
		return width;
	}
}
