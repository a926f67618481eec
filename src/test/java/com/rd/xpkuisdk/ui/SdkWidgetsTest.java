package com.rd.xpkuisdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.lib.ui.ExtButton;
import com.rd.xpkuisdk.crop.CropView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The editing SDK's widgets whose rules the editing jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SdkWidgetsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    /** A storyboard list: moveItem as the thumbnail grid does it. */
    private static final class Clips extends BaseAdapter implements DraggableGridView.DragAdapter {
        final List<String> items = new ArrayList<String>(Arrays.asList("A", "B", "C"));
        int selected = -1;

        @Override
        public void moveItem(int source, int target) {
            items.add(target, items.remove(source));
        }

        @Override
        public void setSelectedPosition(int position) {
            selected = position;
            notifyDataSetChanged();
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            view.setText(items.get(position));
            return view;
        }
    }

    /**
     * The storyboard's drag: a long press lifts a clip, the overlay carries it; lifted below the
     * drop line the clip moves to the cell under the finger, lifted above it (over the trash) the
     * clip is dropped for deletion and the order stays.
     */
    @Test
    public void dragGridReordersAndDropsOnTrash() {
        final PriviewLayout root = new PriviewLayout(activity, null);
        final DraggableGridView grid = new DraggableGridView(activity, null);
        final DraggedView dragged = new DraggedView(activity, null);
        DraggedTrashLayout trash = new DraggedTrashLayout(activity, null);
        RelativeLayout.LayoutParams gridParams = new RelativeLayout.LayoutParams(-2, -2);
        gridParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(trash, new RelativeLayout.LayoutParams(-1, 100));
        root.addView(grid, gridParams);
        root.addView(dragged, new RelativeLayout.LayoutParams(-1, -1));
        activity.setContentView(root);
        final Clips clips = new Clips();
        grid.setItemSize(android.R.dimen.app_icon_size, android.R.dimen.app_icon_size);
        grid.setAdapter(clips);
        idle();
        final int cell = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        final int rowY = grid.getTop() + cell / 2;
        final List<String> events = new ArrayList<String>();
        grid.setDragListener(new DraggableGridView.DragListener() {
            @Override
            public void onItemDragStart(int index, View view) {
                events.add("start " + index);
                root.setDragMode(true);
                dragged.setOffsetY(100);
                dragged.setDragMoveListener(new DraggedView.DragMoveListener() {
                    @Override
                    public void onDragMove(int x, int y) {
                        grid.updateDrag(x, y);
                    }
                });
                dragged.setDragStateListener(new DraggedView.DragStateListener() {
                    @Override
                    public void onDrop() {
                        events.add("drop");
                        root.setDragMode(false);
                        grid.endDrag();
                    }

                    @Override
                    public void onDragCancel() {
                        events.add("cancel");
                        root.setDragMode(false);
                        grid.cancelDrag();
                    }
                });
                dragged.showBitmap(Bitmap.createBitmap(cell, cell, Bitmap.Config.ARGB_8888), 0, grid.getTop(),
                        cell, grid.getTop() + cell);
            }

            @Override
            public void onItemDragEnd() {
                events.add("end");
                dragged.reset();
            }
        });

        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        touch(root, MotionEvent.ACTION_MOVE, 10, rowY);
        touch(root, MotionEvent.ACTION_MOVE, 2 * cell + 10, rowY);
        touch(root, MotionEvent.ACTION_UP, 2 * cell + 10, rowY);
        idle();
        assertEquals(Arrays.asList("B", "C", "A"), clips.items);
        assertEquals(2, clips.selected);
        assertEquals(Arrays.asList("start 0", "cancel", "end"), events);

        events.clear();
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        touch(root, MotionEvent.ACTION_MOVE, 10, rowY);
        touch(root, MotionEvent.ACTION_MOVE, 10, 50);
        assertTrue(trash.isSelected());
        touch(root, MotionEvent.ACTION_UP, 10, 50);
        idle();
        assertEquals(Arrays.asList("start 1", "drop", "end"), events);
        assertEquals(Arrays.asList("B", "C", "A"), clips.items);
        assertFalse(trash.isSelected());
        assertEquals(View.VISIBLE, grid.getChildAt(1).getVisibility());
    }

    /**
     * The music range: the selection stays inside the track and min stays below max, whether set or
     * dragged; a started play position stops at the range's end and says so.
     */
    @Test
    public void rangeSeekBarKeepsItsLimits() {
        ExpRangeSeekBarBaidu bar = new ExpRangeSeekBarBaidu(activity, null);
        activity.setContentView(bar, new ViewGroup.LayoutParams(412, 60));
        idle();
        final List<String> events = new ArrayList<String>();
        bar.setOnRangeChangeListener(new RangeSeekBarBaidu.RangeChangeListener<Long>() {
            public void onRangeChanged(Long min, Long max) {
                events.add("range " + min + "-" + max);
            }

            public void onPlayRequested(long value) {
                events.add("play " + value);
            }

            public void onPauseRequested(long value) {
                events.add("pause " + value);
            }

            public void onStartTracking() {
                events.add("track");
            }
        });
        bar.setOnRangeStopListener(new RangeSeekBarBaidu.RangeStopListener() {
            public void onRangeStop() {
                events.add("stop");
            }
        });
        bar.setRangeValues(0L, 10000L);
        bar.setSelectedMinValue(-500L);
        bar.setSelectedMaxValue(20000L);
        assertEquals(Long.valueOf(0), bar.getSelectedMinValue());
        assertEquals(Long.valueOf(10000), bar.getSelectedMaxValue());
        bar.setSelectedMinValue(2000L);
        bar.setSelectedMaxValue(1000L);
        assertEquals(Long.valueOf(2000), bar.getSelectedMaxValue());
        bar.setSelectedMaxValue(8000L);

        // The track runs from x 6 to 406: 2000 is at 86, 8000 at 326.
        touch(bar, MotionEvent.ACTION_DOWN, 86, 30);
        touch(bar, MotionEvent.ACTION_MOVE, 400, 30);
        touch(bar, MotionEvent.ACTION_UP, 400, 30);
        assertEquals(Long.valueOf(8000), bar.getSelectedMinValue());
        assertEquals(Arrays.asList("pause 2000", "range 8000-8000"), events);

        events.clear();
        bar.resetValues();
        touch(bar, MotionEvent.ACTION_DOWN, 206, 30);
        touch(bar, MotionEvent.ACTION_UP, 206, 30);
        assertEquals(Arrays.asList("track", "play 5000"), events);
        bar.startProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(events.contains("stop"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(events.contains("stop"));
    }

    /** The paths the view draws, with their paints. */
    private static List<Paint> strokes(View view) {
        final List<Paint> paints = new ArrayList<Paint>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                paints.add(paint);
            }
        });
        return paints;
    }

    private static void stroke(View view, float fromX, float fromY, float toX, float toY) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(view, MotionEvent.ACTION_UP, toX, toY);
    }

    /**
     * The doodle board: each stroke keeps its brush; strokes come off and back one at a time, and a
     * new stroke ends the redo.
     */
    @Test
    public void drawingViewUndoesAndRedoesStrokes() {
        DrawingView view = new DrawingView(activity, null);
        layout(view, 100, 100);
        view.setBrushResource(android.R.color.holo_red_dark);
        view.setStrokeWidth(10);
        stroke(view, 10, 50, 90, 50);
        view.setEraseMode();
        stroke(view, 50, 10, 50, 90);
        List<Paint> paints = strokes(view);
        assertEquals(2, paints.size());
        assertEquals(activity.getResources().getColor(android.R.color.holo_red_dark), paints.get(0).getColor());
        assertEquals(10f, paints.get(0).getStrokeWidth(), 0f);
        assertNull(paints.get(0).getXfermode());
        assertNotNull(paints.get(1).getXfermode());

        view.undo();
        view.undo();
        view.undo();
        assertEquals(0, strokes(view).size());
        view.redo();
        assertEquals(Arrays.asList(paints.get(0)), strokes(view));

        view.setDrawMode();
        stroke(view, 50, 10, 50, 20);
        view.redo();
        assertEquals(2, strokes(view).size());
        assertNull(strokes(view).get(1).getXfermode());
        view.clear();
        view.redo();
        assertEquals(0, strokes(view).size());
    }

    /**
     * The crop box: square mode is the largest 1:1 box of the frame, dragged it stays square and
     * inside the frame; free mode takes the frame's own shape.
     */
    @Test
    public void cropViewSquareMode() {
        CropView crop = new CropView(activity, null);
        layout(crop, 680, 400);
        RectF frame = new RectF(0, 0, 1280, 720);
        crop.initCrop(new RectF(frame), frame);
        crop.setSquareAspect();
        assertEquals(new RectF(280, 0, 1000, 720), crop.getCropRect());

        crop.hidePlaceholder();
        render(crop);
        touch(crop, MotionEvent.ACTION_DOWN, 340, 200);
        touch(crop, MotionEvent.ACTION_MOVE, 540, 220);
        touch(crop, MotionEvent.ACTION_UP, 540, 220);
        assertEquals(new RectF(560, 0, 1280, 720), crop.getCropRect());

        crop.initCrop(new RectF(frame), frame);
        crop.setMediaSize(1280, 720);
        assertEquals(frame, crop.getCropRect());
    }

    /** The record button takes no second click within its interval. */
    @Test
    public void extButtonDropsQuickRepeats() {
        ExtButton button = new ExtButton(activity, null);
        final int[] clicks = new int[1];
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        button.setClickInterval(2500);
        button.performClick();
        button.performClick();
        assertEquals(1, clicks[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        button.performClick();
        assertEquals(2, clicks[0]);
    }
}
