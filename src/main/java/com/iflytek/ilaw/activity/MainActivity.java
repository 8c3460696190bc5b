/*
 * Hosts the main page, user and complete screens as fragments in one container and keeps the title
 * bar, back button, menu button and two bottom tabs in step with whichever fragment is showing.
 * Fragments report user actions through OnAction, and the action decides whether to go back,
 * switch to another screen index, exit or show or close the waiting dialog. The screen to open
 * comes from the "screen" intent extra and is first shown after the initial pre-draw pass. A final
 * destroy, one not caused by a configuration change, sends a logout request and clears the session
 * held in App.
 */
package com.iflytek.ilaw.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iflytek.ilaw.R;
import com.iflytek.ilaw.app.App;
import com.iflytek.ilaw.fragment.BaseFragment;
import com.iflytek.ilaw.fragment.CompleteFragment;
import com.iflytek.ilaw.fragment.MainPageFragment;
import com.iflytek.ilaw.fragment.OnActionListener;
import com.iflytek.ilaw.fragment.OnActionResultListener;
import com.iflytek.ilaw.fragment.UserFragment;
import com.iflytek.ilaw.network.BaseClient;
import com.iflytek.ilaw.network.SimpleRequest;
import com.iflytek.ilaw.widget.MenuDialog;
import com.iflytek.ilaw.widget.NetProcessingDialog;

