/*
 * Draws one grid cell for a WeatherCell item and turns taps on it into device commands.
 * refreshImage paints the item's icon, badges, value text and Z-Wave status marks into one
 * cell-sized bitmap, and keeps it in whichever static cache setZoomedLayout last selected, keyed
 * by item.cacheKey(). A tap runs showActionDialog, which either opens another screen, opens a
 * folder overlay or shows a toast, or builds a dialog whose buttons set selectedAction and call
 * startRefresh. startRefresh runs the matching send method on a worker thread, reloads sensors,
 * then posts message 1 so the handler redraws every cell on the UI thread. Holding the cell for
 * two seconds posts message 2, which starts a drag through CellDragger.
 */
package com.evredex.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evredex.R;
import com.evredex.client.CellDragger;
import com.evredex.client.PageManager;
import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;
import com.evredex.mainPage;
import com.evredex.other.WebPage;
import com.evredex.photo.OtherLivePage;
import com.evredex.photo.photoPage;
import com.evredex.thermostat.ActivityThermostat1;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures and lays out its two children at the fixed AppConfig.cellWidth by AppConfig.cellHeight
 * size, and is the slider listener for the dimmer dialog of type 8 items.
 */
public class CellView extends ViewGroup implements SeekBar.OnSeekBarChangeListener{

	/**
	 * Must be set before refreshImage or showActionDialog runs, since both read it without a null
	 * check.
	 */
	public WeatherCell item;
	/**
	 * The last bitmap composed for this cell; refreshImage reuses it unless called with recreate
	 * true.
	 */
	public Bitmap cachedImage;
	Dialog dialog;
	View dialogView;
	/**
	 * Set to -1 by the first dialog button and -3 by the second, then read by sendToggleCommand
	 * and sendTelecommand on the worker thread that startRefresh starts.
	 */
	int selectedAction;
	SeekBar seekBar;
	TextView messageSeekText;
	/**
	 * Together with dragTask, holds the pending delayed send of a slider level; both are null when
	 * nothing is pending.
	 */
	Timer dragTimer;
	TimerTask dragTask;
	/**
	 * Filled while refreshImage or drawChildren paints and drawn last; refreshImage resets it to
	 * null before each new bitmap.
	 */
	String valueText=null;
	/**
	 * The waiting dialog startRefresh shows while a command runs; the handler's message 1
	 * dismisses it and sets it back to null.
	 */
	Dialog refreshDialog=null;
	View refreshView;
	/**
	 * A new Timer is made on each ACTION_DOWN and cancelled either by the release or by its own
	 * task.
	 */
	Timer pressTimer;	
	Context context;

	//proprietes d'affichage
	static int iconSize = 28;
	static int columnStep = iconSize;
	static int topMargin = 5;
	/**
	 * Pixel slots for folder thumbnails. With the starting values, singleRowY is 71, twoColumnX is
	 * 57, lowerRowY is 85 and threeColumnX is 43, the same results the non-zoomed branch of
	 * setZoomedLayout computes.
	 */
	static int singleRowY = (topMargin + 66);
	static int twoColumnX = (topMargin + 52);
	static int lowerRowY = (twoColumnX + iconSize);
	static int threeColumnX = (topMargin + 38);
	static int  extraColumnX = (threeColumnX+iconSize); 
	static int  extraColumnX2 = (threeColumnX+iconSize*2); 
	static int childBaseX = 0;
	/**
	 * Child icons are shrunk to 17.5 percent of their loaded size before being drawn into a
	 * folder.
	 */
	static float iconScale = 0.175f; //0.175
	/**
	 * Points at normalCache or zoomCache and stays null until setZoomedLayout first runs, so that
	 * call must come before refreshImage looks up a non-null cache key.
	 */
	private static HashMap<String, Bitmap> activeCache;

	private static int labelTextSize = 18;
	private static int extraPadding = 0;
	
	private static int labelHeight = 45;
	private static int valueTextSize = 45;
	private static int iconX = 20;
	private static int badgeX = iconX - 10;
	private static int iconBadgeX = iconX - 20;
	private static int modeX =  iconX + 80;
	private static int alertX = iconX + 20;
	private static int countX = iconX + 20;
	private static int errorX = iconX + 45;
	private static int iconY = 5;
	private static int badgeY = iconY - 5;
	private static int valueY = iconY + 27;
	private static int errorY = iconY + 45;
	private static int childBaseY = iconY - 20;
	
	/**
	 * Each mode has its own cache because bitmaps are drawn at mode-specific offsets;
	 * setZoomedLayout empties the cache of the mode it leaves.
	 */
	private static HashMap<String, Bitmap> normalCache = new HashMap<String, Bitmap>();
	private static HashMap<String, Bitmap> zoomCache = new HashMap<String, Bitmap>();

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so the
	 * worker and Timer threads post here instead of touching views themselves.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			// Sent only by the worker thread in startRefresh, after refreshView and refreshDialog
			// were set there. It redraws all cells, stops the spinner and closes the waiting
			// dialog.
			case 1:	
				 PageManager.updateCellViews();
				 ImageView refreshImageView = (ImageView)refreshView.findViewById(R.id.anime_refresh_alert);
				 refreshImageView.clearAnimation();
				 refreshDialog.dismiss();
				 refreshDialog=null;
				break;
				
