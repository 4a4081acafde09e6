// Stand-in for NeoForge (net.neoforged.neoforge.items.ItemHandlerHelper): holds only what this mod calls.
package net.neoforged.neoforge.items;

public class ItemHandlerHelper {
}
