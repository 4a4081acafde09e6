package com.dornetor.mod;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;
import com.dornetor.mod.item.armor.AssassinArmorItem;
import com.dornetor.mod.item.armor.ClericArmorItem;
import com.dornetor.mod.item.armor.WarriorArmorItem;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import com.dornetor.mod.item.armor.MageArmorItem;
import com.dornetor.mod.item.armor.PaladinArmorItem;
import com.dornetor.mod.item.armor.ArcherArmorItem;
import com.dornetor.mod.item.armor.DuelistArmorItem;
import com.dornetor.mod.item.armor.BardArmorItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import com.dornetor.mod.entity.LogNodeEntity;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.CropSeedsItem;
import com.dornetor.mod.farming.DishItem;
import com.dornetor.mod.item.LogNodePlacerItem;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Rarity;
import com.dornetor.mod.entity.IronOreNodeEntity;
import com.dornetor.mod.farming.FarmingData;
import com.dornetor.mod.item.IronOreNodePlacerItem;
import net.minecraft.world.level.block.Block;
import com.dornetor.mod.item.BagItem;
import java.util.HashMap;
import java.util.Map;
import net.neoforged.bus.api.IEventBus;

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

    // ── МАГ: Коса Жнеца (только Netherite) ──

    public static final DeferredItem<SwordItem> NETHERITE_MAGE_SCYTHE = ITEMS.registerItem(
            "netherite_mage_scythe",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );

    // ── ВОИН: Паладинское Оружие (Железо, Золото, Алмаз, Незерит) ──

    // Iron
    public static final DeferredItem<SwordItem> IRON_PALADIN_GREATSWORD = ITEMS.registerItem(
            "iron_paladin_greatsword",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> IRON_PALADIN_MACE = ITEMS.registerItem(
            "iron_paladin_mace",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> IRON_PALADIN_SHIELD = ITEMS.registerItem(
            "iron_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.IRON.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Gold
    public static final DeferredItem<SwordItem> GOLD_PALADIN_GREATSWORD = ITEMS.registerItem(
            "gold_paladin_greatsword",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> GOLD_PALADIN_MACE = ITEMS.registerItem(
            "gold_paladin_mace",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> GOLD_PALADIN_SHIELD = ITEMS.registerItem(
            "gold_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.GOLD.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Diamond
    public static final DeferredItem<SwordItem> DIAMOND_PALADIN_GREATSWORD = ITEMS.registerItem(
            "diamond_paladin_greatsword",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> DIAMOND_PALADIN_MACE = ITEMS.registerItem(
            "diamond_paladin_mace",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> DIAMOND_PALADIN_SHIELD = ITEMS.registerItem(
            "diamond_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.DIAMOND.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Netherite
    public static final DeferredItem<SwordItem> NETHERITE_PALADIN_GREATSWORD = ITEMS.registerItem(
            "netherite_paladin_greatsword",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );
    public static final DeferredItem<SwordItem> NETHERITE_PALADIN_MACE = ITEMS.registerItem(
            "netherite_paladin_mace",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );

    public static final DeferredItem<ShieldItem> NETHERITE_PALADIN_SHIELD = ITEMS.registerItem(
            "netherite_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.NETHERITE.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // ── АССАСИН ARMOR (Iron, Gold, Diamond, Netherite) ──

    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_HOOD = ITEMS.register("iron_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    ASSASSIN_IRON_TEX));

    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_CHESTPLATE = ITEMS.register("iron_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    ASSASSIN_IRON_TEX));
    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_LEGGINGS = ITEMS.register("iron_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    ASSASSIN_IRON_TEX));
    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_BOOTS = ITEMS.register("iron_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    ASSASSIN_IRON_TEX));

    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_HOOD = ITEMS.register("gold_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_CHESTPLATE = ITEMS.register("gold_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_LEGGINGS = ITEMS.register("gold_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_BOOTS = ITEMS.register("gold_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    ASSASSIN_GOLD_TEX));

    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_HOOD = ITEMS.register("diamond_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_CHESTPLATE = ITEMS.register("diamond_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_LEGGINGS = ITEMS.register("diamond_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_BOOTS = ITEMS.register("diamond_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));

    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_HOOD = ITEMS.register("netherite_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_CHESTPLATE = ITEMS.register("netherite_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_LEGGINGS = ITEMS.register("netherite_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_BOOTS = ITEMS.register("netherite_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));

    // ── КЛЕРИК ARMOR (Iron, Gold, Diamond, Netherite) ──

    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_HELMET = ITEMS.register("iron_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    CLERIC_IRON_TEX));
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_CHESTPLATE = ITEMS.register("iron_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    CLERIC_IRON_TEX));
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_LEGGINGS = ITEMS.register("iron_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    CLERIC_IRON_TEX));
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_BOOTS = ITEMS.register("iron_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    CLERIC_IRON_TEX));

    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_HELMET = ITEMS.register("gold_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    CLERIC_GOLD_TEX));
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_CHESTPLATE = ITEMS.register("gold_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    CLERIC_GOLD_TEX));
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_LEGGINGS = ITEMS.register("gold_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    CLERIC_GOLD_TEX));
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_BOOTS = ITEMS.register("gold_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    CLERIC_GOLD_TEX));

    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_HELMET = ITEMS.register("diamond_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_CHESTPLATE = ITEMS.register("diamond_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_LEGGINGS = ITEMS.register("diamond_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_BOOTS = ITEMS.register("diamond_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    CLERIC_DIAMOND_TEX));

    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_HELMET = ITEMS.register("netherite_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_CHESTPLATE = ITEMS.register("netherite_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_LEGGINGS = ITEMS.register("netherite_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_BOOTS = ITEMS.register("netherite_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    CLERIC_NETHERITE_TEX));

    // ── ВОИН ARMOR ──
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_HELMET = ITEMS.register("iron_warrior_helmet",
            () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    WARRIOR_IRON_TEX));

    // ==================== Warrior Armor ====================
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_CHESTPLATE =
        ITEMS.register("iron_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), WARRIOR_IRON_TEX));
    /**
     * getDurability multiplies a fixed per-slot base by the factor given: helmet 11, chestplate
     * 16, leggings 15, boots 13. With 15 the iron pieces get 240 for the chestplate, 225 for the
     * leggings and 195 for the boots.
     */
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_LEGGINGS =
        ITEMS.register("iron_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), WARRIOR_IRON_TEX));
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_BOOTS =
        ITEMS.register("iron_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), WARRIOR_IRON_TEX));

    /**
     * Factor 7 gives the gold pieces 77, 112, 105 and 91 durability for helmet, chestplate,
     * leggings and boots. Changing the factor here leaves the material's own protection values as
     * they are, since durability is set only through these properties.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_HELMET =
        ITEMS.register("gold_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), WARRIOR_GOLD_TEX));
    /**
     * The item is built inside a supplier, so the constructor runs when the registry fires, not at
     * class load. The material and texture must already be usable by then, and a new item created
     * outside a supplier would run too early.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_CHESTPLATE =
        ITEMS.register("gold_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), WARRIOR_GOLD_TEX));
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_LEGGINGS =
        ITEMS.register("gold_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), WARRIOR_GOLD_TEX));
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_BOOTS =
        ITEMS.register("gold_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), WARRIOR_GOLD_TEX));

    /**
     * Factor 33 gives the diamond pieces 363, 528, 495 and 429 durability. Every piece of one tier
     * uses the same factor, so a change to a tier has to be made in each of its entries.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_HELMET =
        ITEMS.register("diamond_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), WARRIOR_DIAMOND_TEX));
    /**
     * Registry names must be unique within the namespace. Registering the same name twice makes
     * registration fail, so a copied entry needs its string changed as well as its field name.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_CHESTPLATE =
        ITEMS.register("diamond_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), WARRIOR_DIAMOND_TEX));
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_LEGGINGS =
        ITEMS.register("diamond_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), WARRIOR_DIAMOND_TEX));
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_BOOTS =
        ITEMS.register("diamond_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)), WARRIOR_DIAMOND_TEX));

    /**
     * Factor 37 gives the netherite pieces 407, 592, 555 and 481 durability, the highest of the
     * four tiers.
     */
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_HELMET =
        ITEMS.register("netherite_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)), WARRIOR_NETHERITE_TEX));
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_CHESTPLATE =
        ITEMS.register("netherite_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)), WARRIOR_NETHERITE_TEX));
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_LEGGINGS =
        ITEMS.register("netherite_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)), WARRIOR_NETHERITE_TEX));
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_BOOTS =
        ITEMS.register("netherite_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)), WARRIOR_NETHERITE_TEX));

    // ==================== Mage Armor ====================
    public static final DeferredItem<MageArmorItem> IRON_MAGE_HAT =
        ITEMS.register("iron_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)), MAGE_IRON_TEX));
    public static final DeferredItem<MageArmorItem> IRON_MAGE_CHESTPLATE =
        ITEMS.register("iron_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), MAGE_IRON_TEX));
    public static final DeferredItem<MageArmorItem> IRON_MAGE_LEGGINGS =
        ITEMS.register("iron_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), MAGE_IRON_TEX));
    public static final DeferredItem<MageArmorItem> IRON_MAGE_BOOTS =
        ITEMS.register("iron_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), MAGE_IRON_TEX));

    /**
     * Gold mage pieces share the gold factor 7 with the warrior set, so both classes wear out at
     * the same rate within a tier. The class-specific behaviour lives in MageArmorItem and the
     * MAGE_* materials.
     */
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_HAT =
        ITEMS.register("gold_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), MAGE_GOLD_TEX));
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_CHESTPLATE =
        ITEMS.register("gold_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), MAGE_GOLD_TEX));
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_LEGGINGS =
        ITEMS.register("gold_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), MAGE_GOLD_TEX));
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_BOOTS =
        ITEMS.register("gold_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), MAGE_GOLD_TEX));

    /**
     * The diamond mage hat gets 33 × 11 = 363 durability, the same as the diamond warrior helmet.
     */
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_HAT =
        ITEMS.register("diamond_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), MAGE_DIAMOND_TEX));
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_CHESTPLATE =
        ITEMS.register("diamond_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), MAGE_DIAMOND_TEX));
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_LEGGINGS =
        ITEMS.register("diamond_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), MAGE_DIAMOND_TEX));
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_BOOTS =
        ITEMS.register("diamond_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)), MAGE_DIAMOND_TEX));

    /**
     * Netherite mage items pair MAGE_NETHERITE with MAGE_NETHERITE_TEX. The material, the texture
     * and the name prefix must agree within an entry, because nothing here checks that they match.
     */
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_HAT =
        ITEMS.register("netherite_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)), MAGE_NETHERITE_TEX));
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_CHESTPLATE =
        ITEMS.register("netherite_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)), MAGE_NETHERITE_TEX));
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_LEGGINGS =
        ITEMS.register("netherite_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)), MAGE_NETHERITE_TEX));
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_BOOTS =
        ITEMS.register("netherite_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)), MAGE_NETHERITE_TEX));

    // ==================== Paladin Armor ====================
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_HELMET =
        ITEMS.register("iron_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)), PALADIN_IRON_TEX));
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_CHESTPLATE =
        ITEMS.register("iron_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), PALADIN_IRON_TEX));
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_LEGGINGS =
        ITEMS.register("iron_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), PALADIN_IRON_TEX));
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_BOOTS =
        ITEMS.register("iron_paladin_boots", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), PALADIN_IRON_TEX));

    /**
     * Gold paladin pieces use PALADIN_GOLD_TEX. The field type, DeferredItem<PaladinArmorItem>,
     * must match the class the supplier builds, or the assignment will not compile.
     */
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_HELMET =
        ITEMS.register("gold_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), PALADIN_GOLD_TEX));
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_CHESTPLATE =
        ITEMS.register("gold_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), PALADIN_GOLD_TEX));
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_LEGGINGS =
        ITEMS.register("gold_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), PALADIN_GOLD_TEX));
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_BOOTS =
        ITEMS.register("gold_paladin_boots", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), PALADIN_GOLD_TEX));

    /**
     * Diamond paladin pieces reuse factor 33, so the helmet is at 363, the chestplate at 528 and
     * the leggings at 495.
     */
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_HELMET =
        ITEMS.register("diamond_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), PALADIN_DIAMOND_TEX));
    /**
     * The chestplate and the leggings share one texture reference. Which part of the texture a
     * slot draws is left to PaladinArmorItem, which is not decided here.
     */
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_CHESTPLATE =
        ITEMS.register("diamond_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), PALADIN_DIAMOND_TEX));
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_LEGGINGS =
        ITEMS.register("diamond_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), PALADIN_DIAMOND_TEX));

    // ── PALADIN ──────────────────────────────────────────────────
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_BOOTS =
            ITEMS.register("diamond_paladin_boots", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    PALADIN_DIAMOND_TEX));

    /**
     * Durability is set on the properties separately from the armor material. Changing
     * FoxArmorMaterials does not change how long a piece lasts, so both must be kept in step by
     * hand.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_HELMET =
            ITEMS.register("netherite_paladin_helmet", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    /**
     * All four netherite paladin pieces share one texture file. The slot passed in (HELMET,
     * CHESTPLATE and so on) decides which part the armor model draws.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_CHESTPLATE =
            ITEMS.register("netherite_paladin_chestplate", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_LEGGINGS =
            ITEMS.register("netherite_paladin_leggings", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_BOOTS =
            ITEMS.register("netherite_paladin_boots", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    PALADIN_NETHERITE_TEX));

    /**
     * The multipliers 15, 7, 33 and 37 for iron, gold, diamond and netherite match the ones
     * vanilla armor uses. Each set therefore wears out at the same rate as the plain armor of its
     * tier.
     */
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_HELMET =
            ITEMS.register("iron_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    ARCHER_IRON_TEX));
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_CHESTPLATE =
            ITEMS.register("iron_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    ARCHER_IRON_TEX));
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_LEGGINGS =
            ITEMS.register("iron_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    ARCHER_IRON_TEX));
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_BOOTS =
            ITEMS.register("iron_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    ARCHER_IRON_TEX));

    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_HELMET =
            ITEMS.register("gold_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    ARCHER_GOLD_TEX));
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_CHESTPLATE =
            ITEMS.register("gold_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    ARCHER_GOLD_TEX));
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_LEGGINGS =
            ITEMS.register("gold_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    ARCHER_GOLD_TEX));
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_BOOTS =
            ITEMS.register("gold_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    ARCHER_GOLD_TEX));

    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_HELMET =
            ITEMS.register("diamond_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_CHESTPLATE =
            ITEMS.register("diamond_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_LEGGINGS =
            ITEMS.register("diamond_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_BOOTS =
            ITEMS.register("diamond_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    ARCHER_DIAMOND_TEX));

    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_HELMET =
            ITEMS.register("netherite_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_CHESTPLATE =
            ITEMS.register("netherite_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_LEGGINGS =
            ITEMS.register("netherite_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_BOOTS =
            ITEMS.register("netherite_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    ARCHER_NETHERITE_TEX));

    // ── DŁUELISTA — broń w linii ─────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_DUELIST_RAPIER = ITEMS.registerItem("iron_duelist_rapier",
            props -> new SwordItem(Tiers.IRON,
                    props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    public static final DeferredItem<SwordItem> IRON_DUELIST_REVOLVER = ITEMS.registerItem("iron_duelist_revolver",
            props -> new SwordItem(Tiers.IRON,
                    props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_DUELIST_RAPIER = ITEMS.registerItem("gold_duelist_rapier",
            props -> new SwordItem(Tiers.GOLD,
                    props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> GOLD_DUELIST_REVOLVER = ITEMS.registerItem("gold_duelist_revolver",
            props -> new SwordItem(Tiers.GOLD,
                    props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_DUELIST_RAPIER = ITEMS.registerItem("diamond_duelist_rapier",
            props -> new SwordItem(Tiers.DIAMOND,
                    props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> DIAMOND_DUELIST_REVOLVER = ITEMS.registerItem("diamond_duelist_revolver",
            props -> new SwordItem(Tiers.DIAMOND,
                    props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_DUELIST_RAPIER = ITEMS.registerItem("netherite_duelist_rapier",
            props -> new SwordItem(Tiers.NETHERITE,
                    props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    public static final DeferredItem<SwordItem> NETHERITE_DUELIST_REVOLVER = ITEMS.registerItem("netherite_duelist_revolver",
            props -> new SwordItem(Tiers.NETHERITE,
                    props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    /**
     * Duelist armor uses the same per-tier multipliers as the archer armor. If one set's
     * durability is tuned, the other does not follow.
     */
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_HELMET =
            ITEMS.register("iron_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    DUELIST_IRON_TEX));
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_CHESTPLATE =
            ITEMS.register("iron_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    DUELIST_IRON_TEX));
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_LEGGINGS =
            ITEMS.register("iron_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    DUELIST_IRON_TEX));
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_BOOTS =
            ITEMS.register("iron_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    DUELIST_IRON_TEX));

    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_HELMET =
            ITEMS.register("gold_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    DUELIST_GOLD_TEX));
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_CHESTPLATE =
            ITEMS.register("gold_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    DUELIST_GOLD_TEX));
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_LEGGINGS =
            ITEMS.register("gold_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    DUELIST_GOLD_TEX));
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_BOOTS =
            ITEMS.register("gold_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    DUELIST_GOLD_TEX));

    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_HELMET =
            ITEMS.register("diamond_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    /**
     * A multiplier of 33 gives the diamond chestplate 16*33 = 528 uses and the leggings 15*33 =
     * 495.
     */
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_CHESTPLATE =
            ITEMS.register("diamond_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_LEGGINGS =
            ITEMS.register("diamond_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_BOOTS =
            ITEMS.register("diamond_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    DUELIST_DIAMOND_TEX));

    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_HELMET =
            ITEMS.register("netherite_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_CHESTPLATE =
            ITEMS.register("netherite_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_LEGGINGS =
            ITEMS.register("netherite_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_BOOTS =
            ITEMS.register("netherite_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    DUELIST_NETHERITE_TEX));

    /**
     * The armor multiplier passed to getDurability is scaled by a per-slot base of 11, 16, 15 and
     * 13 for helmet, chestplate, leggings and boots. For iron at 15 that gives 165, 240, 225 and
     * 195 uses. Change the multiplier in all four pieces of a set together, or one piece will wear
     * out at a different rate from the rest.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_HELMET = ITEMS.register("iron_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(15)),
                    KNIGHT_IRON_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_CHESTPLATE = ITEMS.register("iron_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    KNIGHT_IRON_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_LEGGINGS = ITEMS.register("iron_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(15)),
                    KNIGHT_IRON_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_BOOTS = ITEMS.register("iron_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(15)),
                    KNIGHT_IRON_TEX));
    /**
     * Gold knight armor uses a multiplier of 7, giving 77, 112, 105 and 91 uses across helmet,
     * chestplate, leggings and boots.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_HELMET = ITEMS.register("gold_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_CHESTPLATE = ITEMS.register("gold_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_LEGGINGS = ITEMS.register("gold_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_BOOTS = ITEMS.register("gold_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(7)),
                    KNIGHT_GOLD_TEX));
    /**
     * Diamond knight armor uses a multiplier of 33, giving 363, 528, 495 and 429 uses for the four
     * slots.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_HELMET = ITEMS.register("diamond_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_CHESTPLATE = ITEMS.register("diamond_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_LEGGINGS = ITEMS.register("diamond_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_BOOTS = ITEMS.register("diamond_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));
    /**
     * Netherite knight armor uses a multiplier of 37, giving 407, 592, 555 and 481 uses.
     * Durability here is set on the item properties, separately from the KNIGHT_NETHERITE material
     * passed alongside it.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_HELMET = ITEMS.register("netherite_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_CHESTPLATE = ITEMS.register("netherite_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_LEGGINGS = ITEMS.register("netherite_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_BOOTS = ITEMS.register("netherite_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    // Рыцарские мечи, копья и алебарды через SwordItem
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_KNIGHT_SWORD = ITEMS.registerItem(
            "iron_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * The spear has exactly the same tier, damage bonus and speed as the sword, so the two differ
     * only by registry name. Give it its own values if it should play differently. The arithmetic
     * is the same as for the sword: iron's tier bonus of 2 plus 3 plus the base 1 gives 6 damage,
     * at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_KNIGHT_SPEAR = ITEMS.registerItem(
            "iron_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * The halberd also shares the sword's numbers exactly. registerItem passes a fresh Properties
     * into each lambda, so attributes set here do not leak into the other weapons.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_KNIGHT_HALBERD = ITEMS.registerItem(
            "iron_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * For gold the tier bonus is 0, so 1 + 3 + 0 gives 4 damage at 1.6 attacks per second. The
     * tier also sets durability and enchantability, so gold weapons break much sooner than iron
     * ones.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_KNIGHT_SWORD = ITEMS.registerItem(
            "gold_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_KNIGHT_SPEAR = ITEMS.registerItem(
            "gold_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_KNIGHT_HALBERD = ITEMS.registerItem(
            "gold_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * For diamond the tier bonus is 3, so 1 + 3 + 3 gives 7 damage at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_KNIGHT_SWORD = ITEMS.registerItem(
            "diamond_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_KNIGHT_SPEAR = ITEMS.registerItem(
            "diamond_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_KNIGHT_HALBERD = ITEMS.registerItem(
            "diamond_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * For netherite the tier bonus is 4, so 1 + 3 + 4 gives 8 damage at 1.6 attacks per second.
     * The tier passed to SwordItem and the tier passed to createAttributes must match, otherwise
     * durability and damage come from different tiers.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_KNIGHT_SWORD = ITEMS.registerItem(
            "netherite_knight_sword",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_KNIGHT_SPEAR = ITEMS.registerItem(
            "netherite_knight_spear",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite sword. Only the registry name differs.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_KNIGHT_HALBERD = ITEMS.registerItem(
            "netherite_knight_halberd",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    // Бардские инструменты через SwordItem
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_BARD_FLUTE = ITEMS.registerItem(
            "iron_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * The bard instruments are plain SwordItems with the same 3 / -2.4 attributes as the knight
     * weapons. For iron that means 6 damage at 1.6 attacks per second. Nothing in this class gives
     * them any behaviour beyond that of a sword.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_BARD_GUITAR = ITEMS.registerItem(
            "iron_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the iron flute. The registry path is spelled "lira", and renaming it would
     * change the item id used in saved worlds and in asset lookups.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> IRON_BARD_LIRA = ITEMS.registerItem(
            "iron_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.IRON,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.IRON, 3, -2.4f)
                    )
            )
    );

    /**
     * Gold instruments deal 4 damage at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_BARD_FLUTE = ITEMS.registerItem(
            "gold_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_BARD_GUITAR = ITEMS.registerItem(
            "gold_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the gold flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> GOLD_BARD_LIRA = ITEMS.registerItem(
            "gold_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.GOLD,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.GOLD, 3, -2.4f)
                    )
            )
    );

    /**
     * Diamond instruments deal 7 damage at 1.6 attacks per second.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_BARD_FLUTE = ITEMS.registerItem(
            "diamond_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_BARD_GUITAR = ITEMS.registerItem(
            "diamond_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the diamond flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> DIAMOND_BARD_LIRA = ITEMS.registerItem(
            "diamond_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.DIAMOND,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.DIAMOND, 3, -2.4f)
                    )
            )
    );

    /**
     * Netherite instruments deal 8 damage at 1.6 attacks per second. They exist even though no
     * netherite bard armor is registered in this class.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_BARD_FLUTE = ITEMS.registerItem(
            "netherite_bard_flute",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_BARD_GUITAR = ITEMS.registerItem(
            "netherite_bard_guitar",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );

    /**
     * Same stats as the netherite flute.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<net.minecraft.world.item.SwordItem> NETHERITE_BARD_LIRA = ITEMS.registerItem(
            "netherite_bard_lira",
            p -> new net.minecraft.world.item.SwordItem(
                    net.minecraft.world.item.Tiers.NETHERITE,
                    p.attributes(
                            net.minecraft.world.item.SwordItem.createAttributes(net.minecraft.world.item.Tiers.NETHERITE, 3, -2.4f)
                    )
            )
    );
    /**
     * Bard armor reuses the knight durability multipliers, 15 for iron, giving 165, 240, 225 and
     * 195 uses. It differs from knight armor only in its material, its class and its texture.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_HELMET = ITEMS.register("iron_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(15)),
                    BARD_IRON_TEX));
    /**
     * The slot type must match in both the constructor and the getDurability call. A mismatch
     * would give this piece another slot's durability.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_CHESTPLATE = ITEMS.register("iron_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    BARD_IRON_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_LEGGINGS = ITEMS.register("iron_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(15)),
                    BARD_IRON_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_BOOTS = ITEMS.register("iron_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(15)),
                    BARD_IRON_TEX));

    /**
     * Gold bard armor uses a multiplier of 7, giving 77, 112, 105 and 91 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_HELMET = ITEMS.register("gold_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(7)),
                    BARD_GOLD_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_CHESTPLATE = ITEMS.register("gold_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    BARD_GOLD_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_LEGGINGS = ITEMS.register("gold_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(7)),
                    BARD_GOLD_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_BOOTS = ITEMS.register("gold_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(7)),
                    BARD_GOLD_TEX));

    /**
     * Diamond bard armor uses a multiplier of 33, giving 363, 528, 495 and 429 uses. Bard armor is
     * registered here only for iron, gold and diamond.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_HELMET = ITEMS.register("diamond_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(33)),
                    BARD_DIAMOND_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_CHESTPLATE = ITEMS.register("diamond_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    BARD_DIAMOND_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_LEGGINGS = ITEMS.register("diamond_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(33)),
                    BARD_DIAMOND_TEX));
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_BOOTS = ITEMS.register("diamond_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(33)),
                    BARD_DIAMOND_TEX));

    /**
     * register, unlike registerItem, does not supply Properties, so each armor piece builds its
     * own. The supplier only runs during registration. That is why
     * FoxArmorMaterials.BARD_NETHERITE has to be registered and resolvable by then.
     */
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_HELMET = ITEMS.register(
            "netherite_bard_helmet",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_CHESTPLATE = ITEMS.register(
            "netherite_bard_chestplate",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_LEGGINGS = ITEMS.register(
            "netherite_bard_leggings",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_BOOTS = ITEMS.register(
            "netherite_bard_boots",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );

    /**
     * Tabs live in their own registry, so they need a second register with the same namespace. It
     * also has to be attached to the mod event bus, separately from ITEMS.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");

    /**
     * The tab id and the translation key below are independent strings. The key must exist in the
     * lang files, or the raw key is shown as the title.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TISSU_TAB =
            TABS.register("tissu_tab", () ->
                    CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.foxdeathmod.tissu"))
                            .icon(() -> NETHERITE_MAGE_HAT.get().getDefaultInstance())
                            .displayItems((params, output) -> {

                                // ======== CLERIC ========
                                output.accept(IRON_CLERIC_CENSER);
                                // Items are grouped by class, then by tier from iron to netherite,
                                // then by kind. New tiers or pieces should follow the same order
                                // to keep the layout consistent.
                                output.accept(IRON_CLERIC_MACE);
                                output.accept(IRON_CLERIC_STAFF);

                                output.accept(GOLD_CLERIC_CENSER);
                                output.accept(GOLD_CLERIC_MACE);
                                output.accept(GOLD_CLERIC_STAFF);

                                output.accept(DIAMOND_CLERIC_CENSER);
                                output.accept(DIAMOND_CLERIC_MACE);
                                output.accept(DIAMOND_CLERIC_STAFF);

                                output.accept(NETHERITE_CLERIC_CENSER);
                                output.accept(NETHERITE_CLERIC_MACE);
                                output.accept(NETHERITE_CLERIC_STAFF);

                                // Клерик — броня тоже сюда
                                output.accept(IRON_CLERIC_HELMET);
                                // Cleric armor is listed right after cleric weapons so each class
                                // stays contiguous in the tab.
                                output.accept(IRON_CLERIC_CHESTPLATE);
                                output.accept(IRON_CLERIC_LEGGINGS);
                                output.accept(IRON_CLERIC_BOOTS);

                                output.accept(GOLD_CLERIC_HELMET);
                                output.accept(GOLD_CLERIC_CHESTPLATE);
                                output.accept(GOLD_CLERIC_LEGGINGS);
                                output.accept(GOLD_CLERIC_BOOTS);

                                output.accept(DIAMOND_CLERIC_HELMET);
                                output.accept(DIAMOND_CLERIC_CHESTPLATE);
                                output.accept(DIAMOND_CLERIC_LEGGINGS);
                                output.accept(DIAMOND_CLERIC_BOOTS);

                                output.accept(NETHERITE_CLERIC_HELMET);
                                output.accept(NETHERITE_CLERIC_CHESTPLATE);
                                output.accept(NETHERITE_CLERIC_LEGGINGS);
                                output.accept(NETHERITE_CLERIC_BOOTS);

                                // ======== MAGE ========
                                output.accept(IRON_MAGE_LANTERN);
                                output.accept(IRON_MAGE_STAFF);
                                output.accept(IRON_MAGE_SCYTHE);

                                output.accept(GOLD_MAGE_LANTERN);
                                output.accept(GOLD_MAGE_STAFF);
                                output.accept(GOLD_MAGE_SCYTHE);

                                output.accept(DIAMOND_MAGE_LANTERN);
                                output.accept(DIAMOND_MAGE_STAFF);
                                output.accept(DIAMOND_MAGE_SCYTHE);

                                output.accept(NETHERITE_MAGE_LANTERN);
                                output.accept(NETHERITE_MAGE_STAFF);
                                output.accept(NETHERITE_MAGE_SCYTHE);

                                // --- Mage armor ---
                                // Iron Mage Silk
                                output.accept(IRON_MAGE_HAT);
                                output.accept(IRON_MAGE_CHESTPLATE);
                                output.accept(IRON_MAGE_LEGGINGS);
                                output.accept(IRON_MAGE_BOOTS);

                                // --- Gold Mage Silk ---
                                output.accept(GOLD_MAGE_HAT);
                                output.accept(GOLD_MAGE_CHESTPLATE);
                                output.accept(GOLD_MAGE_LEGGINGS);
                                output.accept(GOLD_MAGE_BOOTS);

                                // --- Diamond Mage Silk ---
                                output.accept(DIAMOND_MAGE_HAT);
                                output.accept(DIAMOND_MAGE_CHESTPLATE);
                                output.accept(DIAMOND_MAGE_LEGGINGS);
                                output.accept(DIAMOND_MAGE_BOOTS);

                                // --- Netherite Mage Silk ---
                                output.accept(NETHERITE_MAGE_HAT);
                                output.accept(NETHERITE_MAGE_CHESTPLATE);
                                output.accept(NETHERITE_MAGE_LEGGINGS);
                                output.accept(NETHERITE_MAGE_BOOTS);

                                // ======== BARD ========
                                output.accept(IRON_BARD_FLUTE);
                                output.accept(IRON_BARD_GUITAR);
                                output.accept(IRON_BARD_LIRA);

                                output.accept(GOLD_BARD_FLUTE);
                                output.accept(GOLD_BARD_GUITAR);
                                output.accept(GOLD_BARD_LIRA);

                                output.accept(DIAMOND_BARD_FLUTE);
                                output.accept(DIAMOND_BARD_GUITAR);
                                output.accept(DIAMOND_BARD_LIRA);

                                output.accept(NETHERITE_BARD_FLUTE);
                                output.accept(NETHERITE_BARD_GUITAR);
                                output.accept(NETHERITE_BARD_LIRA);

                                // Броня барда — тоже сюда
                                output.accept(IRON_BARD_HELMET);
                                output.accept(IRON_BARD_CHESTPLATE);
                                output.accept(IRON_BARD_LEGGINGS);
                                output.accept(IRON_BARD_BOOTS);

                                output.accept(GOLD_BARD_HELMET);
                                output.accept(GOLD_BARD_CHESTPLATE);
                                output.accept(GOLD_BARD_LEGGINGS);
                                output.accept(GOLD_BARD_BOOTS);

                                output.accept(DIAMOND_BARD_HELMET);
                                output.accept(DIAMOND_BARD_CHESTPLATE);
                                output.accept(DIAMOND_BARD_LEGGINGS);
                                output.accept(DIAMOND_BARD_BOOTS);

                                // These four are the bard armor pieces registered above. They
                                // appear last, which keeps the netherite set at the end of the
                                // bard block like every other tier.
                                output.accept(NETHERITE_BARD_HELMET);
                                output.accept(NETHERITE_BARD_CHESTPLATE);
                                output.accept(NETHERITE_BARD_LEGGINGS);
                                output.accept(NETHERITE_BARD_BOOTS);
                            })
                            .build()
            );
    // <<< конец Tissu таба >>>
    // ======================= PLAQUE TAB (Warrior / Paladin / Knight / Berserk) =======================
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> PLAQUE_TAB =
            TABS.register("plaque_tab", () ->
                    CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.foxdeathmod.plaque"))
                            .icon(() -> NETHERITE_PALADIN_GREATSWORD.get().getDefaultInstance())
                            .displayItems((params, output) -> {

                                // === Berserk Weapons ===
                                output.accept(IRON_BERSERK_BATTLE_AXE);
                                output.accept(IRON_BERSERK_BATTLE_HAMMER);
                                output.accept(IRON_BERSERK_CLAWS);

                                output.accept(GOLD_BERSERK_BATTLE_AXE);
                                output.accept(GOLD_BERSERK_BATTLE_HAMMER);
                                output.accept(GOLD_BERSERK_CLAWS);

                                output.accept(DIAMOND_BERSERK_BATTLE_AXE);
                                output.accept(DIAMOND_BERSERK_BATTLE_HAMMER);
                                output.accept(DIAMOND_BERSERK_CLAWS);

                                output.accept(NETHERITE_BERSERK_BATTLE_AXE);
                                output.accept(NETHERITE_BERSERK_BATTLE_HAMMER);
                                output.accept(NETHERITE_BERSERK_CLAWS);

                                // === Warrior Armor ===
                                output.accept(IRON_WARRIOR_HELMET);
                                output.accept(IRON_WARRIOR_CHESTPLATE);
                                output.accept(IRON_WARRIOR_LEGGINGS);
                                output.accept(IRON_WARRIOR_BOOTS);

                                output.accept(GOLD_WARRIOR_HELMET);
                                output.accept(GOLD_WARRIOR_CHESTPLATE);
                                output.accept(GOLD_WARRIOR_LEGGINGS);
                                output.accept(GOLD_WARRIOR_BOOTS);

                                output.accept(DIAMOND_WARRIOR_HELMET);
                                output.accept(DIAMOND_WARRIOR_CHESTPLATE);
                                output.accept(DIAMOND_WARRIOR_LEGGINGS);
                                output.accept(DIAMOND_WARRIOR_BOOTS);

                                output.accept(NETHERITE_WARRIOR_HELMET);
                                output.accept(NETHERITE_WARRIOR_CHESTPLATE);
                                output.accept(NETHERITE_WARRIOR_LEGGINGS);
                                output.accept(NETHERITE_WARRIOR_BOOTS);

                                // === Paladin Weapons ===
                                output.accept(IRON_PALADIN_GREATSWORD);
                                output.accept(IRON_PALADIN_MACE);
                                // Shields go through output.accept just like weapons. The tab does
                                // not care about item type, only the order of the calls.
                                output.accept(IRON_PALADIN_SHIELD);

                                output.accept(GOLD_PALADIN_GREATSWORD);
                                output.accept(GOLD_PALADIN_MACE);
                                output.accept(GOLD_PALADIN_SHIELD);

                                output.accept(DIAMOND_PALADIN_GREATSWORD);
                                output.accept(DIAMOND_PALADIN_MACE);
                                output.accept(DIAMOND_PALADIN_SHIELD);

                                output.accept(NETHERITE_PALADIN_GREATSWORD);
                                output.accept(NETHERITE_PALADIN_MACE);
                                output.accept(NETHERITE_PALADIN_SHIELD);

                                // === Paladin Armor ===
                                output.accept(IRON_PALADIN_HELMET);
                                output.accept(IRON_PALADIN_CHESTPLATE);
                                output.accept(IRON_PALADIN_LEGGINGS);
                                output.accept(IRON_PALADIN_BOOTS);

                                output.accept(GOLD_PALADIN_HELMET);
                                output.accept(GOLD_PALADIN_CHESTPLATE);
                                output.accept(GOLD_PALADIN_LEGGINGS);
                                output.accept(GOLD_PALADIN_BOOTS);

                                output.accept(DIAMOND_PALADIN_HELMET);
                                output.accept(DIAMOND_PALADIN_CHESTPLATE);
                                output.accept(DIAMOND_PALADIN_LEGGINGS);
                                output.accept(DIAMOND_PALADIN_BOOTS);

                                output.accept(NETHERITE_PALADIN_HELMET);
                                output.accept(NETHERITE_PALADIN_CHESTPLATE);
                                output.accept(NETHERITE_PALADIN_LEGGINGS);
                                output.accept(NETHERITE_PALADIN_BOOTS);

                                // === Knight Weapons ===
                                output.accept(IRON_KNIGHT_SWORD);
                                output.accept(IRON_KNIGHT_SPEAR);
                                output.accept(IRON_KNIGHT_HALBERD);

                                output.accept(GOLD_KNIGHT_SWORD);
                                output.accept(GOLD_KNIGHT_SPEAR);
                                output.accept(GOLD_KNIGHT_HALBERD);

                                output.accept(DIAMOND_KNIGHT_SWORD);
                                output.accept(DIAMOND_KNIGHT_SPEAR);
                                output.accept(DIAMOND_KNIGHT_HALBERD);

                                output.accept(NETHERITE_KNIGHT_SWORD);
                                output.accept(NETHERITE_KNIGHT_SPEAR);
                                output.accept(NETHERITE_KNIGHT_HALBERD);

                                // === Knight Armor ===
                                output.accept(IRON_KNIGHT_HELMET);
                                output.accept(IRON_KNIGHT_CHESTPLATE);
                                output.accept(IRON_KNIGHT_LEGGINGS);
                                output.accept(IRON_KNIGHT_BOOTS);

                                output.accept(GOLD_KNIGHT_HELMET);
                                output.accept(GOLD_KNIGHT_CHESTPLATE);
                                output.accept(GOLD_KNIGHT_LEGGINGS);
                                output.accept(GOLD_KNIGHT_BOOTS);

                                output.accept(DIAMOND_KNIGHT_HELMET);
                                output.accept(DIAMOND_KNIGHT_CHESTPLATE);
                                output.accept(DIAMOND_KNIGHT_LEGGINGS);
                                output.accept(DIAMOND_KNIGHT_BOOTS);

                                output.accept(NETHERITE_KNIGHT_HELMET);
                                output.accept(NETHERITE_KNIGHT_CHESTPLATE);
                                output.accept(NETHERITE_KNIGHT_LEGGINGS);
                                output.accept(NETHERITE_KNIGHT_BOOTS);
                            })
                            .build()
            );

    /**
     * The icon is a supplier, so the dagger's get() is only called when the tab is drawn, after
     * registration has finished. Calling it while the tab is being built would run before the item
     * exists.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CUIR_TAB =
            TABS.register("cuir_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.cuir"))
                    .icon(() -> NETHERITE_ASSASSIN_DAGGER.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Weapons
                        output.accept(IRON_ASSASSIN_DAGGER);
                        // Entries appear in the tab in exactly the order they are accepted here.
                        // Each family is listed tier by tier: iron, gold, diamond, netherite.
                        output.accept(IRON_ASSASSIN_SHURIKEN);
                        output.accept(IRON_ASSASSIN_SICKLE);
                        output.accept(GOLD_ASSASSIN_DAGGER);
                        output.accept(GOLD_ASSASSIN_SHURIKEN);
                        output.accept(GOLD_ASSASSIN_SICKLE);
                        output.accept(DIAMOND_ASSASSIN_DAGGER);
                        output.accept(DIAMOND_ASSASSIN_SHURIKEN);
                        output.accept(DIAMOND_ASSASSIN_SICKLE);
                        output.accept(NETHERITE_ASSASSIN_DAGGER);
                        output.accept(NETHERITE_ASSASSIN_SHURIKEN);
                        output.accept(NETHERITE_ASSASSIN_SICKLE);
                        // Assassin armor
                        output.accept(IRON_ASSASSIN_HOOD);
                        output.accept(IRON_ASSASSIN_CHESTPLATE);
                        output.accept(IRON_ASSASSIN_LEGGINGS);
                        output.accept(IRON_ASSASSIN_BOOTS);
                        output.accept(GOLD_ASSASSIN_HOOD);
                        output.accept(GOLD_ASSASSIN_CHESTPLATE);
                        output.accept(GOLD_ASSASSIN_LEGGINGS);
                        output.accept(GOLD_ASSASSIN_BOOTS);
                        output.accept(DIAMOND_ASSASSIN_HOOD);
                        output.accept(DIAMOND_ASSASSIN_CHESTPLATE);
                        output.accept(DIAMOND_ASSASSIN_LEGGINGS);
                        output.accept(DIAMOND_ASSASSIN_BOOTS);
                        output.accept(NETHERITE_ASSASSIN_HOOD);
                        output.accept(NETHERITE_ASSASSIN_CHESTPLATE);
                        output.accept(NETHERITE_ASSASSIN_LEGGINGS);
                        output.accept(NETHERITE_ASSASSIN_BOOTS);
                        // Archer armor
                        output.accept(IRON_ARCHER_HELMET);
                        output.accept(IRON_ARCHER_CHESTPLATE);
                        output.accept(IRON_ARCHER_LEGGINGS);
                        output.accept(IRON_ARCHER_BOOTS);
                        output.accept(GOLD_ARCHER_HELMET);
                        output.accept(GOLD_ARCHER_CHESTPLATE);
                        output.accept(GOLD_ARCHER_LEGGINGS);
                        output.accept(GOLD_ARCHER_BOOTS);
                        output.accept(DIAMOND_ARCHER_HELMET);
                        output.accept(DIAMOND_ARCHER_CHESTPLATE);
                        output.accept(DIAMOND_ARCHER_LEGGINGS);
                        output.accept(DIAMOND_ARCHER_BOOTS);
                        output.accept(NETHERITE_ARCHER_HELMET);
                        output.accept(NETHERITE_ARCHER_CHESTPLATE);
                        output.accept(NETHERITE_ARCHER_LEGGINGS);
                        output.accept(NETHERITE_ARCHER_BOOTS);
                        // Duelist weapons
                        output.accept(IRON_DUELIST_RAPIER);
                        output.accept(IRON_DUELIST_REVOLVER);
                        output.accept(GOLD_DUELIST_RAPIER);
                        output.accept(GOLD_DUELIST_REVOLVER);
                        output.accept(DIAMOND_DUELIST_RAPIER);
                        output.accept(DIAMOND_DUELIST_REVOLVER);
                        output.accept(NETHERITE_DUELIST_RAPIER);
                        output.accept(NETHERITE_DUELIST_REVOLVER);
                        // Duelist armor
                        output.accept(IRON_DUELIST_HELMET);
                        output.accept(IRON_DUELIST_CHESTPLATE);
                        output.accept(IRON_DUELIST_LEGGINGS);
                        output.accept(IRON_DUELIST_BOOTS);
                        output.accept(GOLD_DUELIST_HELMET);
                        output.accept(GOLD_DUELIST_CHESTPLATE);
                        output.accept(GOLD_DUELIST_LEGGINGS);
                        output.accept(GOLD_DUELIST_BOOTS);
                        output.accept(DIAMOND_DUELIST_HELMET);
                        output.accept(DIAMOND_DUELIST_CHESTPLATE);
                        output.accept(DIAMOND_DUELIST_LEGGINGS);
                        output.accept(DIAMOND_DUELIST_BOOTS);
                        output.accept(NETHERITE_DUELIST_HELMET);
                        output.accept(NETHERITE_DUELIST_CHESTPLATE);
                        output.accept(NETHERITE_DUELIST_LEGGINGS);
                        output.accept(NETHERITE_DUELIST_BOOTS);
                    })
                    .build());

    // Noms des frames des VFX.
    private static final String[] VFX_FRAME_NAMES = buildVfxFrameNames();

    /**
     * Builds the flat list of frame names once, at class initialisation. Frames are grouped by
     * effect in call order, so reordering the calls changes every later index; the total here is 6
     * + 8 + 9 + 8 = 31 names.
     */
    private static String[] buildVfxFrameNames() {
        List<String> names = new ArrayList<>();
        addFrames(names, "divine_immolation", 6);
        addFrames(names, "divine_impact", 8);
        addFrames(names, "luminous_wave", 9);
        addFrames(names, "tear_impact", 8);
        return names.toArray(new String[0]);
    }

    /**
     * Appends prefix_1 through prefix_count, numbered from 1 and not 0, so "luminous_wave" with 9
     * gives luminous_wave_1 … luminous_wave_9. A count of zero or less adds nothing.
     */
    private static void addFrames(List<String> names, String prefix, int count) {
        for (int i = 1; i <= count; i++) {
            names.add(prefix + "_" + i);
        }
    }

    // Log node placers
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_SMALL =
            ITEMS.register("log_node_placer_small",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Each placer differs only by the LogNodeEntity.Size it carries. The registry name and the
     * size must be kept in step.
     */
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_MEDIUM =
            ITEMS.register("log_node_placer_medium",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_LARGE =
            ITEMS.register("log_node_placer_large",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.LARGE, new Item.Properties()));

    // Tomato cultivation — graines + fruit.
    public static final DeferredItem<CropSeedsItem> TOMATO_SEEDS =
            ITEMS.register("tomato_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.TOMATO));
    /**
     * Plain food with no effects. Nutrition 3 with a saturation modifier of 0.5 gives 3 × 0.5 × 2
     * = 3 saturation points.
     */
    public static final DeferredItem<Item> TOMATO =
            ITEMS.register("tomato", () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.5f).build())));
    public static final DeferredItem<Item> GOLDEN_TOMATO =
            ITEMS.register("golden_tomato", () -> new Item(new Item.Properties().rarity(Rarity.EPIC)
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(1.0f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 120, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0), 1.0f)
                            .build())));

    // Items des blocs posables.
    public static final DeferredItem<BlockItem> FUSION_ALTAR =
            ITEMS.register("fusion_altar", () -> new BlockItem(FoxBlocks.FUSION_ALTAR.get(), new Item.Properties()));
    /**
     * The block is fetched inside the supplier, so the block has to be registered before this item
     * is created.
     */
    public static final DeferredItem<BlockItem> COOKING_TABLE =
            ITEMS.register("cooking_table", () -> new BlockItem(FoxBlocks.COOKING_TABLE.get(), new Item.Properties()));

    // Plats cuisinés.
    public static final DeferredItem<Item> TOMATO_SOUP = ITEMS.register("tomato_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 160, 0), 1.0f).build()),
                    "Régénération pendant 8 s", true));
    /**
     * The text argument is the only description given for the dish. If the food values change,
     * keep it in step by hand.
     */
    public static final DeferredItem<Item> BRUSCHETTA = ITEMS.register("bruschetta",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f).build()),
                    "Très nourrissante", false));
    /**
     * 1200 ticks = 60 s of Strength I, which matches the "1 min" in the text.
     */
    public static final DeferredItem<Item> STUFFED_TOMATO = ITEMS.register("stuffed_tomato",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 0), 1.0f).build()),
                    "Force pendant 1 min", false));
    /**
     * Amplifier 1 on both effects means level II. Regeneration runs 200 ticks = 10 s and
     * Absorption runs 2400 ticks = 2 min, both matching the text. The stack size is capped at 16,
     * like the other soups.
     */
    public static final DeferredItem<Item> GOLDEN_SOUP = ITEMS.register("golden_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(1.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1), 1.0f).build()),
                    "Régénération II 10 s + bouclier 2 min", true));

    // Cultures supplémentaires.
    public static final DeferredItem<CropSeedsItem> CARROT_SEEDS =
            ITEMS.register("carrot_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CARROT));
    /**
     * Each seed item is tied to its crop through a CropKind constant. Two seed items given the
     * same constant would plant the same crop.
     */
    public static final DeferredItem<CropSeedsItem> ANCIENT_WHEAT_SEEDS =
            ITEMS.register("ancient_wheat_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.ANCIENT_WHEAT));
    public static final DeferredItem<CropSeedsItem> CHILI_SEEDS =
            ITEMS.register("chili_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CHILI));
    public static final DeferredItem<CropSeedsItem> MOONBERRY_SEEDS =
            ITEMS.register("moonberry_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.MOONBERRY));
    public static final DeferredItem<CropSeedsItem> CORN_SEEDS =
            ITEMS.register("corn_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CORN));

    public static final DeferredItem<Item> CARROT = ITEMS.register("carrot",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6f).build())));
    /**
     * No food properties are set, so this item cannot be eaten.
     */
    public static final DeferredItem<Item> ANCIENT_WHEAT =
            ITEMS.register("ancient_wheat", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> CHILI = ITEMS.register("chili",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.2f).build())));
    /**
     * alwaysEdible lets it be eaten when the hunger bar is full. Night Vision lasts 400 ticks = 20
     * s.
     */
    public static final DeferredItem<Item> MOONBERRY = ITEMS.register("moonberry",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0), 1.0f).build())));
    public static final DeferredItem<Item> CORN = ITEMS.register("corn",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.4f).build())));

    /**
     * 300 ticks = 15 s of Regeneration I, which matches the text.
     */
    public static final DeferredItem<Item> FARMER_STEW = ITEMS.register("farmer_stew",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 300, 0), 1.0f).build()),
                    "Régénération pendant 15 s", true));
    public static final DeferredItem<Item> CARROT_SOUP = ITEMS.register("carrot_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f)
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 0), 1.0f).build()),
                    "Rapidité pendant 1 min", true));
    public static final DeferredItem<Item> ANCIENT_BREAD = ITEMS.register("ancient_bread",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(1.2f).build()),
                    "Rassasie longtemps", false));
    /**
     * Strength for 2400 ticks = 2 min and Fire Resistance for 1200 ticks = 1 min, both at level I,
     * as the text says.
     */
    public static final DeferredItem<Item> CHILI_STEW = ITEMS.register("chili_stew",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 2400, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0), 1.0f).build()),
                    "Force 2 min + résistance au feu 1 min", true));
    public static final DeferredItem<Item> MOONBERRY_TART = ITEMS.register("moonberry_tart",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.8f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Vision nocturne 3 min + régénération", false));
    public static final DeferredItem<Item> GRILLED_CORN = ITEMS.register("grilled_corn",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6f).build()),
                    "Simple et efficace", false));
 
    // ── Onglets créatifs ──────────────────────────────────────────────────────
 
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> AGRICULTURE_TAB =
            TABS.register("agriculture_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.agriculture"))
                    .icon(() -> TOMATO.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Graines de chaque type, niveaux 1 à 5
                        for (CropKind kind : CropKind.values()) {
                            // Five seed stacks per crop kind, levels 1 to 5 inclusive, each with
                            // count 1; adding a level means raising this bound.
                            for (int lvl = 1; lvl <= 5; lvl++)
                                output.accept(FarmingData.seeds(kind, lvl, 1));
                        }
                        // Récoltes brutes
                        output.accept(TOMATO);
                        // The golden tomato is built as a stack from farming data rather than held
                        // as a registered field, so it is created fresh on each tab rebuild.
                        output.accept(FarmingData.goldenTomato(1));
                        output.accept(CARROT);
                        output.accept(ANCIENT_WHEAT);
                        output.accept(CHILI);
                        output.accept(MOONBERRY);
                        output.accept(CORN);
                        // Blocs
                        output.accept(FUSION_ALTAR);
                        // Blocks appear through their block items; the block itself must already
                        // be registered when this item supplier runs, because it calls get() on
                        // it.
                        output.accept(COOKING_TABLE);
                        // Plats
                        output.accept(TOMATO_SOUP);
                        output.accept(BRUSCHETTA);
                        output.accept(STUFFED_TOMATO);
                        output.accept(GOLDEN_SOUP);
                        output.accept(FARMER_STEW);
                        output.accept(CARROT_SOUP);
                        output.accept(ANCIENT_BREAD);
                        output.accept(CHILI_STEW);
                        output.accept(MOONBERRY_TART);
                        output.accept(GRILLED_CORN);
                    })
                    .build());
    
    /**
     * The tab id and its translation key differ only in the prefix; renaming one without the other
     * leaves the tab title untranslated.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BUCHERONNAGE_TAB = TABS.register("bucheronnage_tab",
        () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.foxdeathmod.bucheronnage"))
            .icon(() -> LOG_PLACER_MEDIUM.get().getDefaultInstance())
            .displayItems((params, output) -> {
            // Placers are listed small to large so the tab reads in size order; the medium one
            // also serves as the tab icon.
            output.accept(LOG_PLACER_SMALL);
            output.accept(LOG_PLACER_MEDIUM);
            output.accept(LOG_PLACER_LARGE); })
        .build());

    // ── Spawners de minerai ───────────────────────────────────────────────────

    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_SMALL  = ITEMS.register("iron_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.SMALL,  new Item.Properties()));
    /**
     * The iron placers come in three sizes, while the other surface ores start with a medium one
     * and get small and large variants further down.
     */
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_MEDIUM = ITEMS.register("iron_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_LARGE  = ITEMS.register("iron_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.LARGE,  new Item.Properties()));
    /**
     * The class name says iron, but the ore type argument picks the actual ore, so one placer
     * class serves every ore.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER = ITEMS.register("gold_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Medium is the default size for each non-iron ore; its registry name has no size suffix,
     * unlike the small and large variants.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER = ITEMS.register("copper_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER = ITEMS.register("coal_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER = ITEMS.register("redstone_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER = ITEMS.register("lapis_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER = ITEMS.register("diamond_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER = ITEMS.register("emerald_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));

    // Tailles supplémentaires pour les autres types de minerai
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_SMALL = ITEMS.register("gold_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * The small and large variants for the other ores keep the "_small" and "_large" suffix
     * pattern used by the iron ones.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_LARGE = ITEMS.register("gold_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER_SMALL = ITEMS.register("copper_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER_LARGE = ITEMS.register("copper_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER_SMALL = ITEMS.register("coal_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER_LARGE = ITEMS.register("coal_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER_SMALL = ITEMS.register("redstone_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER_LARGE = ITEMS.register("redstone_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER_SMALL = ITEMS.register("lapis_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER_LARGE = ITEMS.register("lapis_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER_SMALL = ITEMS.register("diamond_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER_LARGE = ITEMS.register("diamond_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER_SMALL = ITEMS.register("emerald_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER_LARGE = ITEMS.register("emerald_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Deepslate variants name every size explicitly, including medium, unlike the surface ores.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_iron_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * The registry name is split onto its own line only for width; it must still match the model
     * and language entries.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_iron_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_iron_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_gold_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_gold_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_gold_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_copper_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_copper_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_copper_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_coal_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_coal_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_coal_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_redstone_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_redstone_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_redstone_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    /**
     * Deepslate lapis has a small variant here, registered like the other deepslate placers.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_lapis_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_LAPIS, IronOreNodeEntity.Size.SMALL, new Item.Properties()));

    /**
     * Deepslate variants use their own OreType value rather than a flag. Each ore and size pair is
     * a separate item.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_lapis_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_LAPIS,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_lapis_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_LAPIS,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_SMALL =
            ITEMS.register("deepslate_diamond_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_diamond_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_diamond_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_SMALL =
            ITEMS.register("deepslate_emerald_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_emerald_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_emerald_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    /**
     * The icon supplier is lazy because the item exists only after registration. Calling get()
     * eagerly here would fail.
     */
    public static final DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> MINAGE_TAB =
            TABS.register("minage_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.foxdeathmod.minage"))
                    .icon(() -> IRON_ORE_PLACER_MEDIUM.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // ── Minerais de base ─────────────────────────────────────────────────
                        output.accept(IRON_ORE_PLACER_SMALL);
                        // The order of accept calls is the display order in the tab. Base ores
                        // come first, then the extra sizes, then the deepslate ones.
                        output.accept(IRON_ORE_PLACER_MEDIUM);
                        output.accept(IRON_ORE_PLACER_LARGE);
                        output.accept(COAL_ORE_PLACER);
                        output.accept(COPPER_ORE_PLACER);
                        output.accept(GOLD_ORE_PLACER);
                        output.accept(REDSTONE_ORE_PLACER);
                        output.accept(LAPIS_ORE_PLACER);
                        output.accept(DIAMOND_ORE_PLACER);
                        output.accept(EMERALD_ORE_PLACER);

                        // ── OR ───────────────────────────────────────────────────────────────
                        output.accept(GOLD_ORE_PLACER_SMALL);
                        // Each DeferredItem given to accept must be a registered item. Accepting
                        // the same item twice in one tab is rejected when the tab contents are
                        // built.
                        output.accept(GOLD_ORE_PLACER_LARGE);

                        // ── CUIVRE ───────────────────────────────────────────────────────────
                        output.accept(COPPER_ORE_PLACER_SMALL);
                        output.accept(COPPER_ORE_PLACER_LARGE);

                        // ── CHARBON ──────────────────────────────────────────────────────────
                        output.accept(COAL_ORE_PLACER_SMALL);
                        output.accept(COAL_ORE_PLACER_LARGE);

                        // ── REDSTONE ─────────────────────────────────────────────────────────
                        output.accept(REDSTONE_ORE_PLACER_SMALL);
                        output.accept(REDSTONE_ORE_PLACER_LARGE);

                        // ── LAPIS ────────────────────────────────────────────────────────────
                        output.accept(LAPIS_ORE_PLACER_SMALL);
                        output.accept(LAPIS_ORE_PLACER_LARGE);

                        // ── DIAMANT ──────────────────────────────────────────────────────────
                        output.accept(DIAMOND_ORE_PLACER_SMALL);
                        output.accept(DIAMOND_ORE_PLACER_LARGE);

                        // ── ÉMERAUDE ─────────────────────────────────────────────────────────
                        output.accept(EMERALD_ORE_PLACER_SMALL);
                        output.accept(EMERALD_ORE_PLACER_LARGE);


                        // ── FER ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_SMALL);
                        // The deepslate group lists small, medium and large for every ore, unlike
                        // the base group above, where medium appears only once at the top.
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_LARGE);

                        // ── OR ───────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_LARGE);

                        // ── CUIVRE ───────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_LARGE);

                        // ── CHARBON ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_LARGE);

                        // ── REDSTONE ─────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_LARGE);

                        // ── LAPIS ────────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_LARGE);

                        // ── DIAMANT ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_LARGE);

                        // ── ÉMERAUDE ─────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_SMALL);
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_MEDIUM);
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_LARGE);
                    })
                    .build());

    // =========================================================================
    // ANIMAUX
    // =========================================================================

    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> DEER_SPAWN_EGG =
            ITEMS.register("deer_spawn_egg", () -> new net.minecraft.world.item.SpawnEggItem(
                    com.dornetor.mod.FoxEntities.DEER.get(),
                    // Biche : brun chaud + panse claire
                    0x6B4423, 0xD9C9A3,
                    new net.minecraft.world.item.Item.Properties()));

    /**
     * The two ints are the egg's base and spot colours as 0xRRGGBB. For example, 0x8C6B4F is red
     * 0x8C, green 0x6B and blue 0x4F. Only the low 24 bits count.
     */
    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> BABY_DEER_SPAWN_EGG =
            ITEMS.register("baby_deer_spawn_egg", () -> new net.minecraft.world.item.SpawnEggItem(
                    com.dornetor.mod.FoxEntities.BABY_DEER.get(),
                    // Faon plus clair : brun laiteux + duvet crème
                    0x8C6B4F, 0xEFE0C4,
                    new net.minecraft.world.item.Item.Properties()));

    // =========================================================================
    // CREATIVE TAB ANIMAUX
    // =========================================================================

    public static final DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> ANIMAUX_TAB =
            TABS.register("animaux_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.foxdeathmod.animaux"))
                    .icon(() -> DEER_SPAWN_EGG.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Only these two eggs are in this tab. A new animal egg must be added here
                        // by hand, or it will not appear in any creative tab.
                        output.accept(DEER_SPAWN_EGG);
                        output.accept(BABY_DEER_SPAWN_EGG);
                    })
                    .build());

    // =========================================================================
    // Items
    // =========================================================================

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_GRUNT_SPAWN_EGG =
            ITEMS.register("skeleton_grunt_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_GRUNT,
                            0xC6C6C6, 0x4A4A4A,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * The hostile mob eggs use CustomMobSpawnEggItem, keyed by CustomMobType instead of an entity
     * holder. Each type should have exactly one egg.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_ARCHER_SPAWN_EGG =
            ITEMS.register("skeleton_archer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_ARCHER,
                            0x8B7355, 0x3E2C1C,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_BANDIT_SPAWN_EGG =
            ITEMS.register("skeleton_bandit_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_BANDIT,
                            0x5C3A21, 0x8B0000,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_MAGE_SPAWN_EGG =
            ITEMS.register("skeleton_mage_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_MAGE,
                            0x2E1A47, 0x9B59B6,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_SHIELD_BEARER_SPAWN_EGG =
            ITEMS.register("skeleton_shield_bearer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_SHIELD_BEARER,
                            0x7A7A7A, 0xC0C0C0,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_WARRIOR_SPAWN_EGG =
            ITEMS.register("skeleton_warrior_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_WARRIOR,
                            0x6B2E0A, 0xD2691E,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> NECROMANCER_SPAWN_EGG =
            ITEMS.register("necromancer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.NECROMANCER,
                            0x1A1A1A, 0x2ECC71,
                            new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SHROOMLING_SPAWN_EGG =
            ITEMS.register("shroomling_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SHROOMLING,
                            0x6B4423, 0x8FBC5A,
                            new net.minecraft.world.item.Item.Properties()));

    // =========================================================================
    // Creative Tab
    // =========================================================================

    public static final net.neoforged.neoforge.registries.DeferredHolder<
            net.minecraft.world.item.CreativeModeTab,
            net.minecraft.world.item.CreativeModeTab> MOBS_HOSTILES_TAB =
            TABS.register("mobs_hostiles_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.foxdeathmod.mobs_hostiles"))
                    .icon(() -> SKELETON_GRUNT_SPAWN_EGG.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // This is the tab order of the hostile eggs. It matches their registration
                        // order, but only this list decides the display order.
                        output.accept(SKELETON_GRUNT_SPAWN_EGG);
                        output.accept(SKELETON_ARCHER_SPAWN_EGG);
                        output.accept(SKELETON_BANDIT_SPAWN_EGG);
                        output.accept(SKELETON_MAGE_SPAWN_EGG);
                        output.accept(SKELETON_SHIELD_BEARER_SPAWN_EGG);
                        output.accept(SKELETON_WARRIOR_SPAWN_EGG);
                        output.accept(NECROMANCER_SPAWN_EGG);
                        output.accept(SHROOMLING_SPAWN_EGG);
                    })
                    .build());
    // ── SAC ────────────────────────────────────────────────────────────────
    public static final DeferredItem<BagItem> SAC_EN_TOILE = ITEMS.register("sac_en_toile",
            () -> new BagItem(8, new Item.Properties().stacksTo(1)));

    /**
     * Bags are limited to a stack size of 1, so each bag takes a whole slot.
     */
    public static final DeferredItem<BagItem> GRAND_SAC = ITEMS.register("grand_sac",
            () -> new BagItem(16, new Item.Properties().stacksTo(1)));

    /**
     * The large bag serves as this tab's icon, through a lazy supplier for the same reason as the
     * other tabs.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SACS_TAB = TABS.register("sacs_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.sacs"))
                    .icon(() -> GRAND_SAC.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        output.accept(SAC_EN_TOILE);
                        output.accept(GRAND_SAC);
                    }).build());

    // ── Frames VFX : un item simple par nom de frame ───────────────────────
    public static final Map<String, DeferredItem<Item>> VFX_FRAMES = registerVfxFrames();

    /**
     * Registers one plain item per frame name and maps the name to its holder. If the name array
     * is empty, the map is empty and nothing is registered. A HashMap keeps no order, so iterating
     * this map does not follow the frame order. Duplicate names are rejected by the register when
     * they are added.
     */
    private static Map<String, DeferredItem<Item>> registerVfxFrames() {
        Map<String, DeferredItem<Item>> map = new HashMap<>();
        for (String name : VFX_FRAME_NAMES)
            map.put(name, ITEMS.registerSimpleItem(name));
        return map;
    }

    /**
     * This must be called once from the mod constructor with the mod event bus. Both registers are
     * attached here, and an entry left unattached never enters the game. Touching this method
     * loads the class, so every static entry above is already queued before ITEMS and TABS
     * subscribe.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
        TABS.register(bus);
    }
}
