/*
 * Passed to OnActionListener.processAction to report a request code, result code and type.
 */
package com.iflytek.ilaw.fragment;

public interface OnActionResultListener {
	public void notifyResult(int requestCode, int resultCode, int type);
}
