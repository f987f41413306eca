/*
 * Lets the user pinch to zoom, and reports the zoom to RJRenderer through getScaleFactor, which it
 * reads every frame. Until init is called, touches go to the base surface view. After init, every
 * pinch step asks the camera view to apply a ratio clamped between 1 and its maximum, and only a
 * ratio the camera accepts changes the stored factors.
 */
package com.zendelix.skyline.main.opengl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.zendelix.skyline.main.VECameraView;

import org.rajawali3d.view.SurfaceView;

public class VERJSurfaceView extends SurfaceView {

    private VECameraView mCameraView;
    private Context mContext;

    private ScaleGestureDetector mScaleDetector;

    /**
     * mScaleFactorRaw is the requested ratio, built up over successive pinch steps; mScaleFactor
     * is the ratio the camera view actually applied.
     */
    private double mScaleFactorRaw = 1.0;
    private double mScaleFactor = 1.0;

    public VERJSurfaceView(Context context) {
        super(context);
    }

    public VERJSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(VECameraView cameraView, Context context) {
        mCameraView = cameraView;
        mScaleDetector = new ScaleGestureDetector(getContext(), new PinchZoomListener());
        mContext = context;
    }

    public double getScaleFactor() {
        return mScaleFactor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After init, all touches go to the scale detector only.
        if (mScaleDetector == null) {
            return super.onTouchEvent(event);
        }
        return mScaleDetector.onTouchEvent(event);
    }

    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // A raw ratio of 2 with a step of 1.1 requests 2.2, which then passes through the
            // clamp.
            double zoomBy = mScaleFactorRaw * detector.getScaleFactor();

            if (mCameraView == null) {
                return true;
            }

            double maxRatio = mCameraView.getMaxZoomRatio();
            if (Double.isNaN(maxRatio)) {
                return true;
            }

            zoomBy = Math.max(1, Math.min(zoomBy, maxRatio));

            double newZoom = mCameraView.setZoomRatio(zoomBy);
            // NaN means the camera view did not apply the zoom, so both factors keep their old
            // values.
            if (!Double.isNaN(newZoom)) {
                mScaleFactor = newZoom;
                mScaleFactorRaw = zoomBy;
            }

            return true;
        }
    }

}
