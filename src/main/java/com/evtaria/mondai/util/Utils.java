package com.evtaria.mondai.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class Utils {

	/**
	 * "m:ss" below an hour, "h:mm:ss" from an hour up.
	 */
	public static String milliSecondsToTimer(long milliseconds) {
		long hours = milliseconds / 3600000;
		long minutes = milliseconds / 60000 % 60;
		long seconds = milliseconds / 1000 % 60;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

	/**
	 * current as a whole percentage of total; 0 while total is 0.
	 */
	public static int getProgressPercentage(long currentDuration, long totalDuration) {
		if (totalDuration == 0) {
			return 0;
		}
		return (int) (currentDuration * 100 / totalDuration);
	}

	/**
	 * The position in ms at that percentage of totalDuration.
	 */
	public static int progressToTimer(int progress, int totalDuration) {
		return (int) ((long) progress * totalDuration / 100);
	}

	/**
	 * The image at that asset path, or null where there is none.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String filePath) {
		try (InputStream in = context.getAssets().open(filePath)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
	}
}
