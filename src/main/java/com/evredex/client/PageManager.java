/*
 * Builds, persists and decorates the launcher pages. loadLayout fills AppConfig.pageGrid with
 * CellViews, either restoring the order saved in shared preferences under a key made of device id
 * and layout variant, or sorting all cells by name. Cells missing from the saved order are
 * appended by name into the first page with room. addPagesToContainer turns each list into a page
 * view in scrollLayout, and saveLayout writes the order back as a marker-delimited string. The
 * nested classes store a name and a background image per page index and one global background in
 * the same preferences. loadLayout must run first, because it sets the context that saveLayout,
 * PageName and removePageBackground read.
 */
package com.evredex.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evredex.R;
import com.evredex.model.AppConfig;
import com.evredex.model.WeatherCell;
import com.evredex.view.CellView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class PageManager {

    /**
     * Both are shown by refreshPageName; the placeholder only when the current page has no name.
     */
    public static ImageView placeholderImage;
    public static TextView pageNameView;
	static Context appContext;
	
    /**
     * Cell size is cellWidth by cellHeight, the same size that addPagesToContainer and
     * shiftCells lay out.
     */
    static public CellView createCellView(WeatherCell cell, Context activity)
    {
    	CellView cellView = new CellView(activity);
    	cellView.item = cell;
    	
        cellView.setLayoutParams(new RelativeLayout.LayoutParams(AppConfig.cellWidth, AppConfig.cellHeight));
        cellView.refreshImage(true);
    	return cellView;
    }

	/**
	 * Refreshes every page cell's image, and the open folder's items first.
	 */
	static public void updateCellViews()
	{
		if (AppConfig.folderOpen) AppConfig.openFolder.refreshItems();

		for (int f = 0, jf = AppConfig.pageGrid.size(); f < jf; f ++)
		{
			for (int g = 0, jg = AppConfig.pageGrid.get(f).size(); g < jg; g ++)
			{
				AppConfig.pageGrid.get(f).get(g).refreshImage(true);
			}
		}
	}
	
	
    /**
     * Rebuilds pageGrid from scratch, so any earlier page lists are dropped.
     */
    static public void loadLayout(Context activity)
    {
    	appContext = activity; // saveLayout will use this
    	
    	AppConfig.pageGrid = new ArrayList<ArrayList<CellView>>();
    	
    	// load previous saved cells in order preference. if any
		SharedPreferences prefs = activity.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE);
		// The key joins device id and layout variant, so each variant keeps its own order;
		// saveLayout writes the same key.
		String cells = prefs.getString("save_para_cell_" + AppConfig.store.deviceId + "_" + AppConfig.layoutVariant, null);
		
		if (cells == null)
		{	// nothing saved: build the pages from the defaults
        	PageManager.createCellsFromDefaults(activity);
		}
		else
		{	// restore the saved order
			PageManager.parseSavedCells(activity, cells);
		}
		
		// Installed after the grid is built, so the drag listener sees filled pages.
		CellDragger.installTouchListener();
    }
    
	/**
	 * Restores pages from the string saveLayout wrote, where each page ends with "<page>" and each
	 * cell with "<cell>", and a cell's name and sub-item list are split by "<cell1>". Only names
	 * still found in the store are placed; the rest of the store follows, sorted by name.
	 */
	static public void parseSavedCells(Context activity, String cells)
    {
		final int pageCells = AppConfig.cellsPerPage; // fast local stack var
    	// A copy, so entries can be removed as they are placed without touching the store's map;
    	// it holds the same WeatherCell objects, so parseSubItems reorders the store's cells.
    	HashMap<String, WeatherCell> paraMap = new HashMap<String, WeatherCell>(AppConfig.store.cells);
    	int len, ipf, ipag;
    	
    	
		// At least one page more than the cells fill, and no fewer than the saved pages. For
		// example, 10 cells, 4 per page and 2 saved pages give 3 pages.
		ipf = (paraMap.size() / pageCells) + 1; // initial number of pages, may increase or decrease
		
    	// create initial pages
		String[] pages = cells.split("<page>");
		ipf = Math.max(ipf, pages.length);

    	for (int f = 0; f < ipf; f ++)
    		AppConfig.pageGrid.add(new ArrayList<CellView>());
    	
    	
		// de-serialize parents first
    	for (int f = 0, jf = pages.length; f < jf; f ++)
    	{
        	// String.split drops trailing empty parts, so a cell saved with no sub-items,
        	// "A<cell1>", yields only its name and cell.length is 1.
        	String[] page = pages[f].split("<cell>");
        	
        	// Cells past the page size are skipped but stay in paraMap, so they are placed later
        	// with the remainder.
        	for (int g = 0, jg = page.length; g < jg; g ++) if (g < pageCells) // do not populate more than page-size
        	{
        		String[] cell = page[g].split("<cell1>"); // name of cell / sub-items
        		
        		WeatherCell item = paraMap.get(cell[0]);
        		
        		if (item != null)
        		{
        			// Only type 2 cells carry children. A saved sub-item list on any other cell is
        			// ignored. They are reordered before the cell view draws them.
        			if (item.type == 2 && cell.length > 1) // put new sub-items into parent
        				parseSubItems(item, cell[1]);
        			
        			CellView cellView = createCellView(item, activity);
        			AppConfig.pageGrid.get(f).add(cellView);
        			
        			// Removing the name makes a repeated name in the saved string look up null and
        			// be skipped, so each cell appears once.
        			paraMap.remove(cell[0]);
        		}
        	}
        	// page grid is partly populated at this point
		}
		
    	
    	// append remainder alphabetically
		Object[] paraKeys = paraMap.keySet().toArray();
		Arrays.sort(paraKeys);
		ipag = 0;
		
		for (Object paraName: paraKeys)
		{
			len = AppConfig.pageGrid.get(ipag).size();
			
			// Never runs past the last page: at most the store's cell count is placed, and the
			// pages hold (count / pageCells + 1) * pageCells cells, always more than that count.
			while(len >= pageCells) // find next page with room for a cell
			{
				ipag ++;
				len = AppConfig.pageGrid.get(ipag).size();
			}
			
			CellView cellView = createCellView(paraMap.get(paraName), activity);
    		AppConfig.pageGrid.get(ipag).add(cellView);
		}		
    }
    
    /**
     * Reorders the cell's children in place: names listed in subItems first in that order, then
     * the rest sorted by name. Unknown names and repeats in the list are skipped.
     */
    static public void parseSubItems(WeatherCell cell, String subItems)
    {
    	HashMap<String, WeatherCell> subParaMap = new HashMap<String, WeatherCell>();
    	
		for (int f = 0, jf = cell.children.size(); f < jf; f ++)
		{
			WeatherCell child = cell.children.get(f);
			// Keyed by name, so two children with the same name keep only the later one.
			subParaMap.put(child.name, child);
		}
		cell.children.clear();
		
    	// sort into parsed order
    	String[] order = subItems.split("<sub_item>");
    	
    	for (int f = 0, jf = order.length; f < jf; f ++)
    	{
    		WeatherCell child = subParaMap.get(order[f]);
    		
    		if (child != null)
    		{
    			cell.children.add(child);
    			subParaMap.remove(order[f]);
    		}
    	}    	// subParaMap is partly populated at this point
    
    	// append remainder alphabetically
		Object[] paraKeys = subParaMap.keySet().toArray();
		// Strings sort by their natural order, so upper-case names come before lower-case ones.
		Arrays.sort(paraKeys);
		
		for (Object paraName: paraKeys)
		{
			WeatherCell child = subParaMap.get(paraName);
    		cell.children.add(child);
		}
    }
    
	/**
	 * Creates one RelativeLayout per page and places each cell by its slot. Slot g sits at column
	 * g % gridColumns and row g / gridColumns. For example, with 4 columns slot 5 is column 1, row
	 * 1, at left columnSpacing + (columnSpacing + cellWidth) and top rowSpacing + (rowSpacing +
	 * cellHeight). CellDragger.shiftCells uses the same formula and computeTargetIndex inverts
	 * it, so they must change together.
	 */
	static public void addPagesToContainer()
    {
    	RelativeLayout rl;
    	CellView cellView;
    	FrameLayout.LayoutParams flp;
    	RelativeLayout.LayoutParams cellLayParams;
    	int pageCount, lc, rc, jg, g, tc, bc;
    	
    	pageCount = AppConfig.pageGrid.size();
    	AppConfig.layoutChanged = true;
    	
    	
    	// Pages are added in pageGrid order, so child f of scrollLayout is the view of
    	// pageGrid.get(f).
    	for (int f = 0; f < pageCount; f++) // create pages as needed
    	{
		    // create the view/page
    		rl = new RelativeLayout(AppConfig.scrollLayout.getContext());
    		
    		flp = new FrameLayout.LayoutParams(AppConfig.screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    		rl.setLayoutParams(flp);
    		// add the page to the container
    		AppConfig.scrollLayout.addView(rl);
    		
	    	for (g = 0, jg = AppConfig.pageGrid.get(f).size(); g < jg; g ++)
	    	{
		    	cellView = AppConfig.pageGrid.get(f).get(g); // shorthand fetch
		    	
		    	lc = g % AppConfig.gridColumns;
		    	rc = g / AppConfig.gridColumns;
		    	
		    	tc = AppConfig.columnSpacing + lc * (AppConfig.columnSpacing + AppConfig.cellWidth);
		    	bc = AppConfig.rowSpacing + rc * (AppConfig.rowSpacing + AppConfig.cellHeight);
		    	
		    	cellLayParams = new RelativeLayout.LayoutParams(AppConfig.cellWidth, AppConfig.cellHeight);
				cellLayParams.leftMargin = tc;
				cellLayParams.topMargin = bc;
				cellLayParams.alignWithParent = true;
				rl.addView(cellView, cellLayParams);
	    	}
    	}
    }
    
    /**
     * Writes each page's cells, with sub-items only for type 2 cells. For example, a page with
     * cell A and folder F holding x and y gives
     * "A<cell1><cell>F<cell1>x<sub_item>y<sub_item><cell><page>".
     */
    static public void saveLayout()
    {
    	CellView cellView;
    	WeatherCell child;
    	int jf, jg, jh, f, g, h;
    	
    	String paraNamesList = "";
    	
    	for (f = 0, jf = AppConfig.pageGrid.size(); f < jf; f ++)
    	{
    		for (g = 0, jg = AppConfig.pageGrid.get(f).size(); g < jg; g ++)
    		{
    			cellView = AppConfig.pageGrid.get(f).get(g);
    			paraNamesList += cellView.item.name + "<cell1>";
    			
    			if (cellView.item.type == 2)
    			{
    				for (h = 0, jh = cellView.item.children.size(); h < jh; h ++)
    				{
    					child = cellView.item.children.get(h);
    					paraNamesList += child.name + "<sub_item>";
    				}
    			}
    			
    			paraNamesList += "<cell>";
    		}
    		
    		paraNamesList += "<page>";
    	}
    	
    	SharedPreferences.Editor prefsEdit = appContext.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).edit();

    	prefsEdit.putString("save_para_cell_" + AppConfig.store.deviceId + "_" + AppConfig.layoutVariant, paraNamesList);
        // commit writes synchronously, so the order is stored before this returns.
        prefsEdit.commit();
    }
    
    /**
     * Places all store cells, sorted by name, filling each page to cellsPerPage before the next
     * one.
     */
    static public void createCellsFromDefaults(Context activity)
    {
		final int pageCells = AppConfig.cellsPerPage;
		int f, ipf, ipag, len;
    	
    	Object[] paraKeys = AppConfig.store.cells.keySet().toArray();
		Arrays.sort(paraKeys);
		
    	CellView cellView;
    	// For example, 10 cells at 4 per page give 3 pages holding 4, 4 and 2; 8 cells also give 3
    	// pages, and the last one stays empty.
    	ipf = (paraKeys.length / pageCells) + 1;
    	ipag = 0;
    	
    	for (f = 0; f < ipf; f ++)
    		AppConfig.pageGrid.add(new ArrayList<CellView>()); // initial paged sections. may increase or decrease

		for (Object paraName: paraKeys)
		{
			len = AppConfig.pageGrid.get(ipag).size();
			
			while(len >= pageCells) // find next page with room for a cell
			{
				ipag ++;
				len = AppConfig.pageGrid.get(ipag).size();
			}
			
			cellView = createCellView(AppConfig.store.cells.get(paraName), activity);
    		AppConfig.pageGrid.get(ipag).add(cellView);
		}
    }

    
    static public class CurrentPage
    {
    	public static int currentIndex = -1;
    	
    	static public void setCurrentPage(int index, Context activity)
    	{
    		// The name is refreshed only on a change. refreshPageName reads
    		// scrollLayout.currentScreen, not currentIndex.
    		if (currentIndex != index)
    		{
    			currentIndex = index;
    			PageName.refreshPageName();
    		}
    	}
    }
    
    
    static public class PageName
    {
        /**
         * Names are stored by page index under "PAGE_NAME_" plus the index, so they stay with the
         * index rather than with the page's cells.
         */
        static public void setPageName(String name, int forPage)
        {
        	SharedPreferences.Editor prefsEdit = appContext.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).edit();
        	prefsEdit.putString("PAGE_NAME_" + forPage, name);
        	prefsEdit.commit();
        }
        
        static public String getPageName(int forPage)
        {
        	return appContext.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).getString("PAGE_NAME_" + forPage, "");
        }

        static public void refreshPageName()
        {
        	// Reads the name of the page scrollLayout shows, regardless of the index passed to
        	// setCurrentPage.
        	String pageName = getPageName(AppConfig.scrollLayout.currentScreen);
        	
			if (pageName == null || "".equals(pageName))
			{
				placeholderImage.setVisibility(View.VISIBLE);
				pageNameView.setVisibility(View.INVISIBLE);
			}
			else
			{
				placeholderImage.setVisibility(View.INVISIBLE);
				pageNameView.setVisibility(View.VISIBLE);
				pageNameView.setText(pageName);
			}
        }
    }
    
    
    static public class Background
    {
		/**
		 * A given path is stored and used; a null path reloads the stored one. With no path, or a
		 * file that fails to decode, the built-in drawable resource is used.
		 */
		@SuppressLint("NewApi")
		static public void setGlobalBackground(String bgImagePath,Context activity)
		{
			if (bgImagePath != null)
			{
				final SharedPreferences.Editor prefsEdit = activity.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).edit();
				prefsEdit.putString("BACKGROUND_PATH", bgImagePath);
				prefsEdit.commit();
			}
			else
				bgImagePath = activity.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).getString("BACKGROUND_PATH", null);
			
			boolean bgApplied = false;
			
			if (bgImagePath != null)
			{
				Bitmap bitmap = decodeSampledBitmap(bgImagePath);
				bgApplied = bitmap != null;
				
				if (bgApplied)
				{
					// setBackground only exists from API 16, so older devices use
					// setBackgroundDrawable.
					if(Build.VERSION.SDK_INT < 16) {
						AppConfig.scrollLayout.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), bitmap));
					}
					else {
					  AppConfig.scrollLayout.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
					}
				}
			}
			if (bgImagePath == null || !bgApplied)
			{
				AppConfig.scrollLayout.setBackgroundResource(R.drawable.photo15_1024_xml);
			}
			
		}

	    @SuppressLint("NewApi")
		static public void applyPageBackground(String bgImagePath, int index, Context activity, boolean useTransitions)
		{
			if (index >= 0 && index < AppConfig.scrollLayout.getChildCount())
			{
				if (bgImagePath != null)
				{
					final SharedPreferences.Editor prefsEdit = activity.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).edit();
					prefsEdit.putString("BACKGROUND_PATH_"+index, bgImagePath);
					prefsEdit.commit();
				}
				else
					bgImagePath = activity.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).getString("BACKGROUND_PATH_"+index, null);
				
				if (bgImagePath != null)
				{
					Drawable bgDrawable = AppConfig.scrollLayout.getChildAt(index).getBackground();
					
					if (bgDrawable == null || useTransitions)
					{
						try // as image size and other criteria may have this fail
						{
							Bitmap bitmap = decodeSampledBitmap(bgImagePath);
							// A failed decode returns null, and these calls throw into the empty
							// catch, so bgDrawable keeps its earlier value: the current
							// background, or null if none was set.
							bitmap.getHeight(); // throws if decoding failed
							bitmap.getWidth();
							bgDrawable = new BitmapDrawable(bitmap);
						}
						catch(Exception neverMind) {}
						
						if(Build.VERSION.SDK_INT < 16) {
							AppConfig.scrollLayout.getChildAt(index).setBackgroundDrawable(bgDrawable);
						}
						else {
						  AppConfig.scrollLayout.getChildAt(index).setBackground(bgDrawable);
						}
					}
				}
				else
					clearPageBackground(index);
			}
		}

	    /**
	     * Expects the page background to be null or a BitmapDrawable, since the cast would fail
	     * for any other drawable.
	     */
	    @SuppressLint("NewApi")
		static public void clearPageBackground(int index)
		{
			final BitmapDrawable oldBG = (BitmapDrawable) AppConfig.scrollLayout.getChildAt(index).getBackground();
		
			if(Build.VERSION.SDK_INT < 16) {
				AppConfig.scrollLayout.getChildAt(index).setBackgroundDrawable(null);
			}
			else {
			  AppConfig.scrollLayout.getChildAt(index).setBackground(null);
			}
			
			// The bitmap is recycled only after the view stops drawing it.
			if (oldBG != null)
				oldBG.getBitmap().recycle();
		}

	    /**
	     * Passing null makes each page reload its stored path, so pages with none stored are
	     * cleared.
	     */
	    static public void resetBackgrounds(Context activity)
	    {
			for (int f = 0, jf = AppConfig.scrollLayout.getChildCount(); f < jf; f ++)
			{	// reload each page's saved background
				applyPageBackground(null, f, activity, false);
			}
			
			PageName.refreshPageName();
	    }
		
	    /**
	     * Removes the stored path and the page's current background; the edit is committed after
	     * the view is cleared.
	     */
	    static public void removePageBackground(int index)
	    {
	    	final SharedPreferences.Editor prefsEdit = appContext.getSharedPreferences(AppConfig.prefsName, Context.MODE_PRIVATE).edit();
	    	prefsEdit.remove("BACKGROUND_PATH_"+index);
	    	PageManager.Background.clearPageBackground(index);
	    	prefsEdit.commit();
	    }
	    
	    /**
	     * Picks the decode scale from the file's byte length: below 100000 bytes full size, then
	     * inSampleSize 2, 4, 8 and 16, each dividing width and height. For example, a 5000000-byte
	     * file decodes at a quarter of the width and height. Files of 256000000 bytes or more
	     * return null, and a missing file has length 0 and decodes to null.
	     */
	    static public Bitmap decodeSampledBitmap(String bgImagePath)
	    {
	    	long bitmapLen = new File(bgImagePath).length();
	    	BitmapFactory.Options sampleOptions;
	    	Bitmap bitmap = null;
	    	
			if (bitmapLen < 100000)
			{
				bitmap = BitmapFactory.decodeFile(bgImagePath); // original
			}
			else if (bitmapLen < 4000000)
			{
				sampleOptions = new BitmapFactory.Options();
				sampleOptions.inSampleSize = 2;
				bitmap = BitmapFactory.decodeFile(bgImagePath, sampleOptions); // 1/2 the size
			}
			else if (bitmapLen < 16000000)
			{
				sampleOptions = new BitmapFactory.Options();
				sampleOptions.inSampleSize = 4;
				bitmap = BitmapFactory.decodeFile(bgImagePath, sampleOptions); // 1/4 the size
			}
			else if (bitmapLen < 64000000)
			{
				sampleOptions = new BitmapFactory.Options();
				sampleOptions.inSampleSize = 8;
				bitmap = BitmapFactory.decodeFile(bgImagePath, sampleOptions); // 1/8 the size
			}
			else if (bitmapLen < 256000000)
			{
				sampleOptions = new BitmapFactory.Options();
				sampleOptions.inSampleSize = 16; // 1/16 the size
				bitmap = BitmapFactory.decodeFile(bgImagePath, sampleOptions);
			}
	    	
	    	return bitmap;
	    }
    }
    
}
