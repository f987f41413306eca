/*
 * Fades a texture by interpolating its influence from a start value to an end value as a Rajawali
 * animation runs.
 */
package com.zendelix.skyline.main.opengl.labels;

import org.rajawali3d.animation.Animation3D;
import org.rajawali3d.materials.textures.Texture;

public class TransparencyAnimation3D extends Animation3D {

    private final Texture mTexture;
    private final float mFrom;
    private final float mTo;

    public TransparencyAnimation3D(Texture texture, float from, float to) {
        mTexture = texture;
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void applyTransformation() {
        // Interpolate the opacity between the start and end value
        float alpha = (1.f - (float) mInterpolatedTime) * mFrom + (float) mInterpolatedTime * mTo;

        mTexture.setInfluence(alpha);
    }
}
