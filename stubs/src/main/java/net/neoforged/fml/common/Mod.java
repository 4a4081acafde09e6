// Stand-in for NeoForge (net.neoforged.fml.common.Mod): holds only what this mod calls.
package net.neoforged.fml.common;

public @interface Mod {
}
