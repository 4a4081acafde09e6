// Stand-in for Minecraft (net.minecraft.client.sounds.WeighedSoundEvents): holds only what this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final String subtitle;

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
