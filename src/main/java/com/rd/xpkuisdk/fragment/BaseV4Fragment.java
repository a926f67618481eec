package com.rd.xpkuisdk.fragment;

import android.support.v4.app.Fragment;

/**
 * A page of the pickers and stores (photos, videos, music library, transition store), on the
 * support library's fragments.
 */
public abstract class BaseV4Fragment extends Fragment {
    /** The page's title, set by each page when it is created. */
    protected String pageTitle;
}
