// Stand-in for NeoForge (net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions): holds only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

public interface IClientFluidTypeExtensions {
}
