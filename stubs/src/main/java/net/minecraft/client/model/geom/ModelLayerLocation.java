// Stand-in for Minecraft's entity models (net.minecraft.client.model.geom.ModelLayerLocation): holds only what this mod calls.
package net.minecraft.client.model.geom;

/**
 * Compares by model and layer name, but unlike Minecraft's class this stub has no getModel or
 * getLayer getters.
 */
public final class ModelLayerLocation {
    private final net.minecraft.resources.ResourceLocation model;
    private final String layer;

    public ModelLayerLocation(net.minecraft.resources.ResourceLocation model, String layer) {
        this.model = model;
        this.layer = layer;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ModelLayerLocation l && model.equals(l.model) && layer.equals(l.layer);
    }

    @Override
    public int hashCode() {
        return 31 * model.hashCode() + layer.hashCode();
    }

    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
