/*
 * Loads the title typeface when the class is first used; App.onCreate must have run by then,
 * because the assets come from App.getInstance().
 */
package com.iflytek.ilaw.utils;

import android.graphics.Typeface;

import com.iflytek.ilaw.app.App;

public class FontsUtl {

	// 标题字体，取自assets
	public static Typeface font_yuehei = Typeface.createFromAsset(App.getInstance().getAssets(),
			"fonts/yuehei.ttf");
}
