// Stand-in for GeckoLib (software.bernie.geckolib.GeckoLibConstants): holds only what this mod calls.
package software.bernie.geckolib;

public class GeckoLibConstants {
    public static final java.util.function.Supplier<net.minecraft.core.component.DataComponentType<Long>> STACK_ANIMATABLE_ID_COMPONENT =
            com.google.common.base.Suppliers.memoize(() -> new net.minecraft.core.component.DataComponentType<Long>());
}
