// Stand-in for NeoForge (net.neoforged.fml.ModContainer): holds only what this mod calls.
package net.neoforged.fml;

import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod. */
public class ModContainer {
    private final IModInfo info;

    public ModContainer(IModInfo info) {
        this.info = info;
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }
}
