// Stand-in for NeoForge (net.neoforged.neoforge.entity.PartEntity): holds only what this mod calls.
package net.neoforged.neoforge.entity;

public class PartEntity<T> {
}
