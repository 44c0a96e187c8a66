/*
 * Implements a horizontal mode selector with seven positions, each tied to a mode code and an
 * icon. A touch is read only at press and release, and one release moves the selection by at most
 * one step toward where the finger moved. updateView places the thumb image and swaps the icon
 * from the current index. setViews must be called before setMode or any touch, because updateView
 * uses the three images it supplies and setViews also rescales the shared step and start values.
 */
package com.evredex.thermostat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evredex.R;
import com.evredex.model.AppConfig;

public class ModeSlider extends View implements View.OnTouchListener 
{
	ImageView thumb;
	ImageView icon;
	ImageView indicator;
	float downX;
	OnThermostatChangedListener listener = null;
	int index = 0;	
	Context context;	
	public static float scale = 1f;
	
	/**
	 * modeValues and modeImages are paired by position. The position is the slider index, and
	 * setMode maps a code back to it.
	 */
	static int modeValues[] ={0, 16, 32, 6, 64, 48, 5};
	static int modeImages[] = {R.drawable.ui1_mode_sel_0, R.drawable.ui1_mode_sel_16, R.drawable.ui1_mode_sel_32, R.drawable.ui1_mode_sel_6, R.drawable.ui1_mode_sel_64, R.drawable.ui1_mode_sel_48, R.drawable.ui1_mode_sel_5};
	static float stepWidth = 21.9f;
	static float startX = -106.5f;

	public ModeSlider(Context context)
	{
		super(context);
		this.setOnTouchListener(this);	
		this.context = context;
	}
	
	/**
	 * Called once per release. The listener is told of a change whenever x differs from the press
	 * point, even when the index is already at an end and did not move.
	 */
	private void dragTo(float x)
	{
		if (x != this.downX)
		{
			if (index > 0 && x < downX)
			{
				index--;
				updateView();
			}
			else if (index < 6 && x > downX)
			{
				index++;
				updateView();
			}		
			if (listener != null)
			{
				// Writes the mode code into the selected sensor before type 2 is reported, so the
				// listener reads the new value.
				AppConfig.selectedView.item.sensor.mode = modeValues[index];
				listener.onValueChanged(2);
			}
		}
	}
	
	public void updateView()
	{
		float step = stepWidth;
		int value = modeValues[index]; 
		icon.setImageResource(modeImages[index]);		
		// Example: after setViews at scale 1, stepWidth is 14.6 and startX is -71, so index 3
		// gives -71 + 43.8 = -27.2, and the thumb's left margin becomes -27.
		float left = startX + step * index;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumb.getLayoutParams();
		params.leftMargin = (int) left;
		thumb.setLayoutParams(params);
		// The indicator shows only for mode code 0, which is index 0.
		if (value == 0)
		{
			indicator.setVisibility(View.VISIBLE);
		}
		else
		{
			indicator.setVisibility(View.INVISIBLE);
		}
		
	}
	
	/**
	 * Any code not in modeValues selects index 0.
	 */
	public void setMode(int value)
	{
		switch (value)
		{
			case 0: index = 0; break;
			case 16: index = 1; break;
			case 32: index = 2; break;
			case 6: index = 3; break;
			case 64: index = 4; break;
			case 48: index = 5; break;
			case 5: index = 6; break;
			default: index = 0; break;
		}
		updateView();		
	}
	
	
	public void setViews(ImageView thumb, ImageView icon, ImageView indicator)
	{
		this.thumb = thumb;
		this.icon = icon;
		this.indicator = indicator;
		// These fields are static, so this call changes the layout step for every ModeSlider.
		stepWidth = 14.6f * scale;
		startX = -71 * scale;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		int eventType = event.getAction();
		System.out.println(eventType + " " + event.getX() + " " + event.getY());
		switch (eventType) 
		{
			// Falls through to the MOVE case, so a press returns true and keeps receiving the
			// gesture, while moves do nothing.
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				if (listener != null)
				{
					listener.onPressed();
				}
			case MotionEvent.ACTION_MOVE:				
			{
			}
				return true;			
			// Release, cancel and outside all end the gesture with a single step decision.
			case MotionEvent.ACTION_UP:			
			case MotionEvent.ACTION_CANCEL:			
			case MotionEvent.ACTION_OUTSIDE:
			{
				dragTo(event.getX());
				return false;
			}
		}
		return true;
	}
	
	public void setOnThermostatChangedListener(OnThermostatChangedListener listener)
	{
		this.listener = listener;
	}

}
