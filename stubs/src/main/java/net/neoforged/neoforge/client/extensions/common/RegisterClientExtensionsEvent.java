// Stand-in for NeoForge (net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

public class RegisterClientExtensionsEvent {
}
