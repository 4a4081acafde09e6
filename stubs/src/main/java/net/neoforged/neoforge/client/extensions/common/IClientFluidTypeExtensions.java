// Stand-in for NeoForge (net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions): holds only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** How a fluid looks on the client: its still texture (block atlas id) and its tint (ARGB). */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };
    IClientFluidTypeExtensions WATER = new Vanilla(ResourceLocation.withDefaultNamespace("block/water_still"), 0xFF3F76E4);
    IClientFluidTypeExtensions LAVA = new Vanilla(ResourceLocation.withDefaultNamespace("block/lava_still"), 0xFFFFFFFF);

    default ResourceLocation getStillTexture() {
        return null;
    }

    default int getTintColor() {
        return 0xFFFFFFFF;
    }

    /** The extensions of the state's fluid (the mod adds no fluid of its own, so water, lava or none). */
    static IClientFluidTypeExtensions of(FluidState state) {
        if (state.getType().isSame(Fluids.WATER)) return WATER;
        if (state.getType().isSame(Fluids.LAVA)) return LAVA;
        return DEFAULT;
    }

    record Vanilla(ResourceLocation getStillTexture, int getTintColor) implements IClientFluidTypeExtensions {
    }
}
