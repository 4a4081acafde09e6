// Stand-in for NeoForge (net.neoforged.neoforge.common.util.FakePlayerFactory): holds only what this mod calls.
package net.neoforged.neoforge.common.util;

public class FakePlayerFactory {
}
