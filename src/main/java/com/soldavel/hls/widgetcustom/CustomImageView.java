/*
 * Draws a bitmap source as a disc centred in the view, with up to two rings around it. onDraw
 * takes the smaller half-side, subtracts one thickness for each ring colour set, strokes the rings
 * through drawRing and fills the rest with a shader that scales the bitmap. Rings and disc share
 * one Paint, so each use sets its own style and shader.
 */
package com.soldavel.hls.widgetcustom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ValteNor.activity.R;

/**
 * An ImageView that shows its bitmap source as a disc, ringed by an outside and an inside border
 * of border_thickness each (attrs roundedimageview). Without a bitmap source it is a plain
 * ImageView (backgrounds are drawn as set).
 */
public class CustomImageView extends ImageView {
	/**
	 * These are read once from the roundedimageview attributes. A colour of 0 means that ring is
	 * not drawn and takes no room.
	 */
	private int mBorderThickness = 0;
	private int mBorderInsideColor = 0;
	private int mBorderOutsideColor = 0;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		mBorderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		mBorderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		mBorderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// Any other drawable, or a view not yet laid out, is drawn as a plain ImageView.
		if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		// Example: a 100 by 80 view with thickness 4 and both colours set gives radius 40 and
		// imageRadius 32, with the outer ring at 38 (36 to 40) and the inner at 34 (32 to 36).
		// With only the inside colour set, imageRadius is 36 and that ring covers 36 to 40.
		int rings = (mBorderInsideColor != 0 ? 1 : 0) + (mBorderOutsideColor != 0 ? 1 : 0);
		float imageRadius = radius - rings * mBorderThickness;
		if (mBorderOutsideColor != 0 && mBorderThickness > 0) {
			drawRing(canvas, cx, cy, radius - mBorderThickness / 2f, mBorderOutsideColor);
		}
		if (mBorderInsideColor != 0 && mBorderThickness > 0) {
			drawRing(canvas, cx, cy, imageRadius + mBorderThickness / 2f, mBorderInsideColor);
		}
		// Borders as thick as the radius leave no disc to fill.
		if (imageRadius <= 0) {
			return;
		}
		// Scale the bitmap so it covers the disc, centred.
		float scale = 2 * imageRadius / Math.min(bitmap.getWidth(), bitmap.getHeight());
		// The shorter side is fitted to the diameter: a 200 by 100 bitmap with imageRadius 32
		// gives a scale of 0.64, so the bitmap becomes 128 by 64 and is shifted onto the centre.
		// The circle cuts off the longer side.
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, imageRadius, mPaint);
		mPaint.setShader(null);
	}

	/**
	 * The stroke is centred on r, so the ring spans from r minus half the thickness to r plus
	 * half.
	 */
	private void drawRing(Canvas canvas, float cx, float cy, float r, int color) {
		mPaint.setShader(null);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mBorderThickness);
		mPaint.setColor(color);
		canvas.drawCircle(cx, cy, r, mPaint);
	}
}
