/*
 * Handles jukeboxes built into a ship. Each jukebox keeps its record in slot 0 of a container in
 * the ship's storages map, keyed by the jukebox's block position. use swaps a disc in or out and
 * starts or stops its song. startAll and stopAll walk every jukebox in ship.blocks that holds a
 * disc and replay or silence it. Songs are looked up through the disc's jukebox-playable component
 * against the level's registries, so any item without one is treated as not a disc.
 */
package com.dornetor.mod.ship;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxPlayable;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.block.Blocks;

final class ShipMusic {
    private ShipMusic() {}

    /**
     * Returns empty when the stack has no jukebox-playable component or its song cannot be
     * resolved in the registry.
     */
    static Optional<Holder<JukeboxSong>> song(ShipEntity ship, ItemStack disc) {
        JukeboxPlayable p = disc.get(DataComponents.JUKEBOX_PLAYABLE);
        return p == null ? Optional.empty() : p.song().unwrap(ship.level().registryAccess());
    }

    /** Jukebox interaction: insert the held record or collect the current one. */
    static void use(ShipEntity ship, ServerPlayer player, BlockPos o) {
        // Creates the 27-slot container on first use, though only slot 0 is read or written here.
        // immutable() stops a mutable position from altering the map key later.
        SimpleContainer box = ship.storages.computeIfAbsent(o.immutable(), k -> new SimpleContainer(27));
        ItemStack in = box.getItem(0);
        // An occupied jukebox always ejects, whatever the player holds. The slot is cleared, the
        // song is stopped for nearby players, and the disc goes into the inventory or is dropped
        // if the inventory is full.
        if (!in.isEmpty()) {
            box.setItem(0, ItemStack.EMPTY);
            stop(ship, in);
            if (!player.getInventory().add(in)) player.drop(in, false);
            return;
        }
        ItemStack hand = player.getMainHandItem();
        if (song(ship, hand).isEmpty()) {
            player.displayClientMessage(Component.literal("§7Mets un disque dans le jukebox"), true);
            return;
        }
        // Inserts a one-item copy; the held stack shrinks by one only when the player is not in
        // instabuild mode.
        ItemStack disc = hand.copyWithCount(1);
        if (!player.getAbilities().instabuild) hand.shrink(1);
        box.setItem(0, disc);
        play(ship, disc, player);
    }

    static void play(ShipEntity ship, ItemStack disc, ServerPlayer who) {
        song(ship, disc).ifPresent(s -> {
            // A null player means everyone in range hears the sound, emitted from the ship entity;
            // a volume of 4.0 widens how far it carries.
            ship.level().playSound(null, ship, s.value().soundEvent().value(),
                    SoundSource.RECORDS, 4.0F, 1.0F);
            // startAll passes null here, so replays show no now-playing message.
            if (who != null)
                who.displayClientMessage(Component.translatable("record.nowPlaying",
                        s.value().description()), true);
        });
    }

    /** Stop ship audio only (RECORDS source), never the rest of the soundscape. */
    static void stop(ShipEntity ship, ItemStack disc) {
        // Stop packets can only go out from the server; on a client level this returns without
        // effect.
        if (!(ship.level() instanceof ServerLevel sl)) return;
        song(ship, disc).ifPresent(s -> {
            var id = s.value().soundEvent().value().getLocation();
            // Sends a RECORDS-only stop for this song's sound id to each player within 96 blocks
            // (squared distance below 9216); farther players receive nothing.
            for (ServerPlayer p : sl.players())
                if (p.distanceToSqr(ship) < 96 * 96) {
                    p.connection.send(new ClientboundStopSoundPacket(id, SoundSource.RECORDS));
                }
        });
    }

    private static List<ItemStack> discs(ShipEntity ship) {
        List<ItemStack> l = new ArrayList<>();
        ship.blocks.forEach((p, s) -> {
            // Only jukebox blocks whose container exists and has a non-empty slot 0 contribute a
            // stack.
            if (s.is(Blocks.JUKEBOX) && ship.storages.containsKey(p)
                    && !ship.storages.get(p).getItem(0).isEmpty())
                l.add(ship.storages.get(p).getItem(0));
        });
        return l;
    }

    static void startAll(ShipEntity ship) {
        // Replays every held disc with no message; each call starts the sound anew.
        for (ItemStack d : discs(ship)) play(ship, d, null);
    }

    static void stopAll(ShipEntity ship) {
        for (ItemStack d : discs(ship)) stop(ship, d);
    }
}
