/*
 * Application subclass whose onCreate only runs the default setup.
 */
package com.selvero.common;

import android.app.Application;

public class ActivityApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
