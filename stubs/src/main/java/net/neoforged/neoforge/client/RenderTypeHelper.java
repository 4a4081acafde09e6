// Stand-in for NeoForge (net.neoforged.neoforge.client.RenderTypeHelper): holds only what this mod calls.
package net.neoforged.neoforge.client;

public class RenderTypeHelper {
}
