package com.lanmevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/******************************************************************************
 * 登录后每分钟一次, 在线时发送keep alive
 *****************************************************************************/
public class aQQAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (QQService.user != null && QQService.user.isLoggedIn()) {
			QQService.client.keepAlive();
		}
	}
}
