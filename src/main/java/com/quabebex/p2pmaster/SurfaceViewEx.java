/*
 * A SurfaceView that always sizes itself to a 16:9 ratio. onMeasure passes the parent's measure
 * specs to ViewAspectRatioMeasurer and adopts the width and height it computes, in place of
 * SurfaceView's own measurement.
 */
package com.quabebex.p2pmaster;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewEx extends SurfaceView {

	public SurfaceViewEx(Context context) {
		super(context);
	}

	public SurfaceViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	 
	@Override
	   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

	       final double VIEW_ASPECT_RATIO = 16.0 / 9;
	        ViewAspectRatioMeasurer varm = new ViewAspectRatioMeasurer(VIEW_ASPECT_RATIO);//保持16：9的比例
	        varm.measure(widthMeasureSpec, heightMeasureSpec);
            int w=varm.getMeasuredWidth();
            int h=varm.getMeasuredHeight();
            // onMeasure must end with setMeasuredDimension. Otherwise the framework throws an
            // IllegalStateException.
            setMeasuredDimension(w, h);
        }

 
  
	@Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
	}


}
