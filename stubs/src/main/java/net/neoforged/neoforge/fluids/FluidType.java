// Stand-in for NeoForge (net.neoforged.neoforge.fluids.FluidType): holds only what this mod calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
