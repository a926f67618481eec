package com.rd.model;

/**
 * Reports a folder scan for video files: each file looked at, then how many new videos were found.
 */
public interface OnShowScanFileInterface {

	void scanFilePath(String path);

	void scanNewFileNum(int count);
}
