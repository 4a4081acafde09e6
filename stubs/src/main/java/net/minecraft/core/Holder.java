// Stand-in for Minecraft (net.minecraft.core.Holder): holds only what this mod calls.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    /** The holder's registry key; none for a holder outside any registry. */
    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    /** The registry key, or null when there is none. */
    default ResourceKey<T> getKey() { return unwrapKey().orElse(null); }

    default boolean is(ResourceLocation id) { return unwrapKey().map(k -> k.location().equals(id)).orElse(false); }
    default boolean is(ResourceKey<T> key) { return unwrapKey().map(key::equals).orElse(false); }
    default boolean is(Holder<T> other) { return other == this || other.value() == value(); }
    default boolean is(TagKey<T> tag) { return false; }
    default Stream<TagKey<T>> tags() { return Stream.empty(); }
    default String getRegisteredName() { return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]"); }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** A holder of a value that is in no registry. */
    record Direct<T>(T value) implements Holder<T> {
    }

    /** A holder of a registered value, with its key and tags; a null key means not registered (yet). */
    public static class Reference<T> implements net.minecraft.core.Holder<T> {
        private final ResourceKey<T> key;
        private final T value;
        private final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            if (key == null) throw new IllegalStateException("Trying to access unbound value '" + value + "'");
            return key;
        }

        @Override public T value() { return value; }
        @Override public Optional<ResourceKey<T>> unwrapKey() { return Optional.ofNullable(key); }
        @Override public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        @Override public Stream<TagKey<T>> tags() { return tags.stream(); }
        public void bindTags(Collection<TagKey<T>> more) { tags.addAll(more); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
