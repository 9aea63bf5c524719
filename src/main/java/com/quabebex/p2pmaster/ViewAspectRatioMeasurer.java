/*
 * Computes a width and height for an Android view from the parent's MeasureSpec pair so that width
 * divided by height stays at a given ratio. A caller builds it with a default ratio, calls a
 * measure overload, then reads the results through the two getters. The getters throw until some
 * measure call has stored results. Results are kept in nullable Integer fields so that "not yet
 * measured" is told apart from a measured zero, and every measure call overwrites both.
 */
package com.quabebex.p2pmaster;

import android.view.View;

/**
 * The ViewAspectRatioMeasurer class measures a view and returns a width and height that
 * maintain the specified aspect ratio while still fitting within the specified constraints.
 */
public class ViewAspectRatioMeasurer {

    /**
     * Null until the first measure() call; the getters rely on this null to detect that measure()
     * has not run.
     */
    private Integer measuredWidth = null;
    private Integer measuredHeight = null;
    /**
     * Width divided by height, used by the two-argument measure(); for example 1.5 for 3:2.
     */
    private double aspectRatio;

    /**
     * @param aspectRatio The desired aspect ratio (e.g. 4:3 would be (double)4/3
     */
    public ViewAspectRatioMeasurer(double aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Measures a view and returns a width and height that maintain the view's aspect ratio while
     * still fitting within the specified constraints
     *
     * @param widthMeasureSpec  The width restriction imposed by a parent view
     * @param heightMeasureSpec The height restriction imposed by a parent view
     */
    public void measure(int widthMeasureSpec, int heightMeasureSpec) {
        measure(widthMeasureSpec, heightMeasureSpec, aspectRatio);
    }

    /**
     * Measures a view and returns a width and height that maintain the specified aspect ratio
     * while still fitting within the specified constraints. This method overrides the object's
     * aspect ratio, which is useful if the aspect ratio of the view changes.
     *
     * @param widthMeasureSpec  The width restriction imposed by a parent view
     * @param heightMeasureSpec The height restriction imposed by a parent view
     * @param aspectRatio       The aspect ratio to use to calculate measured values, overriding the
     *                          instance's aspect ratio
     */
    public void measure(int widthMeasureSpec, int heightMeasureSpec, double aspectRatio) {

        int measuredWidth;
        int measuredHeight;
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize;
        // An UNSPECIFIED parent sets no limit, so the size is taken as Integer.MAX_VALUE and never
        // wins the Math.min calls below.
        widthSize = widthMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize;
        heightSize = heightMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightMeasureSpec);


        // When both sides are fixed by the parent, the ratio is ignored and the given sizes are
        // used unchanged.
        if (heightMode == View.MeasureSpec.EXACTLY && widthMode == View.MeasureSpec.EXACTLY) {
            // Brute force, use max available
            measuredWidth = widthSize;
            measuredHeight = heightSize;
        } else if (heightMode == View.MeasureSpec.EXACTLY) {
            // Height is the bounding dimension
            measuredWidth = (int) Math.min(widthSize, (heightSize * aspectRatio));
            // Example: height EXACTLY 300, width AT_MOST 500, ratio 1.5 gives width min(500, 450)
            // = 450 and height 300; with a width limit of 400 the width caps at 400 and the height
            // drops to 266, below the exact height.
            measuredHeight = (int) (measuredWidth / aspectRatio);
        } else if (widthMode == View.MeasureSpec.EXACTLY) {
            // Width is the bounding dimension
            measuredHeight = (int) Math.min(heightSize, (widthSize / aspectRatio));
            // Mirror of the case above: width EXACTLY 300 with ratio 1.5 gives height
            // min(heightSize, 200) = 200 and width 300.
            measuredWidth = (int) (measuredHeight * aspectRatio);
        } else {
            // No bounding dimension. Use max available width
            if (widthSize > heightSize * aspectRatio) {
                measuredHeight = heightSize;
                measuredWidth = (int) (measuredHeight * aspectRatio);
            } else {
                measuredWidth = widthSize;
                measuredHeight = (int) (measuredWidth / aspectRatio);
            }
        }

        // Both results are replaced together on every call, including the exact-exact case where
        // the ratio plays no part.
        this.measuredWidth = measuredWidth;
        this.measuredHeight = measuredHeight;
    }

    /**
     * Returns the measured width in pixels after a call to measure()
     *
     * @return The measured width in pixels
     * @throws IllegalStateException if measure() has not yet been called
     */
    public int getMeasuredWidth() {
        // Returning a null Integer as int would unbox it and throw NullPointerException, so this
        // check raises a clearer IllegalStateException first.
        if (measuredWidth == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredWidth;
    }

    /**
     * Returns the measured height in pixels after a call to measure()
     *
     * @return The measured height in pixels
     * @throws IllegalStateException if measure() has not yet been called
     */
    public int getMeasuredHeight() {
        // Both fields are always set together, so if one getter passes this check the other will
        // too.
        if (measuredHeight == null) {
            throw new IllegalStateException("You need to run measure() before trying to get measured dimensions");
        }
        return measuredHeight;
    }
}
