// Stand-in for NeoForge (net.neoforged.neoforge.client.model.BakedModelWrapper): holds only what this mod calls.
package net.neoforged.neoforge.client.model;

public class BakedModelWrapper<T> implements net.minecraft.client.resources.model.BakedModel {
}
