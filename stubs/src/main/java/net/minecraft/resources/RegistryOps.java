// Stand-in for Minecraft (net.minecraft.resources.RegistryOps): holds only what this mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DelegatingOps;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;

/** Ops that also carry the registries, for codecs that refer to registered things. */
public class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookup;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        super(delegate);
        this.lookup = lookup;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookup) {
        return new RegistryOps<>(delegate, lookup);
    }

    public HolderLookup.Provider lookupProvider() { return lookup; }
}
