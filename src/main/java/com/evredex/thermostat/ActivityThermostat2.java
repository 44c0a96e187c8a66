/*
 * Shows a weekly schedule screen where seven day buttons and three preset buttons are laid out by
 * a scale fitted to the screen. The user drags a preset onto a day to assign it, or taps a preset
 * to edit it. Layout waits until the container has a height by polling through a background thread
 * and uiHandler, then computes scale, positions the buttons, adds a touch overlay and draws
 * bitmaps from ScheduleRenderer. Touches run onPressDown, onDrag and onRelease in that order,
 * sharing pressedIndex, highlightedIndex and touchDownTime. Edits come back through
 * onActivityResult, which updates ScheduleRenderer's shared arrays, re-renders, saves and
 * refreshes the buttons.
 */
package com.evredex.thermostat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evredex.R;
import com.evredex.model.AppConfig;
import com.evredex.other.WebPage;

public class ActivityThermostat2 extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Created without an explicit looper, so messages run on the thread that constructed the
	 * activity; this lets the sleeping thread in scheduleRedraw hand layout and drawing back to
	 * it.
	 */
	final private Handler uiHandler;
	RelativeLayout thermostatLayout;

	/**
	 * Maximum milliseconds between press and release for a release on the same preset to count as
	 * a tap.
	 */
	static long tapTimeout = 500;

	ImageView[] dayButtons  = new ImageView[7];
	ImageView[] presetButtons   = new ImageView[3];

	/**
	 * Converts the 320 by 416 design units used by every margin and hit test into pixels.
	 */
	float scale = 1;

	/**
	 * Preset under the finger at press time, or -1 when the press missed every preset.
	 */
	int pressedIndex;
	boolean dragging;
	long touchDownTime;
	int highlightedIndex;

	public ActivityThermostat2() {

		this.uiHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (layoutViews() == true) {
					refreshAllButtons();
				}
			}
		};

		pressedIndex = -1;
		dragging = false;
		touchDownTime = 0;
		highlightedIndex = -1;
	}

	/**
	 * Waits 100 ms off the UI thread, then posts to uiHandler so the view has time to be measured;
	 * an interrupted sleep sends no message.
	 */
	private void scheduleRedraw() {
		final Thread t = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
					uiHandler.sendEmptyMessage(0);
				} catch (final InterruptedException e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
	}

	private boolean layoutViews() {
		scale = 1.5f;
		thermostatLayout = (RelativeLayout) findViewById(R.id.frameLayout_thermostat);
		final int h = thermostatLayout.getHeight();
		final int w = thermostatLayout.getWidth();
		// Zero height means the container is not measured yet, so layout retries every 100 ms
		// until it is.
		if (h == 0) {
			scheduleRedraw();
			return false;
		}

		// Picks the limiting side: for h = 800, w = 480, 752 * 320 / 416 = 578 > 480, so width
		// limits and scale = 1.5; h = 500, w = 480 gives 347, so height limits and scale = 452 /
		// 416 ≈ 1.09.
		if (((h - 2 - 46) * 320 / 416) > w) {
			scale = (float) w / 320;
		}
		else {
			scale = ((float) ((h - 2) - 46) / 416);
		}

		final LinearLayout linear1 = (LinearLayout) findViewById(R.id.linear1);
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (320 * scale), ((int) (416 * scale) + 46));
		linear1.setLayoutParams(params);

		dayButtons[0] = (ImageView) findViewById(R.id.ui2_7_0);
		dayButtons[1] = (ImageView) findViewById(R.id.ui2_7_1);
		dayButtons[2] = (ImageView) findViewById(R.id.ui2_7_2);
		dayButtons[3] = (ImageView) findViewById(R.id.ui2_7_3);
		dayButtons[4] = (ImageView) findViewById(R.id.ui2_7_4);
		dayButtons[5] = (ImageView) findViewById(R.id.ui2_7_5);
		dayButtons[6] = (ImageView) findViewById(R.id.ui2_7_6);
		presetButtons[0]  = (ImageView) findViewById(R.id.ui2_3_0);
		presetButtons[1]  = (ImageView) findViewById(R.id.ui2_3_1);
		presetButtons[2]  = (ImageView) findViewById(R.id.ui2_3_2);

		layoutButtons();

		final RelativeLayout rl_thermostat2 = (RelativeLayout) findViewById(R.id.rl_thermostat2);
		// Touches go to this overlay rather than to the buttons, so every hit test is done in
		// design coordinates times scale.
		final View touchOverlay = new View(ActivityThermostat2.this); // 创建一个View
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (320 * scale), (int) (416 * scale));
		lp.topMargin = 0;
		lp.leftMargin = 0;
		rl_thermostat2.addView(touchOverlay, lp); // 设置显示的位置
		rl_thermostat2.setLayoutParams(new LinearLayout.LayoutParams((int) (320 * scale), (int) (416 * scale)));
		touchOverlay.setOnTouchListener(this); // 注册触摸事件处理方法

		return true;
	}

	/**
	 * Days 0-2 form a top row at y 70 and 3-6 a bottom row at y 170 with day 3 at the far left;
	 * presets sit at y 326 with lefts 17 + 100 * i. The hit tests and saveDraggedButton repeat
	 * these numbers, so they must change together.
	 */
	private void layoutButtons() {
		for (int i = 0; i < 7; i++) {
			final RelativeLayout.LayoutParams lpi = new RelativeLayout.LayoutParams((int) (76 * scale), (int) (76 * scale));
			if (i < 3) {
				lpi.topMargin = (int) (70 * scale);
			}
			else {
				lpi.topMargin = (int) (170 * scale);
			}

			switch (i) {
			case 0:
			case 4:
				lpi.leftMargin = (int) (85 * scale);
				break;
			case 1:
			case 5:
				lpi.leftMargin = (int) (162.5 * scale);
				break;
			case 2:
			case 6:
				lpi.leftMargin = (int) (240 * scale);
				break;
			case 3:
				lpi.leftMargin = (int) (7.5 * scale);
				break;
			}
			dayButtons[i].setLayoutParams(lpi);
		}

		for (int i = 0; i < 3; i++) {
			final RelativeLayout.LayoutParams lpi = new RelativeLayout.LayoutParams((int) (76 * scale), (int) (76 * scale));
			lpi.topMargin = (int) (326 * scale);
			switch (i) {
			case 0:
				lpi.leftMargin = (int) (17 * scale);
				break;
			case 1:
				lpi.leftMargin = (int) (117 * scale);
				break;
			case 2:
				lpi.leftMargin = (int) (217 * scale);
				break;
			}
			presetButtons[i].setLayoutParams(lpi);
		}
	}

	/**
	 * Preset i is drawn from ScheduleRenderer slot i + 1.
	 */
	private void refreshAllButtons() {
		for (int i = 0; i < 7; i++) {
			dayButtons[i].setImageBitmap(ScheduleRenderer.getDayBitmap(i));
		}
		for (int i = 0; i < 3; i++) {
			presetButtons[i].setImageBitmap(ScheduleRenderer.getBitmap(i+1));
		}
	}

	//------------------------------------------------------------------------
	private void onPressDown(float eventX, float eventY) {
		dragging = false;

		pressedIndex = hitTestPreset(eventX, eventY);
		if (pressedIndex >= 0) {
			presetButtons[pressedIndex].setAlpha(120);
		}
		touchDownTime = System.currentTimeMillis();
	}

	//------------------------------------------------------------------------
	private void onDrag(float eventX, float eventY) {
		dragging = true;
		moveDraggedButton(eventX, eventY);
		updateHighlight(eventX, eventY);
	}

	//------------------------------------------------------------------------
	private void onRelease(float eventX, float eventY) {
		// Snapping the preset back and committing any drop happen before the tap check, so a quick
		// release still restores the button.
		saveDraggedButton(eventX, eventY);
		final long now = System.currentTimeMillis();
		final int index = hitTestPreset(eventX, eventY);

		// A quick drag that ends back on its own preset also counts as a tap.
		if ((now - touchDownTime) < tapTimeout) {
			if ((index >= 0) && (index == pressedIndex)) {
				openEditor();
			}
		}

		pressedIndex = -1;
	}

	/**
	 * Acts only when the target changes, so holding still over a day does not restart its
	 * animation.
	 */
	private void updateHighlight(float x, float y) {
		int index = hitTestDay(x, y);
		if (index != highlightedIndex) {
			if (highlightedIndex >= 0) {
				dayButtons[highlightedIndex].clearAnimation();
			}
			highlightedIndex = index;

			if (highlightedIndex >= 0) {
				final Animation myAnimation = AnimationUtils.loadAnimation(this, R.anim.scale);
				dayButtons[highlightedIndex].startAnimation(myAnimation);
			}
		}
	}

	/**
	 * Strict bounds make edges and gaps return -1; at scale 1.5, (200, 150) falls in y 105-219 and
	 * x 127.5-241.5, giving day 0.
	 */
	private int hitTestDay(float x, float y) {
		if (y > (70 * scale) && y < (146 * scale)) {
			if (x > (85 * scale) && x < (161 * scale)) {
				return 0;
			}
			if (x > (162.5 * scale) && x < (238.5 * scale)) {
				return 1;
			}
			if (x > (240 * scale) && x < (316 * scale)) {
				return  2;
			}
		}
		if (y > (170 * scale) && y < (246 * scale)) {
			if (x > (8 * scale) && x < (84 * scale)) {
				return 3;
			}
			if (x > (85 * scale) && x < (161 * scale)) {
				return 4;
			}
			if (x > (162.5 * scale) && x < (238.5 * scale)) {
				return 5;
			}
			if (x > (240 * scale) && x < (316 * scale)) {
				return 6;
			}
		}
		return -1;
	}

	private int hitTestPreset(float x, float y) {
		// Unlike hitTestDay, the vertical bounds here are inclusive.
		if (y < (326 * scale) || y > (402 * scale)){
			return -1;
		}
		if (x > (17 * scale) && x < (93 * scale)) {
			return 0;
		}
		if (x > (117 * scale) && x < (193 * scale)) {
			return 1;
		}
		if (x > (217 * scale) && x < (293 * scale)) {
			return 2;
		}
		return -1;
	}

	/**
	 * The pressed preset index travels as currentIndexTouch and comes back under the same key.
	 */
	private void openEditor() {
		//2 弹出窗口按钮
		final Intent intent =new Intent();
		intent.setClass(ActivityThermostat2.this, ActivityThermostat3.class);

		final Bundle b = new Bundle();
		b.putInt("currentIndexTouch", pressedIndex);
		intent.putExtras(b);

		startActivityForResult(intent, 12);//requestCode ,仅用一个
		overridePendingTransition(R.anim.fade,R.anim.fade);
	}

	private void moveDraggedButton(float eventX, float eventY) {
		if (pressedIndex >= 0) {
			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) presetButtons[pressedIndex].getLayoutParams();
			// Subtracting half the 76-unit size centres the button on the finger.
			lp.topMargin = (int) (eventY - 38 * scale);
			lp.leftMargin = (int) (eventX - 38 * scale);
			presetButtons[pressedIndex].setLayoutParams(lp);
		}
	}

	/**
	 * Restores full opacity and the slot position 17 + 100 * index units, then stores slot
	 * pressedIndex + 1 as the highlighted day's mode and redraws that day.
	 */
	private void saveDraggedButton(float eventX, float eventY) {
		if (pressedIndex >= 0) {
			presetButtons[pressedIndex].setAlpha(255);

			final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) presetButtons[pressedIndex].getLayoutParams();
			lp.topMargin = (int) (326 * scale);
			lp.leftMargin = (int) (17 * scale + pressedIndex * 100 * scale);
			presetButtons[pressedIndex].setLayoutParams(lp);

			if (highlightedIndex >= 0) {
				dayButtons[highlightedIndex].clearAnimation();
				ScheduleRenderer.dayModes[highlightedIndex] = pressedIndex + 1;
				dayButtons[highlightedIndex].setImageBitmap(ScheduleRenderer.getDayBitmap(highlightedIndex));
				highlightedIndex = -1;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK){
			return;
		}
		final Bundle b = data.getExtras();

		int index = b.getInt("currentIndexTouch");
		long time = b.getLong("time");
		String name = b.getString("name");
		// Skips re-rendering and saving when the returned name and mask match what the slot
		// already holds.
		if (name.equals(ScheduleRenderer.timeslotLabels[index+1])
			&& (time == ScheduleRenderer.dayMasks[index+1])){
			return;
		}
		ScheduleRenderer.timeslotLabels[index+1] = name;
		ScheduleRenderer.dayMasks[index+1] = time;

		// Rendered before refreshing, so refreshPresetButton reads the new image.
		ScheduleRenderer.renderBitmap(index+1, scale);
		ScheduleRenderer.saveTimeslots();
		refreshPresetButton(index);
	}

	/**
	 * Days whose mode equals slot index + 1 receive the preset's bitmap.
	 */
	private void refreshPresetButton(int index) {
		presetButtons[index].setImageBitmap(ScheduleRenderer.getBitmap(index+1));

		for (int i=0; i<7; i++){
			if (ScheduleRenderer.dayModes[i] == index + 1){
				dayButtons[i].setImageBitmap(ScheduleRenderer.getBitmap(index+1));
			}
		}
	}

	@Override
	public void onClick(View v) {
		WebPage.scaleToScreen = false;
		AppConfig.webUrl = getResources().getString(R.string.main_menu_help_url) + "#A1";
		final android.content.Intent intent = new android.content.Intent();
		intent.setClass(ActivityThermostat2.this, WebPage.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While modeInvalid is 0 the screen is locked to portrait, and a display wider than tall
		// returns before any layout is set.
		if (AppConfig.modeInvalid == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 竖屏锁定
			final DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if (dm.widthPixels > dm.heightPixels) {
				return;
			}
		}

		setTheme(R.style.transparent);
		setContentView(R.layout.thermostat2);
		final View infoButton = findViewById(R.id.thermostat2_info);
		infoButton.setOnClickListener(this);
		scheduleRedraw();
	}

	//处理回退事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, getIntent());
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false on a press that misses every preset stops the later events of that
		// gesture from reaching the overlay, so only presets can be dragged.
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:
			onPressDown(event.getX(), event.getY());
			if (pressedIndex >= 0) {
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			onDrag(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_CANCEL:
		// Cancel and outside act like a release, so the preset snaps back and any highlighted day
		// still receives it.
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			onRelease(event.getX(), event.getY());
			return false;
		}
		return false;
	}
}
