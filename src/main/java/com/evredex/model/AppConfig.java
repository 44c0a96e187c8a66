/*
 * Holds the application's shared state as mutable static fields: screen and cell sizes, the page
 * grid, server addresses and ports, cached bitmaps, file paths and lookup tables read by model
 * classes. The two density methods switch the cell dimensions together with the highDensity flag
 * and the CellView layout mode, so one of them should run before cells are measured.
 */
package com.evredex.model;

import android.graphics.Bitmap;
import android.os.Environment;

import com.evredex.client.ZodiaClient;
import com.evredex.view.CellView;
import com.evredex.view.FolderView;
import com.evredex.view.ScrollLayout;

import java.util.ArrayList;

public class AppConfig {
	
    public  static ScrollLayout scrollLayout;
    /**
     * Defaults used until the real screen size is assigned.
     */
    public  static int screenHeight=800;
	public  static int screenWidth=480;
	public  static int cellWidth;
	public  static int cellHeight;
	public  static CellView selectedView;
	public  static FolderView openFolder;
	public  static ZodiaClient store;
	public  static String webUrl;
	public  static int iconStyleIndex;
	/**
	 * One inner list of cell views per page.
	 */
	public  static ArrayList<ArrayList<CellView>> pageGrid;
	public  static int pageCount;
	public  static String photoUrl;
	public  static String videoUrl;
	public  static String lanAddress;
	public  static String wanAddress;
	public  static int gridColumns;
	public  static int cellsPerPage;
	public  static int rowSpacing,columnSpacing,folderSpacing;
	public  static String serverHost = "homecontrol.example";
	/**
	 * The IPv4 limited broadcast address.
	 */
	public  static String discoveryAddress = "255.255.255.255";
	public  static String prefsName = "evredex";
	public  static String thumbnailUrl;
	public  static int layoutVariant;
	public  static boolean folderOpen,dragging,layoutChanged,layoutPending;
	public  static boolean highDensity;
	public  static String pushToken;
	public  static String packageName ="com.evredex";
	public  static String pushPackageName ="com.evredex.push";

	public  static int fontScale,lanPort;
	public  static int wanPort;
	public  static String cellCachePath;
	public  static String androidId;
	public  static String tempDirectory;
	public  static ArrayList<Object> pendingItems = new ArrayList<Object>();
	public  static int iconStyleCount;

	
	public  static boolean onLocalNetwork =false;
	public  static boolean loggingEnabled=false;
	
	
	public  static Bitmap bitmapFolderBack;
	public  static Bitmap bitmapBadgeRed;
	public  static Bitmap bitmapBadgeBlue;
	public  static Bitmap bitmapBadgeYellow;
	public  static Bitmap bitmapFolderLight;

	/**
	 * Both paths are built once, when the class is first loaded.
	 */
	public  static String tempDirectoryPath = Environment.getExternalStorageDirectory()+"/data/data/homelink/temp/";
	public  static String photoDirectoryPath = Environment.getExternalStorageDirectory()+"/photos_homecontrol/";
	public  static String lastLocalAddress;
	
	
	
	
	public  static int modeOne=1;
	public  static int modeTwo=2;
	public  static int modeThree=3;
	public  static int modeZero=0;
	public  static int modeInvalid=-1;
	
	public  static String grayIconUrl;
	/**
	 * loadBitmap fetches images for positive-timestamp cells from iconUrl and for the others from
	 * grayIconUrl, storing them under cellCachePath.
	 */
	public  static String iconUrl;
	
	
	/**
	 * SensorData.applyValues looks up its parsed indices in these tables, so they must be filled
	 * before it runs.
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
		// High density cells are 240 by 329, against 160 by 169 for low density.
		cellWidth = 240;
		cellHeight = 329;
		highDensity = true;
		CellView.setZoomedLayout(true);

	}

	public static void setLowDensity() {
		// Low density setup
		cellWidth = 160;
		cellHeight = 169;
		highDensity = false;
		CellView.setZoomedLayout(false);
	}


	
}
