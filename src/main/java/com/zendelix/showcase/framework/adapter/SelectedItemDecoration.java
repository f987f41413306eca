package com.zendelix.showcase.framework.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

/**
 * This decorator draws a bar at the start of any selected item (if enabled).<br>
 * The position of the item to be selected must be set beforehand with {@link #setSelectedPosition(int)}.<br>
 * To enable or disable the decoration without removing it from the recycler view, call {@link #setEnabled(boolean)}. The
 * default state is ENABLED. The position can and should still be set regardless of the enabled state.
 */
public class SelectedItemDecoration
        extends RecyclerView.ItemDecoration
{
    /**
     * Colour and bar width are fixed at construction; only the selection and enabled flag change
     * afterwards.
     */
    private final Paint paint;
    private final int barWidth;

    private int selectedPosition = RecyclerView.NO_POSITION;
    private boolean enabled;

    public SelectedItemDecoration(Context context)
    {
        super();

        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, R.color.customer_colors__group_b));
        // The bar is 5dp wide and drawn from x = barWidth to 2 * barWidth, so it sits one bar
        // width in from the left edge regardless of layout direction.
        barWidth = DisplayUtils.dpToPixelSize(context, 5);

        enabled = true; // default
    }
    
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    /**
     * Sets the position of the item to be drawn with a bar to indicate that it is selected.
     *
     * @param position the position to be selected, or {@link RecyclerView#NO_POSITION} to draw no selection.
     */
    public void setSelectedPosition(int position)
    {
        // No redraw is triggered here; the bar moves only when the RecyclerView next invalidates.
        selectedPosition = position;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        super.onDraw(c, parent, state);

        if (!enabled) return;
        // Nothing is drawn for NO_POSITION, so clearing the selection only needs this value.
        if (selectedPosition == RecyclerView.NO_POSITION) return;

        for (int i = 0; i < parent.getChildCount(); i++) {
            View view = parent.getChildAt(i);

            // get the view of the item to be marked as selected...
            if (parent.getChildAdapterPosition(view) == selectedPosition) {

                // ...and draw a bar to indicate that it is selected
                // Bar covers the content box: view bounds minus padding on top and bottom (item
                // margins lie outside the view bounds).
                int top = view.getTop() + view.getPaddingTop();
                int height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
                c.drawRect(barWidth, top, barWidth * 2, top + height, paint);
            }
        }
    }
}
