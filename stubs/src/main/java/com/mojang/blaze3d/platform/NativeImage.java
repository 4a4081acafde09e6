// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.NativeImage): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class NativeImage {
    public enum Format {
        ;
    }
}
