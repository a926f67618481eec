package com.rd.xpkuisdk.ui;

import android.os.AsyncTask;

/**
 * A media list load running in the background, which its screen cancels when it starts another.
 */
public abstract class LoadTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * Cancels the load, interrupting it if it runs.
     */
    public final void cancel() {
        cancel(true);
    }
}
