/*
 * Draws the selected zone's thermostat in views laid out in code from a 320x416 design, scaled to
 * the layout once the layout has a size. Dial and slider edits mark pendingChanges and start a
 * commit thread that waits 3 s and sends only if changeCounter has not moved, which gives later
 * edits a fresh 3 s wait. Commits, forced refreshes, calendar taps and saved schedules each send
 * on a worker thread, spaced by sleeps, then send a comfort macro and reload sensors. Workers post
 * what-codes 2, 3 and 4 to mainHandler so that the dialog and views are touched only on the main
 * thread.
 */
package com.evredex.thermostat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evredex.R;
import com.evredex.model.AppConfig;
import com.evredex.model.SensorData;
import com.evredex.other.WebPage;

import java.util.Calendar;

/**
 * Shows the selected zone's thermostat from AppConfig.selectedView.item.sensor and sends
 * edits back on worker threads while a modal refresh dialog is up.
 */
public class ActivityThermostat1 extends Activity implements View.OnClickListener, OnThermostatChangedListener {

	RelativeLayout thermostatLayout;
	ImageView dayTargetImage;
	ImageView nightTargetImage;
	ImageView daySelectImage;
	ImageView nightSelectImage;
	TemperatureDial dayDial;
	TemperatureDial nightDial;
	ModeSlider modeSelector;
	ImageView modeSelectImage;
	ImageView modeSelectedImage;
	ImageView autoTargetImage;
	ImageButton infoButton;
	ImageButton refreshButton;
	TextView titleText;
	TextView tempText;
	TextView dayText;
	TextView dayTempText;
	TextView nightTempText;
	ImageView calendarImage;
	ImageView outputImage;
	int dayIndex;


