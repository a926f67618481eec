/*
 * Gives the one shared registry of caption styles, kept in the "caption_styles" store, with every
 * entry read back given the sub style type.
 */
package com.rd.xpkuisdk.manager;

import com.rd.xpkuisdk.util.PreviewSizer;

/**
 * The kept list of caption styles.
 */
public final class SessionRegistry extends StyleRegistry {

    private static final SessionRegistry instance = new SessionRegistry();

    private SessionRegistry() {
        super("caption_styles", PreviewSizer.StyleType.sub);
    }

    public static SessionRegistry getInstance() {
        return instance;
    }
}
