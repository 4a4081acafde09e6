/*
 * Adjusts the shape data vanilla computes for a block face before lighting it. After
 * calculateShape has filled shapeFlags, upward faces whose vertex array is listed in
 * Feuillage.LIT_ABOVE get bit 0 set. Because require = 0, a missing target does not stop loading;
 * it only disables the adjustment.
 */
package com.dornetor.mod.mixin;

/**
 * Pour les faces du dessus listées par Feuillage.LIT_ABOVE, on force le drapeau 0
 * calculé par la fonction vanilla de forme.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.client.renderer.block.ModelBlockRenderer.class)
public abstract class FeuillageLightMixin {

    @org.spongepowered.asm.mixin.injection.Inject(
        method = "calculateShape",
        at = @org.spongepowered.asm.mixin.injection.At("TAIL"), require = 0)
    private void dornetor$litAbove(net.minecraft.world.level.BlockAndTintGetter level,
                                   net.minecraft.world.level.block.state.BlockState state,
                                   net.minecraft.core.BlockPos pos, int[] vertices,
                                   net.minecraft.core.Direction direction,
                                   @org.jetbrains.annotations.Nullable float[] shape,
                                   java.util.BitSet shapeFlags, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Runs at TAIL, after vanilla has written its flags, so it can only set bit 0, never clear
        // it. Faces in any other direction are left as vanilla computed them.
        if (direction == net.minecraft.core.Direction.UP
                && com.dornetor.mod.client.render.Feuillage.LIT_ABOVE.contains(vertices)) {
            shapeFlags.set(0, true);
        }
    }
}
