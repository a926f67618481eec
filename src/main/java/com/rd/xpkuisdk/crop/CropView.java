/*
 * Shows an adjustable crop rectangle over a photo-sized area, keeping the crop in a CropModel in
 * photo coordinates. onDraw lazily builds screenMatrix, which fits sourceRect into the padded view
 * with the current rotation, and its inverse. It then maps the crop to screen, dims the outside,
 * and draws the frame, then the label or a centred bitmap, then a grid or dashed border, and
 * finally the handles. onTouchEvent maps touches back through inverseMatrix and drags the crop
 * with moveCrop, reporting progress to CropListener. Matrices are nulled when the crop is
 * reinitialised or layout changes, and touches are swallowed until the next draw rebuilds them.
 * setCropBounds, getCropRect, getImageRect, setSquareAspect, setAspectRatio and disableFreeCrop
 * dereference cropModel, so they need initCrop, setMediaSize or a first draw before them.
 */
package com.rd.xpkuisdk.crop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.rd.xpkuisdk.ResourceIds;

/**
 * Main crop view, handles cropping interactions and layout bounds
 */
public class CropView extends View {
    // graphical components
    private Bitmap bitmap = null;
    private CropListener cropListener = null;
    /**
     * Six drawables loaded in init and handed to CropDrawingUtils.drawHandles together with the
     * selected edge bits.
     */
    private Drawable[] handles = null;
    private int handleSize = 0;
    private RectF sourceRect = new RectF(); // photo rectangle
    private RectF viewRect = new RectF(); // view bounds inside the padding
    private RectF canvasRect = new RectF();
    /**
     * Written in onDraw and read by the ACTION_DOWN hit test, so touches are tested against the
     * crop as last drawn.
     */
    private RectF cropScreenRect = new RectF(); // crop rectangle in screen coordinates
    private Paint bitmapPaint = new Paint();
    private Paint overlayPaint = new Paint();
    private TextPaint textPaint = new TextPaint();
    // crop state
    private CropModel cropModel = null;
    /**
     * Degrees passed to buildScreenMatrix and used to rotate the selected edge bits; initCrop puts
     * it back to 0.
     */
    private int rotation = 0;
    private boolean snapToEdge = false;
    /**
     * Maps photo coordinates to screen. Null means it must be rebuilt on the next draw, and
     * touches are ignored until then.
     */
    private Matrix screenMatrix = null;
    private Matrix inverseMatrix = null;
    /**
     * Set by onLayout and consumed by the next onDraw, which discards both matrices so they are
     * rebuilt for the new size.
     */
    private boolean layoutChanged = false;
    // touch event handling
    private float touchX = 0f;
    private float touchY = 0f;
    private float dashOffsetX = 0f;
    private float dashOffsetY = 0f;

    /**
     * False draws the grid; true draws the dashed border using dashColor and gridColor.
     */
    private boolean useDashedBorder = false;

    // config
    private int padding = 32;
    private int overlayColor = 0xCF000000;
    private int gridColor = 0x5F000000;
    private int dashColor = 0x7fffffff;
    private int handleRadius = 90;
    private int edgeRadius = 40;

    private float dashOn = 20f;
    private float dashOff = 10f;
    private float textSize = 20f;
    private String label = "";
    private boolean frameEnabled = true;
    private boolean cropEnabled = true;

    // touch handling states
    private enum TouchState {NONE, MOVE}

    private TouchState dragState = TouchState.NONE;
    private int downX = 0;
    private int downY = 0;
    /**
     * Measured in raw screen pixels against the ACTION_DOWN point, never in photo coordinates.
     */
    private final int touchSlop = 5;

    /**
     * 无图片-设定占位符
     */
    private boolean placeholderMode = true;

