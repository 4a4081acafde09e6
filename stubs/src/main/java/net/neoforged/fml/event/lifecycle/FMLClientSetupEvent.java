// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.FMLClientSetupEvent): holds only what this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
