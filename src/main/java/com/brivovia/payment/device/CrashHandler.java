/*
 * Installs itself as the process-wide handler for uncaught exceptions and turns each crash into a
 * text report of package details, device details and stack traces, which it posts to the log
 * server. When the post fails, the report is URL-encoded and written as a ".stacktrace" file in
 * the log directory. Those files are retried in the background when the handler is built, and
 * again on each crash before the new report is saved. On a crash, order state and pending logs are
 * persisted first, then the process is killed. Uploaded files are deleted, or in debug mode
 * renamed so they are not picked up again.
 */
package com.brivovia.payment.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import com.brivovia.payment.device.http.FormPoster;
import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.LogFileManager;
import com.brivovia.payment.sdk.log.LogFormatter;
import com.brivovia.payment.sdk.log.LogUploader;
import com.brivovia.payment.sdk.log.Logger;
import com.brivovia.payment.sdk.order.GoogleSyncOrderOperator;
import com.brivovia.payment.sdk.order.HistoryOrderOperator;
import com.brivovia.payment.sdk.order.SyncOrderOperator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Used for the package manager, the system services queried in the device report, and the log
	 * directory location.
	 */
	Context context;

	public CrashHandler(Context context) {
		this.context = context;
		// The earlier default handler is not kept or called, so from here on this instance alone
		// handles uncaught exceptions on every thread.
		Thread.setDefaultUncaughtExceptionHandler(this);
		// Stored reports are retried on the pool so construction does not wait on file or network
		// work; any exception is only printed.
		ThreadPool.execute(new Runnable() {
			public void run() {
				try {
					resendPendingCrashes();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * printStackTrace already prints nested "Caused by" sections; the direct cause is printed
	 * again in full under its own header, while deeper causes appear only inside those traces.
	 */
	private String getStackTraceString(Throwable tr) {
		StringBuilder builder = new StringBuilder();
		builder.append("==== Stack Trace ====\n");

		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		tr.printStackTrace(printWriter);
		builder.append(result.toString()).append('\n');

		Throwable cause = tr.getCause();
		if (cause != null) {
			final Writer causeResult = new StringWriter();
			cause.printStackTrace(new PrintWriter(causeResult));
			builder.append("==== Root Cause ====\n");
			builder.append(causeResult.toString()).append('\n');
		}
		printWriter.close();
		return builder.toString();
	}

	/**
	 * A fresh formatter per call means no SimpleDateFormat instance is shared between threads.
	 */
	private String formatDate(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * The result of delete is ignored, so a file that cannot be removed stays and is retried
	 * later.
	 */
	private void deleteFiles(File[] files) {
		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * Files are sent one at a time, each wrapped in a one-element array, so a failed upload leaves
	 * only that file in place for the next retry. A null array, which listFiles returns when the
	 * directory is missing, does nothing. In debug mode every "stacktrace" in the path is replaced
	 * by "read", e.g. "logs/1700000000000.stacktrace" becomes "logs/1700000000000.read", which the
	 * ".stacktrace" filter no longer matches.
	 */
	private void handleCrashFiles(File[] files, boolean isSessionCrash) {
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (uploadCrashFiles(new File[] { files[i] }, isSessionCrash)) {
					if (!Logger.debugEnabled) {
						deleteFiles(new File[] { files[i] });
					} else {
						try {
							String path = files[i].getPath();
							path = path.replace("stacktrace", "read");
							files[i].renameTo(new File(path));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * The report becomes the single element of a JSON array, sent as its string form in the
	 * "req_data" form field. The result is whatever FormPoster returns, or false if building or
	 * posting throws.
	 */
	private boolean sendReport(String report) {
		boolean successful = false;
		try {
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(0, report);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("req_data", jsonArray.toString());
			successful = new FormPoster().post(LogUploader.serverUrl, map);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return successful;
	}

	/**
	 * Only names ending in ".stacktrace" match, so files renamed to ".read" are skipped; listFiles
	 * gives null when the directory does not exist.
	 */
	private File[] listCrashFiles(File dir) {
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".stacktrace");
			}
		};
		return dir.listFiles(filter);
	}

	/**
	 * Read errors are swallowed, so the result may be partial or empty. The URL decoding at the
	 * end undoes the encoding applied in saveCrashReport before the file was written.
	 */
	private String readFileAsString(File file) {
		String string = "";
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(
					file)));
			char buffer[] = new char[1024];
			int readCount;
			while ((readCount = br.read(buffer)) != -1) {
				string += String.valueOf(buffer, 0, readCount);
			}
		} catch (Exception ex) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		string = URLDecoder.decode(string);
		return string;
	}

	/**
	 * Persists the Google sync-order store with CLEAR_ACTION, once for SYNC_TYPE and once for
	 * NOTIFY_TYPE.
	 */
	private void reportSession() {
		GoogleSyncOrderOperator.persistOrders(context, GoogleSyncOrderOperator.CLEAR_ACTION, GoogleSyncOrderOperator.SYNC_TYPE);
		GoogleSyncOrderOperator.persistOrders(context, GoogleSyncOrderOperator.CLEAR_ACTION, GoogleSyncOrderOperator.NOTIFY_TYPE);
	}

	/**
	 * The report is posted right away and is written to disk only when the post fails. The file
	 * name is the current time in milliseconds, e.g. "1700000000000.stacktrace", so names of equal
	 * length sort in time order.
	 */
	private void saveCrashReport(Throwable tr) {
		FileOutputStream fos = null;
		try {
			StringBuilder builder = new StringBuilder();
			builder.append("Crash Report (").append(formatDate(new Date()))
					.append(")\n\n");
			builder.append(getPackageInfoText()).append('\n');
			builder.append(getDeviceInfo()).append('\n');
			builder.append(getStackTraceString(tr)).append('\n');
			String report = LogFormatter.formatCrashLog(builder.toString());
			boolean successful = sendReport(report);
			if (!successful) {
				// Encoding turns line breaks and other special characters into escapes before the
				// report is written; readFileAsString decodes them again.
				report = URLEncoder.encode(report);
				String fileName = System.currentTimeMillis() + ".stacktrace";
				final String directory = LogFileManager.getInstance(context)
						.getLogDir();
				File dir = new File(directory);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File file = new File(dir, fileName);
				fos = new FileOutputStream(file);
				fos.write(report.getBytes("utf-8"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * Names are sorted in descending order so that files[0] is the newest, and only that one file
	 * is read and sent, so the array must not be empty. A stored report already holds the header
	 * and LogFormatter formatting from saveCrashReport. Only when isSessionCrash is true is a
	 * fresh header, with the current time, put before it; resendPendingCrashes passes false.
	 */
	private boolean uploadCrashFiles(File[] files, boolean isSessionCrash) {
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return -o1.getName().compareTo(o2.getName());
			}
		});
		File file = files[0];
		String report = readFileAsString(file);
		if (isSessionCrash) {
			StringBuilder builder = new StringBuilder();
			builder.append("Crash Report (").append(formatDate(new Date()))
					.append(")\n\n");
			builder.append(getPackageInfoText()).append('\n');
			builder.append(getDeviceInfo()).append('\n');
			builder.append(report);
			report = builder.toString();
		}
		return sendReport(report);
	}

	/**
	 * Both factors are widened to long before multiplying, e.g. 4096-byte blocks times 1,000,000
	 * free blocks gives 4,096,000,000 bytes, a value beyond the int range.
	 */
	private long getAvailableRomSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return blockSize * availableBlocks;
	}

	/**
	 * Total size of the data partition in bytes, computed the same way as the available size but
	 * from the total block count.
	 */
	private long getTotalRomSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		return blockSize * totalBlocks;
	}

	/**
	 * ROM sizes and available RAM are written as raw byte counts, and the screen size is the
	 * default display's width by height in pixels.
	 */
	private String getDeviceInfo() {
		StringBuilder builder = new StringBuilder();

		builder.append("==== Device Info ====\n");
		builder.append("Model: ").append(Build.MODEL).append('\n');
		builder.append("OS Version: ").append(Build.VERSION.RELEASE)
				.append('\n');
		builder.append("SDK Version: ").append(Build.VERSION.SDK).append('\n');
		builder.append("Device Name: ").append(Build.DEVICE).append('\n');
		builder.append("Product Name: ").append(Build.PRODUCT).append('\n');
		builder.append("Display: ").append(Build.DISPLAY).append('\n');
		builder.append("Brand: ").append(Build.BRAND).append('\n');

		builder.append("-------------------------------\n");
		builder.append("Available ROM: ").append(getAvailableRomSize())
				.append('\n');
		builder.append("Total ROM: ").append(getTotalRomSize()).append('\n');

		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		manager.getMemoryInfo(memoryInfo);
		builder.append("Available RAM: ").append(memoryInfo.availMem)
				.append('\n');

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		builder.append("Screen Resolution: ").append(display.getWidth())
				.append('x').append(display.getHeight()).append('\n');
		return builder.toString();
	}

	/**
	 * If the package cannot be found, only a single error line is returned, with no header.
	 * Install and update times come from PackageInfo on Gingerbread and later; older releases get
	 * only an update time, taken from the APK file's modification time.
	 */
	@SuppressLint("NewApi")
	private String getPackageInfoText() {
		StringBuilder builder = new StringBuilder();
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (pi == null) {
			builder.append("FATEL: ").append("PackageInfo is null")
					.append(", can't collect package info.");
		} else {
			builder.append("==== Package Info ====\n");
			builder.append("Time: ").append(formatDate(new Date())).append('\n');
			builder.append("Pkg Name: ").append(pi.packageName).append('\n');
			builder.append("Version Name: ").append(pi.versionName)
					.append('\n');
			builder.append("Version Code: ").append(pi.versionCode)
					.append('\n');
			builder.append("Build: ").append("20140711")
					.append('\n');
			builder.append("Channel ID: ")
					.append(DeviceHelper.getChannelId(context)).append('\n');
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				builder.append("First Install Time: ")
						.append(formatDate(new Date(pi.firstInstallTime)))
						.append('\n');
				builder.append("Last Update Time: ")
						.append(formatDate(new Date(pi.lastUpdateTime)))
						.append('\n');
			} else {
				File file = new File(pi.applicationInfo.sourceDir);
				builder.append("Last Update Time: ")
						.append(formatDate(new Date(file.lastModified())))
						.append('\n');
			}
		}
		return builder.toString();
	}

	/**
	 * Called in the background by the constructor and synchronously on the crashing thread by
	 * uncaughtException.
	 */
	public void resendPendingCrashes() {
		final File dir = new File(LogFileManager.getInstance(context)
				.getLogDir());
		File[] files = listCrashFiles(dir);
		handleCrashFiles(files, false);
	}

	/**
	 * Order state and pending logs are written first, so they are saved even if the network work
	 * below hangs or fails. Killing the process at the end keeps control from going back to the
	 * crashed thread.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable tr) {
		tr.printStackTrace(System.err);
		reportSession();
		HistoryOrderOperator.saveOrders(context, HistoryOrderOperator.FLUSH_ACTION);
		SyncOrderOperator.saveOrders(context, SyncOrderOperator.CLEAR_ACTION);
		try {
			// The log manager is taken from SdkGlobals.context rather than this handler's context.
			LogFileManager.getInstance(SdkGlobals.context).flushPendingLogs();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stored reports are retried before the new one is saved, so a report that fails to post
		// now is not posted a second time within the same crash.
		resendPendingCrashes();
		saveCrashReport(tr);
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
		System.exit(0);
	}
}