public class MainActivity extends FragmentActivity implements View.OnClickListener,
		OnActionListener, MenuDialog.OnMenuClickListener {

	public static final int MENU_ID_ABOUT = 1;
	public static final int MENU_ID_EXIT = 2;

	/**
	 * Action codes passed to OnAction; for ACTION_SWITCH_SCREEN the code argument is the target
	 * screen index.
	 */
	public static final int ACTION_RETURN = 0;
	public static final int ACTION_SWITCH_SCREEN = 1;
	public static final int ACTION_EXIT = 2;
	public static final int ACTION_SHOW_WAITING_DLG = 3;
	public static final int ACTION_CLOSE_WAITING_DLG = 4;

	/**
	 * Screen indices index into fragments, and the first two also index into mTabBtn.
	 */
	public static final int SCREEN_MAINPAGE = 0;
	public static final int SCREEN_USER = 1;
	public static final int SCREEN_COMPLETE = 2;

	private int screen = 0;

	private FrameLayout fragment_container;

	private TextView mTitle;
	private View[] mTabBtn = new View[2];
	private View mSelectedBtn;
	private View mViewMenu;
	private View mViewBack;

	private BaseFragment[] fragments;

	private BaseFragment currentFragment;

	private MenuDialog mMenuDialog;

	/**
	 * Built with the application context when the field is initialised; its parent view is
	 * attached only at the end of onCreate.
	 */
	private NetProcessingDialog mNetProcessingDialog = new NetProcessingDialog(
			App.getInstance());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		mTitle = (TextView) findViewById(R.id.title);

		mTabBtn[0] = findViewById(R.id.btn_mainpage);
		mTabBtn[1] = findViewById(R.id.btn_user);

		for (int i = 0; i < mTabBtn.length; i++) {
			mTabBtn[i].setOnClickListener(this);
			// The tag equals the tab's index, so onClick can turn it straight into fragments[tag].
			mTabBtn[i].setTag(i);
		}

		mViewBack = findViewById(R.id.back);
		mViewBack.setOnClickListener(this);
		mViewMenu = findViewById(R.id.menu);
		mViewMenu.setOnClickListener(this);

		Intent curIntent = getIntent();
		screen = curIntent.getIntExtra("screen", SCREEN_MAINPAGE);

		fragment_container = (FrameLayout) findViewById(R.id.fragment_container);
		fragment_container.removeAllViews();

		// Array order must match the SCREEN_ constants, because screens are looked up as
		// fragments[screen].
		fragments = new BaseFragment[] { MainPageFragment.newInstance(),
				UserFragment.newInstance(), CompleteFragment.newInstance() };

		for (BaseFragment frag : fragments) {
			frag.setOnActionListener(this);
		}

		// After recreation the fragment manager restores fragments added earlier under the tags
		// "0" to "2"; they are removed so only the fresh instances created above get shown.
		if (savedInstanceState != null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			for (int i = 0; i < fragments.length; i++) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(
						String.valueOf(i));
				if (f != null) {
					transaction.remove(f);
				}
			}
			transaction.commit();
		}

		final View view = getWindow().getDecorView();

		ViewTreeObserver vto = view.getViewTreeObserver();
		// Delays the first fragment switch until the window has been laid out; the listener
		// removes itself first so it runs once.
		vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				view.getViewTreeObserver().removeOnPreDrawListener(this);
				onViewInitOver();
				return true;
			}
		});

		mNetProcessingDialog.setParent(getWindow().getDecorView());
	}

	protected void onViewInitOver() {
		// Skips the initial switch if onNewIntent already showed a fragment before the first draw.
		if (currentFragment == null) {
			switchFragment(fragments[screen], false, null);
		}
	}

	protected void showNetProcDiag() {
		mNetProcessingDialog.show();
	}

	protected void showNetProcDiag(String text) {
		mNetProcessingDialog.show(text);
	}

	protected void closeNetProcDiag() {
		mNetProcessingDialog.dismiss();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (currentFragment != null) {
			currentFragment.setOnActionListener(this);
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// -1 means the extra is absent; otherwise the value is used directly as an index, so 1
		// shows the user fragment.
		int scr = intent.getIntExtra("screen", -1);
		if (scr != -1) {
			switchFragment(fragments[scr], false, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Rotation and other configuration changes keep the session; only a real destroy logs out.
		if (isChangingConfigurations()) {
			return;
		}
		// logout reads SessionId when it builds its request, so it has to run before the id is
		// cleared on the next line.
		logout();
		App.getInstance().SessionId = "";
		App.UserInfo = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.clear();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * A null fragment falls back to the main page, which is what ACTION_RETURN gets when there is
	 * no previous fragment. isBack true leaves the target's previous-fragment link alone, so going
	 * back does not make the two pages point at each other.
	 */
	public void switchFragment(BaseFragment fragment, boolean isBack, Bundle arg) {
		if (fragment == null) {
			fragment = fragments[0];
		}

		// Switching to the fragment already shown does nothing, for example when the active tab is
		// tapped again.
		if (fragment.equals(currentFragment)) {
			return;
		}

		fragment.setOnActionListener(this);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		if (currentFragment != null) {
			transaction.hide(currentFragment);
			currentFragment.onBack();
		}

		fragment.setArg(arg);
		fragment.setFromHideToShow(true);
		// The first visit adds the fragment under its page number as tag; later visits show it and
		// call onResume by hand, because hide and show do not run that lifecycle callback.
		if (!fragment.isAdded()) {
			transaction.add(R.id.fragment_container, fragment,
					String.valueOf(fragment.getPageNumber()));
		} else {
			transaction.show(fragment);
			fragment.onResume();
		}

		// Allows committing after state has been saved, since switches can also come from
		// onNewIntent or key handling.
		transaction.commitAllowingStateLoss();

		if (!isBack) {
			// Builds the back chain: going from main page to complete sets complete's previous
			// fragment to main page.
			fragment.setPreFragment(currentFragment);
		}

		currentFragment = fragment;
		screen = fragment.getPageNumber();
		mTitle.setText(fragment.getTitle());

		if (currentFragment.canBack()) {
			mViewBack.setVisibility(View.VISIBLE);
		} else {
			mViewBack.setVisibility(View.INVISIBLE);
		}

		if (currentFragment.hasMenu()) {
			mViewMenu.setVisibility(View.VISIBLE);
		} else {
			// hide
			mViewMenu.setVisibility(View.INVISIBLE);
		}

		// Only screens 0 and 1 have tabs; screen 2 clears the tab selection.
		if (screen == SCREEN_MAINPAGE || screen == SCREEN_USER) {
			if (mSelectedBtn != null) {
				mSelectedBtn.setSelected(false);
			}
			mTabBtn[screen].setSelected(true);
			mSelectedBtn = mTabBtn[screen];
		} else {
			if (mSelectedBtn != null) {
				mSelectedBtn.setSelected(false);
				mSelectedBtn = null;
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// The fragment handles the key first and returns true when it consumed it.
		if (!currentFragment.onKeyUp(keyCode, event)) {
			// isTracking and not canceled confirm that this key-up ends a press whose key-down was
			// seen here.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.isTracking()
					&& !event.isCanceled()) {
				if (currentFragment.canBack()) {
					OnAction(currentFragment.getId(),
							MainActivity.ACTION_RETURN, 0,
							currentFragment.getBackArg());
					return true;
				}
			} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isTracking()
					&& !event.isCanceled()) {
				if (currentFragment.hasMenu()) {
					mViewMenu.performClick();
				}
			}

			return super.onKeyUp(keyCode, event);
		}

		return true;
	}

	@Override
	public void OnAction(int page, int action, int code, Bundle arg) {
		switch (action) {
		case ACTION_RETURN:
			// A null previous fragment sends switchFragment to the main page.
			switchFragment(currentFragment.getPreFragment(), true, arg);
			break;
		case ACTION_SWITCH_SCREEN:
			switchFragment(fragments[code], false, arg);
			break;
		case ACTION_EXIT:
			exit();
			break;
		case ACTION_SHOW_WAITING_DLG:
			showNetProcDiag();
			break;
		case ACTION_CLOSE_WAITING_DLG:
			closeNetProcDiag();
		default:
			break;
		}
	}

	@Override
	public void processAction(int action, OnActionResultListener listener) {

	}

	@Override
	public Bundle getArguments(int page, int arguments) {
		Bundle bundle = new Bundle();

		return bundle;
	}

	private void exit() {
		// Clears all of the app's notifications before the activity finishes.
		NotificationManager notifymanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifymanager.cancelAll();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			OnAction(currentFragment.getId(), MainActivity.ACTION_RETURN, 0,
					currentFragment.getBackArg());
			break;
		case R.id.menu:
			// The menu dialog is created on first use and reused on later taps.
			if (mMenuDialog == null) {
				mMenuDialog = new MenuDialog(this);
				mMenuDialog.setParent(getWindow().getDecorView())
						.addMenuItem(MENU_ID_ABOUT, "关于我们")
						.addMenuItem(MENU_ID_EXIT, "退出系统")
						.setOnClickListener(this);
			}
			mMenuDialog.show();
			break;
		case R.id.btn_mainpage:
		case R.id.btn_user:
			switchFragment(fragments[(Integer) v.getTag()], false, null);
			break;
		default:
			break;
		}

	}

	@Override
	public void OnMenuItemClick(int id) {
		switch (id) {
		case MENU_ID_ABOUT:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			break;
		case MENU_ID_EXIT:
			// finish leads to onDestroy, which logs out because this is not a configuration
			// change.
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful WebActivity result with "finish" set to true closes this activity as well.
		if (requestCode == WebActivity.WEBACTIVITY_RESULT
				&& Activity.RESULT_OK == resultCode) {
			if (data != null && data.getBooleanExtra("finish", false)) {
				finish();
			}
		}
	}

	private void logout() {
		// The request runs with empty callbacks, so its result is not checked.
		SimpleRequest request = new SimpleRequest("server/user/logout",
				BaseClient.Method.GET);
		request.putParam("sessionId", App.getInstance().SessionId);
		request.request(new BaseClient.RequestHandler() {

			@Override
			public void onSuccess(String response) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFailed(int statusCode, String err) {
			}
		});
	}
}
