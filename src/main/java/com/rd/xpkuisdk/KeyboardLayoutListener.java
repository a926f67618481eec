/*
 * Runs on every global layout of the root view but acts only once per opening of the editor:
 * showEditor sets the panel's scrolling flag, and the first layout pass while the panel is shown
 * clears it. The keyboard height is the gap between the root view's height and the bottom of the
 * visible window frame.
 */
package com.rd.xpkuisdk;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

// Moves the input bar above the soft keyboard once the editor has opened.
final class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final SubtitleEditPanel panel;
    final View rootView;
    final View anchorView;

    KeyboardLayoutListener(SubtitleEditPanel panel, View rootView, View anchorView)
    {
        super();
        this.panel=panel;
        this.rootView=rootView;
        this.anchorView=anchorView;
    }

    @Override
    public final void onGlobalLayout()
    {
        if (panel.isShown() && panel.scrolling) {
            panel.scrolling = false;
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            int keyboardHeight = rootView.getRootView().getHeight() - rect.bottom;
            // A gap of 100 px or less takes the else branch, which pins the input container to the
            // bottom.
            if (keyboardHeight > 100) {
                int[] location = new int[2];
                anchorView.getLocationInWindow(location);
                View container = rootView.findViewById(ResourceIds.Ids.input_container);
                // This is the highest y that keeps the anchor above the keyboard. For example,
                // screen 1920, keyboard 800, anchor 120 and offset 0 give 1000, and the container
                // moves only when the anchor's window y is below that.
                int top = panel.screenMetrics.heightPixels - keyboardHeight - anchorView.getHeight()
                        - panel.keyboardOffset;
                if (location[1] > top) {
                    container.setY(top);
                }
                // 0 is View.VISIBLE; select-all is posted 150 ms later.
                if (panel.textInput.getVisibility() == 0) {
                    panel.textInput.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            panel.textInput.selectAll();
                            panel.textInput.setSelectAllOnFocus(true);
                        }
                    }, 150L);
                }
            } else {
                View container = rootView.findViewById(ResourceIds.Ids.input_container);
                container.setY(panel.screenMetrics.heightPixels - container.getHeight() - panel.keyboardOffset);
            }
        }
    }
}
