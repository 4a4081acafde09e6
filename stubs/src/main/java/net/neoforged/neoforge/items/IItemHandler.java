// Stand-in for NeoForge (net.neoforged.neoforge.items.IItemHandler): holds only what this mod calls.
package net.neoforged.neoforge.items;

public interface IItemHandler {
}
