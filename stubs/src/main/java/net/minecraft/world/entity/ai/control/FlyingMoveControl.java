// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.FlyingMoveControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl extends net.minecraft.world.entity.ai.control.MoveControl {
}
