// Stand-in for Minecraft (net.minecraft.client.resources.sounds.Sound): holds only what this mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    private final ResourceLocation location;
    private final ConstantFloat volume;
    private final ConstantFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
            boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return location;
    }

    /** Where the sound file sits in the resources: sounds/&lt;path&gt;.ogg. */
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "sounds/" + location.getPath() + ".ogg");
    }

    public enum Type {
        FILE,
        SOUND_EVENT;
    }
}
