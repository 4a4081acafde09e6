// Stand-in for NeoForge (net.neoforged.neoforgespi.language.IModInfo): holds only what this mod calls.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();
}
