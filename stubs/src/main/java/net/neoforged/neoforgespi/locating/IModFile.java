// Stand-in for NeoForge (net.neoforged.neoforgespi.locating.IModFile): holds only what this mod calls.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();
}
