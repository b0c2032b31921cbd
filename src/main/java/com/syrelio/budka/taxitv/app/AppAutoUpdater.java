/*
 * Downloads a newer APK named in the app settings and installs it through a root shell, retrying
 * later if the download fails. checkForAutoUpdate stores the settings and runs the guards,
 * downloadAPK starts an asynchronous OkHttp call, and its callbacks post back to the main looper.
 * From there downloadAPKSucceeded installs the file, while downloadAPKFailed warns and schedules
 * one new check after a delay. Network callbacks never change the flags themselves; they post to
 * the main looper, and the flags then stop overlapping downloads, duplicate retries and repeat
 * downloads of a URL already fetched.
 */
package com.syrelio.budka.taxitv.app;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.syrelio.budka.taxitv.GeoScreenApp;
import com.syrelio.budka.taxitv.interfaces.IGeoScreenApp;
import com.syrelio.budka.taxitv.models.AppSettings;
import com.syrelio.budka.taxitv.models.Event;
import com.syrelio.budka.taxitv.utils.CallWithTimeout;
import com.syrelio.budka.taxitv.utils.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class AppAutoUpdater {
	/**
	 * Given in seconds and multiplied by 1000 for postDelayed, so retries come every five minutes.
	 */
	static final int CheckForUpdateDefaultDelay = 300; // in seconds

	private final IGeoScreenApp app;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AppSettings latestSettings;
	private boolean isCheckScheduled;
	private boolean isDownloadingLatestAPK;
	/**
	 * Encoded URL of the last APK saved to disk; it is set before installing, so the guard skips
	 * that URL from then on even if the install fails.
	 */
	private String downloadedLatestAPKUrl = "";

	public AppAutoUpdater(IGeoScreenApp app) {
		this.app = app;
	}

	public void checkForAutoUpdate(AppSettings settings) {
		latestSettings = settings;
		checkForAutoUpdate();
	}

	private void warn(String msg, String longMsg) {
		app.eventService().warn(Event.Type.AppAutoUpdater, msg, longMsg);
	}

	/**
	 * Stops when settings are missing, auto-update is off, the URL is empty, or the encoded URL
	 * matches the one already downloaded.
	 */
	private void checkForAutoUpdate() {
		if (latestSettings == null ||
			!latestSettings.isAutoUpdateModeOn() ||
			latestSettings.getLatestAPKURL().isEmpty() ||
			getEncodedURL(latestSettings.getLatestAPKURL()).equals(downloadedLatestAPKUrl))
		{
			return;
		}

		// A zero version code is treated as unknown, and nothing is compared against it.
		int curVersionCode = app.appVersionCode();

		if (curVersionCode == 0) {
			warn("Cannot get current version code checkForAutoUpdate()", null);
			return;
		}

		// Updates only to a strictly higher version code; a device without root just logs a
		// warning.
		if (curVersionCode < latestSettings.getLatestVersionCode()) {
			try {
				boolean isDeviceRooted = app.systemInfo().isDeviceRooted();

				if (isDeviceRooted) {
					downloadAPK(getEncodedURL(latestSettings.getLatestAPKURL()));
				} else {
					warn("Cannot install auto-update since device is not rooted", null);
				}
			} catch (Throwable ex) {
				warn("Exception: checkForAutoUpdate() - unknown problem", Utils.getStackTrace(ex));
			}
		}
	}

	// returns true if we have dir to store APK
	private boolean checkDirForAPK() {
		File file = new File(GeoScreenApp.UpdateDir);

		if (file.isDirectory()) {
			return true;
		} else {
			return file.mkdirs();
		}
	}

	/**
	 * The directory check comes before the in-flight check, and the flag is set before enqueueing,
	 * so a second call while the download runs returns early.
	 */
	private void downloadAPK(final String URL) {
		if (!checkDirForAPK()) {
			warn("Cannot create folder for APK update at downloadAPK(final String URL) method",
				"Attempt to create \"" + GeoScreenApp.UpdateDir + "\" is failed");
			return; // cannot create folder for downloading
		}

		if (isDownloadingLatestAPK) {
			return;
		}

		Request request = new Request.Builder()
			.url(URL)
			.get()
			.build();

		// Builds a client from the base one, with a 300 s timeout for the whole call to allow for
		// large APK files.
		OkHttpClient client = app.geoScreenAPI().okhttpClient(URL).newBuilder()
			.callTimeout(300L, TimeUnit.SECONDS)
			.build();

		Call call = client.newCall(request);
		final CallWithTimeout callWithTimeout = new CallWithTimeout(call);

		isDownloadingLatestAPK = true;
		callWithTimeout.enqueue(new Callback() {
			@Override
			public void onResponse(Call call, Response response) {
				// Only status 200 with a body counts as success; any other code, including other
				// 2xx codes, goes to the failure path.
				boolean success = response.code() == 200 && response.body() != null;

				if (success) {
					try {
						// Writes to one fixed path and overwrites any earlier download.
						BufferedSink sink = Okio.buffer(Okio.sink(new File(getAPKFilePath())));

						try {
							sink.writeAll(response.body().source());
						} finally {
							sink.close();
						}

						mainHandler.post(() -> downloadAPKSucceeded(URL));
					} catch (Throwable ex) {
						mainHandler.post(() -> downloadAPKFailed(
							"APK downloading is failed - exception in file save",
							Utils.getStackTrace(
								"Attempt to download APK from \"" + URL + "\" is failed (http " +
									"response code = " + response.code() + ")", ex)
						));
					}
				} else {
					boolean hasBody = response.body() != null;

					mainHandler.post(() -> downloadAPKFailed(
						"APK downloading is failed - response code" + response.code(),
						("Attempt to download APK from \"" + URL + "\" is failed (http response code " +
							"= " + response.code() + "; has response body = " + hasBody + ")")
					));
				}
				// Closes the response on both branches; on success the body has already been read
				// into the file.
				response.close();
			}

			@Override
			public void onFailure(Call call, IOException ex) {
				mainHandler.post(() -> downloadAPKFailed(
					"APK downloading is failed - http.onFailure",
					Utils.getStackTrace("Attempt to download APK from \"" + URL + "\" is " +
						"failed (http response code = -1)", ex)
				));
			}
		});
	}

	private void downloadAPKFailed(String msg, String longMsg) {
		isDownloadingLatestAPK = false;

		warn(msg, longMsg);
		checkForAutoUpdateAfterDelay();
	}

	/**
	 * Installs only if the current settings still point to this URL; if they changed during the
	 * download, nothing is installed and no retry is scheduled here.
	 */
	private void downloadAPKSucceeded(String URL) {
		isDownloadingLatestAPK = false;

		if (latestSettings != null &&
			getEncodedURL(latestSettings.getLatestAPKURL()).equals(URL)) {
			downloadedLatestAPKUrl = URL;
			installAPK();
		}
	}

	/**
	 * Allows one pending retry at a time, so repeated failures don't stack timers.
	 */
	private void checkForAutoUpdateAfterDelay() {
		if (isCheckScheduled) {
			return; // check after delay already scheduled
		}

		isCheckScheduled = true;

		(new Handler()).postDelayed(() -> {
			isCheckScheduled = false;
			checkForAutoUpdate();
		}, CheckForUpdateDefaultDelay * 1000);
	}

	/**
	 * Stops background services, then pipes commands into su: the library path matches the ABI, pm
	 * install -r replaces the app while keeping its data, and am start relaunches the main
	 * activity.
	 */
	private void installAPK() {
		try {
			app.stopBackgroundServices();

			final String cmd = "pm install -r " + getAPKFilePath();
			final Process process = Runtime.getRuntime().exec("su");
			final DataOutputStream os = new DataOutputStream(process.getOutputStream());

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
				Build.SUPPORTED_64_BIT_ABIS.length > 0) {
				os.writeBytes("export LD_LIBRARY_PATH=/vendor/lib64:/system/lib64\n");
			} else {
				os.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n");
			}

			os.writeBytes(cmd + "\n");
			os.flush();

			os.writeBytes(
				"am start -n com.syrelio.budka.taxitv/com.syrelio.budka.taxitv.MainActivity -a android.intent.action.MAIN -c android.intent.category.LAUNCHER\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();

			(new Thread() {
				@Override
				public void run() {
					try {
						final Utils.WaitProcessResult waitProcessResult = Utils.waitProcess(process,
							180000 /* millis */);
						if (!waitProcessResult.exited) {
							process.destroy();
						}

						if (!waitProcessResult.exited || waitProcessResult.exitCode != 0) {
							mainHandler.post(() -> warn("installAPK process failed",
								"exited=" + waitProcessResult.exited + "; exitCode=" + waitProcessResult.exitCode));
						}
					} catch (Throwable ex) {
						mainHandler.post(() -> warn("Exception: installAPK wait process",
							Utils.getStackTrace(ex)));
					}
				}
			}).start();
		} catch (Throwable ex) {
			warn("Exception: installAPK()", Utils.getStackTrace(ex));
		}
	}

	private String getAPKFilePath() {
		return GeoScreenApp.UpdateDir + "gtv_update.apk";
	}

	/**
	 * Falls back to an empty string on an exception or a null result, so callers can compare with
	 * equals without a null check.
	 */
	private String getEncodedURL(String URL) {
		String encodedURL = "";

		try {
			encodedURL = Utils.getEncodedURL(URL);
		} catch (Throwable ex) {
			warn("Exception: getEncodedURL is failed for url [" + URL + "]",
				Utils.getStackTrace(ex));
		}

		return encodedURL != null ? encodedURL : "";
	}
}
