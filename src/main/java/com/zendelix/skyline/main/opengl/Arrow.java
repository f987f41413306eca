package com.zendelix.skyline.main.opengl;

import android.location.Location;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;

/**
 * A navigation arrow lying in the scene: a textured square of the given size that sits on the
 * start point of its data and points at the end point. Hidden until data arrive.
 */
public class Arrow extends Object3D {

    /**
     * Start and end of one arrow, as locations and as scene coordinates seen from the user.
     */
    public static class ArrowData {
        public final Location start;
        public final Vector3 startSpherical;
        public final Location end;
        public final Vector3 endSpherical;
        public boolean visible = true;

        public ArrowData(Location start, Vector3 startSpherical, Location end, Vector3 endSpherical) {
            this.start = start;
            this.startSpherical = startSpherical;
            this.end = end;
            this.endSpherical = endSpherical;
        }
    }

    private final int index;

    public Arrow(RJRenderer renderer, float size, ATexture texture, int index) {
        this.index = index;
        setName("arrow " + index);

        Material material = new Material();
        material.setColorInfluence(0f);
        try {
            material.addTexture(texture);
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }

        Plane plane = new Plane(size, size, 1, 1);
        plane.setMaterial(material);
        plane.setTransparent(true);
        plane.setDoubleSided(true);
        // The plane is built facing Z; laid down, its top edge points along the look direction.
        plane.rotate(Vector3.Axis.X, -90.0);
        addChild(plane);

        setVisible(false);
        renderer.getCurrentScene().addChild(this);
    }

    public int getIndex() {
        return index;
    }

    public void setData(ArrowData data) {
        setPosition(data.startSpherical);
        setLookAt(data.endSpherical);
        enableLookAt();
        setVisible(data.visible);
    }
}
