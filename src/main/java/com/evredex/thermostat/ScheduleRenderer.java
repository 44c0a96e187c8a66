/*
 * Holds the weekly heating schedule in static state and draws one summary bitmap for each
 * schedule. load splits three packed words into hour masks (schedules 1 to 3, with slot 0 empty)
 * and a per-day schedule assignment. It reads the timeslot labels from preferences and then
 * renders all four bitmaps. hasChanged compares a sensor's words with what was loaded, writeTo
 * packs the current state back, and saveTimeslots stores the labels. load must run first, since it
 * sets the context used for resources and preferences.
 */
package com.evredex.thermostat;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.evredex.R;
import com.evredex.model.AppConfig;
import com.evredex.model.SensorData;

public class ScheduleRenderer 
{
	public static Bitmap[] bitmaps = new Bitmap[4];
	public static Context context;
	public static long dayMasks[] = new long[4];
	public static int dayModes[] = new int[7];
	public static String[] timeslotLabels = new String[4];
	
	/**
	 * Returns the bitmap for the schedule assigned to the day (0 to 6). It is null until load has
	 * rendered it.
	 */
	public static Bitmap getDayBitmap(int day)
	{
		int index = dayModes[day];
		return bitmaps[index];
	}
	
	/**
	 * Example: hour bits 6–8 and 18–21 give ranges 6–9 and 18–22, so count is 2, the two-bar
	 * background is used, and two lines of labels are drawn.
	 */
	public static void renderBitmap(int index, float scale)
	{
		float startY = 0;
		float spaceY = 11.5f * scale;
		int labelOffset = 0;
		long mask = dayMasks[index];
		int hours[] = new int[30];
		int count = 0;
		boolean inRange = false;
		// collect up to four continuous hour ranges from the 24 hour bits
		for (int i = 0; i < 24; i++)
		{
			long value = (1 << i) & mask;
			if (value > 0)
			{
				if (!inRange)
				{
					inRange = true;
					count++;
					hours[count * 2 - 2] = i;
					hours[count * 2 - 1] = i + 1;
				}
				else
				{
					hours[count * 2 - 1] = i + 1;
				}
			}
			else
			{
				inRange = false;
			}
			// Scanning stops as soon as a fourth range starts, and only the first three ranges are
			// drawn as text.
			if (count >= 4)
			{
				count = 4;
				break;
			}

		}
		// When no hour bits are set, the plain bar_0 background is kept and no hour text is drawn.
		int resource = R.drawable.ui2_cal_bar_0;
		if (count == 1)
		{
			startY = 32 * scale;
			labelOffset = (int) (3 * scale);
			resource = R.drawable.ui2_cal_bar_1;
		}
		else if (count == 2)
		{
			startY = 27 * scale;
			labelOffset = (int) (3 * scale);
			resource = R.drawable.ui2_cal_bar_2;
		}
		else if (count == 3)
		{
			startY = 27 * scale;
			labelOffset = 0;
			resource = R.drawable.ui2_cal_bar_3;
		}
		else if (count == 4)
		{
			startY = 21 * scale;
			labelOffset = 0;
			resource = R.drawable.ui2_cal_bar_4;
		}
		float startY2 = startY + spaceY;
		float startY3 = startY2 + spaceY;
		
		Paint paint = new Paint();
		paint.setARGB(255, 255, 255, 255);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(10 * scale);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);	    
		// The output is 76 by 76 at base size. The resource is drawn from its 0–76 source square,
		// scaled to fill it.
		bitmaps[index] = Bitmap.createBitmap((int) (76 * scale), (int) (76 * scale), Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(bitmaps[index]);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
		Rect src = new Rect(0, 0, 76, 76);
		RectF dst = new RectF(0, 0, (int) (76 * scale), (int) (76 * scale));
		canvas.drawBitmap(bitmap, src, dst, null);
		
		if (count > 0)
		{
			canvas.drawText(hours[0] + "H", 20 * scale, startY + 14 * scale, paint);
			canvas.drawText(hours[1] + "H", 55 * scale, startY + 14 * scale, paint);
		}
		if (count > 1)
		{
			canvas.drawText(hours[2] + "H", 20 * scale, startY2 + 14 * scale, paint);
			canvas.drawText(hours[3] + "H", 55 * scale, startY2 + 14 * scale, paint);
		}
		if (count > 2)
		{
			canvas.drawText(hours[4] + "H", 20 * scale, startY3 + 14 * scale, paint);
			canvas.drawText(hours[5] + "H", 55 * scale, startY3 + 14 * scale, paint);
		}
		paint.setTextSize(12 * scale);
		// For one or two ranges, the label baseline moves down by labelOffset.
		canvas.drawText(timeslotLabels[index], 38 * scale, 20 * scale + labelOffset, paint);
	}
	
