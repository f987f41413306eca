package com.zendelix.framework.views.rangebar;

/**
 * Told the thumb indices whenever the user moves a thumb.
 */
public interface OnRangeBarChangeListener {
    void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);
}
