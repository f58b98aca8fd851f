/*
 * Stand-in for the maker's own CBOR library (au.net.transtech.cbor), which no registry serves.
 * Only the members the app calls; the map is a co.nstant.in:cbor Map.
 */
package au.net.transtech.cbor.builder;

import au.net.transtech.cbor.model.NumberItem;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.DoublePrecisionFloat;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.SimpleValue;
import co.nstant.in.cbor.model.UnicodeString;

public class MapBuilder<T> {
    private final T parent;
    private final Map map;

    public MapBuilder(T parent, Map map) {
        this.parent = parent;
        this.map = map;
    }

    public MapBuilder<T> put(String key, NumberItem value) {
        return put(key, value.toDataItem());
    }

    public MapBuilder<T> put(String key, String value) {
        return put(key, value == null ? SimpleValue.NULL : new UnicodeString(value));
    }

    public MapBuilder<T> put(String key, double value) {
        return put(key, new DoublePrecisionFloat(value));
    }

    public MapBuilder<T> put(String key, DataItem value) {
        map.put(new UnicodeString(key), value == null ? SimpleValue.NULL : value);
        return this;
    }

    public T end() {
        return parent;
    }
}
