/*
 * Per-dimension saved data that maps packed block positions to the block state that stood there
 * before an atelier block. remember records a state, get reads it and take removes and returns it.
 * DonjonCoinBlock and DonjonMurBlock call take when they are removed. The map is saved as the NBT
 * list "coins", each entry holding a packed "pos" and a "bloc" state.
 */
package com.dornetor.mod.dungeon.atelier;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Les blocs d'origine mémorisés par case, rendus quand le bloc d'atelier
 * posé à leur place est retiré.
 */
public final class CoinMemory extends SavedData {

    /**
     * Keys come from BlockPos.asLong, so each position holds at most one remembered state.
     */
    private final Map<Long, BlockState> blocks = new HashMap<>();

    private static CoinMemory of(ServerLevel lv) {
        // Loads the data saved under "dornetor_atelier_coins", or creates an empty one the first
        // time; no data fixer type is given.
        return lv.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CoinMemory::new, CoinMemory::load, null),
                "dornetor_atelier_coins");
    }

    /** Mémorise le bloc d'une case (remplace l'ancien). L'air, les blocs
     *  avec fluide et les marqueurs ne comptent pas. */
    public static void remember(ServerLevel lv, BlockPos p, BlockState st) {
        // Skipped states leave any entry already stored for that position untouched.
        if (st == null || st.isAir() || !st.getFluidState().isEmpty()
                || Atelier.isMarker(st)) return;
        CoinMemory m = of(lv);
        m.blocks.put(p.asLong(), st);
        // Without setDirty the change would not be written when the level saves.
        m.setDirty();
    }

    public static BlockState get(ServerLevel lv, BlockPos p) {
        // Reads without removing; null when nothing is remembered.
        return of(lv).blocks.get(p.asLong());
    }

    /** Lit et oublie le bloc d'une case. */
    public static BlockState take(ServerLevel lv, BlockPos p) {
        CoinMemory m = of(lv);
        BlockState st = m.blocks.remove(p.asLong());
        // Only marks dirty when an entry was actually removed.
        if (st != null) m.setDirty();
        return st;
    }

    static CoinMemory load(CompoundTag t, HolderLookup.Provider p) {
        CoinMemory m = new CoinMemory();
        HolderLookup.RegistryLookup<Block> blocks = p.lookupOrThrow(Registries.BLOCK);
        // 10 is the NBT compound tag type; a missing list reads as empty.
        ListTag l = t.getList("coins", 10);
        for (int i = 0; i < l.size(); i++) {
            CompoundTag o = l.getCompound(i);
            m.blocks.put(o.getLong("pos"),
                    NbtUtils.readBlockState(blocks, o.getCompound("bloc")));
        }
        return m;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        ListTag l = new ListTag();
        for (var e : blocks.entrySet()) {
            CompoundTag o = new CompoundTag();
            o.putLong("pos", e.getKey());
            o.put("bloc", NbtUtils.writeBlockState(e.getValue()));
            l.add(o);
        }
        t.put("coins", l);
        return t;
    }
}
