// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.GlStateManager): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum DestFactor {
        ;
    }
    public enum SourceFactor {
        ;
    }
}
