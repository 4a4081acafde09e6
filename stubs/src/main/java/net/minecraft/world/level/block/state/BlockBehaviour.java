// Stand-in for Minecraft (net.minecraft.world.level.block.state.BlockBehaviour): holds only what this mod calls.
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    public static class BlockStateBase {
    }
    public enum OffsetType {
        ;
    }
    public static class Properties {
    }
}
