// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.FMLClientSetupEvent): holds only what this mod calls.
package net.neoforged.fml.event.lifecycle;

/** Fired on the mod bus on the client after common setup. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
