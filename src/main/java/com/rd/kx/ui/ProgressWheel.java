/*
 * Draws a circular progress indicator: a full rim ring, a bar arc, a filled inner circle and one
 * or more centred lines of text. Styling comes from XML attributes in the constructor. Geometry
 * and paints are computed in onAttachedToWindow from the layout params and padding, so drawing
 * depends on that having run. A Handler drives the spin: it redraws, advances spinAngle and
 * re-posts itself while spinning is true. onFinishInflate or onAttachedToWindow start that loop
 * when spinOnStart is set, and onDetachedFromWindow stops it and clears pending messages.
 */
package com.rd.kx.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.rd.kx.R;

public class ProgressWheel extends View {

    private int outerRadius = 100;
    private int innerRadius = 80;
    private int barExtent = 60; // 进度条的长度
    private int barWidth = 20;
    private int rimWidth = 20;
    private int textSize = 20;
    private int paddingTop = 5;
    private int paddingBottom = 5;
    private int paddingLeft = 5;
    private int paddingRight = 5;

    private int barColor = 0xAA000000;
    private int circleColor = 0x00000000;
    private int rimColor = 0xAADDDDDD;
    private int textColor = 0xFF000000;

    // Paints
    private Paint barPaint = new Paint();
    private Paint circlePaint = new Paint();
    private Paint rimPaint = new Paint();
    private Paint textPaint = new Paint();

    /**
     * Full height of one text line (font bottom minus top), used to centre a single line
     * vertically.
     */
    float textHeight;
    private RectF contourBounds = new RectF();
    private RectF circleBounds = new RectF();

    /**
     * Degrees added to spinAngle per frame; frameDelay is the pause in milliseconds between
     * frames, where 0 means re-post at once.
     */
    private int spinStep = 2;
    private int frameDelay = 0;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view. Each message redraws, and while spinning it advances the angle and
     * schedules the next message. The loop ends once spinning is false or its messages are
     * removed.
     */
    private Handler spinHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            invalidate();

            if (spinning) {
                spinAngle += spinStep;

                // With a step of 2 the angle goes 358, 360, then 362, which resets to 0, so 360 is
                // shown once before wrapping.
                if (spinAngle > 360) {
                    spinAngle = 0;
                }

                spinHandler.sendEmptyMessageDelayed(0, frameDelay);
            }
        }
    };

    int spinAngle = 0;
    boolean spinning = false;
    private String text = "";
    private String[] textLines = new String[0];
    boolean spinOnStart = false;

    /**
     * Attributes are read by styleable index, each falling back to the current field value as
     * default; getDimension yields pixel values, truncated here to int.
     */
    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);

        barWidth = (int) a.getDimension(10, barWidth);
        rimWidth = (int) a.getDimension(5, rimWidth);
        spinStep = (int) a.getDimension(6, spinStep);
        frameDelay = a.getInteger(7, frameDelay);
        if (frameDelay < 0)
            frameDelay = 0;
        barColor = a.getColor(3, barColor);
        barExtent = (int) a.getDimension(11, barExtent);
        textSize = (int) a.getDimension(2, textSize);
        textColor = a.getColor(1, textColor);
        String text = a.getString(0);
        // Null or empty text leaves textLines empty, so onDraw draws no text.
        if (!TextUtils.isEmpty(text)) {
            this.text = text;
            textLines = text.split("\n");
        }
        rimColor = a.getColor(4, rimColor);
        circleColor = a.getColor(8, circleColor);
        spinOnStart = a.getBoolean(12, spinOnStart);

        a.recycle();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The real padding is captured here and returned by the overridden padding getters below.
        paddingTop = super.getPaddingTop();
        paddingBottom = super.getPaddingBottom();
        paddingLeft = super.getPaddingLeft();
        paddingRight = super.getPaddingRight();

        // Bounds come from the layout params, so width and height there must be explicit pixel
        // sizes. Example: 200x200, padding 5 and barWidth 20 give contourBounds 5..195,
        // circleBounds 25..175, outerRadius (200-5-20)/2 = 87 and innerRadius 87-20+1 = 68.
        contourBounds = new RectF(paddingLeft, paddingTop, getLayoutParams().width - paddingRight, getLayoutParams().height - paddingBottom);
        circleBounds = new RectF(paddingLeft + barWidth, paddingTop + barWidth,
                getLayoutParams().width - paddingRight - barWidth, getLayoutParams().height - paddingBottom - barWidth);
        //circle is square,so only need x
        outerRadius = (getLayoutParams().width - paddingRight - barWidth) / 2;
        innerRadius = outerRadius - barWidth + 1;

        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        textHeight = fontMetrics.bottom - fontMetrics.top;

        // A wheel that spins on start resumes spinning when it is attached again after a detach.
        if (spinOnStart && !spinning) {
            // The !spinning check keeps a second message chain from starting after onFinishInflate
            // already started one, which would double the rotation speed.
            spinning = true;
            spinHandler.sendEmptyMessage(0);
        }

        this.invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing queued messages ends the handler loop; resetting the angle leaves the stopped
        // wedge empty.
        spinning = false;
        spinAngle = 0;
        spinHandler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawArc(circleBounds, 360, 360, false, rimPaint);

        //get arc,start point,from +x angle
        if (spinning) {
            // Canvas angles run clockwise from +x, so -90 starts at the top; the bar is a fixed
            // barExtent-degree arc rotated by spinAngle.
            canvas.drawArc(circleBounds, spinAngle - 90, barExtent, false, barPaint);
        } else {
            // When stopped, spinAngle is the sweep of a wedge drawn from the top, with lines to
            // the centre.
            canvas.drawArc(circleBounds, -90, spinAngle, true, barPaint);
        }

        // Centre is half the circleBounds size plus rimWidth plus padding. With the example above
        // this is 150/2 + 20 + 5 = 100, the middle of 25..175 when rimWidth equals barWidth.
        canvas.drawCircle(circleBounds.width() / 2 + rimWidth + paddingLeft, circleBounds.height() / 2 + rimWidth + paddingTop, innerRadius, circlePaint);

        //draw text
        int i = 0;
        float textWidth;
        for (String line : textLines) {
            textWidth = textPaint.measureText(line) / 2;
            float textYPosition = 0;
            if (textLines.length > 1) {
                // Lines are textSize apart and shifted up by half the block: 3 lines, textSize 20
                // and height 200 give baselines 80, 100 and 120.
                textYPosition = getHeight() / 2 + textSize * i - (textLines.length - 1) * (textSize / 2);
            } else {
                // Places the baseline so that a text box of height textHeight sits in the vertical
                // middle of the view.
                textYPosition = getHeight() - (getHeight() - textHeight) / 2 - textPaint.getFontMetrics().bottom;//内容垂直居中
            }
            // Subtracting half the measured width centres each line horizontally.
            canvas.drawText(line, getWidth() / 2 - textWidth, textYPosition, textPaint);
            i++;
        }

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Starts the loop after inflation; onAttachedToWindow then skips starting another because
        // spinning is already true.
        if (spinOnStart) {
            spinning = true;
            spinHandler.sendEmptyMessage(0);
        }
    }

    /**
     * These getters return the values cached at the last attach, or 5 before any attach.
     */
    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

}
