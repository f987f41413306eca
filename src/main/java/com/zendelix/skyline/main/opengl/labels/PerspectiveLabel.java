/*
 * Builds a flat, textured label that lies in 3D space and keeps it at a fixed-looking size around
 * the viewer. The constructor puts a plane inside a wrapper object and offsets it according to the
 * model's alignment. It then registers the plane with the renderer's picker and calls update and
 * updateBitmap once. update places the wrapper along the model's spherical direction, at a
 * distance that depends on the renderer's field of view and viewport height, then turns it by the
 * model's rotation and by the longitude of that position.
 */
package com.zendelix.skyline.main.opengl.labels;

import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.rajawali3d.materials.methods.DiffuseMethod;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;

public class PerspectiveLabel extends Label3D {

    public PerspectiveLabel(RJRenderer renderer, VEBaseMarkerViewModel model) {
        super(renderer, model);

        // Texture ratio
        float ratio = (float) model.viewBitmapHeight / (float) model.viewBitmapWidth;

        // Constant scale factor based on the bitmap width.
        float scale = model.viewBitmapWidth / 400f;

        texture = new Texture("label");

        Material texMaterial = new Material();
        texMaterial.setColorInfluence(0f);
        texMaterial.setDiffuseMethod(new DiffuseMethod.Lambert());

        // The plane is centred on its own origin, so the offsets computed below move it relative
        // to the wrapper's origin.
        plane = new Plane(1.0f, ratio, 1, 1);
        plane.setName("plane " + model.titleString);
        plane.setTransparent(true);
        plane.setDoubleSided(true);
        plane.setMaterial(texMaterial);
        addChild(plane);

        this.setName("wrapper " + model.titleString);
        setTransparent(true);
        attached = true;

        // Marks the wrapper's origin, which is the label's anchor, with a small red sphere when
        // the debug setting is on.
        if (DebugSettings.getInstance().getVEShowLabelPos()) {
            dbgPointMaterial = new Material();
            dbgPointMaterial.setColor(0xffff0000);
            dbgPointMaterial.setDiffuseMethod(new DiffuseMethod.Lambert());

            dbgPoint = new Sphere(0.02f, 10, 10);
            dbgPoint.setMaterial(dbgPointMaterial);
            addChild(dbgPoint);
        }

        // Calculate offset based on the alignment of the object
        double x = 0.5, y = ratio / 2d;
        if (model.getHorizontalAlignment() == 2) {
            // Example: viewWidth 100 and viewBitmapWidth 400 give 0.5 - 0.125 = 0.375, so the
            // plane shifts back by a quarter of the view's relative width.
            x = 0.5 - (float) model.viewWidth / (float) model.viewBitmapWidth / 2f;
        }
        if (model.getVerticalAlignment() == 2) {
            y = 0;
        }

        x *= scale;
        y *= scale;

        // The vertical offset goes into z because the 270 degree X rotation that follows turns the
        // plane's height axis into the wrapper's z axis.
        plane.setPosition(x, 0, y);
        plane.rotate(org.rajawali3d.math.vector.Vector3.Axis.X, 270.0);
        plane.setScale(scale);

        // The plane is registered, not the wrapper, so picking works on the visible textured
        // surface.
        renderer.getPicker().registerObject(plane);

        update();
        updateBitmap();
    }

    @Override
    public void update() {

        // Put the marker onto the sphere
        org.rajawali3d.math.vector.Vector3 pos = model.SphericalCoord.clone();

        // If the perspective has changed, we need to change the size to keep the
        // scale correct.
        double fovMove = Math.tan(Math.toRadians(Math.toRadians(renderer.getScaledFov()
                .floatValue()) / 2)) * 2 / 8;

        double fovVis = Math.atan(fovMove / 2);

        // Adds a small term that grows with the model's distance; for example, distance 2000 adds
        // 0.002, which keeps markers at different distances from landing at the same depth.
        double markerDist = model.distance * 1e-06;
        double distance = (renderer.getViewportHeight() / 8.0) / (fovMove * 25000.0) + markerDist;

        // The direction is normalised first so that only the computed distance sets how far out
        // the label sits.
        pos.normalize();
        pos.multiply(distance);

        setPosition(pos.x, pos.y, pos.z);

        setRotation(org.rajawali3d.math.vector.Vector3.Axis.Y, model.getRotation());

        // The angle in the x-y plane, in degrees, is used to turn the label around Z to face its
        // direction on the sphere.
        float longitude = (float) (Math.atan2(pos.x, pos.y) * 180d / Math.PI);

        rotate(org.rajawali3d.math.vector.Vector3.Axis.Z, 0.0);
        rotate(org.rajawali3d.math.vector.Vector3.Axis.Z, longitude);
    }
}
