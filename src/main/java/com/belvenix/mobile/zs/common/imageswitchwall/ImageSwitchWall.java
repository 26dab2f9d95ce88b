package com.belvenix.mobile.zs.common.imageswitchwall;

import android.view.View;
import android.view.ViewGroup;

/**
 * Only the item click callback of the image wall is used by the screens.
 */
public interface ImageSwitchWall {

	interface OnItemClickListener {
		void onItemClick(ViewGroup vg, View v, int position);
	}
}
