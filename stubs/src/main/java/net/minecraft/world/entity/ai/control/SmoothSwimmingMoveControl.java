// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingMoveControl extends net.minecraft.world.entity.ai.control.MoveControl {
}
