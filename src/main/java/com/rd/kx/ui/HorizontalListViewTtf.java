/*
 * Shows font choices as a horizontally scrolling row of item views inside the llfiltersContainer
 * layout, with items kept in a sparse array keyed by index. An item either loads its icon through
 * ImageLoader from a path and may show a download marker, or is a placeholder whose icon is a text
 * bitmap drawn locally. A click passes a 1.5-second rapid-click filter, then reports the index to
 * the ItemClickListener, records it as the selection and smooth-scrolls the item into view. Items
 * can be built only after inflation has found the container, because each item appends its view to
 * it.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.rd.image.ImageLoader;
import com.rd.kx.R;

public class HorizontalListViewTtf extends HorizontalScrollView implements
        Rotatable {
    /**
     * Time of the last click that isRapidClick accepted. Every item's listeners share it, so the
     * 1.5-second window covers the whole list, not one item.
     */
    private long lastClickTime;
    /**
     * Items are keyed by index, but the container holds their views in creation order, which need
     * not match index order.
     */
    private SparseArray<TtfItem> items;
    private LayoutInflater inflater;
    int itemLayoutId = R.layout.ttf_list_item;
    private LinearLayout container;
    /**
     * When false, a click on the item that is already selected does not call the listener again;
     * the selection and scrolling still happen.
     */
    private boolean notifyReselect = false;
    private TtfItem selectedItem;
    private int selectedIndex = -1;
    /**
     * When true, the download marker's listener drops rapid clicks. The item's own listener also
     * checks it on its second rapid-click test.
     */
    private boolean lockedClicks = false;
    private ItemClickListener listener;

    public HorizontalListViewTtf(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new SparseArray<TtfItem>();
    }

    /**
     * Passes the state to every item view. The click handlers also check this list's own
     * isEnabled(), so a disabled list ignores item clicks.
     */
    @Override
    public void setEnabled(boolean enabled) {
        for (int i = 0; i < items.size(); i++) {
            items.valueAt(i).getView().setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /**
     * Finds the row that item views are added to. It must run before addItem or ensureItem, whose
     * item constructors append to this container.
     */
    @Override
    protected void onFinishInflate() {
        container = ((LinearLayout) findViewById(R.id.llfiltersContainer));
    }

    /**
     * The first call for an index builds the item, with the download marker shown only if
     * isShowDownIcon is set. Later calls change only the marker's visibility. In both cases the
     * icon is then loaded from urlPath through the given loader.
     */
    public final void addItem(int index, String urlPath, ImageLoader finalBitmapInstance,
                              boolean isShowDownIcon) {
        TtfItem item = items.get(index);
        if (item == null) {
            item = new TtfItem(index, urlPath, finalBitmapInstance,
                    isShowDownIcon);
        } else {
            item.downIcon.setVisibility(isShowDownIcon ? View.VISIBLE
                    : View.GONE);
        }
        items.put(index, item);
        item.loadImage(urlPath, finalBitmapInstance);
    }

    /**
     * Adds a placeholder item with a drawn text icon if the index is unused; an existing item is
     * left as it is.
     */
    public final void ensureItem(int index) {
        TtfItem item = items.get(index);
        if (item == null) {
            item = new TtfItem(index);
            items.put(index, item);
        }

    }

    @Override
    public final void rotateTo(int orientation) {
        for (int i = 0; i < items.size(); i++) {
            items.valueAt(i).rotateTo(orientation);
        }
    }

    public final void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public interface ItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * One entry of the row: its inflated view, icon, download marker and progress bar, plus the
     * index it was created under. Its listeners share the list's selection state, listener and
     * click timer.
     */
    private final class TtfItem implements Rotatable {
        private int position;
        private RotateImageView icon;
        private View view;
        private RotateImageView downIcon; // 标记图标是否下载
        private ProgressBar progressBar;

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
         * Placeholder icon: a 90x70 ARGB bitmap with white 20 px text at (5, 40). The progress bar
         * is hidden but keeps its space, and the download marker is removed from layout.
         */
        public TtfItem(int position) {
            view = inflater.inflate(itemLayoutId, null);
            container.addView(view);
            this.position = position;

            icon = (RotateImageView) view.findViewById(R.id.ttf_icon);

            // 默认字体
            Bitmap bm = Bitmap.createBitmap(90, 70, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setTextSize(20);
            p.setColor(Color.WHITE);
            canvas.drawText("默认字体", 5, 40, p);
            icon.setImageBitmap(bm);
            icon.setAnimationEnabled(false);
            progressBar = (ProgressBar) view.findViewById(R.id.ttf_pb);
            progressBar.setVisibility(View.INVISIBLE);
            downIcon = (RotateImageView) view.findViewById(R.id.ttf_down);
            downIcon.setVisibility(View.GONE);

            view.setClickable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {

                    // Clicks within 1.5 s of the last accepted one are dropped here. An accepted
                    // click has just stored the current time, so the second test reports rapid
                    // only if the clock has moved since, and even then drops the click only while
                    // lockedClicks is set.
                    boolean isRapidClick = isRapidClick();
                    if (isRapidClick)
                        return;
                    isRapidClick = isRapidClick();
                    if (isRapidClick && lockedClicks)
                        return;

                    int index = getPosition();
                    TtfItem item = items.get(index);

                    Log.d("selectListItem ", index + "...true...."
                            + isEnabled() + "......." + (item == null));

                    // Nothing happens unless the index is still in the map and the list is
                    // enabled.
                    if (item != null && isEnabled()) {
                        boolean selectReselected = false;
                        if (selectedItem != null) {
                            selectReselected = selectedItem.getPosition() == index;
                            TtfItem previouslySelected = selectedItem;
                        }

                        if (listener != null
                                && (!selectReselected || notifyReselect)) {
                            listener.onItemClick(item.getView(), index);
                        }

                        selectedIndex = index;
                        selectedItem = item;

                        // left is the scroll offset that puts the item's left edge at the viewport
                        // start; right is the offset that puts its right edge at the viewport end.
                        // Example with width 400, no padding and scrollX 100: an item at 50..150
                        // scrolls to 50. One at 450..550 gives right 150 and scrolls to 150. One
                        // at 200..300 gives left 200 and right -100, so nothing moves.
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
            });

        }

        /**
         * Downloadable item: the icon loads from urlPath and the progress bar keeps its layout
         * visibility. The download marker and the whole view both get listeners that run the same
         * selection and scroll logic.
         */
        public TtfItem(int index, String urlPath, ImageLoader finalBitmapInstance,
                       boolean isShowDownIcon) {
            view = inflater.inflate(itemLayoutId, null);
            container.addView(view);
            this.position = index;

            icon = (RotateImageView) view.findViewById(R.id.ttf_icon);
            finalBitmapInstance.loadImage(urlPath, icon);
            icon.setAnimationEnabled(false);
            progressBar = (ProgressBar) view.findViewById(R.id.ttf_pb);
            downIcon = (RotateImageView) view.findViewById(R.id.ttf_down);
            downIcon.setVisibility(isShowDownIcon ? View.VISIBLE : View.GONE);
            downIcon.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {

                    // Unlike the item's own listener, this one filters rapid clicks only while
                    // lockedClicks is set. Any click that is not rapid still resets the shared
                    // timer.
                    boolean isRapidClick = isRapidClick();
                    if (isRapidClick && lockedClicks)
                        return;

                    int index = getPosition();
                    TtfItem item = items.get(index);

                    Log.d("selectListItem ", index + "...true...."
                            + isEnabled() + "......." + (item == null));

                    if (item != null && isEnabled()) {
                        boolean selectReselected = false;
                        if (selectedItem != null) {
                            selectReselected = selectedItem.getPosition() == index;
                            TtfItem previouslySelected = selectedItem;
                        }

                        if (listener != null
                                && (!selectReselected || notifyReselect)) {
                            listener.onItemClick(item.getView(), index);
                        }

                        selectedIndex = index;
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
            });

            view.setClickable(true);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {

                    boolean isRapidClick = isRapidClick();
                    if (isRapidClick)
                        return;
                    isRapidClick = isRapidClick();
                    if (isRapidClick && lockedClicks)
                        return;

                    int index = getPosition();
                    TtfItem item = items.get(index);

                    Log.d("selectListItem ", index + "...true...."
                            + isEnabled() + "......." + (item == null));

                    if (item != null && isEnabled()) {
                        boolean selectReselected = false;
                        if (selectedItem != null) {
                            selectReselected = selectedItem.getPosition() == index;
                            TtfItem previouslySelected = selectedItem;
                        }

                        if (listener != null
                                && (!selectReselected || notifyReselect)) {
                            listener.onItemClick(item.getView(), index);
                        }

                        selectedIndex = index;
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
            });

        }

        /**
         * Only the icon follows the orientation; the download marker and the progress bar do not.
         */
        @Override
        public final void rotateTo(int orientation) {
            icon.rotateTo(orientation);

        }

        public final void loadImage(String urlPath,
                                    ImageLoader finalBitmapInstance) {
            finalBitmapInstance.loadImage(urlPath, icon);
        }

    }

    /**
     * Reports whether a click falls within 1.5 s of the last accepted one. Only accepted clicks
     * reset lastClickTime, so rapid clicks never extend the window. Example: after a click
     * accepted at 1000 ms, a click at 2000 is rapid, and one at 2600 is accepted and becomes the
     * new reference. An interval of zero or less counts as accepted.
     */
    private boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        long interval = currentTime - lastClickTime;

        boolean isRapidClick = false;
        if ((0 < interval) && (interval < 1500)) {
            isRapidClick = true;
        } else {
            lastClickTime = currentTime;
        }
        return isRapidClick;
    }

    /**
     * Events with two or more pointers are taken from the children, so multi-touch reaches this
     * scroll view instead of triggering item clicks.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1)
            return true;

        return super.onInterceptTouchEvent(event);
    }

}
