// Stand-in for NeoForge (net.neoforged.neoforge.entity.IEntityWithComplexSpawn): holds only what this mod calls.
package net.neoforged.neoforge.entity;

public interface IEntityWithComplexSpawn {
}
