// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootParams): holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootParams {
    public static class Builder {
    }
}
