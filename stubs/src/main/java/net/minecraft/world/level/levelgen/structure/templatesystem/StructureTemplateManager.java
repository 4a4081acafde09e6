// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager): holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** The structure templates by id, saved under generated/NAMESPACE/structures/PATH.nbt. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, StructureTemplate> templates = new HashMap<>();
    private final Path generatedDir;

    public StructureTemplateManager(Path generatedDir) {
        this.generatedDir = generatedDir;
    }

    public StructureTemplate getOrCreate(ResourceLocation id) {
        return templates.computeIfAbsent(id, k -> new StructureTemplate());
    }

    /** The template with that id: kept in memory, else read from its saved file; empty when neither. */
    public java.util.Optional<StructureTemplate> get(ResourceLocation id) {
        StructureTemplate t = templates.get(id);
        if (t != null) return java.util.Optional.of(t);
        // Only the generated folder is searched here, and a miss is looked up on disk again at
        // every call; Minecraft's manager also reads templates from loaded resources and remembers
        // a miss.
        Path file = generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ".nbt");
        if (!Files.exists(file)) return java.util.Optional.empty();
        try {
            t = new StructureTemplate();
            t.load(NbtIo.readCompressed(file, net.minecraft.nbt.NbtAccounter.unlimitedHeap()));
            templates.put(id, t);
            return java.util.Optional.of(t);
        } catch (IOException e) {
            return java.util.Optional.empty();
        }
    }

    public boolean save(ResourceLocation id) {
        StructureTemplate t = templates.get(id);
        if (t == null) return false;
        Path file = generatedDir.resolve(id.getNamespace()).resolve("structures").resolve(id.getPath() + ".nbt");
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(t.save(new CompoundTag()), file);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
