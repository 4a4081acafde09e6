// Stand-in for the Curios API (top.theillusivec4.curios.api.type.capability.ICuriosItemHandler): holds only what this mod calls.
package top.theillusivec4.curios.api.type.capability;

public interface ICuriosItemHandler {
    java.util.Optional<top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> getStacksHandler(String identifier);

    net.minecraft.world.entity.LivingEntity getWearer();
}
