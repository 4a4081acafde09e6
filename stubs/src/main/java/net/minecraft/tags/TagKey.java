// Stand-in for Minecraft (net.minecraft.tags.TagKey): holds only what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    /**
     * Each call builds a new record in this stub, unlike Minecraft, which interns tag keys so
     * equal keys are one object.
     */
    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> other) { return registry.equals(other); }

    @Override
    public String toString() { return "TagKey[" + registry.location() + " / " + location + "]"; }
}
