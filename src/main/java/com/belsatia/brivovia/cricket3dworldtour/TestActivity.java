/*
 * Test screen that drives AdSdk from buttons and lifecycle callbacks. Two buttons load banners
 * into the two layout containers and two request interstitials, each with its own publisher id.
 * onCreate sets the app-wall publisher id and the SDK options, registers the activity and requests
 * an interstitial at once. Each lifecycle override then forwards to the matching AdSdk method
 * after calling super.
 */
package com.belsatia.brivovia.cricket3dworldtour;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.iinmobi.adsdk.AdSdk;
import com.iinmobi.adsdk.AdSize;

public class TestActivity extends Activity{
	//定义横幅广告外层容器
	private LinearLayout adContainer1;
	//定义横幅广告外层容器
	private LinearLayout adContainer2;
	
	/**
	 * INTERSTITIAL_PUB is used twice, by its button and at the end of onCreate, while every other
	 * publisher id is used once.
	 */
	private final String BANNER_PUB = "YOUR_BANNER_PUB_ID";//普通横幅 APK
	
	private final String INTERSTITIAL_PUB = "YOUR_INTERSTITIAL_PUB_ID"; //综合插屏 SDK
	
	private final String APPWALL_PUB = "YOUR_APPWALL_PUB_ID"; //SDK应用墙测试
	
	private final String GIF_BANNER_PUB = "YOUR_GIF_BANNER_PUB_ID";//GIF横幅 SDK
	
	private final String GIF_INTERSTITIAL_PUB = "YOUR_GIF_INTERSTITIAL_PUB_ID";//GIF插屏 SDK
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		AdSdk.getInstance().setAppPub(APPWALL_PUB);//初始应用墙
		
		adContainer1 = (LinearLayout)findViewById(R.id.AdContainer1);//获取外层容器
		adContainer2 = (LinearLayout)findViewById(R.id.AdContainer2);//获取外层容器
		
		Button bannerBtn = (Button)findViewById(R.id.bannerBtn);
		bannerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Each click calls setBannerAd again into the same container. This one uses
				// AdSize.BANNER, while the GIF button puts SMART_BANNER into adContainer2.
				AdSdk.getInstance().setBannerAd(BANNER_PUB, AdSize.BANNER, adContainer1);
				
			}
		});
		
		Button gifBannerBtn = (Button)findViewById(R.id.AdbannerBtn1);
		gifBannerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdSdk.getInstance().setBannerAd(GIF_BANNER_PUB, AdSize.SMART_BANNER, adContainer2);
			}
		});
		
		Button interstitialBtn = (Button)findViewById(R.id.AdbannerBtn3);
		interstitialBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdSdk.getInstance().setInterstitialAd(INTERSTITIAL_PUB);
				
			}
		});
		
		Button gifInterstitialBtn = (Button)findViewById(R.id.AdbannerBtn4);
		gifInterstitialBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdSdk.getInstance().setInterstitialAd(GIF_INTERSTITIAL_PUB);
			}
		});
		
		AdSdk.getInstance().notWhetherStartSilentDownload();
		
		AdSdk.getInstance().noInstallWindow();
		
		//记得要加的接口
		AdSdk.getInstance().activityStart(this);
		
		// Runs after activityStart, so an interstitial is requested as soon as the screen opens,
		// without a button press.
		AdSdk.getInstance().setInterstitialAd(INTERSTITIAL_PUB);
		
		AdSdk.getInstance().setShowAppList(true);
		
	}

	/**
	 * onStart follows onCreate, so on first launch activityStart runs twice. After the activity
	 * has been stopped, only this call registers it again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		AdSdk.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdSdk.getInstance().activityStop(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AdSdk.getInstance().activityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdSdk.getInstance().activityResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdSdk.getInstance().activityDestory(this);
	}
}
