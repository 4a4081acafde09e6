// Stand-in for Minecraft (net.minecraft.world.item.JukeboxSong): holds only what this mod calls.
package net.minecraft.world.item;

public class JukeboxSong {
}
