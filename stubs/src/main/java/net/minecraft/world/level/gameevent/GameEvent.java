// Stand-in for Minecraft (net.minecraft.world.level.gameevent.GameEvent): holds only what this mod calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** Something that happened in the world that listeners (sculk, wardens) may hear. */
public record GameEvent(String name, int notificationRadius) {
    public static final Holder<GameEvent> ENTITY_PLACE = Holder.direct(new GameEvent("entity_place", 16));
    public static final Holder<GameEvent> EAT = Holder.direct(new GameEvent("eat", 16));
    public static final Holder<GameEvent> BLOCK_DESTROY = Holder.direct(new GameEvent("block_destroy", 16));
}
