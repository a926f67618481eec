/*
 * Gives the one shared registry of sticker styles, kept in the "special_styles" store, with every
 * entry read back given the special style type.
 */
package com.rd.xpkuisdk.manager;

import com.rd.xpkuisdk.util.PreviewSizer;

/**
 * The kept list of sticker (special effect) styles.
 */
public final class DataRegistry extends StyleRegistry {

    private static final DataRegistry instance = new DataRegistry();

    private DataRegistry() {
        super("special_styles", PreviewSizer.StyleType.special);
    }

    public static DataRegistry getInstance() {
        return instance;
    }
}
