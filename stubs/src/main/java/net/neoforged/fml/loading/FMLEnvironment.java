// Stand-in for NeoForge (net.neoforged.fml.loading.FMLEnvironment): holds only what this mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this process runs (the start sets it; a client by default). */
    public static Dist dist = Dist.CLIENT;
}
