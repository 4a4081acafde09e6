/*
 * Limits a bag to the resources of one job: a stack is accepted only when both the parent bag's
 * own rule and the job filter pass. The filter in resource checks shared "c" item tags, a few
 * vanilla tags and hand-picked vanilla item sets, and then falls back on this mod's registry
 * names. For the farmer, mod items go through farmProduce, which also checks crop kinds, herb
 * recipes and the seed and wild-herb classes. The tooltip names the job through its "of" phrase.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.CropSeedsItem;
import com.dornetor.mod.farming.WildHerbBlock;
import com.dornetor.mod.mining.MachineRecipes;

import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PouchItem extends BagItem {
    /**
     * Each job carries a French "of" phrase used in the tooltip sentence and a short display
     * label.
     */
    public enum Job {
        MINER("de mineur", "Mineur"),
        WOODCUTTER("de bûcheron", "Bûcheron"),
        FARMER("d'agriculteur", "Agriculteur"),
        SKINNER("de dépeceur", "Dépeceur");
        public final String of;
        public final String label;
        Job(String of, String label) { this.of = of; this.label = label; }
    }

    private final Job job;

    public PouchItem(int capacity, Job job, Properties props) {
        super(capacity, props);
        this.job = job;
    }

    public Job job() { return job; }

    @Override
    public boolean accepts(ItemStack s) {
        // Both checks must pass, so any limit the parent bag sets still applies before the job
        // filter.
        return super.accepts(s) && resource(job, s);
    }

    @Override
    protected void extraLines(List<Component> lines) {
        lines.add(Component.literal("Seulement les ressources " + job.of)
            .withStyle(st -> st.withColor(0x9ADCFF)));
    }

    // ── Ressources du métier (tags "c" + listes vanilla) ────
    private static TagKey<Item> c(String path) {
        // Builds an item tag key in the shared "c" namespace, so "ores" becomes c:ores.
        return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", path));
    }
    private static final TagKey<Item>
        ORES = c("ores"), RAW = c("raw_materials"), GEMS = c("gems"),
        STONES = c("stones"), COBBLE = c("cobblestones"), GRAVEL = c("gravels"),
        SANDS = c("sands"), OBSIDIAN = c("obsidians"), CROPS = c("crops"),
        SEEDS = c("seeds"), MUSHROOMS = c("mushrooms"), RODS = c("rods/wooden"),
        LEATHERS = c("leathers");

    // tags vanilla (dans "minecraft", pas "c")
    private static final TagKey<Item> MEAT =
        TagKey.create(Registries.ITEM, ResourceLocation.withDefaultNamespace("meat"));

    private static final Set<Item> MINER_VANILLA = Set.of(
        Items.FLINT, Items.CLAY_BALL, Items.CLAY, Items.AMETHYST_SHARD, Items.REDSTONE,
        Items.LAPIS_LAZULI, Items.QUARTZ, Items.COAL, Items.GLOWSTONE_DUST,
        Items.DEEPSLATE, Items.COBBLED_DEEPSLATE, Items.TUFF, Items.CALCITE,
        Items.DRIPSTONE_BLOCK, Items.POINTED_DRIPSTONE,
        Items.DIAMOND, Items.EMERALD, Items.RAW_IRON, Items.RAW_COPPER, Items.RAW_GOLD);

    private static final Set<Item> FARMER_VANILLA = Set.of(
        Items.PUMPKIN, Items.MELON, Items.MELON_SLICE, Items.SUGAR_CANE, Items.CACTUS,
        Items.BAMBOO, Items.SWEET_BERRIES, Items.GLOW_BERRIES, Items.COCOA_BEANS,
        Items.KELP, Items.NETHER_WART, Items.BROWN_MUSHROOM, Items.RED_MUSHROOM,
        Items.WHEAT, Items.WHEAT_SEEDS, Items.CARROT, Items.POTATO, Items.BEETROOT,
        Items.BEETROOT_SEEDS, Items.PUMPKIN_SEEDS, Items.MELON_SEEDS, Items.TORCHFLOWER_SEEDS,
        Items.PITCHER_POD);

    private static final Set<Item> SKINNER_VANILLA = Set.of(
        Items.LEATHER, Items.RABBIT_HIDE, Items.FEATHER, Items.BONE, Items.RABBIT_FOOT,
        Items.TURTLE_SCUTE, Items.ARMADILLO_SCUTE, Items.BONE_MEAL);

    private static final Set<Item> WOOD_VANILLA = Set.of(
        Items.STICK, Items.APPLE);

    /**
     * Returns false for an empty stack; otherwise a single job-specific expression decides. Name
     * rules apply only to items registered under "foxdeathmod", so items from other mods pass only
     * through tags or the vanilla sets. An item may count for several jobs.
     */
    public static boolean resource(Job job, ItemStack s) {
        if (s.isEmpty()) return false;
        Item item = s.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        boolean ours = "foxdeathmod".equals(id.getNamespace());
        String n = id.getPath();

        return switch (job) {
            // For example, a mod item named raw_hide starts with raw_ but contains hide, so the
            // miner pouch rejects it while the skinner pouch accepts it through its "hide" rule.
            case MINER -> s.is(ORES) || s.is(RAW) || s.is(GEMS) || s.is(ItemTags.COALS)
                || s.is(STONES) || s.is(COBBLE) || s.is(GRAVEL) || s.is(SANDS) || s.is(OBSIDIAN)
                || MINER_VANILLA.contains(item)
                || (ours && (n.endsWith("_ore") || (n.startsWith("raw_") &&
                    !n.contains("hide") && !n.contains("beam"))));
            // ↑ les raw_* vanilla sont couvertes par MINER_VANILLA ; le filtre écarte
            //   les raw_* du mod contenant "hide" ou "beam"
            case WOODCUTTER -> s.is(ItemTags.LOGS) || s.is(ItemTags.SAPLINGS) || s.is(ItemTags.LEAVES)
                || s.is(RODS) || WOOD_VANILLA.contains(item)
                || (ours && (n.endsWith("_log") || n.endsWith("_wood") || n.endsWith("_sapling")));
            // Mod items reach the farmer check only through farmProduce, which receives the
            // registry path for its name tests.
            case FARMER -> s.is(CROPS) || s.is(SEEDS) || s.is(MUSHROOMS)
                || FARMER_VANILLA.contains(item)
                || (ours && farmProduce(item, n));
            // Mod names are matched anywhere in the path, so any path containing hide, scale,
            // feather or meat counts.
            case SKINNER -> s.is(MEAT) || s.is(LEATHERS) || SKINNER_VANILLA.contains(item)
                || (ours && (n.contains("hide") || n.contains("scale") || n.contains("feather")
                    || n.contains("meat")));
        };
    }

    /** Récoltes / plantes / graines du Fermier. */
    private static boolean farmProduce(Item item, String n) {
        // The checks run from most specific to loosest: each crop kind's produce and seeds, any
        // CropSeedsItem, each herb's fruit and seed suppliers, blocks that are wild herbs, and
        // finally the plain name rules.
        for (CropKind k : CropKind.values()) if (k.produce() == item || k.seeds() == item) return true;
        if (item instanceof CropSeedsItem) return true;
        for (MachineRecipes.Herb h : MachineRecipes.HERBS)
            if (h.fruit().get() == item || h.seed().get() == item) return true;
        if (item instanceof BlockItem bi
                && bi.getBlock() instanceof WildHerbBlock) return true;
        // The name fallback accepts any path containing "_seeds" and the exact paths jute, hemp
        // and cotton.
        return n.contains("_seeds") || n.equals("jute") || n.equals("hemp") || n.equals("cotton");
    }
}