    public CropView(Context context) {
        super(context);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // In the layout editor no resources are loaded, so the drawables stay null and the config
        // fields keep their defaults.
        if (isInEditMode()) {
            return;
        }

        Resources resources = context.getResources();

        handles = new Drawable[]{
                resources.getDrawable(ResourceIds.DrawableIds.crop_handle_0),
                resources.getDrawable(ResourceIds.DrawableIds.crop_handle_1),
                resources.getDrawable(ResourceIds.DrawableIds.crop_handle_2),
                resources.getDrawable(ResourceIds.DrawableIds.crop_handle_3),
                resources.getDrawable(ResourceIds.DrawableIds.crop_handle_4),
                resources.getDrawable(ResourceIds.DrawableIds.crop_handle_5)};

        handleSize = (int) resources.getDimension(ResourceIds.DimenIds.crop_handle_size);
        padding = (int) resources.getDimension(ResourceIds.DimenIds.crop_padding);
        handleRadius = (int) resources.getDimension(ResourceIds.DimenIds.crop_handle_radius);
        edgeRadius = (int) resources.getDimension(ResourceIds.DimenIds.crop_edge_radius);

        overlayColor = resources.getColor(ResourceIds.ColorIds.crop_overlay);
        gridColor = resources.getColor(ResourceIds.ColorIds.crop_grid);
        dashColor = resources.getColor(ResourceIds.ColorIds.crop_dash);

        dashOn = resources.getDimension(ResourceIds.DimenIds.crop_dash_on);
        dashOff = resources.getDimension(ResourceIds.DimenIds.crop_dash_off);
        textSize = resources.getDimension(ResourceIds.DimenIds.crop_text_size);
    }


    /**
     * 初始化裁剪界面
     */
    public void initCrop(RectF crop, RectF photo) {
        Log.e("initialize", crop.toShortString() + "............photop" + photo.toShortString());
        // sourceRect is updated before the model check, so the next matrix rebuild always uses the
        // new photo bounds.
        this.sourceRect.set(photo);
        // fire off a rebuild of the crop model

        if (this.cropModel != null) {
            RectF fl1 = this.cropModel.getCropRect();
            RectF fl2 = this.cropModel.getPhotoRect();
            // != compares object identity, not values. Unless the very instances the model returns
            // are passed back and rotation is already 0, the model is reset.
            if (fl1 != crop || fl2 != photo || this.rotation != 0) {
                this.rotation = 0;

                // reset takes the crop first, while the CropModel constructor below takes the
                // photo first.
                this.cropModel.reset(crop, photo);
                // The photo bounds may have changed, so the screen mapping is discarded and
                // rebuilt on the next draw.
                resetMatrices();
            }
        } else {
            this.rotation = 0;
            this.cropModel = new CropModel(photo, crop);
            resetMatrices();
        }
    }

    public void setCropBounds(RectF crop) {
        this.cropModel.setCropRect(crop);
        invalidate();
    }

    public RectF getCropRect() {
        return this.cropModel.getCropRect();
    }

