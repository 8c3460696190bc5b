/*
 * Callbacks a page uses to reach its host; BaseFragment keeps one in mListener for subclasses.
 */
package com.iflytek.ilaw.fragment;

import android.os.Bundle;

public interface OnActionListener {
	public void processAction(int action, OnActionResultListener listener);
	public Bundle getArguments(int action, int current_page);
	public void OnAction(int action, int arg1, int arg2, final Bundle bundle);
}
