// Stand-in for NeoForge (net.neoforged.neoforge.client.model.data.ModelProperty): holds only what this mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
}
