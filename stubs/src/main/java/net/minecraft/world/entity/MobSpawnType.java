// Stand-in for Minecraft (net.minecraft.world.entity.MobSpawnType): holds only what this mod calls.
package net.minecraft.world.entity;

public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    MOB_SUMMONED,
    COMMAND,
    SPAWN_EGG,
    EVENT
}
