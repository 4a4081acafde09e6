// Stand-in for the Curios API (top.theillusivec4.curios.api.CuriosApi): holds only what this mod calls.
package top.theillusivec4.curios.api;

/**
 * Curios inventories here live in an entity data attachment; its codec turns each slot type's
 * saved item list into a fixed-size array handler and back, and getCuriosInventory wraps the live
 * map.
 */
public class CuriosApi {
    /** Each living entity's curios slots, by slot type: kept on the entity as Curios keeps them, and saved with it. */
    private static final net.neoforged.neoforge.attachment.AttachmentType<java.util.Map<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler>> INVENTORY =
            net.neoforged.neoforge.attachment.AttachmentType.<java.util.Map<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler>>builder(
                    java.util.concurrent.ConcurrentHashMap::new)
                    .serialize(com.mojang.serialization.Codec.unboundedMap(com.mojang.serialization.Codec.STRING,
                            net.minecraft.world.item.ItemStack.OPTIONAL_CODEC.listOf()).xmap(CuriosApi::slots, CuriosApi::stacks))
                    .build();

    static {
        net.minecraft.core.Registry.register(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("curios", "inventory"), INVENTORY);
    }

    // Each living entity gets its curios inventory on first use; a slot type asked for gets one slot.
    public static java.util.Optional<top.theillusivec4.curios.api.type.capability.ICuriosItemHandler> getCuriosInventory(
            net.minecraft.world.entity.LivingEntity entity) {
        // Never empty in this stub, unlike Curios, which gives an empty Optional for an entity
        // that has no curios inventory.
        return java.util.Optional.of(new Inventory(entity, entity.getData(INVENTORY)));
    }

    private static java.util.Map<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> slots(
            java.util.Map<String, java.util.List<net.minecraft.world.item.ItemStack>> saved) {
        java.util.Map<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> out = new java.util.concurrent.ConcurrentHashMap<>();
        saved.forEach((id, items) -> {
            Stacks stacks = new Stacks(items.size());
            for (int i = 0; i < items.size(); i++) stacks.setStackInSlot(i, items.get(i));
            out.put(id, new StacksHandler(id, stacks));
        });
        return out;
    }

    private static java.util.Map<String, java.util.List<net.minecraft.world.item.ItemStack>> stacks(
            java.util.Map<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> slots) {
        java.util.Map<String, java.util.List<net.minecraft.world.item.ItemStack>> out = new java.util.LinkedHashMap<>();
        slots.forEach((id, handler) -> {
            java.util.List<net.minecraft.world.item.ItemStack> items = new java.util.ArrayList<>();
            for (int i = 0; i < handler.getStacks().getSlots(); i++) items.add(handler.getStacks().getStackInSlot(i));
            out.put(id, items);
        });
        return out;
    }

    private record Inventory(net.minecraft.world.entity.LivingEntity getWearer,
                             java.util.Map<String, top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> slots)
            implements top.theillusivec4.curios.api.type.capability.ICuriosItemHandler {
        @Override
        public java.util.Optional<top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler> getStacksHandler(String identifier) {
            // Curios gives an empty Optional for a slot type the wearer lacks; this stub creates
            // and keeps a handler instead.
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
