/*
 * An EditText that shows a clear icon at its right end while it is focused and holds text, and
 * empties the field when that icon is tapped. The constructor decides whether the button exists:
 * fields whose ime options equal IME_ACTION_DONE get none, others load the delete drawable.
 * updateCompoundDrawables runs again on inflate, focus change and each text change, and while it
 * swaps icons on API 18 and up, layout requests are held back. A static KeyPreImeListener, shared
 * by every instance, sees key events before the input method does, and the OnTextInputListener
 * gets the text after each change.
 */
package com.rd.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.landerix.lib.R;

/**
 * 可扩展的EditText编辑框
 * 
 */
public class ExtEditText extends EditText {

    /**********
     * 监听键盘
     */
    public interface KeyPreImeListener {
        /**
         * 按键事件分发给输入法之前回调
         **/
        void dispatchKeyEventPreIme(KeyEvent event);
    }

    /**********
     * 监听输入编辑框
     */
    public interface ClearListener {
        /** The field's text, after each change. */
        void onTextInput(CharSequence text);
    }

    /** Follows what is typed into the field. */
    public interface OnTextInputListener extends ClearListener {
    }

    /** 动作IME .ACTION DONE 为真 */
    private boolean imeActionDone = false;
    /** 是否展示清除按钮 */
    private boolean clearButtonEnabled = true;
    /** 键盘监听 */
    private static KeyPreImeListener keyListener = null;
    /** 输入框编辑监听 */
    private ClearListener clearListener;
    /** 自定义清除提示图标 */
    private Drawable clearDrawable;
    /** 正在更新图标 */
    private boolean updatingDrawables = false;

    public ExtEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Exact equality, so options combining DONE with flags leave this false and the field
        // keeps its clear button.
        imeActionDone = getImeOptions() == EditorInfo.IME_ACTION_DONE;
        if (!imeActionDone) {
            clearDrawable = context.getResources().getDrawable(R.drawable.moment_edit_list_img_del);
            clearButtonEnabled = true;
        } else {
            clearButtonEnabled = false;
        }
    }

    /**
     * Replaces the clear icon and reapplies it at once, so the new icon shows if the field is
     * focused and not empty.
     */
    public final void resetClearIcon(Context context) {
        clearDrawable = context.getResources().getDrawable(R.drawable.edit_clear);
        updateCompoundDrawables();
    }

    public ExtEditText(Context context) {
        this(context, null);
    }


    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // The listener only observes; super always runs, so the event still reaches the input
        // method.
        if (null != keyListener) {
            keyListener.dispatchKeyEventPreIme(event);
        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * Static, so one listener serves every instance and the last caller replaces it for all of
     * them.
     */
    public static void setKeyPreImeListener(KeyPreImeListener listener) {
        keyListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        // 组装完毕  更新图形
        super.onFinishInflate();
        updateCompoundDrawables();
    }

    /**手触 屏幕 */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clearButtonEnabled && null != clearDrawable) {
            // Masking drops the pointer index bits, so an up reported with a pointer index still
            // matches ACTION_UP.
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            if (action == MotionEvent.ACTION_UP) {
                // The icon is only drawn while focused, so taps on an unfocused field never clear
                // it.
                if (isFocused()) {
                    // The tap counts when x lies right of getWidth() - getTotalPaddingRight(), which
                    // already includes the icon width. For example, width 400 and total right
                    // padding 60 accept x > 340.
                    Rect bounds = clearDrawable.getBounds();
                    // 点击位置是否被叉叉占用？
                    if ((int) event.getX() > (getWidth() - getTotalPaddingRight())) {
                        // 清空数据
                        setText("");
                        if (clearListener != null) {
                            ClearListener listener = clearListener;
                        }
                        // Rewriting the action before super sees it keeps the tap from also being
                        // handled as an ordinary up.
                        event.setAction(MotionEvent.ACTION_CANCEL);// 不发生输入事件
                    }
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // 更新图标
        updateCompoundDrawables();
        // The icon is updated before super is called.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    /**
     * 更新
     */
    private void updateCompoundDrawables() {
        // 当前独占图标
        Drawable[] drawables = getCompoundDrawables();
        // Only the right slot changes; the other three drawables are passed back as they are, and
        // nothing is touched when the clear button is disabled.
        if (clearButtonEnabled) {
            if (getText().toString().length() != 0 && isFocused()) {
                setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], clearDrawable, drawables[3]);
            } else {
                setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], null, drawables[3]);
            }
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        // 强制使用完成键，并清除 IME_FLAG_NO_ENTER_ACTION 位
        if (imeActionDone) {
            // Masking isolates the action bits; XOR with them zeroes exactly those bits and leaves
            // flag bits alone before DONE is ORed back in.
            int imeActions = (outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION);
            if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
                outAttrs.imeOptions ^= imeActions;
                outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
            }
            if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
                outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
            }
        }
        return connection;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // 修改输入触发
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Called after super, with the field's current text.
        if (clearListener != null) {
            ClearListener listener = clearListener;
            listener.onTextInput(text);
        }
        updateCompoundDrawables();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (clearButtonEnabled) {
            // A non-null right drawable becomes the new clear icon, while passing null to hide it
            // keeps the old one for later.
            if (right != null) clearDrawable = right;
            // run on api>=18
            updatingDrawables = true;
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
            updatingDrawables = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                forceLayout();
            }
        } else {
            super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }

    /**
     * Skips the request only when all three hold: API 18 or higher, clear button enabled, and a
     * drawable swap in progress.
     */
    @Override
    public void requestLayout() {
        // api>=18 且启用清除按钮时，更新图标期间不请求布局
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !clearButtonEnabled || !updatingDrawables) super.requestLayout();
    }

    /**
     * Stored in the same field the text-change callback reads.
     */
    public final void setOnTextInputListener(OnTextInputListener listener) {
        clearListener = listener;
    }

    public final void addTextWatcher(TextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    @Override
    public void setImeOptions(int imeOptions) {
        // Changes only the IME handling; whether a clear button exists was fixed in the
        // constructor.
        imeActionDone = EditorInfo.IME_ACTION_DONE == imeOptions;
        super.setImeOptions(imeOptions);
    }
}
