package com.zendelix.skyline;

import android.view.View;

import org.rajawali3d.renderer.ISurfaceRenderer;
import org.rajawali3d.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * The JVM has no OpenGL: the GL view keeps its renderer but starts no GL thread, so the scene is
 * built and fed but never drawn.
 */
@Implements(SurfaceView.class)
public class ShadowRajawaliSurfaceView extends ShadowGLSurfaceView {

    private ISurfaceRenderer renderer;

    @Implementation
    protected void setSurfaceRenderer(ISurfaceRenderer renderer) {
        this.renderer = renderer;
    }

    public ISurfaceRenderer getRenderer() {
        return renderer;
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onVisibilityChanged(View changedView, int visibility) {
    }

    @Implementation
    protected void onAttachedToWindow() {
    }

    @Implementation
    protected void onDetachedFromWindow() {
    }

    @Implementation
    protected void requestRenderUpdate() {
    }
}
