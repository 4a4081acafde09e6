// Stand-in for NeoForge (net.neoforged.neoforge.common.ItemAbilities): holds only what this mod calls.
package net.neoforged.neoforge.common;

public class ItemAbilities {
}
