/*
 * Draws one sticker as a custom view: a content image (decoded from a file, or a blank rounded
 * placeholder) with an optional caption fitted into a rectangle given by the style's filter info,
 * plus delete and scale handle icons while selected. setContent turns the image size, rotation and
 * scale into rotated corner points, an axis-aligned box and a draw matrix, and then updateLayout
 * places the view inside its parent with half an icon of margin on every side. Touch events move
 * the center, or drag the scale handle to rescale and rotate, and a tap on the delete handle goes
 * to a listener. For the special style, a main-looper handler and a runnable advance an elapsed
 * clock, map it into the style's frame timeline and swap the content image on each tick. Bitmaps
 * created during a draw are kept in two maps and recycled at the start of the next draw, and
 * release() stops playback and frees every bitmap the view holds.
 */
package com.rd.xpkuisdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.rd.lib.storage.AppInfo;
import com.rd.xpkuisdk.ResourceIds;
import com.rd.xpkuisdk.manager.ProcessCache;
import com.rd.xpkuisdk.util.PreviewSizer;
import com.rd.xpkuisdk.util.ErrorLog;
import com.rd.xpkuisdk.manager.ClipRegistry;
import com.rd.xpkuisdk.model.TimedPicture;
import com.rd.xpkuisdk.model.IntRange;
import com.rd.xpkuisdk.model.FilterInfo;
import com.rd.xpkuisdk.model.StyleInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The view's bounds are the rotated content box plus iconHalfWidth and iconHalfHeight on each
 * side, so handle icons centered on the box corners stay inside the view.
 */
public final class TextStickerView extends View {


    /**
     * Limits for scaleFactor. The lower limit is applied in every path; the upper limit is applied
     * only to stickers that have filter info and are not the text type (see setScale and the scale
     * drag).
     */
    private static final float maxScale = 3.5f;
    private static final float minScale = 0.3f;
    /**
     * Value of stickerData.pid that marks the text sticker type; drawing, setText, setScale and
     * the scale drag compare pid against it.
     */
    private static final int textTypeId = "aatext_sample".hashCode();
    /**
     * The what code of the handler message whose obj is the next frame's picture path.
     */
    private static final int playMessageId = 0x7D;
    /**
     * The view's left and top in parent coordinates, as set by updateLayout; touch handling adds
     * them to view-local points to get parent coordinates, the same space as center.
     */
    private int offsetX, offsetY;
    /**
     * viewWidth and viewHeight are the full view size including icon margins; translateX and
     * translateY shift the rotated content from its own coordinates into the box, as computed in
     * setContent.
     */
    private int viewWidth, viewHeight, translateX, translateY;
    private int textColor;
    /**
     * Zero means no custom stroke; drawing then falls back to the style's own strokeColor and
     * strokeWidth.
     */
    private int textStrokeColor = 0;
    /**
     * Size of the axis-aligned box around the rotated, scaled content, without icon margins.
     */
    private int boundsWidth, boundsHeight;
    /**
     * Playback position in milliseconds; it wraps to 0 on reaching duration.
     */
    private int elapsed;
    /**
     * Playback step in milliseconds, taken from the gap between the first two frame times in
     * applyData.
     */
    private int interval;
    /**
     * 0 is idle, 1 is dragging to move, 4 is dragging the scale handle.
     */
    private int touchMode = 0;
    private float bitmapScale;
    private boolean selected;
    /**
     * Half the delete icon's size; used both as the view margin and, for width, as the hit radius
     * of both handles.
     */
    private int iconHalfWidth;
    private int iconHalfHeight;
    /**
     * These alias the topLeft and bottomRight corner objects from setContent, in view coordinates.
     */
    private Point deleteHandle, scaleHandle;
    /**
     * Both touch points are in parent coordinates, so move and scale deltas do not shift when the
     * view itself is relaid out under the finger.
     */
    private PointF lastTouchPoint = new PointF();
    private PointF currentTouchPoint = new PointF();
    private float rotation;
    private float scaleFactor = 1.0f;
    private Paint paint = new Paint();
    /**
     * Parent size used by updateLayout to limit how far the view may go past the right and bottom
     * edges; when null only the left and top limits apply.
     */
    private Point parentSize;
    private Bitmap contentBitmap;
    private OnStickerClickListener onStickerClickListener;
    private OnCornerClickListener onCornerClickListener;
    /**
     * Sticker center in parent coordinates. setCenter and setContent store the Point they are
     * given, and moving mutates its x and y in place, so the caller's object and getCenter() see
     * the change.
     */
    private Point center = new Point(0, 0);
    private String text = "添加字幕";
    private TextPaint textPaint = new TextPaint();
    /**
     * Current style; most methods read its fields without a null check, so the constructor sets it
     * through applyData before setText runs.
     */
    private StyleInfo stickerData;
    private Bitmap deleteIcon, scaleIcon;
    private Point topLeft, topRight, bottomRight, bottomLeft;
    private Point boundsCenter;
    /**
     * Last fitted caption size; fitTextSize begins its search 100 above it.
     */
    private float textSize = 28;

    /**
     * Loop length in milliseconds for playback; applyData sets it.
     */
    private int duration = 1000;
    private Handler handler;
    /**
     * One playback tick: advance elapsed by interval, wrap it at duration, map it into the style's
     * frame timeline and send the matching picture to the handler. The handler loads that picture
     * and reposts this runnable after interval, so the chain keeps going until its callbacks and
     * messages are removed.
     */
    private Runnable playRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any pending copy of this runnable so only one tick chain is scheduled.
            handler.removeCallbacks(this);
            elapsed += interval;
            if (elapsed >= duration) {
                elapsed = 0;
            }

