package com.evredex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evredex.client.PageManager;
import com.evredex.client.ZodiaClient;
import com.evredex.model.AppConfig;
import com.evredex.other.WebPage;
import com.evredex.stub.HomeServer;
import com.evredex.view.CellView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Taps on the cells of mainPage and the buttons of their dialogs, through the server and the box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class CellActionsTest extends Home {

	/** The stand-in's home plus letter-code cells (telecommand, alerts), a sensor never measured and an other type. */
	@BeforeClass
	public static void startServer() throws Exception {
		Path home = Files.createTempFile("home", ".xml");
		home.toFile().deleteOnExit();
		Files.writeString(home, Files.readString(Paths.get("stubs/server/home.xml")).replace("</home>",
				"<e t=\"COMMANDE2\" c1=\"G5\" c2=\"G5_OFF\" i=\"logotype_gate.png\" gmt1=\"-60\" gmt2=\"-30\" label=\"Gate\"/>"
				+ alert("E7") + alert("E12_OFF") + alert("F5_OFF") + alert("ZF6_OFF") + alert("DS3")
				+ "<e t=\"rain\" c=\"OS1005\" i=\"logotype_rain.png\" gmt=\"0\" label=\"Roof gauge\"/>"
				+ "<e t=\"siren\" c=\"H1\" i=\"logotype_siren.png\" f=\"Bedroom\" label=\"Siren\"/></home>"));
		server = HomeServer.start(home);
	}

	static String alert(String code) {
		return "<e t=\"transmitter\" c=\"" + code + "\" i=\"logotype_door.png\" gmt=\"-60\" label=\"" + code + "\"/>";
	}

	/** Wi-Fi or mobile data as the active network; the next command looks for the box again. */
	static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		AppConfig.lastLocalAddress = null;
	}

	static mainPage signIn(boolean wifi) {
		network(wifi);
		return signIn();
	}

	/** The cell on the pages or in the open folder, by its name or its label. */
	static CellView cell(String name) {
		return find(AppConfig.scrollLayout, name);
	}

	static CellView find(View v, String name) {
		if (v instanceof CellView && (name.equals(((CellView) v).item.name) || name.equals(((CellView) v).item.label))) return (CellView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CellView c = find(((ViewGroup) v).getChildAt(i), name);
			if (c != null) return c;
		}
		return null;
	}

	static Dialog tap(String name) {
		cell(name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** Presses a dialog button and waits until the wait dialog is gone (command sent, states read again). */
	static void press(Dialog d, int id) {
		d.findViewById(id).performClick();
		Dialog wait = ShadowDialog.getLatestDialog();
		waitFor(() -> !wait.isShowing());
	}

	/** What the cell's image was drawn from: its coloured or grey icon, and the red badge. */
	static String shown(String name) {
		CellView v = cell(name);
		String description = shadowOf(v.cachedImage).getDescription();
		return (description.contains("c_" + v.item.id) ? "colour" : description.contains("g_" + v.item.id) ? "grey" : description)
				+ (description.contains("AndroidNumberRed") ? "+badge" : "");
	}

	@Test
	public void moduleOnOffAndItsOwnLabels() {
		signIn(false);
		assertEquals("grey", shown("module_action_B3_6"));
		Dialog d = tap("module_action_B3_6");
		assertEquals("On", text(d, R.id.l_button_dial));
		press(d, R.id.l_button_dial);
		assertEquals(100, server.level("B3"));
		assertTrue(server.actions().contains("action=comfort&actionComfort=module&actionType=receiverXDom&idModule=B3&actionModule=1537"));
		assertEquals("colour", shown("module_action_B3_6"));
		d = tap("module_action_B3_6");
		assertEquals("Off", text(d, R.id.m_button_dial));
		press(d, R.id.m_button_dial);
		assertEquals(0, server.level("B3"));
		assertEquals("grey", shown("module_action_B3_6"));

		tap("folder_Bedroom");
		d = tap("module_action_A4_0");
		assertEquals("Up", text(d, R.id.l_button_dial));
		assertEquals("Down", text(d, R.id.m_button_dial));
		press(d, R.id.l_button_dial);
		assertEquals(100, server.level("A4"));
		assertEquals("colour", shown("module_action_A4_0"));
	}

	@Test
	public void dimmerSendsItsLevelASecondAfterReleaseAndKeepsIt() {
		signIn(false);
		Dialog d = tap("module_action_A2_3");
		SeekBar bar = (SeekBar) d.findViewById(R.id.seekBar1);
		int sent = server.actions().size();
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.3f, y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis(), released = System.currentTimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		assertEquals(30, bar.getProgress());
		assertEquals("30%", text(d, R.id.message_seek));
		assertEquals(sent, server.actions().size());
		waitFor(() -> server.level("A2") == 30);
		assertTrue(System.currentTimeMillis() - released >= 900);
		assertEquals("action=comfort&actionComfort=module&actionType=receiverXDom&idModule=A2&actionModule=" + (2 + (30 << 16) + 3 * 256),
				server.actions().get(sent));

		assertEquals("50%", text(d, R.id.button_dial_middle));
		d.findViewById(R.id.button_dial_middle).performClick();
		assertEquals(50, server.level("A2"));
		assertEquals(sent + 2, server.actions().size());
		d.findViewById(R.id.image_close_icon).performClick();
		AppConfig.store.loadSensors(mainPage.getInstance());
		PageManager.updateCellViews();
		d = tap("module_action_A2_3");
		assertEquals(50, ((SeekBar) d.findViewById(R.id.seekBar1)).getProgress());
		assertEquals("50%", text(d, R.id.message_seek));
	}

	@Test
	public void telecommandSendsC1OrC2AndTheCellFollowsTheNewer() {
		signIn(false);
		assertEquals("grey", shown("module_cmd_C10C11"));
		press(tap("module_cmd_C10C11"), R.id.l_button_dial);
		assertTrue(server.actions().contains("action=comfort&actionComfort=module&actionType=telecommand&idModule=C10"));
		assertTrue(server.eventTime("C10") > server.eventTime("C11"));
		assertEquals("colour", shown("module_cmd_C10C11"));
		press(tap("module_cmd_C10C11"), R.id.m_button_dial);
		assertTrue(server.eventTime("C11") > server.eventTime("C10"));
		assertEquals("grey", shown("module_cmd_C10C11"));
	}

	@Test
	public void macroLaunchRunsItOnTheServer() {
		signIn(false);
		int runs = server.macroRuns(1);
		Dialog d = tap("macro_1");
		assertEquals("Launch", text(d, R.id.l_button_dial));
		press(d, R.id.l_button_dial);
		assertEquals(runs + 1, server.macroRuns(1));
		assertTrue(server.actions().contains("action=comfort&actionComfort=macro&idMacro=1"));
		assertEquals(0, server.level("A1"));
		assertEquals("grey", shown("module_action_A1_0"));
	}

	@Test
	public void alertShowsItsTimeAndDeleteClearsIt() {
		signIn(false);
		assertEquals("colour+badge", shown("module_alert_XS12"));
		Dialog d = tap("module_alert_XS12");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(server.eventTime("XS12") * 1000));
		assertEquals("Alert at " + time, text(d, R.id.message_state));
		press(d, R.id.m_button_dial);
		assertTrue(server.actions().contains("action=alert&idAlert=XS12"));
		assertEquals(0, server.eventTime("XS12"));
		assertEquals("grey", shown("module_alert_XS12"));
		d = tap("module_alert_XS12");
		assertEquals("No alert", text(d, R.id.message_state));
		assertEquals(View.GONE, d.findViewById(R.id.m_button_dial).getVisibility());
	}

	@Test
	public void sensorShowsItsMeasurementAndDetailOpensItsChart() {
		mainPage page = signIn(false);
		Dialog d = tap("module_tt_OS1005");
		assertEquals("No measurement", text(d, R.id.message_state));
		assertEquals(View.GONE, d.findViewById(R.id.l_button_dial).getVisibility());

		d = tap("module_tt_OS1001");
		assertTrue(text(d, R.id.message_state), text(d, R.id.message_state).endsWith("\nTemperature: 21.5°C\nHumidity: 48.0%"));
		d.findViewById(R.id.l_button_dial).performClick();
		Intent intent = shadowOf(page).getNextStartedActivity();
		WebView web = Robolectric.buildActivity(WebPage.class, intent).setup().get().findViewById(R.id.webView);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://localhost/m/histogram/sensor_svg.php?lang=en&device=" + server.deviceId() + "&id=OS1001&type=temperature&"));
		assertTrue(url, url.endsWith("&size=small"));
		assertEquals(480, web.getLayoutParams().width);
		assertEquals(640, web.getLayoutParams().height);
		String chart = ZodiaClient.fetchUrl(url);
		assertTrue(chart, chart.contains("width=\"300\"") && chart.contains("21.5 \u00b0C"));
	}

	@Test
	public void anOtherCellTypeShowsItsNameInAToast() {
		signIn(false);
		tap("folder_Bedroom");
		Dialog before = ShadowDialog.getLatestDialog();
		cell("Siren").performClick();
		assertEquals("Siren", ShadowToast.getTextOfLatestToast());
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	@Test
	public void onWifiTheBoxTakesTheCommandsAndGivesTheStates() {
		signIn(true);
		// The web service refuses this session from now on: whatever works below goes through the box.
		AppConfig.store.token = "stale";
		int actions = server.actions().size();

		press(tap("module_action_B3_6"), R.id.m_button_dial);
		assertTrue(server.frames().contains("11 0 " + 6 * 256 + " 2 1"));
		assertEquals(0, server.level("B3"));
		assertEquals("grey", shown("module_action_B3_6"));

		assertEquals("grey", shown("module_cmd_G5G5_OFF"));
		press(tap("module_cmd_G5G5_OFF"), R.id.l_button_dial);
		assertTrue(server.eventTime("G5") > server.eventTime("G5_OFF"));
		assertEquals("colour", shown("module_cmd_G5G5_OFF"));

		tap("module_action_A2_3").findViewById(R.id.button_dial_middle).performClick();
		waitFor(() -> server.frames().contains("11 0 " + (2 + (50 << 16) + 3 * 256) + " 1 0") && server.level("A2") == 50);
		assertEquals(actions, server.actions().size());
	}

	@Test
	public void theBoxDecodesEveryKindOfAlertIdFromItsFrame() {
		signIn(true);
		for (String code : new String[] {"E7", "E12_OFF", "F5_OFF", "ZF6_OFF", "DS3"}) {
			assertEquals(code, "colour+badge", shown("module_alert_" + code));
			press(tap("module_alert_" + code), R.id.m_button_dial);
			assertEquals(code, 0, server.eventTime(code));
			assertEquals(code, "grey", shown("module_alert_" + code));
		}
		assertTrue(server.frames().contains("11 4 0 " + ((4 << 4) + 6) + " 4"));
	}

	@Test
	public void withoutAnAnsweringBoxCommandsGoThroughTheServer() {
		signIn(true);
		AppConfig.discoveryAddress = "127.0.0.3";
		AppConfig.lastLocalAddress = null;
		int frames = server.frames().size();
		press(tap("macro_3"), R.id.l_button_dial);
		assertTrue(server.actions().contains("action=comfort&actionComfort=macro&idMacro=3"));
		for (String f : server.frames().subList(frames, server.frames().size())) assertFalse(f, f.startsWith("11 "));
	}
}
