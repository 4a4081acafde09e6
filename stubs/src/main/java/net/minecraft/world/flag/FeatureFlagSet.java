// Stand-in for Minecraft (net.minecraft.world.flag/FeatureFlagSet): holds only what this mod calls.
package net.minecraft.world.flag;

import java.util.Set;

/** The game features switched on; the stand-in world has only the vanilla ones, named here. */
public final class FeatureFlagSet {
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) { this.flags = flags; }

    public static FeatureFlagSet of(String... flags) { return new FeatureFlagSet(Set.of(flags)); }

    public boolean contains(String flag) { return flags.contains(flag); }
}
