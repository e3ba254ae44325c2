// Stand-in for the game's 3D transform stack: translations only.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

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

    /** Height of the current origin above the entity's feet. */
    public double y() {
        return current[1];
    }
}
