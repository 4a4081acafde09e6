/*
 * Persists, in the overworld's data storage, the block states that in-progress jobs have removed,
 * keyed by a job string. note records or replaces a job's list and done drops it. On the next
 * server start, onStarted places every recorded state back where the spot is air, then empties the
 * store. Each entry is an Object[] holding a dimension key and a list of Object[] pairs of
 * BlockPos and BlockState. save and load convert this structure to and from NBT under matching
 * keys.
 */
package com.dornetor.mod.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.LoggerFactory;

/*
 * Garde en sauvegarde les blocs retirés par des chantiers en cours. Au démarrage suivant, les
 * chantiers restés ouverts (arrêt brutal) voient leurs blocs remis en place, puis la liste est vidée.
 */
public final class Remise extends SavedData {
    /* clé de chantier -> [ dimension du niveau, blocs cassés de ce niveau ] */
    private final Map<String, Object[]> entries = new LinkedHashMap<>();

    /**
     * The instance cached for the running server, so that repeated calls skip the storage lookup.
     */
    private static Remise current;

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Remise::onStarted);
    }

    private static Remise of(MinecraftServer s) {
        if (current == null) {
            // computeIfAbsent either reads the saved file through load or builds an empty instance
            // through the constructor.
            current = s.overworld().getDataStorage().computeIfAbsent(
                    new Factory<>(Remise::new, Remise::load, null), "dornetor_remise");
        }
        return current;
    }

    public static void note(MinecraftServer s, String key, ResourceKey<Level> dim, List<Object[]> blocks) {
        Remise r = of(s);
        // A second note with the same key replaces the earlier list. The list is stored as passed;
        // put and save each iterate over a copy of it.
        r.entries.put(key, new Object[]{dim, blocks});
        r.setDirty();
    }

    /* Retire le chantier une fois terminé. */
    public static void done(MinecraftServer s, String key) {
        Remise r = of(s);
        // The store is marked dirty only when the key was actually present.
        if (r.entries.remove(key) != null) r.setDirty();
    }

    /* Au démarrage, remet en place les blocs de tous les chantiers restés ouverts. */
    private static void onStarted(ServerStartedEvent e) {
        current = null; // un "solo" charge le suivant sans relancer la JVM
        Remise r = of(e.getServer());
        if (r.entries.isEmpty()) return;
        int n = 0;
        // Sums the number of blocks placed across all jobs for the log line.
        for (Object[] en : r.entries.values()) n += put(e.getServer(), en);
        LoggerFactory.getLogger("Remise").info("{} blocs remis en place après un arrêt brutal ({} chantiers)", n, r.entries.size());
        // Every job is dropped after one attempt, including positions that were skipped because
        // they were occupied or whose level is missing.
        r.entries.clear();
        r.setDirty();
    }

    private static int put(MinecraftServer s, Object[] en) {
        ServerLevel lv = s.getLevel((ResourceKey<Level>) en[0]);
        // A dimension that no longer exists restores nothing, and its entry is still cleared
        // afterwards.
        if (lv == null) return 0;
        List<Object[]> blocks = new ArrayList<>((List<Object[]>) en[1]);
        /* D'abord les blocs hors feuilles, puis les feuilles, chacun de bas en haut. */
        blocks.sort((a, b) -> {
            boolean la = ((BlockState) a[1]).is(BlockTags.LEAVES);
            boolean lb = ((BlockState) b[1]).is(BlockTags.LEAVES);
            if (la != lb) return la ? 1 : -1;
            return Integer.compare(((BlockPos) a[0]).getY(), ((BlockPos) b[0]).getY());
        });
        int n = 0;
        for (Object[] o : blocks) {
            BlockPos p = (BlockPos) o[0];
            /* on n'écrase rien de ce qui occupe la place : on ne pose que dans l'air, sans mise à jour
             * de forme des voisins. */
            if (lv.getBlockState(p).isAir()) {
                lv.setBlock(p, (BlockState) o[1], 2 | 16);
                n++;
            }
        }
        return n;
    }

    static Remise load(CompoundTag t, HolderLookup.Provider p) {
        Remise r = new Remise();
        HolderLookup.RegistryLookup<Block> lookup = BuiltInRegistries.BLOCK.asLookup();
        // Reads the list of compound entries stored under "chantiers"; a world with no saved
        // entries yields an empty store.
        ListTag l = t.getList("chantiers", 10);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag c = l.getCompound(i);
            ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(c.getString("dim")));
            List<Object[]> blocks = new ArrayList<>();
            ListTag bl = c.getList("blocs", 10);
            for (int k = 0; k < bl.size(); k++) {
                // The position is unpacked from its long form, and the state is resolved against
                // the block registry.
                blocks.add(new Object[]{BlockPos.of(bl.getCompound(k).getLong("p")),
                        NbtUtils.readBlockState(lookup, bl.getCompound(k).getCompound("s"))});
            }
            r.entries.put(c.getString("cle"), new Object[]{dim, blocks});
        }
        return r;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        ListTag l = new ListTag();
        entries.forEach((k, en) -> {
            CompoundTag c = new CompoundTag();
            c.putString("cle", k);
            // The dimension is stored as its id string; load rebuilds the key from the same "dim"
            // field.
            c.putString("dim", ((ResourceKey<Level>) en[0]).location().toString());
            ListTag bl = new ListTag();
            // Iterates over a copy of the block list, so the stored list itself is only read while
            // being written out.
            for (Object[] o : new ArrayList<>((List<Object[]>) en[1])) {
                CompoundTag b = new CompoundTag();
                b.putLong("p", ((BlockPos) o[0]).asLong());
                b.put("s", NbtUtils.writeBlockState((BlockState) o[1]));
                bl.add(b);
            }
            c.put("blocs", bl);
            l.add(c);
        });
        t.put("chantiers", l);
        return t;
    }
}
