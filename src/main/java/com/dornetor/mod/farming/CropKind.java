/*
 * Defines every crop as an enum constant that holds fixed tuning numbers, a plant form, a harvest
 * sound and deferred lookups of its produce item, seed item and crop block. Each constant goes
 * through one of two shorter constructors that both forward to the full one. A boolean third
 * argument gives Form.NORMAL with that tall flag as written. A Form third argument makes tall true
 * only for SHRUB and AQUATIC. Soil rules and unlock levels come from the form alone, while
 * multiPlant is a fixed list of constants that ignores form. The item and block lambdas run only
 * inside produce(), seeds() and block(), never while the constants are being built.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;

import java.util.function.Supplier;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Definition d'une culture d'Elvania.
 *
 * Une culture = ce qu'elle donne + ou la planter + quand elle repousse.
 * - produce / seeds : references paresseuses (Supplier) -> l'enum est charge avant
 *   que FoxItems/FoxBlocks ne soient peuples, on ne touche donc PAS au registre ici.
 * - tall / regrowAge : comportement de la plante.
 * - baseYield / harvestXp : recolte de base et XP genere a la recolte.
 * - acceptsSoil : terrain adapte selon la forme de la plante.
 * - unlockLevel : niveau requis selon la forme (paliers).
 */
public enum CropKind {
    /**
     * TOMATO passes a boolean, so it takes the boolean constructor: form NORMAL, tall true,
     * regrowAge 2, baseYield 1, harvestXp 4, ripeLight 0. As a NORMAL crop it needs a FarmBlock
     * below and unlocks at level 1.
     */
    TOMATO     ("tomato",      "Plant de tomate",       true,  2, 1, 4, 0,  () -> FoxItems.TOMATO.get(),     () -> FoxItems.TOMATO_SEEDS.get(),     () -> FoxBlocks.TOMATO_CROP.get(),     SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    CARROT     ("carrot",      "Plant de carotte",      false, 1, 2, 4, 0,  () -> FoxItems.CARROT.get(),     () -> FoxItems.CARROT_SEEDS.get(),     () -> FoxBlocks.CARROT_CROP.get(),     SoundEvents.CROP_BREAK),
    ANCIENT_WHEAT("ancient_wheat", "Blé ancien",        true,  1, 2, 5, 0,  () -> FoxItems.ANCIENT_WHEAT.get(), () -> FoxItems.ANCIENT_WHEAT_SEEDS.get(), () -> FoxBlocks.ANCIENT_WHEAT_CROP.get(), SoundEvents.CROP_BREAK),
    CHILI      ("chili",       "Plant de piment",       false, 2, 1, 5, 0,  () -> FoxItems.CHILI.get(),      () -> FoxItems.CHILI_SEEDS.get(),      () -> FoxBlocks.CHILI_CROP.get(),      SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    /**
     * The boolean false selects Form.NORMAL with tall false, so this entry follows the farmland
     * and level 1 rules, with harvestXp 7 and ripeLight 7.
     */
    MOONBERRY  ("moonberry",   "Buisson de baies de lune", false, 2, 1, 7, 7, () -> FoxItems.MOONBERRY.get(), () -> FoxItems.MOONBERRY_SEEDS.get(), () -> FoxBlocks.MOONBERRY_CROP.get(), SoundEvents.AMETHYST_BLOCK_CHIME),
    CORN       ("corn",        "Plant de maïs",         true,  2, 1, 5, 0,  () -> FoxItems.CORN.get(),       () -> FoxItems.CORN_SEEDS.get(),       () -> FoxBlocks.CORN_CROP.get(),       SoundEvents.CROP_BREAK),
    /**
     * GRAPE passes a Form, so tall is derived. VINE is neither SHRUB nor AQUATIC, so tall is
     * false. It falls into the default farmland branch of acceptsSoil and unlocks at level 10.
     */
    GRAPE      ("grape",       "Vigne de raisin",       Form.VINE,      2, 2, 5, 0,  () -> FoxItems.GRAPE.get(),      () -> FoxItems.GRAPE_SEEDS.get(),      () -> FoxBlocks.GRAPE_CROP.get(),      SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    HOPS       ("hops",        "Houblon",               Form.VINE,      2, 2, 5, 0,  () -> FoxItems.HOPS.get(),       () -> FoxItems.HOPS_SEEDS.get(),       () -> FoxBlocks.HOPS_CROP.get(),       SoundEvents.CROP_BREAK),

    // Cultures "gourde" (Form.GOURD).
    PUMPKIN    ("pumpkin",     "Plant de potiron",      Form.GOURD,     2, 1, 6, 0,  () -> FoxItems.PUMPKIN.get(),    () -> FoxItems.PUMPKIN_SEEDS.get(),    () -> FoxBlocks.PUMPKIN_CROP.get(),    SoundEvents.CROP_BREAK),
    /**
     * GOURD gives tall false, farmland-only placement and unlock level 20, the same as PUMPKIN
     * above.
     */
    MELON      ("melon",       "Plant de melon d'Elvania", Form.GOURD,  2, 1, 6, 0,  () -> FoxItems.MELON.get(),      () -> FoxItems.MELON_SEEDS.get(),      () -> FoxBlocks.MELON_CROP.get(),      SoundEvents.CROP_BREAK),

    // Cultures "buisson" (Form.BUSH).
    STRAWBERRY("strawberry",  "Fraisier",              Form.BUSH,      2, 2, 5, 0,  () -> FoxItems.STRAWBERRY.get(),  () -> FoxItems.STRAWBERRY_SEEDS.get(),  () -> FoxBlocks.STRAWBERRY_CROP.get(),  SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    BLUEBERRY ("blueberry",   "Myrtillier",            Form.BUSH,      2, 2, 5, 0,  () -> FoxItems.BLUEBERRY.get(),   () -> FoxItems.BLUEBERRY_SEEDS.get(),   () -> FoxBlocks.BLUEBERRY_CROP.get(),   SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Cultures "tubercule" (Form.TUBER).
    SWEET_POTATO("sweet_potato", "Patate douce",       Form.TUBER,     1, 2, 5, 0,  () -> FoxItems.SWEET_POTATO.get(), () -> FoxItems.SWEET_POTATO_SEEDS.get(), () -> FoxBlocks.SWEET_POTATO_CROP.get(), SoundEvents.ROOTED_DIRT_BREAK),
    /**
     * RADISH is a TUBER (unlock 20, farmland only), and it is also one of the constants listed in
     * multiPlant.
     */
    RADISH     ("radish",      "Radis",                Form.TUBER,     1, 2, 4, 0,  () -> FoxItems.RADISH.get(),       () -> FoxItems.RADISH_SEEDS.get(),       () -> FoxBlocks.RADISH_CROP.get(),       SoundEvents.ROOTED_DIRT_BREAK),

    // Legumes au sol (Form.NORMAL).
    ONION      ("onion",       "Oignon",                Form.NORMAL,    1, 2, 4, 0,  () -> FoxItems.ONION.get(),        () -> FoxItems.ONION_SEEDS.get(),        () -> FoxBlocks.ONION_CROP.get(),        SoundEvents.CROP_BREAK),
    GARLIC     ("garlic",      "Ail",                   Form.NORMAL,    1, 2, 4, 0,  () -> FoxItems.GARLIC.get(),       () -> FoxItems.GARLIC_SEEDS.get(),       () -> FoxBlocks.GARLIC_CROP.get(),       SoundEvents.CROP_BREAK),
    /**
     * LETTUCE has regrowAge 0, the lowest in the table; CABBAGE is the only other entry with 0.
     */
    LETTUCE    ("lettuce",     "Laitue",                Form.NORMAL,    0, 1, 4, 0,  () -> FoxItems.LETTUCE.get(),      () -> FoxItems.LETTUCE_SEEDS.get(),      () -> FoxBlocks.LETTUCE_CROP.get(),      SoundEvents.CROP_BREAK),

    // Herbes aromatiques (Form.NORMAL).
    BASIL      ("basil",       "Basilic",               Form.NORMAL,    2, 2, 4, 0,  () -> FoxItems.BASIL.get(),        () -> FoxItems.BASIL_SEEDS.get(),        () -> FoxBlocks.BASIL_CROP.get(),        SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    THYME      ("thyme",       "Thym",                  Form.NORMAL,    2, 2, 4, 0,  () -> FoxItems.THYME.get(),        () -> FoxItems.THYME_SEEDS.get(),        () -> FoxBlocks.THYME_CROP.get(),        SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Arbres fruitiers (Form.SHRUB, hauts).
    LEMON      ("lemon",       "Citronnier",            Form.SHRUB,     2, 3, 9, 0,  () -> FoxItems.LEMON.get(),        () -> FoxItems.LEMON_SEEDS.get(),        () -> FoxBlocks.LEMON_CROP.get(),        SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    /**
     * SHRUB makes the Form constructor set tall to true. It also gives the highest unlock tier,
     * 40.
     */
    PEACH      ("peach",       "Pêcher",                Form.SHRUB,     2, 3, 9, 0,  () -> FoxItems.PEACH.get(),        () -> FoxItems.PEACH_SEEDS.get(),        () -> FoxBlocks.PEACH_CROP.get(),        SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    PEAR       ("pear",        "Poirier",               Form.SHRUB,     2, 3, 9, 0,  () -> FoxItems.PEAR.get(),         () -> FoxItems.PEAR_SEEDS.get(),         () -> FoxBlocks.PEAR_CROP.get(),         SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Culture aquatique (Form.AQUATIC, haute).
    RICE       ("rice",        "Riz",                   Form.AQUATIC, 2, 3, 7, 0,  () -> FoxItems.RICE.get(),         () -> FoxItems.RICE_SEEDS.get(),         () -> FoxBlocks.RICE_CROP.get(),         SoundEvents.CROP_BREAK),

    // Champignon d'ombre (Form.SHADOW) : sol humus/mycelium/podzol.
    CAVE_MUSHROOM("cave_mushroom", "Champignon des cavernes", Form.SHADOW, 1, 2, 7, 7, () -> FoxItems.CAVE_MUSHROOM.get(), () -> FoxItems.CAVE_MUSHROOM_SEEDS.get(), () -> FoxBlocks.CAVE_MUSHROOM_CROP.get(), SoundEvents.FUNGUS_BREAK),

    // Cultures supplementaires par palier.
    ROSEHEART  ("roseheart",   "Cœur-de-rose",           Form.NORMAL, 2, 2, 6, 0,  () -> FoxItems.ROSEHEART.get(),  () -> FoxItems.ROSEHEART_SEEDS.get(),  () -> FoxBlocks.ROSEHEART_CROP.get(),  SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    /**
     * TITAN_ROOT has the same TUBER form as RADISH but is not in the multiPlant list, so
     * multiPlant() returns false for it.
     */
    TITAN_ROOT ("titan_root",  "Racine de titan",       Form.TUBER,  1, 1, 8, 0,  () -> FoxItems.TITAN_ROOT.get(), () -> FoxItems.TITAN_ROOT_SEEDS.get(), () -> FoxBlocks.TITAN_ROOT_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    EMBER_FLOWER("ember_flower", "Fleur de braise",      Form.BUSH,   2, 2, 7, 3,  () -> FoxItems.EMBER_FLOWER.get(), () -> FoxItems.EMBER_FLOWER_SEEDS.get(), () -> FoxBlocks.EMBER_FLOWER_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    MOON_SAGE  ("moon_sage",   "Sauge de lune",          Form.NORMAL, 2, 2, 7, 7,  () -> FoxItems.MOON_SAGE.get(),  () -> FoxItems.MOON_SAGE_SEEDS.get(),  () -> FoxBlocks.MOON_SAGE_CROP.get(),  SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    GOLD_CLOVER("gold_clover", "Trèfle doré",           Form.NORMAL, 2, 1, 9, 0,  () -> FoxItems.GOLD_CLOVER.get(), () -> FoxItems.GOLD_CLOVER_SEEDS.get(), () -> FoxBlocks.GOLD_CLOVER_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    WIND_MOSS  ("wind_moss",   "Mousse des vents",       Form.BUSH,   2, 2, 7, 0,  () -> FoxItems.WIND_MOSS.get(), () -> FoxItems.WIND_MOSS_SEEDS.get(), () -> FoxBlocks.WIND_MOSS_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    /**
     * SHADOW accepts only humus, podzol or mycelium below, so farmland is rejected. The crop
     * unlocks at 30, and its harvestXp of 10 ties SAFFRON for the highest in the table.
     */
    TRUFFLE    ("truffle",     "Truffe",                 Form.SHADOW, 1, 1, 10, 0, () -> FoxItems.TRUFFLE.get(),  () -> FoxItems.TRUFFLE_SEEDS.get(),  () -> FoxBlocks.TRUFFLE_CROP.get(),  SoundEvents.ROOTED_DIRT_BREAK),

    // Fibres.
    HEMP       ("hemp",        "Chanvre",                Form.NORMAL, 1, 3, 5, 0,  () -> FoxItems.HEMP.get(),      () -> FoxItems.HEMP_SEEDS.get(),      () -> FoxBlocks.HEMP_CROP.get(),      SoundEvents.CROP_BREAK),
    JUTE       ("jute",        "Jute",                   Form.NORMAL, 1, 3, 5, 0,  () -> FoxItems.JUTE.get(),      () -> FoxItems.JUTE_SEEDS.get(),      () -> FoxBlocks.JUTE_CROP.get(),      SoundEvents.CROP_BREAK),
    COTTON     ("cotton",      "Cotonnier",              Form.NORMAL, 1, 3, 6, 0,  () -> FoxItems.COTTON.get(),    () -> FoxItems.COTTON_SEEDS.get(),    () -> FoxBlocks.COTTON_CROP.get(),    SoundEvents.CROP_BREAK),

    /**
     * Passing Form.NORMAL explicitly gives the same form as the boolean entries, and tall comes
     * out false because NORMAL is neither SHRUB nor AQUATIC. A tall NORMAL crop therefore has to
     * use the boolean form, as CORN and RYE do.
     */
    HEART_FLOWER("heart_flower", "Fleur de Cœur",       Form.NORMAL, 2, 2, 7, 3, () -> FoxItems.HEART_FLOWER.get(), () -> FoxItems.HEART_FLOWER_SEEDS.get(), () -> FoxBlocks.HEART_FLOWER_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    FROST_BELL   ("frost_bell",    "Cloche de Givre",   Form.NORMAL, 2, 2, 7, 5, () -> FoxItems.FROST_BELL.get(),   () -> FoxItems.FROST_BELL_SEEDS.get(),   () -> FoxBlocks.FROST_BELL_CROP.get(),   SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    MIST_THORN   ("mist_thorn",    "Brume-épine",       Form.NORMAL, 2, 2, 7, 4, () -> FoxItems.MIST_THORN.get(),    () -> FoxItems.MIST_THORN_SEEDS.get(),    () -> FoxBlocks.MIST_THORN_CROP.get(),    SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    DAWN_LIGHT   ("dawn_light",    "Lumière d'aube",    Form.NORMAL, 2, 2, 7, 7, () -> FoxItems.DAWN_LIGHT.get(),    () -> FoxItems.DAWN_LIGHT_SEEDS.get(),    () -> FoxBlocks.DAWN_LIGHT_CROP.get(),    SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    BLOOD_ROOT   ("blood_root",    "Racine-de-sang",    Form.NORMAL, 2, 2, 7, 4, () -> FoxItems.BLOOD_ROOT.get(),    () -> FoxItems.BLOOD_ROOT_SEEDS.get(),    () -> FoxBlocks.BLOOD_ROOT_CROP.get(),    SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    ETHER_MUSHROOM("ether_mushroom", "Champignon d'Éther", Form.NORMAL, 2, 2, 7, 7, () -> FoxItems.ETHER_MUSHROOM.get(), () -> FoxItems.ETHER_MUSHROOM_SEEDS.get(), () -> FoxBlocks.ETHER_MUSHROOM_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    DREAM_VEIL   ("dream_veil",    "Voile-Songe",       Form.NORMAL, 2, 2, 7, 6, () -> FoxItems.DREAM_VEIL.get(),    () -> FoxItems.DREAM_VEIL_SEEDS.get(),    () -> FoxBlocks.DREAM_VEIL_CROP.get(),    SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Tropicaux.
    DATE       ("date",        "Dattier",                Form.SHRUB,    2, 3, 9, 0,  () -> FoxItems.DATE.get(),         () -> FoxItems.DATE_SEEDS.get(),         () -> FoxBlocks.DATE_CROP.get(),         SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    /**
     * CACTUS gives tall false and unlock level 20. The plant may sit on any block in the sand tag
     * or on a FarmBlock.
     */
    PRICKLY_PEAR("prickly_pear", "Figuier de Barbarie",  Form.CACTUS,   2, 2, 7, 0,  () -> FoxItems.PRICKLY_PEAR.get(), () -> FoxItems.PRICKLY_PEAR_SEEDS.get(), () -> FoxBlocks.PRICKLY_PEAR_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Nouvelles cereales/legumineuses au sol.
    SORGHUM    ("sorghum",     "Sorgho",                 true,        1, 2, 6, 0,  () -> FoxItems.SORGHUM.get(),   () -> FoxItems.SORGHUM_SEEDS.get(),   () -> FoxBlocks.SORGHUM_CROP.get(),   SoundEvents.CROP_BREAK),
    CHICKPEA   ("chickpea",    "Pois chiche",            Form.NORMAL, 1, 2, 6, 0,  () -> FoxItems.CHICKPEA.get(), () -> FoxItems.CHICKPEA_SEEDS.get(), () -> FoxBlocks.CHICKPEA_CROP.get(), SoundEvents.CROP_BREAK),
    SESAME     ("sesame",      "Sésame",                 Form.NORMAL, 1, 2, 6, 0,  () -> FoxItems.SESAME.get(),   () -> FoxItems.SESAME_SEEDS.get(),   () -> FoxBlocks.SESAME_CROP.get(),   SoundEvents.CROP_BREAK),

    // Fruitiers (shrub).
    POMEGRANATE("pomegranate",  "Grenadier",             Form.SHRUB,    2, 3, 9, 0,  () -> FoxItems.POMEGRANATE.get(), () -> FoxItems.POMEGRANATE_SEEDS.get(), () -> FoxBlocks.POMEGRANATE_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Cactus/desert.
    ALOE       ("aloe",        "Aloès",                  Form.CACTUS,   1, 1, 8, 0,  () -> FoxItems.ALOE.get(),   () -> FoxItems.ALOE_SEEDS.get(),   () -> FoxBlocks.ALOE_CROP.get(),   SoundEvents.CROP_BREAK),

    // Epices/cultures de grande valeur.
    SAFFRON    ("saffron",     "Safran",                 Form.NORMAL, 2, 1, 10, 0, () -> FoxItems.SAFFRON.get(),  () -> FoxItems.SAFFRON_SEEDS.get(),  () -> FoxBlocks.SAFFRON_CROP.get(),  SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    CACAO      ("cacao",       "Cacaoyer",               Form.SHRUB,     2, 3, 9, 0, () -> FoxItems.CACAO.get(),   () -> FoxItems.CACAO_SEEDS.get(),   () -> FoxBlocks.CACAO_CROP.get(),   SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Fruits tropicaux.
    BANANA     ("banana",      "Bananier",               Form.SHRUB,     2, 3, 9, 0, () -> FoxItems.BANANA.get(),  () -> FoxItems.BANANA_SEEDS.get(),  () -> FoxBlocks.BANANA_CROP.get(),  SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    PINEAPPLE  ("pineapple",   "Plant d'ananas",         Form.NORMAL, 1, 1, 7, 0,  () -> FoxItems.PINEAPPLE.get(), () -> FoxItems.PINEAPPLE_SEEDS.get(), () -> FoxBlocks.PINEAPPLE_CROP.get(), SoundEvents.CROP_BREAK),

    // Boissons/autres.
    COFFEE     ("coffee",      "Caféier",                Form.SHRUB,     2, 3, 9, 0, () -> FoxItems.COFFEE.get(),  () -> FoxItems.COFFEE_SEEDS.get(),  () -> FoxBlocks.COFFEE_CROP.get(),  SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),
    /**
     * PEANUT is a TUBER like SUGAR_BEET and TURNIP, but it is missing from the multiPlant list, so
     * multiPlant() returns false for it.
     */
    PEANUT     ("peanut",      "Arachide",               Form.TUBER,     1, 2, 6, 0, () -> FoxItems.PEANUT.get(),  () -> FoxItems.PEANUT_SEEDS.get(),  () -> FoxBlocks.PEANUT_CROP.get(),  SoundEvents.ROOTED_DIRT_BREAK),

    // Cereales/legumes.
    MILLET     ("millet",      "Mil",                    true,         1, 2, 6, 0,  () -> FoxItems.MILLET.get(),   () -> FoxItems.MILLET_SEEDS.get(),   () -> FoxBlocks.MILLET_CROP.get(),   SoundEvents.CROP_BREAK),
    /**
     * The boolean true gives NORMAL form with tall true, so RYE unlocks at level 1 even though it
     * is tall.
     */
    RYE        ("rye",         "Seigle",                 true,        1, 2, 5, 0,  () -> FoxItems.RYE.get(),  () -> FoxItems.RYE_SEEDS.get(),  () -> FoxBlocks.RYE_CROP.get(),  SoundEvents.CROP_BREAK),
    CABBAGE    ("cabbage",      "Chou",                  Form.NORMAL, 0, 1, 5, 0,  () -> FoxItems.CABBAGE.get(), () -> FoxItems.CABBAGE_SEEDS.get(), () -> FoxBlocks.CABBAGE_CROP.get(), SoundEvents.CROP_BREAK),
    /**
     * SUGAR_BEET is one of the TUBER constants that multiPlant lists, so multiPlant() returns true
     * for it.
     */
    SUGAR_BEET ("sugar_beet",   "Betterave sucrière",    Form.TUBER,  1, 1, 5, 0,  () -> FoxItems.SUGAR_BEET.get(), () -> FoxItems.SUGAR_BEET_SEEDS.get(), () -> FoxBlocks.SUGAR_BEET_CROP.get(), SoundEvents.ROOTED_DIRT_BREAK),
    TURNIP     ("turnip",      "Navet",                  Form.TUBER,  1, 1, 5, 0,  () -> FoxItems.TURNIP.get(), () -> FoxItems.TURNIP_SEEDS.get(), () -> FoxBlocks.TURNIP_CROP.get(), SoundEvents.ROOTED_DIRT_BREAK),

    // Baies/autres.
    LINGONBERRY("lingonberry",  "Plant d'airelle",       Form.BUSH, 2, 2, 6, 0,  () -> FoxItems.LINGONBERRY.get(), () -> FoxItems.LINGONBERRY_SEEDS.get(), () -> FoxBlocks.LINGONBERRY_CROP.get(), SoundEvents.SWEET_BERRY_BUSH_PICK_BERRIES),

    // Champignon d'hiver.
    SNOW_MUSHROOM("snow_mushroom", "Champignon des neiges", Form.SHADOW, 1, 2, 7, 0, () -> FoxItems.SNOW_MUSHROOM.get(), () -> FoxItems.SNOW_MUSHROOM_SEEDS.get(), () -> FoxBlocks.SNOW_MUSHROOM_CROP.get(), SoundEvents.FUNGUS_BREAK),;

    /** Morphologie de la plante : determine le sol accepte et le palier de deblocage. */
    public enum Form {
        /**
         * A new constant here makes unlockLevel fail to compile until it gets a case. acceptsSoil
         * sends it to the farmland default, and the Form constructor gives it tall false unless
         * that check is widened.
         */
        NORMAL,
        VINE,
        GOURD,
        BUSH,
        TUBER,
        SHRUB,
        AQUATIC,
        SHADOW,
        CACTUS
    }

    /** Terrain adapte a cette plante. Les cultures aquatiques se posent sur terre, argile,
     *  sable ou farmland ; les cactus sur farmland/sable ; les cultures d'ombre sur
     *  humus/mycelium/podzol ; les autres sur farmland. */
    public boolean acceptsSoil(BlockState below) {
        // The answer depends only on the crop's form. `below` must not be null, because every
        // branch calls a method on it.
        return switch (form) {
            // The check accepts anything in the dirt tag, the clay block, the single Blocks.SAND
            // block or any FarmBlock, including subclasses. Only that one sand block matches here,
            // whereas the CACTUS branch matches the whole sand tag.
            case AQUATIC -> below.is(BlockTags.DIRT) || below.is(Blocks.CLAY)
                    || below.is(Blocks.SAND) || below.getBlock() instanceof FarmBlock;
            // FoxBlocks.HUMUS is resolved on every call, so this branch reads the block registry
            // at check time rather than at enum creation. Farmland is not in this list.
            case SHADOW  -> below.is(FoxBlocks.HUMUS.get())
                    || below.is(Blocks.PODZOL)
                    || below.is(Blocks.MYCELIUM);
            // The sand tag is matched here, not one specific block, and any FarmBlock instance is
            // also accepted.
            case CACTUS  -> below.is(BlockTags.SAND)
                    || below.getBlock() instanceof FarmBlock;
            // The default covers NORMAL, VINE, GOURD, BUSH, TUBER and SHRUB. The instanceof test
            // also accepts subclasses of FarmBlock.
            default      -> below.getBlock() instanceof FarmBlock;
        };
    }

    /**
     * The switch expression has no default, so it must stay exhaustive over Form. The tiers do not
     * follow declaration order: for example TRUFFLE (SHADOW) gets 30, PEACH (SHRUB) gets 40 and
     * CORN, built with a boolean, stays NORMAL and gets 1.
     */
    public int unlockLevel() {
        return switch (form) {
            case NORMAL  -> 1;
            case VINE    -> 10;
            case BUSH    -> 10;
            case TUBER   -> 20;
            case GOURD   -> 20;
            case SHRUB   -> 40;
            case AQUATIC -> 30;
            case SHADOW  -> 30;
            case CACTUS  -> 20;
        };
    }

    // --- Données (immuables) ------------------------------------------------
    public final String id;          // chemin de ressource
    public final String plantName;   // nom affiché
    public final Form form;          // forme de la plante
    /**
     * tall is set either straight from the boolean argument or derived from SHRUB/AQUATIC. None of
     * this enum's own methods read it.
     */
    public final boolean tall;       // plante haute
    /**
     * In the table, regrowAge takes only the values 0, 1 and 2.
     */
    public final int regrowAge;      // age de repousse
    /**
     * In the table, baseYield ranges from 1 to 3, and every SHRUB and AQUATIC entry uses 3.
     */
    public final int baseYield;      // recolte de base
    /**
     * In the table, harvestXp ranges from 4 to 10.
     */
    public final int harvestXp;      // XP de recolte de base
    /**
     * In the table, ripeLight is 0 for most entries and otherwise 3, 4, 5, 6 or 7.
     */
    public final int ripeLight;      // niveau de lumiere associe a la maturite

    /**
     * These suppliers are private and reached only through the accessors below. No resolved value
     * is cached in the enum.
     */
    private final Supplier<Item> produce;
    private final Supplier<Item> seeds;
    private final Supplier<Block> block;

    /**
     * Unlike the three suppliers, the sound is read from SoundEvents directly as the constants
     * initialise.
     */
    public final SoundEvent harvestSound;

    /**
     * Each call re-runs the lambda and returns whatever FoxItems or FoxBlocks holds at that
     * moment. No result is cached.
     */
    public Item produce() { return produce.get(); }
    public Item seeds()   { return seeds.get(); }
    public Block block()  { return block.get(); }

    /**
     * The list is keyed by constant, not by form, so a new crop returns false until it is added
     * here. For example, TOMATO and CORN (NORMAL, tall) return true, and so do RADISH and TURNIP
     * (TUBER), while TITAN_ROOT and PEANUT, also TUBER, return false.
     */
    public boolean multiPlant() {
        return switch (this) {
            case TOMATO, CARROT, CHILI, CORN,
                 SWEET_POTATO, RADISH, ONION, GARLIC, LETTUCE,
                 BASIL, THYME,
                 SUGAR_BEET, TURNIP -> true;
            // Every constant not named above lands here, including all VINE, GOURD, BUSH, SHRUB,
            // AQUATIC, SHADOW and CACTUS crops.
            default -> false;
        };
    }

    /** tall déduit de la forme : vrai pour SHRUB et AQUATIC. */
    CropKind(String id, String plantName, Form form, int regrowAge, int baseYield,
             int harvestXp, int ripeLight, Supplier<Item> produce,
             Supplier<Item> seeds, Supplier<Block> block, SoundEvent harvestSound) {
        // Only the form decides tall here. For example, PEACH (SHRUB) and RICE (AQUATIC) get true,
        // while GRAPE (VINE) and PRICKLY_PEAR (CACTUS) get false.
        this(id, plantName, form == Form.SHRUB || form == Form.AQUATIC,
             regrowAge, baseYield, harvestXp, ripeLight, produce, seeds, block, harvestSound, form);
    }

    /** Forme NORMAL ; {@code tall} est passé tel quel. */
    CropKind(String id, String plantName, boolean tall, int regrowAge, int baseYield,
             int harvestXp, int ripeLight, Supplier<Item> produce,
             Supplier<Item> seeds, Supplier<Block> block, SoundEvent harvestSound) {
        // A literal true or false as the third argument picks this overload over the Form one, and
        // the form is then fixed to NORMAL.
        this(id, plantName, tall, regrowAge, baseYield, harvestXp, ripeLight, produce, seeds, block, harvestSound, Form.NORMAL);
    }

    /**
     * Only this constructor assigns fields, and both shorter constructors delegate to it. Form
     * goes last, so its twelve parameters cannot clash with the two eleven-parameter overloads.
     */
    CropKind(String id, String plantName, boolean tall, int regrowAge, int baseYield,
             int harvestXp, int ripeLight, Supplier<Item> produce,
             Supplier<Item> seeds, Supplier<Block> block, SoundEvent harvestSound, Form form) {
        this.form = form;
        this.id = id;
        this.plantName = plantName;
        this.tall = tall;
        this.regrowAge = regrowAge;
        this.baseYield = baseYield;
        this.harvestXp = harvestXp;
        this.ripeLight = ripeLight;
        this.produce = produce;
        this.seeds = seeds;
        this.block = block;
        this.harvestSound = harvestSound;
    }
}
