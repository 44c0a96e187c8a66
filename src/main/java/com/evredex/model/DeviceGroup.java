package com.evredex.model;

import java.util.ArrayList;

/**
 * Plain data holder; fields are public and start at Java defaults.
 */
public class DeviceGroup {

	
	public String label;
	public String url;
	public int cameraModel;
	public int count;
	public int order;
	public String sensitivity;
	public double camIp;
	public ArrayList<MediaItem> items;
	
}
