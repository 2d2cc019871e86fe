package com.belsatia.brivovia.cricket3dworldtour;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.GatewayServer;
import standin.LogServer;

/**
 * Starts the app as a user would (README: mvn test -Dtest=StartApp): the stand-ins come up (the payment gateway and
 * the log server), Robolectric launches SplashScreen, the app runs on from there, and each screen it opens is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void run() throws Exception {
		GatewayServer.start();
		LogServer.start();
		Activity screen = Robolectric.setupActivity(SplashScreen.class);
		for (int i = 0; i < 5 && screen != null; i++) {
			print(screen);
			// up to 10 s, in steps that let the app's own threads (the SDK's network calls) finish
			Intent next = null;
			for (int step = 0; step < 100 && next == null; step++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(next == null ? 50 : 0);
			}
			screen = next == null ? null : launch(next);
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
