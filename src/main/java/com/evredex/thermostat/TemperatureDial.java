/*
 * Implements a vertical drag control for a temperature target between 10 and 30 °C in steps of
 * 0.1. A press records the start point, each move recomputes the value from the total drag
 * distance, and setTemperature moves a knob image and a repeating ring image to match. Only a
 * release writes the value to the selected sensor's day or night target and notifies the listener.
 * setViews must run before any touch or setTemperature call, because both use the views it
 * supplies.
 */
package com.evredex.thermostat;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evredex.model.AppConfig;

public class TemperatureDial extends View implements View.OnTouchListener 
{
	/**
	 * Always clamped to 10–30 and rounded to one decimal by onDrag.
	 */
	float value;
	float downY, downValue; // where the finger went down, and the value then
	ImageView ring;
	ImageView knob;
	TextView valueText;
	boolean heatMode;
	
	/**
	 * Must be set before setViews, which multiplies the layout constants by it.
	 */
	public static float scale = 1f;
	/**
	 * Base values for the layout constants. setViews replaces all of them.
	 */
	static float ratio = 0.795f;
	static float arcOffset = 127.5f;
	static float arcStep = 11.955f;
	static int topOffset = 168;
	static int bottomOffset = -249;
	
	OnThermostatChangedListener listener = null;

	public TemperatureDial(Context context)
	{
		super(context);
		this.setOnTouchListener(this);		
	}
	
	private void onDrag(float y)
	{
		// Dragging down raises the value by the distance from where the finger went down, in one
		// move or many. Example: at scale 1 after setViews, arcStep is 7.97, so 79.7 px adds 1.0 °C.
		float temp = ((y - this.downY) / arcStep / 10f * scale + downValue);
		// Rounds to tenths. Example: 0.34 becomes 3.4, then 3, then 0.3.
		temp = Math.round(temp * 10);
		temp /= 10;
		if (value != temp)
		{
			value = temp > 30 ? 30 : temp;
			value = value < 10 ? 10 : value;					
			setTemperature(value);				
		}
	}
	
	/**
	 * heatMode decides whether the day target (type 0) or the night target (type 1) is written.
	 */
	private void notifyListener()
	{
		if (listener != null)
		{
			if (heatMode)
			{
				AppConfig.selectedView.item.sensor.dayTarget = value;
				listener.onValueChanged(0);
			}
			else
			{
				AppConfig.selectedView.item.sensor.nightTarget = value;
				listener.onValueChanged(1);
			}
		}
	}
	
	/**
	 * Example at scale 1 after setViews: 21.5 gives a knob offset of 85 × 0.53 = 45.05, which
	 * yields a top margin of 157. The ring offset is 45.05 − 5 × 7.97 = 5.2, which yields a top
	 * margin of −160.
	 */
	public void setTemperature(float temperature)
	{
		value = temperature > 30 ? 30 : temperature;
		value = value < 10 ? 10 : value;
		float knobOffset = 300 - value * 10;
		knobOffset *= ratio;
		// the ring moves by the fractional step and wraps around one arc length
		float ringOffset = knobOffset - (int)(300 - value * 10) % 10 * arcStep;
		
		// Keeps the ring within one arc length so the repeating image stays aligned.
		if (ringOffset > arcOffset)
		{
			ringOffset -= arcOffset;
		}
		else if (ringOffset < 0)
		{
			ringOffset += arcOffset;
		}		
		
		valueText.setText(value + "°C");
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) knob.getLayoutParams();
		params.topMargin = (int) knobOffset + topOffset;
		knob.setLayoutParams(params);
		
		params = (RelativeLayout.LayoutParams) ring.getLayoutParams();
		params.topMargin = (int) (ringOffset + bottomOffset);
		ring.setLayoutParams(params);
	}
	
	/**
	 * The layout fields are static, so this call sets them for every dial. Each call restarts from
	 * fixed base values, so repeated calls do not compound. The int offsets are truncated after
	 * scaling.
	 */
	public void setViews(ImageView ring, ImageView knob, TextView valueText, boolean heatMode)
	{
		this.ring = ring;
		this.knob = knob;
		this.heatMode = heatMode;
		this.valueText = valueText;	
		ratio = 0.53f;
		arcOffset = 85f;
		arcStep = 7.97f;
		topOffset = 112;
		bottomOffset = -166;
		ratio *= scale;
		arcOffset *= scale;
		arcStep *= scale;
		topOffset *= scale;
		bottomOffset *= scale;
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		int eventType = event.getAction();
		System.out.println(eventType + " " + event.getX() + " " + event.getY());
		switch (eventType) 
		{
			// Falls through to MOVE. onDrag where the finger went down changes nothing.
			case MotionEvent.ACTION_DOWN:
				this.downY = event.getY();
				this.downValue = value;
				if (listener != null)
				{
					listener.onPressed();
				}
			case MotionEvent.ACTION_MOVE:				
			{
				onDrag(event.getY());
			}
				return true;			
			// Applies the final drag position, then reports it. This is the only point where the
			// listener gets a value.
			case MotionEvent.ACTION_UP:			
			case MotionEvent.ACTION_CANCEL:			
			case MotionEvent.ACTION_OUTSIDE:
			{
				onDrag(event.getY());
				notifyListener();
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
