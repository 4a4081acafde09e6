// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootParams): holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The level, the parameters and the luck a loot roll is made with. */
public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;
    private final float luck;

    /**
     * Minecraft's constructor also takes a map of dynamic drops; this stub keeps none.
     */
    public LootParams(ServerLevel level, Map<LootContextParam<?>, Object> params, float luck) {
        this.level = level;
        this.params = Map.copyOf(params);
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasParam(LootContextParam<?> param) {
        return params.containsKey(param);
    }

    @SuppressWarnings("unchecked")
    public <T> T getParamOrNull(LootContextParam<T> param) {
        return (T) params.get(param);
    }

    public <T> T getParameter(LootContextParam<T> param) {
        T v = getParamOrNull(param);
        if (v == null) throw new java.util.NoSuchElementException(param.getName());
        return v;
    }

    public float getLuck() {
        return luck;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParam<T> param, T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        public <T> T getOptionalParameter(LootContextParam<T> param) {
            @SuppressWarnings("unchecked") T v = (T) params.get(param);
            return v;
        }

        public Builder withLuck(float luck) {
            this.luck = luck;
            return this;
        }

        /** Checks the parameters against the set: all required present, none it does not allow. */
        public LootParams create(LootContextParamSet set) {
            // Stops at the first bad parameter and names only it; Minecraft names all disallowed
            // parameters in one exception, and likewise all missing ones.
            for (LootContextParam<?> p : params.keySet())
                if (!set.isAllowed(p)) throw new IllegalArgumentException("Parameter not allowed in this context: " + p);
            for (LootContextParam<?> p : set.getRequired())
                if (!params.containsKey(p)) throw new IllegalArgumentException("Missing required parameter: " + p);
            return new LootParams(level, params, luck);
        }
    }
}
