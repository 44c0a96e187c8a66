package com.evredex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.evredex.model.AppConfig;
import com.evredex.other.WebPage;
import com.evredex.view.CellView;
import com.evredex.view.MesureChartBuilder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The screens of mainPage's menu and the sensor chart: icon style, help, chart pages. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest extends Home {

	static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the next Intent the activity started and runs the target activity through setup,
		// as a real start would.
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	static String shownUrl(WebPage page) {
		WebView web = (WebView) page.findViewById(R.id.webView);
		// The WebView's URL can be loaded after setup, so the looper is idled until one is
		// recorded.
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void pickingAnIconStyleKeepsItAndTheNextStartLoadsItsIcons() {
		mainPage page = signIn();
		// home.xml counts 3 styles; no style kept yet: the default 6 is kept within the count
		assertEquals(3, AppConfig.iconStyleCount);
		File preview1 = new File(AppConfig.tempDirectory + "/StyleIconPreview1.png");
		// Sets a known modified time on the preview file; the last assertion shows the next start
		// left the file unchanged.
		assertTrue(preview1.setLastModified(1000000L));

		shadowOf(page).clickMenuItem(R.id.item_main_icon_style);
		IconStyleActivity styles = next(page, IconStyleActivity.class);
		GridView grid = (GridView) ((ViewGroup) styles.findViewById(android.R.id.content)).getChildAt(0);
		// The grid's previews fill in asynchronously, so the test waits for all three.
		waitFor(() -> grid.getChildCount() == 3);
		for (int i = 0; i < 3; i++) {
			IconStyleActivity.IconPreviewView style = (IconStyleActivity.IconPreviewView) grid.getChildAt(i);
			assertEquals(i + 1, style.styleIndex);
			// the stand-in's preview for a 480 px screen (iphone1) is 150 px
			Bitmap shown = ((BitmapDrawable) style.preview.getDrawable()).getBitmap();
			assertEquals(150, shown.getWidth());
			boolean marked = shadowOf(style.getBackground()).getCreatedFromResId() == R.drawable.bg_selection;
			// Only style 3, the one in use, has the selection background.
			assertEquals(i == 2, marked);
		}

		((IconStyleActivity.IconPreviewView) grid.getChildAt(1)).preview.performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(styles.getString(R.string.main_menu_icon_style_msg), shadowOf(ask).getMessage());
		SecurityManager before = System.getSecurityManager();
		// This manager permits everything except exit, which it turns into an exception, so the
		// app's System.exit after confirming ends the click instead of the JVM.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			fail("no exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// The previous manager is restored in finally, even when the exit is not seen.
			System.setSecurityManager(before);
		}
		assertTrue(styles.isFinishing());
		// The chosen style is kept under "style_icon_index".
		assertEquals(2, page.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).getInt("style_icon_index", 0));

		// the next start signs in with the kept account and loads style 2's icons
		AppConfig.pageGrid = null;
		launch();
		waitFor(() -> AppConfig.pageGrid != null && AppConfig.scrollLayout.getChildCount() > 0);
		assertEquals(2, AppConfig.iconStyleIndex);
		assertEquals("http://localhost/evredex/zodiaWeb/icon2/120pix/", AppConfig.iconUrl);
		assertNotNull(AppConfig.bitmapFolderLight);
		assertTrue(new File(AppConfig.cellCachePath + "folderLight.png").exists());
		assertEquals("previews are downloaded once", 1000000L, preview1.lastModified());
	}

	@Test
	public void helpAndSensorChartOpenInTheWebPage() throws Exception {
		mainPage page = signIn();
		shadowOf(page).clickMenuItem(R.id.item_main_help);
		// The help item loads the URL held in a string resource.
		assertEquals(page.getString(R.string.main_menu_help_url), shownUrl(next(page, WebPage.class)));

		CellView outside = null;
		for (int p = 0; p < AppConfig.pageGrid.size(); p++)
			for (CellView v : AppConfig.pageGrid.get(p)) if (v.item.name.equals("module_tt_OS1001")) outside = v;
		outside.performClick();
		// The cell's dialog button opens the sensor chart in a new WebPage.
		ShadowDialog.getLatestDialog().findViewById(R.id.l_button_dial).performClick();
		String url = shownUrl(next(page, WebPage.class));
		assertTrue(url, url.startsWith("http://localhost/m/histogram/sensor_svg.php?"));
		assertTrue(url, url.contains("&device=" + server.deviceId() + "&id=OS1001&type=temperature&"));
		// a 480 px wide screen takes the small chart, which the stand-in draws 300 px wide
		assertTrue(url, url.endsWith("&size=small"));
		try (InputStream in = new URL(url).openStream()) {
			String chart = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(chart, chart.contains("width=\"300\"") && chart.contains("Outside"));
		}
	}

	@Test
	public void theChartSizeFollowsTheScreen() {
		WebPage.scaleToScreen = true;
		AppConfig.webUrl = "http://localhost/chart?size=";
		// Pairs of screen qualifiers and the size word WebPage must append to webUrl.
		String[][] sizes = { { "w600dp-h900dp", "medium" }, { "w1000dp-h1400dp", "large" } };
		for (String[] s : sizes) {
			RuntimeEnvironment.setQualifiers(s[0]);
			assertEquals(AppConfig.webUrl + s[1], shownUrl(Robolectric.setupActivity(WebPage.class)));
		}
	}

	@Test
	public void theMeasureChartOpensItsScreen() {
		MesureChartBuilder chart = Robolectric.setupActivity(MesureChartBuilder.class);
		ViewGroup content = (ViewGroup) chart.findViewById(android.R.id.content);
		// The measure chart's content is a single LinearLayout.
		assertEquals(1, content.getChildCount());
		assertEquals(android.widget.LinearLayout.class, content.getChildAt(0).getClass());
	}
}
