/*
 * Declares every item and creative-mode tab in the foxdeathmod namespace through two NeoForge
 * deferred registers, ITEMS and TABS. Static fields are initialized in textual order when the
 * class is first loaded, normally by register(bus). Each field adds an entry whose supplier builds
 * the item only when the item registry event fires; the DeferredItem it keeps resolves to that
 * item afterwards. Helper methods build whole families from loops over tiers and enums (potion
 * kinds, pouch jobs, Cubik styles, block lists) and return lists or maps for lookup and for
 * filling tabs. Tabs list items with output.accept, and items declared after a tab reach it
 * through the private *Extras methods.
 */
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
import com.dornetor.mod.arcanes.ArcanesStaffItem;
import com.dornetor.mod.cubees.CubeeScrollItem;
import com.dornetor.mod.cubees.CubeeStoneItem;
import com.dornetor.mod.cubees.CubikKeyItem;
import com.dornetor.mod.drakonin.DrakoninStaffItem;
import com.dornetor.mod.drakonin.DrakoninType;
import com.dornetor.mod.dungeon.atelier.DungeonWandItem;
import com.dornetor.mod.engineer.EngineerItems;
import com.dornetor.mod.entity.CubikEntity;
import com.dornetor.mod.entity.HabitatEntity;
import com.dornetor.mod.farming.RecipeScrollItem;
import com.dornetor.mod.habitat.HabitatLicenceItem;
import com.dornetor.mod.item.EvolutiveTools;
import com.dornetor.mod.item.GrimoireItem;
import com.dornetor.mod.item.PouchItem;
import com.dornetor.mod.item.RecallStoneItem;
import com.dornetor.mod.item.RepairKitItem;
import com.dornetor.mod.item.SkinningKnifeItem;
import com.dornetor.mod.music.MusicZoneWandItem;
import com.dornetor.mod.potion.ElvaniaPotionItem;
import com.dornetor.mod.potion.PotionKind;
import com.dornetor.mod.ship.BailingBucketItem;
import com.dornetor.mod.ship.ShipCannonBlock;
import com.dornetor.mod.ship.ShipChalkItem;
import com.dornetor.mod.ship.ShipPlanItem;
import com.dornetor.mod.ship.WindFlaskItem;
import com.dornetor.mod.upgrade.GearUpgrade;
import com.dornetor.mod.upgrade.MonsterEssenceItem;
import com.dornetor.mod.upgrade.UpgradeStoneItem;
import java.util.EnumMap;

// Holds the texture locations for the armor sets and registers the sword-style items for each material tier.
public class FoxItems {

    /**
     * Every id registered below lives under this namespace, so "tomato" becomes foxdeathmod:tomato
     * and cannot clash with vanilla ids such as minecraft:carrot. The register rejects a name it
     * already holds, so each literal id and each id built by the loop helpers must be unique.
     * Entries can only be added before the item registry event fires, which is why every entry is
     * created during static initialization.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foxdeathmod");

    // ── RUTAS DE TEXTURA ──────────────────────────────────────────────────────
    private static final ResourceLocation ASSASSIN_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_iron.png");
    /**
     * Each armor set gets one of these locations as its last constructor argument, and all four
     * pieces of a set pass the same one. The gold assassin hood, chestplate, leggings and boots
     * all share this file.
     */
    private static final ResourceLocation ASSASSIN_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_gold.png");
    /**
     * The string holds the whole textures/armor/... path including the .png extension, so it names
     * one image under assets/foxdeathmod directly. Renaming that image means changing this
     * literal.
     */
    private static final ResourceLocation ASSASSIN_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_diamond.png");
    /**
     * File names follow <class>_<material>.png; nine classes times four materials give the
     * thirty-six locations in this block.
     */
    private static final ResourceLocation ASSASSIN_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/assassin_netherite.png");

    /**
     * These fields are private, so only the armor registrations in this class pass them on; the
     * cleric set reads the four CLERIC_* locations.
     */
    private static final ResourceLocation CLERIC_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_iron.png");
    /**
     * Read by the four gold cleric pieces and nothing else.
     */
    private static final ResourceLocation CLERIC_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_gold.png");
    private static final ResourceLocation CLERIC_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_diamond.png");
    /**
     * Used by the netherite cleric pieces, the tier registered below with durability multiplier
     * 37.
     */
    private static final ResourceLocation CLERIC_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/cleric_netherite.png");

    /**
     * Warrior textures; the warrior armor that uses them is listed in the plaque tab, not the
     * cloth tab.
     */
    private static final ResourceLocation WARRIOR_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_iron.png");
    private static final ResourceLocation WARRIOR_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_gold.png");
    private static final ResourceLocation WARRIOR_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_diamond.png");
    /**
     * Used only by the four netherite warrior pieces.
     */
    private static final ResourceLocation WARRIOR_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/warrior_netherite.png");

    /**
     * Mage textures; NETHERITE_MAGE_HAT, which reads the netherite one, is also the icon of the
     * cloth tab.
     */
    private static final ResourceLocation MAGE_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_iron.png");
    private static final ResourceLocation MAGE_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_gold.png");
    private static final ResourceLocation MAGE_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_diamond.png");
    private static final ResourceLocation MAGE_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/mage_netherite.png");

    /**
     * Paladin textures, used by the paladin armor that the plaque tab lists after the paladin
     * weapons and shields.
     */
    private static final ResourceLocation PALADIN_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_iron.png");
    private static final ResourceLocation PALADIN_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_gold.png");
    private static final ResourceLocation PALADIN_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_diamond.png");
    private static final ResourceLocation PALADIN_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/paladin_netherite.png");

    /**
     * Archer textures, read by the ArcherArmorItem pieces that the leather tab lists after the
     * assassin armor.
     */
    private static final ResourceLocation ARCHER_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_iron.png");
    private static final ResourceLocation ARCHER_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_gold.png");
    private static final ResourceLocation ARCHER_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_diamond.png");
    private static final ResourceLocation ARCHER_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/archer_netherite.png");

    /**
     * Duelist textures, used by the duelist armor listed in the leather tab right after the
     * rapiers and revolvers.
     */
    private static final ResourceLocation DUELIST_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_iron.png");
    private static final ResourceLocation DUELIST_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_gold.png");
    private static final ResourceLocation DUELIST_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_diamond.png");
    private static final ResourceLocation DUELIST_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/duelist_netherite.png");

    /**
     * Knight textures; the knight registrations spell out full package names for every type but
     * still read these short private fields.
     */
    private static final ResourceLocation KNIGHT_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_iron.png");
    private static final ResourceLocation KNIGHT_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_gold.png");
    private static final ResourceLocation KNIGHT_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_diamond.png");
    private static final ResourceLocation KNIGHT_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/knight_netherite.png");

    /**
     * Bard textures, read by the bard armor that the cloth tab lists after the bard instruments.
     */
    private static final ResourceLocation BARD_IRON_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_iron.png");
    private static final ResourceLocation BARD_GOLD_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_gold.png");
    private static final ResourceLocation BARD_DIAMOND_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_diamond.png");
    /**
     * Last of the thirty-six locations. Adding a material would take one more field per class here
     * and four more registrations per class below.
     */
    private static final ResourceLocation BARD_NETHERITE_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/armor/bard_netherite.png");

