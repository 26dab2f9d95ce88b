/*
 * Starts PushService on any broadcast it receives, but only while the stored push preference from
 * getWhetherNeedPush is true.
 */
package com.belvenix.mobile.zs.ntclient.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belvenix.mobile.zs.ntclient.model.PreferencesModel;

public class RootCompleteReceiver  extends BroadcastReceiver
{
	private PreferencesModel mPreferencesModel;
    
	@Override
    public void onReceive(Context context, Intent intent)
    {
    	// The preference model is looked up from the given context on each broadcast.
    	mPreferencesModel = PreferencesModel.getInstance(context);
    	if (mPreferencesModel.getWhetherNeedPush()) {
    		Intent serviceIntent = new Intent(context, PushService.class);
    		serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startService(serviceIntent);
    	}
    }
}
