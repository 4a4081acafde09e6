// Stand-in for Minecraft (net.minecraft.world.level.block.state.StateDefinition): holds only what this mod calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder<T, U> {
    }
}
