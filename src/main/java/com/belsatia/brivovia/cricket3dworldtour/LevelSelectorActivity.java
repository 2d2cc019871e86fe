package com.belsatia.brivovia.cricket3dworldtour;

import android.app.Activity;
import android.os.Bundle;

public class LevelSelectorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_level_selector);
	}
}
