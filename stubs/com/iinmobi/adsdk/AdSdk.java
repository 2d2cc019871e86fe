/*
 * Stand-in for the iinmobi ad SDK (an ad service, not rebuilt): only the members TestActivity calls.
 * A banner puts a placeholder view into the container it is handed, an interstitial shows a placeholder
 * dialog, and every call is written to Android's log under the tag "AdSdk".
 */
package com.iinmobi.adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdSdk {

	private static final String TAG = "AdSdk";
	private static final AdSdk INSTANCE = new AdSdk();
	private Activity activity;

	public static AdSdk getInstance() {
		return INSTANCE;
	}

	public void setAppPub(String pub) {
		Log.i(TAG, "setAppPub " + pub);
	}

	public void setBannerAd(String pub, AdSize size, LinearLayout container) {
		Log.i(TAG, "setBannerAd " + pub + " " + size);
		TextView banner = new TextView(container.getContext());
		banner.setText("Ad " + size + " " + pub);
		container.removeAllViews();
		container.addView(banner);
	}

	public void setInterstitialAd(String pub) {
		Log.i(TAG, "setInterstitialAd " + pub);
		if (activity != null && !activity.isFinishing()) {
			new AlertDialog.Builder(activity).setMessage("Interstitial ad " + pub).show();
		}
	}

	public void notWhetherStartSilentDownload() {
		Log.i(TAG, "notWhetherStartSilentDownload");
	}

	public void noInstallWindow() {
		Log.i(TAG, "noInstallWindow");
	}

	public void setShowAppList(boolean show) {
		Log.i(TAG, "setShowAppList " + show);
	}

	public void activityStart(Activity a) {
		activity = a;
		Log.i(TAG, "activityStart");
	}

	public void activityStop(Activity a) {
		Log.i(TAG, "activityStop");
	}

	public void activityPause(Activity a) {
		Log.i(TAG, "activityPause");
	}

	public void activityResume(Activity a) {
		Log.i(TAG, "activityResume");
	}

	public void activityDestory(Activity a) {
		activity = null;
		Log.i(TAG, "activityDestory");
	}
}
