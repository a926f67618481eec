/*
 * RemoteException that carries an int error code, -1 unless given, and optionally a cause attached
 * through initCause.
 */
package com.rd.recorder;

import android.os.RemoteException;

public final class RecorderException extends RemoteException {
	private int errorCode = -1;
	
	public RecorderException(int errorCode, String message, Throwable cause) {
		super(message);
		this.errorCode = errorCode;
		initCause(cause);
	}
	
	public final int getErrorCode() {
		return errorCode;
	}
	
	public RecorderException(int errorCode, String message) {
		this(errorCode, message, null);
	}
	
	public RecorderException(String message) {
		this(-1, message, null);
	}
}
