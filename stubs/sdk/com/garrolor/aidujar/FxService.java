// 替身：广告库的 com.garrolor.aidujar.FxService（ADAD 启动/停止的广告服务，这里只是一个普通 Service）
package com.garrolor.aidujar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FxService extends Service {

	/** 只以 startService 启动，不提供绑定 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
