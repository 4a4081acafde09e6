// Stand-in for Minecraft's renderer (net.minecraft.client.renderer.entity.EntityRenderers): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class EntityRenderers {
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new java.util.LinkedHashMap<>();

    public static <T extends net.minecraft.world.entity.Entity> void register(net.minecraft.world.entity.EntityType<? extends T> type,
                                                                           EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    public static java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> createEntityRenderers(
            EntityRendererProvider.Context context) {
        java.util.Map<net.minecraft.world.entity.EntityType<?>, EntityRenderer<?>> out = new java.util.LinkedHashMap<>();
        // A provider's exception propagates unwrapped, whereas the game rethrows it as an
        // IllegalArgumentException naming the entity type.
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.create(context)));
        return out;
    }
}
