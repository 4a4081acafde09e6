// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.PoseStack): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class PoseStack {
    public static class Pose {
    }
}
