// Stand-in for Minecraft (net.minecraft.server.packs.repository.PackRepository): holds only what this mod calls.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The packs the player has turned on, by id, in load order. */
public class PackRepository {
    private final List<String> selected = new ArrayList<>();

    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }
}
