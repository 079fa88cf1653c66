/*
 * Draws a horizontal fuel gauge and lets the user drag it to set two percentages (0 to 100):
 * progress, which places the thumb, and pendingValue, which fills the reserve layers of the level
 * drawable. layoutRects computes the touch strip, icon bounds, track and level bounds from the
 * view size, and onDraw needs it to have run first because it reads trackRect. Touches go through
 * updateFromTouch, which converts the x position into a percentage and updates both values. The
 * listener is then notified with the new pair. The warning and fuel-up thresholds set where the
 * track begins and which colour layer shows the pending value. progress, pendingValue and inRange
 * survive recreation through FuelupBarState.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorrinor.R;

public class FuelupBar extends View {
    /**
     * Saved state written by onSaveInstanceState and read back by onRestoreInstanceState. The
     * parcel order is a three-slot boolean array, then progress, then pending, and the reading
     * constructor must follow the same order. Only the first boolean slot carries data.
     */
    public static final class FuelupBarState extends BaseSavedState {

        public static final Parcelable.Creator<FuelupBarState> CREATOR = new Creator() {
            public final Object createFromParcel(final Parcel parcel) {
                return new FuelupBarState(parcel);
            }

            public final Object[] newArray(final int size) {
                return new FuelupBarState[size];
            }
        };
        /**
         * Last thumb position as a percentage of the drawing width.
         */
        public int savedProgress;
        public int savedPending;
        /**
         * True when the pending value is at or below the fuel-up threshold, which is when the
         * fuel-up icon shows its checked state.
         */
        public boolean savedInRange = false;

        public FuelupBarState(final Parcelable superState) {
            super(superState);
        }

        public FuelupBarState(final Parcel parcel) {
            super(parcel);
            final boolean[] flags = new boolean[3];
            parcel.readBooleanArray(flags);
            this.savedInRange = flags[0];
            this.savedProgress = parcel.readInt();
            this.savedPending = parcel.readInt();
        }

        public final void writeToParcel(final Parcel parcel, final int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeBooleanArray(new boolean[]{savedInRange, false, false});
            parcel.writeInt(this.savedProgress);
            parcel.writeInt(this.savedPending);
        }
    }

    public interface OnFuelupBarChangeListener {
        /**
         * Notification for intercepting touch event
         *
         * @param event MotionEvent
         */
        void onTouchEvent(MotionEvent event);

        /**
         * Notification that the progress level has changed.
         *
         * @param pendingValue Percentage of pending value.
         * @param progress     Percentage of progress value.
         */
        void onValueChanged(int pendingValue, int progress);
    }

    public final Paint paint = new Paint();
    public int thumbWidth = 0;
    /**
     * Percentage of the drawing width where the track starts; pending values at or below it use
     * the danger layer.
     */
    public int warningThreshold = 20;
    /**
     * Percentage at or below which the pending value counts as in range. The default 28 matches
     * updateThresholds(10, 20): 20 + 80 * 10 / 100.
     */
    public int fuelUpThreshold = 28;
    public int progress = 0;
    public int pendingValue = 0;
    public boolean inRange = false;
    /**
     * When set, a drag moves progress but keeps pendingValue at the value chosen on touch-down;
     * see updateFromTouch.
     */
    public boolean adjMode = false;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; while set, onDraw shows the
     * percentage label next to the thumb.
     */
    public boolean dragging = false;
    public boolean hideLabels = false;
    public Rect trackRect;
    public Rect touchRect;
    public OnFuelupBarChangeListener listener;
    public final Drawable levelDrawable;
    public final Drawable fuelUpIcon;
    /**
     * Thumb x position in pixels, updated by setThumbValue and read by getFuelUpOffset and the
     * drag label.
     */
    public int thumbCenter = 0;
    /**
     * Horizontal margin on each side of the drawing width, also the width of the touch strip and
     * the icon.
     */
    public final int padding;
    public final Drawable thumbDrawable;
    /**
     * State set applied to the fuel-up icon to show that the pending value is in range.
     */
    public final int[] checkedState = new int[]{android.R.attr.state_checked};
    public final Resources resources;

    public FuelupBar(final Context context) {
        this(context, null);
    }

    public FuelupBar(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, R.style.FuelupBarStyle);
    }

    public FuelupBar(final Context context, final AttributeSet attributeSet, final int style) {
        super(context, attributeSet, style);
        resources = context.getResources();
        final float density = resources.getDisplayMetrics().density;
        // The style is the default style resource, so its drawables apply when the layout sets
        // none.
        final TypedArray typedArray = context.obtainStyledAttributes(
                attributeSet,
                R.styleable.FuelupBar,
                0,
                style);
        fuelUpIcon = typedArray.getDrawable(R.styleable.FuelupBar_fuelupIcon);
        thumbDrawable = typedArray.getDrawable(R.styleable.FuelupBar_fuelupThumb);
        levelDrawable = typedArray.getDrawable(R.styleable.FuelupBar_fuelupLevel);
        // Default of 30dp in pixels, used both for the side padding and for the thumb width when
        // the attributes give none.
        final int padding = (int) (30F * density);
        this.padding = typedArray.getDimensionPixelSize(R.styleable.FuelupBar_fuelupPadding, padding);
        typedArray.getDimensionPixelSize(R.styleable.FuelupBar_fuelupIconPadding, padding);
        thumbWidth = typedArray.getDimensionPixelSize(R.styleable.FuelupBar_fuelupThumbWidth, padding);
        typedArray.recycle();
    }

    /**
     * Derives all geometry from the current view size, so it must run again whenever the size or
     * warningThreshold changes. For example, width 1000, padding 30 and warningThreshold 20 give
     * middle = 20 * 940 / 100 = 188, so the track spans x 218 to 970 in the top part of the view.
     * The level drawable sits below it, from half to seven tenths of the height.
     */
    public final void layoutRects() {
        final int width = getWidth();
        final int height = getHeight();
        //First Compute Touch Rect
        touchRect = new Rect();
        touchRect.left = 0;
        touchRect.right = padding;
        touchRect.top = 0;
        touchRect.bottom = height / 2;
        //Next the fuel up icon rect
        int iL = (0 + padding - padding) / 2;
        int iT = (0 + height / 2 - padding) / 2;
        int iR = (0 + padding + padding) / 2;
        int iB = (0 + height / 2 + padding) / 2;
        this.fuelUpIcon.setBounds(iL, iT, iR, iB);
        //Next compute the Track Rect
        final int middle = this.warningThreshold * (width - (this.padding * 2)) / 100;
        trackRect = new Rect();
        trackRect.left = middle + this.padding;
        trackRect.top = height / 10;
        trackRect.right = width - this.padding;
        trackRect.bottom = 4 * height / 10;
        //Level Drawable
        this.levelDrawable.setBounds(padding, height / 2, width - padding, 7 * height / 10);
        //Recompute internal Paint
        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setTypeface(Typeface.DEFAULT_BOLD);
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setAdjMode(boolean adjMode) {
        this.adjMode = adjMode;
        postInvalidate();
    }

    public void setFuelupBarChangeListener(final OnFuelupBarChangeListener listener) {
        this.listener = listener;
    }

    public final void setValues(final int pending, final int progress) {
        this.pendingValue = pending;
        this.progress = progress;
        // inRange is only set here, never cleared, so a value above the threshold leaves the
        // previous icon state unchanged.
        if (pendingValue <= fuelUpThreshold) {
            fuelUpIcon.setState(checkedState);
            inRange = true;
        }
        setThumbValue(this.progress);
        postInvalidate();
    }

    /**
     * fuelUpThreshold is taken as a percentage of the part of the bar above the warning threshold.
     * For example, warning 20 and fuel-up 10 give 20 + 80 * 10 / 100 = 28. When labels are hidden,
     * both thresholds drop to 0.
     */
    public final void updateThresholds(final int fuelUpThreshold, final int warningThreshold) {
        if (hideLabels) {
            this.fuelUpThreshold = 0;
            this.warningThreshold = 0;
        } else {
            this.fuelUpThreshold = warningThreshold + ((100 - warningThreshold) * fuelUpThreshold / 100);
            this.warningThreshold = warningThreshold;
        }
        layoutRects();
        postInvalidate();
    }

    /**
     * Maps a 0 to 100 percentage onto the Drawable level range 0 to 10000, so 45 becomes 4500. If
     * the drawable is not a LayerDrawable, or has no layer with that id, the whole drawable gets
     * the level.
     */
    public final void setLayerLevel(final int id, final int normalized) {
        final int mScalingFactor = normalized * 10000;
        final int mMaxAsInt = 100;
        final int level = mScalingFactor / mMaxAsInt;
        final Drawable drawable = this.levelDrawable;
        if (drawable != null) {
            Drawable target = null;
            if (drawable instanceof LayerDrawable) {
                target = ((LayerDrawable) drawable).findDrawableByLayerId(id);
            }
            if (target == null) {
                target = drawable;
            }
            target.setLevel(level);
        }
    }

    /**
     * Copies the view's drawable state, including the pressed state set in onTouchEvent, onto the
     * thumb so it can show a pressed look.
     */
    public final void drawableStateChanged() {
        super.drawableStateChanged();
        final int[] drawableState = getDrawableState();
        thumbDrawable.setState(drawableState);
    }

    /**
     * Turns the touch x into a percentage of the drawing width, clamped to 0 left of the padding
     * and 100 past the right padding. With width 1000 and padding 30, x = 500 gives 100 * 470 /
     * 940 = 50. In normal mode the gap between progress and pending is kept: with progress 60 and
     * pending 20 the gap is 40, so touching 50 gives progress 50 and pending 10, while touching 30
     * gives progress 40 and pending 0. In adjMode progress never falls below pendingValue.
     */
    public final void updateFromTouch(final MotionEvent eventMotioner, final boolean isMove) {
        final int width = this.getWidth();
        final int drawingWidth = width - (this.padding * 2);
        final int progress = (int) eventMotioner.getX();
        int progressPercent = 100;
        if (progress < this.padding) {
            progressPercent = 0;
        } else if (progress <= this.getWidth() - this.padding) {
            progressPercent = 100 * (progress - this.padding) / drawingWidth;
        }
        final int diff = this.progress - pendingValue;
        if (!adjMode) {
            if (diff < progressPercent) {
                this.progress = progressPercent;
                this.pendingValue = progressPercent - diff;
            } else {
                this.progress = diff;
                this.pendingValue = 0;
            }
        } else {
            // Only the initial touch-down sets the pending value in adjMode, so a later drag
            // cannot move it.
            if (!isMove) {
                this.pendingValue = progressPercent;
            }
            if (progressPercent > pendingValue) {
                this.progress = progressPercent;
            } else {
                this.progress = this.pendingValue;
            }
        }
        // Recomputes inRange after every touch update, so unlike setValues it can also leave the
        // range.
        if (pendingValue > fuelUpThreshold) {
            inRange = false;
            fuelUpIcon.setState(null);
        } else {
            fuelUpIcon.setState(checkedState);
            inRange = true;
        }
    }

    public int getFuelUpOffset() {
        return this.thumbCenter;
    }

    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.postInvalidate();
    }

    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        canvas.save();
        //Full Reference Rect
        final int expand = (trackRect.bottom - trackRect.top) / 8;
        // Draw the background.
        paint.setColor(0xFF008CCC);
        final Rect r = new Rect();
        r.left = trackRect.left + 5;
        r.right = trackRect.right - 5;
        r.top = trackRect.top + expand;
        r.bottom = trackRect.bottom - expand;
        canvas.drawRect(r, paint);
        // Draw the sub-ranges.
        // Alert region
        paint.setColor(0xFFE68A00);
        final Rect r2 = new Rect();
        r2.left = trackRect.left + 5;
        // The alert band runs from the track start to the fuel-up threshold, measured on the full
        // drawing width, so it lines up with thumb positions.
        r2.right = (width - (this.padding * 2)) * fuelUpThreshold / 100 + this.padding;
        r2.top = trackRect.top + expand;
        r2.bottom = trackRect.bottom - expand;
        canvas.drawRect(r2, paint);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(6F);
        // Black ticks at the start, middle and end of the track, with thinner ticks at the quarter
        // points below.
        canvas.drawLine(trackRect.left, trackRect.top, trackRect.left, trackRect.bottom, paint);
        canvas.drawLine(trackRect.left + (trackRect.right - trackRect.left) / 2, trackRect.top, trackRect.left + (trackRect.right - trackRect.left) / 2, trackRect.bottom, paint);
        canvas.drawLine(trackRect.right, trackRect.top, trackRect.right, trackRect.bottom, paint);
        paint.setStrokeWidth(4F);
        canvas.drawLine((trackRect.left + (trackRect.right - trackRect.left) / 4), r2.top, (trackRect.left + (trackRect.right - trackRect.left) / 4), r2.bottom, paint);
        canvas.drawLine((trackRect.left + 3 * (trackRect.right - trackRect.left) / 4), r2.top, (trackRect.left + 3 * (trackRect.right - trackRect.left) / 4), r2.bottom, paint);
        //Draw Fuel-up icon
        if (!hideLabels) {
            fuelUpIcon.draw(canvas);
        }
        //Position thumb icon
        setThumbValue(progress);
        // Exactly one of the normal, warning or danger layers is chosen from where the pending
        // value falls against the two thresholds. In the warning and danger branches the other two
        // layers are set to 0.
        if (pendingValue > fuelUpThreshold) {
            setLayerLevel(R.id.restProgressNormal, pendingValue);
        } else {
            if (pendingValue > warningThreshold) {
                setLayerLevel(R.id.restProgressWarning, pendingValue);
                setLayerLevel(R.id.restProgressNormal, 0);
                setLayerLevel(R.id.restProgressDanger, 0);
            } else {
                setLayerLevel(R.id.restProgressDanger, pendingValue);
                setLayerLevel(R.id.restProgressWarning, 0);
                setLayerLevel(R.id.restProgressNormal, 0);
            }
        }
        setLayerLevel(R.id.fuelupProgress, progress);
        levelDrawable.draw(canvas);
        //Draw End Points labels
        paint.setTextSize(3 * height / 10);
        // Paint ascent is negative, so this gives the glyph height as a positive number. The
        // baseline below centres the E and F labels vertically on the track.
        final int textHeight = (int) -(paint.ascent() + paint.descent());
        final int textBaseline = trackRect.top + ((trackRect.bottom - trackRect.top) - textHeight) / 2 + textHeight;
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // The text is centre-aligned, so E and F are centred a third of the padding outside the
        // track ends.
        canvas.drawText("E", trackRect.left - padding / 3, textBaseline, paint);
        canvas.drawText("F", trackRect.right + padding / 3, textBaseline, paint);
        if (!hideLabels) {
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(height / 5);
            final String reserveText = resources.getString(R.string.reserve_fuel);
            final Rect textBounds = new Rect();
            paint.getTextBounds(reserveText, 0, reserveText.length(), textBounds);
            final int textHeight2 = textBounds.height();
            // The legend sits on the bottom edge. Each coloured square is as tall as the reserve
            // text, and the label is centred to its right.
            final int textBaseline2 = height - (int) paint.descent();
            paint.setColor(0xFFC00000);
            final Rect r3 = new Rect();
            r3.left = padding;
            r3.top = height - textHeight2;
            r3.right = padding + textHeight2;
            r3.bottom = r3.top + textHeight2;
            canvas.drawRect(r3, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(reserveText, r3.right + textHeight2 / 2 + textBounds.centerX(), textBaseline2, paint);
            //Draw alert range
            paint.setColor(0xFFE68A00);
            // The next square starts after the gap and the width of the previous label. textBounds
            // still holds that label's bounds here, because it is only re-measured after this
            // point.
            r3.left = r3.right + textHeight2 + textBounds.width();
            r3.right = r3.left + textHeight2;
            canvas.drawRect(r3, paint);
            final String alertText = resources.getString(R.string.alert_fuel_up);
            paint.getTextBounds(alertText, 0, alertText.length(), textBounds);
            paint.setColor(Color.BLACK);
            canvas.drawText(alertText, r3.right + textHeight2 / 2 + textBounds.centerX(), textBaseline2, paint);
            //Draw within-range range
            paint.setColor(0xFF008CCC);
            r3.left = r3.right + textHeight2 + textBounds.width();
            r3.right = r3.left + textHeight2;
            canvas.drawRect(r3, paint);
            final String rangeText = resources.getString(R.string.fuel_up_range);
            paint.getTextBounds(rangeText, 0, rangeText.length(), textBounds);
            paint.setColor(Color.BLACK);
            canvas.drawText(rangeText, r3.right + textHeight2 / 2 + textBounds.centerX(), textBaseline2, paint);
        }
        thumbDrawable.draw(canvas);
        // The drag label shows progress as a percentage of the track above the warning threshold.
        // With warning 20 and progress 60 it shows (40 * 100) / 80 = 50%. A threshold of 100 or
        // more shows 0 instead of dividing by zero.
        if (this.dragging && this.warningThreshold <= this.progress) {
            final int percentage = this.warningThreshold >= 100
                    ? 0
                    : (this.progress - this.warningThreshold) *
                    100 / (100 - this.warningThreshold);
            final int thumbRadius = thumbWidth / 2;
            final int labelSize = 2 * height / 10;
            paint.setColor(0x80000000);
            paint.setTextSize(labelSize);
            final Rect textBounds2 = new Rect();
            textBounds2.top = 0;
            textBounds2.bottom = height / 3;
            final int textHeight2 = (int) -(paint.ascent() + paint.descent());
            final int textBaseline2 = textBounds2.bottom - (textBounds2.bottom - textHeight2) / 2;
            // Past the middle of the track, the label goes to the left of the thumb, which is on
            // the right side, and to the right of the thumb otherwise.
            if (percentage > 50) { //Label on the left
                textBounds2.right = thumbCenter - thumbRadius;
                textBounds2.left = textBounds2.right - (3 * labelSize);
                canvas.drawRect(textBounds2, paint);
                paint.setColor(Color.WHITE);
                final String label = percentage + "%";
                canvas.drawText(label, textBounds2.left + (3 * labelSize) / 2, textBaseline2, paint);
            } else {//Label on the right
                textBounds2.left = thumbCenter + thumbRadius;
                textBounds2.right = textBounds2.left + (3 * labelSize);
                canvas.drawRect(textBounds2, paint);
                paint.setColor(Color.WHITE);
                final String label = percentage + "%";
                canvas.drawText(label, textBounds2.right - (3 * labelSize) / 2, textBaseline2, paint);
            }
        }
        canvas.restore();
    }

    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        // Geometry is rebuilt only when the bounds changed, since layoutRects allocates new rects
        // each time.
        if (changed) {
            this.layoutRects();
        }
    }

    /**
     * Assumes the parcelable is the FuelupBarState produced by onSaveInstanceState. The icon's
     * checked state is reapplied because drawable state is not part of the saved data.
     */
    public final void onRestoreInstanceState(final Parcelable state) {
        final FuelupBarState savedState = (FuelupBarState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        this.progress = savedState.savedProgress;
        this.pendingValue = savedState.savedPending;
        this.inRange = savedState.savedInRange;
        if (inRange) {
            fuelUpIcon.setState(checkedState);
        }
    }

    public final Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final FuelupBarState savedState = new FuelupBarState(superState);
        savedState.savedProgress = this.progress;
        savedState.savedPending = this.pendingValue;
        savedState.savedInRange = this.inRange;
        return savedState;
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture. The listener gets
     * the new values and then the raw event after every action, including ones that changed
     * nothing.
     */
    public final boolean onTouchEvent(final MotionEvent eventMotioner) {

        final int actionMasked = eventMotioner.getAction();

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN: {
                this.dragging = true;
                final boolean isInTarget = touchRect.contains((int) eventMotioner.getX(), (int) eventMotioner.getY());

                // A touch-down on the icon strip snaps pending to the fuel-up threshold and leaves
                // progress as it is.
                if (isInTarget) {

                    this.fuelUpIcon.setState(checkedState);
                    this.pendingValue = fuelUpThreshold;
                    this.inRange = true;
                } else {
                    this.setPressed(true);
                    this.updateFromTouch(eventMotioner, false);
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                this.dragging = false;
                this.setPressed(false);
                break;
            }

            case MotionEvent.ACTION_UP: {
                this.dragging = false;
                this.setPressed(false);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                {
                    // Stops a scrolling parent from taking over the gesture once the user drags
                    // horizontally.
                    this.getParent().requestDisallowInterceptTouchEvent(true);
                    final boolean isNotInTarget = !touchRect.contains((int) eventMotioner.getX(), (int) eventMotioner.getY());

                    // Moves over the icon strip are ignored, so a drag that started on the icon
                    // does not change the values until it leaves the strip.
                    if (isNotInTarget) {

                        this.updateFromTouch(eventMotioner, true);
                    }
                    break;
                }
            }

            default:
        }

        postInvalidate();

        if (listener != null) {
            listener.onValueChanged(pendingValue, progress);
            listener.onTouchEvent(eventMotioner);
        }

        return true;
    }

    /**
     * Converts a percentage into a thumb centre in pixels: width 1000, padding 30 and val 50 give
     * 940 * 50 / 100 + 30 = 500. The thumb bounds span thumbWidth around that centre over the full
     * view height.
     */
    public void setThumbValue(final int val) {
        final int width = getWidth();
        final int height = getHeight();
        final int drawingWidth = ((width - this.padding * 2));
        final int thumbCenter = (drawingWidth * val / 100) + this.padding;
        Rect thumbRect = new Rect();
        thumbRect.left = thumbCenter - (thumbWidth / 2);
        thumbRect.right = thumbCenter + (thumbWidth / 2);
        thumbRect.top = 0;
        thumbRect.bottom = height;
        this.thumbDrawable.setBounds(thumbRect.left, 0, thumbRect.right, height);
        this.thumbCenter = thumbCenter;
    }
}
