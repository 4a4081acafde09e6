/*
 * Builds the guide book as plain data. build() makes one add() call per page, in order, and add()
 * runs an icon supplier and a content supplier to produce a Chapter holding a category key, a
 * title, an icon and an ordered list of Block records for the screen to draw. Most pages are fixed
 * French text, but many read live state when they are built: the player's key bindings through
 * key(), registered items through it(), and the mod's tables for jobs, crops, cooking, machines,
 * potions, fauna and drakonins. The machine and crafting pages share helpers: craftIndex() groups
 * the client level's crafting recipes by result, made() lazily caches which machine produces which
 * item, and craft() lays a recipe into a nine-cell grid with totals. Values are read when a page
 * is built, so build() must run again to pick up rebound keys or newly loaded recipes.
 */
package com.dornetor.mod.client.guide;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.farming.StationLabel;
import com.dornetor.mod.drakonin.DrakoninType;
import com.dornetor.mod.entity.WildKind;
import com.dornetor.mod.faille.FailleTheme;
import com.dornetor.mod.farming.CookingRecipes;
import com.dornetor.mod.farming.CropClimate;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.FarmingData;
import com.dornetor.mod.item.BagItem;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineRecipes;
import com.dornetor.mod.potion.PotionKind;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ItemLike;

/** Contenu du livre : les pages, dans l'ordre des catégories. Une partie des fiches (métiers,
 *  machines, recettes, faune…) est générée depuis les données du mod. */
public final class GuideContent {

    /**
     * Only static members exist. The single mutable static field is the lazily built madeIndex
     * used by made().
     */
    private GuideContent() {}

    /**
     * Each category name is both the tab label the player sees and the key stored in every Chapter
     * and matched by color() through CATEGORIES.indexOf. A renamed constant stays matched as long
     * as CATEGORIES and every add() call use these constants rather than repeating the literal
     * text.
     */
    public static final String START = "Premiers pas";
    public static final String QUARTER = "Le quartier";
    public static final String GATHER = "Récolte";
    public static final String CRAFT = "Artisanat";
    public static final String MACHINES = "Machines";
    public static final String SEA = "Navigation";
    public static final String COMBAT = "Combat";
    public static final String DUNGEONS = "Donjons et failles";
    public static final String FAUNA = "Faune et montures";

    /** Bloc de contenu d'une page. */
    public interface Block {}
    /** Titre de paragraphe. */
    public record Heading(String text) implements Block {}
    /** Paragraphe de texte. */
    public record Para(String text) implements Block {}
    /** Ligne à puce. */
    public record Bullet(String text) implements Block {}
    /** Astuce. */
    public record Tip(String text) implements Block {}
    /** Un objet et sa quantité, sous une fiche. */
    public record Chip(ItemStack stack, int count) {}
    /** Fiche d'objet : icône, titre, couleur, lignes de texte et objets liés. */
    public record Entry(ItemStack icon, String title, int color, List<String> lines, List<Chip> chips)
            implements Block {}
    /** Fiche de fabrication : la grille 3×3, chaque case pouvant accepter plusieurs objets,
     *  puis les lignes et ce qu'il faut en tout. */
    public record Craft(ItemStack result, String title, List<String> lines, List<ItemStack[]> cells,
                        List<String> needs)
            implements Block {}

    /**
     * One page: the category key it is filed under (one of the constants above), its title, its
     * icon and its ordered content blocks. Chapters are only created by add(), which always
     * supplies a non-failing icon and block list, falling back to a book icon or a placeholder
     * paragraph.
     */
    public record Chapter(String category, String title, ItemStack icon, List<Block> blocks) {}

    /** Marque-pages, dans l'ordre. */
    public static final List<String> CATEGORIES = List.of(START, QUARTER, GATHER, CRAFT, MACHINES, SEA,
            COMBAT, DUNGEONS, FAUNA);

    /** Couleur d'onglet de chaque marque-pages (0xAARRGGBB), une par catégorie. */
    private static final int[] CATEGORY_COLORS = {0xFFE88A1E, 0xFFE2B062, 0xFF7BD88F, 0xFFC8955A,
            0xFFA994C2, 0xFF5EA8F0, 0xFFE8604E, 0xFFB98AEA, 0xFF5FD0D8};

    /**
     * The index of the category in CATEGORIES picks the colour at the same index, so the two
     * arrays must stay the same length and in the same order. For example COMBAT is at index 6 and
     * gets the seventh colour. A string that is not in the list makes indexOf return -1, and a
     * fixed default colour is returned instead of throwing ArrayIndexOutOfBoundsException.
     */
    public static int color(String category) {
        int i = CATEGORIES.indexOf(category);
        return i < 0 ? 0xFFE2B062 : CATEGORY_COLORS[i];
    }

    /**
     * Default colour for hand-written entries and for simple machine recipes. parseColor() also
     * falls back to it when a theme colour string cannot be parsed.
     */
    private static final int GOLD = 0xFFFFD98A;
    /** Couleur des pastilles de tier (0xAARRGGBB), tiers 1..5. */
    private static final int[] TIER_COLORS =
            {0xFFC8CCD6, 0xFF48BB78, 0xFF4A90E2, 0xFFB667E8, 0xFFFFA84A};

    /**
     * Returns a new list on every call, with chapters in the order of the add() calls below. Pages
     * of one category are added back to back so they sit together behind their tab. Icons and
     * contents are passed as suppliers, so nothing is computed until add() runs them. A page whose
     * supplier throws is replaced without stopping the calls that follow.
     */
    public static List<Chapter> build() {
        List<Chapter> out = new ArrayList<>();
        add(out, START, "Bienvenue", () -> new ItemStack(Items.COMPASS), GuideContent::welcome);
        add(out, START, "Les touches", () -> new ItemStack(Items.OAK_BUTTON), GuideContent::keys);
        add(out, START, "L'inventaire", () -> new ItemStack(Items.CHEST), GuideContent::inventory);
        add(out, START, "Manger et se soigner", () -> new ItemStack(FoxItems.TOMATO_SOUP.get()),
                GuideContent::food);
        // Icons given by id go through it(). add() uses the book fallback only when the supplier
        // throws, so an id that does not throw keeps whatever stack it() returns.
        add(out, START, "Sacs et sacoches", () -> it("cloth_bag_t1"), GuideContent::bags);
        add(out, START, "L'argent", () -> new ItemStack(Items.GOLD_NUGGET), GuideContent::money);
        add(out, START, "Les quêtes", () -> new ItemStack(Items.WRITABLE_BOOK), GuideContent::quests);
        add(out, QUARTER, "Les parcelles", () -> it("parcel_post"), GuideContent::parcels);
        add(out, QUARTER, "Équipe et amis", () -> new ItemStack(Items.PLAYER_HEAD), GuideContent::team);
        add(out, QUARTER, "L'hôtel des ventes", () -> new ItemStack(Items.EMERALD),
                GuideContent::auction);
        add(out, GATHER, "Les métiers", () -> new ItemStack(Items.IRON_PICKAXE), GuideContent::jobs);
        add(out, GATHER, "Filons et bûches", () -> new ItemStack(Items.RAW_IRON), GuideContent::nodes);
        add(out, GATHER, "Les outils évolutifs", () -> new ItemStack(FoxItems.EVO_HOE.get()),
                GuideContent::tools);
        add(out, GATHER, "Le dépeçage", () -> it("skinning_knife"), GuideContent::skinning);
        add(out, GATHER, "Planter et récolter", () -> new ItemStack(Items.IRON_HOE), GuideContent::start);
        add(out, GATHER, "Formes de pousse", () -> new ItemStack(FoxItems.TRELLIS.get()),
                GuideContent::forms);
        add(out, GATHER, "Les cultures", () -> new ItemStack(FoxItems.TOMATO.get()), GuideContent::crops);
        add(out, GATHER, "Qualité et fusion", () -> new ItemStack(FoxItems.FUSION_ALTAR.get()),
                GuideContent::quality);
        // The icon is a level 3 tomato seed packet built by the same FarmingData.seeds helper that
        // crops() uses for its chips. Any RuntimeException from that call is absorbed by add() and
        // replaced by a book icon.
        add(out, GATHER, "Trouver des graines", () -> FarmingData.seeds(CropKind.TOMATO, 3, 1),
                GuideContent::seeds);
        add(out, CRAFT, "Forgeron", () -> it("steel_plate"), GuideContent::smithing);
        add(out, CRAFT, "Tailleur", () -> it("magic_cloth_t1"), GuideContent::tailoring);
        add(out, CRAFT, "Travail du cuir", () -> it("tanned_leather_t1"), GuideContent::leather);
        add(out, CRAFT, "Herboriste", () -> it("heart_flower"), GuideContent::herbalism);
        add(out, CRAFT, "Menuisier", () -> it("carpenter_bench"), GuideContent::woodworking);
        add(out, CRAFT, "Ingénieur", () -> it("machine_gear"), GuideContent::engineering);
        add(out, CRAFT, "La table de cuisine", () -> new ItemStack(FoxItems.COOKING_TABLE.get()),
                GuideContent::kitchen);
        add(out, CRAFT, "Les recettes de cuisine", () -> new ItemStack(FoxItems.TOMATO_SOUP.get()),
                GuideContent::recipes);
        // Machine pages take their icon from machineIcon(), which shows the shared gear item when
        // a machine id yields an empty or air stack.
        add(out, MACHINES, "Utiliser une machine", () -> machineIcon(Machine.BLAST_FURNACE),
                GuideContent::useMachine);
        add(out, MACHINES, "Fabriquer une machine", () -> new ItemStack(Items.CRAFTING_TABLE),
                GuideContent::craftIntro);
        // The six trade pages share machineCrafts() and differ only in their intro text and
        // machine list. The lambda delays both the recipe lookup and the grid building until add()
        // runs it. A build with no client level therefore still produces the page, holding only
        // the intro and the NO_RECIPES tip.
        add(out, MACHINES, "Machines du Forgeron", () -> machineIcon(Machine.FORGE),
                () -> machineCrafts("Les machines du Forgeron : la chaîne de l'acier, puis les fours à minerais. "
                        + "Ce qu'elles fabriquent : page « Forgeron » (catégorie Artisanat).", SMITH_MACHINES));
        add(out, MACHINES, "Machines du Tailleur", () -> machineIcon(Machine.SPINNING_WHEEL),
                () -> machineCrafts("Les machines du Tailleur, du fil à la couture. Ce qu'elles fabriquent : "
                        + "page « Tailleur » (catégorie Artisanat).", TAILOR_MACHINES));
        add(out, MACHINES, "Machines du cuir", () -> machineIcon(Machine.TANNING_VAT),
                () -> machineCrafts("Les machines du Travail du cuir, de la peau brute aux armures. "
                        + "Ce qu'elles fabriquent : page « Travail du cuir » (catégorie Artisanat).",
                        LEATHER_MACHINES));
        add(out, MACHINES, "Machines de l'Herboriste", () -> machineIcon(Machine.ALEMBIC),
                () -> machineCrafts("Les machines de l'Herboriste, de la graine à l'élixir. Ce qu'elles "
                        + "fabriquent : page « Herboriste » (catégorie Artisanat).", HERB_MACHINES));
        add(out, MACHINES, "Machines du Menuisier", () -> machineIcon(Machine.SAWMILL),
                () -> machineCrafts("Les machines du Menuisier, de la bûche aux pièces de construction. "
                        + "Ce qu'elles fabriquent : page « Menuisier » (catégorie Artisanat).", WOOD_MACHINES));
        add(out, MACHINES, "Machines de l'Ingénieur", () -> machineIcon(Machine.ASSEMBLY_BENCH),
                () -> machineCrafts("Les machines de l'Ingénieur, des composants aux kits d'amélioration. "
                        + "Ce qu'elles fabriquent : page « Ingénieur » (catégorie Artisanat).",
                        ENGINEER_MACHINES));
        add(out, MACHINES, "Tiers et kits", () -> it("upgrade_kit_t2"), GuideContent::machineTiers);
        add(out, MACHINES, "Charbon, eau et vapeur", () -> new ItemStack(Items.COAL),
                GuideContent::machinePower);
        add(out, SEA, "Le poste d'amarrage", () -> it("ship_dock"), GuideContent::dock);
        add(out, SEA, "Les navires", () -> it("ship_plan_sloop"), GuideContent::ships);
        add(out, SEA, "Naviguer", () -> it("ship_helm"), GuideContent::sailing);
        add(out, SEA, "Combat naval", () -> it("cannonball"), GuideContent::navalCombat);
        add(out, SEA, "La cale sèche", () -> it("dry_dock"), GuideContent::dryDock);
        add(out, COMBAT, "Armes et armures", () -> new ItemStack(Items.IRON_SWORD), GuideContent::gear);
        add(out, COMBAT, "Potions, flasques, élixirs", () -> it("heart_flower"), GuideContent::potions);
        add(out, DUNGEONS, "Les donjons du monde", () -> it("loot_chest"), GuideContent::dungeons);
        add(out, DUNGEONS, "Les failles", () -> it("dungeon_key"), GuideContent::failles);
        // The fauna tab icon is a spawn egg whose id spawnEgg() derives from the wild kind's id.
        add(out, FAUNA, "Les animaux des tiers", () -> spawnEgg(WildKind.AUROCHS), GuideContent::fauna);
        add(out, FAUNA, "L'écurie et les Yokibirds", () -> it("yokibird_egg"), GuideContent::stable);
        // The drakonin page icon is the head item looked up for the FIRE type. If that lookup
        // returns null, the chained get() throws NullPointerException, and add() falls back to the
        // book icon.
        add(out, FAUNA, "Les Drakonins",
                () -> new ItemStack(FoxItems.DRAKONIN_HEADS.get(
                        DrakoninType.FIRE).get()),
                GuideContent::drakonins);
        add(out, FAUNA, "Les Cubees", () -> it("cubee_scroll"), GuideContent::cubees);
        // Nothing is cached between calls. Every page is rebuilt, and key names, recipes and
        // registry lookups are read again.
        return out;
    }

