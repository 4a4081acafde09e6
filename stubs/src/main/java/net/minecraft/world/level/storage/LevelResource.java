// Stand-in for Minecraft (net.minecraft.world.level.storage.LevelResource): holds only what this mod calls.
package net.minecraft.world.level.storage;

public class LevelResource {
}
