// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.Window): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class Window {
}
