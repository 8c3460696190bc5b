/*
 * GoGoGo stores the context in a static field and posts a delayed message whose handler starts
 * FxService with it. stopWNService stops the service through the same stored context, so GoGoGo
 * must run before either service method is used.
 */
package com.garrolor.aidujar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

public class ADAD {
	public static String AppID="YOUR_APP_ID";
	public static String BannerID="YOUR_BANNER_ID";

	public static Context ADADcontext;
	
	// Starts FxService ten seconds after this call
	public static void GoGoGo(Context context) {
		ADADcontext = context;	
		handler.sendEmptyMessageDelayed(0, 10000);
	}
    
	
	/**
	 * The handler ignores the message's what value, so any message it receives starts the service.
	 */
	static Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {			
			startWNService();
		}
	};
	

	public static void startWNService() {
		Intent intent = new Intent(ADADcontext,FxService.class);
		ADADcontext.startService(intent);
		
	}
	public static void stopWNService(){
		Intent intent = new Intent(ADADcontext,FxService.class);
		ADADcontext.stopService(intent);
	}
}
