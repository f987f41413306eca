package com.zendelix.skyline.main.opengl;

import android.content.Context;
import android.view.MotionEvent;

import org.rajawali3d.renderer.Renderer;

/**
 * Base renderer of the skyline overlay. Touches reach the skyline through its own touch listener
 * and wallpaper offsets don't apply, so both renderer callbacks do nothing.
 */
public abstract class FixedRenderer extends Renderer {

    public FixedRenderer(Context context) {
        super(context);
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
    }
}
