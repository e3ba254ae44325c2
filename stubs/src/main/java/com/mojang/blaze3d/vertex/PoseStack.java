// Stand-in for the game's 3D transform stack: it tracks translations only. Nothing here draws in
// 3D, so rotations and scales are taken and not applied.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<double[]> stack = new ArrayDeque<>();
    private double[] current = new double[3];

    public void pushPose() {
        stack.push(current.clone());
    }

    public void popPose() {
        current = stack.pop();
    }

    public void translate(double x, double y, double z) {
        current[0] += x;
        current[1] += y;
        current[2] += z;
    }

    public void mulPose(Quaternionfc rotation) {
    }

    public void scale(float x, float y, float z) {
    }

    /** Height of the current origin above the entity's feet. */
    public double y() {
        return current[1];
    }
}
