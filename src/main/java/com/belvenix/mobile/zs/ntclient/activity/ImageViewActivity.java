/*
 * Shows one image: initBase decodes the file whose path arrives in the "imagepath" extra and puts
 * the bitmap into iv_image, and the title's back button closes the activity.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;
import com.belvenix.mobile.zs.utils.MyUtils;

public class ImageViewActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_image;

	@Override
	protected int setLayout() {
		return R.layout.activity_imageview;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this, R.string.app_name);
	}

	@Override
	protected void initBase() {
		String imagepath = getIntent().getStringExtra("imagepath");
		Bitmap bm = MyUtils.loadBitmapFile(imagepath);
		iv_image = (ImageView) findViewById(R.id.iv_image);
		iv_image.setImageBitmap(bm);
	}

	@Override
	protected View setGestureView() {
		// Hands BaseActivity null as the gesture view.
		return null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_title:
			finishCurrentActivity();
			break;
		default:
			break;
		}
	}

}
