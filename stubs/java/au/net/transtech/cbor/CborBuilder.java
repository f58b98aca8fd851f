/*
 * Stand-in for the maker's own CBOR library (au.net.transtech.cbor), which no registry serves.
 * Only the members the app calls; the encoding is done by co.nstant.in:cbor.
 */
package au.net.transtech.cbor;

import au.net.transtech.cbor.builder.MapBuilder;

import co.nstant.in.cbor.CborEncoder;
import co.nstant.in.cbor.CborException;
import co.nstant.in.cbor.model.DataItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class CborBuilder {
    private final List<DataItem> items = new ArrayList<>();

    public MapBuilder<CborBuilder> addMap() {
        co.nstant.in.cbor.model.Map map = new co.nstant.in.cbor.model.Map();
        items.add(map);
        return new MapBuilder<>(this, map);
    }

    /** The items encoded as CBOR, one after the other, then gzipped. */
    public byte[] buildGzip() {
        try {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            new CborEncoder(encoded).encode(items);

            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(encoded.toByteArray());
            }
            return zipped.toByteArray();
        } catch (CborException | IOException e) {
            throw new IllegalStateException("CBOR encoding failed", e);
        }
    }
}
