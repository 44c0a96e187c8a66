/*
 * Edits one preset slot through a name field and two rings of 12 sectors, where touching or
 * dragging across a sector toggles one bit of a 24-bit mask and its highlight image. Layout waits
 * for a measured container through a sleeping thread and uiHandler; layoutViews then scales the
 * static ring geometry, and loadSelection shows the slot's stored name and mask from
 * ScheduleRenderer. onTouch sends each point through hitTestRing, angleToSector and toggleIcon,
 * which share selectionMask, iconViews and lastSelected. Back returns index, mask and name as the
 * result that ActivityThermostat2 stores.
 */
package com.evredex.thermostat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evredex.R;
import com.evredex.model.AppConfig;
import com.evredex.other.WebPage;

import java.util.HashMap;
import java.util.Map;

public class ActivityThermostat3 extends Activity implements
		android.view.View.OnClickListener, View.OnTouchListener {

	final private Handler uiHandler;
	RelativeLayout frameLayout;

	/**
	 * ScheduleRenderer arrays are read at presetIndex + 1.
	 */
	int presetIndex;
	/**
	 * Bits 0-11 are ring 1 sectors, bits 12-23 ring 2 sectors.
	 */
	long selectionMask;

	float scale = 1;

	RelativeLayout.LayoutParams ring1Params;
	RelativeLayout.LayoutParams ring2Params;

	/**
	 * Static, so the latest layoutViews values are shared by all instances; the centre, distance
	 * and icon size defaults equal its formulas at scale 1.5.
	 */
	public static int ringMarginLeft = 6;
	public static int ringMarginTop  = 169;

	public static int ring2MarginLeft = 208;
	public static int ring2MarginTop  = 346;

	public static int iconSize = 264;

	public static float ring1CenterX = 138;
	public static float ring1CenterY = 300;

	public static float ring2CenterX = 340.5f;
	public static float ring2CenterY = 477;

	/**
	 * Squared inner and outer radii of each ring's touch band, compared with squared distances so
	 * no square root is needed.
	 */
	public static float minRingDistSq = 56.25f;
	public static float  maxRingDistSq = 14400;

	ImageView cursorView;

	/**
	 * Blocks re-toggling while the finger stays in one sector.
	 */
	int lastSelected;
	EditText nameField;

	/**
	 * Keyed by sector number as a string, so a deselect can remove the right view.
	 */
	private Map<String, ImageView> iconViews;
	RelativeLayout ringLayout;

	public ActivityThermostat3() {
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (layoutViews() == true) {
					loadSelection();
				}
			}
		};
		lastSelected =-1;
		this.cursorView = null;
		iconViews = new HashMap<String, ImageView>();
	}

	/**
	 * This version posts the message even when the sleep is interrupted.
	 */
	private void scheduleRedraw() {
		final Thread t = new Thread() {

		    @Override
		    public void run() {
		        try {
		            Thread.sleep(100);
		        } catch (final InterruptedException e) {
		            e.printStackTrace();
		        }
		        uiHandler.sendEmptyMessage(0);
		    }
		};

		t.start();
	}

	//-----------------------------------------------------------------------------
	private void onTouchSector(float ex, float ey) {
		final int index = hitTestRing(ex, ey);
		if (index == 0){
			return;
		}
		int offset = 0;
		float centerX = 0;
		float centerY = 0;
		RelativeLayout.LayoutParams params = null;
		if (index == 1) {
			params = ring1Params;
			centerX = ring1CenterX;
			centerY = ring1CenterY;
		}
		else if (index == 2){
			params = ring2Params;
			centerX = ring2CenterX;
			centerY = ring2CenterY;
			// Ring 2 sectors are offset by 12 so their bits follow ring 1's.
			offset = 12;
		}

		// y is flipped so up is positive.
		int sector = angleToSector(ex - centerX, (centerY - ey));

		final String h_name = "ui3_" + String.valueOf(sector+offset) + "h";
		// The deselect cursor uses the ring-local sector, while the select cursor uses the global
		// index.
		String cursorName = "ui3_c0_"
				+ String.valueOf(sector) + "h";
		String selectedCursorName = "ui3_c1_"
				+ String.valueOf(sector+offset) + "h";

		final int cur = sector+offset;
		if (cur == lastSelected){
			return;
		}

		toggleIcon(cur, h_name, cursorName, selectedCursorName, params);
	}

	private void addIconView(int index, RelativeLayout.LayoutParams params){
		int h_res = getResources().getIdentifier("ui3_" + index + "h", "drawable",
				getPackageName());

		ImageView newImage = new ImageView(this);
		newImage.setImageResource(h_res);

		ringLayout.addView(newImage, params);
		iconViews.put(String.valueOf(index), newImage);
	}

	/**
	 * Flips bit cur and adds or removes its highlight view in step, then places the cursor over
	 * the ring using the ring's params; e.g. cur 14 with its bit clear adds 16384 to the mask.
	 */
	private void toggleIcon(int cur, String h_name, String cursorName, String selectedCursorName, RelativeLayout.LayoutParams params) {

		if ((selectionMask & (1 << cur)) > 0) {
			selectionMask -= (1 << cur);

			ImageView view = iconViews.get(String.valueOf(cur));
			ringLayout.removeView(view);
			iconViews.remove(String.valueOf(cur));
		} else {
			selectionMask += (1 << cur);
			final int h_res = getResources().getIdentifier("ui3_" + cur + "h", "drawable",
					getPackageName());

			ImageView newImage = new ImageView(this);
			newImage.setImageResource(h_res);

			ringLayout.addView(newImage, params);
			iconViews.put(String.valueOf(cur), newImage);

			cursorName = selectedCursorName;
		}

		cursorView.setLayoutParams(params);
		final int cursorRes = getResources().getIdentifier(cursorName, "drawable",
				getPackageName());
		cursorView.setImageResource(cursorRes);

		lastSelected = cur;
	}

	//-----------------------------------------------------------------------------
	private int hitTestRing(float x, float y) {
		// Ring 1 is tested first and 0 means neither ring. At scale 1 a hit needs 5 < r < 80, and
		// the inner bound keeps the distance non-zero for angleToSector.
		final float centerX = ring1CenterX;
		final float centerY = ring1CenterY;

		int ret = 0;
		double dSquared = (x - centerX)*(x - centerX)
				+ (y - centerY) * (y  - centerY);
		if (dSquared < maxRingDistSq && dSquared > minRingDistSq){
			ret = 1;
		} else {
			final float centerX2 = ring2CenterX;
			final float centerY2 = ring2CenterY;
			dSquared = (x - centerX2) * (x - centerX2) + (y - centerY2) * (y - centerY2);
			if (dSquared < maxRingDistSq && dSquared > minRingDistSq){
				ret = 2;
			}
		}
		return ret;
	}

	private boolean layoutViews() {
		// 1 计算缩放比例
		frameLayout = (RelativeLayout) findViewById(R.id.frameLayout_thermostat);
		final int h = frameLayout.getHeight();
		final int w = frameLayout.getWidth();
		if (h == 0) {
			scheduleRedraw();
			return false;
		}

		// Same fit as ActivityThermostat2: the smaller of w / 320 and (h - 48) / 416.
		if (((h - 2 - 46) * 320 / 416) > w) {
			scale = (float) w / 320;
		}
		else {
			scale = ((float) ((h - 2) - 46) / 416);
		}

		// Rescales the shared geometry so the touch math matches the drawn rings.
		ringMarginLeft = (int) (4.6 * scale);
		ringMarginTop  = (int) (113 * scale);

		ring2MarginLeft = (int) (140.6 * scale);
		ring2MarginTop  = (int) (232.7 * scale);

		iconSize = (int) (176*scale);

		ring1CenterX = 92 * scale;
		ring1CenterY = 200 * scale;
		ring2CenterX = 227 * scale;
		ring2CenterY = 318 * scale;

		minRingDistSq = 25 * scale * scale;
		maxRingDistSq = 6400 * scale * scale;

		// 2 布局回调函数
		// 2-1 文本输入框
		nameField = (EditText) findViewById(R.id.ui3_name);
		nameField.clearFocus();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				(int) (166 * scale), (int) (33 * scale));
		params.topMargin = (int) (70 * scale);
		params.leftMargin = (int) (107 * scale);

		// Sets the text size in raw pixels, 9 * scale truncated, so it follows the layout scale.
		nameField.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(int) (9 * scale));
		nameField.setLayoutParams(params);

		// 2-2 背景
		final LinearLayout linear1 = (LinearLayout) findViewById(R.id.linear1);
		final RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
				(int) (320 * scale), ((int) (416 * scale) + 46));
		linear1.setLayoutParams(linearParams);

		// 2-4 在View上添加响应弹出窗口
		View my_layout = findViewById(R.id.my_layout);
		my_layout.requestFocus();

		View infoButton = findViewById(R.id.thermostat3_info);
		infoButton.setOnClickListener(this);

		ringLayout = (RelativeLayout) findViewById(R.id.rl_thermostat3);
		final LinearLayout.LayoutParams ringLayoutParams = new LinearLayout.LayoutParams((int) (320 * scale), (int) (416 * scale));
		ringLayout.setLayoutParams(ringLayoutParams);

		// set listener for this View without drawable
		View touchOverlay = new View(ActivityThermostat3.this);
		final RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams((int) (320 * scale), (int) (416 * scale));
		overlayParams.topMargin = 0;
		overlayParams.leftMargin = 0;
		// Inserted at child index 1, so views appended later stack above it.
		ringLayout.addView(touchOverlay, 1, overlayParams);
		touchOverlay.setOnTouchListener(this);

		// The cursor and every highlight on a ring share one params object and cover the same
		// square.
		ring1Params = new RelativeLayout.LayoutParams(iconSize, iconSize);
		ring1Params.leftMargin = ringMarginLeft;
		ring1Params.topMargin = ringMarginTop;

		ring2Params = new RelativeLayout.LayoutParams(iconSize, iconSize);
		ring2Params.leftMargin = ring2MarginLeft;
		ring2Params.topMargin = ring2MarginTop;

		cursorView = new ImageView(this);
		ringLayout.addView(cursorView);

		return true;
	}

	/**
	 * acos(y / r) is the angle from straight up, 0-180°; mirroring for x < 0 makes it clockwise
	 * over 0-360°, and 30° per sector gives the index. A point right of centre gives 90°, sector
	 * 3; one left of centre gives 270°, sector 9.
	 */
	private int angleToSector(float x, float y) {
		double distanceFromCenter = Math.sqrt(x * x + y * y);

		// *** This trick mimics atan2 since we're using cos (mirror it for the left half.)
		double radianAngle = Math.acos(y / distanceFromCenter);

		double degreeAngle = radianAngle * 180.0 / 3.14159265;
		if (x < 0) {
			degreeAngle = 360.0 - degreeAngle;
		}

		// *** Calculate hour from angle. Output can be 0-11, but with integer output.
		int sector = (int) (degreeAngle / 30.0);
		return sector;
	}

	/**
	 * Needs layoutViews first, which creates nameField and the ring params.
	 */
	private void loadSelection() {

		nameField.setText(
				ScheduleRenderer.timeslotLabels[presetIndex+1]);

		selectionMask = ScheduleRenderer.dayMasks[presetIndex+1];

		for (int i = 0; i < 12; i++) {
			if ((selectionMask & (1 << i)) > 0){
				addIconView(i, ring1Params);
			}
		}

		for (int i = 12; i < 24; i++) {
			if ((selectionMask & (1 << i)) > 0){
				addIconView(i, ring2Params);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// 弹出help窗口
		WebPage.scaleToScreen = false;
		AppConfig.webUrl = getResources().getString(R.string.main_menu_help_url) + "#A2";
		final android.content.Intent intent = new android.content.Intent();
		intent.setClass(ActivityThermostat3.this, WebPage.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.modeInvalid == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏锁定
			final DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (dm.widthPixels > dm.heightPixels) {
				return;
			}
		}
		final Bundle b = getIntent().getExtras();
		presetIndex = b.getInt("currentIndexTouch");

		setTheme(R.style.transparent);
		setContentView(R.layout.thermostat3);
		scheduleRedraw();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Keys match onActivityResult in ActivityThermostat2; the mask travels under "time".
			Bundle b = new Bundle();
			b.putInt("currentIndexTouch", presetIndex);
			b.putLong("time", selectionMask);
			b.putString("name", nameField.getText().toString());

			final Intent intent = new Intent();
			intent.setClass(ActivityThermostat3.this, ActivityThermostat2.class);
			this.getIntent().putExtras(b);

			setResult(RESULT_OK, this.getIntent().putExtras(b));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every event is consumed so the whole gesture reaches the overlay; a press clears
		// lastSelected so the sector toggled last can toggle again.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastSelected = -1;
			onTouchSector(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE: {
			onTouchSector(event.getX(), event.getY());
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
			// Ending the touch hides the cursor but keeps the selection.
			cursorView.setImageBitmap(null);
		}
		return true;
	}
}
