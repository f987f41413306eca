package com.zendelix.skyline.main.opengl;

import com.zendelix.skyline.main.opengl.labels.Label3D;

import org.rajawali3d.Object3D;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.scene.Scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Scene that can put its labels in drawing order: the transparent labels are drawn from the
 * farthest to the nearest, so a near label is blended over a far one and not cut by it.
 */
public class FixedScene extends Scene {

    public FixedScene(Renderer renderer) {
        super(renderer);
    }

    /**
     * Orders the children: objects that are not labels first, keeping their order, then the
     * labels by falling distance of their places.
     */
    public void sortLabels() {
        ArrayList<Object3D> children = getChildrenCopy();
        ArrayList<Object3D> sorted = new ArrayList<>(children);
        Collections.sort(sorted, new Comparator<Object3D>() {
            @Override
            public int compare(Object3D lhs, Object3D rhs) {
                boolean lLabel = lhs instanceof Label3D;
                boolean rLabel = rhs instanceof Label3D;
                if (lLabel != rLabel) {
                    return lLabel ? 1 : -1;
                }
                if (!lLabel) {
                    return 0;
                }
                return Double.compare(((Label3D) rhs).getModel().distance, ((Label3D) lhs).getModel().distance);
            }
        });
        if (sorted.equals(children)) {
            return;
        }
        clearChildren();
        addChildren(sorted);
    }
}
