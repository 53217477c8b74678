package com.selvero.common;

import android.app.Application;

import java.util.LinkedList;

/**
 * Application subclass whose onCreate adds nothing to the default.
 */
public class ActivityApp extends Application {
	static {
		new LinkedList<>();
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
