/*
 * Writes chunks and saved data through the running server, then builds a second overworld
 * ServerLevel over the same folder and checks what it reads back. It checks a machine block and
 * its entity, the dungeon list, garland knots and a barrel's loot table. Another test removes a
 * player and rejoins under the same name to check class, items and position. Each test deletes the
 * files it wrote in a finally block so that later tests find an empty world folder.
 */
package com.dornetor.mod.server.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

import com.dornetor.mod.noel.GarlandKnot;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** What the server saves (saved data, chunks in region files) is what a level made afterwards reads back. */
class WorldSaveTest {
    /**
     * Holds a raw tag so that saved data can be read back without knowing its type.
     */
    private static final class Raw extends SavedData {
        final CompoundTag tag;
        Raw(CompoundTag tag) { this.tag = tag; }
        /**
         * Ignores the given tag and returns the one it holds.
         */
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
            // Writes every chunk to disk before the second level reads it.
            s.server.saveAllChunks();
            ServerLevel again = new ServerLevel(s.server, Level.OVERWORLD);
            again.loadChunks();
            BlockPos pos = new BlockPos(1005, 64, 1005);
            assertEquals(s.server.overworld().getBlockState(pos), again.getBlockState(pos));
            // The cast fails the test unless the reloaded block entity at this spot is a
            // MachineBlockEntity.
            assertEquals(Machine.CARPENTER_BENCH, ((MachineBlockEntity) again.getBlockEntity(pos)).machine());
            // The loader wraps whatever tag is stored as "dornetor_donjons". The supplier that
            // returns null is never needed for a read.
            Raw dungeons = again.getDataStorage().get(new SavedData.Factory<>(() -> null, (t, r) -> new Raw(t), null), "dornetor_donjons");
            // Type 10 is the NBT compound type. The saved list must have as many entries as the
            // live dungeon list.
            assertEquals(NaturalDungeons.all(s.server).size(), dungeons.tag.getList("Dungeons", 10).size());
            assertTrue(String.join("\n", s.input("/mapgen zone 1000 1000 1010 1010")).contains("tuile(s) à relire"));
        } finally {
            // The map job is stopped before its region and data files are deleted. Walking in
            // reverse order deletes files before the folders that hold them.
            s.input("/mapgen stop");
            for (String dir : new String[] {"region", "data"}) {
                if (!Files.isDirectory(world.resolve(dir))) continue;
                try (Stream<Path> files = Files.walk(world.resolve(dir))) {
                    for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
                }
            }
        }
    }

    @Test
    void aPlayerWhoLeftComesBackWithItsClassItemsAndPlace() throws IOException {
        Start s = Booted.get();
        s.input("join Sam");
        s.input("/classe livre archer Sam");
        s.input("/give Sam minecraft:diamond 2");
        s.input("as Sam walk 3 0 2");
        ServerPlayer sam = s.server.getPlayerList().getPlayerByName("Sam");
        Vec3 at = sam.position();
        // Removing the player from the player list saves its data, and that data is what the next
        // join reads.
        s.server.getPlayerList().remove(sam);
        try {
            s.input("join Sam");
            ServerPlayer back = s.server.getPlayerList().getPlayerByName("Sam");
            assertTrue(s.input("as Sam /classe").stream().anyMatch(l -> l.startsWith("[Sam] [chat] Archer · maîtrise")));
            // Counts the diamonds across all stacks, so they pass even if split over several
            // slots.
            assertEquals(2, back.getInventory().items.stream().filter(st -> st.is(Items.DIAMOND)).mapToInt(net.minecraft.world.item.ItemStack::getCount).sum());
            assertEquals(at, back.position());
        } finally {
            // Removes the rejoined player and deletes the saved file, so a later join of this name
            // starts with no data.
            ServerPlayer back = s.server.getPlayerList().getPlayerByName("Sam");
            if (back != null) s.server.getPlayerList().remove(back);
            Files.deleteIfExists(s.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(sam.getStringUUID() + ".dat"));
        }
    }

    @Test
    void aGarlandsKnotsAndAnUnopenedDungeonBarrelComeBackWithTheirChunks() throws IOException {
        Start s = Booted.get();
        Path world = s.server.getWorldPath(LevelResource.ROOT);
        // Writing the garland into the selected slot puts it in the player's hand for the uses
        // that follow.
        int slot = s.player.getInventory().selected;
        BlockPos barrel = new BlockPos(1206, 64, 1200);
        try {
            s.input("/noel on");
            s.input("/setblock 1200 64 1200 minecraft:oak_fence");
            s.input("/setblock 1204 64 1200 minecraft:oak_fence");
            s.player.getInventory().setItem(slot, new net.minecraft.world.item.ItemStack(com.dornetor.mod.noel.Noel.GUIRLANDE.get()));
            s.input("use 1200 64 1200");
            assertTrue(s.input("use 1204 64 1200").contains("[action bar] Guirlande tendue"));
            s.input("/setblock 1206 64 1200 minecraft:barrel");
            // Un tonneau de donjon, marqué comme l'assembleur des donjons le marque.
            ((BarrelBlockEntity) s.server.overworld().getBlockEntity(barrel)).setLootTable(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.LOOT_TABLE, net.minecraft.resources.ResourceLocation.parse("foxdeathmod:chests/dungeon_barrel")), 7L);
            s.server.saveAllChunks();
            ServerLevel again = new ServerLevel(s.server, Level.OVERWORLD);
            again.loadChunks();
            // Inflating the barrel's box by 8 takes in both fences, at x 1200 and x 1204.
            List<Entity> knots = again.getEntities((Entity) null, new net.minecraft.world.phys.AABB(barrel).inflate(8), e -> e instanceof GarlandKnot);
            assertEquals(2, knots.size());
            // The knot below x 1201 is the one at the first fence. Its only link must be the fence
            // at x 1204.
            assertEquals(List.of(new BlockPos(1204, 64, 1200)), ((GarlandKnot) knots.stream().filter(k -> k.getX() < 1201).findFirst().orElseThrow()).links());
            BarrelBlockEntity loaded = (BarrelBlockEntity) again.getBlockEntity(barrel);
            assertEquals("minecraft:barrel", loaded.saveWithId(s.server.registryAccess()).getString("id"));
            // Opening the menu fills the barrel from its loot table. A filled barrel therefore
            // shows the table and seed survived the save.
            loaded.createMenu(0, s.player.getInventory(), s.player);
            assertFalse(loaded.isEmpty(), "opened after the restart, the barrel is filled from its table");
        } finally {
            s.player.getInventory().setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
            for (String at : new String[] {"1200 64 1200", "1204 64 1200", "1206 64 1200"}) s.input("/setblock " + at + " minecraft:air");
            s.input("/noel auto");
            s.input("tick 40");
            // The entities folder is cleared too, because the knots are saved there and not in the
            // region files.
            for (String dir : new String[] {"region", "entities", "data"}) {
                if (!Files.isDirectory(world.resolve(dir))) continue;
                try (Stream<Path> files = Files.walk(world.resolve(dir))) {
                    for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
                }
            }
        }
    }
}
