// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.PoseStack): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private final java.util.ArrayDeque<Pose> stack = new java.util.ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose(new org.joml.Matrix4f(), new org.joml.Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.getLast().pose.translate(x, y, z);
    }

    /**
     * Scales normals by the inverse even for a uniform scale, while Minecraft then leaves their
     * length unchanged.
     */
    public void scale(float x, float y, float z) {
        Pose p = stack.getLast();
        p.pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0) {
            p.normal.scale(1f / x, 1f / y, 1f / z);
        }
    }

    public void mulPose(org.joml.Quaternionf q) {
        Pose p = stack.getLast();
        p.pose.rotate(q);
        p.normal.rotate(q);
    }

    public void pushPose() {
        Pose p = stack.getLast();
        stack.addLast(new Pose(new org.joml.Matrix4f(p.pose), new org.joml.Matrix3f(p.normal)));
    }

    public void popPose() {
        stack.removeLast();
    }

    public Pose last() {
        return stack.getLast();
    }

    public boolean clear() {
        return stack.size() == 1;
    }

    public static final class Pose {
        final org.joml.Matrix4f pose;
        final org.joml.Matrix3f normal;

        Pose(org.joml.Matrix4f pose, org.joml.Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public org.joml.Matrix4f pose() {
            return pose;
        }

        public org.joml.Matrix3f normal() {
            return normal;
        }
    }
}
