// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.LookControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
