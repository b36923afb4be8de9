/*
 * Draws a bitmap through a shader into a rounded rectangle that fills the drawable's bounds.
 * onBoundsChange keeps mRect and the shader's matrix in step with the bounds, and draw paints only
 * mRect, so nothing shows until bounds are set. Alpha and the color filter go to the paint, which
 * then redraws.
 */
package com.pribedex.shreG.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A contact photo drawn with rounded corners, scaled to the drawable's bounds.
 */
public class RoundedDrawable extends Drawable {
    private static final float CORNER_RADIUS = 6;

    private final Bitmap mBitmap;
    private final BitmapShader mShader;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public RoundedDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRect.set(bounds);
        Matrix matrix = new Matrix();
        // FILL scales each axis on its own: a 100x50 bitmap in 40x40 bounds is scaled by 0.4
        // across and 0.8 down, so the photo can be stretched.
        matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect,
                Matrix.ScaleToFit.FILL);
        mShader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(mRect, CORNER_RADIUS, CORNER_RADIUS, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The rounded corners leave transparent pixels, so the drawable is never reported as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
