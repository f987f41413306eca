package com.zendelix.showcase.framework.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

/**
 * Draws a dot row over a reserved strip at the bottom of a horizontally paging list, with the
 * current page shown as a dot that stretches toward the next while swiping.
 */
public class PageIndicatorDecoration extends RecyclerView.ItemDecoration {

	private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
	private final RectF rect = new RectF();
	private final Paint paint = new Paint();

	private final int backgroundColor;
	private final float dotSize;
	private final float dotSpacing;
	private final float dotRadius;
	private final int dotColor;
	private final int activeColor;
	private final int bottomHeight;

	private final boolean rtl;

	public PageIndicatorDecoration(
		Context context,
		@ColorRes int activeColor,
		@ColorRes int dotColor) {
		// -1 selects the theme background and the default 32dp strip height.
		this(context, -1, activeColor, dotColor, -1);
	}

	public PageIndicatorDecoration(
		Context context,
		@ColorRes int backgroundColor,
		@ColorRes int activeColor,
		@ColorRes int dotColor,
		int bottomHeight) {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		dotRadius = DisplayUtils.dpToPixelSize(context, 4); // radius is half of diameter
		// bottomHeight is in pixels; -1 means use 32dp.
		this.bottomHeight = bottomHeight == -1 ? DisplayUtils.dpToPixelSize(context, 32) : bottomHeight;
		dotSize = DisplayUtils.INSTANCE.spToPx(context, 16);
		dotSpacing = DisplayUtils.dpToPixelSize(context, 4);

		rtl = context.getResources().getBoolean(R.bool.is_right_to_left);

		int themeColor = 0;
		if (backgroundColor == -1) {
			TypedValue typedValue = new TypedValue();
			if (context.getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true)) {
				// The resolved resource id of the theme's background colour is used; a literal
				// colour value has no resource id, so its resolved data is used instead.
				backgroundColor = typedValue.resourceId;
				themeColor = typedValue.data;
			} else {
				backgroundColor = R.color.oa_white;
			}
		}
		this.backgroundColor = backgroundColor == 0 ? themeColor : ContextCompat.getColor(context, backgroundColor);
		this.activeColor = ContextCompat.getColor(context, activeColor);
		this.dotColor = ContextCompat.getColor(context, dotColor);
	}

	@Override
	public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		super.onDrawOver(c, parent, state);

        if (parent.getAdapter() == null) {
            return;
        }

        int itemCount = parent.getAdapter().getItemCount();

        if (parent.getAdapter() instanceof PagingAdapter) {
            // The trailing loading row is not a page, so it gets no dot.
            itemCount -= 1; // Paging items should always be last position
        }

        // center horizontally, calculate width and subtract half from center
		float totalLength = dotSize * itemCount;
		float paddingBetweenItems = Math.max(0, itemCount - 1) * dotSpacing;
		float elementsWidth = totalLength + paddingBetweenItems;
		// Start x of the centred dot row; in RTL it is mirrored so dots are laid out leftward from
		// the right side.
		float xPadding = (parent.getWidth() - elementsWidth) / 2f;
		xPadding = rtl ? parent.getWidth() - xPadding : xPadding;

        // center vertically in the horizontal padding block
        float yPosition = parent.getHeight() - bottomHeight / 2f;

        // draw page background
        if (itemCount > 1) {
            paint.setColor(backgroundColor);
            c.drawRect(0, parent.getHeight() - bottomHeight, c.getWidth(), parent.getHeight(), paint);

            // draw inactive page dots
			drawInactiveDots(c, xPadding, yPosition, itemCount);

			// find active page (which should be highlighted)
			LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
			int index = layoutManager.findFirstVisibleItemPosition();
			// -1 means no visible item, e.g. during an empty layout, so no active dot is drawn.
			if (index == -1) {
				return;
			}

			// find offset of active page (if the user is scrolling)
			final View activeChild = layoutManager.findViewByPosition(index);
			int left = activeChild.getLeft();
			int width = activeChild.getWidth();
			float width2b = width;

			// on swipe the active item will be positioned from [-width, 0]
			// interpolate offset for smooth animation
			float progress = interpolator.getInterpolation(left * -1 / width2b);

			drawActiveDot(c, xPadding, yPosition, index, progress);
		}
    }

	private void drawInactiveDots(Canvas c, float xStart, float yPosition, int itemCount) {
		final int direction = rtl ? -1 : 1;

		paint.setColor(dotColor);
		float xPos = xStart;
		float step = dotSize + dotSpacing;
		for (int i = 0; i < itemCount; i++) {
			// Each dot centre is offset by one diameter from its slot start.
			c.drawCircle(rtl ? xPos - dotRadius*2 : xPos + dotRadius*2, yPosition, dotRadius, paint);
			xPos += direction * step;
		}
	}

	private void drawActiveDot(
		Canvas c, float xStart, float yPosition, int activePosition, float progress) {
		// width of item indicator including padding
		final float itemWidth = dotSize + dotSpacing;

		// Slot start of the active page, one step of dot size plus spacing per page.
		float activeStart = rtl ? xStart - activePosition * itemWidth : xStart + activePosition * itemWidth;
		// simple fast draw when no transition between two drawn dots is needed
		if (progress == 0) {
			paint.setColor(activeColor);
			c.drawCircle(rtl ? activeStart - dotRadius * 2 : activeStart + dotRadius * 2, yPosition, dotRadius, paint);

		} else {
			// Peaks at 0.5, so the pill is longest mid-swipe and shrinks back to a dot as it
			// reaches the next slot.
			float progresshalf = progress >= 0.5f ? 1f - progress : progress;

			paint.setColor(activeColor);

            // draw the line for active item
			if (rtl) {
				rect.right = activeStart - dotRadius - progress * itemWidth;
				rect.left = rect.right - dotRadius * 2;
				rect.left -= progresshalf * itemWidth;
			} else {
				// The pill's leading edge moves by progress times one slot while its length grows
				// by progresshalf, giving the stretch effect.
				rect.left = activeStart + dotRadius + progress * itemWidth;
				rect.right = rect.left + dotRadius * 2;
				rect.right += progresshalf * itemWidth;
			}

			rect.top = yPosition - dotRadius;
			rect.bottom = rect.top + dotRadius * 2;
            c.drawRoundRect(rect, dotRadius, dotRadius, paint);
        }
    }

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		// Every item reserves the strip at its bottom, so the indicator never covers item content.
		outRect.bottom = bottomHeight;
    }
}
