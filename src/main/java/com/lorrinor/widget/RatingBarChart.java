/*
 * Draws the bars straight onto the canvas in onDraw from the five counts in ratings. setRatings
 * replaces those counts with a fresh five-entry copy and then redraws.
 */
package com.lorrinor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Rating statistics as five horizontal bars, 5 stars on top: each bar's length is that star
 * count's share of the largest count, with the star number on its left.
 */
public class RatingBarChart extends View {
    public int[] ratings = new int[5];
    public final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RatingBarChart(Context context) {
        this(context, null);
    }

    public RatingBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(0xFFFFB366);
        backPaint.setColor(0xFFEEEEEE);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** ratings[i] is the number of (i+1)-star reviews; missing entries count as 0. */
    public void setRatings(int[] ratings) {
        // Always a new five-entry array: extra entries are dropped, a shorter or null array leaves
        // zeros, and later changes to the caller's array do not show.
        this.ratings = new int[5];
        if (ratings != null) {
            System.arraycopy(ratings, 0, this.ratings, 0, Math.min(5, ratings.length));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The largest count sets full length: counts {1,0,2,0,4} give max 4, so the 3-star bar
        // with count 2 fills half the width.
        int max = 0;
        for (int r : ratings) {
            max = Math.max(max, r);
        }
        float rowHeight = getHeight() / 5f;
        // Label column is twice the width of the digit "5"; the bars take the rest.
        float left = textPaint.measureText("5") * 2;
        float width = getWidth() - left;
        for (int star = 5; star >= 1; star--) {
            // Row 0 holds 5 stars and row 4 holds 1 star; bars fill the middle 60% of each row.
            float top = (5 - star) * rowHeight;
            canvas.drawText(String.valueOf(star), 0, top + rowHeight * 0.75f, textPaint);
            canvas.drawRect(left, top + rowHeight * 0.2f, left + width, top + rowHeight * 0.8f, backPaint);
            // With every count zero only the backPaint tracks are drawn, and the division by max
            // never runs.
            if (max > 0) {
                canvas.drawRect(left, top + rowHeight * 0.2f, left + width * ratings[star - 1] / max,
                        top + rowHeight * 0.8f, barPaint);
            }
        }
    }
}
