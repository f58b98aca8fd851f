/*
 * Stand-in for the maker's own CBOR library (au.net.transtech.cbor), which no registry serves.
 * Only the members the app calls: a whole number with an optional tag, encoded by co.nstant.in:cbor.
 */
package au.net.transtech.cbor.model;

import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.NegativeInteger;
import co.nstant.in.cbor.model.UnsignedInteger;

public class NumberItem {
    private final long value;
    private int tag = -1;

    public NumberItem(long value) {
        this.value = value;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public DataItem toDataItem() {
        DataItem item = value >= 0 ? new UnsignedInteger(value) : new NegativeInteger(value);
        if (tag >= 0) {
            item.setTag(tag);
        }
        return item;
    }
}
