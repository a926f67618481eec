package com.rd.model;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Runs a contact request on a worker thread and tells the listener, on the main thread, of each
 * contact and of the end.
 */
public class KXContactHandler {

	private final MainMessageRecentlyContactJsonDataAnalysis analysis;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public KXContactHandler(MainMessageRecentlyContactJsonDataAnalysis analysis) {
		this.analysis = analysis;
	}

	public void onLoadJsonData(final IDataLoadInterface listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final ArrayList<IContactInfo> contacts = analysis.load();
					handler.post(new Runnable() {
						@Override
						public void run() {
							for (IContactInfo contact : contacts) {
								listener.onDataItemLoaded(contact);
							}
							listener.onDataLoadFinish();
						}
					});
				} catch (final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onDataLoadFailed(e.getMessage());
						}
					});
				}
			}
		}, "KXContactHandler").start();
	}
}
