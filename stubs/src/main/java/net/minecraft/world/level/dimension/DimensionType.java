// Stand-in for Minecraft (net.minecraft.world.level.dimension.DimensionType): holds only what this mod calls.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A dimension's kind; this stand-in keeps where each dimension's files live in a world folder. */
public class DimensionType {
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) return worldFolder;
        if (dimension == Level.END) return worldFolder.resolve("DIM1");
        if (dimension == Level.NETHER) return worldFolder.resolve("DIM-1");
        var id = dimension.location();
        return worldFolder.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
}
