// Stand-in for NeoForge (net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent): holds only what this mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
