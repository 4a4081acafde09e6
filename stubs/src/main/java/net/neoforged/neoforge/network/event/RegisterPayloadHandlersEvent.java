// Stand-in for NeoForge (net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent): holds only what this mod calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fired on the mod bus so mods declare their payloads. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    public PayloadRegistrar registrar(String modId) {
        return new PayloadRegistrar(modId);
    }
}
