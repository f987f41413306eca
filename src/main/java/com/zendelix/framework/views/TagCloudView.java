package com.zendelix.framework.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zendelix.framework.Resources2.Bools;
import com.zendelix.framework.Resources2.Styleables;
import com.zendelix.framework.display.DisplayUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * TagCloudView lays out its children in rows, starting a new row when the current one is full.
 *
 */
public class TagCloudView extends ViewGroup {

    private int screenWidth;

    private int contentWidth;

    private int columnPadding;

    private int rowPadding;

    private int gravity;

    private int maxLines;

    private ArrayList<Integer> lineWidths;

    public TagCloudView(Context context) {
        super(context);
        initDisplay(context);
    }

    public TagCloudView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagCloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    public void setGravity(int parsedGravity) {
        this.gravity = parsedGravity;
    }

    public void setRowPadding(float padding) {
        // These setters take dp and store pixels. The XML attributes are read directly as pixel
        // sizes.
        this.rowPadding = DisplayUtils.dpToPixelSize(getContext(), padding);
    }

    public void setColumnPadding(float padding) {
        this.columnPadding = DisplayUtils.dpToPixelSize(getContext(), padding);
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // defaults
        initDisplay(context);

        // layout params
        TypedArray gravityArray = getContext().obtainStyledAttributes(attrs, new int[] {android.R.attr.gravity, android.R.attr.maxLines});
        gravity = gravityArray.getInteger(0, 0);
        // A maxLines of -1 means there is no row limit. Both layout branches treat any negative
        // value as unlimited.
        maxLines = gravityArray.getInteger(1, -1);
        gravityArray.recycle();

        // our params
        TypedArray tagCloudViewAttrs = getContext().obtainStyledAttributes(
                attrs, Styleables.TagCloudView);
        rowPadding = tagCloudViewAttrs.getDimensionPixelSize(Styleables.TagCloudView_rowPadding, 0);
        columnPadding = tagCloudViewAttrs.getDimensionPixelSize(Styleables.TagCloudView_columnPadding, 0);
        tagCloudViewAttrs.recycle();
    }

