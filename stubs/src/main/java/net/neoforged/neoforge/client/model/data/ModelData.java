// Stand-in for NeoForge (net.neoforged.neoforge.client.model.data.ModelData): holds only what this mod calls.
package net.neoforged.neoforge.client.model.data;

public class ModelData {
}
