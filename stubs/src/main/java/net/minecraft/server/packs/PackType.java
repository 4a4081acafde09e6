// Stand-in for Minecraft (net.minecraft.server.packs.PackType): holds only what this mod calls.
package net.minecraft.server.packs;

/** Client assets or server data: the top folder of a pack. */
public enum PackType {
    CLIENT_RESOURCES("assets"),
    SERVER_DATA("data");

    private final String directory;

    PackType(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
