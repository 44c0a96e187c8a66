/*
 * Feeds fixed XML strings through a JDK SAX parser into the app's handlers, in the same order the
 * client chains them. ModuleHandler builds the map of cells keyed by kind and code;
 * CameraRecordsHandler and EventStateHandler receive that same map in their devices field and fill
 * in camera photos or live states, while CameraConfigHandler fills a map of its own. Besides the
 * parsed fields, the tests pin down how keys are formed, how repeated parses replace camera photos
 * without replacing the cell, and how state banks and events are mapped onto modules.
 */
package com.evredex.client.parser;

import static org.junit.Assert.*;

import com.evredex.model.AppConfig;
import com.evredex.model.Camera;
import com.evredex.model.MediaItem;
import com.evredex.model.WeatherCell;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The four parsers, chained on one map of cells as ZodiaClient.initialize chains them. */
@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

	/**
	 * One element per module kind. receiverX10 with no p gets protocol 0 (module_action_A1_0),
	 * while p="6" gives module_action_B10_6; COMMANDE2 joins c1 and c2 into module_cmd_VS1VS2; the
	 * five sensor kinds become module_tt_OS1 to OS5. Elements with f="Kitchen" are placed in
	 * folder_Kitchen instead of the top level.
	 */
	static final String MODULES = "<r>"
			+ "<e t=\"receiverX10\" i=\"lamp.png\" c=\"A1\" o1=\"Up\" o2=\"Down\"/>"
			+ "<e t=\"receiverXDom\" m2=\"Chacon_dim\" i=\"dim.png\" c=\"B10\" p=\"6\"/>"
			+ "<e t=\"COMMANDE2\" i=\"rc.png\" c1=\"VS1\" c2=\"VS2\"/>"
			+ "<e t=\"transmitter\" i=\"door.png\" c=\"ZA3\"/>"
			+ "<e t=\"temperature\" i=\"t.png\" c=\"OS1\"/><e t=\"wind\" i=\"w.png\" c=\"OS2\"/>"
			+ "<e t=\"rain\" i=\"r.png\" c=\"OS3\"/><e t=\"light\" i=\"l.png\" c=\"OS4\"/>"
			+ "<e t=\"power\" i=\"p.png\" c=\"OS5\"/><e t=\"other\" i=\"x.png\" c=\"C1\"/>"
			+ "<e t=\"receiverX10\" i=\"k.png\" c=\"C2\" f=\"Kitchen\"/><m id=\"7\" f=\"Kitchen\"/>"
			+ "<m id=\"8\" icon=\"night.png\">Night</m>"
			+ "<thermostat1 data=\"Hall:1:0:1:2:3:4:2:0:5:7:9\">Hall</thermostat1></r>";

	/**
	 * Each call builds a fresh SAX parser and reads the string through a StringReader, so handlers
	 * can be fed several documents one after another.
	 */
	static void parse(DefaultHandler handler, String xml) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * The map built here is the shared starting point for the state and photo tests, as it is
	 * after a real sign-in.
	 */
	static Map<String, WeatherCell> modules() throws Exception {
		ModuleHandler handler = new ModuleHandler();
		parse(handler, MODULES);
		return handler.devices;
	}

	@Test
	public void moduleListGivesEachKindItsCell() throws Exception {
		Map<String, WeatherCell> cells = modules();
		WeatherCell module = cells.get("module_action_A1_0");
		assertEquals(4, module.type);
		assertEquals("Up", module.onLabel);
		assertEquals("Down", module.offLabel);
		assertNull(module.middleLabel);
		WeatherCell dimmer = cells.get("module_action_B10_6");
		assertEquals(8, dimmer.type);
		assertEquals(6, dimmer.protocol);
		assertEquals(6, cells.get("module_cmd_VS1VS2").type);
		assertEquals(3, cells.get("module_alert_ZA3").type);
		// The sensor kinds map in their listed order to types 11 to 15: temperature, wind, rain,
		// light, power.
		for (int i = 1; i <= 5; i++) assertEquals(10 + i, cells.get("module_tt_OS" + i).type);
		WeatherCell folder = cells.get("folder_Kitchen");
		assertEquals(2, folder.type);
		assertEquals(2, folder.children.size());
		assertEquals(5, folder.children.get(1).type);
		// C2 carries f="Kitchen", so it lives only as a child of the folder, with no top-level key
		// of its own.
		assertNull(cells.get("module_action_C2_0"));
		WeatherCell macro = cells.get("macro_8");
		assertEquals("night.png", macro.id);
		assertEquals("Night", macro.label);
		WeatherCell thermostat = cells.get("thermostat_0");
		assertEquals(7, thermostat.type);
		assertEquals("HallHall", thermostat.label);
		assertEquals(4, thermostat.sensor.flags);
		assertEquals(9, thermostat.sensor.count);
		// Twelve is A1, B10, VS1VS2, ZA3, the five sensors, folder_Kitchen, macro_8 and
		// thermostat_0; the "other" element C1 adds no top-level entry.
		assertEquals(12, cells.size());
	}

	@Test
	public void anIndentedModuleListKeepsTheLabels() throws Exception {
		ModuleHandler handler = new ModuleHandler();
		// Indenting adds whitespace text between elements; labels must not take it up, so the
		// transmitter, which has no text, keeps an empty label.
		parse(handler, MODULES.replace("><", ">\n  <"));
		assertEquals("Night", handler.devices.get("macro_8").label);
		assertEquals("", handler.devices.get("module_alert_ZA3").label);
	}

	static final String PHOTOS = "<cameras ip_lan=\"127.0.0.2\" ip_wan=\"127.0.0.3\" port_lan=\"8081\" port_wan=\"8082\">"
			+ "<camera num=\"1\" camip=\"1\" cameraId=\"cam1\" cameraId2=\"cam1b\" sensitivity=\"3\" upnp=\"4\" model=\"2\">"
			+ "<photo time=\"1700000000\" motion=\"1\" album=\"0\"/><photo time=\"1700000100\" motion=\"0\" album=\"1\" video=\"v9\"/>"
			+ "</camera></cameras>";

	@Test
	public void photoListFillsTheCameraAndRefreshReplacesItsPhotos() throws Exception {
		// Photo URLs are built from these static prefixes: the photo and thumbnail links append
		// &camid, &camid2, &time and &download=1, and a photo with a video id becomes videoUrl +
		// id + ".jpg".
		AppConfig.photoUrl = "https://h/m/cameraGet.php?device=D";
		AppConfig.thumbnailUrl = "http://h/evredex/zhandler/cameraGet.php?device=D";
		AppConfig.videoUrl = "http://h/videoClient/";
		CameraRecordsHandler handler = new CameraRecordsHandler();
		handler.devices = modules();
		// refreshing false is a first load, which adds camera cells to the map.
		handler.refreshing = false;
		parse(handler, PHOTOS);
		assertEquals("127.0.0.2", AppConfig.lanAddress);
		assertEquals(8081, AppConfig.lanPort);
		assertEquals(8082, AppConfig.wanPort);
		WeatherCell camera = handler.devices.get("camera_1");
		assertEquals(0, camera.type);
		assertEquals("cam1", camera.group.cameraId);
		assertEquals("cam1b", camera.group.cameraId2);
		assertEquals(4, camera.group.upnp);
		// albumCount counts the photos marked album="1"; only the second photo is.
		assertEquals(1, camera.group.albumCount);
		MediaItem first = camera.group.items.get(0);
		assertEquals(1, first.motion);
		assertEquals("https://h/m/cameraGet.php?device=D&camid=cam1&camid2=cam1b&time=1700000000&download=1", first.imageUrl);
		assertEquals("http://h/evredex/zhandler/cameraGet.php?device=D&camid=cam1&camid2=cam1b&time=1700000000&download=1", first.thumbnailUrl);
		assertEquals("http://h/videoClient/v9.jpg", camera.group.items.get(1).imageUrl);

		// On refresh the first photo is gone and camera 2 is new. The existing camera_1 cell must
		// be the same object with its list replaced rather than appended to, leaving one item, and
		// the new camera still gets its own cell.
		handler.refreshing = true;
		parse(handler, PHOTOS.replace("<photo time=\"1700000000\" motion=\"1\" album=\"0\"/>", "").replace("</cameras>",
				"<camera num=\"2\" camip=\"1\" cameraId=\"cam2\" cameraId2=\"cam2b\" sensitivity=\"3\" upnp=\"0\" model=\"2\">"
				+ "<photo time=\"1700000200\" motion=\"0\" album=\"0\"/></camera></cameras>"));
		assertSame(camera, handler.devices.get("camera_1"));
		assertEquals(1, camera.group.items.size());
		assertEquals(1700000100, camera.group.items.get(0).time);
		assertEquals(1700000200, handler.devices.get("camera_2").group.items.get(0).time); // a camera new since the first load
	}

	@Test
	public void otherCameraGetsItsAddressCommandsAndAliases() throws Exception {
		CameraConfigHandler handler = new CameraConfigHandler();
		handler.cameras = new HashMap<String, WeatherCell>();
		parse(handler, "<r><other_camera><label>Garden</label><url>http://u:p@127.0.0.1:8090/video</url>"
				+ "<commandUp>http://c/up</commandUp><commandZoomOut>http://c/out</commandZoomOut>"
				+ "<commandFunction2>http://c/f2</commandFunction2><aliasFunction2>Light</aliasFunction2>"
				+ "</other_camera></r>");
		Camera camera = (Camera) handler.cameras.get("camera_other_0");
		assertEquals(9, camera.type);
		assertEquals("Garden", camera.label);
		assertEquals("http://u:p@127.0.0.1:8090/video", camera.cameraUrl);
		assertEquals("http://c/up", camera.commandUp);
		assertEquals("http://c/out", camera.commandZoomOut);
		assertEquals("http://c/f2", camera.commandFunction2);
		assertEquals("Light", camera.aliasFunction2);
		assertNull(camera.commandDown);
	}

	/** 64 hex digits, four a letter A..P: digits 0-1 are numbers 1-8 of A, 2-3 numbers 9-16. */
	static String bank(int index, int value) {
		StringBuilder b = new StringBuilder("0000000000000000000000000000000000000000000000000000000000000000");
		String hex = String.format("%02X", value);
		b.replace(index, index + 2, hex);
		return b.toString();
	}

	@Test
	public void sensorStatesReachEveryCell() throws Exception {
		EventStateHandler handler = new EventStateHandler();
		handler.devices = modules();
		// The banks: A1 on in bank 0; B10 (letter 1, digits 6-7, bit 1) on in bank 1, set in banks 3 and 4.
		// An 8192-char padding element puts the banks past the start of the parser's buffer.
		StringBuilder xml = new StringBuilder("<r><pad a=\"");
		// 9000 characters are more than the 8192 the padding must exceed.
		for (int i = 0; i < 9000; i++) xml.append('x');
		// Five banks: A1 in bank 0; B10 in banks 1, 3 and 4; bank 2 is all zero.
		xml.append("\"/><b>").append(bank(0, 1)).append("</b><b>").append(bank(6, 2)).append("</b><b>")
				.append(bank(0, 0)).append("</b><b>").append(bank(6, 2)).append("</b><b>").append(bank(6, 2))
				.append("</b>");
		xml.append("<ev type=\"5\" id=\"1\" gmt=\"200\" v1=\"0\" v2=\"0\"/>")   // TS1: none of ours
				.append("<ev type=\"2\" id=\"1\" gmt=\"500\" v1=\"0\" v2=\"0\"/><ev type=\"2\" id=\"2\" gmt=\"400\" v1=\"0\" v2=\"0\"/>")
				.append("<ev type=\"19\" id=\"2\" gmt=\"300\" v1=\"0\" v2=\"0\"/>")  // ZA3
				.append("<ev type=\"7\" id=\"1\" gmt=\"100\" v1=\"215\" v2=\"40\"/>")
				.append("<ev type=\"7\" id=\"2\" gmt=\"100\" v1=\"35\" v2=\"30\"/>")
				.append("<ev type=\"7\" id=\"5\" gmt=\"100\" v1=\"12\" v2=\"34\"/>")
				.append("<ev type=\"15\" id=\"7\" gmt=\"100\" v1=\"0\" v2=\"2\"/>");
		// Thermostat variables in tenths: 195 is 19.5 degrees, 210 the day target 21.0, 160 the
		// mode, 32 the night target 3.2.
		int[] vars = { 0, 195, 210, 160, 32, 1, 0, 0 };
		for (int i = 0; i < vars.length; i++) xml.append("<var num=\"" + i + "\" val=\"" + vars[i] + "\"/>");
		xml.append("<cal num=\"2\" val=\"0x00FF00\"/><cal num=\"3\" val=\"0x0000FF\"/><cal num=\"4\" val=\"0xFF0000\"/></r>");
		parse(handler, xml.toString());
		// computeStates runs after the whole document is read, because banks, events and variables
		// arrive in separate elements.
		handler.computeStates();
		Map<String, WeatherCell> cells = handler.devices;

		assertEquals(1, cells.get("module_action_A1_0").timestamp);
		assertEquals(100, cells.get("module_action_A1_0").dimLevel);
		WeatherCell dimmer = cells.get("module_action_B10_6");
		assertEquals(1, dimmer.timestamp);
		// B10 is set in banks 1, 3 and 4 and clear in bank 2, giving one bit per bank from bank 1
		// on: 1 + 4 + 8 = 13.
		assertEquals(1 + 4 + 8, dimmer.zwaveStatus);
		assertEquals(0, cells.get("folder_Kitchen").children.get(0).timestamp);

		WeatherCell command = cells.get("module_cmd_VS1VS2");
		assertEquals(100, command.timestamp);
		WeatherCell alert = cells.get("module_alert_ZA3");
		// The type 19 event for id 2 at gmt 300 gives the alert its time and a count of one.
		assertEquals(300, alert.timestamp);
		assertEquals(1, alert.alertCount);
		assertEquals(1, alert.zwaveStatus);

		WeatherCell temperature = cells.get("module_tt_OS1");
		// The temperature event's v1 of 215 is read as 21.5, and v2 of 40 is kept as 40.
		assertEquals(21.5f, temperature.valueA, 0.001);
		assertEquals(40f, temperature.valueB, 0.001);
		assertEquals(90f, cells.get("module_tt_OS2").valueB, 0.001);
		WeatherCell power = cells.get("module_tt_OS5");
		// The power sensor's 12 and 34 become 1.2 and 3.4.
		assertEquals(1.2f, power.valueA, 0.001);
		assertEquals(3.4f, power.valueB, 0.001);
		// No event names the rain sensor, so its timestamp stays 0.
		assertEquals(0, cells.get("module_tt_OS3").timestamp);

		WeatherCell thermostat = cells.get("thermostat_0");
		assertEquals(19.5f, thermostat.sensor.temperature, 0.001);
		assertEquals(21.0f, thermostat.sensor.dayTarget, 0.001);
		assertEquals(160, thermostat.sensor.mode);
		assertEquals(3.2f, thermostat.sensor.nightTarget, 0.001);
		// The cal values 2, 3 and 4 become the thermostat's three time fields in that order.
		assertEquals(0x00FF00, thermostat.sensor.timeA);
		assertEquals(0x0000FF, thermostat.sensor.timeB);
		assertEquals(0xFF0000, thermostat.sensor.timeC);
		assertEquals(2 + 4, thermostat.sensor.flags);
	}
}
