package com.rd.xpkuisdk.fragment;

import android.app.Fragment;

/**
 * A page of the main editor (theme, filter, transition, music...), shown by its host one at a time.
 */
public abstract class BaseFragment extends Fragment {
    /** The page's title, set by each page when it is created. */
    protected String pageTitle;
}