    public RectF getImageRect() {
        return this.cropModel.getPhotoRect();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled crop takes no touches.
        if (!cropEnabled) {
            // Returning false on ACTION_DOWN also means Android delivers no further events of that
            // gesture to this view.
            return false;
        }


        float eventX = event.getX();
        float eventY = event.getY();

        // check display matrices
        if (screenMatrix == null || inverseMatrix == null) {
            // Touches arriving before a successful draw has built the matrices are consumed
            // without effect.
            return true;
        }

        // translate event coordinates into image coordinates
        float[] xy = new float[]{eventX, eventY};

        // The inverse matrix takes screen points into photo coordinates, which is where the
        // model's crop lives.
        inverseMatrix.mapPoints(xy);

        eventX = xy[0];
        eventY = xy[1];

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The unmapped screen position is kept, truncated to int, for the tap-or-drag slop
                // checks.
                downX = (int) event.getX();
                downY = (int) event.getY();
                if (cropListener != null) {
                    // The hit test runs only when a listener is set. Without one, every down
                    // inside or outside the crop starts a drag.
                    if (cropScreenRect.left < event.getX() && event.getX() < cropScreenRect.right && cropScreenRect.top < event.getY() && event.getY() < cropScreenRect.bottom) {
                        cropListener.onDragStart();
                    } else {
                        // touches outside the crop rectangle are not handled
                        return false;
                    }
                }

                if (this.dragState == TouchState.NONE) {

                    // Outside placeholder mode an edge is always selected; in placeholder mode
                    // only a down outside the model's crop selects one. Either way selectEdge is
                    // called with 16.
                    if (!placeholderMode || !cropModel.contains(eventX, eventY)) {
                        this.snapToEdge = this.cropModel.selectEdge(16);
                    }
                    this.dragState = TouchState.MOVE;
                    this.touchX = eventX;
                    this.touchY = eventY;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (this.dragState == TouchState.MOVE) {
                    // The deltas are incremental in photo units, because touchX and touchY advance
                    // on every move.
                    float dx = eventX - this.touchX;
                    float dy = eventY - this.touchY;
                    cropModel.moveCrop(dx, dy);
                    this.touchX = eventX;
                    this.touchY = eventY;
                    if (cropListener != null) {
                        // Changes are reported only once the finger is more than touchSlop from
                        // the down point on either axis.
                        if (Math.abs(event.getY() - downY) > touchSlop || Math.abs(event.getX() - downX) > touchSlop) {
                            cropListener.onCropChanged();
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (cropListener != null) {

                    // A drag clears the edge selection and reports the change and the end. A
                    // finger that stays within slop on both axes reports a tap. With exactly 5 px
                    // on one axis (dx 5, dy 0), 5 > 5 and 5 < 5 are both false, so neither
                    // callback fires.
                    if (Math.abs(event.getY() - downY) > touchSlop || Math.abs(event.getX() - downX) > touchSlop) {
                        this.cropModel.selectEdge(0);
                        this.snapToEdge = false;
                        this.touchX = eventX;
                        this.touchY = eventY;
                        cropListener.onCropChanged();
                        cropListener.onDragEnd();

                    } else if (Math.abs(event.getY() - downY) < touchSlop && Math.abs(event.getX() - downX) < touchSlop) {

                        cropListener.onTap();
                    }
                }
                // The drag ends even with no listener, so the next down can start a new one.
                this.dragState = TouchState.NONE;
                break;
        }

        this.invalidate();

        return true;
    }

    private void resetMatrices() {
        // Nulled rather than recomputed, because the view size is only known in onDraw.
        this.screenMatrix = null;
        this.inverseMatrix = null;
        invalidate();
    }

    public void setSquareAspect() {
        if (rotation >= 0) {
        } else {
        }

        // The model reports failure by returning false; the view only logs it and redraws.
        if (!cropModel.setAspectRatio(1.0f, 1.0f)) {
            Log.w("CropView", "failed to set aspect ratio");
        }

        invalidate();
    }

    /**
     * Rotates the low four edge bits left by rot, wrapping within the nibble, and keeps the higher
     * bits as they are. Example: 0b1000 with rot 1 gives (16 & 0xf) = 0, OR (8 >> 3) = 1, so
     * 0b0001. Callers pass 1 to 3.
     */
    private static int rotateBits(int bits, int rot) {
        rot %= 4; // avoid degenerate cases
        return ((bits & 0xf) << rot) & 0xf | (bits & 0xfffffff0) | ((bits & 0xf) >> (4 - rot));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a real size or position change invalidates the matrices.
        if (changed) {
            layoutChanged = true;
        }
    }


    public void setBitmap(Bitmap bitmap) {
        // The view owns the bitmap: the previous one is recycled, so callers must not reuse it
        // after replacing it.
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Handled before the matrix check below, so a layout change is picked up in this same
        // draw.
        if (layoutChanged) {
            layoutChanged = false;
            resetMatrices();
        }

        // The drawable area is the canvas inset by padding on every side, e.g. a 1080x1080 canvas
        // with padding 32 gives 32..1048.
        viewRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
        viewRect.inset(padding, padding);

        // check crop state
        if (cropModel == null) {
            Log.w("CropView", "crop reset called");
            dragState = TouchState.NONE;
            cropModel = null;
            rotation = 0;
            snapToEdge = false;
            resetMatrices();

            // With no crop ever set, the crop covers the whole source rect.
            cropModel = new CropModel(sourceRect, sourceRect);
        }

        // check display matrix

        if (screenMatrix == null || inverseMatrix == null) {
            // get display matrix
            screenMatrix = new Matrix();
            screenMatrix.reset();
            // If this fails, both matrices stay null and nothing is drawn this frame; the next
            // draw tries again.
            boolean success = CropDrawingUtils.buildScreenMatrix(//
                    screenMatrix, //
                    sourceRect, //
                    viewRect, //
                    rotation);

            if (!success) {
                Log.w("CropView", "failed to get screen matrix");
                screenMatrix = null;
                return;
            }

            // get inverse matrix
            inverseMatrix = new Matrix();
            inverseMatrix.reset();
            success = screenMatrix.invert(inverseMatrix);
            if (!success) {
                Log.w("CropView", "could not invert display matrix");
                inverseMatrix = null;
                return;
            }
            // reverse-transform the interaction constraints by the inverse of
            // the screen matrix
            cropModel.setHandleTolerance(inverseMatrix.mapRadius(handleRadius));
            cropModel.setEdgeTolerance(inverseMatrix.mapRadius(edgeRadius));

        }

        // display crop bitmap and boundaries
        canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

        // draw crop rectangle, in screen coords
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // The crop is filled in photo coordinates and mapped in place. mapRect returns false when
        // the result is not an axis-aligned rectangle, and then drawing stops.
        cropModel.fillCropRect(cropScreenRect);
        boolean success = screenMatrix.mapRect(cropScreenRect);
        if (!success) {
            return;
        }

        // dim the area outside the crop image
        overlayPaint.setColor(overlayColor);
        overlayPaint.setStyle(Paint.Style.FILL);

        // This runs before overlayPaint's colour is reused for the grid below; each draw sets it
        // back to overlayColor first.
        CropDrawingUtils.dimOutside(//
                canvas, //
                overlayPaint, //
                cropScreenRect, //
                canvasRect);


        if (frameEnabled) {
            CropDrawingUtils.drawFrame(canvas, cropScreenRect);
        }

        // set up the text paint
        if (placeholderMode) {
            textPaint.setAntiAlias(true);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(textSize);
            textPaint.setShadowLayer(5, 1, 1, Color.BLACK);
            // The text is centred horizontally with measureText. y is the baseline, so the text
            // sits just above the crop's centre line.
            canvas.drawText(label, cropScreenRect.centerX() - textPaint.measureText(label) / 2,
                    cropScreenRect.centerY(), textPaint);
        } else {

            if (bitmap != null && !bitmap.isRecycled()) {
                // The bitmap is centred at its own size, not scaled: a 200x100 bitmap in a 400x400
                // crop at 0,0 lands at 100,150.
                float left = cropScreenRect.left + (cropScreenRect.width() - bitmap.getWidth()) / 2.0f;
                float top = cropScreenRect.top + (cropScreenRect.height() - bitmap.getHeight()) / 2.0f;

                canvas.drawBitmap(bitmap, left, top, null);
            }

        }


        if (!useDashedBorder) {
            CropDrawingUtils.drawGrid(//
                    canvas, //
                    cropScreenRect);

        } else {

            Paint dashPaint = new Paint();
            dashPaint.setColor(dashColor);
            dashPaint.setStrokeWidth(3f);
            dashPaint.setStyle(Paint.Style.STROKE);
            // The interval array is on dashOn, then off dashOn + dashOff, e.g. 20 and 30.
            dashPaint.setPathEffect(new DashPathEffect(new float[]{dashOn, dashOn + dashOff}, 0));


            overlayPaint.setColor(gridColor);

            CropDrawingUtils.drawDashedBorder(canvas, cropScreenRect, dashOffsetX, dashOffsetY, dashPaint, overlayPaint);
        }

        boolean aspectLocked = cropModel.isAspectLocked();
        // The model's edge bits follow the photo's orientation, so they are turned by quarter
        // steps to match the rotated display.
        int edges = cropModel.getSelectedEdges();
        // rotate the selected edge bits along with the display rotation
        switch (RotationUtils.normalize(rotation)) {
            case 90:
                edges = rotateBits(edges, 1);
                break;
            case 180:
                edges = rotateBits(edges, 2);
                break;
            case 270:
                edges = rotateBits(edges, 3);
                break;
            default:
                break;
        }
        CropDrawingUtils.drawHandles(//
                canvas, //
                handles, //
                handleSize, //
                cropScreenRect, //
                aspectLocked, //
                edges);
    }

    /**
     * Keeps the crop at width:height, centred on where it is.
     */
    public void setAspectRatio(int width, int height) {
        if (!cropModel.setAspectRatio(width, height)) {
            Log.w("CropView", "failed to set aspect ratio");
        }
        invalidate();
    }

    /**
     * Free crop: any shape (a crop made later by initCrop is free from the start).
     */
    public void enableFreeCrop() {
        // Null-guarded, unlike disableFreeCrop, so it can be called before any crop exists.
        if (cropModel != null) {
            cropModel.clearAspectRatio();
        }
        invalidate();
    }

    /**
     * Locks the crop to the shape it has now (as large as the picture allows), until another
     * ratio is set.
     */
    public void disableFreeCrop() {
        RectF crop = cropModel.getCropRect();
        // A zero-width or zero-height crop is skipped so no ratio with a zero term is set.
        if (crop.width() > 0 && crop.height() > 0) {
            cropModel.setAspectRatio(crop.width(), crop.height());
        }
        invalidate();
    }

    /**
     * A disabled crop cannot be moved or resized.
     */
    public void setCropEnabled(boolean enabled) {
        // Only touches are gated; the crop is still drawn.
        cropEnabled = enabled;
    }

    public void setFrameEnabled(boolean SHOW_FRAME) {
        this.frameEnabled = SHOW_FRAME;
    }

    public void setCropListener(CropListener cropListener) {
        this.cropListener = cropListener;
    }

    /**
     * The text shown in the crop until the placeholder is hidden.
     */
    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    /**
     * Free crop: the crop takes any shape inside media of this size.
     */
    public void setMediaSize(int width, int height) {
        RectF media = new RectF(0, 0, width, height);
        // RectF.equals compares values here. The model is reinitialised only when none exists or
        // the size differs, keeping the current crop if there is one. The first call with
        // 1920x1080 makes crop and photo both 0,0,1920,1080.
        if (cropModel == null || !media.equals(sourceRect)) {
            initCrop(cropModel != null ? getCropRect() : media, media);
        }
        cropModel.clearAspectRatio();
        invalidate();
    }

    public void hidePlaceholder() {
        // No invalidate here, so the bitmap replaces the label at the next draw. From now on,
        // downs inside the crop also select an edge.
        placeholderMode = false;
    }

    /**
     * Notifies listeners of cropRect change events.
     */
    public interface CropListener {
        /**
         * Called only for downs strictly inside the last drawn crop rectangle.
         */
        void onDragStart();

        /**
         * Fired on each move past slop, and once more on release after a drag.
         */
        void onCropChanged();

        /**
         * Fired on release when the finger stayed under touchSlop on both axes.
         */
        void onTap();

        /**
         * 拖动结束
         */
        void onDragEnd();
    }


}
