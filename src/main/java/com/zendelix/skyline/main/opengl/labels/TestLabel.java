/*
 * Shows a plain green sphere for a marker at the same spot that PerspectiveLabel uses, which gives
 * a simple IAnimatedObject with no texture. The animation and bitmap hooks do nothing, and
 * animating out removes the sphere at once.
 */
package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.Material;

public class TestLabel implements IAnimatedObject {

    private final RJRenderer renderer;

    private final VEBaseMarkerViewModel model;
    private final Object3D sphere;

    public TestLabel(RJRenderer renderer, VEBaseMarkerViewModel model) {
        this.renderer = renderer;
        this.model = model;

        // Radius 0.3 with 10 segments each way keeps the mesh small.
        sphere = new org.rajawali3d.primitives.Sphere(0.3f, 10, 10);
        Material sphereMaterial = new Material();
        sphereMaterial.setDiffuseMethod(new DiffuseMethod.Lambert());
        sphereMaterial.enableLighting(true);
        sphere.setMaterial(sphereMaterial);
        sphere.setColor(0xff00ff00);
    }

    @Override
    public void animateOutAndRemove() {
        // There is no fade, so the sphere disappears at once.
        remove();
    }

    @Override
    public void animateIn() {
    }

    @Override
    public void update() {
        // Same placement as PerspectiveLabel: the normalised spherical direction is scaled by a
        // distance derived from the field of view and viewport height, plus the model's distance
        // times 1e-6. Only the position is set; no rotation is applied.
        org.rajawali3d.math.vector.Vector3 pos = model.SphericalCoord.clone();

        // If the perspective has changed, we need to change the size to keep the
        // scale correct.
        double fovMove = Math.tan(Math.toRadians(Math.toRadians(renderer.getScaledFov()
                .floatValue()) / 2)) * 2 / 8;

        double fovVis = Math.atan(fovMove / 2);

        double markerDist = model.distance * 1e-06;
        double distance = (renderer.getViewportHeight() / 8.0) / (fovMove * 25000.0) + markerDist;

        pos.normalize();
        pos.multiply(distance);

        sphere.setPosition(pos.x, pos.y, pos.z);
    }

    @Override
    public void updateBitmap() {
    }

    @Override
    public void addToScene(org.rajawali3d.scene.Scene scene) {
        // The sphere goes into whichever scene is passed in, but remove() takes it out of the
        // renderer's current scene, so the two should be the same scene.
        scene.addChild(sphere);
    }

    @Override
    public void remove() {
        renderer.getCurrentScene().removeChild(sphere);
        // The material is released from the renderer as well, because each TestLabel creates its
        // own.
        renderer.removeMaterial(sphere.getMaterial());
    }
}
