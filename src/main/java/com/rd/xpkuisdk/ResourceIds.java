package com.rd.xpkuisdk;

import com.rd.kx.R;

/**
 * The editing SDK's resources, under the names that its classes use.
 */
public final class ResourceIds {

    public static final class AnimIds {
    }

    public static final class ColorIds {
    }

    public static final class DimenIds {
    }

    public static final class DrawableIds {
    }

    public static final class Ids {
    }

    public static final class LayoutIds {
    }

    public static final class StringIds {
    }

    public static final class StyleIds {
    }

    public static final class StyleableIds {
    }
}
