// Stand-in for PhotoView 2's tap listener (see PhotoView in this folder): a tap on the photo, with the
// tap position as fractions of the photo's width and height.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
