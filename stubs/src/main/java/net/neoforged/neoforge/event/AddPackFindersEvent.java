// Stand-in for NeoForge (net.neoforged.neoforge.event.AddPackFindersEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.neoforged.fml.event.IModBusEvent;

/** Fired once per pack type; records the built-in packs the mod adds for that type. */
public class AddPackFindersEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    private final PackType packType;
    private final List<PackFinder> finders = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public void addPackFinders(ResourceLocation packLocation, PackType packType, Component packNameDisplay,
            PackSource packSource, boolean alwaysActive, Pack.Position packPosition) {
        if (packType != this.packType) return;
        finders.add(new PackFinder(packLocation, packNameDisplay, packSource, alwaysActive, packPosition));
        // The folder is in the mod's resources; the resource managers made after this read it.
        MultiPackResourceManager.addBuiltInPack(packType, packLocation.getPath());
    }

    public List<PackFinder> getPackFinders() {
        return finders;
    }

    /** One pack inside the mod's resources, at {@code location} (namespace = mod id, path = folder). */
    public record PackFinder(ResourceLocation location, Component title, PackSource source, boolean alwaysActive,
            Pack.Position position) {
    }
}
