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
	private LinearLayout relativeLayout1;
	//定义横幅广告外层容器
	private LinearLayout relativeLayout2;
	
	private final String BANNER_PUB = "YOUR_BANNER_PUB_ID";//普通横幅 APK
	
	private final String INTERISITIAL_PUB = "YOUR_INTERSTITIAL_PUB_ID"; //综合插屏 SDK
	
	private final String APPWALL_PUB = "YOUR_APPWALL_PUB_ID"; //SDK应用墙测试
	
	private final String GIF_BANNER_PUB = "YOUR_GIF_BANNER_PUB_ID";//GIF横幅 SDK
	
	private final String GIF_INTERISITIAL_PUB = "YOUR_GIF_INTERSTITIAL_PUB_ID";//GIF插屏 SDK
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		
		AdSdk.getInstance().setAppPub(APPWALL_PUB);//初始应用墙
		
		relativeLayout1 = (LinearLayout)findViewById(R.id.AdContainer1);//获取外层容器
		relativeLayout2 = (LinearLayout)findViewById(R.id.AdContainer2);//获取外层容器
		
		Button btn = (Button)findViewById(R.id.bannerBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdSdk.getInstance().setBannerAd(BANNER_PUB, AdSize.BANNER, relativeLayout1);
				
			}
		});
		
		Button btn1 = (Button)findViewById(R.id.AdbannerBtn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdSdk.getInstance().setBannerAd(GIF_BANNER_PUB, AdSize.SMART_BANNER, relativeLayout2);
			}
		});
		
		Button btn2 = (Button)findViewById(R.id.AdbannerBtn3);
		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdSdk.getInstance().setInterstitialAd(INTERISITIAL_PUB);
				
			}
		});
		
		Button btn3 = (Button)findViewById(R.id.AdbannerBtn4);
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				AdSdk.getInstance().setInterstitialAd(GIF_INTERISITIAL_PUB);
			}
		});
		
		AdSdk.getInstance().notWhetherStartSilentDownload();
		
		AdSdk.getInstance().noInstallWindow();
		
		//记得要加的接口
		AdSdk.getInstance().activityStart(this);
		
		AdSdk.getInstance().setInterstitialAd(INTERISITIAL_PUB);
		
		AdSdk.getInstance().setShowAppList(true);
		
	}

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
