/*
 * Signs in against the stub home server, opens the camera pages and drives them with simulated
 * taps, flings, pinches, menu clicks and dialog buttons, then checks the effects on the server, on
 * the files written and on the views. Helpers build multi-pointer MotionEvents and dispatch them
 * to the decor view, take the next started intent and build its activity, and answer a single
 * socket connection with prepared bytes. The pages do their network work on other threads while
 * the UI runs on a main looper idled by hand, so results are polled with waitFor.
 * DeviceViewAnimator replaces the stock ViewAnimator shadow so that ViewSwitcher sees the child
 * the animator shows.
 */
package com.evredex.photo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewAnimator;
import android.widget.ViewSwitcher;

import com.evredex.Home;
import com.evredex.R;
import com.evredex.client.ZodiaClient;
import com.evredex.client.ssl.TlsSocketFactory;
import com.evredex.mainPage;
import com.evredex.model.AppConfig;
import com.evredex.model.Camera;
import com.evredex.model.MediaItem;
import com.evredex.model.WeatherCell;
import com.evredex.stub.HomeServer;
import com.evredex.view.CellView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;

/** Cameras: the photo list, the gallery, the box camera's live view and the other camera's live view. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CamerasTest.DeviceViewAnimator.class)
public class CamerasTest extends Home {

	/**
	 * Runs every task queued on the main looper, so posted layout and UI updates take effect
	 * before the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity that the given one started last (by startActivity or startActivityForResult). */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		// The start may be posted from a background thread, so the test waits for it;
		// getNextStartedActivity then removes the intent, so each call takes exactly one start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup drives the new activity through create, start and resume with the very intent it
		// was started with.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Returns the first cell of the given type in page order; 0 is the box camera and 9 the other
	 * camera in the signed-in home.
	 */
	static CellView cell(int type) {
		for (List<CellView> page : AppConfig.pageGrid)
			for (CellView v : page) if (v.item.type == type) return v;
		throw new AssertionError("no cell of type " + type);
	}

	/** Touches the screen: one pointer per x,y pair. */
	static void touch(Activity a, long time, int action, float... xy) {
		// Pointer ids follow the pair order, so the second pair is pointer 1, which pinch's action
		// bits refer to.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		idle();   // the screen is laid out before the user touches it
		long t = SystemClock.uptimeMillis();
		// Every event gets a down time of now and an event time offset by time, so the 0, 20 and
		// 40 ms offsets give a fling its speed.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	static void fling(Activity a, float x1, float y1, float x2, float y2) {
		touch(a, 0, MotionEvent.ACTION_DOWN, x1, y1);
		touch(a, 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2);
		touch(a, 40, MotionEvent.ACTION_UP, x2, y2);
	}

	static void pinch(Activity a, float from, float to) {
		// Putting pointer index 1 in the action's index bits makes POINTER_DOWN and POINTER_UP
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(a, 0, MotionEvent.ACTION_DOWN, 200, 400);
		// The second finger starts from px to the right of the first and moves to `to`; the spread
		// ratio to/from is the scale, so pinch(50, 100) doubles the size.
		touch(a, 10, MotionEvent.ACTION_POINTER_DOWN | second, 200, 400, 200 + from, 400);
		touch(a, 20, MotionEvent.ACTION_MOVE, 200, 400, 200 + to, 400);
		touch(a, 30, MotionEvent.ACTION_POINTER_UP | second, 200, 400, 200 + to, 400);
		touch(a, 40, MotionEvent.ACTION_UP, 200, 400);
	}

	/**
	 * Clicks a button on the most recent dialog and then idles, so the button's follow-up, such as
	 * a toast or a finish, has already run.
	 */
	static void press(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Signs in and taps the camera cell: photoPage with its thumbnails. */
	static photoPage photoPage() {
		mainPage main = signIn();
		// The external storage directory is created first, because the page writes its thumbnails
		// there and a test checks that the files exist.
		Environment.getExternalStorageDirectory().mkdirs();
		cell(0).performClick();
		photoPage page = started(main, photoPage.class);
		// The page is ready once every photo has its thumbnail.
		waitFor(() -> page.thumbnails.size() == page.photos.size());
		return page;
	}

	/** Taps the thumbnail at position: the gallery, started for a result. */
	static photosGallery gallery(photoPage page, int position) {
		page.grid.performItemClick(null, position, position);
		return started(page, photosGallery.class);
	}

	static livePage live(photoPage page) {
		shadowOf(page).clickMenuItem(R.id.item_photo_live);
		livePage live = started(page, livePage.class);
		waitFor(() -> live.imageView.getDrawable() != null);
		return live;
	}

	static void chooseOption(ListView options, String label) {
		// Every option whose label matches is clicked, not just the first one.
		for (int i = 0; i < options.getCount(); i++)
			if (((WeatherCell) options.getItemAtPosition(i)).label.equals(label)) options.performItemClick(null, i, i);
	}

	@Test
	public void aCameraCellShowsItsPhotosAndRefreshReadsThemAgain() {
		photoPage page = photoPage();
		assertEquals(text(R.string.live_title) + "1", page.getTitle());
		List<Integer> times = server.photoTimes(1);
		assertEquals(times.size(), page.grid.getCount());
		for (int i = 0; i < times.size(); i++) assertEquals((int) times.get(i), page.photos.get(i).time);
		assertTrue(new File(page.thumbnailPath(page.photos.get(0))).exists());

		int time = page.photos.get(0).time, album = page.photos.get(0).album;
		// The album flag is changed on the server behind the page's back, so only a refresh can
		// show the new value.
		AppConfig.store.setDeviceAction("photo&actionPhoto=album&timePhoto=" + time + "&albumNew=" + (1 - album), "&cameraId=cam01&cameraId2=box01", false);
		shadowOf(page).clickMenuItem(R.id.item_photo_refresh);
		// progressDialog is cleared once the refresh has finished.
		waitFor(() -> page.progressDialog == null);
		assertEquals(1 - album, page.photos.get(0).album);
		assertEquals(server.photoTimes(1).size(), page.grid.getCount());
	}

	@Test
	public void theGalleryPagesMarksSavesAndDeletes() {
		photoPage page = photoPage();
		photosGallery g = gallery(page, 1);
		// The gallery's start request is kept so that its result can later be delivered back to
		// photoPage.
		IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
		int last = page.photos.size() - 1;
		assertEquals(1, g.currentIndex);
		assertEquals(Color.WHITE, g.titleText.getCurrentTextColor());

		// The left arrow and a right-to-left fling go forward, the right arrow and a left-to-right fling back.
		g.findViewById(R.id.imgRightPhoto).performClick();
		assertEquals(page.photos.get(0).getTitle() + "(Alerte !)", g.titleText.getText().toString());
		assertEquals(Color.RED, g.titleText.getCurrentTextColor());
		g.findViewById(R.id.imgRightPhoto).performClick();
		assertEquals(0, g.currentIndex);
		assertEquals("Fin des photos", toast());
		fling(g, 400, 400, 100, 410);
		assertEquals(1, g.currentIndex);
		// Steps forward with the left arrow until the last photo is reached.
		for (int i = 1; i < last; i++) g.findViewById(R.id.imgLeftPhoto).performClick();
		// The toast is cleared so that the next end-of-photos toast is known to be a new one.
		ShadowToast.reset();
		fling(g, 400, 400, 100, 410);
		assertEquals(last, g.currentIndex);
		assertEquals("Fin des photos", toast());
		fling(g, 100, 400, 400, 390);
		assertEquals(last - 1, g.currentIndex);
		assertEquals(page.photos.get(last - 1).getTitle(), g.titleText.getText().toString());

		// The album: the star and the menu title follow the server.
		int time = page.photos.get(last - 1).time, album = server.album(1, time);
		RoboMenu menu = new RoboMenu(g);
		g.onCreateOptionsMenu(menu);
		// Two rounds: the menu title and the star must follow the album flag through one toggle
		// and back again.
		for (int k = 0; k < 2; k++) {
			g.onPrepareOptionsMenu(menu);
			assertEquals(text(album == 1 ? R.string.gallery_menu_album_delete : R.string.gallery_menu_album_add), menu.getItem(1).getTitle());
			assertEquals(album == 1 ? View.VISIBLE : View.INVISIBLE, g.albumIcon.getVisibility());
			shadowOf(g).clickMenuItem(R.id.item_photo_album_add_remove);
			assertEquals(1 - album, server.album(1, time));
			album = 1 - album;
		}

		// Save to the default folder, then again.
		String path = g.filenames.get(g.currentIndex);
		File saved = new File(AppConfig.photoDirectoryPath, new File(path).getName());
		saved.delete();
		shadowOf(g).clickMenuItem(R.id.item_photo_save);
		// The positive button saves to the default folder; the second save of the same file shows
		// the other message.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(saved.exists());
		assertEquals(new File(path).length(), saved.length());
		assertEquals(text(R.string.photo_gallery_save_photo_saved_choose) + saved, toast());
		shadowOf(g).clickMenuItem(R.id.item_photo_save);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(text(R.string.photo_gallery_save_photo_saved_default), toast());

		// Delete: the server, the file, the photo and photoPage's thumbnail go.
		g.findViewById(R.id.button_refresh_delete).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(server.photoTimes(1).contains(time));
		assertFalse(new File(path).exists());
		assertTrue(g.isFinishing());
		assertEquals(text(R.string.photo_gallery_photo_deleted), toast());
		// Passes the gallery's result code and intent back to photoPage, as the system would when
		// the gallery finishes.
		shadowOf(page).receiveResult(request.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		assertEquals(last, page.grid.getCount());
		for (MediaItem photo : page.photos) assertNotEquals(time, photo.time);
	}

	/** ViewAnimator runs its own code, as on a device: the stock shadow keeps the shown child apart from the one ViewSwitcher reads. */
	@Implements(ViewAnimator.class)
	public static class DeviceViewAnimator extends ShadowViewGroup {
	}

	@Test
	public void theGallerySavesToAChosenFolderAndZoomsAndDragsThePhoto() {
		photoPage page = photoPage();
		photosGallery g = gallery(page, 0);
		String path = g.filenames.get(0);
		File folder = new File(Environment.getExternalStorageDirectory(), "Holiday");
		folder.mkdirs();
		shadowOf(g).clickMenuItem(R.id.item_photo_save);
		// The negative button leads to the folder browser instead of the default folder.
		press(DialogInterface.BUTTON_NEGATIVE);
		fileBrowser browser = started(g, fileBrowser.class);
		ListView folders = (ListView) browser.findViewById(R.id.list_browser_folders);
		folders.performItemClick(null, browser.entries.indexOf("Holiday"), 0);
		assertEquals(folder.getPath(), browser.pathText.getText().toString());
		browser.findViewById(R.id.button_browser_save).performClick();
		File saved = new File(folder, new File(path).getName());
		assertEquals(new File(path).length(), saved.length());
		assertEquals(text(R.string.photo_gallery_save_photo_saved_choose) + saved.getPath(), toast());
		assertTrue(browser.isFinishing());

		ViewSwitcher switcher = (ViewSwitcher) g.findViewById(R.id.imgswitchergallery);
		ImageView photo = (ImageView) switcher.getCurrentView();
		float[] before = new float[9], after = new float[9];
		// The matrix is copied, so later touches cannot change the values that serve as the
		// baseline.
		new Matrix(photo.getImageMatrix()).getValues(before);
		// A 30 by 40 pixel drag must move the photo by exactly that much.
		touch(g, 0, MotionEvent.ACTION_DOWN, 200, 400);
		touch(g, 20, MotionEvent.ACTION_MOVE, 230, 440);
		touch(g, 40, MotionEvent.ACTION_UP, 230, 440);
		photo.getImageMatrix().getValues(after);
		assertEquals(before[Matrix.MTRANS_X] + 30, after[Matrix.MTRANS_X], 0.01);
		assertEquals(before[Matrix.MTRANS_Y] + 40, after[Matrix.MTRANS_Y], 0.01);
		pinch(g, 50, 100);
		photo.getImageMatrix().getValues(after);
		assertEquals(before[Matrix.MSCALE_X] * 2, after[Matrix.MSCALE_X], 0.01);
		assertEquals(0, g.currentIndex);

		// Every photo paged to shows fitted, as the first one did: not zoomed, and not left where the fling dragged it.
		for (int index : new int[] {1, 2, 1}) {
			// The direction of each fling is chosen from the target index: right to left goes
			// forward, left to right goes back.
			fling(g, index > g.currentIndex ? 400 : 100, 400, index > g.currentIndex ? 100 : 400, 410);
			assertEquals(index, g.currentIndex);
			idle();
			((ImageView) switcher.getCurrentView()).getImageMatrix().getValues(after);
			assertEquals(before[Matrix.MSCALE_X], after[Matrix.MSCALE_X], 0.01);
			assertEquals(before[Matrix.MTRANS_X], after[Matrix.MTRANS_X], 0.01);
		}
	}

	@Test
	public void theBoxLiveViewShowsFramesMovesSendsAnOptionAndCloses() {
		photoPage page = photoPage();
		livePage live = live(page);
		// The live request goes to the box's WAN port with the camera ids.
		assertTrue(server.liveRequests().contains(server.portWan() + " GET /live?cameraId=cam01&cameraId2=box01 HTTP/1.1"));
		assertEquals(360, live.imageView.getLayoutParams().height);

		// Left, right, down and up flings must send moves 12, 13, 14 and 15 in that order.
		fling(live, 400, 400, 100, 410);
		fling(live, 100, 400, 400, 390);
		fling(live, 200, 200, 210, 600);
		fling(live, 200, 600, 190, 200);
		assertEquals(List.of("12", "13", "14", "15"), server.moves());

		shadowOf(live).clickMenuItem(R.id.item_live_options);
		ListView options = (ListView) live.optionsLayout.findViewById(R.id.list_option);
		int modules = 0, macros = 0;
		for (int i = 0; i < options.getCount(); i++) {
			int type = ((WeatherCell) options.getItemAtPosition(i)).type;
			if (type == 4 || type == 8) modules++;
			if (type == 5) macros++;
		}
		// The options offer three modules (types 4 and 8) and two macros (type 5).
		assertEquals(List.of(3, 2), List.of(modules, macros));
		int level = server.level("A1");
		chooseOption(options, "Living room lamp");
		waitFor(() -> !live.progressDialog.isShowing());
		// Choosing a module toggles its level between 0 and 100.
		assertEquals(100 - level, server.level("A1"));
		int runs = server.macroRuns(3);
		chooseOption(options, "Welcome home");
		waitFor(() -> !live.progressDialog.isShowing());
		assertEquals(runs + 1, server.macroRuns(3));

		// Both Stop and Back must send the server a UPnP close, so the count rises by two.
		int closes = server.upnpCloses();
		shadowOf(live).clickMenuItem(R.id.item_live_stop);
		assertTrue(live.isFinishing());
		livePage again = live(page);
		again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		assertEquals(closes + 2, server.upnpCloses());
		assertTrue(server.actions().toString(), server.actions().contains("action=photo&actionPhoto=upnp_close&upnp=0&is_lan=0&cameraId=cam01&cameraId2=box01&ip_wan=127.0.0.2&ip_lan=127.0.0.2"));
	}

	@Test
	public void theOtherCameraAsksAWrongPasswordAgainThenMovesZoomsAndStops() {
		mainPage main = signIn();
		Camera camera = (Camera) cell(9).item;
		// A wrong password in the camera URL must bring up a credentials dialog instead of the
		// stream.
		camera.cameraUrl = camera.cameraUrl.replace(":cam123@", ":wrong@");
		Object signInDialog = ShadowAlertDialog.getLatestDialog();
		cell(9).performClick();
		OtherLivePage live = started(main, OtherLivePage.class);
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != signInDialog);
		// The dialog's view holds the user field and then the password field.
		ViewGroup fields = (ViewGroup) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
		((EditText) fields.getChildAt(0)).setText("cam");
		((EditText) fields.getChildAt(1)).setText("cam123");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> live.liveImage.getDrawable() != null);

		// Each command goes out on its own thread: one at a time.
		int sent = server.cameraCommands().size();
		fling(live, 400, 400, 100, 410);
		waitFor(() -> server.cameraCommands().size() == sent + 1);
		fling(live, 200, 600, 210, 200);
		waitFor(() -> server.cameraCommands().size() == sent + 2);
		pinch(live, 50, 150);
		waitFor(() -> server.cameraCommands().size() == sent + 3);
		pinch(live, 150, 50);
		waitFor(() -> server.cameraCommands().size() == sent + 4);
		RoboMenu menu = new RoboMenu(live);
		live.onCreateOptionsMenu(menu);
		// The third item of the main submenu is the light switch; it toasts "Light on" and sends
		// /io?light=1.
		live.onOptionsItemSelected(menu.findItem(OtherLivePage.MENU_ID_LIVE_MAIN).getSubMenu().getItem(2));
		assertEquals("Light on", toast());
		waitFor(() -> server.cameraCommands().size() == sent + 5);
		assertEquals(List.of("/ptz?move=right", "/ptz?move=up", "/ptz?zoom=in", "/ptz?zoom=out", "/io?light=1"), server.cameraCommands().subList(sent, sent + 5));

		shadowOf(live).clickMenuItem(R.id.item_live_options);
		int level = server.level("B3");
		chooseOption((ListView) live.optionsLayout.findViewById(R.id.list_option), "Heater plug");
		waitFor(() -> !live.progressDialog.isShowing());
		assertEquals(100 - level, server.level("B3"));
		int runs = server.macroRuns(3);
		shadowOf(live).clickMenuItem(R.id.item_live_options);
		chooseOption((ListView) live.optionsLayout.findViewById(R.id.list_option), "Welcome home");
		waitFor(() -> !live.progressDialog.isShowing());
		assertEquals(runs + 1, server.macroRuns(3));
		shadowOf(live).clickMenuItem(R.id.item_live_stop);
		assertTrue(live.isFinishing());
	}

	/** Answers one connection with the given bytes, then closes it; the page that asked is laid out by then. */
	static int serve(byte[] answer) throws Exception {
		// Port 0 picks a free port and the backlog is one. The thread accepts one client, reads up
		// to 1000 bytes of the request and waits 500 ms before answering, so the page has been
		// laid out by then; try-with-resources closes both sockets.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(HomeServer.HOST));
		new Thread(() -> {
			try (ServerSocket s = socket; Socket c = s.accept()) {
				c.getInputStream().read(new byte[1000]);
				Thread.sleep(500);
				c.getOutputStream().write(answer);
			} catch (IOException | InterruptedException e) {
				// the test ends
			}
		}).start();
		return socket.getLocalPort();
	}

	/**
	 * A black JPEG of the given size, made with ImageIO, serves as a frame.
	 */
	static byte[] jpeg(int width, int height) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void aCameraCommandGoesToTheDefaultPortAndClosesItsConnection() throws Exception {
		// readMjpegFrame returns the raw answer, starting with the status line.
		assertTrue(ZodiaClient.readMjpegFrame("http://" + HomeServer.BOX + "/sensors.xml").startsWith("HTTP/1.1 200"));
		ServerSocket listen = new ServerSocket(0, 1, InetAddress.getByName(HomeServer.HOST));
		new Thread(() -> ZodiaClient.readMjpegFrame("http://" + HomeServer.HOST + ":" + listen.getLocalPort() + "/io?light=1")).start();
		// After sending one frame the server reads until the end of the stream; if the client kept
		// the connection open, the 5 s timeout would throw and fail the test.
		try (ServerSocket l = listen; Socket c = l.accept()) {
			c.getOutputStream().write(jpeg(1, 1));
			c.setSoTimeout(5000);
			while (c.getInputStream().read() != -1) { } // the request, then the end of the connection
		}
	}

	@Test
	public void theCameraTlsFactoryChecksTheHostOfALayeredConnection() throws Exception {
		// Loading with a null stream gives an empty key store for the factory.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		TlsSocketFactory factory = new TlsSocketFactory(trusted);
		// Layering TLS on a plain socket must check the name: localhost is accepted, while
		// camera.example must throw SSLException.
		factory.createSocket(new Socket(HomeServer.HOST, HomeServer.HTTPS_PORT), "localhost", HomeServer.HTTPS_PORT, true).close();
		try {
			factory.createSocket(new Socket(HomeServer.HOST, HomeServer.HTTPS_PORT), "camera.example", HomeServer.HTTPS_PORT, true);
			fail("a certificate for localhost was taken for camera.example");
		} catch (SSLException expected) {
		}
	}

	/** livePage on a stream as photoPage opens it, with another address and request. */
	static ActivityController<livePage> live(String ip, int port, String request) {
		// The bundle keys are the ones the live page reads; the request is ended with the blank
		// line that closes the HTTP headers.
		Bundle bundle = new Bundle();
		bundle.putString("id_item", "camera_1");
		bundle.putString("ip", ip);
		bundle.putInt("port", port);
		bundle.putString("httpRequest", request + "\r\n\r\n");
		bundle.putString("option", "&cameraId=cam01&cameraId2=box01");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), livePage.class).putExtra("live", bundle);
		return Robolectric.buildActivity(livePage.class, intent).setup();
	}

	@Test
	public void theFrameReadersUseContentLengthStopAtTheEndMarkerAndReportAnAnswerWithoutFrames() throws Exception {
		mainPage main = signIn();
		// The first part's Content-Length runs past its end marker into the second part.
		byte[] square = jpeg(100, 100), wide = jpeg(200, 100);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(("HTTP/1.1 200 OK\r\n\r\n--b\r\nContent-Length: " + (square.length + 80) + "\r\n\r\n").getBytes());
		stream.write(square);
		stream.write(("\r\n--b\r\nContent-Type: image/jpeg\r\nContent-Length: " + wide.length + "\r\n\r\n").getBytes());
		stream.write(wide);
		livePage live = live(HomeServer.HOST, serve(stream.toByteArray()), "GET / HTTP/1.1").get();
		waitFor(() -> "End".equals(toast()));
		assertEquals(240, live.imageView.getLayoutParams().height);
		assertFalse(live.isFinishing());
		ShadowToast.reset();
		Camera camera = (Camera) cell(9).item;
		camera.cameraUrl = "http://" + HomeServer.HOST + ":" + serve(stream.toByteArray()) + "/mjpeg";
		cell(9).performClick();
		OtherLivePage other = started(main, OtherLivePage.class);
		waitFor(() -> "End".equals(toast()));
		// The other camera sizes its image to half of the layout width minus 4.
		assertEquals((other.mainLayout.getWidth() - 4) / 2, other.liveImage.getLayoutParams().height);

		int closes = server.upnpCloses();
		// A request the box refuses must toast the password error, finish the page and send one
		// UPnP close.
		livePage refused = live(HomeServer.BOX, server.portLan(), "GET /live HTTP/1.1\r\nAuthorization: Basic eDp5").get();
		waitFor(() -> text(R.string.photo_page_pass_error).equals(toast()));
		waitFor(() -> refused.isFinishing());
		assertEquals(closes + 1, server.upnpCloses());
		ShadowToast.reset();
		livePage missing = live(HomeServer.BOX, server.portLan(), "GET /photo HTTP/1.1").get();
		waitFor(() -> "404 Not Found".equals(toast()));
		waitFor(() -> missing.isFinishing());

		camera.cameraUrl = "http://cam:cam123@" + HomeServer.HOST + ":" + server.otherCameraPort() + "/jpeg";
		ShadowToast.reset();
		cell(9).performClick();
		OtherLivePage otherMissing = started(main, OtherLivePage.class);
		waitFor(() -> "404 Not Found".equals(toast()));
		waitFor(() -> otherMissing.isFinishing());
	}

	@Test
	public void theLiveViewsCloseWithoutAConnectionAndEndTheirStreamsWhenDestroyed() throws Exception {
		mainPage main = signIn();
		// Back on a camera that refused the connection: there is no socket to close.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName(HomeServer.HOST));
		closed.close();
		livePage refused = live(HomeServer.HOST, closed.getLocalPort(), "GET /live HTTP/1.1").get();
		refused.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(refused.isFinishing());

		// Destroyed without Back or Stop, as on a rotation: the camera's stream ends.
		ActivityController<livePage> box = live(HomeServer.BOX, server.portLan(), "GET /live HTTP/1.1");
		waitFor(() -> box.get().imageView.getDrawable() != null);
		// Destroying the page without Back or Stop must still end the stream on the server.
		box.pause().stop().destroy();
		waitFor(() -> server.openStreams(server.portLan()) == 0);
		cell(9).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		ActivityController<OtherLivePage> other = Robolectric.buildActivity(OtherLivePage.class, shadowOf(main).getNextStartedActivity()).setup();
		waitFor(() -> other.get().liveImage.getDrawable() != null);
		other.pause().stop().destroy();
		waitFor(() -> server.openStreams(server.otherCameraPort()) == 0);
	}

	@Test
	public void anHttpsCameraLinkChecksTheHostDefaultsToPort443AndSendsItsCommandsOverTls() {
		mainPage main = signIn();
		Camera camera = (Camera) cell(9).item;
		String link = "https://cam:cam123@%s:" + server.otherCameraTlsPort() + "/mjpeg?rate=5";
		// The certificate does not name the box's host, so the page shows a dialog and gets no
		// image.
		camera.cameraUrl = String.format(link, HomeServer.BOX);   // a host that the certificate does not name
		Object before = ShadowAlertDialog.getLatestDialog();
		cell(9).performClick();
		OtherLivePage refused = started(main, OtherLivePage.class);
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != before);
		assertNull(refused.liveImage.getDrawable());

		// With no port in the link, the default 443 is used and the server answers 404, which
		// finishes the page.
		camera.cameraUrl = "https://localhost/mjpeg";   // no port: the web service's 443 answers
		cell(9).performClick();
		OtherLivePage missing = started(main, OtherLivePage.class);
		waitFor(() -> "404 Not Found".equals(toast()));
		waitFor(() -> missing.isFinishing());

		camera.cameraUrl = String.format(link, "localhost");
		cell(9).performClick();
		OtherLivePage live = started(main, OtherLivePage.class);
		waitFor(() -> live.liveImage.getDrawable() != null);
		int sent = server.cameraCommands().size();
		fling(live, 400, 400, 100, 410);   // the command goes over TLS as well
		waitFor(() -> server.cameraCommands().size() == sent + 1);
		shadowOf(live).clickMenuItem(R.id.item_live_stop);
	}
}