    // --- outils ---------------------------------------------------------------------------------

    private static List<Block> L(Block... b) {
        // Wraps the blocks in an ArrayList because many page builders keep appending headings,
        // entries and tips after the opening text. A bare List.of would make those later add()
        // calls throw UnsupportedOperationException. Like List.of, it rejects a null block with
        // NullPointerException.
        return new ArrayList<>(List.of(b));
    }

    /** Ajoute une page : une erreur en construisant l'icône ou le contenu ne fait tomber que
     *  cette page, pas tout le livre. */
    private static void add(List<Chapter> out, String cat, String title, Supplier<ItemStack> icon,
                            Supplier<List<Block>> blocks) {
        ItemStack ic;
        try {
            // A failure while building the icon is swallowed silently and the book icon is used.
            // Unlike a content failure, nothing is logged.
            ic = icon.get();
        } catch (RuntimeException e) {
            ic = new ItemStack(Items.BOOK);
        }
        List<Block> b;
        try {
            // A RuntimeException from a page builder is logged with the page title and stack
            // trace, and the page is left with one placeholder paragraph. Causes include a null
            // item supplier, get(0) on an empty recipe list, or a missing level. A single broken
            // table therefore never blanks the whole book. Errors that are not RuntimeExceptions
            // still escape build().
            b = blocks.get();
        } catch (RuntimeException e) {
            LogUtils.getLogger()
                    .error("Livre : page « {} » illisible", title, e);
            b = L(new Para("Page indisponible pour l'instant."));
        }
        // The chapter is always appended, even after a failure, so the number and order of pages
        // never depend on which builders succeeded.
        out.add(new Chapter(cat, title, ic, b));
    }

    private static ItemStack it(String id) {
        // An id containing a colon is parsed as a full namespaced id, and tryParse returns null
        // for a malformed one. A bare id is placed in the mod's namespace. For example
        // "steel_plate" is looked up as foxdeathmod:steel_plate, while "minecraft:stick" keeps its
        // own namespace.
        ResourceLocation rl = id.contains(":") ? ResourceLocation.tryParse(id)
                : ResourceLocation.fromNamespaceAndPath("foxdeathmod", id);
        // A null location becomes ItemStack.EMPTY. Callers test results with isEmpty(),
        // is(Items.AIR) or an instanceof check instead of expecting this method to throw.
        return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
    }

    /** L'icône d'une machine ; sans objet enregistré, l'engrenage générique. */
    private static ItemStack machineIcon(Machine m) {
        ItemStack s = it(m.id);
        // Both the empty test and the air test are made, so a machine id that resolves to nothing
        // still gets an icon. The gear item itself goes through it() with no second fallback.
        return (s.isEmpty() || s.is(Items.AIR)) ? it("machine_gear") : s;
    }

    /** L'œuf de spawn d'une faune. */
    private static ItemStack spawnEgg(WildKind k) {
        // Appends _spawn_egg to the kind's id. A kind whose id is deer would look up
        // foxdeathmod:deer_spawn_egg.
        return it(k.id + "_spawn_egg");
    }

    /** La touche liée à une action, telle qu'elle est réglée chez le joueur. */
    private static String key(KeyMapping k) {
        // Returns the bound key as the client currently displays it. A player who rebinds a key
        // sees the new name the next time the book is built.
        return k.getTranslatedKeyMessage().getString();
    }

    /** Variante de {@link #key(KeyMapping)} pour une touche lue à la demande : une touche
     *  introuvable s'affiche « ? ». */
    private static String key(Supplier<KeyMapping> k) {
        // The supplier form is for the mod's own key bindings. If the supplier yields null, the
        // call to the overload above throws NullPointerException, which is caught here and shown
        // as ? inside the sentence instead of breaking the page. Vanilla keys taken from
        // mc.options use the first overload directly, so a failure there falls through to add().
        try {
            return key(k.get());
        } catch (RuntimeException e) {
            return "?";
        }
    }

    /** Couleur de pastille d'un tier (1..5 ; hors bornes : cadrée). */
    private static int tierColor(int t) {
        // Clamps before indexing so no input can leave the five-entry array. Tier 0 or below uses
        // the first colour, tier 7 uses the fifth, and tier 3 uses index 2.
        return TIER_COLORS[Math.max(1, Math.min(5, t)) - 1];
    }

    private static String duration(int ticks) {
        // Converts ticks to display text through the farming station label helper, so every
        // duration in the book is written the same way as on the stations.
        return StationLabel.duration(ticks);
    }

    // --- les pages, dans l'ordre des marque-pages ----------------------------------------------

    // Premiers pas ----------------------------------------------------------------------------

    private static List<Block> welcome() {
        // Three key names are read through the supplier overload while the page is built. A
        // missing mod binding prints ? inside the sentence instead of dropping the page.
        return L(
                new Para("Bienvenue sur WYNXUS SMP. Ce livre explique tout le jeu : "
                        + "les marque-pages à gauche rangent les pages par thème. Il s'ouvre avec la "
                        + "touche " + key(() -> KeyBindings.OPEN_GUIDE) + "."),
                new Heading("Le quartier"),
                new Para("Tu commences dans le quartier, sur l'île du Tier 1 : le port, les ateliers "
                        + "de chaque métier, les parcelles à acheter et l'hôtel des ventes. C'est là "
                        + "que tu reviens fabriquer, vendre et construire."),
                new Heading("Les tiers"),
                new Para("Le monde avance par tiers. Autour du quartier, chaque zone de tier a ses "
                        + "cultures, ses animaux et ses ressources. Plus le tier est haut, plus c'est "
                        + "rare, et plus il faut des machines, des outils et un équipement d'un bon "
                        + "tier pour en profiter."),
                new Heading("Par où commencer"),
                new Bullet("Récolte du bois et des minerais sur les filons et les bûches "
                        + "(catégorie Récolte)."),
                new Bullet("Ta vie ne remonte pas toute seule : mange pour te soigner (page "
                        + "« Manger et se soigner »)."),
                new Bullet("Ouvre tes quêtes (touche " + key(() -> KeyBindings.OPEN_QUESTS)
                        + ") : elles rapportent et donnent des œufs de montures."),
                new Bullet("Choisis tes métiers : chacun monte jusqu'au niveau 50 (touche "
                        + key(() -> KeyBindings.OPEN_SKILLS) + ")."),
                new Bullet("Achète ta parcelle pour construire à l'abri (catégorie Le quartier)."),
                new Tip("Les petits messages du jeu (ce qui manque, ce qui se passe) s'affichent juste "
                        + "au-dessus de ta barre d'objets."));
    }

    private static List<Block> keys() {
        // Vanilla bindings (inventory, sneak, sprint, movement) come from the running client's
        // options. Mod bindings go through suppliers, so each one falls back to ? on its own.
        Minecraft mc = Minecraft.getInstance();
        List<Block> b = L(new Para(
                "Les touches réglées chez toi (elles se changent dans Options › Commandes)."));
        b.add(new Heading("Les écrans"));
        b.add(new Bullet("Inventaire et onglets : " + key(mc.options.keyInventory)));
        b.add(new Bullet("Ce livre : " + key(() -> KeyBindings.OPEN_GUIDE)));
        b.add(new Bullet("Carte : " + key(() -> KeyBindings.OPEN_MAP)));
        b.add(new Bullet("Quêtes : " + key(() -> KeyBindings.OPEN_QUESTS)));
        b.add(new Bullet("Métiers : " + key(() -> KeyBindings.OPEN_SKILLS)));
        b.add(new Bullet("Équipe et amis : " + key(() -> KeyBindings.OPEN_TEAM)));
        b.add(new Heading("En jeu"));
        b.add(new Bullet("Ranger ou rappeler ta monture : "
                + key(() -> KeyBindings.DRAKONIN_TOGGLE)));
        b.add(new Bullet("Vue du capitaine, à la barre d'un navire : "
                + key(() -> KeyBindings.CAPTAIN_VIEW)));
        b.add(new Bullet("S'accroupir : " + key(mc.options.keyShift)
                + " · Sprinter : " + key(mc.options.keySprint)));
        // Repeats the sneak key so the book's recurring "accroupi + clic droit" instruction is
        // tied to the player's actual binding.
        b.add(new Tip("Quand ce livre dit « accroupi + clic droit », c'est la touche "
                + key(mc.options.keyShift) + " tenue pendant le clic."));
        return b;
    }

    /**
     * Only the inventory key is read live. The tab names listed in the text are fixed strings, so
     * they must be edited here if the inventory tabs change.
     */
    private static List<Block> inventory() {
        Minecraft mc = Minecraft.getInstance();
        return L(new Para("La touche " + key(mc.options.keyInventory)
                + " ouvre l'inventaire. Ses onglets, en haut : Inventaire, Cubees, Montures, Quêtes, "
                + "Métiers, Talents et Maps."),
                new Heading("L'inventaire"),
                new Bullet("À droite, ton équipement : l'armure et deux cases de sac (page "
                        + "« Sacs et sacoches »)."),
                new Bullet("La 9e case de ta barre d'objets, détachée à droite, est ta case d'arme "
                        + "(page « Armes et armures »)."),
                new Heading("Les autres onglets"),
                new Bullet("Cubees et Montures : tes compagnons et ton écurie (catégorie "
                        + "Faune et montures)."),
                new Bullet("Quêtes et Métiers : tes objectifs et tes niveaux."),
                new Bullet("Maps : la carte du monde, et celle du donjon où tu te trouves."));
    }

    /**
     * Fixed text only. The healing, digestion and bonus rules are not read from food data, so any
     * change to food behaviour needs this page updated by hand.
     */
    private static List<Block> food() {
        return L(
                new Para("Ta vie ne remonte pas toute seule : c'est la nourriture qui soigne."),
                new Heading("La satiété"),
                new Bullet("Un plat ouvre un temps de soin : pendant ce temps, il te rend un peu de "
                        + "vie chaque seconde."),
                new Bullet("Un en-cas soigne vite mais peu de temps, un repas soigne longtemps, un "
                        + "plat de soin rend beaucoup d'un coup. Les boissons nourrissent peu : on "
                        + "les prend pour leur effet."),
                new Bullet("La barre au-dessus de ta vie montre ce qui reste, un morceau par plat ; "
                        + "le plus fort passe en premier."),
                new Bullet("Après un repas, il faut digérer avant d'en entamer un autre."),
                new Bullet("Le temps de soin s'écoule même si tu es en pleine forme : manger d'avance "
                        + "sert seulement à préparer un combat."),
                new Heading("Bien nourri"),
                new Para("Les plats consistants donnent aussi un petit bonus pendant de longues "
                        + "minutes : un peu de vie, de dégâts ou de vitesse. Un seul bonus à la fois : "
                        + "le dernier plat remplace le précédent."),
                new Tip("Les plats se cuisinent à la table de cuisine (catégorie Artisanat)."));
    }

    /** Les sacs en tissu, simples puis enchantés. */
    private static final String[] BAGS = {
            "cloth_bag_t1", "cloth_bag_t2", "cloth_bag_t3",
            "cloth_bag_t1_enchanted", "cloth_bag_t2_enchanted", "cloth_bag_t3_enchanted"};

    /** Les sacoches de métier. */
    private static final String[] POUCHES = {"miner", "woodcutter", "farmer", "skinner"};

    private static final int MAX_LISTED = 60;

    /**
     * A fixed introduction is followed by generated entries. First come the six cloth bags from
     * BAGS, all in one colour. Then, for each job in POUCHES, tiers 1 to 3 are built with ids of
     * the form pouch_<job>_t<tier>, for example pouch_miner_t2, each coloured by tierColor(t).
     * Every candidate goes through bagEntry(), so an id that is not a registered BagItem simply
     * leaves no entry.
     */
    private static List<Block> bags() {
        List<Block> b = L(
                new Para("Ton équipement a deux cases de sac. Un sac posé dedans ajoute ses cases "
                        + "à ton inventaire."),
                new Bullet("Les sacs en tissu se cousent chez le Tailleur (établi de couturier)."),
                new Bullet("Passé à l'infuseur arcanique avec 4 fragments, un sac devient enchanté : "
                        + "il gagne 2 cases."),
                new Bullet("Les sacoches de métier sont plus grandes, mais ne prennent que les "
                        + "ressources de leur métier : minerais, bois, récoltes ou peaux."),
                new Bullet("Un sac qui contient encore des objets ne se met pas dans une machine : "
                        + "vide-le d'abord."),
                new Heading("Les sacs"));

        for (String id : BAGS) bagEntry(b, it(id), 0xFFE2B062);
        b.add(new Heading("Les sacoches"));
        for (String job : POUCHES) {
            // The pouch tiers are fixed at 1 to 3 here. A fourth tier would need this bound raised
            // before its entries appear.
            for (int t = 1; t <= 3; t++)
                bagEntry(b, it("pouch_" + job + "_t" + t), tierColor(t));
        }
        return b;
    }

