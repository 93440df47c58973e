package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's MobclickAgent, which no package registry serves. It sends
 * nothing and only logs each call.
 */
public class MobclickAgent {

	private static final String LOG_TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.i(LOG_TAG, "onError " + context.getClass().getName());
	}

	public static void onResume(Context context) {
		Log.i(LOG_TAG, "onResume " + context.getClass().getName());
	}

	public static void onPause(Context context) {
		Log.i(LOG_TAG, "onPause " + context.getClass().getName());
	}
}
