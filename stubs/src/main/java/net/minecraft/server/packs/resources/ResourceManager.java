// Stand-in for Minecraft (net.minecraft.server.packs.resources.ResourceManager): holds only what this mod calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

/** Files of the loaded packs, by id (namespace:path inside the pack's assets or data folder). */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** Every file under the folder (in all namespaces) whose id passes the filter. */
    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);

    default InputStream open(ResourceLocation id) throws IOException {
        Optional<Resource> r = getResource(id);
        if (r.isEmpty()) throw new FileNotFoundException(id.toString());
        return r.get().open();
    }
}
