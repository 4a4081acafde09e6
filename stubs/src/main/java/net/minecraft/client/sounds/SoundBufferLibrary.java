// Stand-in for Minecraft (net.minecraft.client.sounds.SoundBufferLibrary): holds only what this mod calls.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public class SoundBufferLibrary {
    /** The game's sound files are not shipped with the stand-in, so no path opens. */
    public CompletableFuture<AudioStream> getStream(ResourceLocation path, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException(path.toString()));
    }
}
