// Stand-in for Minecraft (net.minecraft.world.item.JukeboxPlayable): holds only what this mod calls.
package net.minecraft.world.item;

public record JukeboxPlayable(EitherHolder<JukeboxSong> song, boolean showInTooltip) {
}
