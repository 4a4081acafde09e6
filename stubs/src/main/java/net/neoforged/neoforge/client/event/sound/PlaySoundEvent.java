// Stand-in for NeoForge (net.neoforged.neoforge.client.event.sound.PlaySoundEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent extends net.neoforged.bus.api.Event {
}
