/*
 * Keeps a per-dimension set of breach-zone positions in SavedData and pushes it to clients as JSON
 * on the StoryNet ship.marks channel. toggle is the only mutator here: it flips a position, marks
 * the data dirty and resends the whole set to that level's players. Login and dimension-change
 * handlers send the current level's set, so each client holds the zones of the dimension it is in.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * LES ZONES DE BRÈCHE DU MONDE : stockées en SavedData du niveau et rediffusées aux joueurs
 * de ce niveau.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class ShipWorldMarks {

    private ShipWorldMarks() {
    }

    private static final class Data extends SavedData {
        final Set<BlockPos> marks = new HashSet<>();

        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            // Positions are stored as packed longs and rebuilt with BlockPos.of; a missing tag
            // yields an empty set.
            for (long l : tag.getLongArray("Marks")) d.marks.add(BlockPos.of(l));
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            tag.put("Marks", new LongArrayTag(
                    marks.stream().mapToLong(BlockPos::asLong).toArray()));
            return tag;
        }
    }

    private static Data data(ServerLevel level) {
        // An empty Data is created on first access and saved under the name dornetor_ship_marks
        // for each level.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_ship_marks");
    }

    public static Set<BlockPos> all(ServerLevel level) {
        // This returns the live set itself. A change made through it skips setDirty and the
        // broadcast.
        return data(level).marks;
    }

    /** Ajoute ou retire une zone ; rediffuse à tous. Renvoie l'état final (true = ajoutée). */
    public static boolean toggle(ServerLevel level, BlockPos pos) {
        Data d = data(level);
        // add returns false when the position is already present, and the position is then
        // removed, so two toggles restore the original state.
        boolean on = d.marks.add(pos.immutable());
        if (!on) d.marks.remove(pos);
        d.setDirty();
        // The JSON is built once and sent only to players in this level.
        String j = json(level);
        for (ServerPlayer p : level.players())
            StoryNet.send(p, "ship.marks", j);
        return on;
    }

    /** Les zones du monde à moins de r blocs. */
    public static int near(ServerLevel level, BlockPos pos, int r) {
        int n = 0;
        for (BlockPos m : data(level).marks)
            if (m.distSqr(pos) <= r * r) n++;
        return n;
    }

    private static String json(ServerLevel level) {
        JsonArray arr = new JsonArray();
        for (BlockPos m : data(level).marks) {
            JsonArray a = new JsonArray();
            a.add(m.getX());
            a.add(m.getY());
            a.add(m.getZ());
            arr.add(a);
        }
        JsonObject o = new JsonObject();
        // The payload has the shape {"m":[[x,y,z],...]} and is empty when there are no marks.
        o.add("m", arr);
        return o.toString();
    }

    /** Les nouveaux venus reçoivent les zones du monde. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            StoryNet.send(p, "ship.marks", json(p.serverLevel()));
    }

    /** Et ceux qui changent de dimension. */
    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            StoryNet.send(p, "ship.marks", json(p.serverLevel()));
    }
}
