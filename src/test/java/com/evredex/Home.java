package com.evredex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evredex.model.AppConfig;
import com.evredex.stub.HomeServer;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper: the stand-in home (stubs/server) for a test class, and the app started and signed in
 * against it as a user does it.
 * The JDK's TLS serves the stand-in's https, so Conscrypt is off.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Home {
	public static HomeServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = HomeServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Points the app at the stand-in through its settings and starts the launcher screen. The
	 * .nomedia file is there, so prepareIconPreviews calls none of its fixed mirror hosts.
	 */
	public static mainPage launch() {
		File nomedia = new File(Environment.getExternalStorageDirectory() + "/data/data/evredex/temp/.nomedia");
		nomedia.getParentFile().mkdirs();
		try {
			nomedia.createNewFile();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		AppConfig.serverHost = "localhost";
		AppConfig.discoveryAddress = HomeServer.BOX;
		AppConfig.pageGrid = null;
		return Robolectric.buildActivity(mainPage.class).setup().get();
	}

	/** Types the login and password into the login dialog and presses OK. */
	public static void typeLogin(String login, String password) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText(login);
		((EditText) fields.getChildAt(1)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Launches the app, signs in with the stand-in's account and waits for the grid. */
	public static mainPage signIn() {
		mainPage page = launch();
		typeLogin(server.login(), server.password());
		waitFor(() -> AppConfig.pageGrid != null && AppConfig.scrollLayout.getChildCount() > 0);
		return page;
	}

	/** Runs the main looper until the condition holds; fails after 30 s. */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out");
	}
}
