// Stand-in for NeoForge (net.neoforged.neoforge.common.Tags): holds only what this mod calls.
package net.neoforged.neoforge.common;

public class Tags {
    public static class Blocks {
    }
}
