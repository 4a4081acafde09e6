// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.SmoothSwimmingLookControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

public class SmoothSwimmingLookControl extends net.minecraft.world.entity.ai.control.LookControl {
}
