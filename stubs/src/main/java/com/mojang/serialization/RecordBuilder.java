// Stand-in for DataFixerUpper (com.mojang.serialization.RecordBuilder): collects the fields of an encoded map.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This is a plain class here, where the library's RecordBuilder is an interface with several
 * builder implementations; this one keeps the fields in insertion order and merges them into the
 * prefix only when build is called.
 */
public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private String error;

    public RecordBuilder(DynamicOps<T> ops) { this.ops = ops; }

    public DynamicOps<T> ops() { return ops; }

    public RecordBuilder<T> add(String key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.ifSuccess(v -> fields.put(key, v)).ifError(e -> error = error == null ? e.message() : error + "; " + e.message());
        return this;
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> r) {
        r.ifError(e -> error = error == null ? e.message() : error + "; " + e.message());
        return this;
    }

    /** The prefix map with the collected fields added. */
    public DataResult<T> build(T prefix) {
        if (error != null) {
            String msg = error;
            return DataResult.error(() -> msg);
        }
        DataResult<T> r = DataResult.success(prefix == null || prefix.equals(ops.empty()) ? ops.emptyMap() : prefix);
        for (Map.Entry<String, T> e : fields.entrySet()) r = r.flatMap(m -> ops.mergeToMap(m, ops.createString(e.getKey()), e.getValue()));
        return r;
    }
}