	public static void load(SensorData d, Context c, float scale)
	{
		context = c;
		dayMasks[0] = 0;
		// The low 24 bits hold one bit per hour of the day.
		dayMasks[1] = d.timeA & 0xFFFFFF;
		dayMasks[2] = d.timeB & 0xFFFFFF;
		dayMasks[3] = d.timeC & 0xFFFFFF;
		
		// bits 24..30 assign each of the 7 days to one of the three schedules
		for (int i = 0; i < 7; i++)
		{
			int mask = (16777216 << i);
			long valueA = (d.timeA & mask);
			long valueB = (d.timeB & mask);
			long valueC = (d.timeC & mask);
			
			// A day with no bit in any word stays on schedule 0. When a day bit is set in more
			// than one word, A wins over B, and B wins over C.
			dayModes[i] = 0;
			if (valueA > 0)
			{
				dayModes[i] = 1;				
			}
			else if (valueB > 0)
			{
				dayModes[i] = 2;				
			}
			else if (valueC > 0)
			{
				dayModes[i] = 3;
			}
		}
		// Labels default to the resource string followed by the index when no value is saved.
		SharedPreferences preferences = context.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
		for (int i = 0; i < 4; i++)
		{
			String key = "thermostat_timeslots" + i;
			String name = c.getResources().getString(R.string.thermostat_timeslots) + i;
			timeslotLabels[i] = preferences.getString(key, name);	
			// Rendering needs context and the labels, so both are set before this call.
			ScheduleRenderer.renderBitmap(i, scale);
		}		
	}
	
	/**
	 * Returns true if any hour mask or any day assignment differs from what load stored. It uses
	 * the same A, then B, then C rule as load.
	 */
	public static boolean hasChanged(SensorData d)
	{
		if (dayMasks[1] == (d.timeA & 0xFFFFFF) && dayMasks[2] == (d.timeB & 0xFFFFFF) && dayMasks[3] == (d.timeC & 0xFFFFFF))
		{
			for (int i = 0; i < 7; i++)
			{
				int mask = (16777216 << i);
				int index = 0;								
				if ((d.timeA & mask) > 0)
				{
					index = 1;				
				}
				else if ((d.timeB & mask) > 0)
				{
					index = 2;				
				}
				else if ((d.timeC & mask) > 0)
				{
					index = 3;
				}
				if (dayModes[i] != index)
				{
					return true;
				}
			}			
			return false;			
		}
		else
		{
			return true;
		}
	}
	
	public static Bitmap getBitmap(int index)
	{
		return bitmaps[index];
	}
	
	/**
	 * Writes the labels under the same keys that load reads. The context set by load must be
	 * available.
	 */
	public static void saveTimeslots()
	{
		SharedPreferences preferences = context.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for (int i = 0; i < 4; i++)
		{
			String key = "thermostat_timeslots" + i;
			editor.putString(key, timeslotLabels[i]);
		}
		editor.commit();
	}

	/**
	 * Example: if dayModes[2] is 1, then 1 << 26 is added to timeA on top of its hour bits. Hour
	 * bits end at bit 23 and day bits start at 24, so the sums do not carry between them. It
	 * always returns true.
	 */
	static boolean writeTo(SensorData d)
	{
		long timeMask[] = new long[3];
		for (int i = 0; i < 3; i++)
		{
			timeMask[i] = 0;
		}
		for (int i = 0; i < 3; i++)
		{
			timeMask[i] += dayMasks[i + 1];
		}
		for (int i = 0; i < 7; i++)
		{
			int mask = 16777216 << i;
			if (dayModes[i] > 0)
			{
				timeMask[dayModes[i] - 1] += mask;
			}
		}		
		d.timeA = timeMask[0];
		d.timeB = timeMask[1];
		d.timeC = timeMask[2];		
		return true;
	}
}
