package com.tortenia.hifree.android.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap drawable that paints a fading reflection strip under the image.
 */
public class MirrorDrawable extends BitmapDrawable {

	private int m_nShadowH;
	private Paint m_paint;
	
	public MirrorDrawable(Bitmap bitmap) {
		super(bitmap);
		
		// The shadow is half the bitmap height.
		m_nShadowH = bitmap.getHeight()/2;
		
		m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		LinearGradient lg = new LinearGradient(0,0, 0, m_nShadowH, 
				0xb0ffffff, 0x00000000, Shader.TileMode.CLAMP);
		m_paint.setShader(lg);
		// MULTIPLY with a gradient down to fully transparent darkens the strip from 0xb0 white to
		// nothing.
		m_paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
	}
	
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		int nX = 0;
		// super.draw puts the image at its bounds, unshifted; the mirror starts right below it.
		int nY = 0;
		
		_DrawNormalImg(canvas, nX, nY);
		_DrawMirror(canvas, nX, nY);
	}

	private void _DrawNormalImg(Canvas canvas, int nX, int nY) {
		// Only the translation is saved and restored, so no drawing happens here.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.translate(nX, nY);
		canvas.restore();
	}

	private void _DrawMirror(Canvas canvas, int nX, int nY) {
		int nW = getIntrinsicWidth();
		int nH = getIntrinsicHeight();
		
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(1, -1);
		canvas.translate(nX, -(nH*2+nY));
		// The clip keeps the image's bottom m_nShadowH rows, drawn flipped right below it; it is
		// inside save and restore, so it never affects what is drawn after.
		canvas.clipRect(0, nH-m_nShadowH, nW, nH);
		canvas.drawBitmap(getBitmap(), 0, 0, null);
		canvas.restore();
		
		canvas.save();
		// The shadow rectangle starts right below the image, one image height beneath nY.
		canvas.translate(nX, nY+nH);
		canvas.drawRect(0, 0, nW, m_nShadowH, m_paint);
		canvas.restore();
	}
	
	
}
