package com.evredex.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One photo (or video) of a camera, as CameraRecordsHandler reads it. time is in seconds.
 */
public class MediaItem {

	public int time;
	public int motion;
	public int album;
	public String imageUrl;
	public String thumbnailUrl;
	public String videoUrl;

	/**
	 * The photo's time as "yyyy-MM-dd HH:mm:ss", the same format WeatherCell.alertText uses.
	 */
	public String getTitle() {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateformat.format(new Date(this.time * 1000L));
	}
}
