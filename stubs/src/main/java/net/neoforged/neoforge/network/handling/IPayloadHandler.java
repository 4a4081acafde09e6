// Stand-in for NeoForge (net.neoforged.neoforge.network.handling.IPayloadHandler): holds only what this mod calls.
package net.neoforged.neoforge.network.handling;

@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
