/*
 * Acts as the app's Application: onCreate keeps the instance in a static field for getContext and
 * installs a default uncaught-exception handler that writes a crash report before handing over to
 * the earlier handler.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The Application. It gives its context to the rest of the app and saves a crash report for every
 * uncaught exception.
 */
public class ApplicationDelegate extends Application {

	/**
	 * Null until onCreate runs.
	 */
	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;

		// The report is saved first, then the handler that was there before still ends the app.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Runs on the thread that threw.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			CrashReporter.getInstance().saveCrashReportToFile(throwable);
			if (previousHandler != null) {
				previousHandler.uncaughtException(thread, throwable);
			}
		});
	}
}
