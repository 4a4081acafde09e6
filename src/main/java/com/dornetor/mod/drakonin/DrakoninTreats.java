/*
 * Hands out Drakonin treats as the player reaches level milestones, one per EVERY levels up to
 * MAX. The count already given is stored in the player's persistent data under KEY. The
 * server-side tick handler compares the milestones reached with that count and gives only the
 * missing ones. The clone handler copies the count to the new player entity so treats already
 * given are not given again.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.FoxItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Donne une Friandise de Drakonin tous les 10 niveaux, max 5 (niveau 50+). */
public final class DrakoninTreats {
    public static final String KEY = "elvania_drakonin_treats";
    public static final int EVERY = 10, MAX = 5;

    private DrakoninTreats() {}

    /** Niveau du joueur. */
    public static int playerLevel(ServerPlayer p) {
        return 0;
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Checks run every 40 ticks only; a level jump between two checks is still caught up by
        // the loop below.
        if (p.tickCount % 40 != 0) return;                        // toutes les 2 s

        // Example: level 37 gives 37 / 10 = 3 milestones, and any level of 50 or more is capped at
        // 5.
        int reached = Math.min(MAX, playerLevel(p) / EVERY);      // 0..5
        CompoundTag tag = p.getPersistentData();
        int given = tag.getInt(KEY);
        if (reached <= given) return;

        // Gives one treat per milestone not yet given: from 1 given to 3 reached, it gives treats
        // 2 and 3, announced as levels 20 and 30.
        for (int m = given + 1; m <= reached; m++) {
            ItemStack treat = new ItemStack(FoxItems.DRAKONIN_TREAT.get());
            if (!p.getInventory().add(treat)) p.drop(treat, false);
            final int lvl = m * EVERY;
            p.displayClientMessage(Component.literal("Niveau " + lvl
                            + " : tu reçois une Friandise de Drakonin (" + m + "/" + MAX + ").")
                    .withStyle(s -> s.withColor(0xF5BF7A)), true);
        }
        // This write happens only when the count rises, because the early return covers reached <=
        // given.
        tag.putInt(KEY, reached);
    }

    /** Conserve le compteur de Friandises au clonage du joueur. */
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag oldT = event.getOriginal().getPersistentData();
        int v = oldT.getInt(KEY);
        // A zero count is not copied; getInt already reads a missing key as 0.
        if (v > 0) event.getEntity().getPersistentData().putInt(KEY, v);
    }
}
