/*
 * Immutable pairing of a LabelInfo with an integer index, both set once in the constructor.
 */
package com.rd.xpkuisdk.model;

public final class ConItem {

    private LabelInfo item;
    private int index;

    public final LabelInfo getItem() {
        return item;
    }

    public final int getIndex() {
        return index;
    }

    public ConItem(LabelInfo item, int index) {
        this.item = item;
        this.index = index;
    }

}
