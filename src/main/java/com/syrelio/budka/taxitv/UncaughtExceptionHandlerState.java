/*
 * Keeps a crash counter in SharedPreferences so the caller can tell whether unhandled exceptions
 * keep repeating within one boot. The expected order is loadFromPrefs, then reachedRebootLimit and
 * trackException against that state, then saveToPrefs to persist it. Counts only build up while
 * both the boot ID and the whole-minute bucket of elapsed realtime match the stored values.
 */
package com.syrelio.budka.taxitv;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.gson.JsonObject;

class UncaughtExceptionHandlerState {
	private static final String PREFS_KEY_COUNTER = "UEH_LAST_COUNTER";
	private static final String PREFS_KEY_ELAPSED_TIME = "UEH_LAST_ELAPSED_TIME";
	private static final String PREFS_KEY_BOOT_ID = "UEH_LAST_BOOT_ID";

	int lastCounter = 0;
	long lastElapsedTime = 0;
	String lastBootID = "";

	public static UncaughtExceptionHandlerState loadFromPrefs(SharedPreferences prefs) {
		UncaughtExceptionHandlerState state = new UncaughtExceptionHandlerState();

		state.lastBootID = prefs.getString(PREFS_KEY_BOOT_ID, "");
		state.lastCounter = prefs.getInt(PREFS_KEY_COUNTER, 0);
		state.lastElapsedTime = prefs.getLong(PREFS_KEY_ELAPSED_TIME, 0);

		return state;
	}

	/**
	 * Reads the stored state without changing it; e.g. lastCounter 6 stored in bucket 120000 gives
	 * true while the current bucket is also 120000, and false once it moves to 180000 or the boot
	 * ID differs.
	 */
	boolean reachedRebootLimit(String bootID) {
		long curElapsedTime = elapsedRealtimeRounded();

		return bootID.equals(lastBootID) &&
			curElapsedTime == lastElapsedTime &&
			lastCounter > 5; // if we had >5 unhandled exceptions within last minute
	}

	/**
	 * Adds one to the count when the boot and minute bucket match, and otherwise restarts at 1;
	 * this changes memory only, so saveToPrefs must follow for the count to survive a restart.
	 */
	int trackException(String bootID) {
		int counter;
		long curElapsedTime = elapsedRealtimeRounded();

		if (bootID.equals(lastBootID) && lastElapsedTime == curElapsedTime) {
			counter = lastCounter + 1;
		} else {
			counter = 1;
		}

		lastCounter = counter;
		lastBootID = bootID;
		lastElapsedTime = curElapsedTime;

		return counter;
	}

	void saveToPrefs(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PREFS_KEY_BOOT_ID, lastBootID);
		editor.putLong(PREFS_KEY_ELAPSED_TIME, lastElapsedTime);
		editor.putInt(PREFS_KEY_COUNTER, lastCounter);

		// commit writes synchronously, so the values are on disk before this returns even if the
		// process dies right after.
		editor.commit();
	}

	JsonObject toEventMsg() {
		JsonObject eventMsg = new JsonObject();

		eventMsg.addProperty("last_counter", lastCounter);
		eventMsg.addProperty("last_elapsed_time", lastElapsedTime);
		eventMsg.addProperty("last_boot_id", lastBootID);

		return eventMsg;
	}

	/**
	 * Rounds down to the start of the minute, e.g. 125000 ms becomes 120000; the buckets are
	 * aligned to the clock, so exceptions at 119 s and 121 s fall into different minutes.
	 */
	private long elapsedRealtimeRounded() {
		long elapsedRealtime = SystemClock.elapsedRealtime();

		return elapsedRealtime - (elapsedRealtime % 60000); // rounding to 1 minute
	}
}
