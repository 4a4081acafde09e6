/*
 * Gives grass blocks a NeoForge appearance override. By implementing IBlockExtension's
 * getAppearance in the mixin, GrassBlock itself overrides it. A chain of early returns keeps the
 * real state unless every condition holds: top face, no query state, client distribution,
 * client-side level, foliage setting on, and air above. Only then is short grass reported.
 */
package com.dornetor.mod.mixin;

/**
 * Côté client, avec le réglage feuillage actif, la face du dessus d'un bloc d'herbe
 * sans rien au-dessus prend l'apparence de l'herbe courte. Le bloc lui-même ne change pas.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.level.block.GrassBlock.class)
public abstract class GrassAppearanceMixin implements net.neoforged.neoforge.common.extensions.IBlockExtension {

    public net.minecraft.world.level.block.state.BlockState getAppearance(
            net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.level.BlockAndTintGetter level,
            net.minecraft.core.BlockPos pos,
            net.minecraft.core.Direction side,
            @org.jetbrains.annotations.Nullable net.minecraft.world.level.block.state.BlockState queryState,
            @org.jetbrains.annotations.Nullable net.minecraft.core.BlockPos queryPos) {
        // A non-null queryState means a specific neighbour is asking, and only unqualified lookups
        // are changed. The distribution test comes before ElvaniaSettings is reached, keeping that
        // client-package class off a dedicated server.
        if (side != net.minecraft.core.Direction.UP || queryState != null
                || !net.neoforged.fml.loading.FMLEnvironment.dist.isClient()) {
            return state;
        }
        // In single player the server level runs in the client distribution, so it is caught here.
        // Getters that are not a Level fall through to the checks below.
        if (level instanceof net.minecraft.world.level.Level lv && !lv.isClientSide()) {
            return state;                        // monde serveur : vrai bloc
        }
        if (!com.dornetor.mod.client.ElvaniaSettings.get().feuillage) {
            return state;                        // réglage éteint : vraie herbe
        }
        // One block up from the grass; any non-air state, even a non-solid one, keeps the normal
        // look.
        if (!level.getBlockState(pos.above()).isAir()) {
            return state;                        // quelque chose au-dessus : apparence normale
        }
        return net.minecraft.world.level.block.Blocks.SHORT_GRASS.defaultBlockState();
    }
}
