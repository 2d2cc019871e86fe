/*
 * Robolectric tests of the game's own screens. The splash tests run the main looper's clock
 * forward to check when, and whether, it starts the level selector. The ad test clicks the ad
 * buttons, drives the activity through pause, stop and destroy, and reads back the messages logged
 * under the AdSdk tag.
 */
package com.belsatia.brivovia.cricket3dworldtour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameScreensTest {

	@Test
	public void splashOpensLevelSelectorAfterThreeSeconds() {
		// Both splash tests set movenext to true before launching, so neither depends on the value
		// an earlier test left in the static field.
		SplashScreen.movenext = true;
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		android.view.ViewGroup content = splash.findViewById(android.R.id.content);
		assertEquals("Cricket 3D World Tour", ((TextView) content.getChildAt(0)).getText().toString());
		// 2900 ms then 200 more (3100 ms in all) bracket the three-second delay: nothing has
		// started just before it, and the level selector has started just after it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LevelSelectorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// launched again while the process lives, the splash moves on again
		SplashScreen again = Robolectric.setupActivity(SplashScreen.class);
		// The second launch gets its own full 3100 ms, so its move is timed from its own start and
		// not from the first splash's.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(LevelSelectorActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backDuringSplashFinishesWithoutGoingOn() {
		SplashScreen.movenext = true;
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		splash.onBackPressed();
		assertTrue(splash.isFinishing());
		// Five seconds is well past the delay, so a move still pending after back was pressed
		// would have shown up here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void adButtonsAndLifecycleReachTheAdSdk() {
		// Clearing the captured log first means only this test's AdSdk messages are counted.
		ShadowLog.clear();
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		TestActivity activity = controller.get();
		activity.findViewById(R.id.bannerBtn).performClick();
		activity.findViewById(R.id.AdbannerBtn1).performClick();
		activity.findViewById(R.id.AdbannerBtn3).performClick();
		activity.findViewById(R.id.AdbannerBtn4).performClick();
		// The lifecycle runs after all the clicks, so the last three AdSdk messages must be pause,
		// stop and destroy, in that order.
		controller.pause().stop().destroy();
		LinearLayout first = activity.findViewById(R.id.AdContainer1);
		LinearLayout second = activity.findViewById(R.id.AdContainer2);
		assertEquals("Ad BANNER YOUR_BANNER_PUB_ID", ((TextView) first.getChildAt(0)).getText().toString());
		assertEquals("Ad SMART_BANNER YOUR_GIF_BANNER_PUB_ID", ((TextView) second.getChildAt(0)).getText().toString());
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSdk")) {
			calls.add(item.msg);
		}
		assertTrue(calls.contains("setAppPub YOUR_APPWALL_PUB_ID"));
		assertTrue(calls.contains("setInterstitialAd YOUR_INTERSTITIAL_PUB_ID"));
		assertTrue(calls.contains("setInterstitialAd YOUR_GIF_INTERSTITIAL_PUB_ID"));
		// The strings must match the logged messages exactly, spelling included.
		assertEquals(calls.subList(calls.size() - 3, calls.size()),
				java.util.Arrays.asList("activityPause", "activityStop", "activityDestory"));
		// Resume is logged earlier, during setup(), so it is looked for anywhere in the list
		// rather than at the end.
		assertTrue(calls.contains("activityResume"));
	}
}
