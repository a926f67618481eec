package com.rd.xpkuisdk.model;

/**
 * A downloadable font: its name and picture in the list, where to download it, and the name of
 * its file once downloaded.
 */
public final class MaterialItem {
    public String name;
    public String icon;
    public String url;
    public String fileName;
}