    // ── ASSASSIN ─────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_DAGGER =
            ITEMS.registerItem("iron_assassin_dagger",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * Every weapon in this file, whatever its name, is a plain SwordItem built with
     * createAttributes(tier, 3, -2.4f), the same numbers a vanilla sword uses. At iron that is 1
     * base + 3 + the tier's 2 = 6 attack damage and 4 − 2.4 = 1.6 attacks per second, so this
     * shuriken is a melee item with the dagger's exact stats.
     */
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("iron_assassin_shuriken", 
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The tier is written twice: once for the SwordItem, which takes durability and repair
     * material from it, and once inside createAttributes, which takes the damage bonus from it.
     * Changing one without the other makes the stats and the durability describe different
     * materials.
     */
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_SICKLE =
            ITEMS.registerItem("iron_assassin_sickle",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold adds no tier damage bonus, so this dagger hits for 1 + 3 + 0 = 4, less than the iron
     * one, and its tier gives it only 32 uses against iron's 250.
     */
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_DAGGER =
            ITEMS.registerItem("gold_assassin_dagger",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * registerItem hands the lambda a fresh Item.Properties; attributes(...) stores the attack
     * modifiers on it before the SwordItem is built, so they become part of the item's default
     * components.
     */
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("gold_assassin_shuriken", 
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Same stats as the gold dagger and shuriken: 4 damage, 1.6 attacks per second, 32 uses.
     */
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_SICKLE =
            ITEMS.registerItem("gold_assassin_sickle",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * Diamond tier: 1 + 3 + 3 = 7 damage, 1561 uses.
     */
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_DAGGER =
            ITEMS.registerItem("diamond_assassin_dagger",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Identical to the diamond dagger apart from its id; the id string is also the path used, by
     * the usual resource conventions, for the item's model and its language key.
     */
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("diamond_assassin_shuriken", 
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond sickle, 7 damage like the other diamond assassin weapons.
     */
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_SICKLE =
            ITEMS.registerItem("diamond_assassin_sickle",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite tier: 1 + 3 + 4 = 8 damage and 2031 uses, the highest of the four tiers used in
     * this file.
     */
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_DAGGER =
            ITEMS.registerItem("netherite_assassin_dagger",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Netherite shuriken, same 8 damage and 1.6 speed as the dagger above.
     */
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_SHURIKEN =
            ITEMS.registerItem("netherite_assassin_shuriken", 
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Last assassin weapon; the leather tab lists all twelve, ordered by material and then dagger,
     * shuriken, sickle.
     */
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_SICKLE =
            ITEMS.registerItem("netherite_assassin_sickle",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    // ── CLÉRIGO ───────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_CLERIC_CENSER =
            ITEMS.registerItem("iron_cleric_censer",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The cleric mace has exactly the iron sword numbers: 6 damage, 1.6 speed, 250 uses.
     */
    public static final DeferredItem<SwordItem> IRON_CLERIC_MACE =
            ITEMS.registerItem("iron_cleric_mace",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * Nothing in this registration gives the staff any use other than melee: it is the same
     * SwordItem as the mace.
     */
    public static final DeferredItem<SwordItem> IRON_CLERIC_STAFF =
            ITEMS.registerItem("iron_cleric_staff",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold cleric weapons: 4 damage and 32 uses each.
     */
    public static final DeferredItem<SwordItem> GOLD_CLERIC_CENSER =
            ITEMS.registerItem("gold_cleric_censer",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Gold mace; only the id tells it apart from the gold censer above.
     */
    public static final DeferredItem<SwordItem> GOLD_CLERIC_MACE =
            ITEMS.registerItem("gold_cleric_mace",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Gold staff, again the vanilla gold sword numbers.
     */
    public static final DeferredItem<SwordItem> GOLD_CLERIC_STAFF =
            ITEMS.registerItem("gold_cleric_staff",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * Diamond tier: 7 damage, 1561 uses.
     */
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_CENSER =
            ITEMS.registerItem("diamond_cleric_censer",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond mace with the same stats as the diamond censer.
     */
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_MACE =
            ITEMS.registerItem("diamond_cleric_mace",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond staff; the cloth tab lists the censer, mace and staff of each material in that
     * order.
     */
    public static final DeferredItem<SwordItem> DIAMOND_CLERIC_STAFF =
            ITEMS.registerItem("diamond_cleric_staff",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite tier: 8 damage, 2031 uses.
     */
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_CENSER =
            ITEMS.registerItem("netherite_cleric_censer",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Netherite mace, identical in stats to the netherite censer.
     */
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_MACE =
            ITEMS.registerItem("netherite_cleric_mace",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Last cleric weapon; the cleric armor registered further down shares the cloth tab with
     * these.
     */
    public static final DeferredItem<SwordItem> NETHERITE_CLERIC_STAFF =
            ITEMS.registerItem("netherite_cleric_staff",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    // ── BERSERK ───────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("iron_berserk_battle_axe",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The battle hammer has the iron sword numbers; the -2.4f speed term is the same for all
     * weapons here, so a heavy weapon swings as fast as a dagger.
     */
    public static final DeferredItem<SwordItem> IRON_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("iron_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The claws, like every berserk weapon, reach 6 damage at iron.
     */
    public static final DeferredItem<SwordItem> IRON_BERSERK_CLAWS =
            ITEMS.registerItem("iron_berserk_claws",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold berserk weapons deal 4 damage with 32 uses.
     */
    public static final DeferredItem<SwordItem> GOLD_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("gold_berserk_battle_axe",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Gold battle hammer, same numbers as the gold battle axe.
     */
    public static final DeferredItem<SwordItem> GOLD_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("gold_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Gold claws, same numbers again.
     */
    public static final DeferredItem<SwordItem> GOLD_BERSERK_CLAWS =
            ITEMS.registerItem("gold_berserk_claws",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * Diamond berserk weapons: 7 damage, 1561 uses.
     */
    public static final DeferredItem<SwordItem> DIAMOND_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("diamond_berserk_battle_axe",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond battle hammer, stats equal to the diamond battle axe.
     */
    public static final DeferredItem<SwordItem> DIAMOND_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("diamond_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond claws, 7 damage.
     */
    public static final DeferredItem<SwordItem> DIAMOND_BERSERK_CLAWS =
            ITEMS.registerItem("diamond_berserk_claws",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite berserk weapons: 8 damage, 2031 uses.
     */
    public static final DeferredItem<SwordItem> NETHERITE_BERSERK_BATTLE_AXE =
            ITEMS.registerItem("netherite_berserk_battle_axe",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Netherite battle hammer; the plaque tab lists the berserk weapons before the warrior armor.
     */
    public static final DeferredItem<SwordItem> NETHERITE_BERSERK_BATTLE_HAMMER =
            ITEMS.registerItem("netherite_berserk_battle_hammer",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Last berserk weapon, 8 damage like the rest of its tier.
     */
    public static final DeferredItem<SwordItem> NETHERITE_BERSERK_CLAWS =
            ITEMS.registerItem("netherite_berserk_claws",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    // ── MAGE ──────────────────────────────────────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_MAGE_LANTERN =
            ITEMS.registerItem("iron_mage_lantern",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * Iron mage staff: a SwordItem with 6 damage, like the lantern before it.
     */
    public static final DeferredItem<SwordItem> IRON_MAGE_STAFF =
            ITEMS.registerItem("iron_mage_staff",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * Iron scythe with the same numbers as the other iron mage weapons.
     */
    public static final DeferredItem<SwordItem> IRON_MAGE_SCYTHE =
            ITEMS.registerItem("iron_mage_scythe",
                    p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));

    /**
     * Gold mage weapons: 4 damage and 32 uses.
     */
    public static final DeferredItem<SwordItem> GOLD_MAGE_LANTERN =
            ITEMS.registerItem("gold_mage_lantern",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Gold staff, identical stats to the gold lantern.
     */
    public static final DeferredItem<SwordItem> GOLD_MAGE_STAFF =
            ITEMS.registerItem("gold_mage_staff",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Gold scythe, again 4 damage.
     */
    public static final DeferredItem<SwordItem> GOLD_MAGE_SCYTHE =
            ITEMS.registerItem("gold_mage_scythe",
                    p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));

    /**
     * Diamond mage weapons: 7 damage and 1561 uses.
     */
    public static final DeferredItem<SwordItem> DIAMOND_MAGE_LANTERN =
            ITEMS.registerItem("diamond_mage_lantern",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond staff.
     */
    public static final DeferredItem<SwordItem> DIAMOND_MAGE_STAFF =
            ITEMS.registerItem("diamond_mage_staff",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond scythe; a scythe and a lantern of one material differ only in id.
     */
    public static final DeferredItem<SwordItem> DIAMOND_MAGE_SCYTHE =
            ITEMS.registerItem("diamond_mage_scythe",
                    p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));

    /**
     * Netherite mage weapons: 8 damage and 2031 uses.
     */
    public static final DeferredItem<SwordItem> NETHERITE_MAGE_LANTERN =
            ITEMS.registerItem("netherite_mage_lantern",
                    p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Netherite staff; the netherite scythe that completes this tier is registered just below with
     * the same arguments.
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
    /**
     * Iron paladin mace, the iron sword numbers: 6 damage, 1.6 speed.
     */
    public static final DeferredItem<SwordItem> IRON_PALADIN_MACE = ITEMS.registerItem(
            "iron_paladin_mace",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f)))
    );

    /**
     * Shields are ShieldItem rather than SwordItem and get no attack modifiers. Their durability
     * is set to the tier's use count (iron gives 250), and the BANNER_PATTERNS component starts as
     * the empty layer list, as on the vanilla shield, so the stack always carries a pattern
     * component that banner decoration can fill.
     */
    public static final DeferredItem<ShieldItem> IRON_PALADIN_SHIELD = ITEMS.registerItem(
            "iron_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.IRON.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Gold
    public static final DeferredItem<SwordItem> GOLD_PALADIN_GREATSWORD = ITEMS.registerItem(
            "gold_paladin_greatsword",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f)))
    );
    /**
     * Gold paladin mace: 4 damage, 32 uses.
     */
    public static final DeferredItem<SwordItem> GOLD_PALADIN_MACE = ITEMS.registerItem(
            "gold_paladin_mace",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f)))
    );

    /**
     * The gold tier gives this shield only 32 uses, far below the 336 of the vanilla shield.
     */
    public static final DeferredItem<ShieldItem> GOLD_PALADIN_SHIELD = ITEMS.registerItem(
            "gold_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.GOLD.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Diamond
    public static final DeferredItem<SwordItem> DIAMOND_PALADIN_GREATSWORD = ITEMS.registerItem(
            "diamond_paladin_greatsword",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)))
    );
    /**
     * Diamond paladin mace: 7 damage, 1561 uses.
     */
    public static final DeferredItem<SwordItem> DIAMOND_PALADIN_MACE = ITEMS.registerItem(
            "diamond_paladin_mace",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f)))
    );

    /**
     * Diamond shield: Tiers.DIAMOND.getUses() gives it 1561 uses.
     */
    public static final DeferredItem<ShieldItem> DIAMOND_PALADIN_SHIELD = ITEMS.registerItem(
            "diamond_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.DIAMOND.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // Netherite
    public static final DeferredItem<SwordItem> NETHERITE_PALADIN_GREATSWORD = ITEMS.registerItem(
            "netherite_paladin_greatsword",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );
    /**
     * Netherite paladin mace: 8 damage, 2031 uses.
     */
    public static final DeferredItem<SwordItem> NETHERITE_PALADIN_MACE = ITEMS.registerItem(
            "netherite_paladin_mace",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f)))
    );

    /**
     * Netherite shield with 2031 uses, the most durable item registered with a tier in this class.
     */
    public static final DeferredItem<ShieldItem> NETHERITE_PALADIN_SHIELD = ITEMS.registerItem(
            "netherite_paladin_shield",
            p -> new ShieldItem(p.durability(Tiers.NETHERITE.getUses()).component(DataComponents.BANNER_PATTERNS, BannerPatternLayers.EMPTY))
    );

    // ── АССАСИН ARMOR (Iron, Gold, Diamond, Netherite) ──

    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_HOOD = ITEMS.register("iron_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    ASSASSIN_IRON_TEX));

    /**
     * Armor uses register with a no-argument supplier that builds its own Item.Properties, unlike
     * the weapons' registerItem. Durability is set by hand as
     * ArmorItem.Type.getDurability(multiplier), the slot base times the multiplier: the chestplate
     * base is 16, so 16 × 15 = 240 uses at iron.
     */
    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_CHESTPLATE = ITEMS.register("iron_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    ASSASSIN_IRON_TEX));
    /**
     * Leggings base 15: 15 × 15 = 225 uses.
     */
    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_LEGGINGS = ITEMS.register("iron_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    ASSASSIN_IRON_TEX));
    /**
     * Boots base 13: 13 × 15 = 195 uses; the hood above gets 11 × 15 = 165.
     */
    public static final DeferredItem<AssassinArmorItem> IRON_ASSASSIN_BOOTS = ITEMS.register("iron_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    ASSASSIN_IRON_TEX));

    /**
     * The durability multiplier written here is separate from the FoxArmorMaterials entry, so
     * changing ASSASSIN_GOLD does not change these uses: a gold hood gets 11 × 7 = 77.
     */
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_HOOD = ITEMS.register("gold_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    /**
     * Gold chestplate: 16 × 7 = 112 uses.
     */
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_CHESTPLATE = ITEMS.register("gold_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    /**
     * Gold leggings: 15 × 7 = 105 uses.
     */
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_LEGGINGS = ITEMS.register("gold_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    ASSASSIN_GOLD_TEX));
    /**
     * Gold boots: 13 × 7 = 91 uses, the lowest of any armor piece here.
     */
    public static final DeferredItem<AssassinArmorItem> GOLD_ASSASSIN_BOOTS = ITEMS.register("gold_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    ASSASSIN_GOLD_TEX));

    /**
     * Diamond multiplier 33: the hood gets 11 × 33 = 363 uses.
     */
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_HOOD = ITEMS.register("diamond_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    /**
     * Diamond chestplate: 16 × 33 = 528 uses.
     */
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_CHESTPLATE = ITEMS.register("diamond_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    /**
     * Diamond leggings: 15 × 33 = 495 uses.
     */
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_LEGGINGS = ITEMS.register("diamond_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));
    /**
     * Diamond boots: 13 × 33 = 429 uses.
     */
    public static final DeferredItem<AssassinArmorItem> DIAMOND_ASSASSIN_BOOTS = ITEMS.register("diamond_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    ASSASSIN_DIAMOND_TEX));

    /**
     * Netherite multiplier 37: the hood gets 11 × 37 = 407 uses.
     */
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_HOOD = ITEMS.register("netherite_assassin_hood",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    /**
     * Netherite chestplate: 16 × 37 = 592 uses, the highest value in this file.
     */
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_CHESTPLATE = ITEMS.register("netherite_assassin_chestplate",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    /**
     * Netherite leggings: 15 × 37 = 555 uses.
     */
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_LEGGINGS = ITEMS.register("netherite_assassin_leggings",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));
    /**
     * Netherite boots: 13 × 37 = 481 uses.
     */
    public static final DeferredItem<AssassinArmorItem> NETHERITE_ASSASSIN_BOOTS = ITEMS.register("netherite_assassin_boots",
            () -> new AssassinArmorItem(FoxArmorMaterials.ASSASSIN_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    ASSASSIN_NETHERITE_TEX));

    // ── КЛЕРИК ARMOR (Iron, Gold, Diamond, Netherite) ──

    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_HELMET = ITEMS.register("iron_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    CLERIC_IRON_TEX));
    /**
     * The Type argument is given twice, once as the slot and once inside getDurability; the two
     * must name the same slot or the piece takes another slot's durability. Here 16 × 15 = 240.
     */
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_CHESTPLATE = ITEMS.register("iron_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    CLERIC_IRON_TEX));
    /**
     * Iron cleric leggings: 225 uses.
     */
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_LEGGINGS = ITEMS.register("iron_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    CLERIC_IRON_TEX));
    /**
     * Iron cleric boots: 195 uses; the helmet above gets 165.
     */
    public static final DeferredItem<ClericArmorItem> IRON_CLERIC_BOOTS = ITEMS.register("iron_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    CLERIC_IRON_TEX));

    /**
     * Gold cleric helmet: 77 uses.
     */
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_HELMET = ITEMS.register("gold_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    CLERIC_GOLD_TEX));
    /**
     * Gold cleric chestplate: 112 uses.
     */
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_CHESTPLATE = ITEMS.register("gold_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    CLERIC_GOLD_TEX));
    /**
     * Gold cleric leggings: 105 uses.
     */
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_LEGGINGS = ITEMS.register("gold_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    CLERIC_GOLD_TEX));
    /**
     * Gold cleric boots: 91 uses.
     */
    public static final DeferredItem<ClericArmorItem> GOLD_CLERIC_BOOTS = ITEMS.register("gold_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    CLERIC_GOLD_TEX));

    /**
     * Diamond cleric helmet: 363 uses.
     */
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_HELMET = ITEMS.register("diamond_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    /**
     * Diamond cleric chestplate: 528 uses.
     */
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_CHESTPLATE = ITEMS.register("diamond_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    /**
     * Diamond cleric leggings: 495 uses.
     */
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_LEGGINGS = ITEMS.register("diamond_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    CLERIC_DIAMOND_TEX));
    /**
     * Diamond cleric boots: 429 uses.
     */
    public static final DeferredItem<ClericArmorItem> DIAMOND_CLERIC_BOOTS = ITEMS.register("diamond_cleric_boots",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    CLERIC_DIAMOND_TEX));

    /**
     * Netherite cleric helmet: 407 uses.
     */
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_HELMET = ITEMS.register("netherite_cleric_helmet",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    /**
     * Netherite cleric chestplate: 592 uses.
     */
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_CHESTPLATE = ITEMS.register("netherite_cleric_chestplate",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    /**
     * Netherite cleric leggings: 555 uses.
     */
    public static final DeferredItem<ClericArmorItem> NETHERITE_CLERIC_LEGGINGS = ITEMS.register("netherite_cleric_leggings",
            () -> new ClericArmorItem(FoxArmorMaterials.CLERIC_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    CLERIC_NETHERITE_TEX));
    /**
     * Netherite cleric boots: 481 uses; the cloth tab lists these sixteen pieces right after the
     * cleric weapons.
     */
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
     * Iron warrior leggings: 225 uses; the chestplate above gets 240 and the helmet 165.
     */
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_LEGGINGS =
        ITEMS.register("iron_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), WARRIOR_IRON_TEX));
    /**
     * Iron warrior boots: 195 uses.
     */
    public static final DeferredItem<WarriorArmorItem> IRON_WARRIOR_BOOTS =
        ITEMS.register("iron_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), WARRIOR_IRON_TEX));

    /**
     * Gold warrior helmet: 77 uses.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_HELMET =
        ITEMS.register("gold_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), WARRIOR_GOLD_TEX));
    /**
     * Gold warrior chestplate: 112 uses.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_CHESTPLATE =
        ITEMS.register("gold_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), WARRIOR_GOLD_TEX));
    /**
     * Gold warrior leggings: 105 uses.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_LEGGINGS =
        ITEMS.register("gold_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), WARRIOR_GOLD_TEX));
    /**
     * Gold warrior boots: 91 uses.
     */
    public static final DeferredItem<WarriorArmorItem> GOLD_WARRIOR_BOOTS =
        ITEMS.register("gold_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), WARRIOR_GOLD_TEX));

    /**
     * Diamond warrior helmet: 363 uses.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_HELMET =
        ITEMS.register("diamond_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), WARRIOR_DIAMOND_TEX));
    /**
     * Diamond warrior chestplate: 528 uses.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_CHESTPLATE =
        ITEMS.register("diamond_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), WARRIOR_DIAMOND_TEX));
    /**
     * Diamond warrior leggings: 495 uses.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_LEGGINGS =
        ITEMS.register("diamond_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), WARRIOR_DIAMOND_TEX));
    /**
     * Diamond warrior boots: 429 uses.
     */
    public static final DeferredItem<WarriorArmorItem> DIAMOND_WARRIOR_BOOTS =
        ITEMS.register("diamond_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_DIAMOND, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)), WARRIOR_DIAMOND_TEX));

    /**
     * Netherite warrior helmet: 407 uses.
     */
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_HELMET =
        ITEMS.register("netherite_warrior_helmet", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)), WARRIOR_NETHERITE_TEX));
    /**
     * Netherite warrior chestplate: 592 uses.
     */
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_CHESTPLATE =
        ITEMS.register("netherite_warrior_chestplate", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)), WARRIOR_NETHERITE_TEX));
    /**
     * Netherite warrior leggings: 555 uses.
     */
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_LEGGINGS =
        ITEMS.register("netherite_warrior_leggings", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)), WARRIOR_NETHERITE_TEX));
    /**
     * Netherite warrior boots: 481 uses; the plaque tab lists the warrior set right after the
     * berserk weapons.
     */
    public static final DeferredItem<WarriorArmorItem> NETHERITE_WARRIOR_BOOTS =
        ITEMS.register("netherite_warrior_boots", () -> new WarriorArmorItem(FoxArmorMaterials.WARRIOR_NETHERITE, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)), WARRIOR_NETHERITE_TEX));

    // ==================== Mage Armor ====================
    public static final DeferredItem<MageArmorItem> IRON_MAGE_HAT =
        ITEMS.register("iron_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)), MAGE_IRON_TEX));
    /**
     * The mage helmet is registered as "hat" but still uses the HELMET type, so it takes the head
     * slot and 11 × 15 = 165 uses; this chestplate gets 240.
     */
    public static final DeferredItem<MageArmorItem> IRON_MAGE_CHESTPLATE =
        ITEMS.register("iron_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), MAGE_IRON_TEX));
    /**
     * Iron mage leggings: 225 uses.
     */
    public static final DeferredItem<MageArmorItem> IRON_MAGE_LEGGINGS =
        ITEMS.register("iron_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), MAGE_IRON_TEX));
    /**
     * Iron mage boots: 195 uses.
     */
    public static final DeferredItem<MageArmorItem> IRON_MAGE_BOOTS =
        ITEMS.register("iron_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), MAGE_IRON_TEX));

    /**
     * Gold mage hat: 77 uses.
     */
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_HAT =
        ITEMS.register("gold_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), MAGE_GOLD_TEX));
    /**
     * Gold mage chestplate: 112 uses.
     */
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_CHESTPLATE =
        ITEMS.register("gold_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), MAGE_GOLD_TEX));
    /**
     * Gold mage leggings: 105 uses.
     */
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_LEGGINGS =
        ITEMS.register("gold_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), MAGE_GOLD_TEX));
    /**
     * Gold mage boots: 91 uses.
     */
    public static final DeferredItem<MageArmorItem> GOLD_MAGE_BOOTS =
        ITEMS.register("gold_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), MAGE_GOLD_TEX));

    /**
     * Diamond mage hat: 363 uses.
     */
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_HAT =
        ITEMS.register("diamond_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), MAGE_DIAMOND_TEX));
    /**
     * Diamond mage chestplate: 528 uses.
     */
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_CHESTPLATE =
        ITEMS.register("diamond_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), MAGE_DIAMOND_TEX));
    /**
     * Diamond mage leggings: 495 uses.
     */
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_LEGGINGS =
        ITEMS.register("diamond_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)), MAGE_DIAMOND_TEX));
    /**
     * Diamond mage boots: 429 uses.
     */
    public static final DeferredItem<MageArmorItem> DIAMOND_MAGE_BOOTS =
        ITEMS.register("diamond_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_DIAMOND, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)), MAGE_DIAMOND_TEX));

    /**
     * Netherite mage hat: 407 uses; this item is also the cloth tab's icon.
     */
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_HAT =
        ITEMS.register("netherite_mage_hat", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)), MAGE_NETHERITE_TEX));
    /**
     * Netherite mage chestplate: 592 uses.
     */
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_CHESTPLATE =
        ITEMS.register("netherite_mage_chestplate", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)), MAGE_NETHERITE_TEX));
    /**
     * Netherite mage leggings: 555 uses.
     */
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_LEGGINGS =
        ITEMS.register("netherite_mage_leggings", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)), MAGE_NETHERITE_TEX));
    /**
     * Netherite mage boots: 481 uses.
     */
    public static final DeferredItem<MageArmorItem> NETHERITE_MAGE_BOOTS =
        ITEMS.register("netherite_mage_boots", () -> new MageArmorItem(FoxArmorMaterials.MAGE_NETHERITE, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)), MAGE_NETHERITE_TEX));

    // ==================== Paladin Armor ====================
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_HELMET =
        ITEMS.register("iron_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)), PALADIN_IRON_TEX));
    /**
     * Iron paladin chestplate: 240 uses; the helmet above gets 165.
     */
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_CHESTPLATE =
        ITEMS.register("iron_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)), PALADIN_IRON_TEX));
    /**
     * Iron paladin leggings: 225 uses.
     */
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_LEGGINGS =
        ITEMS.register("iron_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)), PALADIN_IRON_TEX));
    /**
     * Iron paladin boots: 195 uses.
     */
    public static final DeferredItem<PaladinArmorItem> IRON_PALADIN_BOOTS =
        ITEMS.register("iron_paladin_boots", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_IRON, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)), PALADIN_IRON_TEX));

    /**
     * Gold paladin helmet: 77 uses.
     */
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_HELMET =
        ITEMS.register("gold_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)), PALADIN_GOLD_TEX));
    /**
     * Gold paladin chestplate: 112 uses.
     */
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_CHESTPLATE =
        ITEMS.register("gold_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)), PALADIN_GOLD_TEX));
    /**
     * Gold paladin leggings: 105 uses.
     */
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_LEGGINGS =
        ITEMS.register("gold_paladin_leggings", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.LEGGINGS,
            new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)), PALADIN_GOLD_TEX));
    /**
     * Gold paladin boots: 91 uses.
     */
    public static final DeferredItem<PaladinArmorItem> GOLD_PALADIN_BOOTS =
        ITEMS.register("gold_paladin_boots", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_GOLD, ArmorItem.Type.BOOTS,
            new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)), PALADIN_GOLD_TEX));

    /**
     * Diamond paladin helmet: 363 uses.
     */
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_HELMET =
        ITEMS.register("diamond_paladin_helmet", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.HELMET,
            new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)), PALADIN_DIAMOND_TEX));
    /**
     * Diamond paladin chestplate: 528 uses.
     */
    public static final DeferredItem<PaladinArmorItem> DIAMOND_PALADIN_CHESTPLATE =
        ITEMS.register("diamond_paladin_chestplate", () -> new PaladinArmorItem(FoxArmorMaterials.PALADIN_DIAMOND, ArmorItem.Type.CHESTPLATE,
            new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)), PALADIN_DIAMOND_TEX));
    /**
     * Diamond paladin leggings: 495 uses; the boots just below get 429.
     */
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
     * Netherite paladin helmet: 407 uses.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_HELMET =
            ITEMS.register("netherite_paladin_helmet", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    /**
     * Netherite paladin chestplate: 592 uses.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_CHESTPLATE =
            ITEMS.register("netherite_paladin_chestplate", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    /**
     * Netherite paladin leggings: 555 uses.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_LEGGINGS =
            ITEMS.register("netherite_paladin_leggings", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    PALADIN_NETHERITE_TEX));
    /**
     * Netherite paladin boots: 481 uses.
     */
    public static final DeferredItem<PaladinArmorItem> NETHERITE_PALADIN_BOOTS =
            ITEMS.register("netherite_paladin_boots", () -> new PaladinArmorItem(
                    FoxArmorMaterials.PALADIN_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    PALADIN_NETHERITE_TEX));

    /**
     * Archer armor uses the same durability scheme as every other set: 11 × 15 = 165 uses for this
     * iron helmet.
     */
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_HELMET =
            ITEMS.register("iron_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    ARCHER_IRON_TEX));
    /**
     * Iron archer chestplate: 240 uses.
     */
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_CHESTPLATE =
            ITEMS.register("iron_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    ARCHER_IRON_TEX));
    /**
     * Iron archer leggings: 225 uses.
     */
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_LEGGINGS =
            ITEMS.register("iron_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    ARCHER_IRON_TEX));
    /**
     * Iron archer boots: 195 uses.
     */
    public static final DeferredItem<ArcherArmorItem> IRON_ARCHER_BOOTS =
            ITEMS.register("iron_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    ARCHER_IRON_TEX));

    /**
     * Gold archer helmet: 77 uses.
     */
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_HELMET =
            ITEMS.register("gold_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    ARCHER_GOLD_TEX));
    /**
     * Gold archer chestplate: 112 uses.
     */
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_CHESTPLATE =
            ITEMS.register("gold_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    ARCHER_GOLD_TEX));
    /**
     * Gold archer leggings: 105 uses.
     */
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_LEGGINGS =
            ITEMS.register("gold_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    ARCHER_GOLD_TEX));
    /**
     * Gold archer boots: 91 uses.
     */
    public static final DeferredItem<ArcherArmorItem> GOLD_ARCHER_BOOTS =
            ITEMS.register("gold_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    ARCHER_GOLD_TEX));

    /**
     * Diamond archer helmet: 363 uses.
     */
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_HELMET =
            ITEMS.register("diamond_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    /**
     * Diamond archer chestplate: 528 uses.
     */
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_CHESTPLATE =
            ITEMS.register("diamond_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    /**
     * Diamond archer leggings: 495 uses.
     */
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_LEGGINGS =
            ITEMS.register("diamond_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    ARCHER_DIAMOND_TEX));
    /**
     * Diamond archer boots: 429 uses.
     */
    public static final DeferredItem<ArcherArmorItem> DIAMOND_ARCHER_BOOTS =
            ITEMS.register("diamond_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    ARCHER_DIAMOND_TEX));

    /**
     * Netherite archer helmet: 407 uses.
     */
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_HELMET =
            ITEMS.register("netherite_archer_helmet", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    /**
     * Netherite archer chestplate: 592 uses.
     */
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_CHESTPLATE =
            ITEMS.register("netherite_archer_chestplate", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    /**
     * Netherite archer leggings: 555 uses.
     */
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_LEGGINGS =
            ITEMS.register("netherite_archer_leggings", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    ARCHER_NETHERITE_TEX));
    /**
     * Netherite archer boots: 481 uses.
     */
    public static final DeferredItem<ArcherArmorItem> NETHERITE_ARCHER_BOOTS =
            ITEMS.register("netherite_archer_boots", () -> new ArcherArmorItem(
                    FoxArmorMaterials.ARCHER_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    ARCHER_NETHERITE_TEX));

    // ── DŁUELISTA — broń w linii ─────────────────────────────────
    public static final DeferredItem<SwordItem> IRON_DUELIST_RAPIER = ITEMS.registerItem("iron_duelist_rapier",
            props -> new SwordItem(Tiers.IRON,
                    props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * The revolver is a SwordItem with sword stats too (6 damage at iron); nothing in this
     * registration makes it fire anything.
     */
    public static final DeferredItem<SwordItem> IRON_DUELIST_REVOLVER = ITEMS.registerItem("iron_duelist_revolver",
            props -> new SwordItem(Tiers.IRON,
                    props.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4f))));
    /**
     * Gold rapier: 4 damage, 32 uses.
     */
    public static final DeferredItem<SwordItem> GOLD_DUELIST_RAPIER = ITEMS.registerItem("gold_duelist_rapier",
            props -> new SwordItem(Tiers.GOLD,
                    props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Gold revolver, same numbers as the gold rapier.
     */
    public static final DeferredItem<SwordItem> GOLD_DUELIST_REVOLVER = ITEMS.registerItem("gold_duelist_revolver",
            props -> new SwordItem(Tiers.GOLD,
                    props.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4f))));
    /**
     * Diamond rapier: 7 damage, 1561 uses.
     */
    public static final DeferredItem<SwordItem> DIAMOND_DUELIST_RAPIER = ITEMS.registerItem("diamond_duelist_rapier",
            props -> new SwordItem(Tiers.DIAMOND,
                    props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Diamond revolver, stats equal to the diamond rapier.
     */
    public static final DeferredItem<SwordItem> DIAMOND_DUELIST_REVOLVER = ITEMS.registerItem("diamond_duelist_revolver",
            props -> new SwordItem(Tiers.DIAMOND,
                    props.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4f))));
    /**
     * Netherite rapier: 8 damage, 2031 uses.
     */
    public static final DeferredItem<SwordItem> NETHERITE_DUELIST_RAPIER = ITEMS.registerItem("netherite_duelist_rapier",
            props -> new SwordItem(Tiers.NETHERITE,
                    props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));
    /**
     * Netherite revolver; the duelist has two weapons per material where the other classes have
     * three.
     */
    public static final DeferredItem<SwordItem> NETHERITE_DUELIST_REVOLVER = ITEMS.registerItem("netherite_duelist_revolver",
            props -> new SwordItem(Tiers.NETHERITE,
                    props.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))));

    /**
     * Iron duelist helmet: 165 uses.
     */
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_HELMET =
            ITEMS.register("iron_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(15)),
                    DUELIST_IRON_TEX));
    /**
     * Iron duelist chestplate: 240 uses.
     */
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_CHESTPLATE =
            ITEMS.register("iron_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    DUELIST_IRON_TEX));
    /**
     * Iron duelist leggings: 225 uses.
     */
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_LEGGINGS =
            ITEMS.register("iron_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(15)),
                    DUELIST_IRON_TEX));
    /**
     * Iron duelist boots: 195 uses.
     */
    public static final DeferredItem<DuelistArmorItem> IRON_DUELIST_BOOTS =
            ITEMS.register("iron_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_IRON, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(15)),
                    DUELIST_IRON_TEX));

    /**
     * Gold duelist helmet: 77 uses.
     */
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_HELMET =
            ITEMS.register("gold_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(7)),
                    DUELIST_GOLD_TEX));
    /**
     * Gold duelist chestplate: 112 uses.
     */
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_CHESTPLATE =
            ITEMS.register("gold_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    DUELIST_GOLD_TEX));
    /**
     * Gold duelist leggings: 105 uses.
     */
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_LEGGINGS =
            ITEMS.register("gold_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(7)),
                    DUELIST_GOLD_TEX));
    /**
     * Gold duelist boots: 91 uses.
     */
    public static final DeferredItem<DuelistArmorItem> GOLD_DUELIST_BOOTS =
            ITEMS.register("gold_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_GOLD, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(7)),
                    DUELIST_GOLD_TEX));

    /**
     * Diamond duelist helmet: 363 uses.
     */
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_HELMET =
            ITEMS.register("diamond_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    /**
     * Diamond duelist chestplate: 528 uses.
     */
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_CHESTPLATE =
            ITEMS.register("diamond_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    /**
     * Diamond duelist leggings: 495 uses.
     */
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_LEGGINGS =
            ITEMS.register("diamond_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(33)),
                    DUELIST_DIAMOND_TEX));
    /**
     * Diamond duelist boots: 429 uses.
     */
    public static final DeferredItem<DuelistArmorItem> DIAMOND_DUELIST_BOOTS =
            ITEMS.register("diamond_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_DIAMOND, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(33)),
                    DUELIST_DIAMOND_TEX));

    /**
     * Netherite duelist helmet: 407 uses.
     */
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_HELMET =
            ITEMS.register("netherite_duelist_helmet", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    /**
     * Netherite duelist chestplate: 592 uses.
     */
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_CHESTPLATE =
            ITEMS.register("netherite_duelist_chestplate", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    /**
     * Netherite duelist leggings: 555 uses.
     */
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_LEGGINGS =
            ITEMS.register("netherite_duelist_leggings", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    DUELIST_NETHERITE_TEX));
    /**
     * Netherite duelist boots: 481 uses; the leather tab ends its duelist block with these before
     * leatherExtras.
     */
    public static final DeferredItem<DuelistArmorItem> NETHERITE_DUELIST_BOOTS =
            ITEMS.register("netherite_duelist_boots", () -> new DuelistArmorItem(
                    FoxArmorMaterials.DUELIST_NETHERITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37)),
                    DUELIST_NETHERITE_TEX));

    /**
     * The fully qualified names resolve to the same classes as the imports at the top, so this
     * declaration matches the short form used elsewhere. Durability is 11 × 15 = 165.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_HELMET = ITEMS.register("iron_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(15)),
                    KNIGHT_IRON_TEX));

    /**
     * Iron knight chestplate: 240 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_CHESTPLATE = ITEMS.register("iron_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    KNIGHT_IRON_TEX));

    /**
     * Iron knight leggings: 225 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_LEGGINGS = ITEMS.register("iron_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(15)),
                    KNIGHT_IRON_TEX));

    /**
     * Iron knight boots: 195 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> IRON_KNIGHT_BOOTS = ITEMS.register("iron_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_IRON, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(15)),
                    KNIGHT_IRON_TEX));
    /**
     * Gold knight helmet: 77 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_HELMET = ITEMS.register("gold_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    /**
     * Gold knight chestplate: 112 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_CHESTPLATE = ITEMS.register("gold_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    /**
     * Gold knight leggings: 105 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_LEGGINGS = ITEMS.register("gold_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(7)),
                    KNIGHT_GOLD_TEX));

    /**
     * Gold knight boots: 91 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> GOLD_KNIGHT_BOOTS = ITEMS.register("gold_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_GOLD, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(7)),
                    KNIGHT_GOLD_TEX));
    /**
     * Diamond knight helmet: 363 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_HELMET = ITEMS.register("diamond_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    /**
     * Diamond knight chestplate: 528 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_CHESTPLATE = ITEMS.register("diamond_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    /**
     * Diamond knight leggings: 495 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_LEGGINGS = ITEMS.register("diamond_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));

    /**
     * Diamond knight boots: 429 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> DIAMOND_KNIGHT_BOOTS = ITEMS.register("diamond_knight_boots",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_DIAMOND, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(33)),
                    KNIGHT_DIAMOND_TEX));
    /**
     * Netherite knight helmet: 407 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_HELMET = ITEMS.register("netherite_knight_helmet",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    /**
     * Netherite knight chestplate: 592 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_CHESTPLATE = ITEMS.register("netherite_knight_chestplate",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    /**
     * Netherite knight leggings: 555 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.KnightArmorItem> NETHERITE_KNIGHT_LEGGINGS = ITEMS.register("netherite_knight_leggings",
            () -> new com.dornetor.mod.item.armor.KnightArmorItem(com.dornetor.mod.FoxArmorMaterials.KNIGHT_NETHERITE, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(37)),
                    KNIGHT_NETHERITE_TEX));

    /**
     * Netherite knight boots: 481 uses; the plaque tab ends with this set before plateExtras.
     */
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
     * Written out in full, yet the same call as the short weapon registrations: iron tier, 6
     * damage, 1.6 attacks per second.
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
     * Iron halberd, same numbers as the knight sword and spear.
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
     * Gold knight weapons: 4 damage, 32 uses.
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
     * Gold spear.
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
     * Gold halberd.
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
     * Diamond knight weapons: 7 damage, 1561 uses.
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
     * Diamond spear.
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
     * Diamond halberd.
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
     * Netherite knight weapons: 8 damage, 2031 uses.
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
     * Netherite spear.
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
     * Netherite halberd, the last knight weapon.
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
     * An instrument registered as a melee SwordItem: the iron guitar has the iron sword's 6 damage
     * and 250 uses.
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
     * Iron lyre under the id "iron_bard_lira"; models and language keys must use that exact
     * spelling.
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
     * Gold bard instruments: 4 damage, 32 uses.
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
     * Gold guitar.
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
     * Gold lyre.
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
     * Diamond bard instruments: 7 damage, 1561 uses.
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
     * Diamond guitar.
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
     * Diamond lyre.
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
     * Netherite bard instruments: 8 damage, 2031 uses.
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
     * Netherite guitar.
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
     * Netherite lyre, the last SwordItem registered in this class.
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
     * Iron bard helmet: 165 uses; same scheme as every other set despite the qualified names.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_HELMET = ITEMS.register("iron_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(15)),
                    BARD_IRON_TEX));
    /**
     * Iron bard chestplate: 240 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_CHESTPLATE = ITEMS.register("iron_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(15)),
                    BARD_IRON_TEX));
    /**
     * Iron bard leggings: 225 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_LEGGINGS = ITEMS.register("iron_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(15)),
                    BARD_IRON_TEX));
    /**
     * Iron bard boots: 195 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> IRON_BARD_BOOTS = ITEMS.register("iron_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_IRON, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(15)),
                    BARD_IRON_TEX));

    /**
     * Gold bard helmet: 77 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_HELMET = ITEMS.register("gold_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(7)),
                    BARD_GOLD_TEX));
    /**
     * Gold bard chestplate: 112 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_CHESTPLATE = ITEMS.register("gold_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(7)),
                    BARD_GOLD_TEX));
    /**
     * Gold bard leggings: 105 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_LEGGINGS = ITEMS.register("gold_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(7)),
                    BARD_GOLD_TEX));
    /**
     * Gold bard boots: 91 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> GOLD_BARD_BOOTS = ITEMS.register("gold_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_GOLD, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(7)),
                    BARD_GOLD_TEX));

    /**
     * Diamond bard helmet: 363 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_HELMET = ITEMS.register("diamond_bard_helmet",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.HELMET,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.HELMET.getDurability(33)),
                    BARD_DIAMOND_TEX));
    /**
     * Diamond bard chestplate: 528 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_CHESTPLATE = ITEMS.register("diamond_bard_chestplate",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.CHESTPLATE,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.CHESTPLATE.getDurability(33)),
                    BARD_DIAMOND_TEX));
    /**
     * Diamond bard leggings: 495 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_LEGGINGS = ITEMS.register("diamond_bard_leggings",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.LEGGINGS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.LEGGINGS.getDurability(33)),
                    BARD_DIAMOND_TEX));
    /**
     * Diamond bard boots: 429 uses.
     */
    public static final net.neoforged.neoforge.registries.DeferredItem<com.dornetor.mod.item.armor.BardArmorItem> DIAMOND_BARD_BOOTS = ITEMS.register("diamond_bard_boots",
            () -> new com.dornetor.mod.item.armor.BardArmorItem(com.dornetor.mod.FoxArmorMaterials.BARD_DIAMOND, net.minecraft.world.item.ArmorItem.Type.BOOTS,
                    new net.minecraft.world.item.Item.Properties().durability(net.minecraft.world.item.ArmorItem.Type.BOOTS.getDurability(33)),
                    BARD_DIAMOND_TEX));

    /**
     * Netherite bard helmet: 407 uses, written with the short imported names.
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
    /**
     * Netherite bard chestplate: 592 uses.
     */
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_CHESTPLATE = ITEMS.register(
            "netherite_bard_chestplate",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    /**
     * Netherite bard leggings: 555 uses.
     */
    public static final DeferredItem<BardArmorItem> NETHERITE_BARD_LEGGINGS = ITEMS.register(
            "netherite_bard_leggings",
            () -> new BardArmorItem(
                    FoxArmorMaterials.BARD_NETHERITE,
                    ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37)),
                    BARD_NETHERITE_TEX
            )
    );
    /**
     * Netherite bard boots: 481 uses, the last armor piece registered.
     */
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
     * Separate register for creative tabs under the same namespace, so this tab gets the id
     * foxdeathmod:tissu_tab. register(bus) at the end attaches it alongside ITEMS.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");

    /**
     * TABS keeps the supplier and builds the tab only when the creative tab registry fires. The
     * title is a translation key resolved from the language files. The icon is also a supplier, so
     * NETHERITE_MAGE_HAT is read only when the icon is first needed, after items exist.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TISSU_TAB =
            TABS.register("tissu_tab", () ->
                    CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.foxdeathmod.tissu"))
                            .icon(() -> NETHERITE_MAGE_HAT.get().getDefaultInstance())
                            .displayItems((params, output) -> {

                                // ======== CLERIC ========
                                output.accept(IRON_CLERIC_CENSER);
                                // accept takes the DeferredItem as an ItemLike and adds one
                                // default stack of it; the order of these calls is the order shown
                                // in the tab.
                                output.accept(IRON_CLERIC_MACE);
                                output.accept(IRON_CLERIC_STAFF);

                                // Gold cleric weapons follow the iron row, keeping the
                                // material-by-material order.
                                output.accept(GOLD_CLERIC_CENSER);
                                output.accept(GOLD_CLERIC_MACE);
                                output.accept(GOLD_CLERIC_STAFF);

                                // Diamond row.
                                output.accept(DIAMOND_CLERIC_CENSER);
                                output.accept(DIAMOND_CLERIC_MACE);
                                output.accept(DIAMOND_CLERIC_STAFF);

                                // Netherite row, closing the weapons before the cleric armor.
                                output.accept(NETHERITE_CLERIC_CENSER);
                                output.accept(NETHERITE_CLERIC_MACE);
                                output.accept(NETHERITE_CLERIC_STAFF);

                                // Клерик — броня тоже сюда
                                output.accept(IRON_CLERIC_HELMET);
                                // Armor in helmet, chestplate, leggings, boots order within each
                                // material.
                                output.accept(IRON_CLERIC_CHESTPLATE);
                                output.accept(IRON_CLERIC_LEGGINGS);
                                output.accept(IRON_CLERIC_BOOTS);

                                // Gold cleric armor.
                                output.accept(GOLD_CLERIC_HELMET);
                                output.accept(GOLD_CLERIC_CHESTPLATE);
                                output.accept(GOLD_CLERIC_LEGGINGS);
                                output.accept(GOLD_CLERIC_BOOTS);

                                // Diamond cleric armor.
                                output.accept(DIAMOND_CLERIC_HELMET);
                                output.accept(DIAMOND_CLERIC_CHESTPLATE);
                                output.accept(DIAMOND_CLERIC_LEGGINGS);
                                output.accept(DIAMOND_CLERIC_BOOTS);

                                // Netherite cleric armor.
                                output.accept(NETHERITE_CLERIC_HELMET);
                                output.accept(NETHERITE_CLERIC_CHESTPLATE);
                                output.accept(NETHERITE_CLERIC_LEGGINGS);
                                output.accept(NETHERITE_CLERIC_BOOTS);

                                // ======== MAGE ========
                                output.accept(IRON_MAGE_LANTERN);
                                // Mage weapons in lantern, staff, scythe order per material.
                                output.accept(IRON_MAGE_STAFF);
                                output.accept(IRON_MAGE_SCYTHE);

                                output.accept(GOLD_MAGE_LANTERN);
                                // Gold mage weapons.
                                output.accept(GOLD_MAGE_STAFF);
                                output.accept(GOLD_MAGE_SCYTHE);

                                output.accept(DIAMOND_MAGE_LANTERN);
                                // Diamond mage weapons.
                                output.accept(DIAMOND_MAGE_STAFF);
                                output.accept(DIAMOND_MAGE_SCYTHE);

                                output.accept(NETHERITE_MAGE_LANTERN);
                                output.accept(NETHERITE_MAGE_STAFF);
                                // NETHERITE_MAGE_SCYTHE is declared after the other netherite mage
                                // weapons but is listed here in the normal slot.
                                output.accept(NETHERITE_MAGE_SCYTHE);

                                // --- Mage armor ---
                                // Iron Mage Silk
                                output.accept(IRON_MAGE_HAT);
                                // Iron mage armor, hat first.
                                output.accept(IRON_MAGE_CHESTPLATE);
                                output.accept(IRON_MAGE_LEGGINGS);
                                output.accept(IRON_MAGE_BOOTS);

                                // --- Gold Mage Silk ---
                                output.accept(GOLD_MAGE_HAT);
                                // Gold mage armor.
                                output.accept(GOLD_MAGE_CHESTPLATE);
                                output.accept(GOLD_MAGE_LEGGINGS);
                                output.accept(GOLD_MAGE_BOOTS);

                                // --- Diamond Mage Silk ---
                                output.accept(DIAMOND_MAGE_HAT);
                                // Diamond mage armor.
                                output.accept(DIAMOND_MAGE_CHESTPLATE);
                                output.accept(DIAMOND_MAGE_LEGGINGS);
                                output.accept(DIAMOND_MAGE_BOOTS);

                                // --- Netherite Mage Silk ---
                                output.accept(NETHERITE_MAGE_HAT);
                                // Netherite mage armor.
                                output.accept(NETHERITE_MAGE_CHESTPLATE);
                                output.accept(NETHERITE_MAGE_LEGGINGS);
                                output.accept(NETHERITE_MAGE_BOOTS);

                                // ======== BARD ========
                                output.accept(IRON_BARD_FLUTE);
                                // Bard instruments in flute, guitar, lyre order per material.
                                output.accept(IRON_BARD_GUITAR);
                                output.accept(IRON_BARD_LIRA);

                                output.accept(GOLD_BARD_FLUTE);
                                // Gold instruments.
                                output.accept(GOLD_BARD_GUITAR);
                                output.accept(GOLD_BARD_LIRA);

                                output.accept(DIAMOND_BARD_FLUTE);
                                // Diamond instruments.
                                output.accept(DIAMOND_BARD_GUITAR);
                                output.accept(DIAMOND_BARD_LIRA);

                                output.accept(NETHERITE_BARD_FLUTE);
                                // Netherite instruments.
                                output.accept(NETHERITE_BARD_GUITAR);
                                output.accept(NETHERITE_BARD_LIRA);

                                // Броня барда — тоже сюда
                                output.accept(IRON_BARD_HELMET);
                                // Iron bard armor.
                                output.accept(IRON_BARD_CHESTPLATE);
                                output.accept(IRON_BARD_LEGGINGS);
                                output.accept(IRON_BARD_BOOTS);

                                output.accept(GOLD_BARD_HELMET);
                                // Gold bard armor.
                                output.accept(GOLD_BARD_CHESTPLATE);
                                output.accept(GOLD_BARD_LEGGINGS);
                                output.accept(GOLD_BARD_BOOTS);

                                output.accept(DIAMOND_BARD_HELMET);
                                // Diamond bard armor.
                                output.accept(DIAMOND_BARD_CHESTPLATE);
                                output.accept(DIAMOND_BARD_LEGGINGS);
                                output.accept(DIAMOND_BARD_BOOTS);

                                output.accept(NETHERITE_BARD_HELMET);
                                // Netherite bard armor.
                                output.accept(NETHERITE_BARD_CHESTPLATE);
                                output.accept(NETHERITE_BARD_LEGGINGS);
                                output.accept(NETHERITE_BARD_BOOTS);
                                // Items declared after this tab are added here; a lambda cannot
                                // name a static field declared later, but a method called from it
                                // can. The tab builder rejects the same stack added twice, so
                                // anything clothExtras lists must not also appear above.
                                clothExtras(output);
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
                                // Berserk weapons open the plaque tab, in battle axe, hammer,
                                // claws order per material.
                                output.accept(IRON_BERSERK_BATTLE_HAMMER);
                                output.accept(IRON_BERSERK_CLAWS);

                                output.accept(GOLD_BERSERK_BATTLE_AXE);
                                // Gold berserk weapons.
                                output.accept(GOLD_BERSERK_BATTLE_HAMMER);
                                output.accept(GOLD_BERSERK_CLAWS);

                                output.accept(DIAMOND_BERSERK_BATTLE_AXE);
                                // Diamond berserk weapons.
                                output.accept(DIAMOND_BERSERK_BATTLE_HAMMER);
                                output.accept(DIAMOND_BERSERK_CLAWS);

                                output.accept(NETHERITE_BERSERK_BATTLE_AXE);
                                // Netherite berserk weapons.
                                output.accept(NETHERITE_BERSERK_BATTLE_HAMMER);
                                output.accept(NETHERITE_BERSERK_CLAWS);

                                // === Warrior Armor ===
                                output.accept(IRON_WARRIOR_HELMET);
                                // Warrior armor, iron set.
                                output.accept(IRON_WARRIOR_CHESTPLATE);
                                output.accept(IRON_WARRIOR_LEGGINGS);
                                output.accept(IRON_WARRIOR_BOOTS);

                                output.accept(GOLD_WARRIOR_HELMET);
                                // Gold warrior set.
                                output.accept(GOLD_WARRIOR_CHESTPLATE);
                                output.accept(GOLD_WARRIOR_LEGGINGS);
                                output.accept(GOLD_WARRIOR_BOOTS);

                                output.accept(DIAMOND_WARRIOR_HELMET);
                                // Diamond warrior set.
                                output.accept(DIAMOND_WARRIOR_CHESTPLATE);
                                output.accept(DIAMOND_WARRIOR_LEGGINGS);
                                output.accept(DIAMOND_WARRIOR_BOOTS);

                                output.accept(NETHERITE_WARRIOR_HELMET);
                                // Netherite warrior set.
                                output.accept(NETHERITE_WARRIOR_CHESTPLATE);
                                output.accept(NETHERITE_WARRIOR_LEGGINGS);
                                output.accept(NETHERITE_WARRIOR_BOOTS);

                                // === Paladin Weapons ===
                                output.accept(IRON_PALADIN_GREATSWORD);
                                // Paladin weapons: greatsword, mace, then the ShieldItem of the
                                // same material.
                                output.accept(IRON_PALADIN_MACE);
                                output.accept(IRON_PALADIN_SHIELD);

                                output.accept(GOLD_PALADIN_GREATSWORD);
                                // Gold paladin row; the gold shield here has only 32 uses.
                                output.accept(GOLD_PALADIN_MACE);
                                output.accept(GOLD_PALADIN_SHIELD);

                                output.accept(DIAMOND_PALADIN_GREATSWORD);
                                // Diamond paladin row.
                                output.accept(DIAMOND_PALADIN_MACE);
                                output.accept(DIAMOND_PALADIN_SHIELD);

                                output.accept(NETHERITE_PALADIN_GREATSWORD);
                                // Netherite paladin row; the greatsword at the head of this row is
                                // also the tab's icon.
                                output.accept(NETHERITE_PALADIN_MACE);
                                output.accept(NETHERITE_PALADIN_SHIELD);

                                // === Paladin Armor ===
                                output.accept(IRON_PALADIN_HELMET);
                                // Paladin armor, iron set.
                                output.accept(IRON_PALADIN_CHESTPLATE);
                                output.accept(IRON_PALADIN_LEGGINGS);
                                output.accept(IRON_PALADIN_BOOTS);

                                output.accept(GOLD_PALADIN_HELMET);
                                // Gold paladin set.
                                output.accept(GOLD_PALADIN_CHESTPLATE);
                                output.accept(GOLD_PALADIN_LEGGINGS);
                                output.accept(GOLD_PALADIN_BOOTS);

                                output.accept(DIAMOND_PALADIN_HELMET);
                                // Diamond paladin set.
                                output.accept(DIAMOND_PALADIN_CHESTPLATE);
                                output.accept(DIAMOND_PALADIN_LEGGINGS);
                                output.accept(DIAMOND_PALADIN_BOOTS);

                                output.accept(NETHERITE_PALADIN_HELMET);
                                // Netherite paladin set.
                                output.accept(NETHERITE_PALADIN_CHESTPLATE);
                                output.accept(NETHERITE_PALADIN_LEGGINGS);
                                output.accept(NETHERITE_PALADIN_BOOTS);

                                // === Knight Weapons ===
                                output.accept(IRON_KNIGHT_SWORD);
                                // Knight weapons: sword, spear, halberd per material.
                                output.accept(IRON_KNIGHT_SPEAR);
                                output.accept(IRON_KNIGHT_HALBERD);

                                output.accept(GOLD_KNIGHT_SWORD);
                                // Gold knight weapons.
                                output.accept(GOLD_KNIGHT_SPEAR);
                                output.accept(GOLD_KNIGHT_HALBERD);

                                output.accept(DIAMOND_KNIGHT_SWORD);
                                // Diamond knight weapons.
                                output.accept(DIAMOND_KNIGHT_SPEAR);
                                output.accept(DIAMOND_KNIGHT_HALBERD);

                                output.accept(NETHERITE_KNIGHT_SWORD);
                                // Netherite knight weapons.
                                output.accept(NETHERITE_KNIGHT_SPEAR);
                                output.accept(NETHERITE_KNIGHT_HALBERD);

                                // === Knight Armor ===
                                output.accept(IRON_KNIGHT_HELMET);
                                // Knight armor, iron set.
                                output.accept(IRON_KNIGHT_CHESTPLATE);
                                output.accept(IRON_KNIGHT_LEGGINGS);
                                output.accept(IRON_KNIGHT_BOOTS);

                                output.accept(GOLD_KNIGHT_HELMET);
                                // Gold knight set.
                                output.accept(GOLD_KNIGHT_CHESTPLATE);
                                output.accept(GOLD_KNIGHT_LEGGINGS);
                                output.accept(GOLD_KNIGHT_BOOTS);

                                output.accept(DIAMOND_KNIGHT_HELMET);
                                // Diamond knight set.
                                output.accept(DIAMOND_KNIGHT_CHESTPLATE);
                                output.accept(DIAMOND_KNIGHT_LEGGINGS);
                                output.accept(DIAMOND_KNIGHT_BOOTS);

                                output.accept(NETHERITE_KNIGHT_HELMET);
                                // Netherite knight set.
                                output.accept(NETHERITE_KNIGHT_CHESTPLATE);
                                output.accept(NETHERITE_KNIGHT_LEGGINGS);
                                output.accept(NETHERITE_KNIGHT_BOOTS);
                                // Adds forge plates and forge repair kits, all declared after this
                                // tab, at the end of its list.
                                plateExtras(output);
                            })
                            .build()
            );

    /**
     * The leather tab holds assassin, archer and duelist gear; its icon is the netherite dagger,
     * read lazily like the other icons.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CUIR_TAB =
            TABS.register("cuir_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.cuir"))
                    .icon(() -> NETHERITE_ASSASSIN_DAGGER.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Weapons
                        output.accept(IRON_ASSASSIN_DAGGER);
                        // Assassin weapons run without blank lines: dagger, shuriken, sickle, then
                        // the next material.
                        output.accept(IRON_ASSASSIN_SHURIKEN);
                        output.accept(IRON_ASSASSIN_SICKLE);
                        output.accept(GOLD_ASSASSIN_DAGGER);
                        output.accept(GOLD_ASSASSIN_SHURIKEN);
                        // The gold sickle ends the gold assassin row.
                        output.accept(GOLD_ASSASSIN_SICKLE);
                        output.accept(DIAMOND_ASSASSIN_DAGGER);
                        output.accept(DIAMOND_ASSASSIN_SHURIKEN);
                        output.accept(DIAMOND_ASSASSIN_SICKLE);
                        // Netherite assassin weapons.
                        output.accept(NETHERITE_ASSASSIN_DAGGER);
                        output.accept(NETHERITE_ASSASSIN_SHURIKEN);
                        output.accept(NETHERITE_ASSASSIN_SICKLE);
                        // Assassin armor
                        output.accept(IRON_ASSASSIN_HOOD);
                        // Assassin armor; the helmet of this set is the HOOD field.
                        output.accept(IRON_ASSASSIN_CHESTPLATE);
                        output.accept(IRON_ASSASSIN_LEGGINGS);
                        output.accept(IRON_ASSASSIN_BOOTS);
                        output.accept(GOLD_ASSASSIN_HOOD);
                        // Gold assassin set.
                        output.accept(GOLD_ASSASSIN_CHESTPLATE);
                        output.accept(GOLD_ASSASSIN_LEGGINGS);
                        output.accept(GOLD_ASSASSIN_BOOTS);
                        output.accept(DIAMOND_ASSASSIN_HOOD);
                        // Diamond assassin set.
                        output.accept(DIAMOND_ASSASSIN_CHESTPLATE);
                        output.accept(DIAMOND_ASSASSIN_LEGGINGS);
                        output.accept(DIAMOND_ASSASSIN_BOOTS);
                        output.accept(NETHERITE_ASSASSIN_HOOD);
                        // Netherite assassin set.
                        output.accept(NETHERITE_ASSASSIN_CHESTPLATE);
                        output.accept(NETHERITE_ASSASSIN_LEGGINGS);
                        output.accept(NETHERITE_ASSASSIN_BOOTS);
                        // Archer armor
                        output.accept(IRON_ARCHER_HELMET);
                        // Archer armor follows the assassin armor; no archer weapons sit between
                        // them.
                        output.accept(IRON_ARCHER_CHESTPLATE);
                        output.accept(IRON_ARCHER_LEGGINGS);
                        output.accept(IRON_ARCHER_BOOTS);
                        output.accept(GOLD_ARCHER_HELMET);
                        // Gold archer set.
                        output.accept(GOLD_ARCHER_CHESTPLATE);
                        output.accept(GOLD_ARCHER_LEGGINGS);
                        output.accept(GOLD_ARCHER_BOOTS);
                        output.accept(DIAMOND_ARCHER_HELMET);
                        // Diamond archer set.
                        output.accept(DIAMOND_ARCHER_CHESTPLATE);
                        output.accept(DIAMOND_ARCHER_LEGGINGS);
                        output.accept(DIAMOND_ARCHER_BOOTS);
                        output.accept(NETHERITE_ARCHER_HELMET);
                        // Netherite archer set.
                        output.accept(NETHERITE_ARCHER_CHESTPLATE);
                        output.accept(NETHERITE_ARCHER_LEGGINGS);
                        output.accept(NETHERITE_ARCHER_BOOTS);
                        // Duelist weapons
                        output.accept(IRON_DUELIST_RAPIER);
                        // Duelist weapons alternate rapier and revolver for each material.
                        output.accept(IRON_DUELIST_REVOLVER);
                        output.accept(GOLD_DUELIST_RAPIER);
                        output.accept(GOLD_DUELIST_REVOLVER);
                        output.accept(DIAMOND_DUELIST_RAPIER);
                        // Diamond revolver.
                        output.accept(DIAMOND_DUELIST_REVOLVER);
                        output.accept(NETHERITE_DUELIST_RAPIER);
                        // Netherite revolver closes the weapon list.
                        output.accept(NETHERITE_DUELIST_REVOLVER);
                        // Duelist armor
                        output.accept(IRON_DUELIST_HELMET);
                        // Duelist armor, iron set.
                        output.accept(IRON_DUELIST_CHESTPLATE);
                        output.accept(IRON_DUELIST_LEGGINGS);
                        output.accept(IRON_DUELIST_BOOTS);
                        output.accept(GOLD_DUELIST_HELMET);
                        // Gold duelist set.
                        output.accept(GOLD_DUELIST_CHESTPLATE);
                        output.accept(GOLD_DUELIST_LEGGINGS);
                        output.accept(GOLD_DUELIST_BOOTS);
                        output.accept(DIAMOND_DUELIST_HELMET);
                        // Diamond duelist set.
                        output.accept(DIAMOND_DUELIST_CHESTPLATE);
                        output.accept(DIAMOND_DUELIST_LEGGINGS);
                        output.accept(DIAMOND_DUELIST_BOOTS);
                        output.accept(NETHERITE_DUELIST_HELMET);
                        // Netherite duelist set.
                        output.accept(NETHERITE_DUELIST_CHESTPLATE);
                        output.accept(NETHERITE_DUELIST_LEGGINGS);
                        output.accept(NETHERITE_DUELIST_BOOTS);
                        // Appends the hides, leathers, leather kits and skinning knife declared
                        // further down.
                        leatherExtras(output);
                    })
                    .build());

    // Noms des frames des VFX.
    private static final String[] VFX_FRAME_NAMES = buildVfxFrameNames();

    /**
     * Builds the frame names once, during static initialization; each call below adds one name per
     * frame, numbered from 1.
     */
    private static String[] buildVfxFrameNames() {
        // A growable list, since the total count is only known after all calls.
        List<String> names = new ArrayList<>();
        // Adds divine_immolation_1 through divine_immolation_6.
        addFrames(names, "divine_immolation", 6);
        // divine_impact_1 through divine_impact_8.
        addFrames(names, "divine_impact", 8);
        // luminous_wave_1 through luminous_wave_9.
        addFrames(names, "luminous_wave", 9);
        // tear_impact_1 through tear_impact_8, for 6 + 8 + 9 + 8 = 31 names in all.
        addFrames(names, "tear_impact", 8);
        // Copied into an array in insertion order; registerVfxFrames later walks it to register
        // one simple item per name.
        return names.toArray(new String[0]);
    }

    /**
     * Adds prefix_1 to prefix_count inclusive; a count of zero or less adds nothing.
     */
    private static void addFrames(List<String> names, String prefix, int count) {
        for (int i = 1; i <= count; i++) {
            // The separator is an underscore, so "tear_impact" with 3 gives "tear_impact_3", which
            // becomes the registry id.
            names.add(prefix + "_" + i);
        }
    }

    // Log node placers
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_SMALL =
            ITEMS.register("log_node_placer_small",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Each placer carries its LogNodeEntity size; the medium one is also the woodcutting tab's
     * icon.
     */
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_MEDIUM =
            ITEMS.register("log_node_placer_medium",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.MEDIUM, new Item.Properties()));
    /**
     * Large log placer with a default Item.Properties, so it stacks to the usual 64.
     */
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_LARGE =
            ITEMS.register("log_node_placer_large",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.LARGE, new Item.Properties()));

    // Tomato cultivation — graines + fruit.
    public static final DeferredItem<CropSeedsItem> TOMATO_SEEDS =
            ITEMS.register("tomato_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.TOMATO));
    /**
     * The food properties set 3 nutrition; saturation is nutrition × modifier × 2, so 3 × 0.5 × 2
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
     * The block is read inside the supplier, so FoxBlocks.COOKING_TABLE is resolved only when
     * items register, after the block registry has filled.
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
     * DishItem takes a plain tooltip string and a final flag; across this file the flag is true on
     * exactly the dishes capped at stacksTo(16). 8 nutrition at 0.9 gives 14.4 saturation.
     */
    public static final DeferredItem<Item> BRUSCHETTA = ITEMS.register("bruschetta",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f).build()),
                    "Très nourrissante", false));
    public static final DeferredItem<Item> STUFFED_TOMATO = ITEMS.register("stuffed_tomato",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 0), 1.0f).build()),
                    "Force pendant 1 min", false));
    /**
     * Regeneration II for 200 ticks (10 s) and Absorption II for 2400 ticks (2 min), as the text
     * says. 8 × 1.2 × 2 gives 19.2 saturation, though the game never lets saturation exceed the
     * current food level.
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
     * Seed items pass their CropKind explicitly; the id string and the kind must agree, since the
     * comment further down says ids follow CropKind.id.
     */
    public static final DeferredItem<CropSeedsItem> ANCIENT_WHEAT_SEEDS =
            ITEMS.register("ancient_wheat_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.ANCIENT_WHEAT));
    /**
     * Chili seeds.
     */
    public static final DeferredItem<CropSeedsItem> CHILI_SEEDS =
            ITEMS.register("chili_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CHILI));
    /**
     * Moonberry seeds.
     */
    public static final DeferredItem<CropSeedsItem> MOONBERRY_SEEDS =
            ITEMS.register("moonberry_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.MOONBERRY));
    /**
     * Corn seeds; these entries are not accepted by name in any tab, because the agriculture tab
     * builds seed stacks per kind and level through FarmingData.seeds.
     */
    public static final DeferredItem<CropSeedsItem> CORN_SEEDS =
            ITEMS.register("corn_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CORN));

    /**
     * Registered as foxdeathmod:carrot, so it sits beside the vanilla carrot rather than replacing
     * it. 3 × 0.6 × 2 = 3.6 saturation.
     */
    public static final DeferredItem<Item> CARROT = ITEMS.register("carrot",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6f).build())));
    /**
     * A crop with no food properties, so it cannot be eaten.
     */
    public static final DeferredItem<Item> ANCIENT_WHEAT =
            ITEMS.register("ancient_wheat", () -> new Item(new Item.Properties()));
    /**
     * 1 nutrition, 1 × 0.2 × 2 = 0.4 saturation, the smallest food value in this block.
     */
    public static final DeferredItem<Item> CHILI = ITEMS.register("chili",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.2f).build())));
    /**
     * alwaysEdible plus Night Vision for 400 ticks, i.e. 20 s, on every bite.
     */
    public static final DeferredItem<Item> MOONBERRY = ITEMS.register("moonberry",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0), 1.0f).build())));
    /**
     * Corn: 3 nutrition, 2.4 saturation.
     */
    public static final DeferredItem<Item> CORN = ITEMS.register("corn",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.4f).build())));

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
    /**
     * No effect, but 7 × 1.2 × 2 = 16.8 saturation, which is what "rassasie longtemps" refers to.
     */
    public static final DeferredItem<Item> ANCIENT_BREAD = ITEMS.register("ancient_bread",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(1.2f).build()),
                    "Rassasie longtemps", false));
    /**
     * Two effects at probability 1: Strength for 2400 ticks (2 min) and Fire Resistance for 1200
     * ticks (1 min).
     */
    public static final DeferredItem<Item> CHILI_STEW = ITEMS.register("chili_stew",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 2400, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0), 1.0f).build()),
                    "Force 2 min + résistance au feu 1 min", true));
    /**
     * Night Vision for 3600 ticks (3 min) plus 100 ticks (5 s) of Regeneration, the short duration
     * the later note gives for an effect with no time in its text.
     */
    public static final DeferredItem<Item> MOONBERRY_TART = ITEMS.register("moonberry_tart",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.8f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Vision nocturne 3 min + régénération", false));
    /**
     * Plain dish: 6 nutrition, 7.2 saturation, no effect, default stack size.
     */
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
                            // Five levels per CropKind; each stack has count 1, which the tab
                            // builder requires, and each kind adds five stacks, so the tab grows
                            // by five per new CropKind.
                            for (int lvl = 1; lvl <= 5; lvl++)
                                output.accept(FarmingData.seeds(kind, lvl, 1));
                        }
                        // Récoltes brutes
                        output.accept(TOMATO);
                        // The golden tomato comes from FarmingData as a count-1 stack rather than
                        // from the GOLDEN_TOMATO holder.
                        output.accept(FarmingData.goldenTomato(1));
                        // Raw harvests declared before this tab can be named directly; later ones
                        // go through agricultureExtras.
                        output.accept(CARROT);
                        output.accept(ANCIENT_WHEAT);
                        output.accept(CHILI);
                        output.accept(MOONBERRY);
                        output.accept(CORN);
                        // Blocs
                        output.accept(FUSION_ALTAR);
                        // The cooking table follows the fusion altar in the blocks group.
                        output.accept(COOKING_TABLE);
                        // Plats
                        output.accept(TOMATO_SOUP);
                        // Dishes in registration order.
                        output.accept(BRUSCHETTA);
                        output.accept(STUFFED_TOMATO);
                        output.accept(GOLDEN_SOUP);
                        // Farmer stew and the dishes after it belong to the second batch of crops.
                        output.accept(FARMER_STEW);
                        output.accept(CARROT_SOUP);
                        output.accept(ANCIENT_BREAD);
                        output.accept(CHILI_STEW);
                        output.accept(MOONBERRY_TART);
                        // Grilled corn closes the dishes named directly here.
                        output.accept(GRILLED_CORN);
                        // Adds the Elvania harvests, wild plants, culture blocks, grilled meats,
                        // the tiered dishes and the recipe scroll.
                        agricultureExtras(output);
                    })
                    .build());
    
    /**
     * Woodcutting tab: the three log placers, then the wood items from woodExtras.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BUCHERONNAGE_TAB = TABS.register("bucheronnage_tab",
        () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.foxdeathmod.bucheronnage"))
            .icon(() -> LOG_PLACER_MEDIUM.get().getDefaultInstance())
            .displayItems((params, output) -> {
            // Small placer first, then medium and large.
            output.accept(LOG_PLACER_SMALL);
            output.accept(LOG_PLACER_MEDIUM);
            output.accept(LOG_PLACER_LARGE);
            // The logs, planks and beam tiers registered later are appended here.
            woodExtras(output); })
        .build());

    // ── Spawners de minerai ───────────────────────────────────────────────────

    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_SMALL  = ITEMS.register("iron_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.SMALL,  new Item.Properties()));
    /**
     * Iron is the only surface ore with an explicit _medium id; the other surface ores use their
     * unsuffixed id for MEDIUM.
     */
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_MEDIUM = ITEMS.register("iron_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    /**
     * Large iron placer.
     */
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_LARGE  = ITEMS.register("iron_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.LARGE,  new Item.Properties()));
    /**
     * The unsuffixed gold placer places a MEDIUM node; the _small and _large gold ids are
     * registered further down.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER = ITEMS.register("gold_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Copper, medium size under the plain id.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER = ITEMS.register("copper_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Coal, medium size.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER = ITEMS.register("coal_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Redstone, medium size.
     */
    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER = ITEMS.register("redstone_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Lapis, medium size.
     */
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER = ITEMS.register("lapis_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Diamond, medium size.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER = ITEMS.register("diamond_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Emerald, medium size.
     */
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER = ITEMS.register("emerald_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));

    // Tailles supplémentaires pour les autres types de minerai
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_SMALL = ITEMS.register("gold_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * Large gold; with the plain id above, gold covers all three sizes.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_LARGE = ITEMS.register("gold_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Small copper.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER_SMALL = ITEMS.register("copper_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * Large copper.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER_LARGE = ITEMS.register("copper_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Small coal.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER_SMALL = ITEMS.register("coal_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * Large coal.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER_LARGE = ITEMS.register("coal_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Small redstone.
     */
    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER_SMALL = ITEMS.register("redstone_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * Large redstone.
     */
    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER_LARGE = ITEMS.register("redstone_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Small lapis.
     */
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER_SMALL = ITEMS.register("lapis_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * Large lapis.
     */
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER_LARGE = ITEMS.register("lapis_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Small diamond.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER_SMALL = ITEMS.register("diamond_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * Large diamond.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER_LARGE = ITEMS.register("diamond_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Small emerald.
     */
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER_SMALL = ITEMS.register("emerald_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * Large emerald, completing the surface ores in three sizes each.
     */
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER_LARGE = ITEMS.register("emerald_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Deepslate ores always spell out all three sizes, so every deepslate id ends in _small,
     * _medium or _large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_iron_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Deepslate iron, medium.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_iron_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    /**
     * Deepslate iron, large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_iron_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    /**
     * Deepslate gold, small.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_gold_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Deepslate gold, medium.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_gold_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    /**
     * Deepslate gold, large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_gold_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    /**
     * Deepslate copper, small.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_copper_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Deepslate copper, medium.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_copper_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    /**
     * Deepslate copper, large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_copper_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    /**
     * Deepslate coal, small.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_coal_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Deepslate coal, medium.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_coal_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    /**
     * Deepslate coal, large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_coal_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    /**
     * Deepslate redstone, small.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_redstone_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Deepslate redstone, medium.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_redstone_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    /**
     * Deepslate redstone, large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_redstone_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    /**
     * Deepslate lapis, small.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_lapis_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_LAPIS, IronOreNodeEntity.Size.SMALL, new Item.Properties()));

    /**
     * Same constructor, spread over several lines: ore type, size, properties.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_lapis_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_LAPIS,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    /**
     * Deepslate lapis, large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_lapis_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_LAPIS,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    /**
     * Deepslate diamond, small.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_SMALL =
            ITEMS.register("deepslate_diamond_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    /**
     * Deepslate diamond, medium.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_diamond_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    /**
     * Deepslate diamond, large.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_DIAMOND_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_diamond_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_DIAMOND,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    /**
     * Deepslate emerald, small.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_SMALL =
            ITEMS.register("deepslate_emerald_ore_node_placer_small",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.SMALL,
                            new Item.Properties()));

    /**
     * Deepslate emerald, medium.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_MEDIUM =
            ITEMS.register("deepslate_emerald_ore_node_placer_medium",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.MEDIUM,
                            new Item.Properties()));

    /**
     * Deepslate emerald, large; eight deepslate ores times three sizes give twenty-four deepslate
     * placers.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_EMERALD_ORE_PLACER_LARGE =
            ITEMS.register("deepslate_emerald_ore_node_placer_large",
                    () -> new IronOreNodePlacerItem(
                            IronOreNodeEntity.OreType.DEEPSLATE_EMERALD,
                            IronOreNodeEntity.Size.LARGE,
                            new Item.Properties()));

    /**
     * Mining tab: the icon is the medium iron placer, and the list runs surface ores, their extra
     * sizes, then deepslate.
     */
    public static final DeferredHolder<net.minecraft.world.item.CreativeModeTab, net.minecraft.world.item.CreativeModeTab> MINAGE_TAB =
            TABS.register("minage_tab", () -> net.minecraft.world.item.CreativeModeTab.builder()
                    .title(net.minecraft.network.chat.Component.translatable("itemGroup.foxdeathmod.minage"))
                    .icon(() -> IRON_ORE_PLACER_MEDIUM.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // ── Minerais de base ─────────────────────────────────────────────────
                        output.accept(IRON_ORE_PLACER_SMALL);
                        // Iron in all three sizes comes first.
                        output.accept(IRON_ORE_PLACER_MEDIUM);
                        // Large iron.
                        output.accept(IRON_ORE_PLACER_LARGE);
                        // From here to emerald, each plain id is the MEDIUM node of its ore.
                        output.accept(COAL_ORE_PLACER);
                        // Medium copper.
                        output.accept(COPPER_ORE_PLACER);
                        // Medium gold.
                        output.accept(GOLD_ORE_PLACER);
                        // Medium redstone.
                        output.accept(REDSTONE_ORE_PLACER);
                        // Medium lapis.
                        output.accept(LAPIS_ORE_PLACER);
                        // Medium diamond.
                        output.accept(DIAMOND_ORE_PLACER);
                        // Medium emerald.
                        output.accept(EMERALD_ORE_PLACER);

                        // ── OR ───────────────────────────────────────────────────────────────
                        output.accept(GOLD_ORE_PLACER_SMALL);
                        // Large gold; the small one is listed just above.
                        output.accept(GOLD_ORE_PLACER_LARGE);

                        // ── CUIVRE ───────────────────────────────────────────────────────────
                        output.accept(COPPER_ORE_PLACER_SMALL);
                        // Large copper.
                        output.accept(COPPER_ORE_PLACER_LARGE);

                        // ── CHARBON ──────────────────────────────────────────────────────────
                        output.accept(COAL_ORE_PLACER_SMALL);
                        // Large coal.
                        output.accept(COAL_ORE_PLACER_LARGE);

                        // ── REDSTONE ─────────────────────────────────────────────────────────
                        output.accept(REDSTONE_ORE_PLACER_SMALL);
                        // Large redstone.
                        output.accept(REDSTONE_ORE_PLACER_LARGE);

                        // ── LAPIS ────────────────────────────────────────────────────────────
                        output.accept(LAPIS_ORE_PLACER_SMALL);
                        // Large lapis.
                        output.accept(LAPIS_ORE_PLACER_LARGE);

                        // ── DIAMANT ──────────────────────────────────────────────────────────
                        output.accept(DIAMOND_ORE_PLACER_SMALL);
                        // Large diamond.
                        output.accept(DIAMOND_ORE_PLACER_LARGE);

                        // ── ÉMERAUDE ─────────────────────────────────────────────────────────
                        output.accept(EMERALD_ORE_PLACER_SMALL);
                        // Large emerald, the last surface placer.
                        output.accept(EMERALD_ORE_PLACER_LARGE);


                        // ── FER ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_SMALL);
                        // Deepslate iron, medium.
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_MEDIUM);
                        // Deepslate iron, large.
                        output.accept(DEEPSLATE_IRON_ORE_PLACER_LARGE);

                        // ── OR ───────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_SMALL);
                        // Deepslate gold, medium.
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_MEDIUM);
                        // Deepslate gold, large.
                        output.accept(DEEPSLATE_GOLD_ORE_PLACER_LARGE);

                        // ── CUIVRE ───────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_SMALL);
                        // Deepslate copper, medium.
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_MEDIUM);
                        // Deepslate copper, large.
                        output.accept(DEEPSLATE_COPPER_ORE_PLACER_LARGE);

                        // ── CHARBON ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_SMALL);
                        // Deepslate coal, medium.
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_MEDIUM);
                        // Deepslate coal, large.
                        output.accept(DEEPSLATE_COAL_ORE_PLACER_LARGE);

                        // ── REDSTONE ─────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_SMALL);
                        // Deepslate redstone, medium.
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_MEDIUM);
                        // Deepslate redstone, large.
                        output.accept(DEEPSLATE_REDSTONE_ORE_PLACER_LARGE);

                        // ── LAPIS ────────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_SMALL);
                        // Deepslate lapis, medium.
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_MEDIUM);
                        // Deepslate lapis, large.
                        output.accept(DEEPSLATE_LAPIS_ORE_PLACER_LARGE);

                        // ── DIAMANT ──────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_SMALL);
                        // Deepslate diamond, medium.
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_MEDIUM);
                        // Deepslate diamond, large.
                        output.accept(DEEPSLATE_DIAMOND_ORE_PLACER_LARGE);

                        // ── ÉMERAUDE ─────────────────────────────────────────────────────────
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_SMALL);
                        // Deepslate emerald, medium.
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_MEDIUM);
                        // Deepslate emerald, large.
                        output.accept(DEEPSLATE_EMERALD_ORE_PLACER_LARGE);
                        // Appends raw ores, dusts, ingots and cast-iron utensils registered later
                        // in the class.
                        miningExtras(output);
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
     * The entity type is fetched with get() inside the supplier, so it is read at item
     * registration time, not when this field is initialized.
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
                        // Adult deer egg; it is also the icon.
                        output.accept(DEER_SPAWN_EGG);
                        // Fawn egg.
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
     * Custom spawn eggs take a CustomMobType instead of an entity type, followed by the two egg
     * colours.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_ARCHER_SPAWN_EGG =
            ITEMS.register("skeleton_archer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_ARCHER,
                            0x8B7355, 0x3E2C1C,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * Bandit egg.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_BANDIT_SPAWN_EGG =
            ITEMS.register("skeleton_bandit_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_BANDIT,
                            0x5C3A21, 0x8B0000,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * Mage egg.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_MAGE_SPAWN_EGG =
            ITEMS.register("skeleton_mage_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_MAGE,
                            0x2E1A47, 0x9B59B6,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * Shield bearer egg.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_SHIELD_BEARER_SPAWN_EGG =
            ITEMS.register("skeleton_shield_bearer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_SHIELD_BEARER,
                            0x7A7A7A, 0xC0C0C0,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * Warrior egg.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> SKELETON_WARRIOR_SPAWN_EGG =
            ITEMS.register("skeleton_warrior_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.SKELETON_WARRIOR,
                            0x6B2E0A, 0xD2691E,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * Necromancer egg.
     */
    public static final DeferredItem<com.dornetor.mod.item.CustomMobSpawnEggItem> NECROMANCER_SPAWN_EGG =
            ITEMS.register("necromancer_spawn_egg",
                    () -> new com.dornetor.mod.item.CustomMobSpawnEggItem(
                            com.dornetor.mod.entity.CustomMobType.NECROMANCER,
                            0x1A1A1A, 0x2ECC71,
                            new net.minecraft.world.item.Item.Properties()));

    /**
     * Shroomling egg, the last hostile-mob egg.
     */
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
                        // Listed in the same order they are registered; the grunt egg is also the
                        // icon.
                        output.accept(SKELETON_GRUNT_SPAWN_EGG);
                        // Archer egg.
                        output.accept(SKELETON_ARCHER_SPAWN_EGG);
                        // Bandit egg.
                        output.accept(SKELETON_BANDIT_SPAWN_EGG);
                        // Mage egg.
                        output.accept(SKELETON_MAGE_SPAWN_EGG);
                        // Shield bearer egg.
                        output.accept(SKELETON_SHIELD_BEARER_SPAWN_EGG);
                        // Warrior egg.
                        output.accept(SKELETON_WARRIOR_SPAWN_EGG);
                        // Necromancer egg.
                        output.accept(NECROMANCER_SPAWN_EGG);
                        // Shroomling egg.
                        output.accept(SHROOMLING_SPAWN_EGG);
                    })
                    .build());
    // ── SAC ────────────────────────────────────────────────────────────────
    public static final DeferredItem<BagItem> SAC_EN_TOILE = ITEMS.register("sac_en_toile",
            () -> new BagItem(8, new Item.Properties().stacksTo(1)));

    /**
     * Bags take their slot count first: this one holds 16, twice the 8 of the canvas bag;
     * stacksTo(1) keeps each bag in its own slot.
     */
    public static final DeferredItem<BagItem> GRAND_SAC = ITEMS.register("grand_sac",
            () -> new BagItem(16, new Item.Properties().stacksTo(1)));

    /**
     * Bag tab with the big bag as icon; the cloth bags and pouches come from bagExtras.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SACS_TAB = TABS.register("sacs_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.sacs"))
                    .icon(() -> GRAND_SAC.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Canvas bag, 8 slots.
                        output.accept(SAC_EN_TOILE);
                        // Big bag, 16 slots.
                        output.accept(GRAND_SAC);
                        // Appends the six cloth bags and every pouch.
                        bagExtras(output);
                    }).build());

    // ── Frames VFX : un item simple par nom de frame ───────────────────────
    public static final Map<String, DeferredItem<Item>> VFX_FRAMES = registerVfxFrames();

    /**
     * Needs VFX_FRAME_NAMES to be filled already. It is, because that field is declared much
     * earlier and static fields initialize in textual order; declared below VFX_FRAMES it would
     * still be null here.
     */
    private static Map<String, DeferredItem<Item>> registerVfxFrames() {
        // A HashMap keeps no order; that does not matter here because no tab iterates these
        // frames.
        Map<String, DeferredItem<Item>> map = new HashMap<>();
        // registerSimpleItem makes a plain Item with default properties under the frame name, so
        // the ids are "divine_impact_1" and so on; 31 entries in all.
        for (String name : VFX_FRAME_NAMES)
            map.put(name, ITEMS.registerSimpleItem(name));
        // The map is returned as built and is keyed by frame name.
        return map;
    }


    // =========================================================================
    // CULTURES D'ELVANIA : graines (une par CropKind) + récolte
    // =========================================================================
    // Les ids suivent CropKind.id : "<id>_seeds" pour les graines, "<id>" pour la récolte.

    // Vigne, courges et buissons.
    public static final DeferredItem<CropSeedsItem> GRAPE_SEEDS =
            ITEMS.register("grape_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.GRAPE));
    /**
     * Hops seeds, id "<id>_seeds" as the heading says.
     */
    public static final DeferredItem<CropSeedsItem> HOPS_SEEDS =
            ITEMS.register("hops_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.HOPS));
    /**
     * foxdeathmod:pumpkin_seeds, distinct from the vanilla pumpkin seeds by namespace.
     */
    public static final DeferredItem<CropSeedsItem> PUMPKIN_SEEDS =
            ITEMS.register("pumpkin_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.PUMPKIN));
    /**
     * Melon seeds in this namespace.
     */
    public static final DeferredItem<CropSeedsItem> MELON_SEEDS =
            ITEMS.register("melon_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.MELON));
    /**
     * Strawberry seeds.
     */
    public static final DeferredItem<CropSeedsItem> STRAWBERRY_SEEDS =
            ITEMS.register("strawberry_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.STRAWBERRY));
    /**
     * Blueberry seeds.
     */
    public static final DeferredItem<CropSeedsItem> BLUEBERRY_SEEDS =
            ITEMS.register("blueberry_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.BLUEBERRY));
    /**
     * 2 nutrition, 1.2 saturation.
     */
    public static final DeferredItem<Item> GRAPE = ITEMS.register("grape",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build())));
    /**
     * Hops have no food properties and cannot be eaten.
     */
    public static final DeferredItem<Item> HOPS =
            ITEMS.register("hops", () -> new Item(new Item.Properties()));
    /**
     * This pumpkin is a plain inedible item, not a block.
     */
    public static final DeferredItem<Item> PUMPKIN =
            ITEMS.register("pumpkin", () -> new Item(new Item.Properties()));
    /**
     * 2 nutrition, 1.2 saturation.
     */
    public static final DeferredItem<Item> MELON = ITEMS.register("melon",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build())));
    /**
     * Strawberry, same values as grape and melon.
     */
    public static final DeferredItem<Item> STRAWBERRY = ITEMS.register("strawberry",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build())));
    /**
     * Modifier 0.2 gives 0.8 saturation.
     */
    public static final DeferredItem<Item> BLUEBERRY = ITEMS.register("blueberry",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).build())));

    // Tubercules, légumes et aromates.
    public static final DeferredItem<CropSeedsItem> SWEET_POTATO_SEEDS =
            ITEMS.register("sweet_potato_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.SWEET_POTATO));
    /**
     * Radish seeds.
     */
    public static final DeferredItem<CropSeedsItem> RADISH_SEEDS =
            ITEMS.register("radish_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.RADISH));
    /**
     * Onion seeds.
     */
    public static final DeferredItem<CropSeedsItem> ONION_SEEDS =
            ITEMS.register("onion_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.ONION));
    /**
     * Garlic seeds.
     */
    public static final DeferredItem<CropSeedsItem> GARLIC_SEEDS =
            ITEMS.register("garlic_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.GARLIC));
    /**
     * Lettuce seeds.
     */
    public static final DeferredItem<CropSeedsItem> LETTUCE_SEEDS =
            ITEMS.register("lettuce_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.LETTUCE));
    /**
     * Basil seeds.
     */
    public static final DeferredItem<CropSeedsItem> BASIL_SEEDS =
            ITEMS.register("basil_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.BASIL));
    /**
     * Thyme seeds.
     */
    public static final DeferredItem<CropSeedsItem> THYME_SEEDS =
            ITEMS.register("thyme_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.THYME));
    /**
     * 2 nutrition, 1.2 saturation.
     */
    public static final DeferredItem<Item> SWEET_POTATO = ITEMS.register("sweet_potato",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build())));
    /**
     * Modifier 0.4 gives 1.6 saturation.
     */
    public static final DeferredItem<Item> RADISH = ITEMS.register("radish",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.4f).build())));
    /**
     * 1 nutrition, 0.4 saturation.
     */
    public static final DeferredItem<Item> ONION = ITEMS.register("onion",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.2f).build())));
    /**
     * Garlic is an ingredient only, not food.
     */
    public static final DeferredItem<Item> GARLIC =
            ITEMS.register("garlic", () -> new Item(new Item.Properties()));
    /**
     * 2 nutrition, 1.2 saturation.
     */
    public static final DeferredItem<Item> LETTUCE = ITEMS.register("lettuce",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build())));
    /**
     * Basil, not edible.
     */
    public static final DeferredItem<Item> BASIL =
            ITEMS.register("basil", () -> new Item(new Item.Properties()));
    /**
     * Thyme, not edible.
     */
    public static final DeferredItem<Item> THYME =
            ITEMS.register("thyme", () -> new Item(new Item.Properties()));

    // Fruitiers, riz et champignon d'ombre.
    public static final DeferredItem<CropSeedsItem> LEMON_SEEDS =
            ITEMS.register("lemon_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.LEMON));
    /**
     * Peach seeds.
     */
    public static final DeferredItem<CropSeedsItem> PEACH_SEEDS =
            ITEMS.register("peach_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.PEACH));
    /**
     * Pear seeds.
     */
    public static final DeferredItem<CropSeedsItem> PEAR_SEEDS =
            ITEMS.register("pear_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.PEAR));
    /**
     * Rice seeds.
     */
    public static final DeferredItem<CropSeedsItem> RICE_SEEDS =
            ITEMS.register("rice_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.RICE));
    /**
     * Cave mushroom seeds.
     */
    public static final DeferredItem<CropSeedsItem> CAVE_MUSHROOM_SEEDS =
            ITEMS.register("cave_mushroom_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CAVE_MUSHROOM));
    /**
     * 2 nutrition, 0.8 saturation.
     */
    public static final DeferredItem<Item> LEMON = ITEMS.register("lemon",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).build())));
    /**
     * 4 nutrition, 2.4 saturation.
     */
    public static final DeferredItem<Item> PEACH = ITEMS.register("peach",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3f).build())));
    /**
     * Pear, same values as peach.
     */
    public static final DeferredItem<Item> PEAR = ITEMS.register("pear",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.3f).build())));
    /**
     * Rice, not edible raw.
     */
    public static final DeferredItem<Item> RICE =
            ITEMS.register("rice", () -> new Item(new Item.Properties()));
    /**
     * Cave mushroom, not edible.
     */
    public static final DeferredItem<Item> CAVE_MUSHROOM =
            ITEMS.register("cave_mushroom", () -> new Item(new Item.Properties()));

    // Cultures par palier.
    public static final DeferredItem<CropSeedsItem> ROSEHEART_SEEDS =
            ITEMS.register("roseheart_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.ROSEHEART));
    /**
     * Titan root seeds.
     */
    public static final DeferredItem<CropSeedsItem> TITAN_ROOT_SEEDS =
            ITEMS.register("titan_root_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.TITAN_ROOT));
    /**
     * Ember flower seeds.
     */
    public static final DeferredItem<CropSeedsItem> EMBER_FLOWER_SEEDS =
            ITEMS.register("ember_flower_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.EMBER_FLOWER));
    /**
     * Moon sage seeds.
     */
    public static final DeferredItem<CropSeedsItem> MOON_SAGE_SEEDS =
            ITEMS.register("moon_sage_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.MOON_SAGE));
    /**
     * Gold clover seeds.
     */
    public static final DeferredItem<CropSeedsItem> GOLD_CLOVER_SEEDS =
            ITEMS.register("gold_clover_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.GOLD_CLOVER));
    /**
     * Wind moss seeds.
     */
    public static final DeferredItem<CropSeedsItem> WIND_MOSS_SEEDS =
            ITEMS.register("wind_moss_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.WIND_MOSS));
    /**
     * Truffle seeds.
     */
    public static final DeferredItem<CropSeedsItem> TRUFFLE_SEEDS =
            ITEMS.register("truffle_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.TRUFFLE));
    /**
     * Every tiered harvest from here on is a plain inedible item.
     */
    public static final DeferredItem<Item> ROSEHEART =
            ITEMS.register("roseheart", () -> new Item(new Item.Properties()));
    /**
     * Titan root; it also has an alchemy extract registered under titan_root_extract.
     */
    public static final DeferredItem<Item> TITAN_ROOT =
            ITEMS.register("titan_root", () -> new Item(new Item.Properties()));
    /**
     * Ember flower.
     */
    public static final DeferredItem<Item> EMBER_FLOWER =
            ITEMS.register("ember_flower", () -> new Item(new Item.Properties()));
    /**
     * Moon sage.
     */
    public static final DeferredItem<Item> MOON_SAGE =
            ITEMS.register("moon_sage", () -> new Item(new Item.Properties()));
    /**
     * Gold clover.
     */
    public static final DeferredItem<Item> GOLD_CLOVER =
            ITEMS.register("gold_clover", () -> new Item(new Item.Properties()));
    /**
     * Wind moss.
     */
    public static final DeferredItem<Item> WIND_MOSS =
            ITEMS.register("wind_moss", () -> new Item(new Item.Properties()));
    /**
     * Truffle.
     */
    public static final DeferredItem<Item> TRUFFLE =
            ITEMS.register("truffle", () -> new Item(new Item.Properties()));

    // Fibres.
    public static final DeferredItem<CropSeedsItem> HEMP_SEEDS =
            ITEMS.register("hemp_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.HEMP));
    /**
     * Jute seeds.
     */
    public static final DeferredItem<CropSeedsItem> JUTE_SEEDS =
            ITEMS.register("jute_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.JUTE));
    /**
     * Cotton seeds.
     */
    public static final DeferredItem<CropSeedsItem> COTTON_SEEDS =
            ITEMS.register("cotton_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.COTTON));
    /**
     * Raw hemp fibre.
     */
    public static final DeferredItem<Item> HEMP =
            ITEMS.register("hemp", () -> new Item(new Item.Properties()));
    /**
     * Raw jute fibre.
     */
    public static final DeferredItem<Item> JUTE =
            ITEMS.register("jute", () -> new Item(new Item.Properties()));
    /**
     * Raw cotton fibre.
     */
    public static final DeferredItem<Item> COTTON =
            ITEMS.register("cotton", () -> new Item(new Item.Properties()));

    // Herbes d'alchimie.
    public static final DeferredItem<CropSeedsItem> HEART_FLOWER_SEEDS =
            ITEMS.register("heart_flower_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.HEART_FLOWER));
    /**
     * Frost bell seeds.
     */
    public static final DeferredItem<CropSeedsItem> FROST_BELL_SEEDS =
            ITEMS.register("frost_bell_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.FROST_BELL));
    /**
     * Mist thorn seeds.
     */
    public static final DeferredItem<CropSeedsItem> MIST_THORN_SEEDS =
            ITEMS.register("mist_thorn_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.MIST_THORN));
    /**
     * Dawn light seeds.
     */
    public static final DeferredItem<CropSeedsItem> DAWN_LIGHT_SEEDS =
            ITEMS.register("dawn_light_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.DAWN_LIGHT));
    /**
     * Blood root seeds.
     */
    public static final DeferredItem<CropSeedsItem> BLOOD_ROOT_SEEDS =
            ITEMS.register("blood_root_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.BLOOD_ROOT));
    /**
     * Ether mushroom seeds.
     */
    public static final DeferredItem<CropSeedsItem> ETHER_MUSHROOM_SEEDS =
            ITEMS.register("ether_mushroom_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.ETHER_MUSHROOM));
    /**
     * Dream veil seeds.
     */
    public static final DeferredItem<CropSeedsItem> DREAM_VEIL_SEEDS =
            ITEMS.register("dream_veil_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.DREAM_VEIL));
    /**
     * The herb's id is also the key of its extract in EXTRACTS, so "heart_flower" maps to
     * "heart_flower_extract".
     */
    public static final DeferredItem<Item> HEART_FLOWER =
            ITEMS.register("heart_flower", () -> new Item(new Item.Properties()));
    /**
     * Frost bell.
     */
    public static final DeferredItem<Item> FROST_BELL =
            ITEMS.register("frost_bell", () -> new Item(new Item.Properties()));
    /**
     * Mist thorn.
     */
    public static final DeferredItem<Item> MIST_THORN =
            ITEMS.register("mist_thorn", () -> new Item(new Item.Properties()));
    /**
     * Dawn light.
     */
    public static final DeferredItem<Item> DAWN_LIGHT =
            ITEMS.register("dawn_light", () -> new Item(new Item.Properties()));
    /**
     * Blood root.
     */
    public static final DeferredItem<Item> BLOOD_ROOT =
            ITEMS.register("blood_root", () -> new Item(new Item.Properties()));
    /**
     * Ether mushroom.
     */
    public static final DeferredItem<Item> ETHER_MUSHROOM =
            ITEMS.register("ether_mushroom", () -> new Item(new Item.Properties()));
    /**
     * Dream veil.
     */
    public static final DeferredItem<Item> DREAM_VEIL =
            ITEMS.register("dream_veil", () -> new Item(new Item.Properties()));

    // Tropicaux, céréales, épices.
    public static final DeferredItem<CropSeedsItem> DATE_SEEDS =
            ITEMS.register("date_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.DATE));
    /**
     * Prickly pear seeds.
     */
    public static final DeferredItem<CropSeedsItem> PRICKLY_PEAR_SEEDS =
            ITEMS.register("prickly_pear_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.PRICKLY_PEAR));
    /**
     * Sorghum seeds.
     */
    public static final DeferredItem<CropSeedsItem> SORGHUM_SEEDS =
            ITEMS.register("sorghum_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.SORGHUM));
    /**
     * Chickpea seeds.
     */
    public static final DeferredItem<CropSeedsItem> CHICKPEA_SEEDS =
            ITEMS.register("chickpea_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CHICKPEA));
    /**
     * Sesame seeds.
     */
    public static final DeferredItem<CropSeedsItem> SESAME_SEEDS =
            ITEMS.register("sesame_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.SESAME));
    /**
     * Pomegranate seeds.
     */
    public static final DeferredItem<CropSeedsItem> POMEGRANATE_SEEDS =
            ITEMS.register("pomegranate_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.POMEGRANATE));
    /**
     * Aloe seeds.
     */
    public static final DeferredItem<CropSeedsItem> ALOE_SEEDS =
            ITEMS.register("aloe_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.ALOE));
    /**
     * Saffron seeds.
     */
    public static final DeferredItem<CropSeedsItem> SAFFRON_SEEDS =
            ITEMS.register("saffron_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.SAFFRON));
    /**
     * Cacao seeds.
     */
    public static final DeferredItem<CropSeedsItem> CACAO_SEEDS =
            ITEMS.register("cacao_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CACAO));
    /**
     * Banana seeds.
     */
    public static final DeferredItem<CropSeedsItem> BANANA_SEEDS =
            ITEMS.register("banana_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.BANANA));
    /**
     * Pineapple seeds.
     */
    public static final DeferredItem<CropSeedsItem> PINEAPPLE_SEEDS =
            ITEMS.register("pineapple_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.PINEAPPLE));
    /**
     * Coffee seeds.
     */
    public static final DeferredItem<CropSeedsItem> COFFEE_SEEDS =
            ITEMS.register("coffee_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.COFFEE));
    /**
     * Peanut seeds.
     */
    public static final DeferredItem<CropSeedsItem> PEANUT_SEEDS =
            ITEMS.register("peanut_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.PEANUT));
    /**
     * 3 nutrition, 2.4 saturation.
     */
    public static final DeferredItem<Item> DATE = ITEMS.register("date",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.4f).build())));
    /**
     * 2 nutrition, 1.2 saturation.
     */
    public static final DeferredItem<Item> PRICKLY_PEAR = ITEMS.register("prickly_pear",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build())));
    /**
     * Sorghum, not edible.
     */
    public static final DeferredItem<Item> SORGHUM =
            ITEMS.register("sorghum", () -> new Item(new Item.Properties()));
    /**
     * Chickpea, not edible.
     */
    public static final DeferredItem<Item> CHICKPEA =
            ITEMS.register("chickpea", () -> new Item(new Item.Properties()));
    /**
     * Sesame, not edible.
     */
    public static final DeferredItem<Item> SESAME =
            ITEMS.register("sesame", () -> new Item(new Item.Properties()));
    /**
     * 4 nutrition, 3.2 saturation.
     */
    public static final DeferredItem<Item> POMEGRANATE = ITEMS.register("pomegranate",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.4f).build())));
    /**
     * Aloe.
     */
    public static final DeferredItem<Item> ALOE =
            ITEMS.register("aloe", () -> new Item(new Item.Properties()));
    /**
     * Saffron.
     */
    public static final DeferredItem<Item> SAFFRON =
            ITEMS.register("saffron", () -> new Item(new Item.Properties()));
    /**
     * Cacao, distinct from vanilla cocoa beans.
     */
    public static final DeferredItem<Item> CACAO =
            ITEMS.register("cacao", () -> new Item(new Item.Properties()));
    /**
     * 4 nutrition, 3.2 saturation.
     */
    public static final DeferredItem<Item> BANANA = ITEMS.register("banana",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.4f).build())));
    /**
     * Pineapple, same values as banana.
     */
    public static final DeferredItem<Item> PINEAPPLE = ITEMS.register("pineapple",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.4f).build())));
    /**
     * Coffee, not edible.
     */
    public static final DeferredItem<Item> COFFEE =
            ITEMS.register("coffee", () -> new Item(new Item.Properties()));
    /**
     * 2 nutrition, 1.2 saturation.
     */
    public static final DeferredItem<Item> PEANUT = ITEMS.register("peanut",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build())));

    // Céréales, légumes, baies, champignon d'hiver.
    public static final DeferredItem<CropSeedsItem> MILLET_SEEDS =
            ITEMS.register("millet_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.MILLET));
    /**
     * Rye seeds.
     */
    public static final DeferredItem<CropSeedsItem> RYE_SEEDS =
            ITEMS.register("rye_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.RYE));
    /**
     * Cabbage seeds.
     */
    public static final DeferredItem<CropSeedsItem> CABBAGE_SEEDS =
            ITEMS.register("cabbage_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CABBAGE));
    /**
     * Sugar beet seeds.
     */
    public static final DeferredItem<CropSeedsItem> SUGAR_BEET_SEEDS =
            ITEMS.register("sugar_beet_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.SUGAR_BEET));
    /**
     * Turnip seeds.
     */
    public static final DeferredItem<CropSeedsItem> TURNIP_SEEDS =
            ITEMS.register("turnip_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.TURNIP));
    /**
     * Lingonberry seeds.
     */
    public static final DeferredItem<CropSeedsItem> LINGONBERRY_SEEDS =
            ITEMS.register("lingonberry_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.LINGONBERRY));
    /**
     * Snow mushroom seeds.
     */
    public static final DeferredItem<CropSeedsItem> SNOW_MUSHROOM_SEEDS =
            ITEMS.register("snow_mushroom_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.SNOW_MUSHROOM));
    /**
     * Millet, not edible.
     */
    public static final DeferredItem<Item> MILLET =
            ITEMS.register("millet", () -> new Item(new Item.Properties()));
    /**
     * Rye, not edible.
     */
    public static final DeferredItem<Item> RYE =
            ITEMS.register("rye", () -> new Item(new Item.Properties()));
    /**
     * 2 nutrition, 1.6 saturation.
     */
    public static final DeferredItem<Item> CABBAGE = ITEMS.register("cabbage",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.4f).build())));
    /**
     * 1 nutrition, 0.6 saturation.
     */
    public static final DeferredItem<Item> SUGAR_BEET = ITEMS.register("sugar_beet",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.3f).build())));
    /**
     * 2 nutrition, 1.6 saturation.
     */
    public static final DeferredItem<Item> TURNIP = ITEMS.register("turnip",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.4f).build())));
    /**
     * 2 nutrition, 0.8 saturation.
     */
    public static final DeferredItem<Item> LINGONBERRY = ITEMS.register("lingonberry",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).build())));
    /**
     * Snow mushroom, not edible.
     */
    public static final DeferredItem<Item> SNOW_MUSHROOM =
            ITEMS.register("snow_mushroom", () -> new Item(new Item.Properties()));

    // Plantes sauvages ramassées telles quelles (le bloc se repose, l'incubateur en tire une graine).
    public static final DeferredItem<BlockItem> WILD_HEART_FLOWER_ITEM = ITEMS.register("wild_heart_flower",
            () -> new BlockItem(FoxBlocks.WILD_HEART_FLOWER.get(), new Item.Properties()));
    /**
     * Like the others, a BlockItem of its wild block, read from FoxBlocks inside the supplier.
     */
    public static final DeferredItem<BlockItem> WILD_BLOOD_ROOT_ITEM = ITEMS.register("wild_blood_root",
            () -> new BlockItem(FoxBlocks.WILD_BLOOD_ROOT.get(), new Item.Properties()));
    /**
     * Wild dream veil.
     */
    public static final DeferredItem<BlockItem> WILD_DREAM_VEIL_ITEM = ITEMS.register("wild_dream_veil",
            () -> new BlockItem(FoxBlocks.WILD_DREAM_VEIL.get(), new Item.Properties()));
    /**
     * Wild dawn light.
     */
    public static final DeferredItem<BlockItem> WILD_DAWN_LIGHT_ITEM = ITEMS.register("wild_dawn_light",
            () -> new BlockItem(FoxBlocks.WILD_DAWN_LIGHT.get(), new Item.Properties()));
    /**
     * Wild mist thorn.
     */
    public static final DeferredItem<BlockItem> WILD_MIST_THORN_ITEM = ITEMS.register("wild_mist_thorn",
            () -> new BlockItem(FoxBlocks.WILD_MIST_THORN.get(), new Item.Properties()));
    /**
     * Wild frost bell.
     */
    public static final DeferredItem<BlockItem> WILD_FROST_BELL_ITEM = ITEMS.register("wild_frost_bell",
            () -> new BlockItem(FoxBlocks.WILD_FROST_BELL.get(), new Item.Properties()));
    /**
     * Wild ether mushroom.
     */
    public static final DeferredItem<BlockItem> WILD_ETHER_MUSHROOM_ITEM = ITEMS.register("wild_ether_mushroom",
            () -> new BlockItem(FoxBlocks.WILD_ETHER_MUSHROOM.get(), new Item.Properties()));

    // Blocs de culture : humus (champignons d'ombre) et treille (vignes).
    public static final DeferredItem<BlockItem> HUMUS =
            ITEMS.register("humus", () -> new BlockItem(FoxBlocks.HUMUS.get(), new Item.Properties()));
    /**
     * Trellis block item.
     */
    public static final DeferredItem<BlockItem> TRELLIS =
            ITEMS.register("trellis", () -> new BlockItem(FoxBlocks.TRELLIS.get(), new Item.Properties()));

    // =========================================================================
    // VIANDES GRILLÉES (ingrédients des plats)
    // =========================================================================
    public static final DeferredItem<Item> COTELETTE_GRILLEE = ITEMS.register("cotelette_grillee",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f).build())));
    /**
     * Grilled steak, same 8 nutrition and 12.8 saturation as the grilled cutlet above.
     */
    public static final DeferredItem<Item> STEAK_GRILLE = ITEMS.register("steak_grille",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f).build())));

    // =========================================================================
    // PLATS DE LA TABLE DE CUISINE (ids et textes de CookingRecipes, par palier)
    // =========================================================================
    // Soupes et salades : le bol est rendu. Vins, bières, limonade, nectar : la fiole est rendue.
    // Un effet sans durée dans le texte (« + régénération », « + bouclier ») dure 5 s ou 1 min.

    // Encas à autruche : ne se mange pas, il se donne aux bébés Yokibirds.
    public static final DeferredItem<Item> OSTRICH_SNACK = ITEMS.register("ostrich_snack",
            () -> new DishItem(new Item.Properties(), "Fait grandir les bébés Yokibirds", false));

    // ── Palier 1 ──
    public static final DeferredItem<Item> ROASTED_CARROTS = ITEMS.register("roasted_carrots",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6f).build()),
                    "Nourrissantes", false));
    /**
     * 6 nutrition, 7.2 saturation, no effect.
     */
    public static final DeferredItem<Item> ROASTED_SWEET_POTATO = ITEMS.register("roasted_sweet_potato",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6f).build()),
                    "Nourrissante", false));
    /**
     * 4 nutrition, 3.2 saturation.
     */
    public static final DeferredItem<Item> SUGARED_STRAWBERRIES = ITEMS.register("sugared_strawberries",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.4f).build()),
                    "Douceur sucrée", false));
    /**
     * Salads pass true and stack to 16; by the heading, the bowl is given back.
     */
    public static final DeferredItem<Item> RADISH_SALAD = ITEMS.register("radish_salad",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6f).build()),
                    "Croquante", true));
    /**
     * Melon bowl, 4 nutrition, 4.0 saturation.
     */
    public static final DeferredItem<Item> MELON_BOWL = ITEMS.register("melon_bowl",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.5f).build()),
                    "Rafraîchissante", true));
    /**
     * Lettuce salad, same values as the melon bowl.
     */
    public static final DeferredItem<Item> LETTUCE_SALAD = ITEMS.register("lettuce_salad",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.5f).build()),
                    "Fraîche et légère", true));

    // ── Palier 2 ──
    public static final DeferredItem<Item> CORN_FLATBREAD = ITEMS.register("corn_flatbread",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.7f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 0), 1.0f).build()),
                    "Régénération pendant 10 s", false));
    /**
     * Regeneration for 240 ticks = 12 s.
     */
    public static final DeferredItem<Item> PUMPKIN_SOUP = ITEMS.register("pumpkin_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.7f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 240, 0), 1.0f).build()),
                    "Régénération pendant 12 s", true));
    /**
     * Regeneration for 200 ticks = 10 s.
     */
    public static final DeferredItem<Item> BLUEBERRY_PANCAKES = ITEMS.register("blueberry_pancakes",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 0), 1.0f).build()),
                    "Régénération pendant 10 s", false));
    /**
     * Regeneration for 300 ticks = 15 s.
     */
    public static final DeferredItem<Item> SWEET_POTATO_MASH = ITEMS.register("sweet_potato_mash",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 300, 0), 1.0f).build()),
                    "Régénération pendant 15 s", true));
    /**
     * Speed for 1200 ticks (1 min) plus the short 100-tick (5 s) regeneration.
     */
    public static final DeferredItem<Item> MELON_SORBET = ITEMS.register("melon_sorbet",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6f)
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Rapidité 1 min + régénération", true));
    /**
     * Regeneration 10 s, same as the flatbread.
     */
    public static final DeferredItem<Item> GARLIC_BREAD = ITEMS.register("garlic_bread",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 0), 1.0f).build()),
                    "Régénération pendant 10 s", false));
    /**
     * Regeneration 12 s.
     */
    public static final DeferredItem<Item> ONION_SOUP = ITEMS.register("onion_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 240, 0), 1.0f).build()),
                    "Régénération pendant 12 s", true));
    /**
     * The extra Items.GLASS_BOTTLE argument selects the constructor used by the drinks; by the
     * heading, that bottle is what comes back. Strength 1200 ticks = 1 min.
     */
    public static final DeferredItem<Item> BLONDE_BEER = ITEMS.register("blonde_beer",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 0), 1.0f).build()),
                    "Force pendant 1 min", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * Speed 1 min and 5 s of regeneration; alwaysEdible lets it be drunk on a full hunger bar.
     */
    public static final DeferredItem<Item> ROSE_WINE = ITEMS.register("rose_wine",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Rapidité 1 min + régénération", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * 9 nutrition, 16.2 saturation, plus 5 s of regeneration.
     */
    public static final DeferredItem<Item> GARDEN_SALAD = ITEMS.register("garden_salad",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Rassasie + régénération", true));
    /**
     * Fire Resistance for 2400 ticks = 2 min.
     */
    public static final DeferredItem<Item> SPICY_SOUP = ITEMS.register("spicy_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.7f)
                            .effect(() -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 2400, 0), 1.0f).build()),
                    "Résistance au feu 2 min", true));

    // ── Palier 3 ──
    public static final DeferredItem<Item> STRAWBERRY_TART = ITEMS.register("strawberry_tart",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.7f)
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 2400, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Rapidité 2 min + régénération", false));
    /**
     * Strength for 1800 ticks = 90 s, written as "1 min 30".
     */
    public static final DeferredItem<Item> SWEET_POTATO_FRIES = ITEMS.register("sweet_potato_fries",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1800, 0), 1.0f).build()),
                    "Force pendant 1 min 30", false));
    /**
     * Jump Boost for 2400 ticks = 2 min; the "bouclier" with no time in the text is Absorption for
     * 1200 ticks = 1 min.
     */
    public static final DeferredItem<Item> PUMPKIN_PIE = ITEMS.register("pumpkin_pie",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.JUMP, 2400, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0), 1.0f).build()),
                    "Saut 2 min + bouclier", false));
    /**
     * Resistance for 1200 ticks = 1 min.
     */
    public static final DeferredItem<Item> HOP_BREAD = ITEMS.register("hop_bread",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1200, 0), 1.0f).build()),
                    "Résistance pendant 1 min", false));
    /**
     * Night Vision 3600 ticks = 3 min, Speed 1200 ticks = 1 min.
     */
    public static final DeferredItem<Item> BLUEBERRY_CLAFOUTIS = ITEMS.register("blueberry_clafoutis",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.7f)
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 0), 1.0f).build()),
                    "Vision nocturne 3 min + rapidité 1 min", false));
    /**
     * Absorption for 1 min and regeneration for 5 s.
     */
    public static final DeferredItem<Item> MIXED_SALAD = ITEMS.register("mixed_salad",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Bouclier 1 min + régénération", true));
    /**
     * Strength for 1 min and regeneration for 5 s.
     */
    public static final DeferredItem<Item> PESTO_TOAST = ITEMS.register("pesto_toast",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Force 1 min + régénération", false));
    /**
     * Resistance for 1800 ticks = 1 min 30, then 5 s of regeneration.
     */
    public static final DeferredItem<Item> WHITE_WINE = ITEMS.register("white_wine",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 1800, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Résistance 1 min 30 + régénération", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * Strength and Haste (DIG_SPEED) for 2400 ticks each = 2 min.
     */
    public static final DeferredItem<Item> AMBER_BEER = ITEMS.register("amber_beer",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 2400, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 2400, 0), 1.0f).build()),
                    "Force + célérité 2 min", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * Night Vision 3 min, Speed 2 min.
     */
    public static final DeferredItem<Item> BLUEBERRY_BEER = ITEMS.register("blueberry_beer",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 2400, 0), 1.0f).build()),
                    "Vision nocturne 3 min + rapidité 2 min", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * Night Vision for 6000 ticks = 5 min and Absorption for 1 min.
     */
    public static final DeferredItem<Item> MOON_BREAD = ITEMS.register("moon_bread",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 6000, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0), 1.0f).build()),
                    "Vision nocturne 5 min + bouclier", false));
    /**
     * Haste for 3600 ticks = 3 min.
     */
    public static final DeferredItem<Item> MINER_STEW = ITEMS.register("miner_stew",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 3600, 0), 1.0f).build()),
                    "Célérité 3 min (minage)", true));

    // ── Palier 4 ──
    public static final DeferredItem<Item> LEMONADE = ITEMS.register("lemonade",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 3600, 0), 1.0f).build()),
                    "Rapidité II + célérité 3 min", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    public static final DeferredItem<Item> LEMON_TART = ITEMS.register("lemon_tart",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f)
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.JUMP, 3600, 1), 1.0f).build()),
                    "Rapidité 3 min + saut II", false));
    /**
     * Regeneration II for 300 ticks = 15 s and Absorption II for 2400 ticks = 2 min.
     */
    public static final DeferredItem<Item> ROASTED_PEACHES = ITEMS.register("roasted_peaches",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 300, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1), 1.0f).build()),
                    "Régénération II 15 s + bouclier II 2 min", false));
    /**
     * Regeneration II for 400 ticks = 20 s, Resistance for 2400 ticks = 2 min.
     */
    public static final DeferredItem<Item> MUSHROOM_RISOTTO = ITEMS.register("mushroom_risotto",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 400, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2400, 0), 1.0f).build()),
                    "Régénération II 20 s + résistance 2 min", true));
    /**
     * Resistance for 3 min, Regeneration II for 200 ticks = 10 s.
     */
    public static final DeferredItem<Item> POACHED_PEARS = ITEMS.register("poached_pears",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 1), 1.0f).build()),
                    "Résistance 3 min + régénération II 10 s", true));
    /**
     * Night Vision for 5 min, Haste II for 3 min.
     */
    public static final DeferredItem<Item> MUSHROOM_PIE = ITEMS.register("mushroom_pie",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 6000, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 3600, 1), 1.0f).build()),
                    "Vision nocturne 5 min + célérité II 3 min", false));
    /**
     * Three effects: Fire Resistance 6000 ticks (5 min), Strength 3600 ticks (3 min), Regeneration
     * 100 ticks (5 s).
     */
    public static final DeferredItem<Item> MULLED_WINE = ITEMS.register("mulled_wine",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 6000, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Résistance au feu 5 min, force 3 min, régénération", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * Strength and Resistance, 3600 ticks = 3 min each.
     */
    public static final DeferredItem<Item> ELVANIA_WINE = ITEMS.register("elvania_wine",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 3600, 0), 1.0f).build()),
                    "Force + résistance pendant 3 min", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * Regeneration II 15 s, Resistance 2 min, the same pair as the risotto with a shorter
     * regeneration.
     */
    public static final DeferredItem<Item> RATATOUILLE = ITEMS.register("ratatouille",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 300, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 2400, 0), 1.0f).build()),
                    "Régénération II 15 s + résistance 2 min", true));
    /**
     * Strength II for 1200 ticks = 1 min, Haste for 3 min.
     */
    public static final DeferredItem<Item> ELVANIA_ALE = ITEMS.register("elvania_ale",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 3600, 0), 1.0f).build()),
                    "Force II 1 min + célérité 3 min", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * 12 nutrition, 24 saturation; Regeneration II 20 s, Absorption II 3 min and a 1-minute
     * Strength.
     */
    public static final DeferredItem<Item> STUFFED_PUMPKIN = ITEMS.register("stuffed_pumpkin",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(12).saturationModifier(1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 400, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 3600, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 0), 1.0f).build()),
                    "Régénération II 20 s + bouclier II 3 min + force", false));

    // ── Palier 5 ──
    public static final DeferredItem<Item> ELVANIA_NECTAR = ITEMS.register("elvania_nectar",
            () -> new DishItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(1.0f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 600, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 3600, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1), 1.0f).build()),
                    "Régénération II 30 s + résistance II 3 min + bouclier II", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    public static final DeferredItem<Item> TRUFFLE_RISOTTO = ITEMS.register("truffle_risotto",
            () -> new DishItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder().nutrition(14).saturationModifier(1.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 6000, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 2), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 2400, 2), 1.0f).build()),
                    "Force + résistance II 5 min, régénération III, bouclier III", true));
    /**
     * No stacksTo, so it stacks to 64 despite its RARE rarity; Speed II and Haste II for 5 min,
     * Regeneration for 1 min.
     */
    public static final DeferredItem<Item> ORCHARD_TART = ITEMS.register("orchard_tart",
            () -> new DishItem(new Item.Properties().rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder().nutrition(12).saturationModifier(1.0f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 6000, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 6000, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 1200, 0), 1.0f).build()),
                    "Rapidité II + célérité II 5 min, régénération 1 min", false));
    /**
     * Strength II and Resistance II for 5 min, Regeneration II for 10 s.
     */
    public static final DeferredItem<Item> GRAND_CRU = ITEMS.register("grand_cru",
            () -> new DishItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.6f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 6000, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 1), 1.0f).build()),
                    "Force II + résistance II 5 min, régénération II", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    public static final DeferredItem<Item> MONKS_BEER = ITEMS.register("monks_beer",
            () -> new DishItem(new Item.Properties().stacksTo(16).rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder().nutrition(4).saturationModifier(0.6f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 6000, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DIG_SPEED, 6000, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 6000, 0), 1.0f).build()),
                    "Force II + célérité II + résistance 5 min", net.minecraft.world.item.Items.GLASS_BOTTLE, true));
    /**
     * Speed II and Jump Boost II for 3 min, Night Vision for 5 min.
     */
    public static final DeferredItem<Item> THREE_BERRY_CAKE = ITEMS.register("three_berry_cake",
            () -> new DishItem(new Item.Properties().rarity(Rarity.RARE)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.9f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 3600, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.JUMP, 3600, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 6000, 0), 1.0f).build()),
                    "Rapidité II + saut II 3 min, vision nocturne 5 min", false));

    // Le festin se pose comme un gâteau (4 parts) : c'est l'objet du bloc.
    public static final DeferredItem<Item> CONSECRATION_FEAST = ITEMS.register("consecration_feast",
            () -> new BlockItem(FoxBlocks.CONSECRATION_FEAST.get(), new Item.Properties().stacksTo(1).rarity(Rarity.EPIC)));

    // =========================================================================
    // MINAGE ET MÉTALLURGIE : minerais bruts, poudres, lingots, plaques
    // =========================================================================
    // Minerais bruts (lâchés par les filons d'IronOreNodeEntity).
    public static final DeferredItem<Item> RAW_TIN =
            ITEMS.register("raw_tin", () -> new Item(new Item.Properties()));
    /**
     * Raw silver, a plain material item like the other raw ores.
     */
    public static final DeferredItem<Item> RAW_SILVER =
            ITEMS.register("raw_silver", () -> new Item(new Item.Properties()));
    /**
     * Raw cobalt.
     */
    public static final DeferredItem<Item> RAW_COBALT =
            ITEMS.register("raw_cobalt", () -> new Item(new Item.Properties()));
    /**
     * Raw manganese.
     */
    public static final DeferredItem<Item> RAW_MANGANESE =
            ITEMS.register("raw_manganese", () -> new Item(new Item.Properties()));
    /**
     * Raw infernite.
     */
    public static final DeferredItem<Item> RAW_INFERNITE =
            ITEMS.register("raw_infernite", () -> new Item(new Item.Properties()));
    /**
     * Raw etherite.
     */
    public static final DeferredItem<Item> RAW_ETHERITE =
            ITEMS.register("raw_etherite", () -> new Item(new Item.Properties()));
    /**
     * Raw silicon.
     */
    public static final DeferredItem<Item> RAW_SILICON =
            ITEMS.register("raw_silicon", () -> new Item(new Item.Properties()));

    // Poudres du concasseur.
    public static final DeferredItem<Item> IRON_DUST =
            ITEMS.register("iron_dust", () -> new Item(new Item.Properties()));
    /**
     * Copper dust.
     */
    public static final DeferredItem<Item> COPPER_DUST =
            ITEMS.register("copper_dust", () -> new Item(new Item.Properties()));
    /**
     * Gold dust.
     */
    public static final DeferredItem<Item> GOLD_DUST =
            ITEMS.register("gold_dust", () -> new Item(new Item.Properties()));
    /**
     * Coal dust.
     */
    public static final DeferredItem<Item> COAL_DUST =
            ITEMS.register("coal_dust", () -> new Item(new Item.Properties()));
    /**
     * Tin dust.
     */
    public static final DeferredItem<Item> TIN_DUST =
            ITEMS.register("tin_dust", () -> new Item(new Item.Properties()));
    /**
     * Silver dust.
     */
    public static final DeferredItem<Item> SILVER_DUST =
            ITEMS.register("silver_dust", () -> new Item(new Item.Properties()));
    /**
     * Cobalt dust.
     */
    public static final DeferredItem<Item> COBALT_DUST =
            ITEMS.register("cobalt_dust", () -> new Item(new Item.Properties()));
    /**
     * Infernite dust.
     */
    public static final DeferredItem<Item> INFERNITE_DUST =
            ITEMS.register("infernite_dust", () -> new Item(new Item.Properties()));
    /**
     * Etherite dust.
     */
    public static final DeferredItem<Item> ETHERITE_DUST =
            ITEMS.register("etherite_dust", () -> new Item(new Item.Properties()));

    // Lingots : fonderie, haut fourneau, convertisseur, four à alliage, électrolyseur.
    public static final DeferredItem<Item> TIN_INGOT =
            ITEMS.register("tin_ingot", () -> new Item(new Item.Properties()));
    /**
     * Silver ingot.
     */
    public static final DeferredItem<Item> SILVER_INGOT =
            ITEMS.register("silver_ingot", () -> new Item(new Item.Properties()));
    /**
     * Cobalt ingot.
     */
    public static final DeferredItem<Item> COBALT_INGOT =
            ITEMS.register("cobalt_ingot", () -> new Item(new Item.Properties()));
    /**
     * Infernite ingot.
     */
    public static final DeferredItem<Item> INFERNITE_INGOT =
            ITEMS.register("infernite_ingot", () -> new Item(new Item.Properties()));
    /**
     * Etherite ingot.
     */
    public static final DeferredItem<Item> ETHERITE_INGOT =
            ITEMS.register("etherite_ingot", () -> new Item(new Item.Properties()));
    /**
     * Manganese ingot.
     */
    public static final DeferredItem<Item> MANGANESE_INGOT =
            ITEMS.register("manganese_ingot", () -> new Item(new Item.Properties()));
    /**
     * Pig iron ingot.
     */
    public static final DeferredItem<Item> PIG_IRON_INGOT =
            ITEMS.register("pig_iron_ingot", () -> new Item(new Item.Properties()));
    /**
     * Steel ingot.
     */
    public static final DeferredItem<Item> STEEL_INGOT =
            ITEMS.register("steel_ingot", () -> new Item(new Item.Properties()));
    /**
     * Manganese steel ingot.
     */
    public static final DeferredItem<Item> MANGANESE_STEEL_INGOT =
            ITEMS.register("manganese_steel_ingot", () -> new Item(new Item.Properties()));
    /**
     * Bronze ingot.
     */
    public static final DeferredItem<Item> BRONZE_INGOT =
            ITEMS.register("bronze_ingot", () -> new Item(new Item.Properties()));
    /**
     * Electrum ingot.
     */
    public static final DeferredItem<Item> ELECTRUM_INGOT =
            ITEMS.register("electrum_ingot", () -> new Item(new Item.Properties()));
    /**
     * Purified gold ingot.
     */
    public static final DeferredItem<Item> PURIFIED_GOLD_INGOT =
            ITEMS.register("purified_gold_ingot", () -> new Item(new Item.Properties()));
    /**
     * Purified silver ingot.
     */
    public static final DeferredItem<Item> PURIFIED_SILVER_INGOT =
            ITEMS.register("purified_silver_ingot", () -> new Item(new Item.Properties()));
    /**
     * Purified silicon, registered without an "_ingot" suffix.
     */
    public static final DeferredItem<Item> PURIFIED_SILICON =
            ITEMS.register("purified_silicon", () -> new Item(new Item.Properties()));

    // Plaques de la forge et de la cuve de trempe.
    public static final DeferredItem<Item> STEEL_PLATE =
            ITEMS.register("steel_plate", () -> new Item(new Item.Properties()));
    /**
     * Manganese steel plate.
     */
    public static final DeferredItem<Item> MANGANESE_STEEL_PLATE =
            ITEMS.register("manganese_steel_plate", () -> new Item(new Item.Properties()));
    /**
     * Tempered steel plate.
     */
    public static final DeferredItem<Item> TEMPERED_STEEL_PLATE =
            ITEMS.register("tempered_steel_plate", () -> new Item(new Item.Properties()));
    /**
     * Electrum plate.
     */
    public static final DeferredItem<Item> ELECTRUM_PLATE =
            ITEMS.register("electrum_plate", () -> new Item(new Item.Properties()));

    // Ustensiles en fonte (forge) : un seul par case.
    public static final DeferredItem<Item> CAST_IRON_PAN =
            ITEMS.register("cast_iron_pan", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * Cast-iron pot, one per slot.
     */
    public static final DeferredItem<Item> CAST_IRON_POT =
            ITEMS.register("cast_iron_pot", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * Cast-iron casserole, one per slot.
     */
    public static final DeferredItem<Item> CAST_IRON_CASSEROLE =
            ITEMS.register("cast_iron_casserole", () -> new Item(new Item.Properties().stacksTo(1)));

    // =========================================================================
    // TISSU : bobines, étoffes, étoffes magiques et fragments
    // =========================================================================
    public static final DeferredItem<Item> JUTE_SPOOL =
            ITEMS.register("jute_spool", () -> new Item(new Item.Properties()));
    /**
     * Hemp spool.
     */
    public static final DeferredItem<Item> HEMP_SPOOL =
            ITEMS.register("hemp_spool", () -> new Item(new Item.Properties()));
    /**
     * Cotton spool.
     */
    public static final DeferredItem<Item> COTTON_SPOOL =
            ITEMS.register("cotton_spool", () -> new Item(new Item.Properties()));
    /**
     * Jute cloth.
     */
    public static final DeferredItem<Item> JUTE_CLOTH =
            ITEMS.register("jute_cloth", () -> new Item(new Item.Properties()));
    /**
     * Hemp cloth.
     */
    public static final DeferredItem<Item> HEMP_CLOTH =
            ITEMS.register("hemp_cloth", () -> new Item(new Item.Properties()));
    /**
     * Cotton cloth.
     */
    public static final DeferredItem<Item> COTTON_CLOTH =
            ITEMS.register("cotton_cloth", () -> new Item(new Item.Properties()));
    /**
     * Reinforced cloth.
     */
    public static final DeferredItem<Item> REINFORCED_CLOTH =
            ITEMS.register("reinforced_cloth", () -> new Item(new Item.Properties()));
    /**
     * Composite cloth.
     */
    public static final DeferredItem<Item> COMPOSITE_CLOTH =
            ITEMS.register("composite_cloth", () -> new Item(new Item.Properties()));
    /**
     * Magic cloth tier 1.
     */
    public static final DeferredItem<Item> MAGIC_CLOTH_T1 =
            ITEMS.register("magic_cloth_t1", () -> new Item(new Item.Properties()));
    /**
     * Magic cloth tier 2.
     */
    public static final DeferredItem<Item> MAGIC_CLOTH_T2 =
            ITEMS.register("magic_cloth_t2", () -> new Item(new Item.Properties()));
    /**
     * Magic cloth tier 3.
     */
    public static final DeferredItem<Item> MAGIC_CLOTH_T3 =
            ITEMS.register("magic_cloth_t3", () -> new Item(new Item.Properties()));
    // Fragments magiques : butin des monstres et des donjons, par tier.
    public static final DeferredItem<Item> MAGIC_FRAGMENT_T1 =
            ITEMS.register("magic_fragment_t1", () -> new Item(new Item.Properties()));
    /**
     * Rarity UNCOMMON colours its name; tier 1 above has the default rarity.
     */
    public static final DeferredItem<Item> MAGIC_FRAGMENT_T2 =
            ITEMS.register("magic_fragment_t2", () -> new Item(new Item.Properties().rarity(Rarity.UNCOMMON)));
    /**
     * Tier 3 fragment with RARE rarity.
     */
    public static final DeferredItem<Item> MAGIC_FRAGMENT_T3 =
            ITEMS.register("magic_fragment_t3", () -> new Item(new Item.Properties().rarity(Rarity.RARE)));

    // =========================================================================
    // CUIR : peaux brutes, séchées, tannées et plaques d'écailles
    // =========================================================================
    public static final DeferredItem<Item> RAW_HIDE_T1 =
            ITEMS.register("raw_hide_t1", () -> new Item(new Item.Properties()));
    /**
     * Raw hide tier 2.
     */
    public static final DeferredItem<Item> RAW_HIDE_T2 =
            ITEMS.register("raw_hide_t2", () -> new Item(new Item.Properties()));
    /**
     * Tier 3 is a scaled hide, so its ids differ from the t1 and t2 names.
     */
    public static final DeferredItem<Item> RAW_SCALED_HIDE_T3 =
            ITEMS.register("raw_scaled_hide_t3", () -> new Item(new Item.Properties()));
    /**
     * Prepared hide tier 1.
     */
    public static final DeferredItem<Item> PREPARED_HIDE_T1 =
            ITEMS.register("prepared_hide_t1", () -> new Item(new Item.Properties()));
    /**
     * Prepared hide tier 2.
     */
    public static final DeferredItem<Item> PREPARED_HIDE_T2 =
            ITEMS.register("prepared_hide_t2", () -> new Item(new Item.Properties()));
    /**
     * Prepared scales tier 3.
     */
    public static final DeferredItem<Item> PREPARED_SCALES_T3 =
            ITEMS.register("prepared_scales_t3", () -> new Item(new Item.Properties()));
    /**
     * Tanned leather tier 1.
     */
    public static final DeferredItem<Item> TANNED_LEATHER_T1 =
            ITEMS.register("tanned_leather_t1", () -> new Item(new Item.Properties()));
    /**
     * Tanned leather tier 2.
     */
    public static final DeferredItem<Item> TANNED_LEATHER_T2 =
            ITEMS.register("tanned_leather_t2", () -> new Item(new Item.Properties()));
    /**
     * Reinforced leather tier 2.
     */
    public static final DeferredItem<Item> REINFORCED_LEATHER_T2 =
            ITEMS.register("reinforced_leather_t2", () -> new Item(new Item.Properties()));
    /**
     * Scaled plate tier 3.
     */
    public static final DeferredItem<Item> SCALED_PLATE_T3 =
            ITEMS.register("scaled_plate_t3", () -> new Item(new Item.Properties()));

    // =========================================================================
    // BOIS D'ELVANIA : bûches et planches (objets des blocs), poutres par tier
    // =========================================================================
    public static final DeferredItem<BlockItem> MAPLE_LOG =
            ITEMS.register("maple_log", () -> new BlockItem(FoxBlocks.MAPLE_LOG.get(), new Item.Properties()));
    /**
     * Maple planks block item.
     */
    public static final DeferredItem<BlockItem> MAPLE_PLANKS =
            ITEMS.register("maple_planks", () -> new BlockItem(FoxBlocks.MAPLE_PLANKS.get(), new Item.Properties()));
    /**
     * Palm log.
     */
    public static final DeferredItem<BlockItem> PALM_LOG =
            ITEMS.register("palm_log", () -> new BlockItem(FoxBlocks.PALM_LOG.get(), new Item.Properties()));
    /**
     * Palm planks.
     */
    public static final DeferredItem<BlockItem> PALM_PLANKS =
            ITEMS.register("palm_planks", () -> new BlockItem(FoxBlocks.PALM_PLANKS.get(), new Item.Properties()));
    /**
     * Silver fir log.
     */
    public static final DeferredItem<BlockItem> SILVER_FIR_LOG =
            ITEMS.register("silver_fir_log", () -> new BlockItem(FoxBlocks.SILVER_FIR_LOG.get(), new Item.Properties()));
    /**
     * Silver fir planks.
     */
    public static final DeferredItem<BlockItem> SILVER_FIR_PLANKS =
            ITEMS.register("silver_fir_planks", () -> new BlockItem(FoxBlocks.SILVER_FIR_PLANKS.get(), new Item.Properties()));
    /**
     * Shadewood log; no planks are registered for it here.
     */
    public static final DeferredItem<BlockItem> SHADEWOOD_LOG =
            ITEMS.register("shadewood_log", () -> new BlockItem(FoxBlocks.SHADEWOOD_LOG.get(), new Item.Properties()));
    /**
     * Voidwood log.
     */
    public static final DeferredItem<BlockItem> VOIDWOOD_LOG =
            ITEMS.register("voidwood_log", () -> new BlockItem(FoxBlocks.VOIDWOOD_LOG.get(), new Item.Properties()));

    /**
     * Poutres et planches de la scierie et du séchoir, une par tier de bois. L'index est tier - 1,
     * comme dans MachineRecipes : RAW_BEAMS.get(0) est raw_beam_t1.
     */
    public static final List<DeferredItem<Item>> RAW_BEAMS = registerTiers("raw_beam");
    /**
     * Dried planks, dried_planks_t1 to dried_planks_t3, index tier − 1.
     */
    public static final List<DeferredItem<Item>> DRIED_PLANKS = registerTiers("dried_planks");
    /**
     * Dried beams, same layout: DRIED_BEAMS.get(2) is dried_beam_t3.
     */
    public static final List<DeferredItem<Item>> DRIED_BEAMS = registerTiers("dried_beam");

    /** Enregistre prefix_t1, prefix_t2 et prefix_t3, dans l'ordre des tiers. */
    private static List<DeferredItem<Item>> registerTiers(String prefix) {
        // Filled in tier order so that the index stays tier − 1.
        List<DeferredItem<Item>> list = new ArrayList<>();
        // Three plain items per prefix; "raw_beam" yields raw_beam_t1, raw_beam_t2, raw_beam_t3.
        for (int t = 1; t <= 3; t++) list.add(ITEMS.registerSimpleItem(prefix + "_t" + t));
        // List.copyOf makes the result unmodifiable, so callers cannot add or remove tiers.
        return List.copyOf(list);
    }

    // =========================================================================
    // ALCHIMIE : fioles vides, extraits d'herbes, potions
    // =========================================================================
    /** Fiole vide par forme de bouteille (round, square, erlen, diamond, flat, tube). */
    public static final Map<String, DeferredItem<Item>> FLASKS = registerFlasks();

    /**
     * A LinkedHashMap keeps the shapes in the order listed, and the alchemy tab shows the flasks
     * in that order.
     */
    private static Map<String, DeferredItem<Item>> registerFlasks() {
        // Insertion order is the point; a HashMap would scramble the tab.
        Map<String, DeferredItem<Item>> map = new java.util.LinkedHashMap<>();
        // Six shapes give six ids, flask_round to flask_tube.
        for (String shape : new String[]{"round", "square", "erlen", "diamond", "flat", "tube"})
            map.put(shape, ITEMS.registerSimpleItem("flask_" + shape));
        // The map returned is the one just built, keyed by shape name.
        return map;
    }

    /** Extrait de chaque herbe d'alchimie (préparateur), rangé par id d'herbe. */
    private static final Map<String, DeferredItem<Item>> EXTRACTS = registerExtracts();

    /**
     * Also ordered, since the alchemy tab iterates EXTRACTS.values().
     */
    private static Map<String, DeferredItem<Item>> registerExtracts() {
        // LinkedHashMap for the same ordering reason as the flasks.
        Map<String, DeferredItem<Item>> map = new java.util.LinkedHashMap<>();
        // Eight herbs; each key is the herb id and each item id is that id plus "_extract".
        for (String herb : new String[]{"heart_flower", "mist_thorn", "dream_veil", "ether_mushroom",
                "frost_bell", "titan_root", "blood_root", "dawn_light"})
            map.put(herb, ITEMS.registerSimpleItem(herb + "_extract"));
        // Returns the map keyed by herb id; extract() below is its only public way in.
        return map;
    }

    /** L'extrait de l'herbe {@code herbId} (par ex. "heart_flower"). */
    public static Item extract(String herbId) {
        // An id not among the eight returns null from the map, so the chained get() then throws a
        // NullPointerException.
        return EXTRACTS.get(herbId).get();
    }

    /** Une potion par PotionKind, sous l'id du kind, dans l'ordre de l'enum. */
    private static final Map<PotionKind, DeferredItem<ElvaniaPotionItem>> POTION_BY_KIND = new EnumMap<>(PotionKind.class);
    /**
     * Initialized after POTION_BY_KIND on purpose: registerPotions fills that map, and if the map
     * were declared below this line it would still be null here.
     */
    public static final List<DeferredItem<ElvaniaPotionItem>> POTIONS = registerPotions();

    /**
     * One registration per PotionKind in enum order; the list and the map hold the same holders.
     */
    private static List<DeferredItem<ElvaniaPotionItem>> registerPotions() {
        // Local list so that an unmodifiable copy can be returned at the end.
        List<DeferredItem<ElvaniaPotionItem>> list = new ArrayList<>();
        // The loop variable of an enhanced for is effectively final, so the supplier can capture
        // kind directly.
        for (PotionKind kind : PotionKind.values()) {
            // The id is kind.id as it stands, so no potion id may equal any other item id in this
            // class. Each potion stacks to 16.
            DeferredItem<ElvaniaPotionItem> h = ITEMS.register(kind.id,
                    () -> new ElvaniaPotionItem(new Item.Properties().stacksTo(16), kind));
            // Filled here so potion(kind) can find the holder without scanning the list.
            POTION_BY_KIND.put(kind, h);
            // The list keeps enum order, which the alchemy tab relies on.
            list.add(h);
        }
        // Unmodifiable copy; POTION_BY_KIND stays the way to look up a single kind.
        return List.copyOf(list);
    }

    /** L'objet potion de ce kind. */
    public static Item potion(PotionKind kind) {
        // Every enum constant is put in the map by registerPotions, so any non-null kind finds its
        // holder. A null kind makes EnumMap.get return null and the chained get() throw.
        return POTION_BY_KIND.get(kind).get();
    }

    // Parchemin de recette (la recette est dans CUSTOM_DATA).
    public static final DeferredItem<RecipeScrollItem> RECIPE_SCROLL =
            ITEMS.register("recipe_scroll", () -> new RecipeScrollItem(new Item.Properties()));

    // =========================================================================
    // OUTILS ÉVOLUTIFS
    // =========================================================================
    public static final DeferredItem<Item> EVO_PICKAXE =
            ITEMS.register("evo_pickaxe", () -> new EvolutiveTools.Pickaxe(new Item.Properties()));
    /**
     * Evolving axe, a type nested in EvolutiveTools.
     */
    public static final DeferredItem<Item> EVO_AXE =
            ITEMS.register("evo_axe", () -> new EvolutiveTools.Axe(new Item.Properties()));
    /**
     * Evolving hoe.
     */
    public static final DeferredItem<Item> EVO_HOE =
            ITEMS.register("evo_hoe", () -> new EvolutiveTools.Hoe(new Item.Properties()));
    /**
     * Evolving shovel.
     */
    public static final DeferredItem<Item> EVO_SHOVEL =
            ITEMS.register("evo_shovel", () -> new EvolutiveTools.Shovel(new Item.Properties()));

    // Couteau à dépecer (durabilité fixée par la classe).
    public static final DeferredItem<SkinningKnifeItem> SKINNING_KNIFE =
            ITEMS.register("skinning_knife", () -> new SkinningKnifeItem(new Item.Properties()));

    // Grimoire du mage (modèle GeckoLib animé, client/item/GrimoireRenderer).
    public static final DeferredItem<GrimoireItem> MAGE_GRIMOIRE =
            ITEMS.register("mage_grimoire", () -> new GrimoireItem("mage", new Item.Properties()));

    // =========================================================================
    // KITS DE RÉPARATION (forge, textile, cuir) — ids des tables de MachineRecipes
    // =========================================================================
    public static final DeferredItem<RepairKitItem> REPAIR_KIT_T1 = ITEMS.register("repair_kit_t1",
            () -> new RepairKitItem(1, RepairKitItem.Family.FORGE, new Item.Properties()));
    /**
     * Forge kit tier 2; the int is the tier and the Family picks forge, textile or leather.
     */
    public static final DeferredItem<RepairKitItem> REPAIR_KIT_T2 = ITEMS.register("repair_kit_t2",
            () -> new RepairKitItem(2, RepairKitItem.Family.FORGE, new Item.Properties()));
    /**
     * Forge kit tier 3.
     */
    public static final DeferredItem<RepairKitItem> REPAIR_KIT_T3 = ITEMS.register("repair_kit_t3",
            () -> new RepairKitItem(3, RepairKitItem.Family.FORGE, new Item.Properties()));
    /**
     * Textile kit tier 1.
     */
    public static final DeferredItem<RepairKitItem> TEXTILE_KIT_T1 = ITEMS.register("textile_kit_t1",
            () -> new RepairKitItem(1, RepairKitItem.Family.TEXTILE, new Item.Properties()));
    /**
     * Textile kit tier 2.
     */
    public static final DeferredItem<RepairKitItem> TEXTILE_KIT_T2 = ITEMS.register("textile_kit_t2",
            () -> new RepairKitItem(2, RepairKitItem.Family.TEXTILE, new Item.Properties()));
    /**
     * Textile kit tier 3.
     */
    public static final DeferredItem<RepairKitItem> TEXTILE_KIT_T3 = ITEMS.register("textile_kit_t3",
            () -> new RepairKitItem(3, RepairKitItem.Family.TEXTILE, new Item.Properties()));
    /**
     * Leather kit tier 1.
     */
    public static final DeferredItem<RepairKitItem> LEATHER_KIT_T1 = ITEMS.register("leather_kit_t1",
            () -> new RepairKitItem(1, RepairKitItem.Family.LEATHER, new Item.Properties()));
    /**
     * Leather kit tier 2.
     */
    public static final DeferredItem<RepairKitItem> LEATHER_KIT_T2 = ITEMS.register("leather_kit_t2",
            () -> new RepairKitItem(2, RepairKitItem.Family.LEATHER, new Item.Properties()));
    /**
     * Leather kit tier 3.
     */
    public static final DeferredItem<RepairKitItem> LEATHER_KIT_T3 = ITEMS.register("leather_kit_t3",
            () -> new RepairKitItem(3, RepairKitItem.Family.LEATHER, new Item.Properties()));

    // =========================================================================
    // INGÉNIEUR : kits de montée de tier, lunette, grappin
    // =========================================================================
    public static final DeferredItem<EngineerItems.UpgradeKit> UPGRADE_KIT_T2 =
            ITEMS.register("upgrade_kit_t2", () -> new EngineerItems.UpgradeKit(2, new Item.Properties()));
    /**
     * Upgrade kit taking an item to tier 3; no tier 1 kit is registered.
     */
    public static final DeferredItem<EngineerItems.UpgradeKit> UPGRADE_KIT_T3 =
            ITEMS.register("upgrade_kit_t3", () -> new EngineerItems.UpgradeKit(3, new Item.Properties()));
    /**
     * Scope limited to one per slot.
     */
    public static final DeferredItem<EngineerItems.Scope> OBSERVATION_SCOPE =
            ITEMS.register("observation_scope", () -> new EngineerItems.Scope(new Item.Properties().stacksTo(1)));
    // Chaque tir coûte un point de durabilité.
    public static final DeferredItem<EngineerItems.Grapple> GRAPPLING_HOOK =
            ITEMS.register("grappling_hook", () -> new EngineerItems.Grapple(new Item.Properties().durability(250)));

    // =========================================================================
    // SACS EN TISSU (tailleur, puis infuseur : +2 cases) ET SACOCHES DE MÉTIER
    // =========================================================================
    public static final DeferredItem<BagItem> CLOTH_BAG_T1 = ITEMS.register("cloth_bag_t1",
            () -> new BagItem(6, new Item.Properties().stacksTo(1)));
    /**
     * Cloth bags grow by 4 slots per tier: 6, 10, 14.
     */
    public static final DeferredItem<BagItem> CLOTH_BAG_T2 = ITEMS.register("cloth_bag_t2",
            () -> new BagItem(10, new Item.Properties().stacksTo(1)));
    /**
     * Tier 3 cloth bag, 14 slots.
     */
    public static final DeferredItem<BagItem> CLOTH_BAG_T3 = ITEMS.register("cloth_bag_t3",
            () -> new BagItem(14, new Item.Properties().stacksTo(1)));
    /**
     * The enchanted variants pass true and hold 2 more slots than the plain bag of the same tier:
     * 6 to 8, 10 to 12, 14 to 16.
     */
    public static final DeferredItem<BagItem> CLOTH_BAG_T1_ENCHANTED = ITEMS.register("cloth_bag_t1_enchanted",
            () -> new BagItem(8, true, new Item.Properties().stacksTo(1)));
    /**
     * Enchanted tier 2, 12 slots.
     */
    public static final DeferredItem<BagItem> CLOTH_BAG_T2_ENCHANTED = ITEMS.register("cloth_bag_t2_enchanted",
            () -> new BagItem(12, true, new Item.Properties().stacksTo(1)));
    /**
     * Enchanted tier 3, 16 slots.
     */
    public static final DeferredItem<BagItem> CLOTH_BAG_T3_ENCHANTED = ITEMS.register("cloth_bag_t3_enchanted",
            () -> new BagItem(16, true, new Item.Properties().stacksTo(1)));

    /** Sacoches pouch_<métier>_t<tier>, plus grandes qu'un sac du même tier. */
    public static final List<DeferredItem<PouchItem>> POUCHES = registerPouches();

    /**
     * One pouch per job and tier, in Job enum order and then tier order, so the list index is
     * ordinal × 3 + (tier − 1): the second job at tier 3 sits at 1 × 3 + 2 = 5.
     */
    private static List<DeferredItem<PouchItem>> registerPouches() {
        // Local list, copied to an unmodifiable one at the end.
        List<DeferredItem<PouchItem>> list = new ArrayList<>();
        // The job loop variable is effectively final, so each supplier captures its own job.
        for (PouchItem.Job job : PouchItem.Job.values()) {
            // Three tiers per job.
            for (int t = 1; t <= 3; t++) {
                // Capacity is 6 + 4 × tier: 10, 14, 18, always 4 slots more than the cloth bag of
                // the same tier. It is declared inside the loop, so each supplier captures its own
                // value.
                int capacity = 6 + 4 * t;
                // The id is "pouch_" + the lower-cased enum name + "_t" + tier; renaming a Job
                // constant changes the item id.
                list.add(ITEMS.register("pouch_" + job.name().toLowerCase() + "_t" + t,
                        () -> new PouchItem(capacity, job, new Item.Properties().stacksTo(1))));
            }
        }
        // Returns an unmodifiable copy in job-then-tier order, the order bagExtras lists them.
        return List.copyOf(list);
    }

    // =========================================================================
    // AMÉLIORATION DE RARETÉ : essence de monstre et pierres (arme / armure, tiers 1 à 4)
    // =========================================================================
    public static final DeferredItem<MonsterEssenceItem> MONSTER_ESSENCE =
            ITEMS.register("monster_essence", () -> new MonsterEssenceItem(new Item.Properties()));

    /**
     * Built by the loop below; holds every stone of every kind in kind-then-tier order.
     */
    public static final List<DeferredItem<UpgradeStoneItem>> UPGRADE_STONES = registerUpgradeStones();

    /**
     * Index is ordinal × (STONE_TIERS.length − 1) + (tier − 1).
     */
    private static List<DeferredItem<UpgradeStoneItem>> registerUpgradeStones() {
        // Local list, copied at the end.
        List<DeferredItem<UpgradeStoneItem>> list = new ArrayList<>();
        // One row of stones per GearUpgrade.Kind.
        for (GearUpgrade.Kind kind : GearUpgrade.Kind.values()) {
            // Starts at 1, so entry 0 of STONE_TIERS never gets a stone; with a five-entry array
            // the ids run _t1 to _t4.
            for (int t = 1; t < GearUpgrade.STONE_TIERS.length; t++) {
                // t changes on every pass and cannot be captured by the lambda, so it is copied
                // into an effectively final tier first.
                int tier = t;
                // Id "upgrade_stone_" + the lower-cased kind name + "_t" + tier.
                list.add(ITEMS.register("upgrade_stone_" + kind.name().toLowerCase() + "_t" + tier,
                        () -> new UpgradeStoneItem(kind, tier, new Item.Properties())));
            }
        }
        // Unmodifiable copy; the tools tab lists it in this order.
        return List.copyOf(list);
    }

    // =========================================================================
    // CUBEES : parchemin d'enchantement, pierres de tier, clés de Cubik
    // =========================================================================
    public static final DeferredItem<CubeeScrollItem> CUBEE_SCROLL =
            ITEMS.register("cubee_scroll", () -> new CubeeScrollItem(new Item.Properties()));

    /** Pierres qui font passer un Cubee au tier 2, 3, 4 puis 5 ; index 0 = tier 2. */
    public static final List<DeferredItem<CubeeStoneItem>> CUBEE_STONES = registerCubeeStones();

    /**
     * Four stones, one per target tier 2 to 5, so the index is target − 2: cubee_stone_t4 sits at
     * index 2.
     */
    private static List<DeferredItem<CubeeStoneItem>> registerCubeeStones() {
        // Local list, copied at the end.
        List<DeferredItem<CubeeStoneItem>> list = new ArrayList<>();
        // Starts at 2 because no stone targets tier 1.
        for (int target = 2; target <= 5; target++) {
            // Copied for the lambda, since target is reassigned by the loop.
            int tier = target;
            // Id "cubee_stone_t" + tier, the tier also passed to the item.
            list.add(ITEMS.register("cubee_stone_t" + tier,
                    () -> new CubeeStoneItem(tier, new Item.Properties())));
        }
        // Unmodifiable copy.
        return List.copyOf(list);
    }

    /** Clés de Cubik, une par style, sous l'id que CubikEntity.keyId donne (cubik_key_wooden…). */
    public static final Map<CubikEntity.Style, DeferredItem<CubikKeyItem>> CUBIK_KEYS = registerCubikKeys();

    /**
     * EnumMap iterates in ordinal order, so the tools tab shows the keys in Style declaration
     * order.
     */
    private static Map<CubikEntity.Style, DeferredItem<CubikKeyItem>> registerCubikKeys() {
        // Keyed by style, typed to the Style enum.
        Map<CubikEntity.Style, DeferredItem<CubikKeyItem>> map = new EnumMap<>(CubikEntity.Style.class);
        // Covers every style, so lookups by any Style always find a key.
        for (CubikEntity.Style style : CubikEntity.Style.values())
            map.put(style, ITEMS.register("cubik_key_" + style.name().toLowerCase(),
                    () -> new CubikKeyItem(style.word, new Item.Properties())));
        // The map itself is returned, not a copy.
        return map;
    }

    // =========================================================================
    // DRAKONINS : bâton, friandise, têtes (icônes du guide)
    // =========================================================================
    public static final DeferredItem<DrakoninStaffItem> DRAKONIN_STAFF =
            ITEMS.register("drakonin_staff", () -> new DrakoninStaffItem(new Item.Properties().stacksTo(1)));
    /**
     * Plain item in normal stacks.
     */
    public static final DeferredItem<Item> DRAKONIN_TREAT =
            ITEMS.register("drakonin_treat", () -> new Item(new Item.Properties()));

    /** Une tête par DrakoninType : drakonin_head_fire, drakonin_head_dark… */
    public static final Map<DrakoninType, DeferredItem<Item>> DRAKONIN_HEADS = registerDrakoninHeads();

    /**
     * One head per DrakoninType, in ordinal order through the EnumMap.
     */
    private static Map<DrakoninType, DeferredItem<Item>> registerDrakoninHeads() {
        // EnumMap keyed by type.
        Map<DrakoninType, DeferredItem<Item>> map = new EnumMap<>(DrakoninType.class);
        // Every DrakoninType gets an entry.
        for (DrakoninType type : DrakoninType.values())
            map.put(type, ITEMS.register("drakonin_head_" + type.id,
                    () -> new Item(new Item.Properties().stacksTo(1))));
        // Returned as built.
        return map;
    }

    // =========================================================================
    // HABITATS : une licence par design (habitat_licence_plains…)
    // =========================================================================
    public static final Map<HabitatEntity.Design, DeferredItem<HabitatLicenceItem>> HABITAT_LICENCES = registerLicences();

    /**
     * One licence per Design, in ordinal order.
     */
    private static Map<HabitatEntity.Design, DeferredItem<HabitatLicenceItem>> registerLicences() {
        // EnumMap keyed by design.
        Map<HabitatEntity.Design, DeferredItem<HabitatLicenceItem>> map = new EnumMap<>(HabitatEntity.Design.class);
        // The id uses design.id, so "habitat_licence_" + id must stay unique among all item ids.
        for (HabitatEntity.Design design : HabitatEntity.Design.values())
            map.put(design, ITEMS.register("habitat_licence_" + design.id,
                    () -> new HabitatLicenceItem(design, new Item.Properties().stacksTo(1))));
        // Returned as built.
        return map;
    }

    // =========================================================================
    // ADMIN ET DONJONS : bâtons, clé, carte au trésor, mannequin, arcanes, pierre de rappel
    // =========================================================================
    // Le bâton admin et l'ancien bâton des zones de musique sont la même classe ;
    // AdminWandLegacy change le second en premier.
    public static final DeferredItem<MusicZoneWandItem> ADMIN_WAND =
            ITEMS.register("admin_wand", () -> new MusicZoneWandItem(new Item.Properties().stacksTo(1)));
    /**
     * Same class as the admin wand, under a separate id.
     */
    public static final DeferredItem<MusicZoneWandItem> MUSIC_ZONE_WAND =
            ITEMS.register("music_zone_wand", () -> new MusicZoneWandItem(new Item.Properties().stacksTo(1)));
    /**
     * Dungeon wand, one per slot.
     */
    public static final DeferredItem<DungeonWandItem> DUNGEON_WAND =
            ITEMS.register("dungeon_wand", () -> new DungeonWandItem(new Item.Properties().stacksTo(1)));
    /**
     * Plain key item in normal stacks.
     */
    public static final DeferredItem<Item> DUNGEON_KEY =
            ITEMS.register("dungeon_key", () -> new Item(new Item.Properties()));
    // La carte porte son trésor dans CUSTOM_DATA : une par case. Clic droit : Tresors.openMap
    // envoie le dessin de l'île au joueur.
    public static final DeferredItem<Item> TREASURE_MAP =
            ITEMS.register("treasure_map", () -> new Item(new Item.Properties().stacksTo(1)) {
                // Overrides right-click use on an anonymous Item subclass, so no separate class is
                // needed for the map.
                @Override
                public net.minecraft.world.InteractionResultHolder<net.minecraft.world.item.ItemStack> use(
                        net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player,
                        net.minecraft.world.InteractionHand hand) {
                    // The stack in the hand used, passed on so the treasure stored on it can be
                    // read.
                    net.minecraft.world.item.ItemStack st = player.getItemInHand(hand);
                    // Only the server-side player is a ServerPlayer, so the map is opened once, on
                    // the server; on the client this test fails and only the result below runs.
                    if (player instanceof net.minecraft.server.level.ServerPlayer sp)
                        com.dornetor.mod.tresor.Tresors.openMap(sp, st);
                    // sidedSuccess reports SUCCESS on the client, which plays the arm swing, and
                    // CONSUME on the server; the stack is returned unchanged.
                    return net.minecraft.world.InteractionResultHolder.sidedSuccess(st, level.isClientSide());
                }
            });
    /**
     * A vanilla SpawnEggItem for the training dummy entity, resolved inside the supplier.
     */
    public static final DeferredItem<net.minecraft.world.item.SpawnEggItem> TRAINING_DUMMY =
            ITEMS.register("training_dummy", () -> new net.minecraft.world.item.SpawnEggItem(
                    com.dornetor.mod.FoxEntities.TRAINING_DUMMY.get(),
                    // Paille + toile
                    0xC8A866, 0x8B5A2B,
                    new Item.Properties()));
    /**
     * Arcanes staff with default properties.
     */
    public static final DeferredItem<ArcanesStaffItem> ARCANES_STAFF =
            ITEMS.register("arcanes_staff", () -> new ArcanesStaffItem(new Item.Properties()));
    /**
     * Recall stone, one per slot.
     */
    public static final DeferredItem<RecallStoneItem> RECALL_STONE =
            ITEMS.register("recall_stone", () -> new RecallStoneItem(new Item.Properties().stacksTo(1)));

    // Blocs posés par le bâton admin (agence, parcelles).
    public static final DeferredItem<BlockItem> DESK_BELL =
            ITEMS.register("desk_bell", () -> new BlockItem(FoxBlocks.DESK_BELL.get(), new Item.Properties()));
    /**
     * Parcel post block item.
     */
    public static final DeferredItem<BlockItem> PARCEL_POST =
            ITEMS.register("parcel_post", () -> new BlockItem(FoxBlocks.PARCEL_POST.get(), new Item.Properties()));

    // =========================================================================
    // NAVIRES : seaux de vidage, boulets, canons par tier, craie, plans, poste, barque, fiole de vent
    // =========================================================================
    public static final DeferredItem<BailingBucketItem> BAILING_BUCKET =
            ITEMS.register("bailing_bucket", () -> new BailingBucketItem(new Item.Properties(), false));
    /**
     * The same class as the empty bucket; the boolean tells the two states apart.
     */
    public static final DeferredItem<BailingBucketItem> BAILING_BUCKET_FULL =
            ITEMS.register("bailing_bucket_full", () -> new BailingBucketItem(new Item.Properties(), true));

    /**
     * Plain cannonballs stack to 16.
     */
    public static final DeferredItem<Item> CANNONBALL =
            ITEMS.register("cannonball", () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * Fire cannonball, 16 per stack.
     */
    public static final DeferredItem<Item> CANNONBALL_FIRE =
            ITEMS.register("cannonball_fire", () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * Poison cannonball, 16 per stack.
     */
    public static final DeferredItem<Item> CANNONBALL_POISON =
            ITEMS.register("cannonball_poison", () -> new Item(new Item.Properties().stacksTo(16)));

    // Un seul bloc canon ; chaque objet pose son tier (ShipCannonBlock.TIER).
    public static final DeferredItem<ShipCannonBlock.TierItem> SHIP_CANNON = ITEMS.register("ship_cannon",
            () -> new ShipCannonBlock.TierItem(FoxBlocks.SHIP_CANNON.get(), new Item.Properties(), 1));
    /**
     * Same block as SHIP_CANNON; the last argument makes it place tier 2.
     */
    public static final DeferredItem<ShipCannonBlock.TierItem> SHIP_CANNON_T2 = ITEMS.register("ship_cannon_t2",
            () -> new ShipCannonBlock.TierItem(FoxBlocks.SHIP_CANNON.get(), new Item.Properties(), 2));
    /**
     * Tier 3 cannon, again the same block.
     */
    public static final DeferredItem<ShipCannonBlock.TierItem> SHIP_CANNON_T3 = ITEMS.register("ship_cannon_t3",
            () -> new ShipCannonBlock.TierItem(FoxBlocks.SHIP_CANNON.get(), new Item.Properties(), 3));

    /**
     * Ship chalk with default properties.
     */
    public static final DeferredItem<ShipChalkItem> SHIP_CHALK =
            ITEMS.register("ship_chalk", () -> new ShipChalkItem(new Item.Properties()));
    /**
     * Ship dock block item.
     */
    public static final DeferredItem<BlockItem> SHIP_DOCK =
            ITEMS.register("ship_dock", () -> new BlockItem(FoxBlocks.SHIP_DOCK.get(), new Item.Properties()));

    // Plans : ShipPlans.planItem retrouve l'objet par "ship_plan_" + id du plan de base.
    public static final DeferredItem<ShipPlanItem> SHIP_PLAN_PECHE =
            ITEMS.register("ship_plan_peche", () -> new ShipPlanItem("peche", new Item.Properties().stacksTo(1)));
    /**
     * The string passed must equal the id suffix after "ship_plan_", since the lookup rebuilds the
     * id from it.
     */
    public static final DeferredItem<ShipPlanItem> SHIP_PLAN_SLOOP =
            ITEMS.register("ship_plan_sloop", () -> new ShipPlanItem("sloop", new Item.Properties().stacksTo(1)));
    /**
     * Brigantine plan, same rule: "brigantine" matches the id.
     */
    public static final DeferredItem<ShipPlanItem> SHIP_PLAN_BRIGANTINE =
            ITEMS.register("ship_plan_brigantine", () -> new ShipPlanItem("brigantine", new Item.Properties().stacksTo(1)));

    // Objet rendu par la barque quand elle se casse.
    public static final DeferredItem<Item> ELVANIA_BOAT =
            ITEMS.register("elvania_boat", () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * Wind flask, 16 per stack.
     */
    public static final DeferredItem<WindFlaskItem> WIND_FLASK =
            ITEMS.register("wind_flask", () -> new WindFlaskItem(new Item.Properties().stacksTo(16)));

    // =========================================================================
    // MACHINES ET TRANSMISSIONS : objets des blocs (MachineBlock pose ses parties à la pose)
    // =========================================================================
    // Même id que le bloc (Machine.id pour les machines).
    public static final List<DeferredItem<BlockItem>> MACHINE_ITEMS = registerBlockItems(List.of(
            FoxBlocks.CRUSHER, FoxBlocks.SMELTER, FoxBlocks.ALLOY_FURNACE, FoxBlocks.BLAST_FURNACE,
            FoxBlocks.CONVERTER, FoxBlocks.BLOWER, FoxBlocks.FORGE, FoxBlocks.QUENCH_TANK,
            FoxBlocks.ELECTROLYZER, FoxBlocks.COAL_GENERATOR, FoxBlocks.SOLAR_PANEL, FoxBlocks.SPINNING_WHEEL,
            FoxBlocks.WEAVING_LOOM, FoxBlocks.ARCANE_INFUSER, FoxBlocks.TEXTILE_PRESS, FoxBlocks.ELECTRIC_WEAVER,
            FoxBlocks.DRYING_RACK, FoxBlocks.TANNING_VAT, FoxBlocks.CURRYING_PRESS, FoxBlocks.LAMINATION_PRESS,
            FoxBlocks.INCUBATOR, FoxBlocks.GREENHOUSE, FoxBlocks.PREPARER, FoxBlocks.ALEMBIC,
            FoxBlocks.FLASK_MIXER, FoxBlocks.ATHANOR, FoxBlocks.SAWMILL, FoxBlocks.WOOD_KILN,
            FoxBlocks.CARPENTER_BENCH, FoxBlocks.TAILOR_BENCH, FoxBlocks.TANNER_BENCH, FoxBlocks.STEAM_ENGINE,
            FoxBlocks.WIRE_BENCH, FoxBlocks.LATHE_PRESS, FoxBlocks.ASSEMBLY_BENCH, FoxBlocks.PRECISION_BENCH,
            FoxBlocks.STEAM_WORKSHOP));
    /**
     * Item ids come from each block's own path, so these seven items share their blocks' names.
     */
    public static final List<DeferredItem<BlockItem>> TRANSMISSION_ITEMS = registerBlockItems(List.of(
            FoxBlocks.TRANSMISSION_SHAFT, FoxBlocks.CONVEYOR_BELT, FoxBlocks.SHAFT_CORNER, FoxBlocks.GEARBOX,
            FoxBlocks.BELT_INPUT, FoxBlocks.BELT_OUTPUT, FoxBlocks.CABLE));

    // Stations et autels qui ouvrent un métier, coffre de butin, chantier naval.
    public static final DeferredItem<BlockItem> BOILING_STAND =
            ITEMS.register("boiling_stand", () -> new BlockItem(FoxBlocks.BOILING_STAND.get(), new Item.Properties()));
    /**
     * Alchemy table block item.
     */
    public static final DeferredItem<BlockItem> ALCHEMY_TABLE =
            ITEMS.register("alchemy_table", () -> new BlockItem(FoxBlocks.ALCHEMY_TABLE.get(), new Item.Properties()));
    /**
     * Upgrade altar.
     */
    public static final DeferredItem<BlockItem> UPGRADE_ALTAR =
            ITEMS.register("upgrade_altar", () -> new BlockItem(FoxBlocks.UPGRADE_ALTAR.get(), new Item.Properties()));
    /**
     * Cubee altar.
     */
    public static final DeferredItem<BlockItem> CUBEE_ALTAR =
            ITEMS.register("cubee_altar", () -> new BlockItem(FoxBlocks.CUBEE_ALTAR.get(), new Item.Properties()));
    /**
     * Loot chest.
     */
    public static final DeferredItem<BlockItem> LOOT_CHEST =
            ITEMS.register("loot_chest", () -> new BlockItem(FoxBlocks.LOOT_CHEST.get(), new Item.Properties()));
    /**
     * Dry dock.
     */
    public static final DeferredItem<BlockItem> DRY_DOCK =
            ITEMS.register("dry_dock", () -> new BlockItem(FoxBlocks.DRY_DOCK.get(), new Item.Properties()));
    /**
     * Ship helm.
     */
    public static final DeferredItem<BlockItem> SHIP_HELM =
            ITEMS.register("ship_helm", () -> new BlockItem(FoxBlocks.SHIP_HELM.get(), new Item.Properties()));

    /** Un BlockItem par bloc, sous l'id du bloc, dans l'ordre de la liste. */
    private static List<DeferredItem<BlockItem>> registerBlockItems(List<? extends DeferredHolder<Block, ? extends Block>> blocks) {
        // Local list, copied at the end.
        List<DeferredItem<BlockItem>> list = new ArrayList<>();
        // A holder's id is known before its block exists, so getId() is safe here during static
        // initialization.
        for (DeferredHolder<Block, ? extends Block> h : blocks)
            list.add(ITEMS.register(h.getId().getPath(), () -> new BlockItem(h.get(), new Item.Properties())));
        // Unmodifiable, in the order of the list passed in; MACHINE_ITEMS.get(0) is the crusher.
        return List.copyOf(list);
    }

    // Pièces mécaniques des établis d'ingénieur (ids des tables de MachineRecipes).
    public static final DeferredItem<Item> METAL_WIRE =
            ITEMS.register("metal_wire", () -> new Item(new Item.Properties()));
    /**
     * Coil spring.
     */
    public static final DeferredItem<Item> COIL_SPRING =
            ITEMS.register("coil_spring", () -> new Item(new Item.Properties()));
    /**
     * Reinforced rope.
     */
    public static final DeferredItem<Item> REINFORCED_ROPE =
            ITEMS.register("reinforced_rope", () -> new Item(new Item.Properties()));
    /**
     * Machine axle.
     */
    public static final DeferredItem<Item> MACHINE_AXLE =
            ITEMS.register("machine_axle", () -> new Item(new Item.Properties()));
    /**
     * Machine gear.
     */
    public static final DeferredItem<Item> MACHINE_GEAR =
            ITEMS.register("machine_gear", () -> new Item(new Item.Properties()));
    /**
     * Machine seal.
     */
    public static final DeferredItem<Item> MACHINE_SEAL =
            ITEMS.register("machine_seal", () -> new Item(new Item.Properties()));
    /**
     * Pulley.
     */
    public static final DeferredItem<Item> PULLEY =
            ITEMS.register("pulley", () -> new Item(new Item.Properties()));
    /**
     * Winch drum.
     */
    public static final DeferredItem<Item> WINCH_DRUM =
            ITEMS.register("winch_drum", () -> new Item(new Item.Properties()));
    /**
     * Machine frame.
     */
    public static final DeferredItem<Item> MACHINE_FRAME =
            ITEMS.register("machine_frame", () -> new Item(new Item.Properties()));
    /**
     * Drive belt.
     */
    public static final DeferredItem<Item> DRIVE_BELT =
            ITEMS.register("drive_belt", () -> new Item(new Item.Properties()));
    /**
     * Precision gear.
     */
    public static final DeferredItem<Item> PRECISION_GEAR =
            ITEMS.register("precision_gear", () -> new Item(new Item.Properties()));
    /**
     * Ball bearing.
     */
    public static final DeferredItem<Item> BALL_BEARING =
            ITEMS.register("ball_bearing", () -> new Item(new Item.Properties()));
    /**
     * Precision spring.
     */
    public static final DeferredItem<Item> PRECISION_SPRING =
            ITEMS.register("precision_spring", () -> new Item(new Item.Properties()));
    /**
     * Steam piston.
     */
    public static final DeferredItem<Item> STEAM_PISTON =
            ITEMS.register("steam_piston", () -> new Item(new Item.Properties()));
    /**
     * Steam cylinder.
     */
    public static final DeferredItem<Item> STEAM_CYLINDER =
            ITEMS.register("steam_cylinder", () -> new Item(new Item.Properties()));
    /**
     * Pressure regulator.
     */
    public static final DeferredItem<Item> PRESSURE_REGULATOR =
            ITEMS.register("pressure_regulator", () -> new Item(new Item.Properties()));
    /**
     * Helm mechanism.
     */
    public static final DeferredItem<Item> HELM_MECHANISM =
            ITEMS.register("helm_mechanism", () -> new Item(new Item.Properties()));
    /**
     * Anchor winch.
     */
    public static final DeferredItem<Item> ANCHOR_WINCH =
            ITEMS.register("anchor_winch", () -> new Item(new Item.Properties()));
    /**
     * Cannon mechanism.
     */
    public static final DeferredItem<Item> CANNON_MECHANISM =
            ITEMS.register("cannon_mechanism", () -> new Item(new Item.Properties()));
    /**
     * Sail winch, the last part listed in the machines tab.
     */
    public static final DeferredItem<Item> SAIL_WINCH =
            ITEMS.register("sail_winch", () -> new Item(new Item.Properties()));

    // ── Onglets : les objets ci-dessus rejoignent l'onglet de leurs voisins ─────
    // Les onglets déclarés plus haut les listent par ces méthodes : un lambda d'onglet ne peut
    // pas nommer un champ déclaré après lui.

    /** Récoltes, plantes sauvages, blocs de culture, viandes grillées et plats (les graines viennent de la boucle CropKind). */
    private static void agricultureExtras(CreativeModeTab.Output output) {
        // Récoltes
        output.accept(GRAPE);
        // Runs inside the agriculture tab's lambda at tab-build time, after every field exists, so
        // naming later fields is fine here.
        output.accept(HOPS);
        // Pumpkin item of this mod, not the vanilla block.
        output.accept(PUMPKIN);
        // Melon.
        output.accept(MELON);
        // Strawberry.
        output.accept(STRAWBERRY);
        // Blueberry.
        output.accept(BLUEBERRY);
        // Tubers and vegetables follow the fruits.
        output.accept(SWEET_POTATO);
        // Radish.
        output.accept(RADISH);
        // Onion.
        output.accept(ONION);
        // Garlic.
        output.accept(GARLIC);
        // Lettuce.
        output.accept(LETTUCE);
        // Basil.
        output.accept(BASIL);
        // Thyme.
        output.accept(THYME);
        // Orchard fruits.
        output.accept(LEMON);
        // Peach.
        output.accept(PEACH);
        // Pear.
        output.accept(PEAR);
        // Rice.
        output.accept(RICE);
        // Cave mushroom.
        output.accept(CAVE_MUSHROOM);
        // Tiered crops.
        output.accept(ROSEHEART);
        // Titan root.
        output.accept(TITAN_ROOT);
        // Ember flower.
        output.accept(EMBER_FLOWER);
        // Moon sage.
        output.accept(MOON_SAGE);
        // Gold clover.
        output.accept(GOLD_CLOVER);
        // Wind moss.
        output.accept(WIND_MOSS);
        // Truffle.
        output.accept(TRUFFLE);
        // Fibres.
        output.accept(HEMP);
        // Jute.
        output.accept(JUTE);
        // Cotton.
        output.accept(COTTON);
        // Alchemy herbs.
        output.accept(HEART_FLOWER);
        // Frost bell.
        output.accept(FROST_BELL);
        // Mist thorn.
        output.accept(MIST_THORN);
        // Dawn light.
        output.accept(DAWN_LIGHT);
        // Blood root.
        output.accept(BLOOD_ROOT);
        // Ether mushroom.
        output.accept(ETHER_MUSHROOM);
        // Dream veil.
        output.accept(DREAM_VEIL);
        // Tropical crops, grains and spices.
        output.accept(DATE);
        // Prickly pear.
        output.accept(PRICKLY_PEAR);
        // Sorghum.
        output.accept(SORGHUM);
        // Chickpea.
        output.accept(CHICKPEA);
        // Sesame.
        output.accept(SESAME);
        // Pomegranate.
        output.accept(POMEGRANATE);
        // Aloe.
        output.accept(ALOE);
        // Saffron.
        output.accept(SAFFRON);
        // Cacao.
        output.accept(CACAO);
        // Banana.
        output.accept(BANANA);
        // Pineapple.
        output.accept(PINEAPPLE);
        // Coffee.
        output.accept(COFFEE);
        // Peanut.
        output.accept(PEANUT);
        // Cold-climate crops.
        output.accept(MILLET);
        // Rye.
        output.accept(RYE);
        // Cabbage.
        output.accept(CABBAGE);
        // Sugar beet.
        output.accept(SUGAR_BEET);
        // Turnip.
        output.accept(TURNIP);
        // Lingonberry.
        output.accept(LINGONBERRY);
        // Snow mushroom, the last harvest.
        output.accept(SNOW_MUSHROOM);
        // Plantes sauvages
        output.accept(WILD_HEART_FLOWER_ITEM);
        // Wild blood root.
        output.accept(WILD_BLOOD_ROOT_ITEM);
        // Wild dream veil.
        output.accept(WILD_DREAM_VEIL_ITEM);
        // Wild dawn light.
        output.accept(WILD_DAWN_LIGHT_ITEM);
        // Wild mist thorn.
        output.accept(WILD_MIST_THORN_ITEM);
        // Wild frost bell.
        output.accept(WILD_FROST_BELL_ITEM);
        // Wild ether mushroom.
        output.accept(WILD_ETHER_MUSHROOM_ITEM);
        // Blocs
        output.accept(HUMUS);
        // Trellis.
        output.accept(TRELLIS);
        // Plats
        output.accept(COTELETTE_GRILLEE);
        // Grilled steak.
        output.accept(STEAK_GRILLE);
        // Ostrich snack, listed with the dishes.
        output.accept(OSTRICH_SNACK);
        // Tier 1 dishes from here.
        output.accept(ROASTED_CARROTS);
        // Roasted sweet potato.
        output.accept(ROASTED_SWEET_POTATO);
        // Sugared strawberries.
        output.accept(SUGARED_STRAWBERRIES);
        // Radish salad.
        output.accept(RADISH_SALAD);
        // Melon bowl.
        output.accept(MELON_BOWL);
        // Lettuce salad.
        output.accept(LETTUCE_SALAD);
        // Tier 2 dishes from here.
        output.accept(CORN_FLATBREAD);
        // Pumpkin soup.
        output.accept(PUMPKIN_SOUP);
        // Blueberry pancakes.
        output.accept(BLUEBERRY_PANCAKES);
        // Sweet potato mash.
        output.accept(SWEET_POTATO_MASH);
        // Melon sorbet.
        output.accept(MELON_SORBET);
        // Garlic bread.
        output.accept(GARLIC_BREAD);
        // Onion soup.
        output.accept(ONION_SOUP);
        // Blonde beer.
        output.accept(BLONDE_BEER);
        // Rosé wine.
        output.accept(ROSE_WINE);
        // Garden salad.
        output.accept(GARDEN_SALAD);
        // Spicy soup.
        output.accept(SPICY_SOUP);
        // Tier 3 dishes from here.
        output.accept(STRAWBERRY_TART);
        // Sweet potato fries.
        output.accept(SWEET_POTATO_FRIES);
        // Pumpkin pie.
        output.accept(PUMPKIN_PIE);
        // Hop bread.
        output.accept(HOP_BREAD);
        // Blueberry clafoutis.
        output.accept(BLUEBERRY_CLAFOUTIS);
        // Mixed salad.
        output.accept(MIXED_SALAD);
        // Pesto toast.
        output.accept(PESTO_TOAST);
        // White wine.
        output.accept(WHITE_WINE);
        // Amber beer.
        output.accept(AMBER_BEER);
        // Blueberry beer.
        output.accept(BLUEBERRY_BEER);
        // Moon bread.
        output.accept(MOON_BREAD);
        // Miner stew.
        output.accept(MINER_STEW);
        // Tier 4 dishes from here.
        output.accept(LEMONADE);
        // Lemon tart.
        output.accept(LEMON_TART);
        // Roasted peaches.
        output.accept(ROASTED_PEACHES);
        // Mushroom risotto.
        output.accept(MUSHROOM_RISOTTO);
        // Poached pears.
        output.accept(POACHED_PEARS);
        // Mushroom pie.
        output.accept(MUSHROOM_PIE);
        // Mulled wine.
        output.accept(MULLED_WINE);
        // Elvania wine.
        output.accept(ELVANIA_WINE);
        // Ratatouille.
        output.accept(RATATOUILLE);
        // Elvania ale.
        output.accept(ELVANIA_ALE);
        // Stuffed pumpkin.
        output.accept(STUFFED_PUMPKIN);
        // Tier 5 dishes from here.
        output.accept(ELVANIA_NECTAR);
        // Truffle risotto.
        output.accept(TRUFFLE_RISOTTO);
        // Orchard tart.
        output.accept(ORCHARD_TART);
        // Grand cru.
        output.accept(GRAND_CRU);
        // Monks' beer.
        output.accept(MONKS_BEER);
        // Three-berry cake.
        output.accept(THREE_BERRY_CAKE);
        // The feast is a BlockItem, placed like a cake, but listed with the dishes.
        output.accept(CONSECRATION_FEAST);
        // An unconfigured recipe scroll; the stack added here carries no recipe data.
        output.accept(RECIPE_SCROLL);
    }

    /** Bûches, planches et poutres par tier. */
    private static void woodExtras(CreativeModeTab.Output output) {
        // Logs and planks of each wood, in pairs where planks exist.
        output.accept(MAPLE_LOG);
        // Maple planks.
        output.accept(MAPLE_PLANKS);
        // Palm log.
        output.accept(PALM_LOG);
        // Palm planks.
        output.accept(PALM_PLANKS);
        // Silver fir log.
        output.accept(SILVER_FIR_LOG);
        // Silver fir planks.
        output.accept(SILVER_FIR_PLANKS);
        // Shadewood log.
        output.accept(SHADEWOOD_LOG);
        // Voidwood log.
        output.accept(VOIDWOOD_LOG);
        // Beam tiers in list order, t1 to t3.
        for (DeferredItem<Item> h : RAW_BEAMS) output.accept(h);
        // Dried plank tiers.
        for (DeferredItem<Item> h : DRIED_PLANKS) output.accept(h);
        // Dried beam tiers.
        for (DeferredItem<Item> h : DRIED_BEAMS) output.accept(h);
    }

    /** Minerais bruts, poudres, lingots et ustensiles en fonte. */
    private static void miningExtras(CreativeModeTab.Output output) {
        // Raw ores first, then dusts, ingots and utensils.
        output.accept(RAW_TIN);
        // Raw silver.
        output.accept(RAW_SILVER);
        // Raw cobalt.
        output.accept(RAW_COBALT);
        // Raw manganese.
        output.accept(RAW_MANGANESE);
        // Raw infernite.
        output.accept(RAW_INFERNITE);
        // Raw etherite.
        output.accept(RAW_ETHERITE);
        // Raw silicon.
        output.accept(RAW_SILICON);
        // Dusts from here.
        output.accept(IRON_DUST);
        // Copper dust.
        output.accept(COPPER_DUST);
        // Gold dust.
        output.accept(GOLD_DUST);
        // Coal dust.
        output.accept(COAL_DUST);
        // Tin dust.
        output.accept(TIN_DUST);
        // Silver dust.
        output.accept(SILVER_DUST);
        // Cobalt dust.
        output.accept(COBALT_DUST);
        // Infernite dust.
        output.accept(INFERNITE_DUST);
        // Etherite dust.
        output.accept(ETHERITE_DUST);
        // Ingots from here.
        output.accept(TIN_INGOT);
        // Silver ingot.
        output.accept(SILVER_INGOT);
        // Cobalt ingot.
        output.accept(COBALT_INGOT);
        // Infernite ingot.
        output.accept(INFERNITE_INGOT);
        // Etherite ingot.
        output.accept(ETHERITE_INGOT);
        // Manganese ingot.
        output.accept(MANGANESE_INGOT);
        // Pig iron ingot.
        output.accept(PIG_IRON_INGOT);
        // Steel ingot.
        output.accept(STEEL_INGOT);
        // Manganese steel ingot.
        output.accept(MANGANESE_STEEL_INGOT);
        // Bronze ingot.
        output.accept(BRONZE_INGOT);
        // Electrum ingot.
        output.accept(ELECTRUM_INGOT);
        // Purified gold ingot.
        output.accept(PURIFIED_GOLD_INGOT);
        // Purified silver ingot.
        output.accept(PURIFIED_SILVER_INGOT);
        // Purified silicon.
        output.accept(PURIFIED_SILICON);
        // Cast-iron utensils, each one per slot.
        output.accept(CAST_IRON_PAN);
        // Cast-iron pot.
        output.accept(CAST_IRON_POT);
        // Cast-iron casserole.
        output.accept(CAST_IRON_CASSEROLE);
    }

    /** Plaques de forge et kits de réparation de forge. */
    private static void plateExtras(CreativeModeTab.Output output) {
        // Called from the plaque tab; forge plates first.
        output.accept(STEEL_PLATE);
        // Manganese steel plate.
        output.accept(MANGANESE_STEEL_PLATE);
        // Tempered steel plate.
        output.accept(TEMPERED_STEEL_PLATE);
        // Electrum plate.
        output.accept(ELECTRUM_PLATE);
        // Forge repair kits, tiers 1 to 3.
        output.accept(REPAIR_KIT_T1);
        // Forge kit tier 2.
        output.accept(REPAIR_KIT_T2);
        // Forge kit tier 3.
        output.accept(REPAIR_KIT_T3);
    }

    /** Bobines, étoffes, fragments magiques et kits textiles. */
    private static void clothExtras(CreativeModeTab.Output output) {
        // Called from the cloth tab; spools first.
        output.accept(JUTE_SPOOL);
        // Hemp spool.
        output.accept(HEMP_SPOOL);
        // Cotton spool.
        output.accept(COTTON_SPOOL);
        // Cloths.
        output.accept(JUTE_CLOTH);
        // Hemp cloth.
        output.accept(HEMP_CLOTH);
        // Cotton cloth.
        output.accept(COTTON_CLOTH);
        // Reinforced cloth.
        output.accept(REINFORCED_CLOTH);
        // Composite cloth.
        output.accept(COMPOSITE_CLOTH);
        // Magic cloths by tier.
        output.accept(MAGIC_CLOTH_T1);
        // Magic cloth tier 2.
        output.accept(MAGIC_CLOTH_T2);
        // Magic cloth tier 3.
        output.accept(MAGIC_CLOTH_T3);
        // Magic fragments by tier.
        output.accept(MAGIC_FRAGMENT_T1);
        // Fragment tier 2.
        output.accept(MAGIC_FRAGMENT_T2);
        // Fragment tier 3.
        output.accept(MAGIC_FRAGMENT_T3);
        // Textile kits, tiers 1 to 3.
        output.accept(TEXTILE_KIT_T1);
        // Textile kit tier 2.
        output.accept(TEXTILE_KIT_T2);
        // Textile kit tier 3.
        output.accept(TEXTILE_KIT_T3);
        // The mage grimoire closes the cloth tab.
        output.accept(MAGE_GRIMOIRE);
    }

    /** Peaux, cuirs, écailles, kits de cuir et couteau à dépecer. */
    private static void leatherExtras(CreativeModeTab.Output output) {
        // Called from the leather tab; raw hides first.
        output.accept(RAW_HIDE_T1);
        // Raw hide tier 2.
        output.accept(RAW_HIDE_T2);
        // Raw scaled hide tier 3.
        output.accept(RAW_SCALED_HIDE_T3);
        // Prepared hides.
        output.accept(PREPARED_HIDE_T1);
        // Prepared hide tier 2.
        output.accept(PREPARED_HIDE_T2);
        // Prepared scales tier 3.
        output.accept(PREPARED_SCALES_T3);
        // Tanned leathers.
        output.accept(TANNED_LEATHER_T1);
        // Tanned leather tier 2.
        output.accept(TANNED_LEATHER_T2);
        // Reinforced leather tier 2.
        output.accept(REINFORCED_LEATHER_T2);
        // Scaled plate tier 3.
        output.accept(SCALED_PLATE_T3);
        // Leather kits.
        output.accept(LEATHER_KIT_T1);
        // Leather kit tier 2.
        output.accept(LEATHER_KIT_T2);
        // Leather kit tier 3.
        output.accept(LEATHER_KIT_T3);
        // Skinning knife, last in the leather tab.
        output.accept(SKINNING_KNIFE);
    }

    /** Sacs en tissu (simples puis enchantés) et sacoches de métier. */
    private static void bagExtras(CreativeModeTab.Output output) {
        // Called from the bag tab after the two fixed-size bags.
        output.accept(CLOTH_BAG_T1);
        // Cloth bag tier 2.
        output.accept(CLOTH_BAG_T2);
        // Cloth bag tier 3.
        output.accept(CLOTH_BAG_T3);
        // Enchanted bags follow the plain ones.
        output.accept(CLOTH_BAG_T1_ENCHANTED);
        // Enchanted tier 2.
        output.accept(CLOTH_BAG_T2_ENCHANTED);
        // Enchanted tier 3.
        output.accept(CLOTH_BAG_T3_ENCHANTED);
        // Every pouch, in job-then-tier order from registerPouches.
        for (DeferredItem<PouchItem> h : POUCHES) output.accept(h);
    }

    // ── Onglets des objets sans voisins : alchimie, outils, navires ─────────────

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> ALCHIMIE_TAB = TABS.register("alchimie_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.alchimie"))
                    .icon(() -> potion(PotionKind.HEALING).getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Fioles vides, extraits, puis les potions dans l'ordre de PotionKind.
                        for (DeferredItem<Item> h : FLASKS.values()) output.accept(h);
                        // EXTRACTS is private but readable here; it is a LinkedHashMap, so
                        // extracts appear in the order listed in registerExtracts.
                        for (DeferredItem<Item> h : EXTRACTS.values()) output.accept(h);
                        // Potions in PotionKind order, since POTIONS was filled from values().
                        for (DeferredItem<ElvaniaPotionItem> h : POTIONS) output.accept(h);
                        // Boiling stand block item.
                        output.accept(BOILING_STAND);
                        // Alchemy table closes the list.
                        output.accept(ALCHEMY_TABLE);
                    })
                    .build());

    /**
     * Declared after every item it lists, so this lambda can name them directly without an *Extras
     * helper.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> OUTILS_TAB = TABS.register("outils_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.outils"))
                    .icon(() -> EVO_PICKAXE.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Outils évolutifs et ingénieur
                        output.accept(EVO_PICKAXE);
                        // Evolving axe.
                        output.accept(EVO_AXE);
                        // Evolving hoe.
                        output.accept(EVO_HOE);
                        // Evolving shovel.
                        output.accept(EVO_SHOVEL);
                        // Upgrade kits tier 2 and 3.
                        output.accept(UPGRADE_KIT_T2);
                        // Upgrade kit tier 3.
                        output.accept(UPGRADE_KIT_T3);
                        // Observation scope.
                        output.accept(OBSERVATION_SCOPE);
                        // Grappling hook.
                        output.accept(GRAPPLING_HOOK);
                        // Recall stone.
                        output.accept(RECALL_STONE);
                        // Amélioration de rareté
                        output.accept(UPGRADE_ALTAR);
                        // Monster essence.
                        output.accept(MONSTER_ESSENCE);
                        // Upgrade stones in kind-then-tier order.
                        for (DeferredItem<UpgradeStoneItem> h : UPGRADE_STONES) output.accept(h);
                        // Cubees
                        output.accept(CUBEE_ALTAR);
                        // Cubee scroll.
                        output.accept(CUBEE_SCROLL);
                        // Cubee stones, targets 2 to 5 in order.
                        for (DeferredItem<CubeeStoneItem> h : CUBEE_STONES) output.accept(h);
                        // Cubik keys in Style ordinal order, thanks to the EnumMap.
                        for (DeferredItem<CubikKeyItem> h : CUBIK_KEYS.values()) output.accept(h);
                        // Drakonins
                        output.accept(DRAKONIN_STAFF);
                        // Drakonin treat.
                        output.accept(DRAKONIN_TREAT);
                        // Drakonin heads in type ordinal order.
                        for (DeferredItem<Item> h : DRAKONIN_HEADS.values()) output.accept(h);
                        // Habitats
                        for (DeferredItem<HabitatLicenceItem> h : HABITAT_LICENCES.values()) output.accept(h);
                        // Arcanes, donjons, trésors
                        output.accept(ARCANES_STAFF);
                        // Loot chest block item.
                        output.accept(LOOT_CHEST);
                        // Dungeon key.
                        output.accept(DUNGEON_KEY);
                        // Treasure map; the stack added here carries no treasure data.
                        output.accept(TREASURE_MAP);
                        // Training dummy spawn egg.
                        output.accept(TRAINING_DUMMY);
                        // Administration
                        output.accept(ADMIN_WAND);
                        // Dungeon wand.
                        output.accept(DUNGEON_WAND);
                        // Desk bell.
                        output.accept(DESK_BELL);
                        // Parcel post.
                        output.accept(PARCEL_POST);
                    })
                    .build());

    /**
     * Declared after every ship item, so it names them directly.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> NAVIRES_TAB = TABS.register("navires_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.navires"))
                    .icon(() -> SHIP_CANNON.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Ship dock first.
                        output.accept(SHIP_DOCK);
                        // Dry dock.
                        output.accept(DRY_DOCK);
                        // Ship helm.
                        output.accept(SHIP_HELM);
                        // Fishing boat plan.
                        output.accept(SHIP_PLAN_PECHE);
                        // Sloop plan.
                        output.accept(SHIP_PLAN_SLOOP);
                        // Brigantine plan.
                        output.accept(SHIP_PLAN_BRIGANTINE);
                        // Ship chalk.
                        output.accept(SHIP_CHALK);
                        // Cannon tiers 1 to 3 follow, all placing the same block.
                        output.accept(SHIP_CANNON);
                        // Cannon tier 2.
                        output.accept(SHIP_CANNON_T2);
                        // Cannon tier 3.
                        output.accept(SHIP_CANNON_T3);
                        // Cannonballs.
                        output.accept(CANNONBALL);
                        // Fire cannonball.
                        output.accept(CANNONBALL_FIRE);
                        // Poison cannonball.
                        output.accept(CANNONBALL_POISON);
                        // Empty bailing bucket.
                        output.accept(BAILING_BUCKET);
                        // Wind flask.
                        output.accept(WIND_FLASK);
                        // Elvania boat item.
                        output.accept(ELVANIA_BOAT);
                    })
                    .build());

    /**
     * The icon reads the first machine item, the crusher, because MACHINE_ITEMS keeps the order of
     * the list given to registerBlockItems.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MACHINES_TAB = TABS.register("machines_tab",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.machines"))
                    .icon(() -> MACHINE_ITEMS.get(0).get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Machines in the order listed for MACHINE_ITEMS.
                        for (DeferredItem<BlockItem> h : MACHINE_ITEMS) output.accept(h);
                        // Transmissions after the machines.
                        for (DeferredItem<BlockItem> h : TRANSMISSION_ITEMS) output.accept(h);
                        // Mechanical parts follow, in registration order.
                        output.accept(METAL_WIRE);
                        // Coil spring.
                        output.accept(COIL_SPRING);
                        // Reinforced rope.
                        output.accept(REINFORCED_ROPE);
                        // Machine axle.
                        output.accept(MACHINE_AXLE);
                        // Machine gear.
                        output.accept(MACHINE_GEAR);
                        // Machine seal.
                        output.accept(MACHINE_SEAL);
                        // Pulley.
                        output.accept(PULLEY);
                        // Winch drum.
                        output.accept(WINCH_DRUM);
                        // Machine frame.
                        output.accept(MACHINE_FRAME);
                        // Drive belt.
                        output.accept(DRIVE_BELT);
                        // Precision gear.
                        output.accept(PRECISION_GEAR);
                        // Ball bearing.
                        output.accept(BALL_BEARING);
                        // Precision spring.
                        output.accept(PRECISION_SPRING);
                        // Steam piston.
                        output.accept(STEAM_PISTON);
                        // Steam cylinder.
                        output.accept(STEAM_CYLINDER);
                        // Pressure regulator.
                        output.accept(PRESSURE_REGULATOR);
                        // Helm mechanism.
                        output.accept(HELM_MECHANISM);
                        // Anchor winch.
                        output.accept(ANCHOR_WINCH);
                        // Cannon mechanism.
                        output.accept(CANNON_MECHANISM);
                        // Sail winch.
                        output.accept(SAIL_WINCH);
                    })
                    .build());

    /**
     * Call once, with the mod event bus, during mod construction. Calling this static method is
     * what loads FoxItems, so every field above, and with it every ITEMS and TABS entry, exists
     * before the registers are attached.
     */
    public static void register(IEventBus bus) {
        // Hooks the item register onto the bus so its entries are built when the item registry
        // event fires.
        ITEMS.register(bus);
        // Same for the creative tabs; their display lambdas run later, when a tab's contents are
        // built.
        TABS.register(bus);
    }
}
