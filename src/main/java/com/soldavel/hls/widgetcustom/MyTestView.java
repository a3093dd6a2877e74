package com.soldavel.hls.widgetcustom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A colour disc of a fixed size: a pie slice of argb that starts at the top and sweeps
 * setsweepangle degrees (-360 draws the whole disc).
 */
public class MyTestView extends View {
	private Paint mPaint = null;
	private RectF mOval = new RectF();
	private int mWidth = 0;
	private int mHeight = 0;
	private int mSweepAngle = 0;

	public MyTestView(Context context, int argb, int w, int h) {
		super(context);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(argb);
		mWidth = w;
		mHeight = h;
	}

	public void setsweepangle(int angle) {
		mSweepAngle = angle;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mWidth, mHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mOval.set(0, 0, getWidth(), getHeight());
		canvas.drawArc(mOval, -90, mSweepAngle, true, mPaint);
	}
}
