// Stand-in for NeoForge (net.neoforged.neoforge.registries.DeferredRegister): holds only what this mod calls.
package net.neoforged.neoforge.registries;

public class DeferredRegister<T> {
    public static class Blocks extends net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.level.block.Block> {
    }
    public static class Items extends net.neoforged.neoforge.registries.DeferredRegister<net.minecraft.world.item.Item> {
    }
}
