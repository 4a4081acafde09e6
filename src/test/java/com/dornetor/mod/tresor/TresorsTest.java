/*
 * Tests treasure maps on an island written by hand into IslandGen's folder: a metadata JSON, a
 * gzip height file and a state file that marks it laid. The first test buys and draws a common
 * map, reads it by right-click, flies to the island and digs the cross to raise a loot chest. The
 * second test sets aside an unreadable saved list, and the third checks the chest's contents
 * against edited rarity settings. Tresors.onStarted is called by hand to reload the list and
 * settings, and each test restores or deletes any file it changes.
 */
package com.dornetor.mod.tresor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.islands.IslandGen;
import com.dornetor.mod.loot.LootChestBlockEntity;
import com.dornetor.mod.server.survie.SurviePocket;
import com.dornetor.mod.world.WorldTravel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import host.Booted;
import host.Start;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Treasure maps (/tresor) drawn on an island of the quartier (/iles), read by a right-click. */
class TresorsTest {
    private final Start s = Booted.get();

    /**
     * Keeps only the chat and action-bar lines, so whole replies can be compared with List.of.
     */
    private List<String> chat(String line) {
        return s.input(line).stream().filter(l -> l.startsWith("[chat] ") || l.startsWith("[action bar] ")).toList();
    }

