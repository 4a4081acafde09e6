// Stand-in for NeoForge (net.neoforged.neoforge.common.extensions.IMenuTypeExtension): holds only what this mod calls.
package net.neoforged.neoforge.common.extensions;

public interface IMenuTypeExtension {
}
