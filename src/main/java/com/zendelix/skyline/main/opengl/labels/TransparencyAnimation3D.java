package com.zendelix.skyline.main.opengl.labels;

import org.c.a.b_2;
import org.c.f.d.k;

/**
 * Fades a texture's opacity linearly from "from" to "to" over the animation's run.
 */
public class TransparencyAnimation3D extends b_2 {

    private final k mTexture;
    private final float mFrom;
    private final float mTo;

    public TransparencyAnimation3D(k texture, float from, float to) {
        mTexture = texture;
        mFrom = from;
        mTo = to;
    }

    @Override
    protected void applyTransformation() {
        // Interpolate the opacity between the start and end value
        float alpha = (1.f - (float) mInterpolatedTime) * mFrom + (float) mInterpolatedTime * mTo;

        mTexture.a(alpha);
    }
}
