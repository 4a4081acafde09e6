package com.dornetor.mod;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

// Holds the texture locations for the armor sets and registers the sword-style items for each material tier.
public class FoxItems {

    /**
     * Every item below registers under the "foxdeathmod" namespace. This register only creates the
     * items once it has been attached to the mod event bus, and a field left off it is never
     * created. Registry paths must stay lowercase, and renaming one changes the item id that saved
     * worlds refer to.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foxdeathmod");

    // ── RUTAS DE TEXTURA ──────────────────────────────────────────────────────
    private static final ResourceLocation ASSASSIN_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_iron.png");
    /**
     * These locations share the namespace of the item register, so the PNG files must sit under
     * that namespace's textures/armor folder with exactly these lowercase names.
     */
    private static final ResourceLocation ASSASSIN_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_gold.png");
    private static final ResourceLocation ASSASSIN_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_diamond.png");
    private static final ResourceLocation ASSASSIN_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_netherite.png");

    private static final ResourceLocation CLERIC_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_iron.png");
    private static final ResourceLocation CLERIC_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_gold.png");
    private static final ResourceLocation CLERIC_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_diamond.png");
    private static final ResourceLocation CLERIC_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_netherite.png");

    private static final ResourceLocation WARRIOR_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_iron.png");
    private static final ResourceLocation WARRIOR_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_gold.png");
    private static final ResourceLocation WARRIOR_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_diamond.png");
    private static final ResourceLocation WARRIOR_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_netherite.png");

    private static final ResourceLocation MAGE_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_iron.png");
    private static final ResourceLocation MAGE_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_gold.png");
    private static final ResourceLocation MAGE_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_diamond.png");
    private static final ResourceLocation MAGE_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_netherite.png");

    private static final ResourceLocation PALADIN_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_iron.png");
    private static final ResourceLocation PALADIN_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_gold.png");
    private static final ResourceLocation PALADIN_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_diamond.png");
    private static final ResourceLocation PALADIN_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_netherite.png");

    private static final ResourceLocation ARCHER_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_iron.png");
    private static final ResourceLocation ARCHER_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_gold.png");
    private static final ResourceLocation ARCHER_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_diamond.png");
    private static final ResourceLocation ARCHER_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_netherite.png");

    private static final ResourceLocation DUELIST_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_iron.png");
    private static final ResourceLocation DUELIST_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_gold.png");
    private static final ResourceLocation DUELIST_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_diamond.png");
    private static final ResourceLocation DUELIST_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_netherite.png");

    private static final ResourceLocation KNIGHT_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_iron.png");
    private static final ResourceLocation KNIGHT_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_gold.png");
    private static final ResourceLocation KNIGHT_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_diamond.png");
    private static final ResourceLocation KNIGHT_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_netherite.png");

    private static final ResourceLocation BARD_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_iron.png");
    private static final ResourceLocation BARD_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_gold.png");
    private static final ResourceLocation BARD_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_diamond.png");
    private static final ResourceLocation BARD_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_netherite.png");

