/*
 * Robolectric tests drive the thermostat from its cell on the main page through three screens: the
 * day screen ActivityThermostat1, the week screen ActivityThermostat2 and the preset editor
 * ActivityThermostat3. They check what reaches the server and what the screens show afterwards.
 * openThermostat, openWeek and openEditor must run in that order, because each builds its activity
 * from the intent the previous screen started and then waits until that screen's views are filled.
 * Gestures go through the root view at window coordinates, so touch overlays receive them as they
 * would on a device. back() hands each child's result to its parent. Schedule state sits in
 * ScheduleRenderer's static arrays, which the tests read and change directly.
 */
package com.evredex.thermostat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evredex.Home;
import com.evredex.R;
import com.evredex.mainPage;
import com.evredex.model.AppConfig;
import com.evredex.model.SensorData;
import com.evredex.other.WebPage;
import com.evredex.view.CellView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** The thermostat cell of mainPage against the stand-in (zone "Living room": var 0..3, cal 2..4, macro 20). */
@RunWith(RobolectricTestRunner.class)
public class ThermostatTest extends Home {

	/** Records the text the schedule tiles draw. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		/**
		 * Static and shared by every canvas in the process, so each drawText call appends here;
		 * the test that installs this shadow clears the list before it draws.
		 */
		static List<String> texts = new ArrayList<>();

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			texts.add(text);
			// Still draws through the legacy shadow, so recording the text leaves the parent
			// shadow's behaviour unchanged.
			super.drawText(text, x, y, paint);
		}
	}

	/**
	 * Signs in, clicks the grid cell whose item type is 7 and checks that the click starts
	 * ActivityThermostat1. setup() then creates, starts and resumes that screen, and the method
	 * waits until the mode selector exists and the title has text, because the screen fills both
	 * only later.
	 */
	static ActivityThermostat1 openThermostat() {
		mainPage page = signIn();
		CellView cell = null;
		for (List<CellView> views : AppConfig.pageGrid)
			for (CellView v : views) if (v.item.type == 7) cell = v;
		// If several cells have type 7, the loop keeps the last one; if none has it, cell is still
		// null here and the click throws.
		cell.performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		assertEquals(ActivityThermostat1.class.getName(), intent.getComponent().getClassName());
		ActivityThermostat1 a = Robolectric.buildActivity(ActivityThermostat1.class, intent).setup().get();
		waitFor(() -> a.modeSelector != null && a.titleText.getText().length() > 0);
		return a;
	}

	/** Taps the calendar tile and opens the week screen it starts. */
	static ActivityThermostat2 openWeek(ActivityThermostat1 a, ShadowActivity.IntentForResult[] started) {
		shadowOf(a).clearNextStartedActivities();	// the list is last in, first out
		a.calendarImage.performClick();
		// Reset so that a value left by an earlier call cannot end the wait at once. The array is
		// an out-parameter, so callers keep the request and can later pass it to back().
		started[0] = null;
		waitFor(() -> {	// skips the screens started before
			ShadowActivity.IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
			// Each poll pops one started intent. Only an intent for ActivityThermostat2 is kept;
			// the others are dropped.
			if (next != null && next.intent.getComponent().getClassName().equals(ActivityThermostat2.class.getName())) started[0] = next;
			return started[0] != null;
		});
		ActivityThermostat2 a2 = Robolectric.buildActivity(ActivityThermostat2.class, started[0].intent).setup().get();
		// presetButtons[2] is the third preset tile; the wait ends only when it has a drawable.
		waitFor(() -> a2.presetButtons[2] != null && a2.presetButtons[2].getDrawable() != null);
		return a2;
	}

	/** A tap on preset i of the week screen opens its editor. */
	static ActivityThermostat3 openEditor(ActivityThermostat2 a2, int i, ShadowActivity.IntentForResult[] started) {
		float s = a2.scale;
		// The tap goes to the overlay, not to the button, at design coordinates times scale.
		// Preset i is centred at x = 55 + 100·i, y = 364; for example, i = 1 at scale 2 gives
		// (310, 728) in the overlay's own coordinates.
		tap(overlay(a2.presetButtons[0]), (55 + 100 * i) * s, 364 * s);
		// This read does not wait, unlike openWeek, so the tap must start the editor before tap()
		// returns.
		started[0] = shadowOf(a2).getNextStartedActivityForResult();
		assertEquals(ActivityThermostat3.class.getName(), started[0].intent.getComponent().getClassName());
		ActivityThermostat3 a3 = Robolectric.buildActivity(ActivityThermostat3.class, started[0].intent).setup().get();
		waitFor(() -> a3.cursorView != null && a3.nameField.getText().length() > 0);
		return a3;
	}

	/** The touch overlay the screen adds last to the parent of its buttons. */
	static View overlay(View sibling) {
		// Returns the first child whose class is exactly View and that has no id, or null if there
		// is none. Because getClass() is compared, buttons and other View subclasses never match.
		ViewGroup parent = (ViewGroup) sibling.getParent();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i).getClass() == View.class && parent.getChildAt(i).getId() == View.NO_ID) return parent.getChildAt(i);
		return null;
	}

	/** Presses Back on the child and hands its result to the parent. */
	static void back(Activity child, Activity parent, ShadowActivity.IntentForResult started) {
		// Only ACTION_DOWN is sent, so the screen must start finishing on the key-down alone for
		// the assertion to pass.
		child.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(child.isFinishing());
		// receiveResult matches started.intent to its request code and calls the parent's
		// onActivityResult with the child's result code and data.
		shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** A touch at (x, y) of v, given to its window as the screen gives it. */
	static void touch(View v, int action, float x, float y) {
		int[] at = new int[2];
		// Adds the view's offset in its window so that x and y stay local to v; for example, a
		// view at (40, 100) touched at (10, 10) gives an event at (50, 110).
		v.getLocationInWindow(at);
		// Dispatching from the root walks the whole hierarchy, so whichever view lies on top at
		// that point receives the event. Every event carries down time and event time 0, so the
		// screen sees gestures with no duration.
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0));
	}

	static void drag(View v, float x0, float y0, float x1, float y1) {
		touch(v, MotionEvent.ACTION_DOWN, x0, y0);
		// A single move covers the whole distance, so the screen sees the full displacement in one
		// step.
		touch(v, MotionEvent.ACTION_MOVE, x1, y1);
		touch(v, MotionEvent.ACTION_UP, x1, y1);
	}

	/** A finger down v from y0 to y1 in moves of step px, as a screen reports an ordinary or slow finger. */
	static void slide(View v, float x, float y0, float y1, float step) {
		touch(v, MotionEvent.ACTION_DOWN, x, y0);
		// For y0 = 10, y1 = 90 and step 2, moves go to 12, 14, …, 90, which is 40 moves. If the
		// steps do not land exactly on y1, the last move stops short, but the up event is still at
		// y1.
		for (float y = y0 + step; y <= y1; y += step) touch(v, MotionEvent.ACTION_MOVE, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y1);
	}

	static void tap(View v, float x, float y) {
		// Down and up at the same point and time, so there is no movement between them.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	static int count(List<String> list, String part) {
		int n = 0;
		// Counts entries that contain part, each entry at most once even if part occurs in it
		// twice.
		for (String s : list) if (s.contains(part)) n++;
		return n;
	}

	static int imageOf(View v) {
		// The resource id Robolectric records for the ImageView's drawable; v must be an
		// ImageView.
		return shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId();
	}

	/** Waits for the sends a commit started: the macro ran and the refresh dialog is gone. */
	static void waitForCommit(ActivityThermostat1 a, int macroRuns) {
		// macroRuns is the total for macro 20 since the server started, so callers pass the count
		// read before the action plus the runs they expect. The dialog check comes second, once
		// the send has reached the server.
		waitFor(() -> server.macroRuns(20) == macroRuns);
		waitFor(() -> a.refreshDialog == null);
	}

	@Test
	public void theScreenShowsTheZoneAndTodaysSchedule() {
		ActivityThermostat1 a = openThermostat();
		assertEquals("Living room", a.titleText.getText().toString());
		// var 0 is in tenths of a degree, divided as a float; for example, 215 shows as "21.5°C".
		assertEquals(server.var(0) / 10f + "°C", a.tempText.getText().toString());
		assertEquals(server.var(1) / 10f + "°C", a.dayTempText.getText().toString());
		assertEquals(server.var(2) / 10f + "°C", a.nightTempText.getText().toString());
		assertEquals(server.var(3), ModeSlider.modeValues[a.modeSelector.index]);
		// v2 of event TT5 with value 2 set selects the heating icon; otherwise the stop icon is
		// shown.
		assertEquals((server.eventValue2("TT5") & 2) != 0 ? R.drawable.ui1_status_heating : R.drawable.ui1_status_stop, imageOf(a.outputImage));

		// Maps Calendar's Sunday 1 … Saturday 7 to Monday 0 … Sunday 6; for example, Monday (2)
		// gives 0 and Sunday gives 6.
		int dow = Calendar.getInstance().get(Calendar.DAY_OF_WEEK), today = dow == Calendar.SUNDAY ? 6 : dow - 2, slot = 0;
		assertEquals(a.getResources().getStringArray(R.array.days_array)[today], a.dayText.getText().toString());
		// Checks cal 4, 3 and 2 for today's day bit, 24 + today. Counting down leaves the lowest
		// matching entry in slot, and slot stays 0 if no entry has the bit. For example, on
		// Wednesday (bit 26) with the bit set in cal 2 and cal 3, slot is 1.
		for (int k = 3; k >= 1; k--) if ((server.cal(k + 1) >> (24 + today) & 1) != 0) slot = k;
		// assertSame requires the very bitmap cached in ScheduleRenderer.bitmaps, not an equal
		// copy.
		assertSame(ScheduleRenderer.bitmaps[slot], ((BitmapDrawable) a.calendarImage.getDrawable()).getBitmap());

		// output on: bit 2 heats, else it cools; off: stopped
		int[][] outputs = {{2, R.drawable.ui1_status_clim}, {6, R.drawable.ui1_status_heating}, {4, R.drawable.ui1_status_stop}};
		for (int[] o : outputs) {
			AppConfig.selectedView.item.sensor.flags = o[0];
			// Flags are written straight to the selected sensor, and message 3 asks the screen to
			// redraw. The handler runs it later, so each expected icon is waited for: flags 2
			// gives the cooling icon, 6 heating and 4 stop.
			a.mainHandler.sendEmptyMessage(3);
			waitFor(() -> imageOf(a.outputImage) == o[1]);
		}
	}

	@Test
	public void draggingTheTargetsAndTheModeSendsThemTogetherOnce() {
		ActivityThermostat1 a = openThermostat();
		SensorData d = AppConfig.selectedView.item.sensor;
		float day = d.dayTarget, night = d.nightTarget;
		// Counts taken before the gestures, so only the actions and macro runs they cause are
		// compared.
		int mode = a.modeSelector.index, sent = server.actions().size(), runs = server.macroRuns(20);
		slide(a.dayDial, 10, 10, 90, 2);      // 79.7 px a degree, down raises it, in moves of any size
		// 240 px at 79.7 px a degree is about 3.01, which gives +3 °C on the night target; the 80
		// px of the day slide gives +1 °C.
		slide(a.nightDial, 10, 10, 250, 5);
		drag(a.modeSelector, 10, 10, 50, 10); // one step right
		assertEquals(day + 1 + "°C", a.dayTempText.getText().toString());
		// Right after the gestures nothing has been sent yet: the changes are held and go out
		// together with a single macro run.
		assertEquals(0, server.actions().size() - sent);
		waitForCommit(a, runs + 1);

		List<String> actions = server.actions().subList(sent, server.actions().size());
		// Expected order: day target, night target, mode, then the macro. Values are in tenths;
		// for example, a day target of 20.5 becomes 205 + 10 = 215.
		assertEquals(Arrays.asList(
				"action=thermostat&val_thermostat=" + Math.round(day * 10 + 10) + "&type_thermostat=1&id_thermostat=" + d.dayTargetIndex,
				"action=thermostat&val_thermostat=" + Math.round(night * 10 + 30) + "&type_thermostat=1&id_thermostat=" + d.nightTargetIndex,
				"action=thermostat&val_thermostat=" + ModeSlider.modeValues[mode + 1] + "&type_thermostat=1&id_thermostat=" + d.modeIndex,
				"action=comfort&actionComfort=macro&idMacro=20"), actions);
		assertEquals(Math.round(day * 10 + 10), server.var(d.dayTargetIndex));
		// read back: both targets are now above 19.5 °C, so the output heats
		assertEquals(night + 3 + "°C", a.nightTempText.getText().toString());
		assertEquals(ModeSlider.modeValues[mode + 1], AppConfig.selectedView.item.sensor.mode);
		assertEquals(2, server.eventValue2("TT5") & 2);
		assertEquals(R.drawable.ui1_status_heating, imageOf(a.outputImage));
	}

	@Test
	public void aTouchThatChangesNothingStillLetsTheChangeBeforeItBeSent() {
		ActivityThermostat1 a = openThermostat();
		float day = AppConfig.selectedView.item.sensor.dayTarget;
		int runs = server.macroRuns(20);
		// An 80 px move in one step raises the day target by one degree. The tap that follows
		// leaves the mode unchanged, and the test expects the day change to still be sent exactly
		// once.
		drag(a.dayDial, 10, 10, 10, 90);
		tap(a.modeSelector, 10, 10);   // within the 3 s wait; the mode stays
		waitForCommit(a, runs + 1);
		assertEquals(Math.round(day * 10 + 10), server.var(1));
	}

	@Test
	public void refreshAndTheCalendarSendWhatIsPendingAtOnce() {
		ActivityThermostat1 a = openThermostat();
		int sent = server.actions().size(), runs = server.macroRuns(20);
		a.refreshButton.performClick();   // nothing pending: the macro alone
		waitForCommit(a, runs + 1);
		// With nothing pending, the macro is the only action sent.
		assertEquals(Arrays.asList("action=comfort&actionComfort=macro&idMacro=20"), server.actions().subList(sent, server.actions().size()));

		float day = AppConfig.selectedView.item.sensor.dayTarget;
		// Moving upward 80 px lowers the day target by one degree. Refresh then sends it at once,
		// so the commit is the second run with no delay in between.
		drag(a.dayDial, 10, 90, 10, 10);
		a.refreshButton.performClick();
		waitForCommit(a, runs + 2);
		// For example, a day target of 20.5 gives 205 − 10 = 195.
		assertEquals(Math.round(day * 10 - 10), server.var(1));
		assertEquals(day - 1 + "°C", a.dayTempText.getText().toString());

		long t0 = System.currentTimeMillis();
		drag(a.dayDial, 10, 10, 10, 90);
		openWeek(a, new ShadowActivity.IntentForResult[1]);   // sent before the week opens
		// Checked without waiting: opening the week screen must already have sent the pending
		// change, and the +1 drag brings var 1 back to day × 10.
		assertEquals(runs + 3, server.macroRuns(20));
		assertEquals(Math.round(day * 10), server.var(1));
		// the 3 s waits of both drags have passed without a second send
		waitFor(() -> System.currentTimeMillis() > t0 + 3500);
		assertEquals(runs + 3, server.macroRuns(20));
		// Since sent, only two thermostat writes happened: the one sent by refresh and the one
		// sent when the week opened.
		assertEquals(2, count(server.actions().subList(sent, server.actions().size()), "type_thermostat=1"));
	}

	@Test
	public void infoOpensTheHelpAtTheAnchorOfEachScreen() {
		ActivityThermostat1 a = openThermostat();
		a.infoButton.performClick();
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(WebPage.class.getName(), help.getComponent().getClassName());
		String url = a.getString(R.string.main_menu_help_url);
		WebView web = (WebView) Robolectric.buildActivity(WebPage.class, help).setup().get().findViewById(R.id.webView);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The day screen's help loads the help URL with anchor #A0 in WebPage's WebView. The load
		// happens later, hence the wait.
		assertEquals(url + "#A0", shadowOf(web).getLastLoadedUrl());

		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		ActivityThermostat2 a2 = openWeek(a, started);
		a2.findViewById(R.id.thermostat2_info).performClick();
		assertEquals(WebPage.class.getName(), shadowOf(a2).getNextStartedActivity().getComponent().getClassName());
		// For the week and editor screens, the URL is read from AppConfig.webUrl instead of
		// building WebPage: #A1 for the week, #A2 for the editor.
		assertEquals(url + "#A1", AppConfig.webUrl);

		ActivityThermostat3 a3 = openEditor(a2, 0, started);
		a3.findViewById(R.id.thermostat3_info).performClick();
		assertEquals(WebPage.class.getName(), shadowOf(a3).getNextStartedActivity().getComponent().getClassName());
		assertEquals(url + "#A2", AppConfig.webUrl);
	}

	@Test
	public void theWeekAndAPresetAreEditedAndSentBack() {
		ActivityThermostat1 a = openThermostat();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		ActivityThermostat2 a2 = openWeek(a, started);
		// Kept apart because openEditor overwrites started[0] with the editor's request.
		ShadowActivity.IntentForResult toWeek = started[0];
		float s = a2.scale;
		// preset 3 dragged onto Sunday
		drag(overlay(a2.presetButtons[0]), 255 * s, 364 * s, 278 * s, 208 * s);
		assertNull(shadowOf(a2).getNextStartedActivityForResult());
		assertEquals(3, ScheduleRenderer.dayModes[6]);
		assertSame(ScheduleRenderer.bitmaps[3], ((BitmapDrawable) a2.dayButtons[6].getDrawable()).getBitmap());

		// preset 1: hour 0 on the first ring, hour 15 on the second, and a name
		ActivityThermostat3 a3 = openEditor(a2, 0, started);
		// Preset 1's hour mask before the edits.
		long hours = ScheduleRenderer.dayMasks[1];
		assertEquals(ScheduleRenderer.timeslotLabels[1], a3.nameField.getText().toString());
		float r = a3.scale;
		View rings = overlay(a3.cursorView);
		tap(rings, 92 * r, 150 * r);
		tap(rings, 277 * r, 318 * r);
		tap(rings, 277 * r, 318 * r);
		tap(rings, 277 * r, 318 * r);
		// << binds tighter than ^, so three taps on hour 15 toggle it once in total. For example,
		// hours 0xFF0000 becomes 0xFF8001.
		assertEquals(hours ^ 1 ^ 1 << 15, a3.selectionMask);
		a3.nameField.setText("Workdays");
		back(a3, a2, started[0]);
		assertEquals("Workdays", ScheduleRenderer.timeslotLabels[1]);
		assertSame(ScheduleRenderer.bitmaps[1], ((BitmapDrawable) a2.presetButtons[0].getDrawable()).getBitmap());
		// Monday's tile (dayButtons[0]) shows preset 1, so it shares the redrawn bitmap.
		assertSame(ScheduleRenderer.bitmaps[1], ((BitmapDrawable) a2.dayButtons[0].getDrawable()).getBitmap());

		int runs = server.macroRuns(20);
		back(a2, a, toWeek);
		waitForCommit(a, runs + 1);
		// Bits 24..28 are Monday to Friday. | binds looser than ^, so the edited mask is ORed in
		// whole.
		long days = 0x1FL << 24;
		assertEquals(days | hours ^ 1 ^ 1 << 15, server.cal(2));
		// cal 3 holds Saturday (bit 29) with hours 8..21. cal 4 now holds Sunday (bit 30) with
		// hours 12..19, because Sunday was moved to preset 3.
		assertEquals(1L << 29 | 0x3FFF00, server.cal(3));
		assertEquals(1L << 30 | 0x0FF000, server.cal(4));
		SensorData d = AppConfig.selectedView.item.sensor;
		assertEquals(server.cal(2), d.timeA);
		assertEquals(server.cal(4), d.timeC);
		assertEquals("Workdays", ScheduleRenderer.timeslotLabels[1]);
		// After the commit, the renderer's arrays match the sensor again.
		assertFalse(ScheduleRenderer.hasChanged(d));
	}

	@Test
	public void renamingAPresetRedrawsItsTilesAndSendsNothing() {
		ActivityThermostat1 a = openThermostat();
		ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
		ActivityThermostat2 a2 = openWeek(a, started);
		ShadowActivity.IntentForResult toWeek = started[0];
		// today's preset number, 1..3; presets map to buttons 0..2, hence slot − 1.
		int slot = ScheduleRenderer.dayModes[a.dayIndex];
		// The old tile object, kept to show that renaming produces a new bitmap.
		Object tile = ((BitmapDrawable) a.calendarImage.getDrawable()).getBitmap();
		ActivityThermostat3 a3 = openEditor(a2, slot - 1, started);
		a3.nameField.setText("Renamed");
		back(a3, a2, started[0]);
		assertSame(ScheduleRenderer.bitmaps[slot], ((BitmapDrawable) a2.presetButtons[slot - 1].getDrawable()).getBitmap());

		int sent = server.actions().size();
		back(a2, a, toWeek);
		assertNotSame(tile, ((BitmapDrawable) a.calendarImage.getDrawable()).getBitmap());
		assertSame(ScheduleRenderer.bitmaps[slot], ((BitmapDrawable) a.calendarImage.getDrawable()).getBitmap());
		waitFor(() -> true);
		// The checks after this always-true wait expect no refresh dialog and no new action, so a
		// rename alone sends nothing.
		assertNull(a.refreshDialog);
		assertEquals(sent, server.actions().size());
		// The label survives a reload from the sensor even though nothing was sent.
		ScheduleRenderer.load(AppConfig.selectedView.item.sensor, a, a.scale);   // as the screen reloads it
		assertEquals("Renamed", ScheduleRenderer.timeslotLabels[slot]);
	}

	@Test
	@Config(shadows = TextCanvas.class)
	public void aTileShowsItsHourRangesAndTheScheduleRoundTrips() {
		SensorData d = new SensorData();
		// Bits 24..30 are Monday..Sunday and bits 0..23 the hours; 0xFF0000 is hours 16..23, which
		// is drawn as "16H" to "24H".
		d.timeA = 1L << 24 | 1L << 26 | 0xFF0000;      // Monday, Wednesday: 16H-24H
		// 0x0F0F0F is three runs of hours: 0–3, 8–11 and 16–19.
		d.timeB = 1L << 26 | 1L << 25 | 0x0F0F0F;      // Tuesday (Wednesday is A's): three ranges
		d.timeC = 0x555555;                            // no day: four ranges or more, three shown
		TextCanvas.texts.clear();
		ScheduleRenderer.load(d, RuntimeEnvironment.getApplication(), 1);
		String label = RuntimeEnvironment.getApplication().getString(R.string.thermostat_timeslots);
		// Each tile draws its ranges as start and exclusive end hours, then the label with its
		// slot number. Slot 0 has no mask, so it draws only its label.
		assertEquals(Arrays.asList(label + "0",
				"16H", "24H", label + "1",
				"0H", "4H", "8H", "12H", "16H", "20H", label + "2",
				"0H", "1H", "2H", "3H", "4H", "5H", label + "3"), TextCanvas.texts);
		// Wednesday goes to preset 1 because A is the first entry with bit 26. Thursday to Sunday
		// are 0 because no entry has their bit.
		assertArrayEquals(new int[] {1, 2, 1, 0, 0, 0, 0}, ScheduleRenderer.dayModes);
		assertFalse(ScheduleRenderer.hasChanged(d));

		ScheduleRenderer.dayModes[6] = 3;
		ScheduleRenderer.dayMasks[2] = 0x000F00;
		assertTrue(ScheduleRenderer.hasChanged(d));
		// Day bits are rebuilt from dayModes: B loses Wednesday, which is shown as preset 1, and C
		// gains Sunday. A keeps its value.
		ScheduleRenderer.writeTo(d);
		assertEquals(1L << 24 | 1L << 26 | 0xFF0000, d.timeA);
		assertEquals(1L << 25 | 0x000F00, d.timeB);
		assertEquals(1L << 30 | 0x555555, d.timeC);
		assertFalse(ScheduleRenderer.hasChanged(d));
		ScheduleRenderer.load(d, RuntimeEnvironment.getApplication(), 1);
		assertArrayEquals(new int[] {1, 2, 1, 0, 0, 0, 3}, ScheduleRenderer.dayModes);
		// 0x000F00 is hours 8..11, now preset 2's mask after the reload.
		assertEquals(0x000F00, ScheduleRenderer.dayMasks[2]);
	}
}
