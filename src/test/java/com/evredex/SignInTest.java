/*
 * Signs in against the stub server and checks the state a sign-in leaves behind: the device id in
 * AppConfig.store, the login saved in the app preferences, the push token sent to the server, one
 * parsed cell of each kind, and a CellView on some page for every cell. Other tests cover a
 * refused password, which shows a fresh login dialog and builds no page grid; a password full of
 * query characters; and error pages served for the login and for the icon styles.
 */
package com.evredex;

import static org.junit.Assert.*;

import android.content.Context;

import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;
import com.evredex.view.CellView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Home {

	@Test
	public void signingInLoadsTheHomeAndShowsItsCells() {
		// signIn returns the mainPage once the home has loaded; the three checks that follow
		// compare what the server issued with what the app kept.
		mainPage page = signIn();
		assertEquals(server.deviceId(), AppConfig.store.deviceId);
		assertEquals(server.login(), page.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).getString("login", null));
		assertEquals(AppConfig.pushToken, server.pushToken());

		// Cell keys join a kind prefix with the module code, for example module_action_A1_0 for A1
		// with protocol 0; the numbers checked are the type codes the parsers assign.
		Map<String, WeatherCell> cells = AppConfig.store.cells;
		assertEquals(1, cells.get("module_action_A1_0").timestamp);
		assertEquals(8, cells.get("module_action_A2_3").type);
		assertEquals(2, cells.get("folder_Bedroom").type);
		assertEquals(6, cells.get("module_cmd_C10C11").type);
		assertEquals(3, cells.get("module_alert_XS12").type);
		assertTrue(cells.get("module_alert_XS12").timestamp > 0);
		assertEquals(21.5f, cells.get("module_tt_OS1001").valueA, 0.01);
		assertEquals(5, cells.get("macro_1").type);
		assertEquals(19.5f, cells.get("thermostat_0").sensor.temperature, 0.01);
		assertEquals(3, cells.get("camera_1").group.items.size());
		assertEquals(9, cells.get("camera_other_0").type);

		// Each view's item must be one of the cells, and the view count summed over every page
		// must equal the number of cells, so no cell is left out of the grid.
		int shown = 0;
		for (int p = 0; p < AppConfig.pageGrid.size(); p++) {
			for (CellView view : AppConfig.pageGrid.get(p)) assertTrue(cells.containsValue(view.item));
			shown += AppConfig.pageGrid.get(p).size();
		}
		assertEquals(cells.size(), shown);
	}

	@Test
	public void aWrongPasswordIsRefusedAndAskedAgain() {
		launch();
		Object first = ShadowAlertDialog.getLatestDialog();
		typeLogin(server.login(), "wrong");
		// The refusal arrives after a network round trip, so the test polls for the toast rather
		// than reading it at once.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.login_error_refused), ShadowToast.getTextOfLatestToast());
		// A new dialog instance, not the first one, shows that the login form was asked for again.
		assertNotSame(first, ShadowAlertDialog.getLatestDialog());
		assertNull(AppConfig.pageGrid);
	}

	@Test
	public void aPasswordWithQueryCharactersSignsIn() {
		String password = server.password();
		// &, +, % and # would split or cut the password if it were put into a query string
		// unencoded; the finally block restores the old password for the other tests.
		server.password("Tom&Jerry+50%#1");
		try {
			signIn();
			assertEquals(server.deviceId(), AppConfig.store.deviceId);
		} finally {
			server.password(password);
		}
	}

	@Test
	public void anErrorPageForTheLoginIsARefusalAndForTheIconStylesTheFirstStyle() {
		launch();
		try {
			// Setting server.missing makes the server answer that path with an error page;
			// store.login() must then return 2, the refusal code.
			server.missing = "/m/get_iphone.php";
			assertEquals(2, AppConfig.store.login());
			server.missing = "/m/style_iphone_icon_number.php";
			typeLogin(server.login(), server.password());
			waitFor(() -> AppConfig.pageGrid != null && AppConfig.scrollLayout.getChildCount() > 0);
			// When the icon-style page is an error page, the first style (index 1) is used.
			assertEquals(1, AppConfig.iconStyleIndex);
		} finally {
			server.missing = null;
		}
	}
}
