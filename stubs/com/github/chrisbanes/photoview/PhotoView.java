// Stand-in for PhotoView 2 (com.github.chrisbanes.photoview.PhotoView), a zoomable ImageView; no registry
// here serves version 2, so this hands the zooming on to PhotoView 1.2.4 and adds the version 2 members
// the app calls.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PhotoView extends uk.co.senab.photoview.PhotoView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Copies the current display matrix into the given one. */
    public void getDisplayMatrix(Matrix matrix) {
        matrix.set(getDisplayMatrix());
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        setOnPhotoTapListener((uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener) (view, x, y) -> listener.onPhotoTap(this, x, y));
    }
}
