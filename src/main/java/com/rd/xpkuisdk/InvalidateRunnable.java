/*
 * Runnable whose run calls invalidate on the object reached through its stored outer reference.
 */
package com.rd.xpkuisdk;

final class InvalidateRunnable implements Runnable {
    final CameraCoderView$con$1 outer;

    InvalidateRunnable(CameraCoderView$con$1 outer) {
        this.outer = outer;
    }

    public final void run() {
        this.outer.this$1.this$0.invalidate();
    }
}
