/*
 * Holds one marker label as a container object whose plane shows a bitmap that VELabelView draws
 * from the view model. updateBitmap draws the bitmap, adds the texture to the plane's material the
 * first time and replaces it in the texture manager afterwards. animateIn and animateOutAndRemove
 * run a transparency animation on that texture, and the fade out ends in remove. remove
 * unregisters the plane from the picker, takes the label out of the scene and frees its material
 * and texture, running once for each addToScene. Subclasses must set plane and texture before a
 * bitmap can be drawn or a fade shown.
 */
package com.zendelix.skyline.main.opengl.labels;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zendelix.skyline.main.VELabelView;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.scene.Scene;

/**
 * A marker label in the scene: a container holding a plane that shows the label drawn by
 * VELabelView. Subclasses build the plane and place the container in update().
 */
public abstract class Label3D extends Object3D implements IAnimatedObject {

    /**
     * Length of both the fade in and the fade out.
     */
    private static final long FADE_MILLIS = 300;

    protected final RJRenderer renderer;
    protected final VEBaseMarkerViewModel model;
    protected Texture texture;
    protected Plane plane;
    /**
     * Set by addToScene and cleared by remove, so a second remove does nothing.
     */
    protected boolean attached;
    protected Material dbgPointMaterial;
    protected Sphere dbgPoint;

    private Bitmap bitmap;
    /**
     * Tells whether the texture already sits on the plane's material, which decides between adding
     * and replacing it.
     */
    private boolean textureAdded = false;

    public Label3D(RJRenderer renderer, VEBaseMarkerViewModel model) {
        this.renderer = renderer;
        this.model = model;
    }

    public VEBaseMarkerViewModel getModel() {
        return model;
    }

    /**
     * Draws the label into a bitmap of the model's power-of-two size and hands it to the texture.
     */
    @Override
    public void updateBitmap() {
        // Skipped until a subclass has made the texture and the model has a positive bitmap size.
        if (texture == null || model.viewBitmapWidth <= 0 || model.viewBitmapHeight <= 0) {
            return;
        }
        Bitmap newBitmap = Bitmap.createBitmap(model.viewBitmapWidth, model.viewBitmapHeight, Bitmap.Config.ARGB_8888);
        new VELabelView(renderer.getContext()).draw(new Canvas(newBitmap), model, this);
        // Cleared once drawn, so the model is not taken as needing a redraw.
        model.dirty = false;

        texture.setBitmap(newBitmap);
        // The first bitmap adds the texture to the material; later ones replace it in the texture
        // manager so the new bitmap is uploaded.
        if (!textureAdded) {
            try {
                plane.getMaterial().addTexture(texture);
                textureAdded = true;
            } catch (ATexture.TextureException e) {
                e.printStackTrace();
            }
        } else {
            renderer.getTextureManager().replaceTexture(texture);
        }
        // Kept only after the texture has it, so getBitmap returns the bitmap being shown.
        bitmap = newBitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void addToScene(Scene scene) {
        scene.addChild(this);
        attached = true;
    }

    @Override
    public void animateIn() {
        fade(0f, 1f, false);
    }

    @Override
    public void animateOutAndRemove() {
        fade(1f, 0f, true);
    }

    private void fade(float from, float to, final boolean removeAfter) {
        // With no texture there is nothing to fade: a fade out removes at once, a fade in does
        // nothing.
        if (texture == null) {
            if (removeAfter) {
                remove();
            }
            return;
        }
        TransparencyAnimation3D animation = new TransparencyAnimation3D(texture, from, to);
        animation.setDurationMilliseconds(FADE_MILLIS);
        animation.setTransformable3D(this);
        if (removeAfter) {
            // Removal waits for the end of the fade so the label disappears only once it is
            // transparent.
            animation.registerListener(new org.rajawali3d.animation.IAnimationListener() {
                @Override
                public void onAnimationEnd(org.rajawali3d.animation.Animation a) {
                    remove();
                }

                @Override
                public void onAnimationRepeat(org.rajawali3d.animation.Animation a) {
                }

                @Override
                public void onAnimationStart(org.rajawali3d.animation.Animation a) {
                }

                @Override
                public void onAnimationUpdate(org.rajawali3d.animation.Animation a, double interpolatedTime) {
                }
            });
        }
        // Registered with the current scene, which steps the animation each frame once it plays.
        renderer.getCurrentScene().registerAnimation(animation);
        animation.play();
    }

    @Override
    public void remove() {
        if (!attached) {
            return;
        }
        attached = false;
        if (plane != null) {
            // Unregistered from the picker first, so taps no longer hit the plane while it is
            // removed.
            renderer.getPicker().unregisterObject(plane);
        }
        renderer.getCurrentScene().removeChild(this);
        if (plane != null && plane.getMaterial() != null) {
            renderer.removeMaterial(plane.getMaterial());
        }
        if (texture != null) {
            renderer.removeTexture(texture);
        }
    }
}
