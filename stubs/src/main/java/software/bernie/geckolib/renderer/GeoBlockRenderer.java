// Stand-in for GeckoLib (software.bernie.geckolib.renderer.GeoBlockRenderer): holds only what this mod calls.
package software.bernie.geckolib.renderer;

public class GeoBlockRenderer<T extends net.minecraft.world.level.block.entity.BlockEntity & software.bernie.geckolib.animatable.GeoAnimatable> implements net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T>, software.bernie.geckolib.renderer.GeoRenderer<T> {
}
