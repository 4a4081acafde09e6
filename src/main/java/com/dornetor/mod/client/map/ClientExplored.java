/*
 * Keeps per-dimension sets of chunks the server reports as explored, keyed by the full dimension
 * id, and says whether a chunk is visible in the current world. A creative player sees everything.
 * version() changes whenever data arrives or creative mode is toggled, and the map uses that
 * change to retry areas it had found empty.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.network.ExploredChunksPacket;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.ChunkPos;

/** Le serveur dit où le joueur a déjà mis les pieds (par chunk). */
public final class ClientExplored {
    private ClientExplored() {}

    private static final Map<String, LongOpenHashSet> DIMS = new HashMap<>();
    private static int version;

    public static void apply(ExploredChunksPacket p) {
        LongOpenHashSet set = DIMS.computeIfAbsent(p.dim(), k -> new LongOpenHashSet());
        // A reset packet empties the set before adding; otherwise chunks are merged in.
        if (p.reset()) set.clear();
        for (long c : p.chunks()) set.add(c);
        // Bumped on every packet, even one that adds nothing new.
        version++;
    }

    private static String dim() {
        ClientLevel lvl = Minecraft.getInstance().level;
        return lvl == null ? "" : lvl.dimension().location().toString();
    }

    /** Créatif : tout voir, même ce qu'on n'a pas exploré. */
    public static boolean seeAll() {
        LocalPlayer p = Minecraft.getInstance().player;
        return p != null && p.isCreative();
    }

    public static int version() {
        // The 1,000,000 offset in creative means entering or leaving creative also changes the
        // value.
        return version + (seeAll() ? 1_000_000 : 0);
    }

    /** Assez de données pour cacher réellement quelque chose ? */
    public static boolean ready() {
        // True once any packet for the current dimension has arrived, even an empty one.
        return seeAll() || DIMS.containsKey(dim());
    }

    public static boolean explored(int cx, int cz) {
        if (seeAll()) return true;
        LongOpenHashSet set = DIMS.get(dim());
        // Chunks are looked up by ChunkPos.asLong; a dimension with no data counts as unexplored.
        return set != null && set.contains(ChunkPos.asLong(cx, cz));
    }
}
