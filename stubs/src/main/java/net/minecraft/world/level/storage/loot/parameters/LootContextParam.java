// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.parameters.LootContextParam): holds only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

/** A named value a loot roll may be given (the entity, the origin, the tool...). */
public class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
