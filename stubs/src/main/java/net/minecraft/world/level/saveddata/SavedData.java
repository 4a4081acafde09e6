// Stand-in for Minecraft (net.minecraft.world.level.saveddata.SavedData): holds only what this mod calls.
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
