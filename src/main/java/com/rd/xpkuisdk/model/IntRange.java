/*
 * Immutable integer range whose length is end minus start; for 3 to 10 it is 7, and it is negative
 * when end is below start.
 */
package com.rd.xpkuisdk.model;

public final class IntRange {
    private int start;
    private int end;

    public final int getStart() {
        return start;
    }

    public final int getEnd() {
        return end;
    }

    public IntRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public final int length() {
        return end - start;
    }
}
