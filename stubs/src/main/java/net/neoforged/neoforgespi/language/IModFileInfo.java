// Stand-in for NeoForge (net.neoforged.neoforgespi.language.IModFileInfo): holds only what this mod calls.
package net.neoforged.neoforgespi.language;

import java.util.List;
import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();

    List<IModInfo> getMods();
}
