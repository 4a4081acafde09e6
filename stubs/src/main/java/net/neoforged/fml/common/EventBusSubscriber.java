// Stand-in for NeoForge (net.neoforged.fml.common.EventBusSubscriber): holds only what this mod calls.
package net.neoforged.fml.common;

public @interface EventBusSubscriber {
    public enum Bus {
        ;
    }
}
