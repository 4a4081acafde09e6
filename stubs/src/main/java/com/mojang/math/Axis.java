// Stand-in for Minecraft's math helpers (com.mojang.math.Axis): holds only what this mod calls.
package com.mojang.math;

public interface Axis {
}
