/*
 * Robolectric tests of the SDK's log pipeline. Logger lines reach LogServer as encrypted JSON
 * while the device is online. With no network, or when the upload target does not take them, they
 * go to a dated .dat file, and LogFileManager.uploadStoredLogs sends them later and removes the
 * file. setUp clears LogServer and resets the static Logger and LogFileManager state, so each test
 * starts with empty singletons and no file for today. received decrypts what the server got, and
 * await polls because the logging runs off the test thread.
 */
package com.brivovia.payment.sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.brivovia.payment.device.PaymentUtils;
import com.brivovia.payment.sdk.globals.SdkGlobals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.LogServer;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	private Context context;

	/**
	 * Path of today's log file, named yyyy-MM-dd.dat in the manager's log directory; it is deleted
	 * before each test, so its existence reflects only this test's writes.
	 */
	private File todaysFile;

	@Before
	public void setUp() throws Exception {
		LogServer.start();
		// Empties what the server has recorded, so received only finds lines sent by the current
		// test.
		LogServer.clear();
		// Reports external storage as mounted before the log directory is resolved below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		// Gives the SDK code that reads SdkGlobals.context this test's application.
		SdkGlobals.context = context;
		// a new app start: the SDK's log singletons belong to the previous test's application
		ReflectionHelpers.setStaticField(Logger.class, "uploader", null);
		ReflectionHelpers.setStaticField(Logger.class, "fileManager", null);
		ReflectionHelpers.setStaticField(LogFileManager.class, "instance", null);
		ReflectionHelpers.setStaticField(LogFileManager.class, "pendingLines", null);
		// The directory comes from the instance created after the reset, so it belongs to the
		// current application.
		String dir = LogFileManager.getInstance(context).getLogDir();
		todaysFile = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".dat");
		todaysFile.delete();
	}

	@Test
	public void actionAndErrorLinesReachTheLogServer() throws Exception {
		Logger.logAction("PayMainPage", "open");
		Logger.logError("OrderQuery", "query failed");
		// Logging returns before the upload happens, so the test waits until both lines are found.
		await(() -> received("acts=open") != null && received("msg=query failed") != null);

		JSONObject action = received("acts=open");
		assertEquals("2", action.getString("type"));
		assertTrue(action.getString("data").startsWith("ct="));
		// The action line's data is backtick-separated fields: it starts with ct= and ends with
		// cty, class and acts.
		assertTrue(action.getString("data").endsWith("`cty=" + SdkGlobals.country + "`class=PayMainPage`acts=open"));
		JSONObject error = received("msg=query failed");
		assertEquals("1", error.getString("type"));
		assertTrue(error.getString("data").startsWith("errcode=error`errtime="));
		assertTrue(error.getString("data").endsWith("`cty=" + SdkGlobals.country + "`class=OrderQuery`msg=query failed"));
		// Lines that were uploaded are never written to the day's file.
		assertFalse(todaysFile.exists());
	}

	@Test
	public void offlineLinesGoToTheDatFileAndAreUploadedWhenBackOnline() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back after the offline part.
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network makes the SDK see the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Logger.logAction("SmsSendingPage", "send sms");
		await(() -> todaysFile.exists());
		assertEquals(1, Files.readAllLines(todaysFile.toPath()).size());
		// An offline line is written to the file only, not sent.
		assertNull(received("acts=send sms"));

		shadowOf(cm).setActiveNetworkInfo(network);
		// Uploading stored lines is started explicitly; it is done once the server has the line
		// and the file is gone.
		LogFileManager.uploadStoredLogs(context);
		await(() -> received("acts=send sms") != null && !todaysFile.exists());

		// a write that fails once (a folder stands where the day's file goes) does not stop the later ones
		shadowOf(cm).setActiveNetworkInfo(null);
		todaysFile.mkdirs();
		Logger.logAction("SmsSendingPage", "resend");
		// A task posted to SdkGlobals.asyncHandler runs after work queued there before it, so
		// awaiting the latch waits past that work.
		CountDownLatch written = new CountDownLatch(1);
		SdkGlobals.asyncHandler.post(written::countDown);
		written.await();
		// Removing the folder lets the next write create the file.
		todaysFile.delete();
		Logger.logAction("SmsSendingPage", "send again");
		await(() -> todaysFile.exists());
		// Restores the network for the tests that follow.
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	@Test
	public void aLineTheLogServerDoesNotTakeIsKeptInTheDatFile() throws Exception {
		String serverUrl = LogUploader.serverUrl;
		// Uploads now go to a URL other than the log server's.
		LogUploader.serverUrl = "http://log.example:81/sdk/log.htm";
		try {
			Logger.logWarning("PaymentProcessPage", "order not found");
			await(() -> todaysFile.exists());
		} finally {
			// Restored in finally, so later tests upload normally even if await times out.
			LogUploader.serverUrl = serverUrl;
		}
		List<String> lines = Files.readAllLines(todaysFile.toPath());
		// Stored lines are encrypted, like uploaded ones; decrypting gives the same JSON line.
		JSONObject kept = new JSONObject(PaymentUtils.decryptPayload(lines.get(0)));
		assertEquals("1", kept.getString("type"));
		// A warning is stored as type 1, with errcode=warning at the start of its data.
		assertTrue(kept.getString("data").startsWith("errcode=warning`"));
	}

	@Test
	public void logFilesSevenDaysOldAreDeletedAndNewerOnesKept() throws Exception {
		LogFileManager manager = LogFileManager.getInstance(context);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		// 86400000 ms is one day, so this file is dated exactly 7 days before now, and the next
		// one 6 days before.
		File old = new File(manager.getLogDir(), day.format(new Date(now - 7 * 86400000L)) + ".dat");
		File recent = new File(manager.getLogDir(), day.format(new Date(now - 6 * 86400000L)) + ".dat");
		// Creates the log directory, which may not exist yet.
		old.getParentFile().mkdirs();
		old.createNewFile();
		recent.createNewFile();
		// Passing now as the reference date sets the boundary: 7 days old is deleted, 6 days old
		// is kept.
		manager.deleteExpiredLogs(new Date(now));
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	// the log line the log server received whose data contains text, or null
	public static JSONObject received(String text) throws Exception {
		// Each request body is a JSON array of encrypted line strings.
		for (String reqData : LogServer.received()) {
			JSONArray lines = new JSONArray(reqData);
			for (int i = 0; i < lines.length(); i++) {
				JSONObject line = new JSONObject(PaymentUtils.decryptPayload(lines.getString(i)));
				if (line.getString("data").contains(text)) {
					return line;
				}
			}
		}
		// The first matching line across all requests is returned; null means none has arrived
		// yet.
		return null;
	}

	public static void await(Callable<Boolean> condition) throws Exception {
		// Polls the condition every 20 ms for up to 10 s, then fails with "timed out"; a condition
		// that already holds returns without sleeping.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
