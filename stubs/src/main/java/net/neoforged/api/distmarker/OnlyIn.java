// Stand-in for NeoForge (net.neoforged.api.distmarker.OnlyIn): holds only what this mod calls.
package net.neoforged.api.distmarker;

public @interface OnlyIn {
}