			case 2:
				CellDragger.startDrag(CellView.this);
				break;		
			}
			super.handleMessage(msg);
		}	
	};

	
	/**
	 * Set on the long-press Timer thread and read on the UI thread in onTouchEvent, so a release
	 * after the long press only clears it instead of cancelling the timer.
	 */
	private boolean longPressFired =false;

	/**
	 * Set to "blue" for sensor cells that have a reading, which gives the first dialog button the
	 * button_style1 background.
	 */
	private String buttonColor = "";

	private TextView labelView;
	private ImageView iconView;	
	
	/**
	 * The icon child covers the whole cell, and the label is a second child placed over the bottom
	 * strip in onLayout. Any tap on the cell goes to showActionDialog.
	 */
	public CellView(Context context) {
		super(context);
		this.context=context;
			
		iconView = new ImageView(context);
	
		labelView = new TextView(context);
		labelView.setGravity(Gravity.CENTER);
		labelView.setTypeface(Typeface.SERIF);
		// The size is read once here in raw pixels, so a later setZoomedLayout call does not
		// resize labels that already exist.
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
		labelView.setTextColor(Color.parseColor("#cccccc"));
		labelView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		labelView.setMaxLines(2);
		
		addView(iconView);
		addView(labelView);
		
		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {				
					showActionDialog();						
			}
		});	
	}

	/**
	 * Rounds to two decimals through a times-100 round trip: 21.456 becomes 2145.6, rounds to 2146
	 * and gives "21.46". Whole values keep a trailing ".0", so 20 gives "20.0".
	 */
	public static String formatNumber(double valueDouble) 
	{
	   return String.valueOf(Math.round(valueDouble * 100.0) / 100.0);
	}

	private void sendLevel(int level)
	{   
		// The level goes into bits 16 and up, protocol times 256 into the second byte, and 2 into the
		// low byte; sendToggleCommand puts 1 or 0 there instead. Example: level 50 with protocol 3
		// gives 2 + 3276800 + 768 = 3277570.
		long flag = (2 + ((long)level << 16) + item.protocol*256);
		// Updates the model first so the dialog shows this level when it next opens. Full level
		// sets timestamp to 1 and zero sets it to 0, while levels in between leave it unchanged.
		item.dimLevel=level;
		if(level==100) item.timestamp=1;
		if(level==0) item.timestamp=0;
		if(AppConfig.store.isOnLocalNetwork(getContext())){
			// deviceCode must be an uppercase letter followed by a decimal number, and both results are
			// zero-based: "B12" gives x = 11 and y = 1. Anything else makes parseInt throw or
			// gives a negative y.
			int x = Integer.parseInt(item.deviceCode.substring(1))-1;
			int y = item.deviceCode.charAt(0)-65;
			AppConfig.store.sendControlCommand(0, flag, x, y);
		}else{
			String msgUrl = "&actionComfort=module&actionType=receiverXDom&idModule=" + item.deviceCode + "&actionModule=" + String.valueOf(flag);		
			AppConfig.store.setDeviceAction("comfort", msgUrl,false);
		}
	}

	/**
	 * Draws a folder: the camera-off image first, up to six scaled child icons, then the camera-on
	 * image over them, plus a badge when alertCount is positive. It sets valueText, which refreshImage
	 * then prints at alertX.
	 */
	private void drawChildren(Canvas canvas)
	{	
		// The background is drawn first so that the child thumbnails and then the front image
		// cover it.
		canvas.drawBitmap(AppConfig.bitmapFolderBack, iconX, iconY, null);

		int position = 0;
		int count = item.children.size();

		// Only counts one to six have slots. With more children, every icon gets x and y of 0 and
		// lands at the base offset alone.
		while(position < count) {
			int x = 0;
			int y = 0;
			switch(count) {
				case 0: break;
				// Single child, non-zoomed: x = y = 71, then childBaseY of -15 gives the point
				// (71, 56).
				case 1: x=y=singleRowY; break;
				case 2: x=(twoColumnX + columnStep*(position)); y=singleRowY; break;
				case 3: x=(threeColumnX + columnStep*(position)); y=singleRowY; break;
				// Two by two grid: position 0 goes to (57, 57) and position 3 to (85, 85) before
				// the base offsets are added.
				case 4: x=(twoColumnX + columnStep*(position%2)); y= (position <= 1) ? twoColumnX : lowerRowY; break;
				// Five children: the first two take the upper row from twoColumnX, and the other
				// three fill the lower row from threeColumnX.
				case 5: 
					if(position>1) {
						x=(threeColumnX + columnStep*(position-2));
					} else {
						x=(twoColumnX + columnStep*(position));
					}
					y= (position <= 1) ? twoColumnX : lowerRowY; break;
				case 6: x=(threeColumnX + columnStep*(position%3)); y= (position <= 2) ? twoColumnX : lowerRowY; break;
			}

			x+= childBaseX;
	        y+= childBaseY;
	        
			// A child whose bitmap is not available leaves its slot empty, and the next child
			// still moves on to the next slot.
			Bitmap b = item.loadBitmap(item.children.get(position).id, item.children.get(position).timestamp);

			if(b != null) {
				Matrix matrix=new Matrix();
				matrix.postScale(iconScale, iconScale);
				// The scaled copy is made again for each child on every redraw, because no scaled
				// result is kept.
				Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
				canvas.drawBitmap(scaledBitmap, x, y, null);
			}
			position++;
		}	
		canvas.drawBitmap(AppConfig.bitmapFolderLight, iconX, iconY, null);

		// Only the red badge is drawn here; refreshImage draws the count text afterwards at
		// alertX.
		if(item.alertCount > 0) {
			canvas.drawBitmap(AppConfig.bitmapBadgeRed, badgeX, badgeY, null);
			valueText = String.valueOf(item.alertCount);
		}
	}

	
	/**
	 * Tries three sources in order: this cell's cachedImage when recreate is false, then the
	 * shared cache entry for cacheKey, then a newly composed bitmap. The label text is updated in
	 * every case.
	 */
	public void refreshImage (boolean recreate){
		labelView.setText(this.item.label);
		if(cachedImage != null && !recreate) {
			setImageBitmap(cachedImage);
			return;
		}
		// A null key skips the shared cache both here and when the result is stored.
		String id = item.cacheKey();
		if(id != null) {
			cachedImage = activeCache.get(id);
			if(cachedImage !=null){
				setImageBitmap(cachedImage);
				return;
			}
		}
		
		// Value text is centred at alertX by default; the thermostat and sensor types move it to
		// countX, which has the same value in both layout modes.
		int textX = alertX;	
		
		valueText=null;
		// The whole cell is one bitmap of cellWidth by cellHeight pixels; the label is a
		// separate TextView laid over its bottom. It becomes cachedImage only once drawn, so a cell
		// whose icon cannot be loaded yet is drawn again on the next refresh.
		cachedImage = null;
		Bitmap image = Bitmap.createBitmap(AppConfig.cellWidth, AppConfig.cellHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
	
		// A type with no case here, such as 1 or 10, leaves the canvas blank, and the blank bitmap
		// is still cached and shown.
		switch (this.item.type) 
		{
			case 0: //photo
			{	Bitmap b = item.loadBitmap(item.id, item.timestamp);
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);

					// Photo cells show the camera number in a blue badge.
					canvas.drawBitmap(AppConfig.bitmapBadgeBlue, badgeX, badgeY, null);
					valueText = String.valueOf(item.cameraNumber);
				} else {
					return;
				}
			}break;

			case 2: drawChildren(canvas); break;

			case 3: //alert
			{
				Bitmap b = item.loadBitmap(item.id, item.timestamp);
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);
					// An alert with a positive timestamp gets a red badge with the text "1".
					if(item.timestamp > 0)
					{
						canvas.drawBitmap(AppConfig.bitmapBadgeRed, badgeX, badgeY, null);
						valueText="1";
					}
				} else {
					return;
				}
			}break;

			case 4: case 8:
			{	
				Bitmap b = item.loadBitmap(item.id, item.timestamp);	
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);
				}else{
					return;
				}
			}break;


			case 5://macro
			{	Bitmap b = item.loadBitmap(item.id, item.timestamp);
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);
				} else {
					return;
				}
			}break;

			case 6:
			{	Bitmap b = item.loadBitmap(item.id, item.timestamp);
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);
				} else {
					return;
				}
			}break;

			case 7: //thermostat
			{
				Bitmap b = item.loadBitmap(item.id, item.timestamp);
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);
					canvas.drawBitmap(AppConfig.bitmapBadgeYellow, iconBadgeX, badgeY, null);
					
					// The mode icon comes from a drawable named ui1_mode_ plus the mode number,
					// with _hd added on high density screens. The null check skips drawing when no
					// bitmap is decoded.
					valueText=formatNumber(item.sensor.temperature);
					if(item.sensor.mode>=0)
					{
						int resId;
						Bitmap bitmap;
						if(AppConfig.highDensity)
						{
							resId = getResources().getIdentifier(
								"ui1_mode_"+String.valueOf(item.sensor.mode)+"_hd","drawable", context.getPackageName());
							bitmap=BitmapFactory.decodeResource(getResources(),resId);
							if(bitmap!=null)
								canvas.drawBitmap(bitmap, modeX, badgeY, null);
						}
						else
						{
							resId = getResources().getIdentifier(
								"ui1_mode_"+String.valueOf(item.sensor.mode),"drawable",context.getPackageName());
							bitmap=BitmapFactory.decodeResource(getResources(),resId);
							if(bitmap!=null)
								canvas.drawBitmap(bitmap, modeX, badgeY, null);
						}
					}							
					textX = countX;
				} else {
					return;
				}
			}break;

			case 9: //live video
			{	Bitmap b = item.loadBitmap(item.id, 12);
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);
				} else {
					return;
				}
			}break;

			
			case 11: //temperature
			case 12: //wind
			case 13: //rain
			case 14: //light
			case 15: //power
			{	
				Bitmap b = item.loadBitmap(item.id, item.timestamp);
				if(b != null) {
					canvas.drawBitmap(b, iconX, iconY, null);
					// Without a reading (timestamp 0) only the icon is drawn, but textX still
					// moves to countX.
					if(item.timestamp > 0)
					{
						canvas.drawBitmap(AppConfig.bitmapBadgeYellow, iconBadgeX, badgeY, null);
				        
						// Temperature, wind and light show valueA; rain and power show valueB.
						if(item.type == 11 || item.type == 12 || item.type == 14){
							valueText=formatNumber(item.valueA);
						}
				        else{
				        	valueText=formatNumber(item.valueB);
				        }
					}
					textX = countX;
				} else {
					return;
				}
			}
			break;
		}
		// The bits are tested in priority order: 0x02 clear draws error_zwpre, else 0x04 set draws
		// error_zwerr, else 0x08 set draws error_zwlowbatt. For example, status 0x01 gives
		// error_zwpre, 0x06 gives error_zwerr, and 0x03 draws nothing.
		if(item.zwaveStatus>=1)
		{
			Bitmap bitmap;
			if(AppConfig.highDensity)
			{
				if((item.zwaveStatus & 0x02)==0x00)
					bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.error_zwpre_hd);
				else if((item.zwaveStatus & 0x04)==0x04)
					bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.error_zwerr_hd);
				else if((item.zwaveStatus & 0x08)==0x08)
					bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.error_zwlowbatt_hd);
				else
					bitmap=null;
				if(bitmap!=null)
					canvas.drawBitmap(bitmap, errorX, errorY, null);
			}
			else
			{
				if((item.zwaveStatus & 0x02)==0x00)
					bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.error_zwpre);
				else if((item.zwaveStatus & 0x04)==0x04)
					bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.error_zwerr);
				else if((item.zwaveStatus & 0x08)==0x08)
					bitmap=BitmapFactory.decodeResource(getResources(),R.drawable.error_zwlowbatt);
				else
					bitmap=null;
					if(bitmap!=null)
				canvas.drawBitmap(bitmap, errorX, errorY, null);
			}
		}			

		// The second setTypeface call replaces the first, so the text is drawn bold in the default
		// face.
		Paint paint = new Paint();
		paint.setARGB( 255, 255, 255, 255);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.SERIF);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true); 

		// The bitmap is cached and shown before the value text is painted, and the cache and this
		// view hold the same bitmap object, so the cached entry also gets the text.
		cachedImage = image;
		setImageBitmap(cachedImage);
		if(id !=null) activeCache.put(id, cachedImage);

		if(valueText!=null)
		{
			paint.setTextSize(valueTextSize);
			canvas.drawText(valueText, textX,valueY,paint);
		}
	}
	
	/**
	 * Ignores the bounds it is given and uses the cell size from AppConfig. The second label
	 * layout call replaces the first and puts the label in the bottom strip, for example from
	 * cellHeight - 45 to cellHeight when not zoomed.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		iconView.layout(0, 0, AppConfig.cellWidth, AppConfig.cellHeight);
		labelView.layout(0, 0, AppConfig.cellWidth,AppConfig.cellHeight);
		labelView.layout(0, AppConfig.cellHeight-labelHeight, AppConfig.cellWidth, AppConfig.cellHeight);
	}

	
	/**
	 * super.onMeasure sets this view's own size from the parent's specs, while the children are
	 * measured exactly: the icon at full cell size and the label at labelHeight.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int width = AppConfig.cellWidth;
		final int height = AppConfig.cellHeight;
		final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
	
		iconView.measure(widthSpec, heightSpec);

		int labelHeightSpec = MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY);
		labelView.measure(widthSpec, labelHeightSpec);
	}

	public void setAlpha(int i) {
	}

	/**
	 * Types that open another screen, open a folder or show a toast return early. The rest fill
	 * title, message and button texts, and a dialog is built only when title is set. button3 only
	 * decides whether the close button is visible, and button4 is used only by the dimmer layout.
	 */
	public  void showActionDialog(){
		String title=null,message=null,button1=null,button2=null,button3=null,button4=null; 

		switch (item.type) {
			case 0: //photo
			{	
				Intent intent = new Intent();
				intent.setClass(context,photoPage.class);	
				Bundle bundle = new Bundle();
				// The target activity receives item.name under "id_item", inside a bundle stored
				// under "photo".
				bundle.putString("id_item",this.item.name);	
				intent.putExtra("photo",bundle);
				context.startActivity(intent);
			}
			break;

			case 2: //folder
			{
				// The folder overlay is added to the page of the current screen at full screen
				// width, over a black background with alpha 155 out of 255.
				RelativeLayout page = (RelativeLayout) AppConfig.scrollLayout.getChildAt(AppConfig.scrollLayout.currentScreen);

				FolderView folderView = new FolderView(getContext());
				folderView.openFolder(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(AppConfig.screenWidth, FrameLayout.LayoutParams.FILL_PARENT);
				page.addView(folderView,lp);
				folderView.setBackgroundColor(Color.BLACK);
				folderView.getBackground().setAlpha(155);
			}
			return;

			case 3: //alert
			{
				title= item.label;
				button3=this.context.getString(R.string.cell_cancel);
				// Only an alert with a timestamp gets the delete button, which leads startRefresh
				// to run sendAlertCommand.
				if(item.timestamp>0)
				{
					message=item.alertText(this.context);			
					button2=this.context.getString(R.string.cell_delete);
				}
				else
					message=this.context.getString(R.string.cell_alert_no);		
			}
			break;
			case 4:
			case 6:
			case 8:
			{	
				title= item.label;
				// The item's own labels take priority, and the resource strings fill in when they
				// are null.
				button1= item.onLabel==null?this.context.getString(R.string.cell_on):item.onLabel;
				button2= item.onLabel==null?this.context.getString(R.string.cell_off):item.offLabel;
				button4= item.middleLabel==null?this.context.getString(R.string.cell_mid):item.middleLabel; 
				button3=this.context.getString(R.string.cell_cancel);
			}
			break;

			case 5://macro
			{ 
				title= item.label;
				button3=this.context.getString(R.string.cell_cancel);
				button1=this.context.getString(R.string.cell_launch);
			}
			break;

			case 7: //thermostat
			{
				Intent intent = new Intent();
				intent.setClass(context,ActivityThermostat1.class);	
				Bundle bundle = new Bundle();
				bundle.putString("id_item",this.item.name);	
				AppConfig.selectedView=this;
				intent.putExtra("thermostat",bundle);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.fade, R.anim.fade);
			}
			return;

			case 9: //live video
			{
				Intent intent = new Intent();
				intent.setClass(context,OtherLivePage.class);	
				Bundle bundle = new Bundle();
				bundle.putString("id_item",this.item.name);	
				intent.putExtra("live", bundle);
				context.startActivity(intent);
			}
			return;

			
			case 11: // temperature
			case 12: // wind
			case 13: // rain
			case 14: // light
			case 15: // power

			{ 
				title= item.label;
				// A sensor with a reading gets a blue detail button; through startRefresh that
				// opens the sensor's web history page.
				if(item.timestamp>0)
				{
					message=item.describe(this.context);
					button1=this.context.getString(R.string.cell_detail);
					buttonColor="blue";
					
				}
				else
					message=this.context.getString(R.string.cell_mesure_no);
				button3=this.context.getString(R.string.cell_cancel);
			}
			break;

			// Types with no case here only show their label as a short toast.
			default:
				Toast.makeText(getContext(), item.label, Toast.LENGTH_SHORT).show();
				return;
		}	 
		if(title!=null)
		{ 
			// Dimmer items (type 8) get the slider layout; the other types use the plain icon
			// dialog below.
			if(item.type==8)
			{
				dialogView = LayoutInflater.from(context).inflate(R.layout.dial_icon_seek,null);
				dialog = new Dialog(this.getContext());   
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(dialogView);
				// The listener uses seekBar and messageSeekText, which are looked up from
				// dialogView after show() below.
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface arg0) {
						seekBar.setProgress(item.dimLevel);
						messageSeekText.setText(String.valueOf(seekBar.getProgress())+"%");						
					}
				});
				dialog.show();
				// The window size is set after show() so the dialog wraps its content.
				dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
				TextView text = (TextView) dialogView.findViewById(R.id.draw_text_icon);

				Drawable iconDrawable = item.toDrawable(this.getContext());
				// The cast needs item.toDrawable to return a BitmapDrawable. The icon is then
				// scaled to 200 by 200 pixels for the dialog.
				Bitmap iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
				int iconNewSize = 200;
				Bitmap bitmapNew = Bitmap.createScaledBitmap(iconBitmap, iconNewSize, iconNewSize, true);				
				Drawable iconDrawableNew = new BitmapDrawable(getResources(), bitmapNew);
				
				text.setCompoundDrawablesWithIntrinsicBounds(iconDrawableNew,null,null,null);
				text.setText(item.label);
				seekBar=(SeekBar) dialogView.findViewById(R.id.seekBar1);	
				seekBar.setOnSeekBarChangeListener(this);
				messageSeekText=(TextView) dialogView.findViewById(R.id.message_seek);
				Button middleButton = (Button) dialogView.findViewById(R.id.button_dial_middle);
				middleButton.setText(button4);
				// Jumps straight to 50 percent and sends it at once, without the one-second delay
				// the slider uses.
				middleButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						item.dimLevel=50;
						seekBar.setProgress(item.dimLevel);
						messageSeekText.setText(String.valueOf(seekBar.getProgress())+"%");
						sendLevel(seekBar.getProgress());
					}
				});

				Button firstButton = (Button) dialogView.findViewById(R.id.p_button_dial);
				firstButton.setText(button1);
				// Both action buttons close the dialog and set selectedAction before startRefresh,
				// because the worker thread reads it later.
				firstButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss(); 
						selectedAction = -1;
						startRefresh();
					}
				});	

				Button secondButton = (Button) dialogView.findViewById(R.id.n_button_dial);
				secondButton.setText(button2);
				secondButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss(); 
						selectedAction = -3;
						startRefresh();
					}
				});	

				ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.image_close_icon);

				closeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss(); 
					}
				});	

				// Parts whose text stayed null are hidden, so a type without a second action shows
				// no second button.
				TextView messageView = (TextView) dialogView.findViewById(R.id.message_txt);
				if(message!=null) messageView.setText(message);
				else messageView.setVisibility(View.GONE);
				if(button2==null) secondButton.setVisibility(View.GONE);
				if(button3==null) closeButton.setVisibility(View.GONE);
				if(button1==null) firstButton.setVisibility(View.GONE);
				else{
					if(buttonColor.equals("blue")){
						firstButton.setBackgroundResource(R.drawable.button_style1);
					}
				}
			}
			else
			{
				// Same wiring as the dimmer dialog, with this layout's view ids and no slider.
				dialogView = LayoutInflater.from(this.getContext()).inflate(R.layout.dial_icon,null);     
				dialog = new Dialog(this.getContext());  
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(dialogView);			
				dialog.show();
				dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT);
			
				Drawable iconDrawable = item.toDrawable(this.getContext());
				Bitmap iconBitmap = ((BitmapDrawable) iconDrawable).getBitmap();
				int iconNewSize = 200;
				Bitmap bitmapNew = Bitmap.createScaledBitmap(iconBitmap, iconNewSize, iconNewSize, true);				
				Drawable iconDrawableNew = new BitmapDrawable(getResources(), bitmapNew);
						
				TextView text = (TextView) dialogView.findViewById(R.id.draw_text);				
			
				text.setCompoundDrawablesWithIntrinsicBounds(iconDrawableNew,null,null,null);
				text.setText(item.label);
				Button firstButton = (Button) dialogView.findViewById(R.id.l_button_dial);
				firstButton.setText(button1);
				firstButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss(); 
						selectedAction = -1;
						startRefresh();
					}
				});	

				Button secondButton = (Button) dialogView.findViewById(R.id.m_button_dial);
				secondButton.setText(button2);
				secondButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss(); 
						selectedAction = -3;
						startRefresh();
					}
				});	

				ImageButton closeButton = (ImageButton) dialogView.findViewById(R.id.image_close);
				closeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss(); 
					}
				});	

				TextView messageView = (TextView) dialogView.findViewById(R.id.message_state);
				if(message != null) messageView.setText(message);
				else messageView.setVisibility(View.GONE);
				if(button2==null) secondButton.setVisibility(View.GONE);
				if(button3==null) closeButton.setVisibility(View.GONE);
				if(button1==null) firstButton.setVisibility(View.GONE);
				else{
					if(buttonColor.equals("blue")){
						firstButton.setBackgroundResource(R.drawable.button_style1);
					}
				}
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Only updates the percentage text; the level is sent after the touch ends.
		messageSeekText.setText(String.valueOf(seekBar.getProgress())+"%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Cancels a pending send when a new drag starts, so an earlier release does not send a
		// level partway through the drag.
		if(dragTimer!=null)
		{
			 dragTimer.cancel();
			 dragTask.cancel();
			 dragTimer=null;  
			 dragTask=null; 
		}
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(dragTimer!=null)
		{
			 dragTimer.cancel();
			 dragTask.cancel();
			 dragTimer=null;  
			 dragTask=null; 
		}
		dragTimer= new Timer();
		final Timer timer = dragTimer;
		dragTask = new TimerTask() { 
			public void run() 
			{ 
				sendLevel(CellView.this.seekBar.getProgress());
				timer.cancel();
			} 
		};
		dragTimer.schedule(dragTask,1000);
	}
	
	
	public void setImageBitmap(Bitmap bitmap) {
		iconView.setImageBitmap(bitmap);
	}	

	/**
	 * A press held for 2000 ms fires on the Timer thread: it vibrates for 300 ms and posts message
	 * 2 to start dragging. A release or cancel before then cancels the timer, and a release after
	 * it only clears longPressFired. The event is then passed to super so click handling still
	 * runs.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent  event) {		
		switch (event.getAction()) {	          

			case MotionEvent.ACTION_DOWN:
				pressTimer=new Timer();
				pressTimer.schedule(new TimerTask(){
					public void run() {

						longPressFired=true;

						Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(300);

						Message m = new Message();
						m.what=2;
						handler.sendMessage(m);
						pressTimer.cancel();
					}
				}, 2000);
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
						
				if(longPressFired) {
					longPressFired=false;
				}
				else
				{
					pressTimer.cancel();
				}
			break;
            
        }

		return super.onTouchEvent(event);   
	}
	
	/**
	 * Switches every static metric and the active cache between the two sizes. With zoom,
	 * twoColumnX is 10 + 56 + 48 = 114, lowerRowY is 170, threeColumnX is 86 and singleRowY is
	 * 142. A cell's own cachedImage is not cleared here, so refreshImage(false) keeps the old-size
	 * bitmap and refreshImage(true) redraws it.
	 */
	public static void setZoomedLayout(boolean isZoomed) 
	{
		if(isZoomed) {

			normalCache.clear();
			activeCache = zoomCache;

			// labelHeight takes effect at the next measure and layout pass; the label text size of
			// existing cells stays as it was.
			labelHeight=90;
			valueTextSize=52;
			iconX=0;
			iconY=10;
			badgeX=iconX;
			iconBadgeX=iconX;
			modeX=iconX+140;
			badgeY=iconY-10;
			alertX=iconX+60;
			countX=iconX+60;
			valueY=iconY+54;
			errorX=iconX+90;
			errorY=iconY+90;
			childBaseY=(iconY - 40);
			
			iconSize = 56;
			topMargin = 10;
			singleRowY = (topMargin + 132);
			twoColumnX = (topMargin + iconSize + 48);
			lowerRowY = (twoColumnX + iconSize);
			threeColumnX = (topMargin + iconSize + 20);
			extraColumnX = (threeColumnX+iconSize);
			extraColumnX2 = (threeColumnX+iconSize*2);
			columnStep = iconSize;
			iconScale = 0.175f;
			
			labelTextSize = 30;
			extraPadding = 0;
			childBaseX = -40;
		} else {

			zoomCache.clear();
			activeCache = normalCache;

			labelHeight=45;
			valueTextSize=26;
			iconX=20;
			iconY=5;
			badgeX=iconX - 10;
			iconBadgeX=iconX - 20;
			modeX=iconX + 80;
			badgeY=iconY-5;
			alertX=iconX+20;
			countX=iconX+20;
			valueY=iconY+27;
			errorX=iconX+45;
			errorY=iconY+45;
			childBaseY=(iconY -20);
			
			iconSize = 28;
			topMargin = 5;
			singleRowY = (topMargin + 66);
			twoColumnX = (topMargin + iconSize + 24);
			lowerRowY = (twoColumnX + iconSize);
			threeColumnX = (topMargin + iconSize + 10);
			extraColumnX = (threeColumnX+iconSize);
			extraColumnX2 = (threeColumnX+iconSize*2);
			columnStep = iconSize;
			iconScale = 0.175f;
			
			labelTextSize = 18;
			extraPadding = 0;
			childBaseX = 0;
		}
	}
	

	/* Sensors open their history page; other cells send the command behind a waiting dialog */
	private void startRefresh()
	{
		// Types above 10 open a web page instead of sending a command; a type above 15 keeps an
		// empty sensorType. Android 4.0 and later get the histogram page scaled to the screen, and
		// older versions get the fixed-language detail page.
		if(item.type > 10)
		{
			String sensorType = "";
			switch(item.type)
			{
				case 11: sensorType = "temperature"; break;
				case 12: sensorType = "wind"; break;
				case 13: sensorType = "rain"; break;
				case 14: sensorType = "light"; break;
				case 15: sensorType = "power"; break;
				default: break;
			}
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				WebPage.scaleToScreen = true;
				AppConfig.webUrl = "http://" + AppConfig.serverHost + "/m/histogram/sensor_svg.php?lang="
						+ getResources().getString(R.string.all_lang) + "&device=" + AppConfig.store.deviceId
						+ "&id=" + item.deviceCode + "&type=" + sensorType + "&t=" + item.timestamp + "&size=";
			}
			else
			{
				AppConfig.webUrl = "http://" + AppConfig.serverHost
						+ "/m/temperature_detail_android.php?lang=fr&device=" + AppConfig.store.deviceId + "&id=" + item.deviceCode;
				WebPage.scaleToScreen = false;
			}
			Intent intent = new Intent();
			intent.setClass(context, WebPage.class);
			context.startActivity(intent);
		}
		else
		{
			// Other types show a spinner dialog that cannot be cancelled on the mainPage instance.
			// It stays up until the worker thread posts message 1.
			refreshView = LayoutInflater.from(mainPage.getInstance()).inflate(R.layout.alert_refresh,null);   
			
			refreshDialog = new Dialog(mainPage.getInstance(), R.style.NewDialog); 
			refreshDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			refreshDialog.setContentView(refreshView);					
			refreshDialog.setCancelable(false);
			refreshDialog.show();

			ImageView img = (ImageView) refreshView.findViewById(R.id.anime_refresh_alert);	
			img.startAnimation(AnimationUtils.loadAnimation(mainPage.getInstance(), R.anim.rotate_around_center_point));

			// The send and the sensor reload are done off the UI thread. If a send method throws,
			// message 1 is not posted and the waiting dialog stays open.
			new Thread() {
				@Override
				public void run() {
					switch(item.type)
					{
						case 3:
							sendAlertCommand();
							break;
						case 4:
						case 8:
							sendToggleCommand();
							break;
						case 5:
							sendMacroCommand();
							break;
						case 6:
							sendTelecommand();
							break;
						default: break;
					}
					AppConfig.store.loadSensors(getContext());
					handler.sendEmptyMessage(1);
				}
			}.start();
		}
	}

	/**
	 * Both paths send the same number built from the button choice and the protocol; the local
	 * path splits deviceCode into zero-based coordinates as sendLevel does.
	 */
	private void sendToggleCommand()
	{
		if(AppConfig.store.isOnLocalNetwork(getContext())){
			
		
			int subType = (selectedAction == -1 ? 1 : 0);			
			// The first button (selectedAction -1) sends subtype 1 and the second sends 0. With
			// protocol 3 that makes 769 or 768.
			long flag = subType + item.protocol * 256;
			int x = Integer.parseInt(item.deviceCode.substring(1))-1;
			int y = item.deviceCode.charAt(0)-65;
			AppConfig.store.sendControlCommand(0, flag, x, y);
		}else{			
			int subType = (selectedAction == -1 ? 1 : 0);
			long flagLong = subType + item.protocol * 256;	
			String msgUrl = "&actionComfort=module&actionType=receiverXDom&idModule=" + item.deviceCode + "&actionModule=" + String.valueOf(flagLong);			
			AppConfig.store.setDeviceAction("comfort", msgUrl, false);
		}
	}
	
	/**
	 * On the local network, deviceCode is turned into a frame type (flagLong) and a number z, and
	 * both are sent. Otherwise the code is passed as idAlert to the remote alert action.
	 */
	private void sendAlertCommand()
	{
		if (AppConfig.store.isOnLocalNetwork(getContext())) 
		{
			int flagLong = 1;
			String prefixa=item.deviceCode.substring(0,2);
		    String number=item.deviceCode.substring(2);
		    String firstLetter = item.deviceCode.substring(0,1);
		    
		    long z = 0;
		    // z is parsed from everything after the first two characters when that is a number.
		    // The two-letter prefixes send it as is, and the other branches overwrite it (letter
		    // ids such as "B5" or "B5_OFF" have no number there).
		    if(number.matches("[0-9]+")) z = Long.parseLong(number);
			
			// the id prefix selects the frame type; group ids pack their letter into the high bits
			if(prefixa.equals("XS")){
				// "XS123" matches here and sends z = 123 with frame type 1.
				flagLong = 1;
			}else if(prefixa.equals("VS")){
				flagLong = 2;
			}else if(prefixa.equals("TS")){
				flagLong = 5;
			}else if(prefixa.equals("CS")){
				flagLong = 6;
			}else if(prefixa.equals("VR")){
				flagLong = 8;
			}else if(prefixa.equals("WS")){
				flagLong = 10;
			}else if(prefixa.equals("DS")){
				flagLong = 11;
			}else if(prefixa.equals("DR")){
				flagLong = 12;
			}else if(prefixa.equals("DX")){
				flagLong = 13;
			}else if(prefixa.equals("TT")){
				flagLong = 15;
			}else if(firstLetter.equals("Z")){
				String zoneNumber = item.deviceCode.substring(1);
				int length = zoneNumber.length();
				if(length > 3){
					z = ((zoneNumber.charAt(0) - 65) << 4);  
					if(length == 6){
						z = z + (zoneNumber.charAt(1) - 49);
					}else{
						z = z + ((zoneNumber.charAt(1) - 48) * 10) + (zoneNumber.charAt(2) - 49);			    			
					}
					flagLong = 20;	
					
				}else{
					z = ((zoneNumber.charAt(0) - 65) << 4);  
					if(length == 2){
						z = z + (zoneNumber.charAt(1) - 49);
					}else{
						z = z + ((zoneNumber.charAt(1) - 48) * 10) + (zoneNumber.charAt(2) - 49);			    			
					}
					flagLong = 19;
				}
			}else{
				int length =  item.deviceCode.length();
				// The letter goes into bits 4 and up, and the digits count from 1, since 49 is
				// '1'. "B12" gives 16 + 1 * 10 + ('2' - 49 = 1) = 27 with frame type 4, and a
				// six-character id such as "B5_OFF" gives 16 + 4 = 20 with frame type 9.
				if(length > 3){
					z = ((item.deviceCode.charAt(0) - 65) << 4) ;  
					if(length == 6){
						z = z + (item.deviceCode.charAt(1) - 49);
					}else{
						z = z + ((item.deviceCode.charAt(1) - 48) * 10) + (item.deviceCode.charAt(2) - 49);			    			
					}
					flagLong = 9;
				}else{
					z = ((item.deviceCode.charAt(0) - 65) << 4) ;  
					if(length == 2){
						z = z + (item.deviceCode.charAt(1) - 49);
					}else{
						z = z + ((item.deviceCode.charAt(1) - 48) * 10) + (item.deviceCode.charAt(2) - 49);			    			
					}
					flagLong = 4;
				}
			}
			// Alerts are sent with second argument 0, while sendTelecommand sends the same kind of
			// frame with 2.
			AppConfig.store.sendControlCommand(4, 0, z, flagLong);		
		}else{
			String msgUrl = "&idAlert=" + item.deviceCode;
			AppConfig.store.setDeviceAction("alert", msgUrl,false);
		}
	}
	private void sendMacroCommand()
	{
		if(AppConfig.store.isOnLocalNetwork(getContext())){	
			// deviceCode must be a plain decimal number here, or parseInt throws on the worker thread.
			int macroNumber = Integer.parseInt(item.deviceCode);	
			// Local macros are sent as command 1 with the number as the value and zero for the
			// other two arguments.
			AppConfig.store.sendControlCommand(1, macroNumber, 0, 0);
		}else{
			String msgUrl = "&actionComfort=macro&idMacro=" + item.deviceCode;
			AppConfig.store.setDeviceAction("comfort", msgUrl, false);
		}
	}
	
	private void sendTelecommand()
	{
		String telecommand;
		// selectedAction -1 sends onCode; any other value sends offCode.
		if(selectedAction == -1) telecommand = item.onCode;
		else  telecommand = item.offCode;
		
		if (AppConfig.store.isOnLocalNetwork(getContext())) 
		{
			int flagLong = 1;
			// The code must have at least two characters, or substring throws on the worker
			// thread.
			String prefixa=telecommand.substring(0,2);
		    String number=telecommand.substring(2);
		    String firstLetter = telecommand.substring(0,1);
		    
		    long z = 0;
		    if(number.matches("[0-9]+")) z = Long.parseLong(number);			

			// the id prefix selects the frame type; group ids pack their letter into the high bits
			if(prefixa.equals("XS")){
				flagLong = 1;
			}else if(prefixa.equals("VS")){
				flagLong = 2;
			}else if(prefixa.equals("TS")){
				flagLong = 5;
			}else if(prefixa.equals("CS")){
				flagLong = 6;
			}else if(prefixa.equals("VR")){
				flagLong = 8;
			}else if(prefixa.equals("WS")){
				flagLong = 10;
			}else if(prefixa.equals("DS")){
				flagLong = 11;
			}else if(prefixa.equals("DR")){
				flagLong = 12;
			}else if(prefixa.equals("DX")){
				flagLong = 13;
			}else if(prefixa.equals("TT")){
				flagLong = 15;
			}else if(firstLetter.equals("Z")){
				String zoneNumber = telecommand.substring(1);
				int length = zoneNumber.length();
				if(length > 3){
					z = ((zoneNumber.charAt(0) - 65) << 4);  
					if(length == 6){
						z = z + (zoneNumber.charAt(1) - 49);
					}else{
						z = z + ((zoneNumber.charAt(1) - 48) * 10) + (zoneNumber.charAt(2) - 49);			    			
					}
					flagLong = 20;	
				}else{
					z = ((zoneNumber.charAt(0) - 65) << 4);  
					if(length == 2){
						z = z + (zoneNumber.charAt(1) - 49);
					}else{
						z = z + ((zoneNumber.charAt(1) - 48) * 10) + (zoneNumber.charAt(2) - 49);			    			
					}
					flagLong = 19;
				}
			}else{
				int length =  telecommand.length();
				if(length > 3){
					z = ((telecommand.charAt(0) - 65) << 4) ;  
					if(length == 6){
						z = z + (telecommand.charAt(1) - 49);
					}else{
						z = z + ((telecommand.charAt(1) - 48) * 10) + (telecommand.charAt(2) - 49);			    			
					}
					flagLong = 9;
				}else{
					z = ((telecommand.charAt(0) - 65) << 4) ;  
					if(length == 2){
						z = z + (telecommand.charAt(1) - 49);
					}else{
						z = z + ((telecommand.charAt(1) - 48) * 10) + (telecommand.charAt(2) - 49);			    			
					}
					flagLong = 4;
				}		
			}
			// Decodes the code in the same way as sendAlertCommand, so "B12" again gives z = 27
			// with frame type 4.
			AppConfig.store.sendControlCommand(4, 2, z, flagLong);		
		}else{
			String msgUrl = "&actionComfort=module&actionType=telecommand&idModule=" + telecommand;
			AppConfig.store.setDeviceAction("comfort", msgUrl,false);
		}
		 		
		try {
			
			// The three-second pause runs on the worker thread after the send, so loadSensors and
			// the dismissal of the waiting dialog happen at least three seconds later.
			Thread.sleep(3000);
		} catch (InterruptedException e) {	
			e.printStackTrace();
		}			
	}
}
