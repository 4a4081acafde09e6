/*
 * Registers, on the client mod bus, colour resolvers and block colour handlers for birch, dark
 * oak, jungle, acacia and mangrove leaves and for vines. Each resolver reads the biome's foliage
 * colour. When it equals one of two autumn values, the resolver returns that block's fixed colour.
 * Otherwise the birch resolver returns the vanilla birch colour, and the others return the biome's
 * foliage colour. The block handlers ask the level for the tint with their resolver, and use a
 * default when no level or position is given.
 */
package com.dornetor.mod.client.render;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Feuillages d'automne : quand la couleur de feuillage du biome est l'une
 * des palettes d'automne, bouleau, chêne noir, jungle, acacia, mangrove et
 * vigne prennent une couleur fixe ; sinon ils gardent leur couleur habituelle
 * (fixe pour le bouleau, celle du biome pour les autres).
 */
@EventBusSubscriber(modid = "foxdeathmod", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FeuillesSaison {

    /** Couleurs de feuillage des palettes d'automne. */
    private static final int AUTOMNE_QUARTIER = 0xD9832B;
    private static final int AUTOMNE_ANCIEN = 0xD9822B;
    private static final int CHENE_NOIR = 0xC24A1E;
    private static final int BOULEAU = 0xE8AE34;
    private static final int ACAJOU = 0xC8964A;  // jungle
    private static final int ACACIA = 0xD2632A;
    private static final int PALETUVIER = 0xAE8840; // mangrove
    private static final int VIGNE = 0xB46A2E;

    /** Resolvers par essence, enregistrés auprès du jeu. */
    private static final ColorResolver R_BOULEAU = resolver(BOULEAU, net.minecraft.world.level.FoliageColor.getBirchColor());
    /**
     * A negative fixe means the biome colour is used outside autumn.
     */
    private static final ColorResolver R_CHENE_NOIR = resolver(CHENE_NOIR, -1);
    private static final ColorResolver R_ACAJOU = resolver(ACAJOU, -1);
    private static final ColorResolver R_ACACIA = resolver(ACACIA, -1);
    private static final ColorResolver R_PALETUVIER = resolver(PALETUVIER, -1);
    private static final ColorResolver R_VIGNE = resolver(VIGNE, -1);

    private FeuillesSaison() {}

    /** Le biome a une palette d'automne. */
    static boolean automne(Biome b) {
        // Exact equality: a foliage colour differing by one unit from both constants is not
        // autumn.
        int f = b.getFoliageColor();
        return f == AUTOMNE_QUARTIER || f == AUTOMNE_ANCIEN;
    }

    /** {@code fixe} < 0 → suit la couleur de feuillage du biome. */
    private static ColorResolver resolver(int automne, int fixe) {
        // Example: with R_CHENE_NOIR, an autumn biome gives CHENE_NOIR and any other biome gives
        // its own foliage colour. With R_BOULEAU, a non-autumn biome gives the vanilla birch
        // colour whatever the biome's colour.
        return (biome, x, z) -> automne(biome) ? automne : (fixe >= 0 ? fixe : biome.getFoliageColor());
    }

    /** Sur un vrai bloc le résolveur lit le monde ; sans monde ni position
     *  → couleur par défaut. */
    private static BlockColor couleur(ColorResolver r, int defaut) {
        // Both level and pos must be present before the world is queried. The tint index is
        // ignored.
        return (state, level, pos, tint) -> (level == null || pos == null)
                ? defaut : level.getBlockTint(pos, r);
    }

    @SubscribeEvent
    public static void resolvers(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.ColorResolvers event) {
        // The block handlers below reuse these exact instances when they ask for a tint.
        for (ColorResolver r : new ColorResolver[]{R_BOULEAU, R_CHENE_NOIR, R_ACAJOU, R_ACACIA, R_PALETUVIER, R_VIGNE}) event.register(r);
    }

    @SubscribeEvent
    public static void blocs(net.neoforged.neoforge.client.event.RegisterColorHandlersEvent.Block event) {
        // Default for blocks without a vanilla-specific colour. Birch and mangrove get their own
        // vanilla defaults below.
        int def = net.minecraft.world.level.FoliageColor.getDefaultColor();
        // Bouleau : passe par le resolver, défaut vanilla hors monde.
        event.register(couleur(R_BOULEAU, net.minecraft.world.level.FoliageColor.getBirchColor()), Blocks.BIRCH_LEAVES);
        event.register(couleur(R_CHENE_NOIR, def), Blocks.DARK_OAK_LEAVES);
        event.register(couleur(R_ACAJOU, def), Blocks.JUNGLE_LEAVES);
        event.register(couleur(R_ACACIA, def), Blocks.ACACIA_LEAVES);
        event.register(couleur(R_PALETUVIER, net.minecraft.world.level.FoliageColor.getMangroveColor()), Blocks.MANGROVE_LEAVES);
        event.register(couleur(R_VIGNE, def), Blocks.VINE);
    }
}
