// Stand-in for Minecraft (net.minecraft.world.InteractionResult): holds only what this mod calls.
package net.minecraft.world;

public enum InteractionResult {
    ;
}
