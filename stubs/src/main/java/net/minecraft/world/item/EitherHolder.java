// Stand-in for Minecraft (net.minecraft.world.item.EitherHolder): holds only what this mod calls.
package net.minecraft.world.item;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;

public record EitherHolder<T>(Optional<Holder<T>> holder, ResourceKey<T> key) {
    public EitherHolder(Holder<T> holder) { this(Optional.of(holder), null); }

    public EitherHolder(ResourceKey<T> key) { this(Optional.empty(), key); }

    /** The holder itself, or the one the registries hold under the key. */
    public Optional<Holder<T>> unwrap(HolderLookup.Provider registries) {
        if (holder.isPresent()) return holder;
        return registries.<T>lookup(ResourceKey.<T>createRegistryKey(key.registry())).flatMap(l -> l.get(key)).map(h -> h);
    }
}
