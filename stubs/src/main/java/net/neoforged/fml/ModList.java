// Stand-in for NeoForge (net.neoforged.fml.ModList): holds only what this mod calls.
package net.neoforged.fml;

public class ModList {
}
