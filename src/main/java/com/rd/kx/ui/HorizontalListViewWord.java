/*
 * Shows effect categories as a horizontally scrolling row of item views in llfiltersContainer,
 * keyed by index, with one item selected at a time. selectItem runs for item clicks and can also
 * be called directly; it moves a selection frame to the chosen item, reports the index to the
 * ItemSelectListener and smooth-scrolls the item into view. Index -1 is a placeholder whose image
 * is a drawn text bitmap, not a resource. Items must be added after inflation has found the
 * container.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rd.kx.R;

/**
 * 词语特效、字体特效等分类项表显示控件
 */
public class HorizontalListViewWord extends HorizontalScrollView implements
        Rotatable {
    /**
     * Time of the last accepted click, shared by all items. Clicks within 1.5 s of it count as
     * rapid and are dropped only while lockedClicks is set.
     */
    private long lastClickTime;
    private SparseArray<WordItem> items;
    private LayoutInflater inflater;
    int itemLayoutId = R.layout.word_filter_list_item;
    private LinearLayout container;
    private boolean notifyReselect = false;
    private WordItem selectedItem;
    private int selectedIndex = -1;
    private boolean lockedClicks = false;
    private ItemSelectListener listener;

    public HorizontalListViewWord(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new SparseArray<WordItem>();
    }

    @Override
    public void setEnabled(boolean enabled) {
        for (int i = 0; i < items.size(); i++) {
            items.valueAt(i).getView().setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Only items created after this call use the new layout, which must contain ivItemImage and
     * ivSelectedFrame.
     */
    public final void setItemLayoutId(int itemLayoutId) {
        this.itemLayoutId = itemLayoutId;
    }

    @Override
    protected void onFinishInflate() {
        container = (LinearLayout) findViewById(R.id.llfiltersContainer);
    }

    /**
     * Clears the selection without calling the listener, so the next selectItem on any index
     * counts as a new selection.
     */
    public final void clearItems() {
        if (container != null)
            container.removeAllViews();

        if (items != null)
            items.clear();

        selectedItem = null;
        selectedIndex = -1;
    }

    /**
     * Builds the item if the index is absent; for a new -1 item resId is ignored. An existing item
     * gets the new image, except the -1 placeholder, which keeps its drawn text.
     */
    public final void addItem(int index, int resId) {
        WordItem item = items.get(index);
        if (item == null) {
            // 不存在
            item = new WordItem(index, resId);
            items.put(index, item);
        } else if (-1 != index) {
            item.setImageRes(resId);
        }
    }

    /**
     * An unknown index or a disabled list does nothing. The previous frame is hidden before the
     * new one shows. The listener is told unless this index is already selected and notifyReselect
     * is off. Scrolling then brings the item's left edge to the viewport start if that edge is
     * left of scrollX; otherwise it brings the right edge to the viewport end when that needs a
     * larger offset.
     */
    public final void selectItem(int indexSelected) {
        Log.d("word....selectListItem ", indexSelected + "...true");

        WordItem item = items.get(indexSelected);

        if (item != null && isEnabled()) {
            boolean selectReselected = false;
            if (selectedItem != null) {
                selectReselected = selectedItem.getPosition() == indexSelected;
                WordItem previouslySelected = selectedItem;
                previouslySelected.setFrameVisible(false);
            }
            item.setFrameVisible(true);

            if (listener != null && (!selectReselected || notifyReselect)) {

                listener.onItemSelected(indexSelected);
            }

            selectedIndex = indexSelected;
            selectedItem = item;

            int scrollX = getScrollX();
            int left = item.getLeft() - container.getPaddingLeft();
            int right = item.getRight() - getWidth()
                    + container.getPaddingRight();

            if (left < scrollX) {
                smoothScrollTo(left, getScrollY());
            } else if (right > scrollX) {
                smoothScrollTo(right, getScrollY());
            }
        }
    }

    @Override
    public final void rotateTo(int orientation) {
        for (int i = 0; i < items.size(); i++) {
            items.valueAt(i).rotateTo(orientation);
        }
    }

    public final void setOnItemSelectedListener(ItemSelectListener listener) {
        this.listener = listener;
    }

    public interface ItemSelectListener {
        public void onItemSelected(int position);
    }

    private final class WordItem implements Rotatable {
        private int position;
        private RotateImageView image;
        private ImageView selectedFrame;
        private View view;

        public final int getPosition() {
            return position;
        }

        public final int getLeft() {
            return view.getLeft();
        }

        public final int getRight() {
            return view.getRight();
        }

        public final View getView() {
            return view;
        }

        /**
         * The view is appended in creation order, so container must already be set by
         * onFinishInflate.
         */
        public WordItem(int position, int resId) {
                    Log.d(".ListViewItem...", position +"...."+resId);
            view = inflater.inflate(itemLayoutId, null);
            container.addView(view);
            this.position = position;

            image = (RotateImageView) view.findViewById(R.id.ivItemImage);
            image.setAnimationEnabled(false);

            selectedFrame = (ImageView) view
                    .findViewById(R.id.ivSelectedFrame);

            // The placeholder image is a square bitmap, word_item_size on each side, with white
            // text at x 0 and a baseline 40 px above the bottom.
            if (-1 != position) {
                image.setImageResource(resId);
            } else {
                // 显示文字
                Bitmap bitmap = Bitmap.createBitmap(
                        (int) getResources().getDimension(R.dimen.word_item_size),
                        (int) getResources().getDimension(R.dimen.word_item_size),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setTextSize(getResources().getDimension(R.dimen.word_item_text_size));
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                canvas.drawText("默认样式", 0, bitmap.getHeight() - 40, paint);
                image.setImageBitmap(bitmap);
            }

            view.setClickable(true);

            // Same rapid-click test as the list's timer logic: rapid clicks leave lastClickTime
            // unchanged and are ignored only while lockedClicks is set. Any other click selects
            // this item.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    long currentTime = System.currentTimeMillis();
                    long interval = currentTime - lastClickTime;
                    boolean isRapidClick = false;
                    if ((0 < interval) && (interval < 1500)) {
                        isRapidClick = true;
                    } else {
                        lastClickTime = currentTime;
                    }

                    if (isRapidClick && lockedClicks)
                        return;

                    selectItem(getPosition());
                }
            });
        }

        @Override
        public final void rotateTo(int orientation) {
            // The frame is rotated only if its view type implements Rotatable; the image is always
            // rotated.
            if (selectedFrame instanceof Rotatable)
                ((Rotatable) selectedFrame).rotateTo(orientation);

            image.rotateTo(orientation);
        }

        public final void setImageRes(int resId) {
            image.setImageResource(resId);
        }

        /**
         * INVISIBLE keeps the frame's layout space, so showing or hiding it does not resize the
         * item.
         */
        public final void setFrameVisible(boolean visible) {
            selectedFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Events with more than one pointer are handled by this view instead of being passed to the
     * items.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1)
            return true;

        return super.onInterceptTouchEvent(event);
    }
}
