/*
 * Activity that shows the xy_chart layout, locked to portrait when AppConfig.modeInvalid is 0.
 */
package com.evredex.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.evredex.R;
import com.evredex.model.AppConfig;

public class MesureChartBuilder extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState); 
		if (AppConfig.modeInvalid == 0)
		{ 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.xy_chart); 
	}
}
