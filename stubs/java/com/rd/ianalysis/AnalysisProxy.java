/*
 * Stand-in, not the real thing: the editing SDK's analytics proxy, which hands events to analytics
 * SDKs loaded from jars copied out of the app's assets. Those jars can't be had, so this one loads
 * nothing and records the events it is given (see recorded()), writing each to the log.
 */
package com.rd.ianalysis;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class AnalysisProxy {

    private static final String TAG = "AnalysisProxy";
    private static final List<String> events = new ArrayList<String>();

    private AnalysisProxy() {
    }

    /**
     * @param jarPaths the analytics SDKs' jars (not loaded here)
     */
    public static void init(Context context, String[] jarPaths, String appId, int option,
            String version) {
        record("init " + appId + " " + version);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record("event " + eventId + " " + label);
    }

    public static void onResume(Context context, String page) {
        record("resume " + page);
    }

    public static void onPause(Context context, String page) {
        record("pause " + page);
    }

    public static void onKillProcess(Context context) {
        record("kill");
    }

    private static synchronized void record(String event) {
        events.add(event);
        Log.d(TAG, event);
    }

    /** The events recorded since the process started. */
    public static synchronized List<String> recorded() {
        return new ArrayList<String>(events);
    }
}
