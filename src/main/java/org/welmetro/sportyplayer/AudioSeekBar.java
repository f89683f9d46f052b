/*
 * Draws a horizontal time bar for audio with a progress fill, time labels at each end and optional
 * start and end markers that grey out the trimmed parts, and lets a tap move the nearer marker.
 * All positions share one unit, which formatValues reads as milliseconds. Each setter stores its
 * value and calls recalculate, which rebuilds the cached label strings and the total and progress
 * rectangles from the current size and padding. onDraw only paints those cached objects, and
 * measureHeight supplies the text ascent it places labels by. Marker moves made by touch are
 * reported through OnMarkerChangeListener.
 */
package org.welmetro.sportyplayer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class AudioSeekBar extends View {
    /**
     * Start, end and progress use the same unit as mTotal; the setters keep start at or above zero
     * and end at or below the total at the time of the call.
     */
    private int mStartPos;
    private int mEndPos;
    private int mTotal;
    private int mProgress;
    private Paint mTextPaint;
    private Paint mTotalPaint;
    private Paint mProgressPaint;
    private Paint mGreyedPaint;

    private int mTextHeight;     /* the font height */
    private float mTextAscent;     /* the font ascent */

    private String txtLeft;      /* formated string of start or progress value */
    private String txtRight;     /* formated string of end or total value */
    private float txtTotalW;     /* width of total value */
    private float txtPaddingW;   /* text box padding. used on both sides */

    /**
     * The bar area between the two label columns and the fill drawn inside it, both replaced on
     * every recalculate.
     */
    private Rect total;
    private Rect progress;
    private OnMarkerChangeListener markerChangeListener;

    public AudioSeekBar(Context context) {
        super(context);

        initAudioSeekBar(context);
    }

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAudioSeekBar(context);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioSeekBar);

        // Total is set first because setEnd clamps to mTotal, which would otherwise still be zero
        // and pull the end to zero.
        setTotal(a.getInt(R.styleable.AudioSeekBar_total, 100));
        setProgress(a.getInt(R.styleable.AudioSeekBar_progress, 0));
        setStart(a.getInt(R.styleable.AudioSeekBar_start, 0));
        setEnd(a.getInt(R.styleable.AudioSeekBar_end, 100));
        setTextColor(a.getColor(R.styleable.AudioSeekBar_textColor, mTextPaint.getColor()));
        setTotalColor(a.getColor(R.styleable.AudioSeekBar_totalColor, mTotalPaint.getColor()));
        setProgressColor(a.getColor(R.styleable.AudioSeekBar_progressColor, mProgressPaint.getColor()));

        // A zero default means only a positive attribute overrides the size taken from the default
        // TextView.
        int textSize = a.getDimensionPixelOffset(R.styleable.AudioSeekBar_textSize, 0);
        if (textSize > 0) {
            this.setTextSize(textSize);
        }

        a.recycle();
    }

    private void initAudioSeekBar(Context context) {
        // A throwaway TextView supplies the theme's default text size and color.
        TextView tv = new TextView(context);
        int grey = tv.getTextColors().getDefaultColor();

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(tv.getTextSize());
        mTextPaint.setColor(grey);

        mTotalPaint = new Paint();
        mTotalPaint.setStyle(Paint.Style.STROKE);
        mTotalPaint.setColor(0xFFCCCCFF);

        mProgressPaint = new Paint();
        mProgressPaint.setStyle(Paint.Style.FILL);
        mProgressPaint.setColor(0xFFCCFFCC);

        mGreyedPaint = new Paint();
        mGreyedPaint.setStyle(Paint.Style.FILL);
        mGreyedPaint.setColor(0x99CCCCFF);

        setPadding(3, 3, 3, 3);

        // Runs at construction so the rectangles and labels exist before any draw or touch, but
        // getWidth is zero here, so the bar is only usable after onSizeChanged recalculates.
        recalculate();
    }

    /**
     * Sets the total
     *
     * @param val
     */
    public void setTotal(int val) {
        this.mTotal = val;
        // Markers are pulled inside the new range, for example total 5000 with start 6000 and end
        // 8000 gives start 0 and end 5000.
        if (val <= mStartPos) setStart(0);
        if (val < mEndPos) setEnd(val);
        // Layout is requested because the wrap-content width in measureWidth depends on mTotal.
        this.requestLayout();
        recalculate();
        invalidate();
    }

    /**
     * Sets the progress
     *
     * @param val
     */
    public void setProgress(int val) {
        this.mProgress = val;
        recalculate();
        invalidate();
    }

    /**
     * Sets the start marker position, clamped to zero.
     *
     * @param val
     */
    public void setStart(int val) {
        this.mStartPos = val < 0 ? 0 : val;
        recalculate();
        invalidate();
    }

    /**
     * Sets the end marker position, clamped to the total.
     *
     * @param val
     */
    public void setEnd(int val) {
        this.mEndPos = val > mTotal ? mTotal : val;
        recalculate();
        invalidate();
    }

    /**
     * Sets the text size
     *
     * @param size
     */
    public void setTextSize(int size) {
        this.mTextPaint.setTextSize(size);
        this.requestLayout();
        recalculate();
        invalidate();
    }

    /**
     * Sets the text color
     *
     * @param color
     */
    public void setTextColor(int color) {
        this.mTextPaint.setColor(color);
        invalidate();
    }

    /**
     * Sets the total bar color; the greyed-out areas use it semi-transparent.
     *
     * @param color
     */
    public void setTotalColor(int color) {
        this.mTotalPaint.setColor(color);
        // Keeps the RGB of the color and forces alpha to 0x99, so 0xFF336699 becomes 0x99336699.
        this.mGreyedPaint.setColor(0x99000000 | (0xFFFFFF & color));
        invalidate();
    }

    /**
     * Sets the progress bar color
     *
     * @param color
     */
    public void setProgressColor(int color) {
        this.mProgressPaint.setColor(color);
        invalidate();
    }

    public int getStartPos() {
        return mStartPos;
    }

    public int getEndPos() {
        return mEndPos;
    }

    /**
     * Only one listener is held; a later call replaces it and null stops notifications.
     */
    public void setMarkerChangeListener(OnMarkerChangeListener markerChangeListener) {
        this.markerChangeListener = markerChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bar geometry depends on getWidth and getHeight, so a size change must rebuild it.
        recalculate();
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // Without an exact size the view asks for one pixel per unit of mTotal plus padding,
            // capped by an AT_MOST limit.
            result = mTotal + getPaddingLeft() + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // onDraw places the labels by the ascent, so it is taken whatever the spec.
        mTextAscent = this.mTextPaint.ascent();
        // Ascent is negative, so the line height is its magnitude plus the descent.
        mTextHeight = (int) (-mTextAscent + mTextPaint.descent());
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = mTextHeight + getPaddingTop() + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue;

        // Only the down event moves a marker; moves and releases go to the base class.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int x0 = (int) event.getX();
            int val0 = pixelsToProgressValue(x0);

            // The nearer marker moves and a tie goes to the end marker, for example start 1000 and
            // end 9000 with a tap at 5000 sets the end to 5000.
            if (Math.abs(val0 - mStartPos) < Math.abs(val0 - mEndPos)) {
                setStart(val0);
                if (markerChangeListener != null) {
                    markerChangeListener.onMarkerChanged(OnMarkerChangeListener.Marker.Start, mStartPos);
                }
            }
            else {
                setEnd(val0);
                if (markerChangeListener != null) {
                    markerChangeListener.onMarkerChanged(OnMarkerChangeListener.Marker.End, mEndPos);
                }
            }

            retValue = true;
        }
        else {
            retValue = super.onTouchEvent(event);
        }

        return retValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the totals
        canvas.drawRect(total, mTotalPaint);

        /// draw the progress bar
        canvas.drawRect(progress, mProgressPaint);

        // draw the strings
        canvas.drawText(txtLeft, getPaddingLeft(), getPaddingTop() - mTextAscent, mTextPaint);
        // The right label starts where the widest total string would start, so it sits in the
        // column reserved by recalculate.
        canvas.drawText(txtRight, getWidth() - getPaddingRight() - txtTotalW, getPaddingTop() - mTextAscent, mTextPaint);

        // mark start
        if (mStartPos > 0) {
            int x0 = progressToPixels(mStartPos);
            Rect r = new Rect(total.left, total.top, x0, total.bottom);
            canvas.drawRect(r, mGreyedPaint);
            // The bracket is nudged 3 pixels left and 1 pixel up from the marker position.
            canvas.drawText("[", x0 - 3, getPaddingTop() - mTextAscent - 1, mTextPaint);
        }
        // mark end
        if (mEndPos < mTotal) {
            int x0 = progressToPixels(mEndPos);
            Rect r = new Rect(x0, total.top, total.right, total.bottom);
            canvas.drawRect(r, mGreyedPaint);
            canvas.drawText("]", x0 - 3, getPaddingTop() - mTextAscent - 1, mTextPaint);
        }
    }

    private void recalculate() {
        String txtTotalStr = formatValues(mTotal);

        this.txtTotalW = mTextPaint.measureText(txtTotalStr);
        this.txtPaddingW = mTextPaint.measureText(" ");
        // The left label shows the start marker when one is set, else the progress; the right
        // label shows the end marker when it is before the total.
        this.txtLeft = mStartPos > 0 ? formatValues(mStartPos) : formatValues(mProgress);
        this.txtRight = mEndPos < mTotal ? formatValues(mEndPos) : txtTotalStr;

        // The bar is inset on each side by the width of the total string plus one space, leaving
        // room for the labels.
        int barX0 = getPaddingLeft() + (int) (this.txtTotalW + this.txtPaddingW);
        int barX1 = getWidth() - getPaddingRight() - (int) (this.txtTotalW + this.txtPaddingW);
        total = new Rect(barX0, getPaddingTop(), barX1, getHeight() - getPaddingBottom());

        int progressLeft = mStartPos > 0 ? progressToPixels(mStartPos) : total.left;
        // The fill runs from the start marker, or the bar's left edge when there is none, to the
        // progress position; the float division means a zero total does not throw, and with zero
        // progress the result is NaN, which casts to 0.
        progress = new Rect(progressLeft, total.top, total.left + (int) ((float) total.width() / mTotal * mProgress), total.bottom);
    }

    private int pixelsToProgressValue(int pix) {
        // Maps a touch x to a value, clamping outside the bar, for example left 50, width 200,
        // total 10000 and x 150 give 10000 / 200 * 100 = 5000.
        return pix < total.left ? 0 : (pix > total.right ? mTotal : (int) ((float) mTotal / total.width() * (pix - total.left)));
    }

    private int progressToPixels(int val) {
        // Inverse of pixelsToProgressValue, so 5000 on that same bar maps back to 50 + 200 / 10000
        // * 5000 = 150.
        return total.left + (int) ((float) total.width() / mTotal * val);
    }

    protected String formatValues(int val) {
        // Splits milliseconds into h:m:ss, for example 3723000 gives 1 hour, 2 minutes and 3
        // seconds, shown as "1:2:03", while under an hour it shows only m:ss such as "2:03".
        int hours = val / 1000 / 60 / 60;
        int mins = val / 1000 / 60 - hours * 60;
        int sec = val / 1000 - hours * 60 * 60 - mins * 60;
        return hours > 0 ? String.format("%d:%d:%02d", hours, mins, sec) : String.format("%d:%02d", mins, sec);
    }

    /**
     * Called from onTouchEvent after the marker is set, with the position as stored after
     * clamping.
     */
    public interface OnMarkerChangeListener {
        void onMarkerChanged(Marker which, int newPos);

        enum Marker {Start, End, Progress}
    }
}
