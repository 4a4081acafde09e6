// Stand-in for NeoForge (net.neoforged.neoforge.client.settings.KeyModifier): holds only what this mod calls.
package net.neoforged.neoforge.client.settings;

public enum KeyModifier {
    ;
}
