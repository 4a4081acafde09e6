// Stand-in for Minecraft (net.minecraft.sounds.SoundEvent): holds only what this mod calls.
package net.minecraft.sounds;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/**
 * Two events compare by identity in this stub, unlike Minecraft's record, where equal location and
 * range make them equal.
 */
public class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, Optional.empty()); }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) { return new SoundEvent(location, Optional.of(range)); }

    public ResourceLocation getLocation() { return location; }
    public ResourceLocation location() { return location; }
    public Optional<Float> fixedRange() { return fixedRange; }

    /** How far the sound is heard at this volume. */
    public float getRange(float volume) { return fixedRange.orElse(volume > 1f ? 16f * volume : 16f); }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
