// Stand-in for NeoForge (net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent): holds only what this mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingChangeTargetEvent extends net.neoforged.bus.api.Event {
}
