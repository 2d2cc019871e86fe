package com.brivovia.payment.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belsatia.brivovia.cricket3dworldtour.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import standin.GatewayServer;

/**
 * Shared by the SDK's tests: the app's settings, initialisation against the gateway stand-in, waiting and reading screens.
 */
public class PayTestSupport {

	/**
	 * The app's payment keys from its resources. GatewayApiTest puts the same values into
	 * SdkGlobals.
	 */
	public static Bundle settings() {
		Context app = RuntimeEnvironment.getApplication();
		Bundle settings = new Bundle();
		settings.putString("app_id", app.getString(R.string.payment_app_id));
		settings.putString("sign_key", app.getString(R.string.payment_sign_key));
		settings.putString("gateway_key", app.getString(R.string.payment_gateway_key));
		return settings;
	}

	/** SDKCore.initSDK against the gateway stand-in: what its listener heard, a Response or an SDKError. */
	public static Object init(Bundle settings) {
		GatewayServer.start();
		// A one-element array, so the anonymous listener can set it.
		final Object[] heard = new Object[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		SDKCore.initSDK(RuntimeEnvironment.getApplication(), settings, new SDKCallbackListener() {
			public void onSuccessful(int status, Response response) {
				heard[0] = response;
			}

			public void onErrorResponse(SDKError error) {
				heard[0] = error;
			}
		});
		// the crash handler would end the test JVM on any stray exception
		Thread.setDefaultUncaughtExceptionHandler(before);
		return await(new Callable<Object>() {
			public Object call() {
				return heard[0];
			}
		});
	}

	/** Runs the main looper until the condition gives something (the SDK's network calls run on their own threads). */
	public static <T> T await(Callable<T> condition) {
		try {
			// Up to 150 tries 100 ms apart gives about 15 seconds before "timed out".
			for (int i = 0; i < 150; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				T value = condition == null ? null : condition.call();
				// With no condition, one idle pass is the whole wait.
				if (condition == null) {
					return null;
				}
				// null and Boolean.FALSE both mean not yet.
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				Thread.sleep(100);
			}
		} catch (Exception e) {
			// An interrupt or the condition's own exception ends the wait.
			throw new IllegalStateException(e);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth first, with a view's text before its children's, so indexes follow the screen's order.
	 */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first view of that type under root, or the first TextView showing that text when text is given. */
	public static <T extends View> T find(View root, Class<T> type, String text) {
		// text may be given only with a TextView type, since root is cast to TextView.
		if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type, text);
				if (found != null) {
					return found;
				}
			}
		}
		// null when nothing under root matches.
		return null;
	}
}
