/*
 * Holds ResultListener, a callback for start, progress, finish and error events.
 */
package com.rd.common;

public final class Listeners {

  public interface ResultListener {
    void onStart();

    void onFinish();

    void onProgress(int progress);

    void onError(String msg);
  }
}
