// Stand-in for NeoForge (net.neoforged.neoforge.common.NeoForge): holds only what this mod calls.
package net.neoforged.neoforge.common;

public class NeoForge {
}
