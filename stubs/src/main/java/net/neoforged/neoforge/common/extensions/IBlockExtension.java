// Stand-in for NeoForge (net.neoforged.neoforge.common.extensions.IBlockExtension): holds only what this mod calls.
package net.neoforged.neoforge.common.extensions;

public interface IBlockExtension {
}
