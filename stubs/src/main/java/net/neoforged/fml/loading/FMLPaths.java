// Stand-in for NeoForge (net.neoforged.fml.loading.FMLPaths): holds only what this mod calls.
package net.neoforged.fml.loading;

public class FMLPaths {
}