    // ── ASSASSIN ─────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_DAGGER =
            ITEMS.registerItem("iron_assassin_dagger",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The lambda runs when the register fires, not when this class loads. Calling get() on the
     * returned holder before registration has run therefore fails.
     */
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("iron_assassin_shuriken", 
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_SICKLE =
            ITEMS.registerItem("iron_assassin_sickle",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold has no tier damage bonus, so this hits for 1 + 0 + 3 = 4. Swing timing is still 1.6 per
     * second, because speed does not depend on tier.
     */
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_DAGGER =
            ITEMS.registerItem("gold_assassin_dagger",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("gold_assassin_shuriken", 
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_SICKLE =
            ITEMS.registerItem("gold_assassin_sickle",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * Diamond adds 3 to the extra 3 given here: 1 + 3 + 3 = 7 attack damage, swinging at 1.6 per
     * second.
     */
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_DAGGER =
            ITEMS.registerItem("diamond_assassin_dagger",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("diamond_assassin_shuriken", 
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_SICKLE =
            ITEMS.registerItem("diamond_assassin_sickle",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite adds 4 to the extra 3 given here: 1 + 4 + 3 = 8 attack damage.
     */
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_DAGGER =
            ITEMS.registerItem("netherite_assassin_dagger",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("netherite_assassin_shuriken", 
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_SICKLE =
            ITEMS.registerItem("netherite_assassin_sickle",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    // ── CLÉRIGO ───────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_CLERIC_CENSER =
            ITEMS.registerItem("iron_cleric_censer",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * Every weapon passes the same tier twice. The constructor takes durability and repair
     * material from it, and createAttributes takes the damage bonus from it. Changing only one of
     * the two leaves them out of step.
     */
    public static final DeferredItem<SwordItem> IRON_CLERIC_MACE =
            ITEMS.registerItem("iron_cleric_mace",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * All items in this file share the bonus 3 and speed -2.4, so only the tier tells them apart
     * in combat. Giving a weapon its own feel means editing these two numbers per line.
     */
    public static final DeferredItem<SwordItem> IRON_CLERIC_STAFF =
            ITEMS.registerItem("iron_cleric_staff",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold's tier durability is far lower than iron's, so gold variants break much sooner even
     * though their swing speed matches.
     */
    public static final DeferredItem<SwordItem> GOLD_CLERIC_CENSER =
            ITEMS.registerItem("gold_cleric_censer",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_CLERIC_MACE =
            ITEMS.registerItem("gold_cleric_mace",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_CLERIC_STAFF =
            ITEMS.registerItem("gold_cleric_staff",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * The ids keep the order tier, class, weapon. A new entry that breaks this order will not
     * match the model and language keys built the same way.
     */
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_CENSER =
            ITEMS.registerItem("diamond_cleric_censer",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_MACE =
            ITEMS.registerItem("diamond_cleric_mace",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_STAFF =
            ITEMS.registerItem("diamond_cleric_staff",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite items take the tier's netherite repair material, which comes from the shared tier
     * argument.
     */
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_CENSER =
            ITEMS.registerItem("netherite_cleric_censer",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_MACE =
            ITEMS.registerItem("netherite_cleric_mace",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_STAFF =
            ITEMS.registerItem("netherite_cleric_staff",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    // ── BERSERK ───────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("iron_berserk_battle_axe",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The battle hammer keeps the plain sword numbers. A slower, harder hit would need a larger
     * bonus and a more negative speed passed here.
     */
    public static final DeferredItem<SwordItem> IRON_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("iron_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The claws are registered as a SwordItem, so they take the tier's sword-style durability and
     * attributes like every other entry.
     */
    public static final DeferredItem<SwordItem> IRON_BERSERK_CLAWS =
            ITEMS.registerItem("iron_berserk_claws",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold berserk entries mirror the iron ones except for the tier constant.
     */
    public static final DeferredItem<SwordItem> GOLD_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("gold_berserk_battle_axe",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("gold_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_BERSERK_CLAWS =
            ITEMS.registerItem("gold_berserk_claws",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * Each group lists its weapons in the same order across tiers. Keeping that order lets a
     * tier-wide change be checked line by line.
     */
    public static final DeferredItem<SwordItem> DIAMOND_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("diamond_berserk_battle_axe",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("diamond_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_BERSERK_CLAWS =
            ITEMS.registerItem("diamond_berserk_claws",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite berserk weapons deal 8 damage, the same as any other netherite entry here, because
     * the bonus and speed are identical.
     */
    public static final DeferredItem<SwordItem> NETHERITE_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("netherite_berserk_battle_axe",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("netherite_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * The field name and the registry id are kept in step by hand. A mismatch still compiles but
     * makes lookups by name confusing.
     */
    public static final DeferredItem<SwordItem> NETHERITE_BERSERK_CLAWS =
            ITEMS.registerItem("netherite_berserk_claws",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    // ── MAGE ──────────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_MAGE_LANTERN =
            ITEMS.registerItem("iron_mage_lantern",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The staff id is distinct from the cleric staff because the class prefix differs. Both
     * register without clashing only because the full ids differ.
     */
    public static final DeferredItem<SwordItem> IRON_MAGE_STAFF =
            ITEMS.registerItem("iron_mage_staff",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The scythe also uses the plain sword numbers.
     */
    public static final DeferredItem<SwordItem> IRON_MAGE_SCYTHE =
            ITEMS.registerItem("iron_mage_scythe",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold mage items follow the same 4-damage gold calculation as the other gold entries.
     */
    public static final DeferredItem<SwordItem> GOLD_MAGE_LANTERN =
            ITEMS.registerItem("gold_mage_lantern",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_MAGE_STAFF =
            ITEMS.registerItem("gold_mage_staff",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_MAGE_SCYTHE =
            ITEMS.registerItem("gold_mage_scythe",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * Diamond mage items follow the same 7-damage diamond calculation.
     */
    public static final DeferredItem<SwordItem> DIAMOND_MAGE_LANTERN =
            ITEMS.registerItem("diamond_mage_lantern",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_MAGE_STAFF =
            ITEMS.registerItem("diamond_mage_staff",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_MAGE_SCYTHE =
            ITEMS.registerItem("diamond_mage_scythe",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite mage items follow the same 8-damage netherite calculation.
     */
    public static final DeferredItem<SwordItem> NETHERITE_MAGE_LANTERN =
            ITEMS.registerItem("netherite_mage_lantern",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * This is the last field initialised in the class. Static fields run in source order, so ITEMS
     * above is always built before any entry uses it.
     */
    public static final DeferredItem<SwordItem> NETHERITE_MAGE_STAFF =
            ITEMS.registerItem("netherite_mage_staff",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

}
