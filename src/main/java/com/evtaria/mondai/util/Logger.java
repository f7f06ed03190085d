package com.evtaria.mondai.util;

import android.util.Log;

public class Logger {

	/**
	 * Logs the class and method that called it.
	 */
	public static void d() {
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		Log.d(caller.getClassName(), caller.getMethodName());
	}
}
