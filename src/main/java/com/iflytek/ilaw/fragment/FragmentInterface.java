/*
 * Contract for page fragments: identity, key and data input, title, back and menu flags, the
 * previous page and arguments, the action listener and the hide-to-show flag; BaseFragment
 * supplies defaults for all of it.
 */
package com.iflytek.ilaw.fragment;

import android.os.Bundle;
import android.view.KeyEvent;

public interface FragmentInterface {
	public void setPageNumber(int page_number);
	public int getPageNumber();

	public boolean onReveiveData(Bundle bundle);
	public boolean onKeyUp(int keyCode, KeyEvent event);
	
	public String getTitle();
	public boolean canBack();
	public boolean hasMenu();
	public void onBack();
	public Bundle getBackArg();

	public void setOnActionListener(OnActionListener listener);
	public void setPreFragment(BaseFragment fragment);
	public BaseFragment getPreFragment();
	public void setArg(Bundle arg);
	public Bundle getArg();
	public void setFromHideToShow(boolean hideToShow);
}
