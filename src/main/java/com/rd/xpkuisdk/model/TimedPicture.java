/*
 * Pairs a time value with a picture string, both public fields, with toString for logging.
 */
package com.rd.xpkuisdk.model;

public final class TimedPicture {

    public int time;
    public String picture;

    @Override
    public final String toString() {
        return "StyleT [time=" + time + ", pic=" + picture + "]";
    }

}
