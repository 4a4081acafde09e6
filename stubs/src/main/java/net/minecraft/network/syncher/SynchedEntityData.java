// Stand-in for Minecraft (net.minecraft.network.syncher.SynchedEntityData): holds only what this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/** The synced values of one entity, by accessor id; a change tells the entity and marks the data dirty. */
public class SynchedEntityData {
    /** Highest id handed out per entity class (ids continue from the nearest superclass). */
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final Entity owner;
    private final Map<Integer, Object> values;
    private final Map<Integer, EntityDataAccessor<?>> keys;
    /** Ids changed since the values were last packed for the players that track the entity. */
    private final java.util.Set<Integer> changed = new java.util.LinkedHashSet<>();
    private boolean dirty;

    private SynchedEntityData(Entity owner, Map<Integer, Object> values, Map<Integer, EntityDataAccessor<?>> keys) {
        this.owner = owner;
        this.values = values;
        this.keys = keys;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        synchronized (LAST_ID) {
            Integer last = LAST_ID.get(owner);
            if (last == null) {
                last = -1;
                for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (LAST_ID.containsKey(c)) {
                        last = LAST_ID.get(c);
                        break;
                    }
                }
            }
            id = last + 1;
            LAST_ID.put(owner, id);
        }
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key.id())) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + owner);
        return (T) values.get(key.id());
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        Object old = get(key);
        if (force || !java.util.Objects.equals(old, value)) {
            values.put(key.id(), key.serializer().copy(value));
            dirty = true;
            changed.add(key.id());
            owner.onSyncedDataUpdated(key);
        }
    }

    /** Every value (copies), by id: what a player that starts tracking the entity is sent. */
    public Map<Integer, Object> packAll() {
        Map<Integer, Object> out = new LinkedHashMap<>();
        for (Integer id : values.keySet()) out.put(id, copyOf(id));
        return out;
    }

    /** The values changed since the last call (copies), by id, or null when none changed. */
    public Map<Integer, Object> packDirty() {
        if (changed.isEmpty()) return null;
        Map<Integer, Object> out = new LinkedHashMap<>();
        for (Integer id : changed) out.put(id, copyOf(id));
        changed.clear();
        dirty = false;
        return out;
    }

    @SuppressWarnings("unchecked")
    private Object copyOf(int id) {
        return ((EntityDataSerializer<Object>) keys.get(id).serializer()).copy(values.get(id));
    }

    /** Takes the values received from the server, telling the entity of each (ids it does not define are skipped). */
    public void assignValues(Map<Integer, Object> received) {
        for (Map.Entry<Integer, Object> e : received.entrySet()) {
            EntityDataAccessor<?> key = keys.get(e.getKey());
            if (key == null) continue;
            values.put(e.getKey(), e.getValue());
            owner.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    public static class Builder {
        private final Entity owner;
        private final Map<Integer, Object> values = new LinkedHashMap<>();
        private final Map<Integer, EntityDataAccessor<?>> keys = new HashMap<>();

        public Builder(Entity owner) {
            this.owner = owner;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (values.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            values.put(key.id(), key.serializer().copy(value));
            keys.put(key.id(), key);
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(owner, values, keys);
        }
    }
}