    private void initDisplay(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        screenWidth = size.x;

        // defaults
        lineWidths = new ArrayList<Integer>();
        gravity = Gravity.NO_GRAVITY;
        maxLines = -1;

        // These defaults are also set in the attribute constructor before the attributes overwrite
        // them.
        setFocusable(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int childCount = getChildCount();
        final Resources resources = getResources();
        final boolean isRtl = resources.getBoolean(Bools.is_rtl);

        // Rows fill from the right in these cases: RIGHT, START or no gravity under RTL, and END
        // under LTR.
        final boolean isRightAligned = gravity == Gravity.RIGHT ||
                (isRtl && (gravity == Gravity.NO_GRAVITY || gravity == Gravity.START)) ||
                (!isRtl && gravity == Gravity.END);
        if (isRightAligned) {

            int maxWidth = r - getPaddingRight() - l;
            // This holds the left padding, which is the lowest left edge a child may reach before
            // wrapping.
            int startTop = getPaddingLeft();
            int startLeft = maxWidth;
            int startRight;

            int rowCount = 1;
            int currentTop = getPaddingTop();
            int rowHeight = 0;

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    int viewWidth = child.getMeasuredWidth() + child.getPaddingRight() + child.getPaddingLeft();
                    int viewHeight = child.getMeasuredHeight()+ child.getPaddingBottom() + child.getPaddingTop();

                    // Column padding is added only between children, not before the first child in
                    // a row.
                    startRight = startLeft < maxWidth ? startLeft - columnPadding : startLeft;
                    startLeft = startRight - viewWidth;
                    if (startLeft < startTop) {
                        rowCount++;
                        // rowCount starts at 1 here, so a row past the limit is rejected with a >
                        // comparison. The left-aligned branch counts from 0 and uses >=.
                        if(maxLines > -1 && rowCount > maxLines) {
                            break;
                        }
                        // A new row moves down by the height of the tallest child in the previous
                        // row, plus rowPadding.
                        currentTop += rowHeight + rowPadding;
                        rowHeight = 0;
                        startRight = maxWidth;
                        startLeft = startRight - viewWidth;
                    }

                    // calculate position and layout; the left edge is where the next child ends
                    child.layout(startLeft, currentTop, startRight, currentTop + viewHeight);
                    rowHeight = Math.max(rowHeight, viewHeight);
                }
            }
        } else {
            // Under CENTER, each row is offset using lineWidths computed in onMeasure, so measure
            // and layout must wrap at the same children.
            int startLeft = getLineStart(0);
            int maxWidth = getLineEnd(0);
            int startRight;

            int rowCount = 0;
            int currentTop = getPaddingTop();
            int rowHeight = 0;

            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    int viewWidth = child.getMeasuredWidth() + child.getPaddingRight() + child.getPaddingLeft();
                    int viewHeight = child.getMeasuredHeight()+ child.getPaddingTop() + child.getPaddingBottom();

                    startRight = startLeft + (startLeft > getLineStart(rowCount) ? columnPadding : 0);
                    if (startRight + viewWidth > maxWidth) {
                        rowCount++;
                        if(maxLines > -1 && rowCount >= maxLines) {
                            break;
                        }
                        startLeft = getLineStart(rowCount);
                        startRight = startLeft;
                        maxWidth = getLineEnd(rowCount);
                        currentTop += rowHeight + rowPadding;
                        rowHeight = 0;
                    }

                    // calculate position and layout
                    child.layout(startRight, currentTop, startRight + viewWidth, currentTop + viewHeight);
                    rowHeight = Math.max(rowHeight, viewHeight);

                    // prepare for the next child
                    startLeft = startRight + viewWidth;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int startLeft = 0;
        int startTop = 0;

        int rowCount = 0;
        int rowHeight = 0;

        int widthValue = 0;

        final int childCount = getChildCount();

        // prepare
        lineWidths.clear();
        // Row 0 starts with width 0. Each wrap appends a new entry that starts with the wrapped
        // child's width.
        lineWidths.add(0);

        // resolve width
        contentWidth = resolveWidth(MeasureSpec.getSize(widthMeasureSpec));

        // setup children
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                // calculate child dimensions
                try {
                    // If measuring with margins throws, measureChild is used instead, which
                    // ignores margins.
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                } catch (Exception exception) {
                    measureChild(child, widthMeasureSpec, heightMeasureSpec);
                }

                int w = child.getMeasuredWidth() + child.getPaddingRight() + child.getPaddingLeft();
                int h = child.getMeasuredHeight() + child.getPaddingTop() + child.getPaddingBottom();

                widthValue = Math.max(widthValue, w);

                // fill a row as much as possible
                if (lineWidths.get(rowCount) + startLeft + w <= contentWidth - getPaddingLeft() - getPaddingRight()) {
                    // add width of the item to the total row width
                    lineWidths.set(rowCount, lineWidths.get(rowCount) + startLeft + w);
                    startLeft = columnPadding;
                    rowHeight = Math.max(rowHeight, h);
                } else {
                    rowCount++;
                    if (maxLines > -1 && rowCount >= maxLines) {
                        break;
                    }
                    lineWidths.add(w);
                    startTop += rowHeight + rowPadding;
                    rowHeight = h;
                }
            }
        }

        // With WRAP_CONTENT, the measured width is the widest row plus the horizontal padding.
        if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) {
            contentWidth = Collections.max(lineWidths) + getPaddingLeft() + getPaddingRight();
        }
        int heightValue = startTop + rowHeight + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(contentWidth, heightValue);
    }

    /**
     * Resolve the width depending on the LayoutParams.
     *
     * @param defaultWidth The width offered by the parent, used when matching the parent.
     *
     * @return The specific value when specified, defaultWidth when matching the parent,
     *         otherwise the screen width.
     */
    private int resolveWidth(int defaultWidth) {
        // defaults
        int maxWidth = screenWidth;

        if (getLayoutParams() != null) {
            if (getLayoutParams().width > 0) {
                maxWidth = getLayoutParams().width;
            } else if (getLayoutParams().width == LayoutParams.MATCH_PARENT) {
                maxWidth = defaultWidth;
            }
        }
        return maxWidth;
    }

    /**
     * Get the start position of the line for the specified row depending on the gravity.
     *
     * @param row The row.
     *
     * @return The start position for the row.
     */
    private int getLineStart(int row) {
        return gravity == Gravity.CENTER ? getLineOffset(row) : getPaddingLeft();
    }

    /**
     * Get the end position of the line for the specified row depending on the gravity.
     *
     * @param row The row.
     *
     * @return The end position for the row.
     */
    private int getLineEnd(int row) {
        return gravity == Gravity.CENTER ? contentWidth - getLineOffset(row) :
                contentWidth - getPaddingRight();
    }

    /**
     * Get the offset (the space to the edges) of a particular line.
     *
     * @param row The row which offset requested.
     *
     * @return The offset of the line from the start and end positions.
     */
    private int getLineOffset(int row) {
        int offset = 0;
        if (row < lineWidths.size()) {
            // The offset is half the free space, clamped at 0. For example, with a content width
            // of 300 and a line width of 200, round(99 / 2f) gives 50.
            offset = Math.max(Math.round((contentWidth - lineWidths.get(row) - 1) / 2f), 0);
        }
        return offset;
    }
}
