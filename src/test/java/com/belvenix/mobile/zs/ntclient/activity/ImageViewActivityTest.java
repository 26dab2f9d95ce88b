/*
 * Writes a 64×48 solid red PNG to the cache directory and opens ImageViewActivity on its path. It
 * then checks that the ImageView holds a bitmap with the same size and colour, so the file was
 * really decoded.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

public class ImageViewActivityTest extends AppTestCase {

	/** Drawn for real (the start command's mode), the decoder reads the file's own pixels. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showsTheImageFileGiven() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.png");
		FileOutputStream out = new FileOutputStream(f);
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// The PNG is written at quality 100 to the file that is passed by path below.
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ImageViewActivity a = open(ImageViewActivity.class, new Intent().putExtra("imagepath", f.getPath()));
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_image)).getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());
		// A pixel inside the image must come back red, which a blank placeholder bitmap of the
		// right size would fail.
		assertEquals(Color.RED, shown.getPixel(10, 10));
	}
}
