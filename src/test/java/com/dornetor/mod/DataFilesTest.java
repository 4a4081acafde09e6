package com.dornetor.mod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.server.survie.SurvieApi;
import com.google.gson.JsonElement;

import host.Booted;
import host.Start;


import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The jobs that read the mod's data files (src/main/resources), each as a player meets it. */
class DataFilesTest {
    private static Start s;

    @BeforeAll
    static void boot() {
        s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
    }

    @Test
    void joiningUnlocksTheFirstAchievementOfTheCatalogue() {
        // data/foxdeathmod/succes.json: « connexion » moves premiere_connexion (5 points).
        String json = String.join("\n", s.input("/succes json Dev"));
        // Joining unlocks it first; the tests that ran before may have unlocked more since (premiere_classe...).
        assertTrue(json.contains("\"debloques\":[\"premiere_connexion\"") && json.contains("\"connexion\":1"), json);
    }

    @Test
    void theClassScreenListsTheSixSpellsOfTheClassByTier() {
        // spell_unlocks.json gives the order, puffish_skills/.../definitions.json the spells.
        s.input("/classe choisir");
        String screen = String.join("\n", s.screen());
        s.client.setScreen(null);
        assertTrue(screen.contains("  SORTS\n  T1\n  T1\n  T2\n  T3\n  T4\n  T5\n"), screen);
    }

    @Test
    void aWoodBuilderPieceIsRegisteredAndPlaced() {
        // wood_builder.json lists the pieces; oak_beam has its own shape.
        s.player.setItemInHand(InteractionHand.MAIN_HAND,
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("foxdeathmod:oak_beam"))));
        s.input("use 14 63 18");
        assertEquals(ResourceLocation.parse("foxdeathmod:oak_beam"),
                BuiltInRegistries.BLOCK.getKey(s.server.overworld().getBlockState(new BlockPos(14, 64, 18)).getBlock()));
    }

    @Test
    void aShipPlanIsStoredInADockWithTheBlocksOfItsPlan() {
        // ship_plans.json: the fishing boat « peche » has 125 blocks.
        s.server.overworld().setBlock(new BlockPos(40, 100, 40), FoxBlocks.SHIP_DOCK.get().defaultBlockState(), 3);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.SHIP_PLAN_PECHE.get()));
        assertTrue(s.input("use 40 100 40").contains(
                "[action bar] §6Plan rangé dans le poste : §fBateau de pêche §7— pose les 125 blocs montrés devant le poste"));
    }

    @Test
    void theMobCatalogueSentToTheSiteNamesTheModsMobsFromTheLanguageFile() throws InterruptedException {
        // assets/foxdeathmod/lang/en_us.json, read on the server; a mob without a name shows its id.
        JsonElement body = null;
        for (int i = 0; i < 100 && (body == null || !body.getAsJsonObject().has("mobs")); i++) {
            Thread.sleep(20);
            body = SurvieApi.getNow("/mobs/catalog").body();
        }
        int mods = 0;
        for (JsonElement m : body.getAsJsonObject().getAsJsonArray("mobs")) {
            ResourceLocation id = ResourceLocation.tryParse(m.getAsJsonObject().get("id").getAsString());
            if (id == null || !id.getNamespace().equals("foxdeathmod")) continue;
            mods++;
            assertTrue(!m.getAsJsonObject().get("name").getAsString().equals(id.getPath()), id + " has no name");
        }
        assertTrue(mods > 50, "mod mobs in the catalogue: " + mods);
    }

    @Test
    void theBuiltInTalentsPackIsReadByTheServer() {
        // datapacks/elvania_talents, added by the mod's pack finder, with its pack.mcmeta.
        assertTrue(s.server.getResourceManager().getResource(ResourceLocation.fromNamespaceAndPath(
                "skill_tree_rpgs", "puffish_skills/categories/class_skills/experience.json")).isPresent());
    }
}
