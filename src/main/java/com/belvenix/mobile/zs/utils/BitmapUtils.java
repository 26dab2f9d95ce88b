/*
 * Renders a Drawable into a new ARGB_8888 bitmap at its intrinsic size.
 */
package com.belvenix.mobile.zs.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * 图片转换
 */
public class BitmapUtils {

	/** 按 Drawable 的原始大小画到一张新的 Bitmap 上 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		// Needs a positive intrinsic size. Drawables without one report -1, and createBitmap
		// throws for sizes of zero or less.
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds are set before drawing so the drawable fills the whole bitmap rather than drawing
		// into whatever bounds it had before.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
