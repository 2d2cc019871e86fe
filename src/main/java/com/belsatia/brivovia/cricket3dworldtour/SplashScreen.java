/*
 * Shows the splash layout, then after 3000 ms opens LevelSelectorActivity and finishes itself. The
 * static movenext flag spans all instances, so only one delayed launch is scheduled at a time, and
 * pressing back cancels it.
 */
package com.belsatia.brivovia.cricket3dworldtour;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class SplashScreen extends Activity {

	Handler handler = new Handler();
	Runnable runable;
	static boolean movenext=true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);
		
		if(movenext){
			movenext=false;
			handler.postDelayed(runable=new Runnable() {
				
				@Override
				public void run() {
					movenext=true;
					Intent i = new Intent(SplashScreen.this, LevelSelectorActivity.class);
					startActivity(i);
					SplashScreen.this.finish();
					
				}
			}, 3000);
		}
	}
	@Override
	public void onBackPressed() {
        // Reset first so that a later splash can schedule its launch again.
        movenext=true;
		handler.removeCallbacks(runable);
        this.finish();
    }
}