    /** A laid 24×24 island at 1000..1023, 1000..1023 whose ground stands flat at y 70 (files as the island tool writes them). */
    private void island() throws Exception {
        Path dir = IslandGen.folder(s.server);
        Files.createDirectories(dir);
        // An x0 and z0 of 1000 with w and h of 24 give the 1000..1023 square; the center 1012,
        // 1012 and the top 80 reappear in the /iles tp checks.
        Files.writeString(dir.resolve("essai.json"), "{\"name\":\"Essai\",\"kind\":\"ilot\",\"x0\":1000,\"z0\":1000,\"w\":24,\"h\":24,"
                + "\"biomes\":[\"minecraft:plains\"],\"top\":80,\"center\":[1012,1012]}");
        try (var out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(dir.resolve("essai.bin.gz"))))) {
            // DataOutputStream writes big-endian, so 70 << 8 gives the bytes 70 then 0, which a
            // little-endian reader takes as 70; 576 of them are written, one per column.
            for (int i = 0; i < 24 * 24; i++) out.writeShort(70 << 8);   // tops, little-endian
            out.write(new byte[24 * 24 * 3]);                          // biome, flags, depth
        }
        Files.writeString(dir.resolve("etat.json"), "{\"essai\":{\"posed\":true}}");
    }

    @AfterEach
    void backToTheHub() {
        s.input("/monde aller hub");
    }

    @Test
    void aTreasureMapFallsOnALaidIslandAndIsReadByARightClick() throws Exception {
        s.input("tick 35");
        s.client.setScreen(null);
        island();
        assertEquals(List.of("[chat] 1 îles : essai"), chat("/iles liste"));
        assertEquals(List.of("[chat] Aucune carte possible (rareté ou îles ?)"), chat("/tresor carte Dev bidon"));
        // Bought with pocket money (the shop's path): the price is taken.
        s.player.getInventory().clearContent();
        // Takes the whole balance first, so the purse holds exactly 150 before the buy, and the 0
        // afterwards shows all 150 was charged.
        SurviePocket.take(s.player.getUUID(), SurviePocket.get(s.player.getUUID()));
        SurviePocket.add(s.player.getUUID(), 150);
        assertTrue(chat("/tresor acheter Dev commune").contains("[action bar] Carte au trésor commune : clic droit pour la lire."));
        assertEquals(0, SurviePocket.get(s.player.getUUID()));
        String line = chat("/tresor carte Dev commune").get(0);
        // Both x and z must fall in 1003..1020, three blocks in from each edge of 1000..1023, and
        // y must be the ground's 70.
        assertTrue(line.matches("\\[chat\\] Carte n°\\d+ : Essai \\(10(0[3-9]|1[0-9]|20), 70, 10(0[3-9]|1[0-9]|20)\\)"), line);
        ItemStack map = s.player.getInventory().items.stream().filter(i -> i.is(FoxItems.TREASURE_MAP.get())).findFirst().orElseThrow();
        s.player.getInventory().removeItem(map);
        // The map moves from the inventory to the main hand, so the use line right-clicks with it.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, map);
        s.input("use");
        String screen = String.join("\n", s.input("screen"));
        assertTrue(screen.startsWith("[screen] TreasureMapScreen Carte au trésor") && screen.contains("Essai"), screen);
        s.client.setScreen(null);
        // The admin flies over the island, in the quartier, 25 blocks above its top.
        chat("/iles tp essai");
        assertEquals(WorldTravel.QUARTIER2, s.player.level().dimension());
        assertEquals(1012.5, s.player.getX());
        // 105 is the island's top of 80 plus 25, and 1012.5 is the middle of the center column.
        assertEquals(105.0, s.player.getY());
        // A shovel under the cross, the map in the bag: the chest comes up and the map is used.
        var q2 = s.server.getLevel(WorldTravel.QUARTIER2);
        // Pulls x and z out of the drawn map's chat line; for example, "(1010, 70, 1015)" becomes
        // "1010 1015".
        String[] at = line.replaceAll(".*\\((\\d+), 70, (\\d+)\\)", "$1 $2").split(" ");
        BlockPos spot = new BlockPos(Integer.parseInt(at[0]), 69, Integer.parseInt(at[1]));
        // The block at y 69, under the surface at 70, becomes dirt so the iron shovel can dig it;
        // flag 3 updates neighbours and sends the change to clients.
        q2.setBlock(spot, Blocks.DIRT.defaultBlockState(), 3);
        // Slot 9 is the first inventory slot past the nine hotbar slots.
        s.player.getInventory().add(9, s.player.getMainHandItem());
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SHOVEL));
        s.server.execute(() -> s.player.gameMode.destroyBlock(spot));
        assertTrue(s.input("tick 1").contains("[packet] ClientboundSetTitleTextPacket"));
        assertTrue(q2.getBlockState(spot).is(FoxBlocks.LOOT_CHEST.get()));
        assertEquals(1, s.player.getInventory().items.stream().filter(i -> i.is(FoxItems.TREASURE_MAP.get())).count());
        q2.setBlock(spot, Blocks.AIR.defaultBlockState(), 3);
        s.player.getInventory().clearContent();
    }

    /** A list edited by hand with a comma missing: a start keeps it aside before the next map is saved over it. */
    @Test
    void aMapListThatCannotBeReadIsKeptAsideBeforeTheNextSave() throws Exception {
        island();
        Path list = s.server.getWorldPath(LevelResource.ROOT).resolve("dornetor_tresors.json");
        String edited = "{\"next\": 2, \"list\": [{\"island\": \"essai\", \"name\": \"Essai\", \"x\": 1006, \"z\": 1018,"
                + " \"surf\": 70, \"id\": 1, \"rarity\": 0 \"found\": true}]}";
        Files.writeString(list, edited);
        Tresors.onStarted(new ServerStartedEvent(s.server));   // read again, as at a start
        assertTrue(chat("/tresor carte Dev commune").get(0).startsWith("[chat] Carte n°"));
        // The set-aside copy keeps the edited text unchanged under the .illisible name.
        assertEquals(edited, Files.readString(list.resolveSibling("dornetor_tresors.json.illisible")));
        Files.delete(list.resolveSibling("dornetor_tresors.json.illisible"));
        // The map made here is forgotten, so its cross lies under no other test's shovel.
        Files.delete(list);
        Tresors.onStarted(new ServerStartedEvent(s.server));
        s.player.getInventory().clearContent();
    }

    /** The chest dug up holds what the settings give the map's rarity: here one roll of 5 diamonds. */
    @Test
    void aDugUpChestHoldsTheItemsTheSettingsGiveItsRarity() throws Exception {
        island();
        Path cfg = FMLPaths.CONFIGDIR.get().resolve("dornetor-tresors.json");
        // The original text is kept so the finally block can write it back.
        String kept = Files.readString(cfg);
        JsonObject c = JsonParser.parseString(kept).getAsJsonObject();
        JsonObject commune = c.getAsJsonObject("commune");
        // The common rarity now offers only diamonds, with min and max both 5 and weight 1, along
        // with tirages [1, 1] and equipement 0.
        commune.add("objets", JsonParser.parseString("[{\"item\":\"minecraft:diamond\",\"min\":5,\"max\":5,\"poids\":1}]"));
        commune.add("tirages", JsonParser.parseString("[1, 1]"));
        commune.addProperty("equipement", 0);
        Path list = s.server.getWorldPath(LevelResource.ROOT).resolve("dornetor_tresors.json");
        var q2 = s.server.getLevel(WorldTravel.QUARTIER2);
        // Stays null until the dig spot is known, so the finally block only clears a block that
        // was actually set.
        BlockPos spot = null;
        try {
            Files.writeString(cfg, c.toString());
            Files.deleteIfExists(list);   // no other map's cross under the shovel
            // Reloads so the edited settings and the emptied list take effect before the map is
            // drawn.
            Tresors.onStarted(new ServerStartedEvent(s.server));
            s.player.getInventory().clearContent();
            s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SHOVEL));
            String[] at = chat("/tresor carte Dev commune").get(0).replaceAll(".*\\((\\d+), 70, (\\d+)\\)", "$1 $2").split(" ");
            chat("/iles tp essai");
            BlockPos dug = spot = new BlockPos(Integer.parseInt(at[0]), 69, Integer.parseInt(at[1]));
            q2.setBlock(dug, Blocks.DIRT.defaultBlockState(), 3);
            s.server.execute(() -> s.player.gameMode.destroyBlock(dug));
            s.input("tick 1");
            // Opens the chest for the player on the server thread; the following tick lets it run.
            s.server.execute(() -> ((LootChestBlockEntity) q2.getBlockEntity(dug)).openFor(s.player));
            s.input("tick 1");
            // The first 27 menu slots are read as the chest's, with empty ones skipped, so exactly
            // one stack is expected.
            List<ItemStack> lot = s.player.containerMenu.slots.subList(0, 27).stream().map(sl -> sl.getItem()).filter(i -> !i.isEmpty()).toList();
            assertEquals(1, lot.size(), lot.toString());
            assertTrue(lot.get(0).is(Items.DIAMOND) && lot.get(0).getCount() == 5, lot.toString());
        } finally {
            s.player.closeContainer();
            if (spot != null) q2.setBlock(spot, Blocks.AIR.defaultBlockState(), 3);
            s.player.getInventory().clearContent();
            // Writes the original settings back, drops this test's map list and reloads, so later
            // tests see the settings and list as they were.
            Files.writeString(cfg, kept);
            Files.deleteIfExists(list);
            Tresors.onStarted(new ServerStartedEvent(s.server));
        }
    }
}
