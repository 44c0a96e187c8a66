/*
 * Models one grid cell with its identity, type, state, timestamp, position and device settings,
 * plus optional children, group and sensor data. cacheKey and loadBitmap derive image names from
 * the type, id, state and timestamp. loadBitmap resolves the file under AppConfig.cellCachePath,
 * downloads it once from iconUrl or grayIconUrl when it is missing, and decodes it. alertText and
 * describe render the timestamp, read as seconds, and describe adds value lines chosen by type.
 */
package com.evredex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.evredex.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.util.ByteArrayBuffer;

public class WeatherCell {

	
	public String id;
	public int type;
	public String name;
	public String label = "" ;
	public String title;
	public String subtitle;
	public String info;
	public String detail;
	public int order=0;
	public int state=0;
	/**
	 * Seconds since the epoch: alertText and describe append three zeros to reach milliseconds.
	 */
	public int timestamp;
	public int code;
	public int column,row;
	public int status;
	public int page;
	public float valueA,valueB;
	
	public String offLabel;
	public String middleLabel;
	public String deviceCode,onCode,offCode,folderName;
	public int alertCount,cameraNumber,protocol,dimLevel,zwaveStatus,onCommandTime,offCommandTime;
	
	// Cache key of the cell's image, built from its type, id and state
	public String cacheKey() {
		String key = null;
		// Types without a case return null. For types 3, 4, 8 and 6, a positive timestamp picks
		// the c form and any other picks the g form. Example: type 3, id "7", state 1 and
		// timestamp 100 give "n_c_71".
		switch (this.type) {
		case 3:
			if (this.timestamp>0) key="n_c_"+this.id+this.state;
			else key="n_g_"+this.id+this.state; 
			break;
		case 4:
		case 8:
			if (this.timestamp>0) key="a_c"+this.id+this.state; 
			else key="a_g"+this.id+this.state;
			break;
		case 5:
			key="m_"+this.id+this.state;
			break;
		case 6:
			if (this.timestamp>0) key="r_c"+this.id+this.state;
			else key="r_g"+this.id+this.state;
			break;
		case 9:
			key="oc_"+this.id+this.state;
			break;
		}
		return(key);	
		
		
	}
	
	public ArrayList<WeatherCell> children;
	public DeviceGroup group;
	public SensorData sensor;
	public String onLabel;
	
	private String formatTime(long deviceTime) {
		// Returned unchanged if formatting throws.
		String timeString = "xx"; 
		try {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date nowDate = new Date(deviceTime);  
			timeString = dateformat.format(nowDate);
			
		
		} catch (Exception e) {
			
		}
		return timeString;
	}
	
	/**
	 * Download file by url and store it at the given path
	 * 
	 * @param url
	 * @param file
	 */
	public static void downloadFile(String url, String file)  {
        try {
            URL imageUrl = new URL(url);
            File image = new File(file);
            URLConnection ucon = imageUrl.openConnection();
            InputStream is = ucon.getInputStream();
            // The whole response is buffered in memory byte by byte before the file is opened, and
            // the buffer grows past its initial 50 bytes as needed.
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            try (BufferedInputStream bis = new BufferedInputStream(is)) {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            }
            try (FileOutputStream fos = new FileOutputStream(image)) {
                fos.write(baf.toByteArray());
            } catch (IOException e) {
                // A failed write removes the partial file before the error reaches the outer
                // handler.
                image.delete();
                throw e;
            }
            return;
             
        } catch (IOException e) {
            // Errors, including a malformed URL, are only logged; downloadFileChecked reports the
            // outcome instead.
            Log.d("ImageManager", "Error: " + e);
        }
    }
	
	/**
	 * Same download as downloadFile, but it returns true on success and false on any IOException.
	 */
	public static boolean downloadFileChecked(String url, String file)  {
        try {
            URL imageUrl = new URL(url);
            File image = new File(file);
            URLConnection ucon = imageUrl.openConnection();
            InputStream is = ucon.getInputStream();
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            try (BufferedInputStream bis = new BufferedInputStream(is)) {
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
            }
            try (FileOutputStream fos = new FileOutputStream(image)) {
                fos.write(baf.toByteArray());
            } catch (IOException e) {
                image.delete();
                throw e;
            }
            return(true);
             
        } catch (IOException e) {
            Log.d("ImageManager", "Error: " + e);
        }
        return(false);
    }
	
