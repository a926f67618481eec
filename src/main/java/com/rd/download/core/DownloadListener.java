package com.rd.download.core;

/**
 * What a {@link com.rd.download.FileDownloader} reports about its task, from its own thread.
 */
public interface DownloadListener {

	/** progress: percent done */
	void onProgress(long id, int progress);

	/** Cancelled, or failed after the retries. */
	void onFailed(long id);

	/** path: the downloaded file */
	void onCompleted(long id, String path);
}
