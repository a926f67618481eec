/*
 * Holds the state of a downloaded package file: whether the user was notified, the update status,
 * the file's name, size and download URL, and the file itself. It is Serializable so the whole
 * object can be written with ObjectOutputStream and read back later.
 */
package com.rd.kx.update;

import java.io.File;
import java.io.Serializable;

public class DownloadTempFile implements Serializable
{
	/**
	 * The fixed version id keeps saved copies readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	public int m_iShowable;
	
    private boolean m_bIsNotified;
    private int m_iUpdateStatus;
    private String fileName;
    private int m_iFileSize;
    private String downloadUrl;
    private File file;

	public final boolean isNotified() {
		return m_bIsNotified;
	}

	public final void setNotified() {
		m_bIsNotified = true;
	}
	
	public final int getUpdateStatus() {
		return m_iUpdateStatus;
	}

	public final void setUpdateStatus(int status) {
		m_iUpdateStatus = status;
	}
	
	public final void setFileName(String strName) {
		fileName = strName;
	}

	public final String getDownloadUrl() {
		return downloadUrl;
	}

	public final void setFileSize(int iSize) {
		m_iFileSize = iSize;
	}

	public final File getFile() {
		return file;
	}

	public final void setFile(File file) {
		this.file = file;
	}
		
}
