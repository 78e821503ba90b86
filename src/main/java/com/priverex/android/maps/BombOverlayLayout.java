/*
 * Relative layout that paints a translucent grey rounded panel with a white outline behind its
 * child views. Both constructors build the paints once in init. dispatchDraw paints the panel
 * first, so the children appear on top of it.
 */
package com.priverex.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class BombOverlayLayout extends RelativeLayout {
	
	private Paint borderPaint;
	private Paint innerPaint;
	private Paint targetPaintCircle;
	
	public BombOverlayLayout(Context context) {
		super(context);
		init();
	}

	public BombOverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		innerPaint = new Paint();
		innerPaint.setARGB(150, 200, 200, 200);
		innerPaint.setAntiAlias(true);

		borderPaint = new Paint();
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);
		
		targetPaintCircle = new Paint();
		// Alpha 0 makes this paint fully transparent, and dispatchDraw does not use it.
		targetPaintCircle.setARGB(0, 0, 0, 0);
		targetPaintCircle.setStyle(Paint.Style.STROKE);
		targetPaintCircle.setStrokeWidth(2);
		targetPaintCircle.setAntiAlias(true);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		RectF rect = new RectF();
		// The panel fills the whole measured size, with 20-pixel corner radii.
		rect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		
		canvas.drawRoundRect(rect, 20, 20, innerPaint);
		canvas.drawRoundRect(rect, 20, 20, borderPaint);
		// Children are drawn last, so they sit above the panel.
		super.dispatchDraw(canvas);
	}


}
