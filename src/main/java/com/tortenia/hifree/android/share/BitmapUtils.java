package com.tortenia.hifree.android.share;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Static helpers for drawing bitmap effects.
 */
public class BitmapUtils {

	/**
	 * According to the original figure to draw the Bitmap in the vertical axis 
	 * the upside-down line on. 
	 * @param pOldBitmap original picture
	 * @return targeted picture
	 */
	public static Bitmap createMirrorBitmap(Bitmap pOldBitmap) {

		Bitmap lReflectionImage;

		// A null input gives a null result.
		if (pOldBitmap == null)
			lReflectionImage = null;
		else {
			Runtime.getRuntime().gc();

			Canvas lCanvas;
			Paint lPaint;
			LinearGradient lLinearGradient;
			int w = pOldBitmap.getWidth();
			int h = pOldBitmap.getHeight();
			// The reflection covers the bottom half; for a 100 by 80 image it is 100 by 40.
			int lReflectionHeight = h / 2;

			// 產生翻轉倒影圖
			Matrix lMatrix = new Matrix(); 
			lMatrix.preScale(1, -1);

			// create the image in where half height
			lReflectionImage = Bitmap.createBitmap(w, lReflectionHeight, Bitmap.Config.ARGB_8888);

			// Create a mirror picture
			Bitmap lReflectionBitmap = Bitmap.createBitmap( pOldBitmap, 0, 
					h - lReflectionHeight, w, lReflectionHeight, lMatrix, false);

			lCanvas = new Canvas(lReflectionImage);
			lPaint = new Paint();

			// Alpha falls from 0x80 at the top of the reflection to 0 at its bottom.
			lLinearGradient = new LinearGradient(0, 0, 0, lReflectionHeight, 
					0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
			lPaint.setShader(lLinearGradient);

			// DST_IN keeps the reflection pixels but takes their alpha from the gradient, fading
			// them out.
			lPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

			// setup picture
			lCanvas.drawBitmap(lReflectionBitmap, 0, 0, null);
			lCanvas.drawRect(0, 0, w, lReflectionHeight, lPaint); 
		}

		return lReflectionImage;
	}
	
}
