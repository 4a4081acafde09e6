// Stand-in for DataFixerUpper (com.mojang.serialization.DynamicOps): how to build and read one data format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T emptyMap();

    T emptyList();

    T createNumeric(Number n);

    T createString(String s);

    T createBoolean(boolean b);

    T createList(Stream<T> elements);

    /**
     * Here the Map form is the one implementations must supply and the Stream form defaults to it,
     * the reverse of the library.
     */
    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);

    /** The map with one more entry (a new map when the input is empty). */
    DataResult<T> mergeToMap(T map, T key, T value);

    default T createInt(int v) { return createNumeric(v); }
    default T createLong(long v) { return createNumeric(v); }
    default T createFloat(float v) { return createNumeric(v); }
    default T createDouble(double v) { return createNumeric(v); }
    default T createByte(byte v) { return createNumeric(v); }
    default T createShort(short v) { return createNumeric(v); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default T createMap(Stream<Pair<T, T>> entries) {
        Map<T, T> m = new LinkedHashMap<>();
        entries.forEach(p -> m.put(p.getFirst(), p.getSecond()));
        return createMap(m);
    }

    default RecordBuilder<T> mapBuilder() { return new RecordBuilder<>(this); }
}
