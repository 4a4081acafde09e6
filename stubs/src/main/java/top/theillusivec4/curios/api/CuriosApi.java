// Stand-in for the Curios API (top.theillusivec4.curios.api.CuriosApi): holds only what this mod calls.
package top.theillusivec4.curios.api;

public class CuriosApi {
    private static final java.util.Map<net.minecraft.world.entity.LivingEntity, Inventory> INVENTORIES =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    // Each living entity gets its curios inventory on first use; a slot type asked for gets one slot.
    public static java.util.Optional<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> getCuriosInventory(
            net.minecraft.world.entity.LivingEntity entity) {
        return java.util.Optional.of(INVENTORIES.computeIfAbsent(entity, Inventory::new));
    }

    private record Inventory(net.minecraft.world.entity.LivingEntity getWearer,
                             java.util.Map<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> slots)
            implements top.theillusivec4.curios.api.type.capability.ICuriosItemHandler {
        Inventory(net.minecraft.world.entity.LivingEntity wearer) {
            this(wearer, new java.util.concurrent.ConcurrentHashMap<>());
        }

        @Override
        public java.util.Optional<top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> getStacksHandler(String identifier) {
            return java.util.Optional.of(slots.computeIfAbsent(identifier, id -> new StacksHandler(id, new Stacks(1))));
        }
    }

    private record StacksHandler(String getIdentifier, top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler getStacks)
            implements top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler {
    }

    private static final class Stacks implements top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler {
        private final net.minecraft.world.item.ItemStack[] stacks;

        Stacks(int size) {
            stacks = new net.minecraft.world.item.ItemStack[size];
            java.util.Arrays.fill(stacks, net.minecraft.world.item.ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public net.minecraft.world.item.ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, net.minecraft.world.item.ItemStack stack) {
            stacks[slot] = stack;
        }
    }
}