    private static void bagEntry(List<Block> b, ItemStack s, int color) {
        // The pattern match filters out missing or non-bag items and also gives access to
        // capacity(). The title is the item's translated name, so it follows the player's language
        // while the capacity line stays in French.
        if (!(s.getItem() instanceof BagItem bag)) return;
        // Capacity is shown with a plus sign: a bag with capacity 9 reads "+9 cases d'inventaire".
        // The entry has no linked chips.
        b.add(new Entry(s, s.getHoverName().getString(), color,
                List.of("+" + bag.capacity() + " cases d'inventaire"), List.of()));
    }

    /**
     * Fixed text. The coin rate (1 per 10 monster health) is written here rather than read from
     * the reward logic.
     */
    private static List<Block> money() {
        return L(
                new Para("Ta poche, c'est l'argent que tu as sur toi."),
                new Bullet("Chaque monstre tué la remplit : 1 pièce pour 10 points de vie du monstre."),
                new Bullet("Elle ne se perd pas à la mort."),
                new Bullet("Elle paie tes achats à l'hôtel des ventes et ta parcelle."),
                new Bullet("Les ventes à l'hôtel des ventes la remplissent aussi."));
    }

    private static List<Block> quests() {
        // The quests key is read live. The quest names and rewards in the bullets are fixed
        // strings.
        return L(new Para("La touche " + key(() -> KeyBindings.OPEN_QUESTS)
                        + " ouvre tes quêtes. De nouvelles arrivent chaque jour, chaque semaine et "
                        + "chaque mois ; on avance en jouant, sans rien activer."),
                new Bullet("« Le nid de la semaine » revient chaque semaine : il donne un œuf de "
                        + "Yokibird, une monture."),
                new Bullet("Certaines quêtes n'arrivent qu'une fois, quand tu passes un tier : "
                        + "« Les ailes du tier 3 » donne un œuf de Drakonin, une monture volante."),
                new Tip("Les métiers et les filons font aussi avancer les quêtes de récolte."));
    }

    // Le quartier -----------------------------------------------------------------------------

    private static List<Block> parcels() {
        // Fixed text. Plot size, colours and rules are written here, not read from the parcel
        // system.
        return L(
                new Para("Une parcelle, c'est ton terrain protégé dans le quartier. Elle est découpée "
                        + "en terrains de 16 × 16 blocs, qu'on achète un par un."),
                new Heading("L'agence immobilière"),
                new Bullet("Sonne à la sonnette du comptoir : Gary, l'agent, lâche sa paperasse et "
                        + "vient te voir."),
                new Bullet("Choisis une taille (petite, moyenne, grande) : la caméra se pose sur la "
                        + "première parcelle libre, avec sa fiche (taille, prix, phrase du quartier)."),
                new Bullet("« Suivante » passe à la parcelle libre suivante de la même taille. "
                        + "« Acheter » prend sa zone de départ, et te voilà chez toi, devant ta borne."),
                new Heading("La borne"),
                new Bullet("Clic droit sur la borne d'une parcelle (le panneau de propriété) : la "
                        + "caméra passe au-dessus et colore chaque terrain au sol."),
                new Bullet("Doré : à toi ou à ton équipe · vert : achetable maintenant · rouge : à "
                        + "quelqu'un d'autre · gris : pas encore achetable."),
                new Bullet("Clique sur un terrain : sa fiche s'affiche, avec le bouton Acheter "
                        + "s'il est achetable."),
                new Bullet("On commence par la zone de départ. Ensuite, on achète un à un les "
                        + "terrains qui touchent les tiens par un côté (jamais seulement par un coin)."),
                new Bullet("« Voir les limites en jeu » dessine les contours de la parcelle autour de "
                        + "toi pendant 5 minutes."),
                new Bullet("Une parcelle par joueur. Elle se paie avec ta poche."),
                new Heading("La protection"),
                new Bullet("Sur tes terrains, seuls toi, ton équipe et tes amis peuvent construire "
                        + "et casser."),
                new Bullet("Un terrain pas encore acheté est protégé pour tout le monde."),
                new Bullet("En entrant dans une parcelle, un message te dit chez qui tu es."));
    }

    private static List<Block> team() {
        // Only the team key is live. Everything else on this page is fixed text.
        return L(
                new Para("La touche " + key(() -> KeyBindings.OPEN_TEAM)
                        + " (ou le bouton « Amis & équipe » du menu Échap) ouvre l'écran de ton équipe "
                        + "et de tes amis."),
                new Bullet("Crée ton équipe, invite des joueurs, accepte ou refuse leurs invitations."),
                new Bullet("Ton équipe et tes amis peuvent construire sur ta parcelle."),
                new Bullet("Tes coéquipiers apparaissent sur ta carte."));
    }

    private static List<Block> auction() {
        // The 5 % fee is stated as text and is not read from the auction logic, so it must be
        // changed here if the fee changes.
        return L(
                new Para("Le chat marchand du quartier tient l'hôtel des ventes : clic droit sur lui "
                        + "pour l'ouvrir. Tout le serveur y vend et y achète."),
                new Bullet("Acheter : clique sur une annonce. Tu paies avec ta poche, l'objet arrive "
                        + "dans ton inventaire."),
                new Bullet("Vendre : prends l'objet en main, clique sur Vendre et écris ton prix."),
                new Bullet("« Mes ventes » : tes annonces ; clique sur une annonce pour la retirer."),
                new Bullet("5 % du prix sont retenus sur chaque vente."));
    }

    // Récolte ---------------------------------------------------------------------------------

