// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.MoveControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
