// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent): holds only what this mod calls.
package net.neoforged.fml.event.lifecycle;

/** Fired on the mod bus on both sides after registration. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
