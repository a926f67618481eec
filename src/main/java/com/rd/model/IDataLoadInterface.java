package com.rd.model;

/**
 * Told, on the main thread, of the contacts a contact load brings: one onDataItemLoaded each,
 * then onDataLoadFinish; or onDataLoadFailed with the reason ("无数据" when there are none).
 */
public interface IDataLoadInterface {
	void onDataItemLoaded(IContactInfo data);

	void onDataLoadFinish();

	void onDataLoadFailed(String message);
}
