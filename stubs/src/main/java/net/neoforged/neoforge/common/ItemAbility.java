// Stand-in for NeoForge (net.neoforged.neoforge.common.ItemAbility): holds only what this mod calls
// (the type of BlockEvent.BlockToolModificationEvent.getItemAbility()).
package net.neoforged.neoforge.common;

public final class ItemAbility {
    private final String name;

    public ItemAbility(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
