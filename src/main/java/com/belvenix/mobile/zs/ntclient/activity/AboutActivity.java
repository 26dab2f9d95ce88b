/*
 * Static about screen: BaseActivity inflates the layout and builds the title bar from
 * setTitleModel, and a click on the title's back button arrives in onClick and closes the screen
 * with the slide-out animation.
 */
package com.belvenix.mobile.zs.ntclient.activity;

import android.view.View;

import com.belvenix.mobile.dswz.R;
import com.belvenix.mobile.zs.ntclient.model.TitleModel;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected int setLayout() {
		return R.layout.activity_about;
	}

	@Override
	protected TitleModel setTitleModel() {
		return new TitleModel(TitleModel.TitleOfActivity.other, this, this,
				R.string.about);
	}

	@Override
	protected void initBase() {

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
