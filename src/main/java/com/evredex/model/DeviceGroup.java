/*
 * Plain mutable record grouping camera identifiers, settings and a list of MediaItem entries, with
 * no logic.
 */
package com.evredex.model;

import java.util.ArrayList;

public class DeviceGroup {

	
	public String cameraId2;
	public String cameraId;
	public int cameraModel;
	public int upnp;
	public int albumCount;
	public String sensitivity;
	public double camIp;
	public ArrayList<MediaItem> items;
	
}
