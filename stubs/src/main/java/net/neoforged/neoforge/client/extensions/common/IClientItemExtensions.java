// Stand-in for NeoForge (net.neoforged.neoforge.client.extensions.common.IClientItemExtensions): holds only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientItemExtensions {
}
