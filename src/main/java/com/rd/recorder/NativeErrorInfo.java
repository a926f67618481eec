/*
 * Mutable holder for one native error: its number, the app-level result, a message and the native
 * source line, printed by toString as bracketed key=value pairs.
 */
package com.rd.recorder;

/* package */final class NativeErrorInfo {

    public int nativeErrorNo;
    public int appResult;
    public String errorInfo;
    public int nativeErrorLine;

    /**
     * Sets the line number to 0 when none is known.
     */
    public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo) {
        this(nativeErrorNo, appResult, errorInfo, 0);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("NativeErrorInfo [");
        sb.append("nAppResult=");
        sb.append(appResult);
        sb.append(", nNativeErrorNo=");
        sb.append(nativeErrorNo);
        sb.append(", strErrorInfo=");
        sb.append(errorInfo);
        sb.append(", nNativeErrorLine=");
        sb.append(nativeErrorLine);
        sb.append("]");
        return sb.toString();
    }

    public NativeErrorInfo(int nativeErrorNo, int appResult, String errorInfo,
                           int nativeErrorLine) {
        this.nativeErrorNo = nativeErrorNo;
        this.appResult = appResult;
        this.errorInfo = errorInfo;
        this.nativeErrorLine = nativeErrorLine;
    }

}
