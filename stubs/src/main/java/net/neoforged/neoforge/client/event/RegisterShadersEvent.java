// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterShadersEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.fml.event.IModBusEvent;

/** Records the shaders the mod loads and hands each one to its callback once loaded. */
public class RegisterShadersEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    private final ResourceManager resourceProvider;
    private final List<ShaderInstance> shaders = new ArrayList<>();

    public RegisterShadersEvent(ResourceManager resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
        shaders.add(shader);
        onLoaded.accept(shader);
    }

    public List<ShaderInstance> getShaders() {
        return shaders;
    }
}
