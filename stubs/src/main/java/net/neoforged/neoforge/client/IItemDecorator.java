// Stand-in for NeoForge (net.neoforged.neoforge.client.IItemDecorator): holds only what this mod calls.
package net.neoforged.neoforge.client;

public interface IItemDecorator {
}