	/**
	 * Handles the delayed message from scheduleRedraw; layoutViews returns false and reschedules
	 * itself while the layout has zero height, so the views are read only once they are measured.
	 */
	private final Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(layoutViews())
				refreshViews();
		}
	};

	boolean refreshing = false;
	boolean loading = false;
	boolean dirty = false;
	boolean resumed = false;
	float scale = 2.25f;
	/**
	 * Indexed like onValueChanged's which: 0 day target, 1 night target, 2 mode; slot 3 is set
	 * when a schedule is written.
	 */
	boolean[] pendingChanges = new boolean[] { false, false, false, false };
	/**
	 * Bumped by each touch, edit and commit trigger; a waiting commit thread sends only if the
	 * counter still equals the value it captured. The thread that sends resets it to 0.
	 */
	int changeCounter = 0;
	boolean dialogShowing = false;


	/**
	 * Messages: 2 shows the refresh dialog, 3 redraws and dismisses it, and 4 does the same and
	 * then opens the schedule screen.
	 */
	Handler mainHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 2:  showRefreshDialog(); break;
			case 3:  refreshViews(); dismissRefreshDialog(); break;
			case 4:  refreshViews(); dismissRefreshDialog(); openSchedule(); break;
			}
		}
	};

	Thread pendingUpdateThread = null;
	int sequence = 0;
	Dialog refreshDialog = null;
	View alertView;

	/**
	 * Callers pass cmd 1 for targets and mode and cmd 3 for schedule times. On the local network a
	 * direct control command 5 is sent; otherwise the values go as URL parameters. The 500 ms
	 * sleep blocks the calling thread and spaces out consecutive sends, so this must run off the
	 * UI thread.
	 */
	private void sendThermostatValue(final int cmd, final int index, final long value) {
		if(AppConfig.store.isOnLocalNetwork(this)) {
			AppConfig.store.sendControlCommand(5, value, cmd, index);
		} else {
			String params = "&val_thermostat=" + value + 
					"&type_thermostat=" + cmd +
					"&id_thermostat=" + index;
			AppConfig.store.setDeviceAction("thermostat", params, false);
		}

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// When modeInvalid is 0, portrait is requested, and a landscape display makes onCreate
		// return before any content or redraw is set up.
		if(AppConfig.modeInvalid == 0) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			if(metrics.widthPixels > metrics.heightPixels)
				return;
		}

		setTheme(R.style.transparent);

		setContentView(R.layout.thermostat);
		scheduleRedraw();
	}


	/**
	 * The 100 ms wait runs on its own thread so the UI thread is not blocked while the layout gets
	 * measured.
	 */
	private void scheduleRedraw() {
		final Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(100);
					uiHandler.sendEmptyMessage(0);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		thread.start();
	}


	private void refreshViews() {
		updateModeView();
		updateTargetDials();
		updateCalendar();
		updateStatusText();
	}


	private void updateModeView() {
		// Bit 0 of flags picks which auto-target image is shown.
		int id = (AppConfig.selectedView.item.sensor.flags & 1) > 0 ? R.drawable.ui1_mode_16 : R.drawable.ui1_mode_48;
		autoTargetImage.setImageResource(id);
		modeSelector.setMode(AppConfig.selectedView.item.sensor.mode);
	}


	private void updateTargetDials() {
		// Commits send both targets in tenths.
		dayDial.setTemperature(AppConfig.selectedView.item.sensor.dayTarget);
		nightDial.setTemperature(AppConfig.selectedView.item.sensor.nightTarget);
	}


	private void updateCalendar() {
		String[] weekDays = getResources().getStringArray(R.array.days_array);
		Calendar calendar = Calendar.getInstance();
		dayIndex = calendar.get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); this maps Monday to 0 and Sunday to 6,
		// so Wednesday (4) becomes 2. days_array must use that Monday-first order and have seven
		// entries.
		dayIndex = (dayIndex == 1) ? 6 : dayIndex - 2;
		dayText.setText(weekDays[dayIndex]);
		// The renderer is reloaded from the sensor at the current scale before today's bitmap is
		// requested.
		ScheduleRenderer.load(AppConfig.selectedView.item.sensor, this, scale);
		Bitmap bitmap = ScheduleRenderer.getDayBitmap(dayIndex);
		calendarImage.setImageBitmap(bitmap);
	}


	private void updateStatusText() {
		titleText.setText(AppConfig.selectedView.item.label);
		tempText.setText(String.valueOf(AppConfig.selectedView.item.sensor.temperature) + "°C");
		// Flags 6 (bits 1 and 2) show heating, flags 2 shows clim, and any value without bit 1,
		// such as 4, shows stop.
		if((AppConfig.selectedView.item.sensor.flags & 2) > 0)
			if((AppConfig.selectedView.item.sensor.flags & 4) > 0)
				outputImage.setImageResource(R.drawable.ui1_status_heating);
			else
				outputImage.setImageResource(R.drawable.ui1_status_clim);
		else
			outputImage.setImageResource(R.drawable.ui1_status_stop);
	}

	private boolean layoutViews() {
		scale = 1.5f;
		thermostatLayout = (RelativeLayout) findViewById(R.id.frameLayout_thermostat);
		int height = thermostatLayout.getHeight();
		int width = thermostatLayout.getWidth();

		if(height == 0) {
			scheduleRedraw();
			return false;
		}
	
		// Fits the 320x416 design into the layout minus 48 px. Example at 720x1232:
		// (1232-48)*320/416 = 910, which is more than 720, so width limits the scale to 720/320 =
		// 2.25; at 1080x1232, height gives 1184/416 ≈ 2.85.
		if((height - 2 - 46) * 320 / 416 > width)
			scale = (float)width / 320;
		else
			scale = (float)(height - 2 - 46) / 416;

		// Static scales are shared by all dials and sliders and must be set before they are built
		// below.
		TemperatureDial.scale = scale;
		ModeSlider.scale = scale;

		titleText = (TextView)findViewById(R.id.text_title_thermostat);
		dayText = (TextView)findViewById(R.id.txt_day);
		modeSelectImage = (ImageView)findViewById(R.id.ui_mode_select);
		modeSelectedImage = (ImageView)findViewById(R.id.ui_mode_selected);
		dayTargetImage = (ImageView)findViewById(R.id.ui1_target_d);
		nightTargetImage = (ImageView)findViewById(R.id.ui1_target_n);
		daySelectImage = (ImageView)findViewById(R.id.ui_target_d_select);
		nightSelectImage = (ImageView)findViewById(R.id.ui_target_n_select);
		autoTargetImage = (ImageView)findViewById(R.id.ui1_auto_target);
		calendarImage = (ImageView)findViewById(R.id.ui_cal);
		outputImage = (ImageView)findViewById(R.id.ui1_output);
		infoButton = (ImageButton)findViewById(R.id.ui_info);
		infoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

		tempText = (TextView)findViewById(R.id.txt_temp);
		dayTempText = (TextView)findViewById(R.id.txt_temp_d);
		nightTempText = (TextView)findViewById(R.id.txt_temp_n);

		refreshButton = (ImageButton) findViewById(R.id.button_refresh_thermostat);

		infoButton.setOnClickListener(this);
		refreshButton.setOnClickListener(this);
		calendarImage.setOnClickListener(this);


		LinearLayout ll = (LinearLayout)findViewById(R.id.linear1);
		// linear1 gets 46 px more height than rl, matching the 46 px kept back in the scale
		// calculation.
		ll.setLayoutParams(new RelativeLayout.LayoutParams((int)(320 * scale), (int)(416 * scale) + 46));

		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rl_thermostat);
		rl.setLayoutParams(new LinearLayout.LayoutParams((int)(320 * scale), (int)(416 * scale)));

		findViewById(R.id.ui1_main1).setLayoutParams(new RelativeLayout.LayoutParams((int)(320 * scale), (int)(416 * scale)));

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(260 * scale), (int)(29 * scale));
		// Margins are design pixels times scale; negative values push the image partly outside its
		// parent.
		params.leftMargin = (int)(-71 * scale);
		params.topMargin = (int)(369 * scale);
		modeSelectImage.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(400 * scale));
		params.leftMargin = (int)(202 * scale);
		params.topMargin = (int)(-60 * scale);
		findViewById(R.id.ui1_target_d).setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(400 * scale));
		params.leftMargin = (int)(258 * scale);
		params.topMargin = (int)(-60 * scale);
		findViewById(R.id.ui1_target_n).setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(26 * scale), (int)(26 * scale));
		params.topMargin = (int)(200 * scale);
		params.leftMargin = (int)(150 * scale);
		findViewById(R.id.ui_info).setLayoutParams(params);


		params = new RelativeLayout.LayoutParams((int)(166 * scale), (int)(98 * scale));
		params.topMargin = (int)(82 * scale);
		params.leftMargin = (int)(12 * scale);
		findViewById(R.id.ui1_output).setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(34 * scale), (int)(34 * scale));
		params.topMargin = (int)(82 * scale);
		params.leftMargin = (int)(16 * scale);
		autoTargetImage.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(180 * scale), (int)(142 * scale));
		params.topMargin = (int)(229 * scale);
		params.leftMargin = (int)(10 * scale);
		modeSelectedImage.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(49 * scale), (int)(16 * scale));
		params.topMargin = (int)(218 * scale);
		params.leftMargin = (int)(201 * scale);
		daySelectImage.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(49 * scale), (int)(16 * scale));
		params.topMargin = (int)(218 * scale);
		params.leftMargin = (int)(258 * scale);
		nightSelectImage.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(76 * scale), (int)(76 * scale));
		params.topMargin = (int)(314 * scale);
		params.leftMargin = (int)(218 * scale);
		calendarImage.setLayoutParams(params);

		params = new RelativeLayout.LayoutParams((int)(166 * scale), (int)(60 * scale));
		params.topMargin = (int)(117 * scale);
		params.leftMargin = (int)(17 * scale);
		tempText.setLayoutParams(params);
		tempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(40 * scale));

		params = new RelativeLayout.LayoutParams((int)(73 * scale), (int)(40 * scale));
		params.topMargin = (int)(280 * scale);
		params.leftMargin = (int)(220 * scale);
		TextView tv = (TextView)findViewById(R.id.txt_day);
		tv.setLayoutParams(params);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(26 * scale));

		params = new RelativeLayout.LayoutParams((int)(48 * scale), (int)(20 * scale));
		params.topMargin = (int)(81 * scale);
		params.leftMargin = (int)(202 * scale);
		dayTempText.setLayoutParams(params);
		dayTempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14 * scale));

		params = new RelativeLayout.LayoutParams((int)(48 * scale), (int)(20 * scale));
		params.topMargin = (int)(81 * scale);
		params.leftMargin = (int)(258 * scale);
		nightTempText.setLayoutParams(params);
		nightTempText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(14 * scale));

		params = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(126 * scale));
		params.topMargin = (int)(112 * scale);
		params.leftMargin = (int)(202 * scale);
		// Dials and the slider are created and added here each time layoutViews succeeds, which is
		// once for each scheduleRedraw chain begun in onCreate.
		dayDial = new TemperatureDial(this);
		// The boolean marks the day dial (true) versus the night dial (false).
		dayDial.setViews(dayTargetImage, daySelectImage, dayTempText, true);
		dayDial.setOnThermostatChangedListener(this);
		rl.addView(dayDial, params);

		params = new RelativeLayout.LayoutParams((int)(50 * scale), (int)(126 * scale));
		params.topMargin = (int)(112 * scale);
		params.leftMargin = (int)(258 * scale);
		nightDial = new TemperatureDial(this);
		nightDial.setViews(nightTargetImage, nightSelectImage, nightTempText, false);
		nightDial.setOnThermostatChangedListener(this);
		rl.addView(nightDial, params);

		modeSelector = new ModeSlider(this);
		modeSelector.setViews(modeSelectImage, modeSelectedImage, autoTargetImage);
		modeSelector.setOnThermostatChangedListener(this);
		params = new RelativeLayout.LayoutParams((int)(200 * scale), (int)(72 * scale));
		params.topMargin = (int)(360 * scale);
		params.leftMargin = (int)(0 * scale);
		rl.addView(modeSelector, params);

		return true;
	}


	/**
	 * The result comes back through onActivityResult, which does not check request code 100.
	 */
	private void openSchedule() {
		Intent intent = new Intent();
		intent.setClass(this, ActivityThermostat2.class);
		Bundle bundle = new Bundle();
		bundle.putInt("from", 1);
		intent.putExtras(bundle);
		startActivityForResult(intent, 100);
		overridePendingTransition(R.anim.fade, R.anim.fade);
	}


	/**
	 * Sends the three times at timeIndex-1, timeIndex and timeIndex+1 with cmd 3, then the macro;
	 * it holds the dialog for at least 3.5 s of sleeps.
	 */
	private void sendSchedule() {
		final Thread thread = new Thread() {
			@Override
			public void run() {
				mainHandler.sendEmptyMessage(2);
				SensorData data = AppConfig.selectedView.item.sensor;
				sendThermostatValue(3, data.timeIndex - 1, data.timeA);
				sendThermostatValue(3, data.timeIndex, data.timeB);
				sendThermostatValue(3, data.timeIndex + 1, data.timeC);
				sendComfortMacro();
				mainHandler.sendEmptyMessage(3);
			}
		};

		thread.start();
	}


	private void commitPendingChanges() {
		bumpChangeCounter();
		// Example: an edit at 0 s captures 1, a second edit at 1 s captures 2; the first thread
		// wakes at 3 s, sees 2 and quits, and the second sends both edits at 4 s.
		final int ccount = changeCounter;
		pendingUpdateThread = new Thread() {
			@Override
			public void run() {
				synchronized(this) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(ccount != changeCounter)
						return;
				}

				// Reset only after the wait has passed, so commits started later capture counts
				// from 0.
				changeCounter = 0;

				mainHandler.sendEmptyMessage(2);
				SensorData data = AppConfig.selectedView.item.sensor;
				// Targets go out in tenths, truncated by the cast: 21.5 becomes 215.
				if(pendingChanges[0])
					sendThermostatValue(1, data.dayTargetIndex, (int)(data.dayTarget * 10));
				if(pendingChanges[1])
					sendThermostatValue(1, data.nightTargetIndex, (int)(data.nightTarget * 10));
				if(pendingChanges[2])
					sendThermostatValue(1, data.modeIndex, data.mode);

				// Flags are cleared only after the sends, so each flagged value is sent once per
				// commit.
				pendingChanges[2] = pendingChanges[1] = pendingChanges[0] = false;

				sendComfortMacro();
				mainHandler.sendEmptyMessage(3);
			}
		};

		pendingUpdateThread.start();
	}


	private void bumpChangeCounter() {
		++changeCounter;
	}


	private void commitChangesAndRefresh() {
		bumpChangeCounter();
		final Thread thread = new Thread() {
			@Override
			public void run() {
				// With nothing pending it skips the dialog, the macro and the reload and goes
				// straight to code 4; dismiss then has no dialog to close.
				if(!pendingChanges[0] && !pendingChanges[1] && !pendingChanges[2]) {
					mainHandler.sendEmptyMessage(4);
					return;
				}
				mainHandler.sendEmptyMessage(2);
				SensorData data = AppConfig.selectedView.item.sensor;
				if(pendingChanges[0])
					sendThermostatValue(1, data.dayTargetIndex, (int)(data.dayTarget * 10));
				if(pendingChanges[1])
					sendThermostatValue(1, data.nightTargetIndex, (int)(data.nightTarget * 10));
				if(pendingChanges[2])
					sendThermostatValue(1, data.modeIndex, data.mode);

				pendingChanges[2] = pendingChanges[1] = pendingChanges[0] = false;

				sendComfortMacro();
				// The schedule screen opens only after the values are sent and the sensors
				// reloaded.
				mainHandler.sendEmptyMessage(4);
			}
		};

		thread.start();
	}


	/**
	 * Same sends as a commit but with no 3 s wait, and the macro and reload always run even when
	 * nothing is pending; the bump makes any waiting commit thread quit.
	 */
	private void forceRefresh() {
		bumpChangeCounter();
		final Thread thread = new Thread() {
			@Override
			public void run() {
				mainHandler.sendEmptyMessage(2);
				SensorData data = AppConfig.selectedView.item.sensor;
				if(pendingChanges[0])
					sendThermostatValue(1, data.dayTargetIndex, (int)(data.dayTarget * 10));
				if(pendingChanges[1])
					sendThermostatValue(1, data.nightTargetIndex, (int)(data.nightTarget * 10));
				if(pendingChanges[2])
					sendThermostatValue(1, data.modeIndex, data.mode);

				pendingChanges[2] = pendingChanges[1] = pendingChanges[0] = false;

				sendComfortMacro();
				mainHandler.sendEmptyMessage(3);
			}
		};

		thread.start();
	}


	/**
	 * sensor.count is sent as the macro id. The 2 s wait before loadSensors blocks, so this
	 * must run off the UI thread.
	 */
	private void sendComfortMacro() {
		// sensor.count is passed as the first value of control command 1 on the local network, or
		// as idMacro otherwise.
		if(AppConfig.store.isOnLocalNetwork(this))
			AppConfig.store.sendControlCommand(1, AppConfig.selectedView.item.sensor.count, 0, 0);
		else {
			String params = "&actionComfort=macro&idMacro=" + AppConfig.selectedView.item.sensor.count;
			AppConfig.store.setDeviceAction("comfort", params, false);
		}

		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// The code 3 or 4 message posted after this redraws from
		// AppConfig.selectedView.item.sensor.
		AppConfig.store.loadSensors(this);
	}


	private void showRefreshDialog() {
		try {
			// A non-null refreshDialog means one is already up, so repeated code-2 messages show
			// at most one; exceptions are only printed so the handler keeps running.
			if(refreshDialog != null || this == null || this.isFinishing())
				return;

			alertView = LayoutInflater.from(this).inflate(R.layout.alert_refresh, null);

			refreshDialog = new Dialog(this, R.style.NewDialog);
			refreshDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			refreshDialog.setContentView(alertView);
			refreshDialog.setCancelable(false);
			refreshDialog.show();

			ImageView imgView = (ImageView) alertView.findViewById(R.id.anime_refresh_alert);
			Animation  operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_around_center_point);
			imgView.startAnimation(operatingAnim);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}


	private void dismissRefreshDialog()
	{
		// Without a dialog this does nothing, as on the code-4 path with nothing pending.
		if(refreshDialog != null) {
			ImageView imgView = (ImageView) alertView.findViewById(R.id.anime_refresh_alert);
			imgView.clearAnimation();
			refreshDialog.dismiss();
			// Cleared so the next showRefreshDialog can build a new dialog.
			refreshDialog = null;
		}
	}


	@Override
	// OnThermostatChangedListener callback
	public void onPressed() {
		// A touch postpones a waiting commit: its thread sees the counter moved and quits, and
		// what is pending waits 3 s from the touch, even if the touch changes nothing.
		if(pendingChanges[0] || pendingChanges[1] || pendingChanges[2])
			commitPendingChanges();
		else
			bumpChangeCounter();
	}


	@Override
	// OnThermostatChangedListener callback
	public void onValueChanged(int which) {
		// Commits send only indexes 0 to 2.
		pendingChanges[which] = true;
		commitPendingChanges();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; any result other than RESULT_OK is ignored.
		if (resultCode == RESULT_OK) { 

			// A changed schedule is written into the sensor and sent; otherwise only today's
			// bitmap is repainted, in case it changed.
			if(ScheduleRenderer.hasChanged(AppConfig.selectedView.item.sensor)) {
				ScheduleRenderer.writeTo(AppConfig.selectedView.item.sensor);
				pendingChanges[3] = true;
				sendSchedule();
			} else {
				Bitmap bitmap = ScheduleRenderer.getDayBitmap(dayIndex);
				calendarImage.setImageBitmap(bitmap);
			}
		}
	}


	@Override
	// event handler for the thermostat buttons
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_refresh_thermostat:
			forceRefresh();
			break;

		case R.id.ui_info:
			// The help URL (anchor "#A0") and the scaling choice reach WebPage through static
			// fields that are set before it starts.
			WebPage.scaleToScreen = false;
			AppConfig.webUrl = getResources().getString(R.string.main_menu_help_url) + "#A0";
			Intent intent = new Intent();
			intent.setClass(this, WebPage.class);
			startActivity(intent);
			break;

		case R.id.ui_cal:
			// The calendar tap first flushes pending edits, then opens the schedule through code
			// 4.
			commitChangesAndRefresh();
			break;

		default:
			break;
		}
	}

}
