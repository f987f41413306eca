package com.zendelix.showcase.framework.adapter;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.showcase.framework.DividerConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Item decoration that insets items and draws a filled bar in that inset; which items get one is
 * decided by the first/last flags and the optional position set.
 */
public class DividerDecoration
        extends RecyclerView.ItemDecoration
{
    private final Paint paint;
    private final DividerConfig config;
    private final Set<Integer> positions;
    private final boolean includeFirst;
    private final boolean includeLast;

    public DividerDecoration(DividerConfig dividerConfig, Integer... positions)
    {
        this(dividerConfig, false, false, positions);
    }

    /**
     * @param dividerConfig the divider config with supported draw options
     * @param includeFirst  if a divider at the top should be added
     * @param includeLast   if a divider at the bottom should be added
     * @param positions     list of positions that should be inserted after a divider. if empty or missing, dividers are default and added to
     *                      every item except the first one.
     */
    public DividerDecoration(DividerConfig dividerConfig, boolean includeFirst, boolean includeLast, Integer... positions)
    {
        config = dividerConfig;
        // A null set means no position filter, so every item not excluded by the first/last flags
        // gets a divider; an empty varargs array is treated the same as null.
        this.positions = positions != null && positions.length > 0 ? new HashSet<>(Arrays.asList(positions)) : null;

        paint = new Paint();
        paint.setColor(dividerConfig.getColor());
        paint.setStyle(Paint.Style.FILL);

        this.includeFirst = includeFirst;
        this.includeLast = includeLast;
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        super.onDraw(c, parent, state);

        if (parent.getAdapter() == null) {
            return;
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);

            final int orientation = getOrientation(parent);
            final int itemCount = parent.getAdapter().getItemCount();
            // With a PagingAdapter the final adapter position holds the loading row, so the last
            // data item sits at itemCount - 1; otherwise itemCount is never a valid position, so
            // the last-item check can never skip anything.
            final int lastPosition = parent.getAdapter() instanceof PagingAdapter ? itemCount - 1 : itemCount; // Paging items should always be last position

            final int position = parent.getChildAdapterPosition(view);

            // Unlike the offsets below, drawing is also skipped entirely when the config does not
            // ask for drawLast, so the space is still reserved but stays empty.
            if ((!includeFirst && position == 0) ||
                    (!includeLast && position == lastPosition) ||
                    !config.isDrawLast()) {
                continue; // skip first or last divider if not wanted
            }

            // Positions are adapter positions, so the set must be given in adapter coordinates,
            // including any header, ad or loading rows.
            if (positions != null && !positions.contains(position)) {
                continue; // skip position which was not found in desired list
            }

            if (orientation == RecyclerView.HORIZONTAL)
            {
                // The divider is centred in the inset gap above the view: with top inset 20 and
                // thickness 4 on a view at top 100, the bar spans y 88 to 92.
                final float top = view.getTop() - config.getInset();
                final float inset = config.getInset() / 2f + top;

                final float minInset = inset - config.getThickness() / 2f;
                final float maxInset = top + config.getInset() / 2f + config.getThickness() / 2f;

                c.drawRect(view.getLeft() + config.getMargin(), minInset, view.getRight() - config.getMargin(), maxInset, paint);
            } else {
                // Same centring along x in the gap before the view: inset 20, thickness 4, view
                // left 100 gives x 88 to 92. In RTL the gap sits right of the view.
                final float left = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? view.getRight() : view.getLeft() - config.getInset();
                final float inset = config.getInset() / 2f + left;

                final float minInset = inset - config.getThickness() / 2f;
                final float maxInset = left + config.getInset() / 2f + config.getThickness() / 2f;

                c.drawRect(minInset, view.getTop() + config.getMargin(), maxInset, view.getBottom() - config.getMargin(), paint);
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        // Read before the adapter check, so this call runs even when there is no adapter.
        final int position = parent.getChildAdapterPosition(view);


        if (parent.getAdapter() == null) {
            return;
        }

        final int itemCount = parent.getAdapter().getItemCount();
        final int lastPosition = parent.getAdapter() instanceof PagingAdapter ? itemCount - 1 : itemCount; // Paging items should always be last position

        // These checks must match the draw pass, otherwise a divider would be drawn into space
        // that was never reserved.
        if ((!includeFirst && position == 0) ||
                (!includeLast && position == lastPosition)) {
            return; // skip first or last divider if not wanted
        }

        if (positions != null && !positions.contains(position)) {
            return; // skip position which was not found in desired list
        }

        final int orientation = getOrientation(parent);
        // HORIZONTAL here is the divider direction, i.e. a vertical list, so the gap goes on top;
        // for horizontal lists the gap sits on the start side, which is the right edge in RTL.
        if (orientation == RecyclerView.HORIZONTAL) {
            outRect.top = config.getInset();
        } else if (parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            outRect.right = config.getInset();
        } else { // LTR
            outRect.left = config.getInset();
        }
    }

    /**
     * Returns the direction the divider runs, which is the opposite of the list's scroll
     * orientation.
     */
    private int getOrientation(RecyclerView parent)
    {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            return opposite(layoutManager.getOrientation());
        }

        // Without a LinearLayoutManager the scroll direction of the layout manager is used.
        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        return layoutManager != null && layoutManager.canScrollHorizontally()
                ? RecyclerView.VERTICAL : RecyclerView.HORIZONTAL;
    }

    private int opposite(int orientation)
    {
        return orientation == RecyclerView.VERTICAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
    }
}
