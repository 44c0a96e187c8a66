package com.evredex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evredex.client.PageManager;
import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;
import com.evredex.view.CellView;
import com.evredex.view.FolderView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The main screen: pages, page names, backgrounds, the drag-and-drop layout and folders (480x800: 3x4 cells a page). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Home {
	/**
	 * Preference key holding the saved cell order; tests read it to check what was saved and
	 * overwrite it to seed the layout that the next start loads.
	 */
	static final String LAYOUT = "save_para_cell_ZB0042A7_1";
	/**
	 * Down time of the current gesture, set only on ACTION_DOWN and reused by every later event,
	 * so MotionEvent treats the moves and the up as one gesture.
	 */
	static long down;

	/** One finger event through the window, as the screen delivers it. */
	static void touch(int action, int x, int y) {
		if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		// Dispatching at the activity rather than at a view lets the main screen's own
		// interception of drags and page swipes see the event first.
		mainPage.getInstance().dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Down and up at the same point with no time between them, then one frame: a click, never a
	 * long press.
	 */
	static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		pass(16);
	}

	/** A finger along row y from x to x2, 40 px every ms milliseconds, then up and the pager settles. */
	static void swipe(int x, int x2, int y, int ms) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The loop ends only when x equals x2, so x2 − x must be a multiple of 40; for example,
		// 400 to 120 is seven steps of −40.
		int d = x2 > x ? 40 : -40;
		while (x != x2) {
			// The wait between moves sets the speed. At 16 ms per 40 px the finger moves fast
			// enough to fling, while 200 ms per step makes a slow drag that the pager judges by
			// distance alone.
			pass(ms);
			touch(MotionEvent.ACTION_MOVE, x += d, y);
		}
		touch(MotionEvent.ACTION_UP, x, y);
		// A second of frames lets the pager finish settling before the test reads its scroll
		// position.
		pass(1000);
	}

	/** A two-second press: waits for the drag to start. */
	static void longPress(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// Only the down is sent. The finger stays down while waitFor idles the looper until the
		// long press starts a drag, so the moves that follow belong to that drag.
		waitFor(() -> AppConfig.dragging);
	}

	/** Lets the clock run for ms, drawing a frame every 16 ms as the screen does (the pager scrolls while drawn). */
	static void pass(long ms) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// ms is rounded up to whole 16 ms frames: pass(600) runs 38 frames and pass(16) runs one.
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			mainPage.getInstance().getWindow().getDecorView().draw(canvas);
		}
	}

	/** The next start: a new main screen, signed in with the saved login. */
	static mainPage restart() {
		// The latest alert dialog before the launch; if the same object is still the latest
		// afterwards, the new start signed in from the saved login without asking.
		Object dialog = ShadowAlertDialog.getLatestAlertDialog();
		mainPage page = launch();
		waitFor(() -> AppConfig.pageGrid != null && AppConfig.scrollLayout.getChildCount() > 0);
		assertSame("no login dialog", dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(server.deviceId(), AppConfig.store.deviceId);
		return page;
	}

	static String names(int page) {
		StringBuilder b = new StringBuilder();
		// Order of the page's cells in pageGrid, which is the order the layout assertions compare
		// against.
		for (CellView v : AppConfig.pageGrid.get(page)) b.append(v.item.name).append(' ');
		return b.toString().trim();
	}

	static String shownName() {
		// null only when the placeholder image shows and the name view is hidden; otherwise the
		// name view's text.
		return PageManager.placeholderImage.getVisibility() == View.VISIBLE
				&& PageManager.pageNameView.getVisibility() != View.VISIBLE ? null : PageManager.pageNameView.getText().toString();
	}

	static SharedPreferences prefs() {
		return mainPage.getInstance().getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
	}

	@Test
	public void aFlingOrAHalfWayDragTurnsThePageAndItsNameShows() {
		signIn();
		PageManager.PageName.setPageName("Upstairs", 1);
		Object dialog = ShadowDialog.getLatestDialog();
		// A fresh sign-in gives two pages, and page 0 has no name.
		assertEquals(2, AppConfig.scrollLayout.getChildCount());
		assertNull(shownName());

		// The fling starts over a cell at y 108; the asserts at the end show that it turned the
		// page without pressing that cell.
		swipe(400, 120, 108, 16); // a fling to the left, started on a cell
		assertEquals(1, AppConfig.scrollLayout.getCurScreen());
		// A page's scroll offset is its index times the 480 px screen width.
		assertEquals(480, AppConfig.scrollLayout.getScrollX());
		assertEquals(1, PageManager.CurrentPage.currentIndex);
		assertEquals("Upstairs", shownName());

		swipe(400, 120, 108, 16); // the last page: no further
		assertEquals(1, AppConfig.scrollLayout.getCurScreen());
		assertEquals(480, AppConfig.scrollLayout.getScrollX());

		// 100 to 380 is 280 px, more than half of the 480 px screen, so the slow drag turns back
		// to page 0.
		swipe(100, 380, 108, 200); // a slow drag past half-way
		assertEquals(0, AppConfig.scrollLayout.getCurScreen());
		assertEquals(0, AppConfig.scrollLayout.getScrollX());
		assertEquals(0, PageManager.CurrentPage.currentIndex);
		assertNull(shownName());

		// 400 to 240 is only 160 px, short of half the screen, so the pager springs back to scroll
		// offset 0.
		swipe(400, 240, 108, 200); // a slow drag short of half-way goes back
		assertEquals(0, AppConfig.scrollLayout.getScrollX());
		assertSame("no cell was pressed", dialog, ShadowDialog.getLatestDialog());
		assertTrue(server.actions().isEmpty());
	}

	/** Types the name in the menu's dialog; returns the name the dialog showed. */
	static String namePage(String name) {
		shadowOf(mainPage.getInstance()).clickMenuItem(R.id.item_main_page_name);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(dialog).getView();
		// The field's text before typing is returned, so callers can check which name the dialog
		// offered.
		String shown = input.getText().toString();
		input.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pass(16);
		return shown;
	}

	@Test
	public void aPageNameFromTheMenuStaysUntilItIsEmptied() {
		signIn();
		// The first time, the dialog offers an empty name.
		assertEquals("", namePage("Kitchen"));
		assertEquals("Kitchen", shownName());

		restart();
		assertEquals("Kitchen", shownName());
		// Saving an empty name removes the name, and the next start shows none either.
		assertEquals("Kitchen", namePage(""));
		assertNull(shownName());

		restart();
		assertNull(shownName());
	}

	static File png(int width, int height) throws Exception {
		File file = new File(mainPage.getInstance().getCacheDir(), width + "x" + height + ".png");
		// A black RGB picture whose width is enough to tell the page and global backgrounds apart.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	/** Picks the file in the image picker that the menu item opens. */
	static void pick(int menuItem, File file) {
		ShadowActivity screen = shadowOf(mainPage.getInstance());
		screen.clickMenuItem(menuItem);
		// The menu item must start an image GET_CONTENT picker; the file Uri is then returned as
		// that picker's OK result.
		ShadowActivity.IntentForResult picker = screen.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals("image/*", picker.intent.getType());
		screen.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	/** The width of the picture behind a view, 0 for none or another drawable. */
	static int picture(View view) {
		Drawable d = view.getBackground();
		// A background that is not a bitmap, such as a color, counts as none and gives 0.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@Test
	public void backgroundsFromTheMenuShowAndComeBackAtTheNextStart() throws Exception {
		signIn();
		File pageBackground = png(40, 30), globalBackground = png(50, 60);
		pick(R.id.item_main_page_background, pageBackground);
		pick(R.id.item_main_global_background, globalBackground);
		assertEquals(40, picture(AppConfig.scrollLayout.getChildAt(0)));
		assertEquals(50, picture(AppConfig.scrollLayout));

		restart();
		assertEquals(40, picture(AppConfig.scrollLayout.getChildAt(0)));
		// Only page 0 was given a background, so page 1 still has none after the restart.
		assertNull(AppConfig.scrollLayout.getChildAt(1).getBackground());
		assertEquals(50, picture(AppConfig.scrollLayout));
		shadowOf(mainPage.getInstance()).clickMenuItem(R.id.item_main_remove_page_background);
		assertNull(AppConfig.scrollLayout.getChildAt(0).getBackground());

		restart();
		assertNull(AppConfig.scrollLayout.getChildAt(0).getBackground());
		assertEquals(50, picture(AppConfig.scrollLayout));
	}

	@Test
	public void aLongPressDragsACellToAnotherPageAndTheOrderComesBack() {
		signIn();
		// Camera sits in slot 0 (left 0, top 24), and macro_3 in slot 4 (column 1, row 1).
		CellView camera = AppConfig.pageGrid.get(0).get(0), macro = AppConfig.pageGrid.get(0).get(4);
		assertEquals("macro_3", macro.item.name);
		longPress(80, 108);
		// Once a drag starts, an empty third page is added as a drop target.
		assertEquals(3, AppConfig.scrollLayout.getChildCount()); // a spare page to drop on
		touch(MotionEvent.ACTION_MOVE, 200, 300);
		touch(MotionEvent.ACTION_MOVE, 250, 310); // over slot 4: its cell steps back into slot 3
		pass(16);
		// Slot 3 is column 0, row 1: left 0, top 24 + 193 = 217.
		assertEquals(0, macro.getLeft());
		assertEquals(217, macro.getTop());

		touch(MotionEvent.ACTION_MOVE, 470, 310); // held at the right edge: page 1 has room
		pass(600);
		// Held at the right edge for 600 ms, the pager moves on to page 1.
		assertEquals(1, AppConfig.scrollLayout.getCurScreen());
		assertEquals(480, AppConfig.scrollLayout.getScrollX());
		touch(MotionEvent.ACTION_MOVE, 250, 120);
		// The drop at (250, 120) is column 1, row 0, which is slot 1 of page 1: left 160, top 24.
		touch(MotionEvent.ACTION_UP, 250, 120);
		pass(16);
		assertFalse(AppConfig.dragging);
		// The spare page is removed once the drag ends.
		assertEquals(2, AppConfig.scrollLayout.getChildCount());
		assertSame(AppConfig.scrollLayout.getChildAt(1), camera.getParent());
		assertEquals(160, camera.getLeft());
		assertEquals(24, camera.getTop());
		CellView lamp = AppConfig.pageGrid.get(0).get(4); // the gap left on page 0 is closed
		// The cells after the gap on page 0 each move up one slot; the cell now in slot 4 sits at
		// column 1, row 1.
		assertEquals(160, lamp.getLeft());
		assertEquals(217, lamp.getTop());
		assertEquals("module_tt_OS1002 camera_1 module_tt_OS1003 module_tt_OS1004 module_tt_PZD5 thermostat_0", names(1));
		String saved = prefs().getString(LAYOUT, "");
		// The saved order lists page 1 beginning with module_tt_OS1002 and then camera_1.
		assertTrue(saved, saved.contains("<page>module_tt_OS1002<cell1><cell>camera_1<cell1><cell>"));

		// Cells the saved order does not name (new in the home) are appended by name.
		prefs().edit().putString(LAYOUT, saved.replace("camera_other_0<cell1><cell>", "").replace("macro_3<cell1><cell>", "")).commit();
		// The edited order leaves out camera_other_0 and macro_3, so the new start puts them after
		// the named cells of page 0, in slots 9 and 10.
		restart();
		assertEquals("folder_Bedroom macro_1 module_action_A1_0 module_action_A2_3 module_action_B3_6 module_alert_XS12 "
				+ "module_alert_ZC3 module_cmd_C10C11 module_tt_OS1001 camera_other_0 macro_3", names(0));
		assertEquals("module_tt_OS1002 camera_1 module_tt_OS1003 module_tt_OS1004 module_tt_PZD5 thermostat_0", names(1));
		// Slot 10 is column 1, row 3: left 160, top 24 + 3 × 193 = 603.
		assertEquals(160, AppConfig.pageGrid.get(0).get(10).getLeft());
		assertEquals(603, AppConfig.pageGrid.get(0).get(10).getTop());
	}

	static String children(WeatherCell folder) {
		StringBuilder b = new StringBuilder();
		// The folder item's children in list order, which is the order that is saved.
		for (WeatherCell c : folder.children) b.append(c.name).append(' ');
		return b.toString().trim();
	}

	@Test
	public void aFolderOpensOverThePageItsChildrenWorkAndTheirOrderIsSaved() {
		signIn();
		// Slot 2 of page 0 is the folder, in the top-right cell that the tap at (400, 108) hits.
		CellView folder = AppConfig.pageGrid.get(0).get(2);
		tap(400, 108);
		assertTrue(AppConfig.folderOpen);
		FolderView open = AppConfig.openFolder;
		// The open folder is added on top of page 0's view, not as its own screen.
		assertSame(AppConfig.scrollLayout.getChildAt(0), open.getParent());
		assertEquals(3, open.gridContainer.getChildCount());
		for (int i = 0; i < 3; i++) {
			CellView child = (CellView) open.gridContainer.getChildAt(i);
			assertSame(folder.item.children.get(i), child.item);
			// The three children lie in one row at 160 px steps, with tops relative to the
			// folder's grid.
			assertEquals(i * 160, child.getLeft());
			assertEquals(0, child.getTop());
		}
		assertEquals("module_action_A3_0 module_action_A4_0 macro_2", children(folder.item));

		tap(400, 85); // "Good night", the folder's macro
		ShadowDialog.getLatestDialog().findViewById(R.id.l_button_dial).performClick();
		waitFor(() -> server.macroRuns(2) == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppConfig.folderOpen);

		// Long press on the first child, then a drop at x 400 in the folder's third column.
		longPress(80, 85); // the first child to the third slot
		touch(MotionEvent.ACTION_MOVE, 200, 85);
		touch(MotionEvent.ACTION_MOVE, 400, 90);
		touch(MotionEvent.ACTION_UP, 400, 90);
		pass(16);
		assertEquals("module_action_A4_0 macro_2 module_action_A3_0", children(folder.item));
		CellView moved = (CellView) open.gridContainer.getChildAt(2);
		assertEquals("module_action_A3_0", moved.item.name);
		// Third column: 2 × 160 = 320.
		assertEquals(320, moved.getLeft());
		assertTrue(prefs().getString(LAYOUT, "").contains(
				"folder_Bedroom<cell1>module_action_A4_0<sub_item>macro_2<sub_item>module_action_A3_0<sub_item><cell>"));

		// A tap below the children closes the folder and takes its view off the page.
		tap(240, 600); // outside the children
		assertFalse(AppConfig.folderOpen);
		assertNull(open.getParent());

		restart();
		assertEquals("module_action_A4_0 macro_2 module_action_A3_0", children(AppConfig.store.cells.get("folder_Bedroom")));
		folder = AppConfig.pageGrid.get(0).get(2); // its small pictures in the saved order
		// Robolectric's shadow bitmaps record how they were drawn, so matching descriptions show
		// the folder's picture is drawn the same way as one built fresh from the reordered item.
		assertEquals(shadowOf(PageManager.createCellView(folder.item, mainPage.getInstance()).cachedImage).getDescription(),
				shadowOf(folder.cachedImage).getDescription());
	}

	@Test
	@Config(qualifiers = "+land")
	public void aFolderOnAWideScreenKeepsItsChildrenThreeToARow() {
		// The first sign-in in landscape; columns here are 160 px and rows are shorter than on the
		// portrait screen.
		signIn(); // 800x480: five columns
		CellView folder = AppConfig.pageGrid.get(0).get(2);
		// A fourth child makes the folder need a second row.
		folder.item.children.add(AppConfig.store.cells.get("macro_1"));
		tap(400, 108);
		longPress(160, 85);
		touch(MotionEvent.ACTION_MOVE, 170, 90);
		touch(MotionEvent.ACTION_UP, 170, 90);
		pass(16);
		View fourth = AppConfig.openFolder.gridContainer.getChildAt(3);
		// The fourth child starts a second row at left 80 rather than taking a fourth column.
		assertEquals(80, fourth.getLeft());
		assertEquals(169, fourth.getTop());
	}

	@Test
	public void thePageADroppedCellLandsOnStaysShownWhenTheEmptiedPageBeforeItGoes() {
		signIn();
		String page0 = names(0), first = page0.substring(0, page0.indexOf(' '));
		// Saves three pages: the first cell of page 0 alone, the rest of page 0, then page 1.
		// Spaces become <cell> and pages are joined with <page>.
		prefs().edit().putString(LAYOUT, first + "<page>" + (page0.substring(first.length() + 1) + "<page>" + names(1)).replace(" ", "<cell>")).commit();
		restart(); // pages of 1, 11 and 5 cells
		CellView alone = AppConfig.pageGrid.get(0).get(0);
		// The lone cell is dragged to the right edge and held there 600 ms, so the pager turns
		// before the drop.
		longPress(80, 108);
		touch(MotionEvent.ACTION_MOVE, 300, 108);
		touch(MotionEvent.ACTION_MOVE, 470, 108);
		pass(600);
		touch(MotionEvent.ACTION_UP, 470, 108);
		pass(16);
		assertEquals(2, AppConfig.scrollLayout.getChildCount());
		// The emptied page 0 is removed, so the page the cell was dropped on becomes index 0 and
		// stays shown at scroll offset 0.
		assertEquals(0, AppConfig.scrollLayout.getCurScreen());
		assertEquals(0, AppConfig.scrollLayout.getScrollX());
		assertSame(AppConfig.scrollLayout.getChildAt(0), alone.getParent());
	}

	@Test
	public void aCellDraggedStraightDownIsDroppedAndAFullPageTakesNoCell() {
		signIn();
		CellView camera = AppConfig.pageGrid.get(0).get(0);
		longPress(80, 108);
		touch(MotionEvent.ACTION_MOVE, 80, 200);
		// Straight down to (80, 300) is column 0, row 1, which is slot 3 (top 217).
		touch(MotionEvent.ACTION_MOVE, 80, 300); // slot 3
		touch(MotionEvent.ACTION_UP, 80, 300);
		pass(16);
		assertFalse(AppConfig.dragging);
		assertSame(camera, AppConfig.pageGrid.get(0).get(3));
		assertEquals(217, camera.getTop());
		longPress(80, 300);
		touch(MotionEvent.ACTION_MOVE, 200, 500);
		// (240, 687) is column 1, row 3 (tops 603 to 796), which is slot 10 at top 603.
		touch(MotionEvent.ACTION_MOVE, 240, 687); // the lower half of slot 10, in the bottom row
		touch(MotionEvent.ACTION_UP, 240, 687);
		pass(16);
		assertSame(camera, AppConfig.pageGrid.get(0).get(10));
		assertEquals(603, camera.getTop());

		swipe(400, 120, 500, 16);
		CellView thermostat = AppConfig.pageGrid.get(1).get(4);
		// (240, 300) is column 1, row 1 on page 1, which is slot 4.
		longPress(240, 300); // page 1 slot 4
		touch(MotionEvent.ACTION_MOVE, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 10, 300); // the left edge: page 0 is full
		pass(600);
		// Page 0 already has 12 cells, so holding at the left edge does not turn the page.
		assertEquals(1, AppConfig.scrollLayout.getCurScreen());
		touch(MotionEvent.ACTION_UP, 10, 300);
		pass(16);
		// The drop at x 10 lands in column 0, row 1 of page 1, so the cell takes slot 3; page 0
		// keeps its 12 cells and no spare page remains.
		assertSame(thermostat, AppConfig.pageGrid.get(1).get(3));
		assertEquals(12, AppConfig.pageGrid.get(0).size());
		assertEquals(2, AppConfig.scrollLayout.getChildCount());
	}
}
