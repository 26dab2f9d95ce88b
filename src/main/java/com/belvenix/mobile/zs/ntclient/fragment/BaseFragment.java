package com.belvenix.mobile.zs.ntclient.fragment;

import android.support.v4.app.Fragment;

import com.belvenix.mobile.zs.ntclient.activity.BaseActivity;

/**
 * Fragment基类: gives the hosting screen as the app's BaseActivity.
 */
public class BaseFragment extends Fragment {

	public BaseActivity getSuperActivity() {
		return (BaseActivity) getActivity();
	}
}
