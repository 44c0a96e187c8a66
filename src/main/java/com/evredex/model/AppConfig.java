package com.evredex.model;

import android.graphics.Bitmap;
import android.os.Environment;

import com.evredex.client.ZodiaClient;
import com.evredex.view.CellView;
import com.evredex.view.FolderView;
import com.evredex.view.ScrollLayout;

import java.util.ArrayList;

/**
 * Process-wide static state shared by all screens; every field is public and mutable.
 */
public class AppConfig {
	
    public  static ScrollLayout scrollLayout;
    /**
     * Defaults used until the real screen size is stored.
     */
    public  static int screenHeight=800;
	public  static int screenWidth=480;
	public  static int densityDpi;
	public  static int densityBase;
	public  static CellView selectedView;
	public  static FolderView viewHolder;
	public  static ZodiaClient store;
	public  static String selectedName;
	public  static int selectedIndex;
	public  static ArrayList<ArrayList<CellView>> pageGrid;
	public  static int pageCount;
	public  static String userName;
	public  static String userPassword;
	public  static String deviceId;
	public  static String sessionId;
	public  static int gridColumns;
	public  static int gridRows;
	public  static int itemSpacing,itemWidth,itemHeight;
	public  static String serverHost = "homecontrol.example";
	public  static String discoveryAddress = "255.255.255.255";
	public  static String prefsName = "evredex";
	public  static String tempPath;
	public  static int layoutVariant;
	public  static boolean folderOpen,dragging,layoutChanged,layoutPending;
	public  static boolean highDensity;
	public  static String serverUrl;
	public  static String packageName ="com.evredex";
	public  static String pushPackageName ="com.evredex.push";

	public  static int fontScale,lastIndex;
	public  static int refreshInterval;
	public  static String cellCachePath;
	public  static String userToken;
	public  static String tempDirectory;
	public  static ArrayList<Object> pendingItems = new ArrayList<Object>();
	public  static int retryCount;

	
	public  static boolean debugMode =false;
	public  static boolean loggingEnabled=false;
	
	
	public  static Bitmap bitmapCameraOff;
	public  static Bitmap bitmapGaugeOn;
	public  static Bitmap bitmapGaugeOff;
	public  static Bitmap bitmapPlaceholder;
	public  static Bitmap bitmapCameraOn;

	/**
	 * Computed once, when the class loads, from the external storage root.
	 */
	public  static String tempDirectoryPath = Environment.getExternalStorageDirectory()+"/data/data/homelink/temp/";
	public  static String photoDirectoryPath = Environment.getExternalStorageDirectory()+"/photos_homecontrol/";
	public  static String cacheRoot;
	
	
	
	
	/**
	 * These are not final, so any code can change them.
	 */
	public  static int modeOne=1;
	public  static int modeTwo=2;
	public  static int modeThree=3;
	public  static int modeZero=0;
	public  static int modeInvalid=-1;
	
	public  static String gaugeImageUrl;
	public  static String cameraImageUrl;
	
	
	/**
	 * Both must be filled before SensorData.applyValues runs, which indexes into them.
	 */
	public  static int[] levelTable;
	public  static long[] timeTable;
	public  static boolean stateFlag=false;
	public  static boolean updateFlag=false;
	public  static boolean displayFlag=false;
	public  static boolean syncFlag=false;

	public static void setHighDensity() {
		// High density setup
		android.util.Log.v("Utils", "Max Mem in MB:"+(float) (Runtime.getRuntime().maxMemory() / 1024 / 1024));
		// Also switches CellView to the zoomed layout; setLowDensity switches it back.
		densityDpi = 240;
		densityBase = 329;
		highDensity = true;
		CellView.setZoomedLayout(true);

	}

	public static void setLowDensity() {
		// Low density setup
		densityDpi = 160;
		densityBase = 169;
		highDensity = false;
		CellView.setZoomedLayout(false);
	}


	
}
