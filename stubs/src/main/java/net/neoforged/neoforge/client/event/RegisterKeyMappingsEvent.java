// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.neoforged.fml.event.IModBusEvent;

/** Records the key mappings the mod adds to the options. */
public class RegisterKeyMappingsEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }

    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }
}
