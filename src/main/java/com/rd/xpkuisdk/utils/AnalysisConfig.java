package com.rd.xpkuisdk.utils;

/**
 * The editing SDK's analytics settings.
 */
public final class AnalysisConfig {

    /** Report events as they happen (not batched at start-up). */
    public static final int OPTION = 0;

    private AnalysisConfig() {
    }
}
