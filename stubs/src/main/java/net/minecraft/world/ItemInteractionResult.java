// Stand-in for Minecraft (net.minecraft.world.ItemInteractionResult): holds only what this mod calls.
package net.minecraft.world;

public enum ItemInteractionResult {
    ;
}
