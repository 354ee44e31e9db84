/*
 * A flow layout. onMeasure measures the visible children at their natural size and counts how many
 * rows they wrap into. onLayout repeats the same wrapping rule to place them, so the two break
 * tests must stay identical. GONE children take no space. setAlignCenter triggers a new layout
 * with each row centred in the padded width.
 */
package ru.milavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when one no longer fits; with
 * alignCenter each row is centred.
 */
public class PredicateLayout extends ViewGroup {

    private boolean alignCenter;

    public PredicateLayout(Context context) {
        super(context);
    }

    public PredicateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlignCenter(boolean alignCenter) {
        this.alignCenter = alignCenter;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width means no limit, so every child stays on one row.
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Children are measured unconstrained in both directions, so each takes its natural size
        // whatever the parent allows.
        int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int x = 0, rowHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(childSpec, childSpec);
            // The x > 0 test puts a child wider than the row on a row of its own rather than
            // leaving an empty row. Example: with maxWidth 100, widths 60, 50, 120 give rows [60],
            // [50], [120].
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            width = Math.max(width, x);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        // The last row's height is added here because it never reaches the wrap branch.
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();
        // resolveSize lets an EXACTLY or AT_MOST spec cap the content size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int rowStart = 0, y = getPaddingTop();
        while (rowStart < getChildCount()) {
            int rowEnd = rowStart, rowWidth = 0, rowHeight = 0;
            while (rowEnd < getChildCount()) {
                View child = getChildAt(rowEnd);
                if (child.getVisibility() != GONE) {
                    // Same break rule as onMeasure, checked against the width actually assigned.
                    if (rowWidth > 0 && rowWidth + child.getMeasuredWidth() > maxWidth) break;
                    rowWidth += child.getMeasuredWidth();
                    rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
                }
                // GONE children still advance rowEnd. The first child of a row never breaks, so
                // each pass consumes at least one child and the loop ends.
                rowEnd++;
            }
            // Centring takes half the spare width, and an overfull row is never shifted left.
            // Example: maxWidth 300 and a row 200 wide start at paddingLeft + 50.
            int x = getPaddingLeft() + (alignCenter ? Math.max(0, (maxWidth - rowWidth) / 2) : 0);
            for (int i = rowStart; i < rowEnd; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
                x += child.getMeasuredWidth();
            }
            y += rowHeight;
            rowStart = rowEnd;
        }
    }
}
