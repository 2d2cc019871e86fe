/*
 * Tests that an uncaught exception on any thread makes CrashHandler write the two order queues to
 * storage and send the crash report to LogServer. When the report cannot be sent, it is kept as a
 * .stacktrace file and sent by the next CrashHandler. The custom runner turns CrashHandler's
 * System.exit into a no-op, so the test JVM keeps running. setUp resets the shared SDK state
 * before each test, and tearDown puts back the thread default handler that constructing a
 * CrashHandler replaces.
 */
package com.brivovia.payment.device;

import static com.brivovia.payment.sdk.log.LoggingTest.await;
import static com.brivovia.payment.sdk.log.LoggingTest.received;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.brivovia.payment.sdk.globals.SdkGlobals;
import com.brivovia.payment.sdk.log.LogFileManager;
import com.brivovia.payment.sdk.log.LogUploader;
import com.brivovia.payment.sdk.order.HistoryOrderOperator;
import com.brivovia.payment.sdk.order.SyncOrderOperator;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.Function;
import org.robolectric.util.ReflectionHelpers;

import standin.LogServer;

/**
 * The instrumented package makes Robolectric rewrite CrashHandler's bytecode, which is what lets
 * the exit interceptor reach its System.exit call.
 */
@RunWith(CrashHandlerTest.Runner.class)
@Config(instrumentedPackages = "com.brivovia.payment.device.CrashHandler")
public class CrashHandlerTest {

	/** Robolectric, with CrashHandler's last call, System.exit, returning instead of ending the test JVM. */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected Collection<Interceptor> findInterceptors() {
			List<Interceptor> interceptors = new ArrayList<Interceptor>(super.findInterceptors());
			interceptors.add(new ExitInterceptor());
			return interceptors;
		}
	}

	/**
	 * Matches calls to System.exit in instrumented code. Both ways Robolectric can dispatch an
	 * intercepted call (handle and getMethodHandle) lead to doing nothing.
	 */
	public static class ExitInterceptor extends Interceptor {
		public ExitInterceptor() {
			super(new MethodRef(System.class, "exit"));
		}

		/**
		 * Its signature, static with one int, must match System.exit's, or findStatic below fails
		 * with NoSuchMethodException.
		 */
		static void exit(int status) {
		}

		@Override
		public Function<Object, Object> handle(MethodSignature methodSignature) {
			// Returns null, since System.exit is void.
			return (theClass, value, params) -> null;
		}

		@Override
		public MethodHandle getMethodHandle(String methodName, MethodType type)
				throws NoSuchMethodException, IllegalAccessException {
			return MethodHandles.lookup().findStatic(ExitInterceptor.class, "exit", type);
		}
	}

	private Context context;

	/**
	 * Saved before any CrashHandler is built, so tearDown can restore it.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	@Before
	public void setUp() throws Exception {
		LogServer.start();
		// Clearing the received reports keeps one test's report from satisfying another test's
		// lookup.
		LogServer.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
		SdkGlobals.context = context;
		// Dropping the cached singleton makes LogFileManager start again with this test's context
		// and storage state.
		ReflectionHelpers.setStaticField(LogFileManager.class, "instance", null);
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
	}

	@Test
	public void anUncaughtExceptionSavesTheOrderQueuesAndSendsTheReport() throws Exception {
		SdkGlobals.payRequestQueue.clear();
		SdkGlobals.paymentQueue.clear();
		SdkGlobals.payRequestQueue.add(order("H1"));
		SdkGlobals.paymentQueue.add(order("S1"));
		new CrashHandler(context);
		crash("broken pay page");

		// Emptying the in-memory queues before reloading them proves the entries came back from
		// storage and were not simply left in memory.
		SdkGlobals.payRequestQueue.clear();
		SdkGlobals.paymentQueue.clear();
		HistoryOrderOperator.loadHistoryOrders(context);
		SyncOrderOperator.loadSyncOrders(context);
		assertTrue(SdkGlobals.payRequestQueue.get(0).containsKey("H1"));
		assertTrue(SdkGlobals.paymentQueue.get(0).containsKey("S1"));
		assertNotNull(received("java.lang.IllegalStateException: broken pay page"));
	}

	@Test
	public void aReportTheLogServerCannotTakeIsKeptAndSentAtTheNextStart() throws Exception {
		String serverUrl = LogUploader.serverUrl;
		// An unreachable host makes the upload fail. The finally block restores the real URL for
		// later tests even if the crash throws.
		LogUploader.serverUrl = "http://log.example:81/sdk/log.htm";
		try {
			new CrashHandler(context);
			crash("order queue corrupt");
		} finally {
			LogUploader.serverUrl = serverUrl;
		}
		File logDir = new File(LogFileManager.getInstance(context).getLogDir());
		File[] kept = logDir.listFiles((dir, name) -> name.endsWith(".stacktrace"));
		assertEquals(1, kept.length);
		assertNull(received("order queue corrupt"));

		// A second CrashHandler plays the next app start. await polls until the kept report has
		// arrived and its file has been deleted.
		new CrashHandler(context);
		await(() -> received("order queue corrupt") != null && !kept[0].exists());
	}

	/**
	 * The join, bounded at 20 s, lets the handler finish saving and sending before the caller's
	 * assertions run.
	 */
	private static void crash(String message) throws InterruptedException {
		Thread thread = new Thread(() -> {
			throw new IllegalStateException(message);
		});
		thread.start();
		thread.join(20000);
	}

	/**
	 * Builds a queue entry in the shape the queues hold: trade id mapped to an order JSON with an
	 * empty order_time.
	 */
	private static HashMap<String, JSONObject> order(String tradeId) throws Exception {
		HashMap<String, JSONObject> entry = new HashMap<String, JSONObject>();
		entry.put(tradeId, new JSONObject().put("orderId", tradeId).put("order_time", ""));
		return entry;
	}
}
