// Stand-in for NeoForge (net.neoforged.neoforge.client.model.data.ModelData): holds only what this mod calls.
package net.neoforged.neoforge.client.model.data;

import java.util.HashMap;
import java.util.Map;

/** Extra values a baked model reads when it builds its quads, keyed by property. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    /** A builder holding a copy of this data. */
    public Builder derive() {
        return new Builder(new HashMap<>(properties));
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> properties) {
            this.properties = properties;
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(Map.copyOf(properties));
        }
    }
}
