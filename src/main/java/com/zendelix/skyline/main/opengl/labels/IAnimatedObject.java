package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.scene.Scene;

/**
 * An object of the skyline scene that fades in and out and follows its view model.
 */
public interface IAnimatedObject {
    void animateIn();

    void animateOutAndRemove();

    /** Places the object again from its model, for example after the field of view changed. */
    void update();

    /** Draws the model's content again. */
    void updateBitmap();

    void addToScene(Scene scene);

    void remove();
}
