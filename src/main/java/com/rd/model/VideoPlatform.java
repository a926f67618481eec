package com.rd.model;

/**
 * The site a video is stored on. Stored as its ordinal (database, settings, parcels) and as its
 * name (likes table, server replies), so the order and names stay as they are.
 */
public enum VideoPlatform {
	WOLE, IQIYI, YOUKU, ALIOSS, RD, SIMI;

	/** The platform with that ordinal; throws for a number outside the list. */
	public static VideoPlatform valueOf(int ordinal) {
		return values()[ordinal];
	}

	/** The platform with that name, in any case; RD (the app's own server) for an unknown name. */
	public static VideoPlatform valueBy(String name) {
		if (name != null) {
			for (VideoPlatform platform : values()) {
				if (platform.name().equalsIgnoreCase(name.trim())) {
					return platform;
				}
			}
		}
		return RD;
	}
}
