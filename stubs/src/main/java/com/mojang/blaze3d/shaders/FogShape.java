// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.shaders.FogShape): holds only what this mod calls.
package com.mojang.blaze3d.shaders;

public enum FogShape {
    SPHERE, CYLINDER;
}
