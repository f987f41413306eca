package com.zendelix.skyline.main;

/**
 * Told by the renderer when a tap hit no label.
 */
public interface OnLabelTouchedListener {
    void onLabelNotTouched();
}