	public Bitmap loadBitmap(String cellID,int cellTimestamp) {
		Bitmap bitmap;
		if (cellID == null) {
			bitmap=null;
		} else {
			String imageUrl;
			String filePath;
			String filePrefix;
			// Example: cellCachePath "/cache/", id "12" and timestamp 100 give "/cache/c_12",
			// fetched from iconUrl + "12".
			if (cellTimestamp>0) {
				filePrefix = AppConfig.cellCachePath+"c_";
				filePath = filePrefix+cellID;
				imageUrl = AppConfig.iconUrl + cellID;
			} else {
				filePrefix = AppConfig.cellCachePath+"g_";
				filePath = filePrefix+cellID;
				imageUrl = AppConfig.grayIconUrl + cellID;
			}
			// Returns null when the path resolves outside the cache directory, for example with an
			// id containing "../".
			if (!isInsideFolder(filePrefix, filePath)) {
				bitmap=null;
			} else {
				File file= new File(filePath);
				// An existing file is reused and never refreshed. decodeFile yields null if the
				// download left no readable image.
				if(!file.exists()) {
			        downloadFile(imageUrl,filePath);	
				}
				bitmap = BitmapFactory.decodeFile(filePath);
			}
		}

		return(bitmap);
		
	}
	
	private static boolean isInsideFolder(String filePrefix, String filePath) {
		try {
			// Example: prefix "/cache/c_" has parent "/cache", so base becomes "/cache/" and
			// "/cache/c_12" passes. The added separator keeps "/cachex/..." from matching.
			File parent = new File(filePrefix).getAbsoluteFile().getParentFile();
			if (parent == null) return false;
			String base = parent.getCanonicalPath();
			if (!base.endsWith(File.separator)) base += File.separator;
			return new File(filePath).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	public Drawable toDrawable(Context activity) {
		// The bitmap may be null when the id is null or the image cannot be loaded.
		return(new BitmapDrawable(activity.getResources(), this.loadBitmap(this.id,this.timestamp)));
		
	}
	
	public String alertText(Context activity) {
		// Appending "000" multiplies by 1000 through the string: timestamp 100 becomes 100000 ms.
		Long timestamp = Long.valueOf(this.timestamp+"000");
		return(activity.getString(R.string.cell_alert_at) + " " +formatTime(timestamp));	
	}
	
    public static String roundToString(double d) {
        // Rounds to two decimals: 3.14159 becomes 314.159, rounds to 314 and prints 3.14, while
        // 2.5 prints as 2.5.
        return String.valueOf(Math.round(d * 100d) / 100d);
    }
	
	public String describe(Context activity) {
		Long timestamp = Long.valueOf(this.timestamp+"000");
		String out=activity.getString(R.string.cell_mesure_at) + " " +formatTime(timestamp) + "\n";

		// Types other than 11 to 15 return only the time line.
		switch (this.type) {
		case 11:
			out += activity.getString(R.string.cell_temp) + roundToString(this.valueA)+"°C\n";
			// Humidity is printed unrounded.
			out += activity.getString(R.string.cell_hygro) + this.valueB+"%";
			break;
		case 12:
			out += activity.getString(R.string.cell_speed) + roundToString(this.valueA)+"m/s\n";
			out += activity.getString(R.string.cell_direction);
			// valueB is read in degrees. Exact multiples of 45 get the eight main names and values
			// between them get the intermediate ones, so 30 gives NNE and 200 gives SSW. A value
			// of 360 or more adds nothing.
			if (this.valueB==0) out +="N";
			else if (this.valueB<45) out +="NNE";
			else if (this.valueB==45) out +="NE";
			else if (this.valueB<90) out +="ENE";
			else if (this.valueB==90) out +="E";
			else if (this.valueB<135) out +="ESE";
			else if (this.valueB==135) out +="SE";
			else if (this.valueB<180) out +="SSE";
			else if (this.valueB==180) out +="S";
			else if (this.valueB<225) out +="SSW";
			else if (this.valueB==225) out +="SW";
			else if (this.valueB<270) out +="WSW";
			else if (this.valueB==270) out +="W";
			else if (this.valueB<315) out +="WNW";
			else if (this.valueB==315) out +="NW";
			else if (this.valueB<360) out +="NNW";
			break;
		case 13:
			out += activity.getString(R.string.cell_rain) + roundToString(this.valueB)+"mm/h";
			break;
		case 14:
			out += activity.getString(R.string.cell_uv) + roundToString(this.valueA);
			break;
		case 15:
			out += activity.getString(R.string.cell_power) + roundToString(this.valueB)+"kW";
			break;
		}
		
		return(out);	
	}
	
}
