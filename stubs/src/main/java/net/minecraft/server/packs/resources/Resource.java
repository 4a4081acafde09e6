// Stand-in for Minecraft (net.minecraft.server.packs.resources.Resource): holds only what this mod calls.
package net.minecraft.server.packs.resources;

public class Resource {
}