            if (stickerData != null) {
                // 播放时间
                // 比如一共是3秒，则是0~3000毫秒
                int cutTime = elapsed;
                // 第二帧时间
                int secondTime = stickerData.frames.size() > 1 ? stickerData.frames.valueAt(1).time : stickerData.frames.valueAt(0).time;
                // 开始帧时间
                int startTime = stickerData.frames.valueAt(0).time;

                // The number of time ranges picks how the loop clock maps onto frame time.
                final int size = stickerData.timeList.size();
                //多段
                if (size == 2) {
                    final int duration1 = stickerData.timeList.get(0).length();
                    if (cutTime > duration1) {
                        cutTime -= duration1;
                        final int duration2 = stickerData.timeList.get(1).length();
                        while (cutTime > duration2) {
                            cutTime -= duration2;
                        }
                        cutTime += duration1;
                        if (cutTime >= stickerData.duration) {
                            cutTime = cutTime % stickerData.duration;
                        }
                    }
                } else if (size == 3) {
                    final int duration1 = stickerData.timeList.get(0).length();
                    final IntRange range = stickerData.timeList.get(2);
                    if (cutTime > duration1) {
                        if (cutTime > (duration - range.length())) {
                            cutTime -= (duration - range.length());
                            cutTime += range.getStart();
                        } else {
                            cutTime -= duration1;
                            final int duration2 = stickerData.timeList.get(1).length();
                            while (cutTime > duration2) {
                                cutTime -= duration2;
                            }
                            cutTime += duration1;
                        }


                    }


                } else if (cutTime > stickerData.duration) {
                    cutTime -= stickerData.duration;

                    while (cutTime > stickerData.duration) {
                        cutTime -= stickerData.duration;
                    }

                }


                // No message is sent when no frame matches; since only the handler reposts this
                // runnable, the tick chain then stops.
                TimedPicture timedPicture = PreviewSizer.getFrameAt(cutTime, stickerData.frames);
                if (timedPicture != null) {
                    handler.sendMessage(handler.obtainMessage(playMessageId, timedPicture.picture));
                }
            }
        }
    };

    private Point lastMeasuredSize = new Point();
    private Matrix drawMatrix;
    private HashMap<Long, Bitmap> drawnBitmaps = new HashMap<>();
    private HashMap<Long, Bitmap> drawnTextBitmaps = new HashMap<>();
    private Matrix textMatrix;
    private String fontPath = null;
    private DisplayMetrics displayMetrics = AppInfo.getDisplayMetrics();

    /**
     * @param parent      上下文
     * @param rotation    旋转角度
     * @param text        文字内容
     * @param textColor   文字颜色
     * @param fontPath    字库路径
     * @param defScale    默认缩放
     * @param parentSize  上层大小
     * @param center      中心居中位置
     * @param fontSize    字体大小
     * @param strokeColor 字体描边颜色
     * @param stickerData 贴纸数据
     * @param imagePath   内容图片
     */
    public TextStickerView(Context parent, float rotation, String text, int textColor,
                           String fontPath, float defScale, Point parentSize, Point center,
                           int fontSize, int strokeColor, StyleInfo stickerData, String imagePath) {
        // The order of these steps matters: icon sizes must be known before setCenter runs
        // setContent, contentBitmap must be loaded before that, and applyData must set stickerData
        // before setText reads its filter info.
        super(parent);
        textStrokeColor = strokeColor;
        this.parentSize = parentSize;
        this.rotation = rotation;
        this.scaleFactor = defScale;
        this.textColor = textColor;
        this.textPaint.setTextSize(fontSize);
        this.textPaint.setAntiAlias(true);
        this.paint.setAntiAlias(true);
        // The handler uses the main looper, so frame swaps and redraws run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case playMessageId:
                        // 换图
                        String imagePath = (String) msg.obj;
                        // Loads the frame picture, recycling the previous content bitmap,
                        // recomputes the layout and redraws, then schedules the next tick after
                        // interval.
                        setImagePath(imagePath, true);
                        handler.postDelayed(playRunnable, interval);
                        break;
                }
            }
        };
        // Both handles are hit-tested and laid out with the delete icon's half size.
        deleteIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.stickerDelete);
        scaleIcon = BitmapFactory.decodeResource(getResources(), ResourceIds.DrawableIds.stickerScale);
        iconHalfWidth = deleteIcon.getWidth() / 2;
        iconHalfHeight = deleteIcon.getHeight() / 2;
        loadImage(imagePath);
        loadFont(fontPath, false);
        setCenter(center);
        applyData(false, stickerData, 1000, false, this.scaleFactor);
        setText(text);
    }

    /**
     * Marks the sticker as selected so the next draw shows the frame and handles, and touches are
     * treated as move or scale instead of as a plain click.
     */
    public final void select() {
        this.selected = true;
        invalidate();
    }

    /**
     * Geometry is recomputed only when the coordinates actually change.
     */
    public final void setCenter(Point center) {
        if (!center.equals(this.center.x, this.center.y)) {
            this.center = center;
            setContent(contentBitmap, this.center, rotation, scaleFactor);
        }
    }

    /**
     * Only stores the angle; nothing is relaid out or redrawn until the next setContent call
     * (refresh, setCenter or a scale drag).
     */
    public final void setRotationAngle(float rotation) {
        if (this.rotation != rotation) {
            this.rotation = rotation;
        }
    }

    /**
     * Installs a style and playback length. It loads the style's font when the registry knows a
     * path for it, and on a tab change it stops playback and resets the text color. For the
     * special style it recomputes the layout, derives interval from the first two frame times and,
     * when playing, starts the tick chain. Any other style shows the first frame's picture.
     */
    public final void applyData(boolean tabChange, StyleInfo data, int duration, boolean playing, float scale) {
        this.duration = duration;
        this.stickerData = data;
        if (!TextUtils.isEmpty(stickerData.textFont)) {
            String path = ClipRegistry.getInstance().getFontPath(stickerData.textFont);
            if (path != null) {
                loadFont(path, false);
            }
        }
        if (tabChange) {
            handler.removeCallbacks(playRunnable);
            handler.removeMessages(playMessageId);
            final FilterInfo filterInfo = stickerData.getFilterInfo();
            if (filterInfo != null) {
                this.textColor = filterInfo.getTextDefaultColor();
            }
        }
        this.scaleFactor = scale;

        elapsed = 0;

        if (stickerData.style == PreviewSizer.StyleType.special) {
            // Recomputes geometry with the current bitmap and the new scale, redrawing only when
            // playing.
            refresh(playing);
            try {
                // If reading the first two frames throws, interval falls back to 100 ms.
                interval = stickerData.frames.valueAt(1).time - stickerData.frames.valueAt(0).time;
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.log(e.getMessage() + "...->" + this.stickerData.code + "...." + this.stickerData.frames.size());
                interval = 100;
            }

            if (playing) {
                // This first message starts the chain: the handler shows frame 0 and then posts
                // playRunnable after interval.
                handler.sendMessage(handler.obtainMessage(playMessageId, stickerData.frames.valueAt(0).picture));
            }
        } else {
            if (stickerData.frames.size() > 0) {
                setImagePath(stickerData.frames.valueAt(0).picture, playing);
            }
        }
    }

    /**
     * Replaces contentBitmap, recycling the old one first. When the path is empty or decoding
     * returns null, a 400x60 transparent rounded rectangle with a 5 px stroke is drawn instead;
     * the stroke gets a color only if the sticker is selected at load time, so select() alone does
     * not restyle an existing placeholder.
     */
    private void loadImage(String imagePath) {
        if (contentBitmap != null && !contentBitmap.isRecycled()) {
            contentBitmap.recycle();
        }
        contentBitmap = null;
        if (!TextUtils.isEmpty(imagePath)) {
            contentBitmap = BitmapFactory.decodeFile(imagePath);
        }
        if (contentBitmap == null) {
            final int DEFAULT_WIDTH = 400;
            final int DEFAULT_HEIGHT = 60;
            final GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0);
            drawable.setCornerRadius(5);
            if (selected) {
                drawable.setStroke(5, Color.parseColor("#85B0E9"));
            } else {
                drawable.setStroke(5, 0);
            }
            final Bitmap bitmap;
            if (drawable.getOpacity() != PixelFormat.OPAQUE)
                bitmap = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.ARGB_8888);
            else
                bitmap = Bitmap.createBitmap(DEFAULT_WIDTH, DEFAULT_HEIGHT, Bitmap.Config.RGB_565);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
            drawable.draw(canvas);
            contentBitmap = bitmap;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        drawContent(canvas);
    }

    /**
     * Renders the whole sticker. It first recycles the previous draw's bitmaps, then draws the
     * selection frame for text stickers, copies the content into a fresh bitmap drawn through
     * drawMatrix, renders the caption into a second bitmap placed with textMatrix, and finally
     * draws the handles. The content and caption are drawn only when the style has filter info.
     */
    private void drawContent(Canvas canvas) {
        recycleCache();
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // The last color set here is white, and that is what the selection frame lines use.
        paint.setARGB(0xff, 0x8a, 0x2b, 0xE2);
        paint.setStrokeWidth(1.0f);
        paint.setColor(Color.WHITE);
        final boolean isText = stickerData.pid == textTypeId;
        if (selected && isText) {
            canvas.drawLine(topLeft.x, topLeft.y, topRight.x, topRight.y, paint);
            canvas.drawLine(topRight.x, topRight.y, bottomRight.x, bottomRight.y, paint);
            canvas.drawLine(bottomRight.x, bottomRight.y, bottomLeft.x, bottomLeft.y, paint);
            canvas.drawLine(bottomLeft.x, bottomLeft.y, topLeft.x, topLeft.y, paint);
        }

        if (contentBitmap != null && !contentBitmap.isRecycled()) {

            final int cw = contentBitmap.getWidth();//编辑了的字幕图片宽度
            final int ch = contentBitmap.getHeight();//编辑了的字幕图片高度

            final Bitmap w_bitmap = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
            Canvas w_canvas = new Canvas();
            w_canvas.drawColor(Color.BLUE);
            w_canvas.setBitmap(w_bitmap);
            w_canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            w_canvas.drawBitmap(contentBitmap, 0, 0, null);
            // 绘制文本


            final FilterInfo filterInfo = stickerData.getFilterInfo();

            if (filterInfo != null) {
                float[] start = filterInfo.getStartValues();
                float[] end = filterInfo.getEndValues();
                // The caption rectangle comes from fractional start and end values of the content
                // size; with cw 400, start[0] 0.1 and end[0] 0.9 it spans x 40 to 360.
                final int startLeft = (int) (cw * start[0]);
                final int startTop = (int) (start[1] * ch);
                final int endRight = (int) (cw * end[0]);
                final int endBottom = (int) (end[1] * ch);

                Point a = new Point(startLeft, startTop);
                Point b = new Point(endRight, startTop);
                Point c = new Point(endRight, endBottom);
                Point d = new Point(startLeft, endBottom);
                paint.setColor(Color.BLACK);

                // 对角线交叉点
                Point intersectPoint = intersectPoints(d, b, a, c);
                w_canvas.translate(intersectPoint.x, intersectPoint.y);

                // Repositions the view from the current center before drawing, so a moved center
                // shows up in this frame.
                updateLayout(boundsWidth, boundsHeight, center.x - boundsWidth / 2, center.y - boundsHeight / 2);
                canvas.drawBitmap(w_bitmap, drawMatrix, paint);

                // Kept only until the next draw, when recycleCache frees it.
                drawnBitmaps.put(System.currentTimeMillis(), w_bitmap);
                if (!TextUtils.isEmpty(text)) {
                    // region

                    // 字幕区域
                    final int xStart = (int) (startLeft * scaleFactor) - 5;
                    final int xEnd = (int) (endRight * scaleFactor) + 5;
                    final int yStart = (int) (startTop * scaleFactor) - 5;
                    final int yEnd = (int) (endBottom * scaleFactor) + 5;


                    Point a_ = new Point(0, 0);
                    Point b_ = new Point(xEnd - xStart, 0);
                    Point c_ = new Point(xEnd - xStart, yEnd - yStart);
                    Point d_ = new Point(0, yEnd - yStart);
                    paint.setColor(Color.BLACK);
                    Bitmap bitmap = Bitmap.createBitmap(xEnd - xStart, yEnd - yStart, Bitmap.Config.ARGB_8888);
                    Canvas canvas_ = new Canvas();
                    canvas_.setBitmap(bitmap);
                    Point intersectPoint_ = intersectPoints(d_, b_, a_, c_);
                    paint.setColor(Color.RED);


                    // The text must fit the whole padded caption bitmap.
                    final int maxWidth = b_.x - a_.x;
                    final int maxHeight = c_.y - b_.y;

                    final int startY = a_.y + 5;
                    int dy_ = 0;
                    String str = text;
                    if (isText) {
                        // 创建字幕
                        if (!lastMeasuredSize.equals(d_.x, d_.y)) {
                            lastMeasuredSize.set(d_.x, d_.y);
                            textSize = measureTextSize(str, maxWidth, maxHeight);
                        }

                        textPaint.setTextSize(textSize);
                        Paint.FontMetrics fm = textPaint.getFontMetrics();
                        float ack = Math.abs(fm.ascent) + Math.abs(fm.descent);
                        float hc = Math.abs(fm.descent) / ack;

                        // These steps reduce to a baseline of 5 + maxHeight/2 + ack/2 - descent,
                        // which centers the ascent-to-descent box vertically. With maxHeight 60,
                        // ascent 22 and descent 6: dy_v 42, dy_v2 34, and dy_ = 5 + 42 - (34 - 30)
                        // = 43.
                        int dy_v = (int) ((hc + 0.5f) * maxHeight);

                        int dy_v1 = maxHeight / 2;

                        int dy_v2 = (int) (Math.abs(fm.descent) + dy_v - ack / 2);

                        // Starts the single line so that it is centered on the caption box's
                        // center x.
                        int k0 = (int) (intersectPoint_.x - textPaint.measureText(str) / 2);
                        dy_ = startY + dy_v - (dy_v2 - dy_v1);//可以明显的固定到所设字幕区域之中


                        // Stroke pass: a custom stroke color that is non-zero and differs from the
                        // fill is drawn first at width 3 with fake bold; otherwise the style's
                        // stroke is used if its width is positive and its color differs. The fill
                        // pass always follows on top.
                        if (textStrokeColor != 0) {
                            if (textStrokeColor != textColor) {
                                textPaint.setColor(textStrokeColor);
                                textPaint.setStrokeWidth(3);
                                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                textPaint.setFakeBoldText(true);
                                canvas_.drawText(str, k0, dy_, textPaint);
                            }
                        } else if (stickerData != null && stickerData.strokeWidth > 0 && stickerData.strokeColor != textColor) {
                            textPaint.setColor(stickerData.strokeColor);
                            textPaint.setStrokeWidth(stickerData.strokeWidth);
                            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                            textPaint.setFakeBoldText(true);
                            canvas_.drawText(str, k0, dy_, textPaint);
                        }
                        textPaint.setColor(textColor);
                        textPaint.setStrokeWidth(0);
                        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        textPaint.setFakeBoldText(false);
                        canvas_.drawText(str, k0, dy_, textPaint);
                    } else {

                        // 创建字幕
                        if (!lastMeasuredSize.equals(d_.x, d_.y)) {
                            lastMeasuredSize.set(d_.x, d_.y);
                            fitTextSize(maxWidth, maxHeight);
                        }
                        // The special style only considers the style's stroke, and other styles
                        // only the custom textStrokeColor.
                        if (stickerData.style == PreviewSizer.StyleType.special) {


                            if (stickerData.strokeWidth > 0 && stickerData.strokeColor != textColor) {

                                textPaint.setColor(stickerData.strokeColor);
                                textPaint.setStrokeWidth(stickerData.strokeWidth);
                                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                                textPaint.setFakeBoldText(true);
                                StaticLayout layout = new StaticLayout(str,
                                        textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                                layout.draw(canvas_);
                            }
                        } else {
                            if (textStrokeColor != 0) {
                                if (textStrokeColor != textColor) {
                                    textPaint.setColor(textStrokeColor);
                                    textPaint.setStrokeWidth(3);
                                    textPaint.setFakeBoldText(true);
                                    StaticLayout layout = new StaticLayout(str,
                                            textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
                                    layout.draw(canvas_);
                                }
                            }
                        }
                        textPaint.setColor(textColor);
                        textPaint.setStrokeWidth(0);
                        textPaint.setFakeBoldText(false);
                        // The wrapped layout is centered horizontally within maxWidth and drawn
                        // from the top of the caption bitmap, without vertical centering.
                        StaticLayout layout = new StaticLayout(str, textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER,
                                1, 0, false);
                        layout.draw(canvas_);
                    }


                    canvas_.save();
                    textMatrix = new Matrix();
                    textMatrix.setScale(1, 1);
                    // Places the caption at the content's unrotated origin (translateX plus
                    // margin) offset by the scaled caption start, then rotates it about the view
                    // center, where the content's center lands, so the caption turns with the
                    // image.
                    textMatrix.postTranslate(translateX + iconHalfWidth + xStart, translateY + iconHalfHeight + yStart);
                    textMatrix.postRotate(rotation % 360, getWidth() / 2, getHeight() / 2);
                    canvas.drawBitmap(bitmap, textMatrix, paint);
                    drawnTextBitmaps.put(System.currentTimeMillis(), bitmap);
                    // endregion
                }
            }

            // Handles are centered on the rotated top-left and bottom-right corners.
            if (selected) {
                if (this.scaleIcon != null && !this.scaleIcon.isRecycled()) {
                    canvas.drawBitmap(this.scaleIcon, scaleHandle.x - iconHalfWidth, scaleHandle.y - iconHalfHeight, paint);
                }
                if (deleteIcon != null && !deleteIcon.isRecycled()) {
                    canvas.drawBitmap(deleteIcon, deleteHandle.x - iconHalfWidth, deleteHandle.y - iconHalfHeight, paint);
                }
            }
        }
    }

    /**
     * Searches downward by 2 from textSize + 100 for the first size whose wrapped layout height
     * fits maxHeight. From 28 it tries 128, 126 and so on; if nothing fits it ends at the first
     * value not above 3.
     */
    private void fitTextSize(int maxWidth, int maxHeight) {
        int newSize = (int) (textSize + 100);

        while ((newSize > 3)) {
            textPaint.setTextSize(newSize);
            StaticLayout layout = new StaticLayout(text,
                    textPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
            if (layout.getHeight() <= maxHeight) {
                break;
            }
            newSize -= 2;

        }
        this.textSize = newSize;
    }

    /**
     * Frees the bitmaps from the previous draw; they are only needed until the next frame is
     * drawn.
     */
    private void recycleCache() {
        // 回收上次绘制的图片
        if (drawnBitmaps.size() > 0) {
            for (Map.Entry<Long, Bitmap> entry : drawnBitmaps.entrySet()) {
                Bitmap bitmap = entry.getValue();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                drawnBitmaps.remove(entry.getKey());
            }
            drawnBitmaps.clear();
        }

        if (drawnTextBitmaps.size() > 0) {
            for (Map.Entry<Long, Bitmap> entry : drawnTextBitmaps.entrySet()) {
                Bitmap bitmap = entry.getValue();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                drawnTextBitmaps.remove(entry.getKey());
            }
            drawnTextBitmaps.clear();
        }
    }

    // 传入区域 计算文字带描边的大小
    private int measureTextSize(String str, int width, int height) {
        int textSize = 150;
        textPaint.setAntiAlias(true);
        // 查找大小
        while ((textSize > 3)) {
            textPaint.setTextSize(textSize);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float ack = Math.abs(fm.ascent);
            float dc = Math.abs(fm.descent);

            int dy = (int) (ack + dc);
            if ((textPaint.measureText(str) + 10 < width && dy < height) || (textSize <= 3)) {
                break;
            }
            textSize -= 3;
        }
        return textSize;
    }


    /**
     * Renders the sticker into a view-sized ARGB bitmap and writes it as PNG to path; with an
     * empty path nothing is written. Exceptions are printed rather than thrown, and the bitmap is
     * recycled in every case. The draw also replaces the cached bitmaps of the on-screen draw.
     */
    public final void save(String path) {
        final Bitmap bitmap = Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
        drawContent(new Canvas(bitmap));
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 0x62, stream);
                    stream.flush();
                } finally {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        bitmap.recycle();
    }

    public final String getText() {
        return text;
    }

    /**
     * Returns the paint's current size, which each draw overwrites with the fitted caption size,
     * or 28 if reading it throws.
     */
    public final float getTextSize() {
        float size = 28;
        if (textPaint != null) {
            try {
                size = textPaint.getTextSize();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return size;
    }

    /**
     * While unselected, a down event only notifies the click listener and false is returned, so no
     * further events arrive. While selected, a down event hit-tests the delete handle first and
     * then the scale handle, move events scale and rotate or translate, and true is returned to
     * keep receiving the gesture.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (selected) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchPoint.set(event.getX() + offsetX, event.getY() + offsetY);
                    final int eventX = (int) event.getX();
                    final int eventY = (int) event.getY();
                    // Squared distances from the touch to each handle are compared with
                    // iconHalfWidth squared; with a handle at (20, 20), a touch at (26, 28) gives
                    // 36 + 64 = 100, inside a 24 px radius (576).
                    final int kk1 = ((eventX - deleteHandle.x) * (eventX - deleteHandle.x) + (eventY - deleteHandle.y) * (eventY - deleteHandle.y));
                    final int kk2 = (eventX - scaleHandle.x) * (eventX - scaleHandle.x) + (eventY - scaleHandle.y) * (eventY - scaleHandle.y);
                    boolean del = kk1 < iconHalfWidth * iconHalfWidth;
                    boolean scale = kk2 < iconHalfWidth * iconHalfWidth;
                    Log.d("--点击位置-->", "kk1:" + kk1 + "  kk2:" + kk2 + "  x,y" + eventX + "|" + eventY);
                    // 1 means the delete handle, 2 the scale handle and 0 the body; the delete
                    // handle wins if both are hit.
                    int touch = del ? 0x1 : (scale ? 0x2 : 0x0);
                    if (touch == 0 && onStickerClickListener != null) {
                        onStickerClickListener.onClick(this);
                    }
                    if (selected) {
                        if (touch == 1) {
                            if (this.onCornerClickListener != null) {
                                this.onCornerClickListener.onCornerClick(this);
                            }
                        } else if (touch == 2) {
                            this.touchMode = 4;
                        } else {
                            this.touchMode = 1;
                        }
                        break;
                    } else {
                        return false;
                    }
                case MotionEvent.ACTION_MOVE:
                    final FilterInfo filterInfo = stickerData.getFilterInfo();
                    // scale
                    if (touchMode == 4) {
                        if (filterInfo != null && stickerData.pid != textTypeId) {
                            scaleFactor = maxScale;
                        }
                        currentTouchPoint.set(event.getX() + offsetX, event.getY() + offsetY);

                        final int sx = contentBitmap.getWidth();
                        final int sy = contentBitmap.getHeight();
                        float length = (float) ((sx * sx + sy * sy) / 4.0f);
                        length = (float) Math.sqrt(length);
                        // The new scale is the finger's distance from the center divided by half
                        // the unscaled content diagonal. For 400x60 content that half diagonal is
                        // about 202.2, so a finger 303 px from the center gives scale about 1.5.
                        final float factor1 = (float) Math.sqrt((currentTouchPoint.x - this.center.x)
                                * (currentTouchPoint.x - this.center.x) +
                                (currentTouchPoint.y - this.center.y)
                                        * (currentTouchPoint.y - this.center.y));
                        scaleFactor = factor1 / length;

                        final double a = distance(lastTouchPoint.x, lastTouchPoint.y, this.center.x, this.center.y);
                        final double b = distance(lastTouchPoint.x, lastTouchPoint.y, currentTouchPoint.x, currentTouchPoint.y);
                        final double c = distance(currentTouchPoint.x, currentTouchPoint.y, this.center.x, this.center.y);
                        float angle;
                        // The angle between the previous and current finger vectors comes from the
                        // law of cosines; values above 1 from rounding are clamped, since acos of
                        // them would be NaN.
                        double cosB = (a * a + c * c - b * b) / (2 * a * c);
                        if (cosB > 1) {
                            Log.d("--旋转角度的余弦值-->", " factor:" + scaleFactor + " cosB:" + cosB);
                            cosB = 1;
                        }
                        angle = (float) (Math.acos(cosB) / Math.PI * 180);
                        float k1 = lastTouchPoint.x - this.center.x;
                        float k2 = currentTouchPoint.x - this.center.x;
                        float k3 = lastTouchPoint.y - this.center.y;
                        float k4 = currentTouchPoint.y - this.center.y;
                        // 判断旋转方向，满足条件时角度取反
                        boolean derca = k1 == 0 ? k2 > 0 && k3 >= 0 && k4 >= 0 || k2 < 0 && k3 < 0 && k4 < 0 : (k2 == 0 ? k1 < 0 && k3 >= 0 && k4 >= 0 || k1 > 0 && k3 < 0 && k4 < 0 : (k1 != 0 && k2 != 0 && k3 / k1 < k4 / k2 ? k1 < 0 && k2 > 0 && k3 >= 0 && k4 >= 0 || k2 < 0 && k1 > 0 && k3 < 0 && k4 < 0 : !(k2 < 0 && k1 > 0 && k3 >= 0 && k4 >= 0) && !(k2 > 0 && k1 < 0 && k3 < 0 && k4 < 0)));
                        angle = derca ? -angle : angle;
                        lastTouchPoint.x = currentTouchPoint.x;
                        lastTouchPoint.y = currentTouchPoint.y;
                        if (this.scaleFactor <= minScale) {
                            this.scaleFactor = minScale;
                        } else if (this.scaleFactor >= maxScale) {
                            if (filterInfo != null&&stickerData.pid != textTypeId) {
                                this.scaleFactor = maxScale;
                            }

                        }
                        // Stores rotation plus this step's angle and rebuilds the geometry and
                        // layout around the unchanged center.
                        this.setContent(contentBitmap, this.center, rotation + angle, this.scaleFactor);
                        break;
                    }
                    // translate
                    if (touchMode == 1) {
                        currentTouchPoint.set(event.getX() + offsetX, event.getY() + offsetY);
                        // The center moves by the finger delta in parent coordinates; relaying out
                        // the view repositions it without an invalidate.
                        this.center.x += (currentTouchPoint.x - lastTouchPoint.x);
                        this.center.y += (currentTouchPoint.y - lastTouchPoint.y);
                        lastTouchPoint.x = currentTouchPoint.x;
                        lastTouchPoint.y = currentTouchPoint.y;
                        this.center = this.center;
                        updateLayout(boundsWidth, boundsHeight, this.center.x - boundsWidth / 2, this.center.y - boundsHeight / 2);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    break;
            }
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN && onStickerClickListener != null) {
            onStickerClickListener.onClick(this);
        }
        return false;
    }

    public final void setOnStickerClickListener(OnStickerClickListener onStickerClickListener) {
        this.onStickerClickListener = onStickerClickListener;
    }

    /**
     * Sizes the view as the box plus icon margins and places it at the box's left and top minus a
     * margin. At most two thirds of the view may leave the parent on any side: with viewWidth 300,
     * a left of -250 becomes -200, and in a 1080 px parent a right edge past 1280 moves the left
     * to 980.
     */
    private void updateLayout(int width, int height, int left, int top) {
        // 原始边框 x 2 x 2
        // 包含图标的
        final int w0 = iconHalfWidth * 0x2 + width;
        final int h0 = iconHalfHeight * 0x2 + height;
        int x0 = left - iconHalfWidth;
        int y0 = top - iconHalfHeight;

        this.viewWidth = w0;
        this.viewHeight = h0;

        this.offsetX = x0;

        if (offsetX < -viewWidth / 3 * 0x2) {
            offsetX = -viewWidth / 3 * 0x2;//布局的可见性范围
        }
        this.offsetY = y0;
        if (offsetY < -viewHeight / 3 * 0x2) {
            offsetY = -viewHeight / 3 * 0x2;//布局的可见性范围
        }
        int x1 = offsetX + viewWidth;
        int y1 = offsetY + viewHeight;
        if (parentSize != null) {
            if (x1 > parentSize.x + viewWidth / 3 * 0x2) {//布局的可见性范围
                offsetX = parentSize.x - viewWidth / 3;
            }
            if (y1 > parentSize.y + viewHeight / 3 * 0x2) {//布局的可见性范围
                offsetY = parentSize.y - viewHeight / 3;
            }
        }
        layout(offsetX, offsetY, offsetX + viewWidth, offsetY + viewHeight);
    }

    /**
     * The sticker places itself (updateLayout): a parent's layout pass keeps the place and size
     * that it has given itself.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(offsetX, offsetY, offsetX + viewWidth, offsetY + viewHeight);
    }

    // 计算内容区域的父位置
    private void setContent(Bitmap contentBitmap, Point center, float rotation, float scale) {
        this.contentBitmap = contentBitmap;
        this.center = center;
        this.rotation = rotation;
        this.bitmapScale = scale;
        int w, h;
        try {
            w = (int) (contentBitmap.getWidth() * this.bitmapScale);
            h = (int) (contentBitmap.getHeight() * this.bitmapScale);
        } catch (Exception e) {
            // A 100x100 size is used when the bitmap cannot be read, for example when it is null.
            w = 100;
            h = 100;
        }

        final Point a = new Point(0, 0);
        final Point b = new Point(w, 0);
        final Point c = new Point(w, h);
        final Point d = new Point(0, h);
        boundsCenter = new Point((a.x + c.x) / 2, (a.y + c.y) / 2);

        topLeft = rotatePoint(boundsCenter, a, rotation);
        topRight = rotatePoint(boundsCenter, b, rotation);
        bottomRight = rotatePoint(boundsCenter, c, rotation);
        bottomLeft = rotatePoint(boundsCenter, d, rotation);

        int maxX = topLeft.x;
        if (topRight.x > maxX) {
            maxX = topRight.x;
        }
        if (bottomRight.x > maxX) {
            maxX = bottomRight.x;
        }
        if (bottomLeft.x > maxX) {
            maxX = bottomLeft.x;
        }
        int widthMinX = topLeft.x;
        if (topRight.x < widthMinX) {
            widthMinX = topRight.x;
        }
        if (bottomRight.x < widthMinX) {
            widthMinX = bottomRight.x;
        }
        if (bottomLeft.x < widthMinX) {
            widthMinX = bottomLeft.x;
        }
        final int rotatedWidth = maxX - widthMinX;
        int heightMinY, maxY;
        maxY = heightMinY = topLeft.y;
        if (topRight.y > maxY) {
            maxY = topRight.y;
        }
        if (bottomRight.y > maxY) {
            maxY = bottomRight.y;
        }
        if (bottomLeft.y > maxY) {
            maxY = bottomLeft.y;
        }
        if (topRight.y < heightMinY) {
            heightMinY = topRight.y;
        }
        if (bottomRight.y < heightMinY) {
            heightMinY = bottomRight.y;
        }
        if (bottomLeft.y < heightMinY) {
            heightMinY = bottomLeft.y;
        }
        final int rotatedHeight = maxY - heightMinY;
        // 内容的旋转外接框中心
        final Point centerPoint = intersectPoints(bottomLeft, topRight, topLeft, bottomRight);
        // 中心点到x y处的平移
        translateX = rotatedWidth / 2 - centerPoint.x;
        translateY = rotatedHeight / 2 - centerPoint.y;
        topLeft.x += (translateX + iconHalfWidth);
        topRight.x += (translateX + iconHalfWidth);
        bottomRight.x += (translateX + iconHalfWidth);
        bottomLeft.x += (translateX + iconHalfWidth);
        topLeft.y += (translateY + iconHalfHeight);
        topRight.y += (translateY + iconHalfHeight);
        bottomRight.y += (translateY + iconHalfHeight);
        bottomLeft.y += (translateY + iconHalfHeight);
        // 旋转后外接框大小，不含图标
        boundsWidth = rotatedWidth;
        boundsHeight = rotatedHeight;

        deleteHandle = topLeft;
        scaleHandle = bottomRight;
        drawMatrix = new Matrix();
        drawMatrix.setScale(scale, scale);
        // Scales the content, rotates it about its scaled center and moves it into the box past
        // the icon margin, matching the corner points above.
        drawMatrix.postRotate(rotation % 360, w / 2, h / 2);
        drawMatrix.postTranslate(translateX + iconHalfWidth, translateY + iconHalfHeight);
        updateLayout(boundsWidth, boundsHeight, this.center.x - boundsWidth / 2, this.center.y - boundsHeight / 2);
    }

    /**
     * Intersects the line through a and b with the line through c and d, truncating to int. The
     * diagonals (0,60)-(400,0) and (0,0)-(400,60) give k1 -24000 and k2 -48000, so the result is
     * (200, 30). Parallel lines make k2 zero, and the int cast then turns the infinite or NaN
     * result into an extreme value or 0.
     */
    private static Point intersectPoints(Point a, Point b, Point c, Point d) {
        Point intersection = new Point(0, 0);
        double x1 = a.x, y1 = a.y;
        double x2 = b.x, y2 = b.y;
        double x3 = c.x, y3 = c.y;
        double x4 = d.x, y4 = d.y;
        double k1 = (y2 - y1) * (x1 - x3) - (x2 - x1) * (y1 - y3);
        double k2 = (y2 - y1) * (x4 - x3) - (x2 - x1) * (y4 - y3);
        double x = x3 + (x4 - x3) * k1 / k2;
        double y = k1 * (y4 - y3) / k2 + y3;
        intersection.x = (int) x;
        intersection.y = (int) y;
        return intersection;
    }

    /**
     * Rotates point about center by the given degrees, in the same screen direction as
     * Matrix.postRotate, and rounds the result. The point argument is modified in place, so
     * callers pass fresh points. A point equal to center returns the center object itself.
     */
    private static Point rotatePoint(Point center, Point point, float rotation) {
        point.x -= center.x;
        point.y -= center.y;
        double l = 0;
        double q = 0;
        Point p = new Point();
        l = Math.sqrt(point.x * point.x + point.y * point.y);
        if (point.x != 0 || point.y != 0) {
            // Finds the polar angle from asin in the matching quadrant, so the result covers 0 to
            // 2π.
            if (point.x >= 0 && point.y >= 0) {
                q = Math.asin(point.y / l);
            } else if (point.x <= 0 && point.y >= 0) {
                q = Math.PI / 2 + Math.asin(Math.abs(point.x) / l);
            } else if (point.x <= 0 && point.y <= 0) {
                q = Math.PI + Math.asin(Math.abs(point.y) / l);
            } else if (point.x >= 0 && point.y <= 0) {
                q = Math.PI * 3 / 2 + Math.asin(point.x / l);
            }
            // Converts the angle to degrees (0xB4 is 180), adds the rotation and converts back to
            // radians.
            q = (q * 0xB4 / Math.PI + (double) rotation) * Math.PI / 0xB4;
            double x = l * Math.cos(q);
            double y = l * Math.sin(q);
            p.x = (int) Math.round(x);
            p.y = (int) Math.round(y);
            p.x += center.x;
            p.y += center.y;
            return p;
        } else {
            return center;
        }
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float x = x1 - x2;
        float y = y1 - y2;
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * 设置当前贴纸数据
     */
    public final void setStickerData(StyleInfo data) {
        this.stickerData = data;
        FilterInfo filterInfo = this.stickerData.getFilterInfo();
        if (filterInfo != null) {
            this.textColor = filterInfo.getTextDefaultColor();

            if (TextUtils.isEmpty(text)) {
                text = filterInfo.getHint();
            }
        }
        refresh(true);
    }

    /**
     * 载入贴纸图片
     */
    public final void setImagePath(String imagePath, boolean refresh) {
        loadImage(imagePath);
        refresh(refresh);
    }

    /**
     * Rebuilds geometry and view position from the current state; invalidate is optional because
     * the layout update already moves the view.
     */
    private void refresh(boolean refresh) {
        setContent(contentBitmap, center, rotation, scaleFactor);
        if (refresh) {
            invalidate();
        }
    }

    /**
     * 设置缩放值
     */
    public final void setScale(float f) {
        if (f <= minScale) {
            f = minScale;
        } else if (f >= maxScale && stickerData.getFilterInfo() != null && stickerData.pid != textTypeId) {
            f = maxScale;
        }
        if (this.scaleFactor != f) {
            this.scaleFactor = f;
            refresh(true);
        }
    }


    public final void setTextColor(int color) {
        this.textColor = color;
        invalidate();
    }

    /**
     * Sets the caption and forces a new size search. For text stickers with filter info it widens
     * the sticker so the text, measured at size 24, fits the caption width plus 50 px: with startW
     * 320, scale 1 and text 400 px wide, the scale grows in steps of 0.2 to 1.6 (512 px). Growth
     * stops at the screen width minus 100 divided by startW; setScale does not cap text stickers
     * at maxScale, so this is their only limit.
     */
    public final void setText(String text) {
        this.text = text;
        lastMeasuredSize.set(0, 0);
        FilterInfo filterInfo = stickerData.getFilterInfo();
        if (filterInfo != null && stickerData.pid == textTypeId) {
            // 动态调整区域大小
            final float defaultTextSize = 24;
            textPaint.setTextSize(defaultTextSize);
            final int len = (int) textPaint.measureText(text);
            final float sx = contentBitmap.getWidth();
            final float startX = filterInfo.getStartValues()[0];
            final float endX = filterInfo.getEndValues()[0];
            final int startW = (int) ((endX - startX) * sx);
            int tw = (int) (startW * scaleFactor);
            float nf = scaleFactor;
            if (tw <= len + 50) {
                float maxF = (float) ((displayMetrics.widthPixels - 100.0) / startW);
                while (true) {
                    if (tw < len + 50) {
                        nf += 0.2f;
                        if (nf >= maxF) {
                            nf = maxF;
                            break;
                        }
                        tw = (int) (startW * nf);
                    } else {
                        break;
                    }
                }
                setScale(nf);
            }
        }
        invalidate();
    }

    /**
     * Passing 0 returns drawing to the style's own stroke settings.
     */
    public final void setStrokeColor(int color) {
        if (textStrokeColor != color) {
            textStrokeColor = color;
        }
        invalidate();
    }

    public final float getRotationAngle() {
        return rotation;
    }

    /**
     * Sets the caption typeface and forces a new size search, because the glyph metrics change.
     * When the cache has no typeface for the path, or loading throws, the default typeface is used
     * and fontPath becomes null, so getFontPath reports no font.
     */
    private void loadFont(String fontPath, boolean refresh) {
        try {
            lastMeasuredSize.set(0, 0);
            this.fontPath = fontPath;
            Typeface tf = ProcessCache.getTypeface(fontPath);
            if (tf != null) {
                textPaint.setTypeface(tf);
            } else {
                this.fontPath = null;
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            }
            if (refresh) {
                invalidate();
            }
        } catch (Exception e) {
            this.fontPath = null;
            this.fontPath = null;
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
            if (refresh) {
                invalidate();
            }
            e.printStackTrace();
        }
    }

    public final void setFontPath(String path) {
        this.loadFont(path, true);
    }

    public final String getFontPath() {
        return this.fontPath;
    }

    /**
     * 字体颜色
     */
    public final int getTextColor() {
        return this.textColor;
    }

    public final Point getCenter() {
        return this.center;
    }

    public final float getScale() {
        return scaleFactor;
    }

    public final int getStrokeColor() {
        return textStrokeColor;
    }

    /**
     * Stops the playback chain and recycles the draw caches, both icons and the content image,
     * then resets the text paint.
     */
    public final void release() {
        handler.removeCallbacks(playRunnable);
        handler.removeMessages(playMessageId);
        recycleCache();
        if (deleteIcon != null) {
            if (!deleteIcon.isRecycled()) {
                deleteIcon.recycle();
            }
            deleteIcon = null;
        }

        if (scaleIcon != null) {
            if (!scaleIcon.isRecycled()) {
                scaleIcon.recycle();
            }
            scaleIcon = null;
        }
        if (textPaint != null) {
            textPaint.reset();
        }
        if (contentBitmap != null) {
            if (!contentBitmap.isRecycled()) {
                contentBitmap.recycle();
            }
            contentBitmap = null;
        }
    }

    public final void setOnCornerClickListener(OnCornerClickListener l) {
        this.onCornerClickListener = l;
    }

    /**
     * Called on a down event outside the handles while selected, and on every down event while
     * unselected.
     */
    public interface OnStickerClickListener {
        void onClick(TextStickerView textSticker);
    }

    /**
     * Called on a down event on the delete handle while selected.
     */
    public interface OnCornerClickListener {
        void onCornerClick(TextStickerView view);
    }

}
