/*
 * A compound view that lays a compass image over a floating action button and reacts to map
 * rotation. init inflates the layout, hides the image and, after the button's first layout pass,
 * sizes the image 24dp smaller than the button and lifts it 6dp. setMapRotation places the image
 * over the button's content area, rotates the image, and shrinks the button to 75% while the map
 * is rotated, restoring full size when the angle is a multiple of 360. setCompassRotation turns
 * the button itself, apart from the image.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.display.DisplayUtils;

public class FabCompass extends FrameLayout
{
    private FloatingActionButton fab;
    private ImageView compassImage;

    private Rect fabBounds;
    /**
     * Records the last requested scale, so scaleDown and scaleUp only start an animation when the
     * state actually changes, not on every rotation update.
     */
    private boolean scaledDown;

    public FabCompass(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context)
    {
        fabBounds = new Rect();
        scaledDown = false;

        inflate(context, R.layout.view_fab_compass, this);
        fab = findViewById(R.id.fab);
        compassImage = findViewById(R.id.image_view_outer);
        compassImage.setVisibility(View.GONE);

        fab.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    ViewGroup.LayoutParams params = compassImage.getLayoutParams();

                    params.width = fab.getWidth() - DisplayUtils.dpToPixelSize(context, 24);
                    params.height = fab.getHeight() - DisplayUtils.dpToPixelSize(context, 24);

                    compassImage.setLayoutParams(params);
                    compassImage.setTranslationY(-DisplayUtils.dpToPx(context, 6));

                    // Removing the listener makes the sizing run once; later layout passes keep
                    // the first size.
                    fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
    }

    private void scaleDown()
    {
        if (!scaledDown) {
            fab.animate().scaleX(0.75f).scaleY(0.75f).start();
            scaledDown = true;
        }
    }

    private void scaleUp()
    {
        if (scaledDown) {
            fab.animate().scaleX(1f).scaleY(1f).start();
            scaledDown = false;
        }
    }

    public boolean isScaledDown()
    {
        return scaledDown;
    }

    public void setCompassRotation(int angle)
    {
        fab.setRotation(angle);
    }

    public void setMapRotation(int angle)
    {
        updateCompassPosition();

        compassImage.setRotation(angle);

        // Math.abs lets negative angles count too, e.g. -360 and 720 leave the button full size,
        // while 90 or -45 shrink it.
        if (Math.abs(angle) % 360 != 0) {
            scaleDown();
        } else {
            scaleUp();
        }
    }

    private void updateCompassPosition()
    {
        // The button's content rect excludes its outer padding; copying its left and top into the
        // image's margins puts the image on the icon area, and the image only becomes visible on
        // the first call here.
        fab.getContentRect(fabBounds);

        // The cast needs the parent layout to supply margin layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) compassImage.getLayoutParams();
        params.setMarginStart(fabBounds.left);
        params.topMargin = fabBounds.top;
        compassImage.setLayoutParams(params);
        compassImage.setVisibility(View.VISIBLE);
    }

    /**
     * The tint goes to the inner button rather than this frame's own background.
     */
    @Override
    public void setBackgroundTintList(ColorStateList tint)
    {
        fab.setBackgroundTintList(tint);
    }
}
