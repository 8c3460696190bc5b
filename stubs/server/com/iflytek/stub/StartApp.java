/*
 * The app's start command, not a test of it: under Robolectric (standing in for an Android
 * device) it starts the stand-in backend/update server (StubServer), resolves the launcher
 * activity from the manifest (intent MAIN + LAUNCHER through the PackageManager), creates that
 * activity and prints what its screen shows: the visible texts, input hints and buttons.
 * Run from the project root:
 *   mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.iflytek.stub;

import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		System.out.println("server: " + server.url());

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setPackage(context.getPackageName());
		List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
		assertFalse("the manifest has no MAIN/LAUNCHER activity", found.isEmpty());
		ActivityInfo info = found.get(0).activityInfo;
		launch.setClassName(info.packageName, info.name);
		System.out.println("launcher: " + info.name);

		Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, launch).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("screen of " + activity.getClass().getSimpleName() + ":");
		print(activity.getWindow().getDecorView(), 1);
	}

	/** Walks the visible part of the view tree, one line per text, input or button */
	private static void print(View view, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String line = describe(view);
		if (line != null) {
			StringBuilder indent = new StringBuilder();
			for (int i = 0; i < depth; i++) {
				indent.append("  ");
			}
			System.out.println(indent + line);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), depth + 1);
			}
		}
	}

	private static String describe(View view) {
		String id = idName(view);
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			return "[input" + id + "] \"" + edit.getText() + "\"" + (edit.getHint() == null ? "" : " hint: \"" + edit.getHint() + "\"");
		}
		if (view instanceof CompoundButton) {
			CompoundButton box = (CompoundButton) view;
			return "[" + (box.isChecked() ? "x" : " ") + "] " + box.getText() + id;
		}
		if (view instanceof Button) {
			return "[button" + id + "] " + ((Button) view).getText();
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() == 0) {
				return view.isClickable() ? "[link" + id + "]" : null;
			}
			return (view.isClickable() ? "[link" + id + "] " : "") + text;
		}
		if (view instanceof ImageView && view.isClickable()) {
			CharSequence about = view.getContentDescription();
			return "[image button" + id + "]" + (about == null ? "" : " " + about);
		}
		return null;
	}

	private static String idName(View view) {
		if (view.getId() == View.NO_ID) {
			return "";
		}
		try {
			return " " + view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return "";
		}
	}
}