    /** Une couleur plus claire (nom, titres). */
    private static int light(int c) {
        // Each colour channel is moved 40 % of the way towards 255 using integer arithmetic. For a
        // channel of 100: (255 - 100) * 2 / 5 = 62, giving 162. A channel at 0 becomes 102, and
        // 255 stays 255.
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, bl = c & 0xFF;
        r += (255 - r) * 2 / 5; g += (255 - g) * 2 / 5; bl += (255 - bl) * 2 / 5;
        // The input alpha is dropped and replaced with 0xFF, so the result is always fully opaque.
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private static List<Block> jobs() {
        // A fixed introduction is followed by one entry per job. The first paragraph embeds the
        // skills key through the supplier overload.
        List<Block> b = L(
                new Para("Les métiers montent de 1 à 50 en faisant l'activité. La touche "
                        + key(() -> KeyBindings.OPEN_SKILLS)
                        + " les montre tous, avec ce que chaque niveau débloque."),
                new Heading("Les métiers"));
        // One entry per SurvieJobs.Job in enum order. The icon comes from the job's icon id, the
        // title is its name, the colour is its own colour passed through light(), and its sources
        // list is used directly as the entry's lines, with no chips.
        for (SurvieJobs.Job j : SurvieJobs.Job.values())
            b.add(new Entry(it(j.icon), j.name, light(j.color), j.sources, List.of()));
        b.add(new Tip("Les métiers d'artisanat ont chacun leur page dans la catégorie Artisanat, "
                + "avec toutes leurs recettes."));
        return b;
    }

    private static List<Block> nodes() {
        // Fixed text. The tool ranks listed here (stone 1, iron 2, diamond 4, netherite 5) are
        // written by hand.
        return L(
                new Para("Les minerais et le bois se récoltent sur des filons et des bûches posés au "
                        + "sol. Chacun se vide en plusieurs étapes, avec une barre au-dessus."),
                new Heading("Frapper"),
                new Bullet("Un coup ne compte que si ton outil est rechargé, comme une épée : "
                        + "mitrailler ne sert à rien."),
                new Bullet("Chaque filon demande un rang d'outil. En dessous, le coup ne fait rien "
                        + "(un message te le dit)."),
                new Bullet("Plus le rang de l'outil est haut, plus chaque coup avance et plus il "
                        + "recharge vite."),
                new Heading("Le butin"),
                new Bullet("À chaque étape, des minerais (ou des bûches) tombent ; à la dernière, "
                        + "un de plus."),
                new Bullet("Outil Rare ou mieux : chance d'en avoir un de plus à chaque étape."),
                new Bullet("Chaque coup use l'outil et rapporte de l'XP de métier."),
                new Heading("Les rangs d'outils"),
                new Bullet("Pierre 1 · fer 2 · diamant 4 · netherite 5 (bois et or : 0)."),
                new Bullet("Les outils évolutifs ont le rang de leur rareté : de 1 (Commun) à 5 "
                        + "(Légendaire). Émoussés, ils tombent à 0."));
    }

    private static List<Block> tools() {
        // Fixed text. The rarity thresholds at levels 10 to 50 and the enchantments per rank are
        // not read from the tool code.
        return L(
                new Para("Au niveau 10 d'un métier de récolte, tu reçois son outil : pioche (Minage), "
                        + "hache (Bûcheronnage), houe (Agriculture), pelle (Fouille). Il évolue tout "
                        + "seul avec le métier :"),
                new Bullet("Commun (niveau 10) · Peu commun (20) · Rare (30) · Épique (40) · "
                        + "Légendaire (50)."),
                new Bullet("Efficacité qui monte avec le rang, Solidité dès le rang 2, Fortune sur la "
                        + "pioche dès le rang 3, Raccommodage et résistance au feu au rang Légendaire."),
                new Bullet("Incassable : usé, il devient émoussé jusqu'à ce qu'on le répare (lingot "
                        + "de fer, puis diamant, puis netherite)."),
                new Bullet("Un seul outil de chaque sorte par joueur : jeter un outil usé ne permet "
                        + "pas d'en reprendre un neuf."));
    }

    private static List<Block> skinning() {
        // Fixed text. The five-minute carcass timeout is stated here only.
        return L(
                new Para("Un animal adulte tué ne meurt pas tout de suite : il reste couché, et on le "
                        + "travaille au couteau à dépecer."),
                new Bullet("Couteau en main, clic droit sur la carcasse : chaque clic est un coup de "
                        + "dépeçage. Sans le couteau, rien ne se passe."),
                new Bullet("La barre au-dessus montre où tu en es. Au dernier coup tombent la viande, "
                        + "la peau brute du tier et l'XP."),
                new Bullet("Le gros gibier demande plus de coups."),
                new Bullet("Ça marche aussi sur la vache, le cochon, le mouton et la poule : leur "
                        + "butin habituel, plus une peau brute."),
                new Bullet("Les petits ne laissent pas de carcasse. Une carcasse oubliée disparaît "
                        + "au bout de 5 minutes."),
                new Tip("Les peaux brutes partent ensuite au séchoir : voir « Travail du cuir »."));
    }

    // Les cultures ----------------------------------------------------------------------------

    private static List<Block> start() {
        // Fixed text. Numbers such as the 4-block water range, light level 9, the 12 % seed chance
        // and the list of solo crops are hand-written and separate from the generated crops()
        // page.
        return L(
                new Para("Les cultures se plantent à partir d'un sachet de graines. Chaque sachet a un "
                        + "niveau de 1 à 5 : plus il est haut, plus la récolte est belle."),
                new Heading("Planter"),
                new Bullet("Laboure la terre avec une houe, puis clic droit sur la terre labourée "
                        + "avec le sachet."),
                new Bullet("La terre doit être hydratée : de l'eau à 4 blocs au plus, comme pour le "
                        + "blé. Si la terre sèche et redevient de la terre, le plant tombe et rend sa "
                        + "graine."),
                new Bullet("Chaque plant est tourné au hasard : un champ n'a jamais l'air copié-collé."),
                new Heading("Pousser"),
                new Bullet("4 stades : pousse, jeune plant, plant adulte, mûr."),
                new Bullet("Il faut de la lumière (niveau 9 ou plus), sauf pour les champignons et "
                        + "la truffe, qui veulent le noir."),
                new Bullet("Un stade toutes les 3 minutes environ : à peu près 10 minutes jusqu'à "
                        + "la récolte. La poudre d'os fait gagner un stade."),
                new Bullet("Les grandes cultures (tomate, maïs, blé ancien, riz, arbustes) montent "
                        + "sur 2 blocs : laisse de la place au-dessus."),
                new Heading("Récolter"),
                new Bullet("Mûr, clic droit : tu récoltes sans casser le plant, qui repart à un stade "
                        + "plus jeune et redonnera."),
                new Bullet("Casser un plant le détruit et rend sa graine."),
                new Bullet("Une récolte a 12 % de chances de rendre aussi une graine du même niveau."),
                new Tip("Accroupis-toi en regardant un plant : sa fiche s'affiche (niveau, rareté, "
                        + "stade, s'il a soif)."),
                new Heading("Plusieurs pieds par case"),
                new Para("Pour les cultures « en solo » (tomate, maïs, piment, carotte, oignon, ail, "
                        + "laitue, basilic, thym, radis, patate douce), le niveau de la graine est le "
                        + "nombre de pieds dans la case : une graine de niveau 5 donne une case pleine, "
                        + "et chaque pied donne sa part de récolte."));
    }

    private static String formName(CropKind.Form f, boolean tall) {
        // Maps a growth form to its label. The tall flag matters only for NORMAL. This is a switch
        // expression over the enum with no default, so adding a Form constant stops compilation
        // until it gets a label here.
        return switch (f) {
            case NORMAL -> tall ? "Haute (2 blocs)" : "Basse";
            case VINE -> "Vigne sur treille";
            case GOURD -> "Courge";
            case BUSH -> "Buisson";
            case TUBER -> "Tubercule";
            case SHRUB -> "Arbuste fruitier";
            case AQUATIC -> "Aquatique";
            case SHADOW -> "Ombre";
            case CACTUS -> "Cactus";
        };
    }

    private static List<Block> forms() {
        // Hand-written entries, one per form, each using a registered mod item as its icon. The
        // unlock levels and rules on this page are text, unlike the generated crop list, which
        // reads CropKind.
        List<Block> b = L(
                new Para("Chaque culture a une façon de pousser. Certaines formes se débloquent "
                        + "avec le métier d'Agriculture."));
        b.add(new Entry(new ItemStack(FoxItems.CARROT.get()), "Basse et haute", GOLD, List.of(
                "Dès le niveau 1. Les basses restent au ras du sol ; les hautes montent sur 2 blocs "
                        + "au stade adulte."), List.of()));
        // The vine entry spans three lines (placing the trellis, stacking up to three high,
        // harvesting each level) so that each rule is listed separately.
        b.add(new Entry(new ItemStack(FoxItems.TRELLIS.get()), "Vigne sur treille — Agriculture 10", GOLD, List.of(
                "Pose une treille (6 bâtons → 2 treilles) sur de la terre labourée, puis plante la "
                        + "graine sur la treille.",
                "Pour qu'elle monte : pose une treille au-dessus et plantes-y une autre graine. Elle "
                        + "puise dans la même terre, jusqu'à 3 de haut. Elle ne monte jamais toute seule.",
                "Chaque étage pousse et se récolte à part. Casser la vigne laisse la treille."), List.of()));
        b.add(new Entry(new ItemStack(FoxItems.PUMPKIN.get()), "Courge — Agriculture 20", GOLD, List.of(
                "Mûre, la tige pose son fruit sur une case libre à côté d'elle (il faut du sol dessous).",
                "Casse le fruit pour récolter (potiron : 1-2, melon : 3-5) ; la tige continue d'en donner."),
                List.of()));
        b.add(new Entry(new ItemStack(FoxItems.STRAWBERRY.get()), "Buisson — Agriculture 10", GOLD, List.of(
                "Il lui faut de la place : un autre plant collé à lui (sur les 4 côtés) l'empêche de pousser.",
                "Se récolte plusieurs fois."), List.of()));
        b.add(new Entry(new ItemStack(FoxItems.SWEET_POTATO.get()), "Tubercule — Agriculture 20", GOLD, List.of(
                "On ne voit que les feuilles ; mûr, on le déterre avec une houe en main (clic droit)."),
                List.of()));
        b.add(new Entry(new ItemStack(FoxItems.RICE.get()), "Aquatique — Agriculture 30", GOLD, List.of(
                "Se plante dans 1 bloc d'eau (de l'eau source, pas plus profond) sur de la terre, de "
                        + "l'argile ou du sable, avec de l'air au-dessus : vise le fond.",
                "Il sort de l'eau sur 2 blocs. Pas besoin de terre labourée."), List.of()));
        // The shadow entry is the only one with a chip: 2 humus, matching the humus recipe given
        // in its second line.
        b.add(new Entry(new ItemStack(FoxItems.CAVE_MUSHROOM.get()), "Ombre — Agriculture 30", GOLD, List.of(
                "Pousse dans le noir (lumière 6 ou moins) sur de l'humus, du podzol ou du mycélium. "
                        + "Pas besoin d'eau.",
                "Humus : 2 terres + poudre d'os + chair putréfiée → 2 humus."),
                List.of(new Chip(new ItemStack(FoxItems.HUMUS.get()), 2))));
        b.add(new Entry(new ItemStack(FoxItems.PRICKLY_PEAR.get()), "Cactus — Agriculture 20", GOLD, List.of(
                "Se plante sur du sable (ou de la terre labourée) et n'a pas besoin d'eau : figuier de "
                        + "Barbarie, aloès."), List.of()));
        b.add(new Entry(new ItemStack(FoxItems.PEACH.get()), "Arbuste fruitier — Agriculture 40", GOLD, List.of(
                "Petit arbre sur 2 blocs : tronc, fleurs au stade 2, fruits au stade 3.",
                "Pousse deux fois plus lentement, mais donne beaucoup."), List.of()));
        return b;
    }

    private static List<Block> crops() {
        // Generates one entry per CropKind in declaration order. Each entry combines the form and
        // unlock level, the harvest method, a yield rule, optional notes, the climate and the XP
        // line, with a level 1 seed packet as its chip.
        List<Block> b = L(
                new Para("Toutes les cultures, avec leur forme, le niveau d'Agriculture pour les "
                        + "planter, leur climat et ce qu'elles rapportent."));
        for (CropKind k : CropKind.values()) {
            List<String> lines = new ArrayList<>();
            int lvl = k.unlockLevel();
            // An unlock level above 1 is shown as the Agriculture level required, so 20 reads
            // "Agriculture 20". A level of 1 or below reads "dès le niveau 1".
            lines.add(formName(k.form, k.tall) + " · "
                    + (lvl > 1 ? "Agriculture " + lvl : "dès le niveau 1"));
            // Gourds and tubers have their own harvest wording. Every other form is right-click
            // harvested and states the stage it regrows from, so regrowAge 1 gives "repart au
            // stade 1".
            String harvest = switch (k.form) {
                case GOURD -> "Récolte : casser le fruit posé à côté";
                case TUBER -> "Récolte : clic droit avec une houe";
                default -> "Récolte : clic droit, repart au stade " + k.regrowAge;
            };
            lines.add(harvest);
            // La tomate et ces légumes donnent ce que porte le plant.
            boolean solo = k == CropKind.TOMATO || k == CropKind.CARROT || k == CropKind.CHILI
                    || k == CropKind.ONION || k == CropKind.GARLIC || k == CropKind.RADISH
                    || k == CropKind.SWEET_POTATO || k == CropKind.SUGAR_BEET || k == CropKind.TURNIP;
            // The yield text is chosen in order: the fixed solo list first, then multiPlant(),
            // then the gourd form, and otherwise the base-plus-half rule. A crop in the solo list
            // never gets the per-plant wording, even when multiPlant() is true. With baseYield 2,
            // a crop that is none of these reads "Rendement : 2 + la moitié du niveau de la
            // graine".
            lines.add(solo
                    ? "Rendement : ce que porte le plant (" + k.baseYield + " par niveau de graine)"
                    : k.multiPlant()
                    ? "Rendement : " + k.baseYield + " par pied (1 pied par niveau de graine)"
                    : k.form == CropKind.Form.GOURD ? "Le fruit garde la qualité du plant"
                    : "Rendement : " + k.baseYield + " + la moitié du niveau de la graine");
            // Only the tomato gets the golden tomato note. Any crop with ripeLight above zero also
            // gets the glow note.
            if (k == CropKind.TOMATO) lines.add("Rarement une tomate dorée sur les plants Épiques ou Légendaires.");
            if (k.ripeLight > 0) lines.add("Brille dans le noir une fois mûr.");
            // The climate text comes from CropClimate.label, so it stays in step with the climate
            // data rather than being written here.
            lines.add("Climat : " + CropClimate.label(k));
            // The XP line gives harvestXp plus 2 per seed level: harvestXp 5 reads "5 + 2 par
            // niveau de graine".
            lines.add("XP d'Agriculture : " + k.harvestXp + " + 2 par niveau de graine");
            // The icon is the crop's produce and the title its plantName. The chip is a single
            // level 1 seed packet from FarmingData.seeds(k, 1, 1).
            b.add(new Entry(new ItemStack(k.produce()), k.plantName, GOLD, lines,
                    List.of(new Chip(FarmingData.seeds(k, 1, 1), 1))));
        }
        return b;
    }

    private static List<Block> quality() {
        // Fixed text. The rarity odds (65/20/10/4/1 %) and fusion odds (70 % minus 10 % per level,
        // plus 0.3 % per level, bounded between 15 % and 90 %) are hand-written and must be kept
        // in step with the farming code.
        return L(
                new Heading("La qualité des produits ★"),
                new Para("Un produit récolté porte le niveau de sa graine : une tomate ★3 vient d'un "
                        + "plant de niveau 3. La couleur de la case, de l'infobulle et du nom suit la "
                        + "qualité :"),
                new Bullet("★1 Commun (gris) · ★2 Peu commun (vert) · ★3 Rare (bleu) · "
                        + "★4 Épique (violet) · ★5 Légendaire (orange)."),
                new Bullet("Une recette de tier N demande des produits ★N ou mieux."),
                new Heading("La rareté du plant"),
                new Para("Tirée au moment de planter, elle ne dépend pas de la graine mais de ton "
                        + "Agriculture : 65 % Commun, 20 % Peu commun, 10 % Rare, 4 % Épique, 1 % "
                        + "Légendaire au départ, et chaque niveau d'Agriculture décale le tirage vers "
                        + "le haut."),
                new Bullet("Rare et mieux : un produit de plus à chaque récolte."),
                new Bullet("Une chance de produit bonus qui grandit avec la rareté."),
                new Bullet("Épique : 1,5 % de tomate dorée ; Légendaire : 4 %. Les plants Rares et "
                        + "mieux scintillent."),
                new Heading("L'établi de fusion des graines"),
                new Para("Tu le reçois à ta première plantation. Il sert à monter le niveau des "
                        + "graines."),
                new Bullet("Clic droit avec une graine : elle se pose au-dessus d'un des deux bacs. Il "
                        + "en faut deux, de la même culture et du même niveau."),
                new Bullet("Main vide, clic droit : la fusion démarre (3 secondes)."),
                new Bullet("Réussite : une graine du niveau suivant. Échec : il ne reste qu'une des "
                        + "deux graines."),
                new Bullet("Chances : 70 % pour passer au niveau 2, puis 10 % de moins à chaque "
                        + "niveau, et +0,3 % par niveau d'Agriculture (entre 15 % et 90 %)."),
                new Bullet("Accroupi + clic droit : reprendre ses graines."));
    }

    private static List<Block> seeds() {
        // Fixed text. The drop sources and the 12 % chance are repeated from the start() page
        // rather than shared with it.
        return L(
                new Para("Les sachets trouvés sont toujours de niveau 1 : à toi de les faire monter "
                        + "sur l'établi de fusion."),
                new Bullet("Herbes hautes et fougères : une petite chance de lâcher un sachet, qui "
                        + "grandit avec ton Agriculture. Seulement des cultures que tu peux déjà "
                        + "planter, et du climat où tu te trouves."),
                new Bullet("Coffres des structures : parfois 1 à 3 sachets, de n'importe quelle "
                        + "culture, même une que tu ne peux pas encore planter."),
                new Bullet("Récolte : 12 % de chances de rendre une graine du même niveau."),
                new Tip("Une graine trouvée trop tôt (vigne avant Agriculture 10, par exemple) se "
                        + "garde : tu la planteras au bon niveau."));
    }

    // Artisanat : fiches des machines (générées depuis MachineRecipes) -----------------------

    private static void machine(List<Block> b, Machine m) {
        // Electric machines get no section at all, so they never appear on the recipe pages even
        // when they are in a list passed here.
        if (m.electric()) return;
        // " · dès le tier N" is added to the heading only when the machine's minimum tier is above
        // 1.
        b.add(new Heading(m.label
                + (m.minTier() > 1 ? " · dès le tier " + m.minTier() : "")));
        // The paragraph is built from flags. Queued machines get the order text and the others the
        // automatic text, then the coal and water sentences are added in that order.
        String how = m.queued()
                ? "À la commande : choisis la recette et la quantité dans son panneau, la file "
                        + "s'enchaîne."
                : "Elle travaille seule dès qu'elle a ce qu'il faut.";
        if (m.fuel) how += " Elle brûle du charbon.";
        if (m.needsWater()) how += " Il lui faut de l'eau : clic droit dessus avec un seau d'eau.";
        b.add(new Para(how));

        // A single counter is shared by the simple recipes and the alloy recipes, so the 60-entry
        // cap covers both lists together. With 50 simple and 20 alloy recipes, all 50 simple ones
        // show, alloys show until n reaches 61 (10 of them), and the tip below reports 70 - 60 =
        // 10 more.
        int n = 0;
        for (MachineRecipes.Simple r : MachineRecipes.simple(m)) {
            if (++n > MAX_LISTED) break; // une machine très fournie ne casse pas la page
            // A simple recipe turns one input into one output. The entry shows the output stack
            // with its count, the input-to-output ratio and the duration on this machine, with the
            // input as a chip.
            ItemStack out = new ItemStack(r.out().get(), r.count());
            b.add(new Entry(out, out.getHoverName().getString(), GOLD,
                    List.of(r.inCount() + " → " + r.count() + " · " + duration(r.ticks(m))),
                    List.of(new Chip(new ItemStack(r.in().get()), r.inCount()))));
        }
        List<MachineRecipes.Alloy> list = MachineRecipes.alloys(m);
        for (MachineRecipes.Alloy r : list) {
            if (++n > MAX_LISTED) break;
            // Alloy entries are coloured by the recipe's tier on this machine. Their chips list
            // ingredient a with countA, b with countB when present, and then each extra item once,
            // which is the same logic as chips().
            int t = MachineRecipes.tier(m, r);
            List<Chip> chips = new ArrayList<>();
            chips.add(new Chip(new ItemStack(r.a().get()), r.countA()));
            if (r.b() != null) chips.add(new Chip(new ItemStack(r.b().get()), r.countB()));
            for (Supplier<Item> x : r.more())
                chips.add(new Chip(new ItemStack(x.get()), 1));
            // The icon comes from MachineRecipes.result(r), and the summary makes "obtenu" plural
            // when more than one is produced: count 1 reads "1 obtenu" and count 3 reads "3
            // obtenus".
            b.add(new Entry(MachineRecipes.result(r), r.name(), tierColor(t),
                    List.of("Tier " + t + " · " + duration(r.ticks(m)) + " · " + r.count()
                            + " obtenu" + (r.count() > 1 ? "s" : "") + " · "
                            + MachineRecipes.xp(m, r) + " XP"),
                    chips));
        }
        // The total is recomputed from the full lists, so the tip counts the recipes that were cut
        // off, not only those reached before the break.
        int total = MachineRecipes.simple(m).size() + list.size();
        if (total > MAX_LISTED)
            b.add(new Tip("… et " + (total - MAX_LISTED) + " autres recettes : le panneau de la "
                    + "machine les montre toutes."));
    }

    private static List<Block> smithing() {
        // A fixed explanation is followed by one generated section per machine through machine().
        // This machine list is written separately from SMITH_MACHINES, which drives the crafting
        // page, so the two can contain different machines.
        List<Block> b = L(
                new Para("Le Forgeron coule la fonte et l'acier, fait les alliages, et forge les "
                        + "plaques, les armures lourdes (Guerrier, Paladin) et les kits de réparation."),
                new Heading("La chaîne de l'acier"),
                new Bullet("Haut-fourneau : le fer brut et le charbon donnent de la fonte. Plus la "
                        + "machine est d'un haut tier, plus elle a de cases (4, 6 puis 8)."),
                new Bullet("Convertisseur, avec une soufflerie collée : la fonte devient de l'acier."),
                new Bullet("Forge : ustensiles en fonte, plaques, armures et kits, selon son tier."),
                new Heading("L'acier au manganèse (Tier 2)"),
                new Bullet("Haut-fourneau : le manganèse brut donne des lingots de manganèse. L'étain "
                        + "et l'argent s'y fondent aussi."),
                new Bullet("Four à alliage : acier + lingots de manganèse → acier au manganèse."),
                new Bullet("Forge : plaques non trempées, puis bac de trempe (rempli d'eau) : plaques "
                        + "trempées, pour les armures du Tier 2."),
                new Tip("Fabriquer ces machines : page « Machines du Forgeron » (catégorie Machines)."));
        // Sections appear in the order of this list. Electric machines in it are skipped by
        // machine().
        for (Machine m : List.of(Machine.BLAST_FURNACE, Machine.CONVERTER, Machine.ALLOY_FURNACE,
                Machine.FORGE, Machine.QUENCH_TANK, Machine.SMELTER, Machine.CRUSHER)) machine(b, m);
        return b;
    }

    private static List<Block> tailoring() {
        // The same pattern as the Forgeron page: fixed text, then one section per tailoring
        // machine, using a list separate from TAILOR_MACHINES.
        List<Block> b = L(
                new Para("Le Tailleur file et tisse les fibres, renforce et infuse les étoffes, et "
                        + "coud les armures de Mage et de Prêtre, les kits de réparation textiles et "
                        + "les sacs."),
                new Heading("La chaîne"),
                new Bullet("Rouet : les fibres (coton, chanvre, jute…) deviennent du fil."),
                new Bullet("Métier à tisser : les étoffes."),
                new Bullet("Infuseur arcanique : étoffes magiques et sacs enchantés."),
                new Bullet("Presse de renforcement (Tier 2) : les étoffes renforcées."),
                new Bullet("Établi de couturier : armures, kits et sacs en tissu."),
                new Tip("Fabriquer ces machines : page « Machines du Tailleur » (catégorie Machines)."));
        for (Machine m : List.of(Machine.SPINNING_WHEEL, Machine.WEAVING_LOOM, Machine.ARCANE_INFUSER,
                Machine.TEXTILE_PRESS, Machine.TAILOR_BENCH)) machine(b, m);
        return b;
    }

    private static List<Block> leather() {
        // Fixed chain text, then one section per leather machine. The coal needed by the drying
        // rack is mentioned in the text as well as in the machine's own fuel sentence.
        List<Block> b = L(
                new Para("Le Travail du cuir transforme les peaux du dépeçage en cuir, et coud les "
                        + "armures de Voleur et d'Archer et les kits de réparation en cuir."),
                new Heading("La chaîne"),
                new Bullet("Peau brute → séchoir (avec un charbon) → peau séchée."),
                new Bullet("Peau séchée → cuve de tannage (remplie d'eau) → étoffe de cuir."),
                new Bullet("Presse de corroyage (Tier 2) : cuirs renforcés ; au Tier 3, plaques "
                        + "d'écailles."),
                new Bullet("Établi du tanneur : armures et kits."),
                new Tip("Fabriquer ces machines : page « Machines du cuir » (catégorie Machines)."));
        for (Machine m : List.of(Machine.DRYING_RACK, Machine.TANNING_VAT, Machine.CURRYING_PRESS,
                Machine.TANNER_BENCH)) machine(b, m);
        return b;
    }

    private static List<Block> herbalism() {
        List<Block> b = L(
                new Para("L'Herboriste fait pousser les plantes et en tire potions, flasques et "
                        + "élixirs : culture et alchimie dans un seul métier."),
                new Heading("La chaîne"),
                new Bullet("Les plantes sauvages se cueillent dans la nature, chacune dans son "
                        + "climat."),
                new Bullet("Incubateur : un fruit donne une graine de la même plante."),
                new Bullet("Serre : une graine (elle reste dans la serre) donne des fruits à chaque "
                        + "cycle."),
                new Bullet("Préparateur : " + MachineRecipes.PREPARE.get(0).countA()
                        + " fruits → un extrait."),
                new Bullet("Alambic : extrait + fiole ronde → potion. Machine à flasques (Tier 2) : "
                        + "les flasques. Athanor (Tier 3) : les élixirs."),
                new Tip("Ce que fait chaque potion : page « Potions, flasques, élixirs » "
                        + "(catégorie Combat)."),
                new Tip("Fabriquer ces machines : page « Machines de l'Herboriste » "
                        + "(catégorie Machines)."));
        for (Machine m : List.of(Machine.INCUBATOR, Machine.GREENHOUSE, Machine.PREPARER,
                Machine.ALEMBIC, Machine.FLASK_MIXER, Machine.ATHANOR)) machine(b, m);
        return b;
    }

    private static List<Block> woodworking() {
        // The carpenter bench's alloy recipes are only counted for the text. The bench itself is
        // not passed to machine() here, and made() also leaves it out of its index.
        int pieces = MachineRecipes.alloys(Machine.CARPENTER_BENCH).size();
        List<Block> b = L(
                new Para("Le Menuisier scie les bûches, sèche le bois et taille les pièces de "
                        + "construction."),
                new Bullet("Scierie : une bûche devient des planches ou des poutres, au choix."),
                new Bullet("Séchoir à bois : le bois séché."),
                new Bullet("Établi de menuisier : " + pieces + " pièces de construction (escaliers, "
                        + "dalles, poutres, barrières…). Il a son propre écran, avec toute la liste."),
                new Tip("La construction en lots est ce qui rapporte le plus d'XP de Menuisier."),
                new Tip("Fabriquer ces machines : page « Machines du Menuisier » "
                        + "(catégorie Machines)."));
        for (Machine m : List.of(Machine.SAWMILL, Machine.WOOD_KILN)) machine(b, m);
        return b;
    }

    private static List<Block> engineering() {
        // Fixed text, then sections for the engineering machines. STEAM_ENGINE is not in this
        // list, though ENGINEER_MACHINES includes it for the crafting page.
        List<Block> b = L(
                new Para("L'Ingénieur fabrique les composants (fil, ressorts, engrenages…), les kits "
                        + "d'amélioration des machines, des gadgets (lunette, grappin) et les pièces "
                        + "navales."),
                new Bullet("Banc à fil et tour-presse : les composants de base."),
                new Bullet("Établi d'assemblage : kits d'amélioration (page « Tiers et kits »), "
                        + "gadgets, pièces navales."),
                new Bullet("Poste de précision (Tier 2) : les pièces fines."),
                new Bullet("Atelier et machine à vapeur : au Tier 4, plus tard."),
                new Tip("Fabriquer ces machines : page « Machines de l'Ingénieur » "
                        + "(catégorie Machines)."));
        for (Machine m : List.of(Machine.WIRE_BENCH, Machine.LATHE_PRESS, Machine.ASSEMBLY_BENCH,
                Machine.PRECISION_BENCH, Machine.STEAM_WORKSHOP)) machine(b, m);
        return b;
    }

    // Cuisine ---------------------------------------------------------------------------------

    private static List<Block> kitchen() {
        // Fixed text plus one hand-made entry for the feast item. The limits quoted here are text:
        // 12 basket slots, 16 per order, 6 orders, 8 output slots. The duration rule is also text:
        // 4 dishes at +50 % per extra dish give 1 + 3 × 0.5 = 2.5 times one dish.
        return L(
                new Para("Un meuble sur deux blocs : le plan de travail et son saladier d'un côté, "
                        + "l'âtre et son chaudron de l'autre. Clic droit pour ouvrir le menu."),
                new Heading("Cuisiner en série"),
                new Bullet("La corbeille (12 cases) : dépose tes ingrédients."),
                new Bullet("Choisis une recette dans la liste : celles que tu peux faire s'allument, "
                        + "les autres montrent ce qui manque."),
                new Bullet("Choisis la quantité (jusqu'à 16) : la commande part dans la file "
                        + "(6 commandes au plus), qui s'enchaîne toute seule."),
                new Bullet("Les plats arrivent dans le panier de sortie (8 cases). Panier plein : la "
                        + "cuisson attend."),
                new Bullet("Durée : celle de la recette, puis +50 % par plat en plus (4 soupes = 2,5 "
                        + "fois le temps d'une)."),
                new Heading("Les recettes"),
                new Bullet("Elles se débloquent en montant le métier de Cuisine (un message "
                        + "« Nouvelle recette » s'affiche)."),
                new Bullet("Les produits doivent être de la qualité du tier (★3 pour un plat de tier 3)."),
                new Bullet("Soupes : le bol est rendu une fois mangé. Vins, bières, nectar : la "
                        + "fiole est rendue."),
                new Entry(new ItemStack(FoxItems.CONSECRATION_FEAST.get()), "Le Festin de la Consécration",
                        0xFFB667E8, List.of(
                        "Il se pose comme un gâteau. 4 parts, une par clic droit, et chaque part donne "
                                + "tous les effets : un plat à partager."), List.of()));
    }

    private static List<Block> recipes() {
        // Groups every cooking recipe by tier, orders each group by unlock level and builds one
        // entry per recipe with its ingredients as chips.
        List<Block> b = L(new Para(
                "Toutes les recettes de la table de cuisine, par tier. Le niveau indiqué est celui "
                        + "de Cuisine qui les débloque."));
        // Tiers are scanned from 1 to 5. A recipe whose tier falls outside that range is never
        // listed, and a tier with no recipes gets no heading.
        for (int t = 1; t <= 5; t++) {
            List<CookingRecipes.Recipe> list = new ArrayList<>();
            for (CookingRecipes.Recipe r : CookingRecipes.ALL)
                if (CookingRecipes.tier(r.id()) == t) list.add(r);
            if (list.isEmpty()) continue;
            // List.sort is stable, so recipes with the same unlock level keep their order from
            // CookingRecipes.ALL.
            list.sort(Comparator.comparingInt(r -> CookingRecipes.level(r.id())));
            // Tier 1 has a plain heading. Higher tiers add the quality rule, so tier 3 reads "Tier
            // 3 (produits ★3 ou mieux)".
            b.add(new Heading("Tier " + t + (t > 1 ? " (produits ★" + t + " ou mieux)" : "")));
            for (CookingRecipes.Recipe r : list) {
                // Each ingredient becomes a chip with its required count. The two text lines give
                // the unlock level with the effect, and the duration with the XP.
                List<Chip> chips = new ArrayList<>();
                for (CookingRecipes.Ingredient i : r.ingredients())
                    chips.add(new Chip(new ItemStack(i.item().get()), i.count()));
                b.add(new Entry(new ItemStack(r.result().get()), r.name(), tierColor(t), List.of(
                        "Cuisine " + CookingRecipes.level(r.id()) + " · " + r.effect(),
                        "Préparation : " + duration(r.ticks()) + " · " + r.xp() + " XP de Cuisine"),
                        chips));
            }
        }
        return b;
    }

    // Machines --------------------------------------------------------------------------------

    private static List<Block> useMachine() {
        // Fixed text. The only live value is the sneak key in the closing tip.
        Minecraft mc = Minecraft.getInstance();
        return L(
                new Para("Les machines des métiers tiennent sur 2 × 2 blocs. Clic droit sur une "
                        + "machine : son panneau s'ouvre dans le monde, à côté d'elle, et on le "
                        + "pilote au viseur."),
                new Heading("Le panneau"),
                new Bullet("Regarde une case et fais clic droit : l'objet que tu tiens s'y pose "
                        + "(accroupi : toute la pile)."),
                new Bullet("Main vide ou clic gauche sur une case : tu reprends ce qu'il y a "
                        + "dedans."),
                new Bullet("Machines à la commande (forge, four à alliage, alambic, établis…) : "
                        + "choisis la recette dans la liste, puis la quantité ; la commande part "
                        + "dans la file, qui s'enchaîne toute seule."),
                new Bullet("Les autres machines travaillent seules dès qu'elles ont ce qu'il faut."),
                new Bullet("Pendant que tu t'en sers, la machine est à toi : les joueurs autour "
                        + "voient ton panneau et ton pointeur."),
                new Bullet("Le panneau se ferme si tu t'éloignes, ou après une minute sans rien "
                        + "faire."),
                new Bullet("Les machines se fabriquent à la table de craft : leurs grilles sont "
                        + "dans les pages qui suivent (« Fabriquer une machine », puis une page "
                        + "par métier)."),
                new Tip("Chaque recette terminée rapporte de l'XP au métier de la machine. "
                        + "Toutes les recettes sont dans la catégorie Artisanat. "
                        + "(Accroupi : " + key(mc.options.keyShift) + ".)"));
    }

    private static List<Block> machineTiers() {
        // The page explains upgrade kits, shows the assembly bench recipes that make them, and
        // then lists the machines that need a tier above 1.
        List<Block> b = L(
                new Para("Chaque machine a un tier, de 1 à 3. Son tier décide de ce qu'elle sait "
                        + "faire : les recettes de la forge et du four à alliage, le nombre de "
                        + "cases du haut-fourneau, les étoffes, les cuirs… Une machine fait aussi "
                        + "les recettes des tiers en dessous du sien."),
                new Heading("Le kit d'amélioration"),
                new Bullet("Il se fabrique chez l'Ingénieur (établi d'assemblage)."),
                new Bullet("Clic droit avec le kit sur une machine du tier juste en dessous : "
                        + "elle monte d'un tier, le kit est consommé."),
                new Bullet("Kit T2 : d'une machine du Tier 1 au Tier 2. Kit T3 : du Tier 2 au "
                        + "Tier 3."));
        for (MachineRecipes.Alloy r : MachineRecipes.alloys(Machine.ASSEMBLY_BENCH)) {
            ItemStack out = MachineRecipes.result(r);
            // Keeps only assembly bench outputs whose registry path starts with upgrade_kit, so
            // the gadgets and naval parts made on the same bench are left out here.
            if (!BuiltInRegistries.ITEM.getKey(out.getItem()).getPath().startsWith("upgrade_kit"))
                continue;
            // The tier shown is the larger of the bench's minimum tier and the recipe's tier. A
            // tier 2 recipe on a bench with minimum 1 shows tier 2.
            int t = Math.max(Machine.ASSEMBLY_BENCH.minTier(),
                    MachineRecipes.tier(Machine.ASSEMBLY_BENCH, r));
            b.add(new Entry(out, r.name(), tierColor(t), List.of(
                    "Établi d'assemblage, tier " + t + " · "
                            + duration(r.ticks(Machine.ASSEMBLY_BENCH))), chips(r)));
        }
        b.add(new Heading("Les machines qui demandent un tier"));
        // Every non-electric machine with a minimum tier above 1 is listed in enum order and
        // coloured by that minimum tier.
        for (Machine m : Machine.values())
            if (m.minTier() > 1 && !m.electric())
                b.add(new Entry(machineIcon(m), m.label, tierColor(m.minTier()),
                        List.of("Ne fonctionne qu'à partir du tier " + m.minTier()), List.of()));
        return b;
    }

    private static List<Block> machinePower() {
        // Only the coal paragraph is generated. The water and steam paragraphs are fixed text and
        // are not read from needsWater() or the steam engine.
        List<Block> b = L(new Heading("Le charbon"));
        StringBuilder fuel = new StringBuilder();
        // Collects machines that burn fuel, excluding producers and the steam engine. Their labels
        // are lowercased and joined with commas, with no separator before the first, so three
        // machines read "a, b, c". If none match, the sentence ends right after the colon.
        for (Machine m : Machine.values())
            if (m.fuel && !m.producer() && m != Machine.STEAM_ENGINE) {
                if (fuel.length() > 0) fuel.append(", ");
                fuel.append(m.label.toLowerCase());
            }
        b.add(new Para("Ces machines brûlent du charbon, posé dans sa case du panneau : "
                + fuel + "."));
        b.add(new Bullet("Le séchoir à peaux prend un charbon par fournée : il fait partie "
                + "de la recette."));
        b.add(new Heading("L'eau"));
        b.add(new Para("Le bac de trempe, la cuve de tannage et la machine à vapeur ont besoin "
                + "d'eau : clic droit dessus avec un seau d'eau. Sans eau, la machine s'arrête "
                + "et le dit."));
        b.add(new Heading("La vapeur"));
        b.add(new Para("Elle arrivera au Tier 4 : la machine à vapeur de l'Ingénieur brûlera "
                + "du charbon et chauffera son eau pour donner de la force aux ateliers. D'ici "
                + "là, elle reste à l'arrêt."));
        return b;
    }

    // Les machines de chaque métier, pour les pages de fabrication.

    private static final List<Machine> SMITH_MACHINES = List.of(Machine.BLAST_FURNACE,
            Machine.CONVERTER, Machine.BLOWER, Machine.FORGE, Machine.QUENCH_TANK,
            Machine.ALLOY_FURNACE, Machine.SMELTER, Machine.CRUSHER);
    private static final List<Machine> TAILOR_MACHINES = List.of(Machine.SPINNING_WHEEL,
            Machine.WEAVING_LOOM, Machine.ARCANE_INFUSER, Machine.TEXTILE_PRESS,
            Machine.TAILOR_BENCH);
    private static final List<Machine> LEATHER_MACHINES = List.of(Machine.DRYING_RACK,
            Machine.TANNING_VAT, Machine.CURRYING_PRESS, Machine.TANNER_BENCH);
    private static final List<Machine> HERB_MACHINES = List.of(Machine.INCUBATOR,
            Machine.GREENHOUSE, Machine.PREPARER, Machine.ALEMBIC, Machine.FLASK_MIXER,
            Machine.ATHANOR);
    private static final List<Machine> WOOD_MACHINES = List.of(Machine.SAWMILL,
            Machine.WOOD_KILN, Machine.CARPENTER_BENCH);
    /**
     * ENGINEER_MACHINES includes STEAM_ENGINE, and WOOD_MACHINES includes CARPENTER_BENCH, so the
     * crafting pages can show machines that the recipe pages leave out. The order of each list is
     * the order of its entries on the page.
     */
    private static final List<Machine> ENGINEER_MACHINES = List.of(Machine.WIRE_BENCH,
            Machine.LATHE_PRESS, Machine.ASSEMBLY_BENCH, Machine.PRECISION_BENCH,
            Machine.STEAM_WORKSHOP, Machine.STEAM_ENGINE);

    /**
     * Only craftIntro() uses this list, to scan for machines without a recipe. A machine missing
     * from all six lists is never reported there.
     */
    private static final List<List<Machine>> ALL_TRADES = List.of(SMITH_MACHINES, TAILOR_MACHINES,
            LEATHER_MACHINES, HERB_MACHINES, WOOD_MACHINES, ENGINEER_MACHINES);

    /** Affiché quand les recettes de craft ne sont pas chargées (hors partie). */
    private static final String NO_RECIPES =
            "Les recettes arrivent du serveur : ouvre le livre en jeu pour les voir.";

    private static List<Block> craftIntro() {
        // Fixed instructions, then a group of machines that have neither a crafting recipe nor a
        // machine recipe, or the NO_RECIPES tip when recipes are unavailable.
        List<Block> b = L(
                new Para("Les machines se fabriquent à la table de craft, dans sa grille 3 × 3. "
                        + "Les pages qui suivent montrent la grille exacte de chaque machine, "
                        + "métier par métier : pose les objets aux mêmes places."),
                new Bullet("Survole une case de la grille : le nom de l'objet s'affiche."),
                new Bullet("Une case dont l'objet change toutes les secondes accepte n'importe "
                        + "lequel d'entre eux (n'importe quelles planches, par exemple)."),
                new Bullet("À côté de la grille, ce qu'il faut en tout. Entre parenthèses, la "
                        + "machine qui fabrique les pièces du mod : la plaque d'acier sort de la "
                        + "forge."),
                new Bullet("Une machine fabriquée sort au tier 1. Les kits d'amélioration de "
                        + "l'Ingénieur la font monter jusqu'au tier 3 (page « Tiers et kits »)."),
                new Bullet("Cassée, une machine se ramasse et garde son tier."));

        Map<Item, List<CraftingRecipe>> idx = craftIndex();
        // An empty index means either no client level or no crafting recipe with a plain result.
        // In both cases the page stops with the NO_RECIPES tip instead of listing every machine as
        // missing.
        if (idx.isEmpty()) { b.add(new Tip(NO_RECIPES)); return b; }

        // Les machines qui n'ont ni recette de craft ni recette de machine, groupées à part.
        List<Block> missing = new ArrayList<>();
        // A machine is reported when its item resolves to a non-empty stack and no crafting recipe
        // or made() entry produces it. Electric machines are not filtered here, and a machine that
        // appears in two trade lists would be reported twice.
        for (List<Machine> trade : ALL_TRADES)
            for (Machine m : trade) {
                ItemStack s = it(m.id);
                if (!s.isEmpty() && !idx.containsKey(s.getItem()) && made(s.getItem()).isEmpty())
                    missing.add(new Entry(s, m.label, tierColor(m.minTier()),
                            List.of("Pas encore de recette de fabrication"), List.of()));
            }
        // The heading is added only when at least one machine is missing, so a complete set of
        // recipes leaves just the instructions.
        if (!missing.isEmpty()) {
            b.add(new Heading("Pas encore fabricables"));
            b.addAll(missing);
        }
        return b;
    }

    /** Le corps d'une page de métier : la fabrication de chaque machine, ou une note si les
     *  recettes ne sont pas chargées. */
    private static List<Block> machineCrafts(String intro, List<Machine> machines) {
        // The intro paragraph comes first, then one block per machine through craftMachine(), in
        // the order of the list passed in.
        List<Block> b = L(new Para(intro));
        Map<Item, List<CraftingRecipe>> idx = craftIndex();
        Minecraft mc = Minecraft.getInstance();
        // Both tests are needed: craftIndex() already returns an empty map when there is no level,
        // and the level test here also guards the registryAccess() call on the next line.
        if (idx.isEmpty() || mc.level == null) { b.add(new Tip(NO_RECIPES)); return b; }
        for (Machine m : machines) craftMachine(b, m, idx, mc.level.registryAccess());
        return b;
    }

    /** Les recettes de la table de craft, groupées par l'objet qu'elles produisent. */
    private static Map<Item, List<CraftingRecipe>> craftIndex() {
        // Rebuilt on every call. Pages that use it each read the recipe manager again instead of
        // sharing a cached map.
        Map<Item, List<CraftingRecipe>> idx = new HashMap<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return idx;
        HolderLookup.Provider reg = mc.level.registryAccess();
        for (RecipeHolder<CraftingRecipe> h : mc.level.getRecipeManager()
                .getAllRecipesFor(RecipeType.CRAFTING)) {
            // Result stacks need the level's registry access to be computed.
            ItemStack res = h.value().getResultItem(reg);
            // Seuls les résultats sans composants particuliers sont gardés.
            if (res.isEmpty() || !res.getComponentsPatch().isEmpty()) continue;
            // All recipes for one item are kept together, in the order the recipe manager returns
            // them. craftMachine() shows each of them.
            idx.computeIfAbsent(res.getItem(), k -> new ArrayList<>()).add(h.value());
        }
        return idx;
    }

    /** La fiche d'une machine : ses recettes de craft, ses recettes sur une autre machine,
     *  ou, à défaut, une entrée sans recette. */
    private static void craftMachine(List<Block> b, Machine m,
                                     Map<Item, List<CraftingRecipe>> idx, HolderLookup.Provider reg) {
        // Electric machines and machines whose item resolves to an empty stack produce no block at
        // all.
        if (m.electric()) return;
        ItemStack icon = it(m.id);
        if (icon.isEmpty()) return;
        // The notes are computed once and added to every entry for this machine, whichever way it
        // is made.
        List<String> notes = machineNotes(m);
        boolean found = false;
        // Each crafting recipe for the machine's item becomes one Craft block. An item with two
        // recipes shows two grids.
        for (CraftingRecipe r : idx.getOrDefault(icon.getItem(), List.of())) {
            b.add(craft(r, reg, m.label, notes));
            found = true;
        }
        // Les machines qui se fabriquent sur une autre machine ; le tier donne la couleur.
        for (Made x : made(icon.getItem())) {
            // The colour tier is the larger of the producing machine's minimum tier and the
            // recipe's tier. A tier 1 recipe on a machine that needs tier 2 shows tier 2.
            int t = Math.max(x.m().minTier(), MachineRecipes.tier(x.m(), x.r()));
            List<String> lines = new ArrayList<>();
            // The line names the producing machine in lowercase, for example "Se fabrique sur une
            // machine : forge (tier 2) · ", followed by the duration.
            lines.add("Se fabrique sur une machine : " + lower(x.m().label) + " (tier " + t + ") · "
                    + duration(x.r().ticks(x.m())));
            lines.addAll(notes);
            b.add(new Entry(icon, m.label, tierColor(t), lines, chips(x.r())));
            found = true;
        }
        // If neither source produced an entry, a no-recipe entry is added, so every machine with a
        // registered item appears at least once.
        if (!found) {
            List<String> lines = new ArrayList<>();
            lines.add("Pas encore de recette de fabrication");
            lines.addAll(notes);
            b.add(new Entry(icon, m.label, tierColor(m.minTier()), lines, List.of()));
        }
    }

    /** Les remarques posées sous la fiche de craft d'une machine : son tier, et ce qu'il faut
     *  lui brancher pour qu'elle travaille. */
    private static List<String> machineNotes(Machine m) {
        // The notes appear under a machine's crafting entries: at most one tier note, plus fixed
        // reminders for the converter and the blower.
        List<String> n = new ArrayList<>();
        int t = m.minTier();
        // Exactly one tier note is chosen. Above 3 means a later-tier machine, 3 needs two kits
        // and 2 needs one kit; tier 1 gets none. The converter and blower notes are added
        // independently of it.
        if (t > 3) n.add("Ne servira qu'au tier " + t + ", plus tard");
        else if (t == 3) n.add("Sort au tier 1 : kits T2 puis T3 avant qu'elle travaille");
        else if (t == 2) n.add("Sort au tier 1 : un kit T2 avant qu'elle travaille");
        if (m == Machine.CONVERTER) n.add("Il lui faut une soufflerie collée");
        if (m == Machine.BLOWER) n.add("À poser collée au convertisseur : sans elle, il ne marche pas");
        return n;
    }

    /** Une fiche de craft : la grille (chaque case, l'ensemble de ses objets), les remarques,
     *  et ce qu'il faut en tout. */
    private static Craft craft(CraftingRecipe r, HolderLookup.Provider reg, String title,
                               List<String> notes) {
        List<ItemStack[]> cells = new ArrayList<>();
        // All nine cells start as empty arrays rather than null, so the totals loop and the screen
        // can test the length instead of checking for null.
        for (int i = 0; i < 9; i++) cells.add(new ItemStack[0]);
        List<Ingredient> ings = r.getIngredients();
        List<String> lines = new ArrayList<>();
        if (r instanceof ShapedRecipe s) {
            // Only the top-left 3 × 3 of the pattern is copied. Ingredients are stored row by row
            // using the recipe's own width, so the source index uses getWidth() while the target
            // uses 3. In a 2-wide recipe, the ingredient at row 1, column 1 is index 3 and lands
            // in cell 4.
            for (int row = 0; row < Math.min(3, s.getHeight()); row++)
                for (int col = 0; col < Math.min(3, s.getWidth()); col++) {
                    Ingredient ing = ings.get(row * s.getWidth() + col);
                    // An empty ingredient leaves its cell as the empty array, which the grid shows
                    // as a blank slot.
                    if (!ing.isEmpty()) cells.set(row * 3 + col, ing.getItems());
                }
            lines.add("Table de craft : chaque objet à sa place");
        } else {
            // sans forme : on remplit l'une après l'autre, l'ordre n'importe pas
            int i = 0;
            for (Ingredient ing : ings) {
                // Shapeless ingredients fill cells 0, 1, 2 and so on in list order, skipping empty
                // ones. Anything beyond the ninth is dropped.
                if (i < 9 && !ing.isEmpty()) cells.set(i++, ing.getItems());
            }
            lines.add("Table de craft, sans forme : la place ne compte pas");
        }
        lines.addAll(notes);

        // Ce qu'il faut en tout : les cases de même nom s'additionnent.
        Map<String, Integer> count = new LinkedHashMap<>();
        // The totals count cells, not stack sizes. Each non-empty cell adds 1 under its display
        // name, and the LinkedHashMap keeps names in the order they first appear in the grid. Four
        // plank cells followed by one iron cell give "4 × Planches (tout bois)" and then the iron
        // line.
        for (ItemStack[] alts : cells) {
            if (alts.length == 0) continue;
            count.merge(ingredientName(alts), 1, Integer::sum);
        }
        List<String> needs = new ArrayList<>();
        count.forEach((name, n) -> needs.add(n + " × " + name));
        // The result stack is copied before being stored, so the Craft block does not share the
        // stack object the recipe returned.
        return new Craft(r.getResultItem(reg).copy(), title, lines, cells, needs);
    }

    /** Le nom d'un objet, et, s'il est fabriqué en machine, sur laquelle. */
    private static String ingredientName(ItemStack[] alts) {
        // Plusieurs objets possibles : reconnus par tag, sinon le premier suffit et la case
        // dit « ou équivalent ».
        if (alts.length > 1) {
            // A cell with several options gets a tag name when every option carries the tag,
            // checking planks first and then logs. Otherwise the first option is named with "(ou
            // équivalent)".
            if (allTagged(alts, ItemTags.PLANKS)) return "Planches (tout bois)";
            if (allTagged(alts, ItemTags.LOGS)) return "Bûches (tout bois)";
            return alts[0].getHoverName().getString() + " (ou équivalent)";
        }
        ItemStack s = alts[0];
        String n = s.getHoverName().getString();
        // The vanilla blast furnace is marked explicitly because the mod also has a machine of
        // that kind.
        if (s.is(Items.BLAST_FURNACE)) return n + " (celui de Minecraft)";
        // Items outside the mod's namespace are shown by name alone. Only mod items are checked
        // against made().
        if (!"foxdeathmod".equals(BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace()))
            return n;
        // Fabriqué sur une machine ? On dit laquelle.
        List<Made> src = made(s.getItem());
        // When several machines produce the item, the first one indexed by made() is named, in
        // lowercase.
        if (!src.isEmpty()) return n + " (" + lower(src.get(0).m().label) + ")";
        return n;
    }

    private static boolean allTagged(ItemStack[] alts, TagKey<Item> tag) {
        // Returns true for an empty array, but it is only called when there are at least two
        // options.
        for (ItemStack s : alts) if (!s.is(tag)) return false;
        return true;
    }

    /** Une pièce fabriquée sur une machine, avec sa recette. */
    private record Made(Machine m, MachineRecipes.Alloy r) {}

    /** Index des pièces par machine, construit à la première demande. */
    private static Map<Item, List<Made>> madeIndex;

    private static List<Made> made(Item item) {
        // The item-to-producers index is built the first time it is needed and reused afterwards.
        // Recipe tables changed after that point are not reflected while the field stays set.
        if (madeIndex == null) {
            Map<Item, List<Made>> map = new HashMap<>();
            for (Machine m : Machine.values()) {
                // Electric machines and the carpenter bench are left out, so their outputs are
                // never treated as machine-made in ingredient names or machine entries.
                if (m.electric() || m == Machine.CARPENTER_BENCH) continue;
                for (MachineRecipes.Alloy r : MachineRecipes.alloys(m))
                    try {
                        // Each recipe's output supplier is resolved here. A recipe whose supplier
                        // throws is skipped on its own, so one unregistered output does not empty
                        // the index.
                        map.computeIfAbsent(r.out().get(), k -> new ArrayList<>()).add(new Made(m, r));
                    } catch (RuntimeException ignored) {}
            }
            // The field is assigned only after the map is complete, so a failure while building
            // leaves it null and the next call tries again.
            madeIndex = map;
        }
        // An item with no producer gets an empty immutable list, never null.
        return madeIndex.getOrDefault(item, List.of());
    }

    /** La composition d'une recette, sous une fiche. */
    private static List<Chip> chips(MachineRecipes.Alloy r) {
        // Chips list ingredient a with countA, b with countB when it is not null, and then each
        // extra item with a count of 1.
        List<Chip> chips = new ArrayList<>();
        chips.add(new Chip(new ItemStack(r.a().get()), r.countA()));
        if (r.b() != null) chips.add(new Chip(new ItemStack(r.b().get()), r.countB()));
        for (Supplier<Item> x : r.more())
            chips.add(new Chip(new ItemStack(x.get()), 1));
        return chips;
    }

    private static String lower(String s) {
        // Locale.ROOT keeps the lowercasing independent of the player's system locale.
        return s.toLowerCase(Locale.ROOT);
    }

    // Navigation ------------------------------------------------------------------------------

    private static List<Block> dock() {
        // Fixed text. The dock workflow (ghost blocks, launch, moor, cannon slots) is described
        // here and not read from the dock.
        return L(
                new Para("Ton navire naît au poste d'amarrage, posé au bord d'un ponton et tourné "
                        + "vers l'eau."),
                new Heading("Construire"),
                new Bullet("Pose un plan de bateau sur le poste : le navire apparaît devant, en "
                        + "blocs fantômes."),
                new Bullet("Pose les vrais blocs dans les fantômes. Le panneau du poste (clic droit) "
                        + "dit ce qui est posé et ce qui manque ; un bloc en trop est encadré en rouge."),
                new Bullet("Tout est posé : « Mettre à l'eau ». Les blocs deviennent un navire qui "
                        + "flotte."),
                new Heading("Revenir"),
                new Bullet("Revenu près du poste : « Amarrer ». Le navire redevient des blocs, à sa "
                        + "place, prêt à être modifié."),
                new Bullet("Les tonneaux, leur contenu et les joueurs à bord sont gardés."),
                new Heading("Personnaliser"),
                new Bullet("Le panneau du poste choisit les motifs de la voile, de la proue et du "
                        + "drapeau."),
                new Bullet("Il débloque aussi les emplacements de canons. Onglet Canons du poste : "
                        + "range tes canons dans sa réserve (clic droit sur le poste, canons en "
                        + "main), puis choisis avec − / + ceux qui sont montés sur le navire. Ils "
                        + "partent avec lui et reviennent à l'amarrage."),
                new Tip("Un naufrage ne fait pas tout perdre : le navire revient à son poste, en "
                        + "blocs et réparé (page « Combat naval »)."));
    }

    private static List<Block> ships() {
        // Three hand-written ship entries. Their icons come from the plan item ids, so an
        // unregistered plan leaves whatever stack it() returns.
        return L(
                new Para("Trois navires, chacun en trois niveaux. Plus le niveau est haut, plus il y "
                        + "a de place, de voilure et d'emplacements de canons."),
                new Entry(it("ship_plan_peche"), "Bateau de pêche", GOLD, List.of(
                        "Le plus petit et le plus maniable : 5 blocs de large au plus, une petite "
                                + "voile."), List.of()),
                new Entry(it("ship_plan_sloop"), "Sloop", GOLD, List.of(
                        "Le navire de milieu : un mât moyen et une belle voile."), List.of()),
                new Entry(it("ship_plan_brigantine"), "Brigantine", GOLD, List.of(
                        "Le plus grand : grand mât et mât de misaine, de quoi embarquer tout "
                                + "l'équipage."), List.of()),
                new Heading("À bord"),
                new Bullet("Tonneaux : la cale du navire. Des tonneaux collés par une face forment "
                        + "un seul grand stockage."),
                new Bullet("Lit : à ta mort, tu réapparais sur le pont, au lit, tant que le navire "
                        + "existe."),
                new Bullet("Table de craft, four et fumoir marchent en mer : la cuisson continue "
                        + "pendant qu'on navigue."),
                new Bullet("Table à cartes : la carte des environs en direct, centrée sur le "
                        + "navire."));
    }

    private static List<Block> sailing() {
        // The steering, sail and release keys are the player's own movement and sneak bindings.
        // The captain view uses the mod binding through its supplier.
        Minecraft mc = Minecraft.getInstance();
        return L(
                new Heading("La barre"),
                new Bullet("Clic droit sur la barre pour la prendre. " + key(mc.options.keyLeft)
                        + " et " + key(mc.options.keyRight) + " tournent le navire."),
                new Bullet("Vue du capitaine : touche " + key(() -> KeyBindings.CAPTAIN_VIEW)
                        + " à la barre ; la caméra tourne autour du navire avec la souris. La même "
                        + "touche revient en vue normale."),
                new Heading("Les voiles"),
                new Bullet("La vitesse dépend de la voile : repliée, le navire n'avance plus ; à "
                        + "moitié, il va à moitié de sa vitesse."),
                new Bullet("Clic droit sur une roulette du bastingage pour la prendre : "
                        + key(mc.options.keyDown) + " descend la voile (elle se déploie), "
                        + key(mc.options.keyUp) + " la remonte (elle se replie), "
                        + key(mc.options.keyShift) + " lâche la roulette."),
                new Heading("L'ancre"),
                new Bullet("Clic droit sur le treuil de l'ancre : la jeter ou la remonter. Jetée, "
                        + "elle arrête le navire même voile hissée."),
                new Bullet("Jetée à pleine vitesse, elle fait pivoter le navire du côté où elle "
                        + "est posée."),
                new Tip("Plusieurs joueurs peuvent tenir chacun un poste : un à la barre, un aux "
                        + "voiles, un aux canons."));
    }

    private static List<Block> navalCombat() {
        // Fixed text. The reload time and repair timing quoted here are not read from the cannon
        // code.
        return L(
                new Heading("Les canons"),
                new Bullet("Clic droit sur un canon : tu vises. Le canon suit ton regard ; la "
                        + "trajectoire et le point d'impact s'affichent."),
                new Bullet("Clic gauche : feu. Le boulet est pris dans ta main, sinon dans ton "
                        + "inventaire. 3 secondes pour recharger."),
                new Bullet("Accroupi ou clic droit : lâcher le canon."),
                new Bullet("Boulets : normal, enflammé (il met le feu) et empoisonné (il laisse un "
                        + "nuage de poison)."),
                new Heading("Les dégâts"),
                new Bullet("Un boulet fait une brèche dans la coque ; l'eau entre, d'autant plus "
                        + "vite que la brèche est grande et basse."),
                new Bullet("Les décorations (barrières, lanternes…) cassent sans faire de trou ; un "
                        + "panneau de bois amortit le tir."),
                new Bullet("Le feu se propage : éteins-le avec de l'eau."),
                new Heading("Sauver le navire"),
                new Bullet("Réparer : une planche en main, maintiens le clic droit sur la brèche ; "
                        + "chaque étape prend 2 secondes de clic et une planche (lâché, l'étape "
                        + "attend que tu reprennes)."),
                new Bullet("Écoper : le seau d'écopage se remplit dans la cale ; lance l'eau par-dessus bord."),
                new Bullet("Naufrage : la cargaison remonte et flotte à la surface, puis le navire "
                        + "revient à son poste d'amarrage, en blocs et réparé."),
                new Heading("Les dangers"),
                new Para("La mer n'est pas sûre : des navires pirates à l'équipage de squelettes et "
                        + "le kraken peuvent t'attaquer. Le kraken enserre le bastingage, frappe le "
                        + "pont et mord la coque."));
    }

    private static List<Block> dryDock() {
        // Fixed text, with no live values.
        return L(
                new Para("La cale sèche est un bassin qu'on ferme et qu'on vide, pour travailler un "
                        + "navire au sec."),
                new Bullet("Clic droit sur son poste : son panneau montre la porte, l'eau et le "
                        + "navire."),
                new Bullet("« Fermer et vider » met le navire à sec ; « Remettre à l'eau » le "
                        + "relance."),
                new Bullet("Navire à sec : une ligne par famille de bois du navire, avec des flèches "
                        + "pour changer d'essence. Le navire change en direct."));
    }

    // Combat ----------------------------------------------------------------------------------

    private static List<Block> gear() {
        // Fixed text. The weapon slot and armour rules are written here only.
        return L(
                new Heading("La case d'arme"),
                new Bullet("La 9e case de ta barre d'objets, détachée à droite, est ta case d'arme. "
                        + "Une arme ne frappe que depuis cette case."),
                new Bullet("Quand tu passes à une autre case, ton arme se range dans ton dos : les "
                        + "autres la voient."),
                new Bullet("Tes mains restent libres pour le reste (torches, outils, nourriture)."),
                new Heading("Les armures"),
                new Bullet("Elles se fabriquent par les métiers : Forgeron (Guerrier, Paladin), "
                        + "Tailleur (Mage, Prêtre), Travail du cuir (Voleur, Archer)."),
                new Bullet("Chaque métier fait aussi ses kits de réparation : forge, textile, cuir."),
                new Heading("Les ennemis"),
                new Bullet("Au-dessus des monstres et des animaux, une barre montre leur vie."),
                new Bullet("Les montures et les Cubees ne craignent rien : pas de barre au-dessus d'eux."));
    }

    private static List<Block> potions() {
        // Builds three groups, one for each of the potion, flask and elixir machines, in that
        // order.
        List<Block> b = L(
                new Para("Tout vient de l'Herboriste : les potions de l'alambic, les flasques de la "
                        + "machine à flasques (Tier 2) et les élixirs de l'athanor (Tier 3). Chaque "
                        + "recette est dans la page « Herboriste »."));
        potionGroup(b, "Potions", Machine.ALEMBIC);
        potionGroup(b, "Flasques", Machine.FLASK_MIXER);
        potionGroup(b, "Élixirs", Machine.ATHANOR);
        return b;
    }

    /** Une fiche par potion que sort la machine, avec ce qu'elle fait si on la connaît. */
    private static void potionGroup(List<Block> b, String title, Machine m) {
        // The heading is added even when the machine has no recipes, so each of the three groups
        // always appears.
        b.add(new Heading(title));
        Set<Item> seen = new HashSet<>();
        for (MachineRecipes.Alloy r : MachineRecipes.alloys(m)) {
            Item out = r.out().get();
            // Outputs already seen are skipped, so an item made by several recipes is listed once,
            // with the colour of the first recipe's tier.
            if (!seen.add(out)) continue;
            PotionKind kind = null;
            // PotionKind is searched linearly, comparing items by identity through
            // FoxItems.potion. The first match is used.
            for (PotionKind k : PotionKind.values())
                if (FoxItems.potion(k) == out) { kind = k; break; }
            ItemStack s = new ItemStack(out);
            // A potion with no known kind is still listed, but with no description lines.
            List<String> lines = kind != null ? kind.lines : List.of();
            b.add(new Entry(s, s.getHoverName().getString(), tierColor(MachineRecipes.tier(m, r)),
                    lines, List.of()));
        }
    }

    // Donjons et failles ----------------------------------------------------------------------

    private static List<Block> dungeons() {
        return L(
                new Para("Des donjons sont cachés dans le monde : cryptes, mines, temples… "
                        + "Chacun a ses salles, ses monstres et ses coffres."),
                new Bullet("La herse de l'entrée ouverte : le donjon t'attend. Fermée : il a déjà été "
                        + "fait. Il rouvrira plus tard, avec d'autres salles."),
                new Bullet("On ne casse ni ne pose de blocs dans un donjon : on avance salle par salle."),
                new Bullet("Sa carte se dessine à mesure que tu explores, sur la minicarte et dans "
                        + "l'onglet Maps."),
                new Bullet("Les coffres de butin sont pour toi seul : chacun trouve le sien. "
                        + "« Tout prendre » vide le coffre d'un clic."));
    }

    private static List<Block> failles() {
        // Fixed rules followed by one entry per listed faille theme, each using the dungeon key as
        // its icon.
        List<Block> b = L(
                new Para("Une faille est une arche qui mène à un donjon à part. Marche dedans pour "
                        + "entrer : ton groupe arrive dans le même donjon, avec ton équipement."),
                new Bullet("Les clés sont dans les coffres communs. Chacune ouvre une porte à "
                        + "verrou (clic droit, la clé est consommée)."),
                new Bullet("Au bout, le boss. Quand il tombe, la herse de la salle du trésor s'ouvre."),
                new Bullet("Pour repartir, reprends le portail de la salle d'arrivée : il te ramène "
                        + "d'où tu viens."),
                new Heading("Les failles"));
        // Only these three themes are shown. The title is the first character of upperTitle()
        // followed by the rest in lowercase, so "ABC" becomes "Abc".
        for (FailleTheme t : List.of(FailleTheme.RUINES, FailleTheme.FONDERIE, FailleTheme.GEL))
            b.add(new Entry(it("dungeon_key"),
                    t.upperTitle().charAt(0) + t.upperTitle().substring(1).toLowerCase(),
                    parseColor(t.titleColor()), List.of(
                    "Boss : " + t.bossName(), "Portes : " + t.keys().toLowerCase()), List.of()));
        return b;
    }

    /**
     * Strips "#", parses the rest as base 16 and forces full alpha, so "#3A5F7C" gives 0xFF3A5F7C.
     * Any text that fails to parse falls back to GOLD.
     */
    private static int parseColor(String hex) {
        try {
            return 0xFF000000 | Integer.parseInt(hex.replace("#", ""), 16);
        } catch (RuntimeException e) {
            return GOLD;
        }
    }

    // Faune et montures -----------------------------------------------------------------------

    private static String behavior(WildKind.Behavior b) {
        // Maps a behaviour to its label. The switch expression has no default, so a new Behavior
        // constant fails to compile until it is labelled here.
        return switch (b) {
            case GRAZER -> "Paisible : il fuit quand on l'attaque";
            case CHARGER -> "Il charge quand on l'attaque";
            case HUNTER -> "Prédateur : il attaque";
            case FLYER -> "Oiseau";
            case THIEF -> "Chapardeur";
        };
    }

    private static List<Block> fauna() {
        // Groups the wild kinds by tier and builds an entry for each from its behaviour, health,
        // meat and hide.
        List<Block> b = L(
                new Para("Chaque zone de tier a ses animaux. Tués, les adultes se dépècent au couteau "
                        + "(page « Le dépeçage »)."));
        // Only tiers 1 to 3 are scanned, each kind is checked against each tier in enum order, and
        // kinds with any other tier never appear.
        for (int t = 1; t <= 3; t++) {
            b.add(new Heading("Tier " + t));
            for (WildKind k : WildKind.values()) {
                if (k.tier != t) continue;
                List<String> lines = new ArrayList<>();
                // The cast truncates the health value, so 24.5 prints as 24.
                lines.add(behavior(k.behavior) + " · " + (int) k.health + " points de vie");
                // The meat line shows a range only when the maximum is above the minimum: 1 and 3
                // read "1 à 3", and 2 and 2 read "2". The meat item's name is lowercased.
                if (k.meat != null) lines.add("Viande : " + k.meatMin
                        + (k.meatMax > k.meatMin ? " à " + k.meatMax : "") + " "
                        + new ItemStack(k.meat).getHoverName().getString().toLowerCase());
                // Fur gives a hide of tier 1 for tier 1 animals and tier 2 for any other tier.
                // Scaly hide is always labelled tier 3. Other hide types add no line.
                if (k.hide == WildKind.Hide.FUR)
                    lines.add("Peau brute du tier " + (k.tier == 1 ? 1 : 2));
                else if (k.hide == WildKind.Hide.SCALY)
                    lines.add("Peau écailleuse (tier 3)");
                // The name comes from the translation key "entity.foxdeathmod." followed by the
                // kind's id, and the icon is its spawn egg.
                b.add(new Entry(spawnEgg(k), Component.translatable("entity.foxdeathmod." + k.id).getString(),
                        tierColor(t), lines, List.of()));
            }
        }
        return b;
    }

    private static List<Block> stable() {
        // Fixed text. Only the mount toggle key is read live.
        return L(
                new Para("L'onglet Montures de l'inventaire est ton écurie : toutes tes montures y "
                        + "sont rangées."),
                new Bullet("Choisis une monture et appelle-la. Une seule est dehors à la fois."),
                new Bullet("Touche " + key(() -> KeyBindings.DRAKONIN_TOGGLE)
                        + " : ranger ta monture, ou la rappeler près de toi."),
                new Heading("Les Yokibirds"),
                new Bullet("Pose l'œuf au sol, puis frappe-le (ou clic droit) 5 fois : il éclot, et le "
                        + "bébé entre dans ton écurie. Sa couleur est tirée au hasard."),
                new Bullet("Nourris le bébé de 3 encas à autruche (table de cuisine, connu dès le "
                        + "départ) : il saute de joie et devient adulte."),
                new Bullet("Adulte, il se monte et court au sol."),
                new Tip("Les œufs viennent des quêtes : « Le nid de la semaine » pour un Yokibird, "
                        + "« Les ailes du tier 3 » pour un Drakonin."));
    }

    private static String flavor(DrakoninType t) {
        // One flavour sentence per type. As a switch expression without a default, a new
        // DrakoninType constant fails to compile until it gets one.
        return switch (t) {
            case FIRE -> "Né des braises, il a le sang chaud et l'humeur vive.";
            case DARK -> "Une écaille d'ombre qui boit la lumière.";
            case WATER -> "Il aime les lacs et les pluies d'orage.";
            case CLOUD -> "Léger comme une brume, il vole plus qu'il ne marche.";
            case VOLCANIC -> "Sa peau garde la chaleur des roches en fusion.";
            case POISON -> "Ses écailles vertes brillent comme un venin.";
            case FOREST -> "Des feuilles poussent entre ses écailles.";
            case NIGHT -> "Il s'éveille quand les étoiles se lèvent.";
        };
    }

    private static List<Block> drakonins() {
        // Fixed text about eggs, growth and flight, then one entry per type. The toggle key is
        // read through the supplier overload.
        List<Block> b = L(
                new Para("Les Drakonins sont des dragons qui naissent d'un œuf, grandissent avec toi, "
                        + "puis te portent dans les airs. Il en existe huit."),
                new Heading("L'œuf"),
                new Bullet("Pose l'œuf au sol (clic droit sur un bloc)."),
                new Bullet("Frappe-le ou fais clic droit dessus 5 fois, en laissant un court instant "
                        + "entre deux coups."),
                new Bullet("Il éclot : un bébé Drakonin d'un type au hasard sort et entre dans ton "
                        + "écurie."),
                new Heading("Le faire grandir"),
                new Bullet("Clic droit avec une Friandise de Drakonin sur ton bébé pour le "
                        + "nourrir. Au bout de 5 friandises, il devient adulte."),
                new Bullet("Le bébé te suit partout. Accroupi + clic droit : il t'attend sur place "
                        + "(même geste pour qu'il reparte)."),
                new Heading("Le ranger et l'appeler"),
                new Bullet("Touche " + key(() -> KeyBindings.DRAKONIN_TOGGLE)
                        + " : ton Drakonin est rangé (il disparaît dans un nuage) ; à nouveau, il "
                        + "réapparaît à côté de toi."),
                new Bullet("Quand tu te déconnectes, il est rangé tout seul. Il te suit aussi quand "
                        + "tu utilises la pierre de rappel."),
                new Bullet("S'il est vaincu, il n'est pas perdu : il se repose 5 minutes, puis tu "
                        + "peux le rappeler en pleine forme."),
                new Heading("Monter et voler"),
                new Bullet("Clic droit sur ton Drakonin adulte pour le monter. Accroupi pour "
                        + "descendre."),
                new Bullet("Au sol, il marche comme un cheval. Saut : il décolle."),
                new Bullet("En vol, il va là où tu regardes : regarde vers le bas pour descendre, "
                        + "garde le saut appuyé pour monter."),
                new Bullet("Il se pose tout seul en touchant le sol, et ne prend jamais de dégâts de "
                        + "chute."),
                new Heading("Les huit Drakonins"));
        // One entry per DrakoninType in enum order. The head item is the icon, the suffix forms
        // the title, and the type colour is passed through light().
        for (DrakoninType t
                : DrakoninType.values())
            b.add(new Entry(new ItemStack(FoxItems.DRAKONIN_HEADS.get(t).get()),
                    "Drakonin " + t.suffix, light(t.color), List.of(flavor(t)), List.of()));
        return b;
    }

    private static List<Block> cubees() {
        // Fixed text, with no live values.
        return L(
                new Para("Les Cubees sont de petits compagnons cubiques. L'onglet Cubees de "
                        + "l'inventaire les range tous."),
                new Bullet("Glisse un Cubee dans une de tes deux cases actives : il te suit partout."),
                new Bullet("Chacun a une rareté et une capacité : au combat, des dégâts en plus ; au "
                        + "minage ou à la récolte, une chance de doubler le butin."),
                new Bullet("Ils ne craignent rien : pas de barre de vie au-dessus d'eux."));
    }
}
