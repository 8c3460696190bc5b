/*
 * Looks up resource ids by name at runtime through Resources.getIdentifier, limited to the
 * application's own package. The first getController call lazily creates a single instance from
 * the application context, and that instance is then shared. The typed getters only choose the
 * resource type string. A lookup that finds nothing returns 0 and logs the type and name it tried.
 */
package com.iflytek.update.util.system;

import android.content.Context;
import android.content.res.Resources;

import com.iflytek.update.util.log.Logging;

public class ResouceController {
	private static final String TAG = ResouceController.class.getName();

	private static ResouceController mInstance = null;

	private final String mDrawable = "drawable";
	private final String mId = "id";
	private final String mLayout = "layout";
	private final String mAnim = "anim";
	private final String mStyle = "style";
	private final String mString = "string";
	private final String mArray = "array";

	private Resources mResources;
	private final String mPkgName;

	private ResouceController(Context context) {
		mResources = context.getResources();
		mPkgName = context.getPackageName();
	}

	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
	public static synchronized ResouceController getController(Context context) {
		if (mInstance == null) {
			// Uses the application context so the shared instance does not keep a caller's
			// Activity. Later calls ignore their context argument.
			mInstance = new ResouceController(context.getApplicationContext());
		}

		return mInstance;
	}

	public int getAnim(String name) {
		return getResouce(name, mAnim);
	}

	public int getId(String name) {
		return getResouce(name, mId);
	}

	public int getDrawable(String name) {
		return getResouce(name, mDrawable);
	}

	public int getLayout(String name) {
		return getResouce(name, mLayout);
	}

	public int getStyle(String name) {
		return getResouce(name, mStyle);
	}

	public int getString(String name) {
		return getResouce(name, mString);
	}

	public int getArray(String name) {
		return getResouce(name, mArray);
	}

	private int getResouce(final String resourceName, final String resourceType) {
		int resouceId = mResources
				.getIdentifier(resourceName, resourceType, mPkgName);

		// getIdentifier returns 0 when no resource matches, and that 0 is returned as is. For
		// example, getDrawable("missing") logs and returns 0, so callers must check for 0.
		if (resouceId == 0) {
			Logging.d(TAG, "getRes(" + resourceType + "/ " + resourceName + ")");
			Logging.d(TAG, "Error getting resource. ");
		}

		return resouceId;
	}
}
