// Stand-in for NeoForge (net.neoforged.neoforge.capabilities.Capabilities): holds only what this mod calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}
