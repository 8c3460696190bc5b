/*
 * Default FragmentInterface implementation that page fragments extend: it stores the action
 * listener, page number, arguments and previous fragment, and returns neutral answers (empty
 * title, no back, no menu, data and keys not consumed). Its onResume calls the onShow hook once
 * for each setFromHideToShow(true), clearing the flag first, so subclasses put their refresh logic
 * in onShow.
 */
package com.iflytek.ilaw.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;

public class BaseFragment extends Fragment implements FragmentInterface {
	protected OnActionListener mListener;
	private boolean mIsHideToShow;
	private int mPageNumber;
	private Bundle mArg;
	private BaseFragment mPreFragment;

	public BaseFragment() {
		mIsHideToShow = false;
	}

	@Override
	public void setOnActionListener(OnActionListener listener) {
		mListener = listener;
	}

	@Override
	public void onResume() {
		super.onResume();

		// A missing listener is only logged; resuming and onShow still go ahead.
		if (mListener == null) {
			Log.e("onResume", "mListener is null");
		}
		if (mIsHideToShow) {
			mIsHideToShow = false;

			onShow();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	protected void onShow() {
	}

	@Override
	public void setPageNumber(int page_number) {
		mPageNumber = page_number;
	}

	@Override
	public int getPageNumber() {
		return mPageNumber;
	}

	@Override
	public boolean onReveiveData(Bundle bundle) {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public boolean canBack() {
		return false;
	}

	@Override
	public void onBack() {
	}

	@Override
	public void setPreFragment(BaseFragment preFragment) {
		mPreFragment = preFragment;
	}

	@Override
	public BaseFragment getPreFragment() {
		return mPreFragment;
	}

	@Override
	public void setArg(Bundle arg) {
		mArg = arg;
	}

	@Override
	public Bundle getArg() {
		return mArg;
	}

	@Override
	public Bundle getBackArg() {
		return null;
	}

	@Override
	public boolean hasMenu() {
		return false;
	}
	
	@Override
	public void setFromHideToShow(boolean hideToShow) {
		mIsHideToShow = hideToShow;
	}

}
