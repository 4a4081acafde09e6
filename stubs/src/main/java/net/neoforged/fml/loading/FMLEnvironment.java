// Stand-in for NeoForge (net.neoforged.fml.loading.FMLEnvironment): holds only what this mod calls.
package net.neoforged.fml.loading;

public class FMLEnvironment {
}
