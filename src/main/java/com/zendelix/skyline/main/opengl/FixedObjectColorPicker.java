package com.zendelix.skyline.main.opengl;

import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.util.ObjectColorPicker;

/**
 * Color picker of the skyline renderer. A pick asked for before the picker's render target exists
 * (the surface is not created yet) counts as a tap on no object instead of failing.
 */
public class FixedObjectColorPicker extends ObjectColorPicker {

    private org.rajawali3d.util.OnObjectPickedListener listener;

    public FixedObjectColorPicker(Renderer renderer) {
        super(renderer);
    }

    @Override
    public void setOnObjectPickedListener(org.rajawali3d.util.OnObjectPickedListener listener) {
        this.listener = listener;
        super.setOnObjectPickedListener(listener);
    }

    @Override
    public void getObjectAt(float x, float y) {
        if (getRenderTarget() == null) {
            if (listener != null) {
                listener.onNoObjectPicked();
            }
            return;
        }
        super.getObjectAt(x, y);
    }
}
