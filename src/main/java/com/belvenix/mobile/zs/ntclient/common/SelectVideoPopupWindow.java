package com.belvenix.mobile.zs.ntclient.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.belvenix.mobile.dswz.R;

/**
 * 选择视频的弹出框: record a video or pick one. Every button, cancel included, goes to the
 * caller's listener, which dismisses the window; a touch outside or Back also closes it.
 */
public class SelectVideoPopupWindow extends PopupWindow {

	public SelectVideoPopupWindow(Context context, View.OnClickListener itemsOnClick) {
		super(LayoutInflater.from(context).inflate(R.layout.popup_select_video, null),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		View view = getContentView();
		view.findViewById(R.id.btn_take_video).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_pick_video).setOnClickListener(itemsOnClick);
		view.findViewById(R.id.btn_cancel).setOnClickListener(itemsOnClick);
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}
