/*
 * Shows a grid of icon style previews and saves the one the user picks. The static
 * prepareIconPreviews must run before the activity is created. It picks cell sizes from the
 * smaller screen side and downloads any missing preview PNGs into the temp folder. It also fetches
 * a .nomedia file from the first of three URLs that answers a HEAD request with 200. onCreate
 * builds a GridView whose IconAdapter fills IconPreviewView cells from those files, and confirming
 * a tap stores that style's index in shared preferences and ends the process.
 */
package com.evredex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class IconStyleActivity extends Activity {
	
    /**
     * Vertical gap between grid rows, in pixels.
     */
    private static int spacing=10;
    /**
     * Set only by prepareIconPreviews and read by onCreate, IconAdapter and
     * IconPreviewView.onLayout; until it runs all three are zero, which gives zero-sized columns
     * and previews.
     */
    private static int columnWidth,iconSize,padding;
    
	 public static void prepareIconPreviews() {                // set icon size based on the smaller screen dimension
         final int screenMinSize = Math.min(AppConfig.screenHeight, AppConfig.screenWidth);

         String device="";
         // Example: a 720x1280 screen has a smaller side of 720, which is not below 640 but is
         // below 1500, so it gets ipad1, 260-pixel columns and a 250-pixel icon inset 5 pixels,
         // leaving 5 pixels on the far side too.
         if (screenMinSize<640) {  device="iphone1"; columnWidth=160;  iconSize=150; padding=5; } else 
         if (screenMinSize<1500) { device="ipad1";   columnWidth=260;  iconSize=250; padding=5; } else
                                 { device="ipad2";   columnWidth=520;  iconSize=500; padding=10;}

         // Style indices run from 1 to iconStyleCount inclusive and must match the styleIndex values
         // the adapter hands out and the file names loadPreview opens.
         for (int index=1;index<=AppConfig.iconStyleCount;index++) {
        		 String iconPreviewName = AppConfig.tempDirectory+"/StyleIconPreview"+index+".png";
        		 // Files already present are kept, so each preview is downloaded once and reused
        		 // on later calls.
        		 if (!(new File(iconPreviewName)).exists()) {
                     WeatherCell.downloadFileChecked("http://"+AppConfig.serverHost+"/evredex/zodiaWeb/iconStylePreview/"+device+"/"+index+".png", iconPreviewName);
                 }
         }

         // a .nomedia file keeps the gallery from indexing the temp folder on the sdcard
         String nomedia=Environment.getExternalStorageDirectory()+"/data/data/evredex/temp/"+".nomedia";
         // The three URLs are tried in order and only the first that answers is downloaded; if
         // none answers, no .nomedia file is written and nothing reports it.
         if (!(new File(nomedia)).exists()) {
        	 String url="http://mirror1.example/evredex/zodiaWeb/icon1/navigation/.nomedia";

        	 if (isUrlReachable(url)) {
                 WeatherCell.downloadFileChecked(url,nomedia); 
           	 } else {
        		url="http://mirror2.example/evredex/zodiaWeb/icon6/navigation/.nomedia";

                if (isUrlReachable(url)) {
                    WeatherCell.downloadFileChecked(url,nomedia);                        	
                 } else {
               		url="http://mirror1.example/evredex/zodiaWeb/icon6/navigation/.nomedia";

               		if (isUrlReachable(url)) {
               			WeatherCell.downloadFileChecked(url,nomedia);                        	
                    }
                 }
        	 }
         }

     }
	 
	 
    /**
     * A HEAD request fetches only the status line and headers; only status 200 gives true, and any
     * other code or any exception gives false.
     */
    public static boolean isUrlReachable(String url) {
        HttpURLConnection urlConnection =null;

        boolean isReachable=false;
        try {
            // setFollowRedirects is static, so it applies to connections opened after this call,
            // and a 3xx reply is returned as is and counts as unreachable.
            HttpURLConnection.setFollowRedirects(false);
            URL toCheck= new URL(url);

            urlConnection = (HttpURLConnection) toCheck.openConnection();
            urlConnection.setRequestMethod("HEAD");



            int httpCode = urlConnection.getResponseCode();
            isReachable=httpCode==200;
        }
        catch (Exception  e) {e.printStackTrace();} 
        finally { if (urlConnection != null) urlConnection.disconnect(); }

        return(isReachable);
    }

    
	 /**
	  * A single grid cell: a ViewGroup holding one clickable ImageView at a fixed square inset; as
	  * an inner class it can call the activity's finish.
	  */
	 public class IconPreviewView extends ViewGroup implements View.OnClickListener {
		    /**
		     * 1-based style number set by the adapter before loadPreview; it picks both the
		     * preview file and the highlight.
		     */
		    public int styleIndex;
			public ImageView preview;
			
	        public IconPreviewView(Context context) {
	            super(context);
	            
	            this.preview=new ImageView(context);
	            this.preview.setClickable(true);
                this.preview.setOnClickListener(this);	 
	    		addView(preview);
	        }

	        
			public void loadPreview() {
                // Recycled cells may still carry the highlight from an earlier position, so every
                // cell other than the saved style is reset to white.
                if (AppConfig.iconStyleIndex==styleIndex) setBackgroundResource(R.drawable.bg_selection) ;
                else setBackgroundColor(Color.WHITE);

				File previewFile=new File(AppConfig.tempDirectory+"/StyleIconPreview"+styleIndex+".png");
				try (FileInputStream in=new FileInputStream(previewFile)) {
					Bitmap bitmap=BitmapFactory.decodeStream(in, null, null);					
					preview.setImageBitmap(bitmap);
	            } catch (IOException e) {
	                e.printStackTrace();
	                preview.setImageBitmap(null);
	            }
			}	    	
		
			/**
			 * Nothing is stored unless the user confirms.
			 */
			public void onClick(View v) {								
				AlertDialog alert=new AlertDialog.Builder(v.getContext()).setMessage(R.string.main_menu_icon_style_msg)
						.setPositiveButton(R.string.all_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										SharedPreferences.Editor editor = getContext().getSharedPreferences(AppConfig.prefsName, 0).edit();
										editor.putInt("style_icon_index", styleIndex);
										// commit writes synchronously, so the index is on disk
										// before the process exits below.
										editor.commit();
										finish();
										System.exit(0);
									}
						}).setNegativeButton(R.string.all_no, null).create();
	            alert.show();	 
			}			
			
			@Override
	        protected void onLayout(boolean changed, int l, int t, int r, int b) {
				// Ignores the given bounds and places the icon from padding to padding+iconSize on
				// both axes.
				preview.layout(padding,padding,padding+iconSize,padding+iconSize);
	        }
		};
		
		

	    
	    public class IconAdapter extends BaseAdapter {
	        private Context context;

	        public IconAdapter(Context c) {
	            this.context=c;
	        }

	        /**
	         * Positions 0 to count-1 map to style indices 1 to count.
	         */
	        public int getCount() {
	            return AppConfig.iconStyleCount;
	        }

	        public Object getItem(int position) {
	            return null;
	        }

	        public long getItemId(int position) {
	            return 0;
	        }
	        	        
	        /**
	         * New cells get a square columnWidth layout; a recycled view is cast back to
	         * IconPreviewView and keeps its layout.
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	            IconPreviewView icon=null;

	            if (convertView == null) {
	                icon = new IconPreviewView(context);
	                icon.setLayoutParams(new AbsListView.LayoutParams(columnWidth,columnWidth));
	            } else {
	                icon = (IconPreviewView)convertView;
	            }

	            icon.styleIndex=position+1;
	            icon.loadPreview();
	            
	            return icon;
	        }
	    }
	    
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        final DisplayMetrics metrics=new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        final int widthPixels=metrics.widthPixels;
	        final int heightPixels=metrics.heightPixels;

	        // Portrait is locked only when modeInvalid is 0.
	        if (AppConfig.modeInvalid==0) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	        this.setTitle(this.getString(R.string.main_menu_icon_style));
	        
	        final GridView gv=new GridView(this);
	        gv.setBackgroundColor(Color.WHITE);
	        gv.setGravity(Gravity.CENTER);
	        // AUTO_FIT fits as many columnWidth columns as the width allows, for example two
	        // 260-pixel columns across 720 pixels.
	        gv.setNumColumns(GridView.AUTO_FIT);
	        gv.setColumnWidth(columnWidth);
	        gv.setVerticalSpacing(spacing);
	        gv.setAdapter(new IconAdapter(this));
	        gv.setPadding(0,10, 0, 0);
	        	        
	        setContentView(gv,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    }

}
