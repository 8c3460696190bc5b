/*
 * Holds the compile-time debug switch, a static final boolean that is false here.
 */
package com.iflytek.ilaw.activity.constants;

public class Constant {
	// 调试开关：发布版本为false
	public static final boolean DEBUG = false;
}
