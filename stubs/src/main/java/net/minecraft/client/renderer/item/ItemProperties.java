// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemProperties): holds only what this mod calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
    private static final java.util.Map<net.minecraft.world.item.Item, java.util.Map<net.minecraft.resources.ResourceLocation, ItemPropertyFunction>> PROPERTIES = new java.util.HashMap<>();

    public static ItemPropertyFunction register(net.minecraft.world.item.Item item, net.minecraft.resources.ResourceLocation name,
                                                ClampedItemPropertyFunction property) {
        PROPERTIES.computeIfAbsent(item, i -> new java.util.HashMap<>()).put(name, property);
        return property;
    }

    public static ItemPropertyFunction getProperty(net.minecraft.world.item.ItemStack stack, net.minecraft.resources.ResourceLocation name) {
        // Minecraft checks generic properties such as damage first; here only per-item
        // registrations are found.
        java.util.Map<net.minecraft.resources.ResourceLocation, ItemPropertyFunction> map = PROPERTIES.get(stack.getItem());
        return map == null ? null : map.get(name);
    }
}
