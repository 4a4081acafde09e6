package com.dornetor.mod.server.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.dungeon.NaturalDungeons;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlockEntity;

import host.Booted;
import host.Start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** What the server saves (saved data, chunks in region files) is what a level made afterwards reads back. */
class WorldSaveTest {
    private static final class Raw extends SavedData {
        final CompoundTag tag;
        Raw(CompoundTag tag) { this.tag = tag; }
        @Override public CompoundTag save(CompoundTag t, net.minecraft.core.HolderLookup.Provider r) { return tag; }
    }

    @Test
    void aSavedMachineDungeonListAndRegionHeaderComeBack() throws IOException {
        Start s = Booted.get();
        Path world = s.server.getWorldPath(LevelResource.ROOT);
        try {
            // L'en-tête des régions ne liste encore aucun tronçon ici.
            assertTrue(String.join("\n", s.input("/mapgen zone 1000 1000 1010 1010")).contains("Aucun tronçon enregistré dans cette zone"));
            assertTrue(String.join("\n", s.input("/machine pose etabli-menuisier 1005 64 1005 sud")).contains("Machine posée"));
            s.input("/donjon generer crypt 1100 40 1100 nord 6 5");
            s.server.saveAllChunks();
            ServerLevel again = new ServerLevel(s.server, Level.OVERWORLD);
            again.loadChunks();
            BlockPos pos = new BlockPos(1005, 64, 1005);
            assertEquals(s.server.overworld().getBlockState(pos), again.getBlockState(pos));
            assertEquals(Machine.CARPENTER_BENCH, ((MachineBlockEntity) again.getBlockEntity(pos)).machine());
            Raw dungeons = again.getDataStorage().get(new SavedData.Factory<>(() -> null, (t, r) -> new Raw(t), null), "dornetor_donjons");
            assertEquals(NaturalDungeons.all(s.server).size(), dungeons.tag.getList("Dungeons", 10).size());
            assertTrue(String.join("\n", s.input("/mapgen zone 1000 1000 1010 1010")).contains("tuile(s) à relire"));
        } finally {
            s.input("/mapgen stop");
            for (String dir : new String[] {"region", "data"}) {
                if (!Files.isDirectory(world.resolve(dir))) continue;
                try (Stream<Path> files = Files.walk(world.resolve(dir))) {
                    for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
                }
            }
        }
    }
}
