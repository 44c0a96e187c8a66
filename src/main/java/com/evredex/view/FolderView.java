/*
 * Shows a folder's contents as an overlay on the current screen. A translucent black layer covers
 * the page, and openFolder adds a panel with the folder's children laid out three per row. The
 * panel is aligned with the folder cell's row but kept on screen. A tap on the view calls
 * closeFolder, which clears cell images and backgrounds, removes every view, detaches this view
 * from the current screen and resets the open-folder state in AppConfig.
 */
package com.evredex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RelativeLayout;

import com.evredex.R;
import com.evredex.client.PageManager;
import com.evredex.model.AppConfig;

public class FolderView extends RelativeLayout 
{
	public RelativeLayout gridContainer;
	public CellView folder;
	public int topOffset;
	public FolderView(Context context) 
	{
		super(context);
		RelativeLayout overlay = new RelativeLayout(context);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		overlay.setBackgroundColor(Color.BLACK);
		// An alpha of 155 out of 255 dims the page without hiding it.
		overlay.getBackground().setAlpha(155);
		this.addView(overlay, params);
		// The panel is created here but only added in openFolder. closeFolder sets it to null, so
		// each instance is opened at most once.
		gridContainer = new RelativeLayout(context);
		gridContainer.setBackgroundResource(R.drawable.back_folder_xml);
		
	}
	
	/**
	 * Assumes the panel's children are CellViews in the same order as the folder's children, which
	 * holds only while the folder is open.
	 */
	public void refreshItems()
	{
		int count = folder.item.children.size();
		for (int i = 0; i < count; i++)
		{
			CellView cell = (CellView) gridContainer.getChildAt(i);
			cell.refreshImage(true);
		}
	}
	
	public void openFolder(CellView view)
	{
		AppConfig.folderOpen = true;
		AppConfig.openFolder = this;
		folder = view;
		int count = folder.item.children.size();
		// One to three children use one row, and more than three use two rows.
		int height = count > 3 ? AppConfig.cellHeight * 2 : AppConfig.cellHeight; 
		int index = AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen ).indexOf(folder);
		
		LayoutParams params = new LayoutParams(AppConfig.screenWidth, height);
		// Aligns with the folder's row, then is clamped so the panel stays on screen. Example:
		// index 5 with 4 columns and cellHeight 100 gives 100.
		topOffset = (index / AppConfig.gridColumns) * AppConfig.cellHeight;
		topOffset = Math.min(topOffset, AppConfig.screenHeight - height);
		params.topMargin = topOffset;
		 
		this.addView(gridContainer, params);
		
		for (int i = 0; i < count; i++)
		{		
			// Example: child 4 with cellWidth 100 and folderSpacing 10 sits in column 1 at x = 110
			// + 10 = 120, on row 1 at y = cellHeight.
			int x = (i % 3) * (AppConfig.cellWidth + AppConfig.folderSpacing) + AppConfig.folderSpacing;
			int y = (i / 3) * AppConfig.cellHeight;
			params = new LayoutParams(AppConfig.cellWidth, AppConfig.cellHeight);
			params.leftMargin = x;
			params.topMargin = y;
			params.alignWithParent = true;
			CellView cellView = PageManager.createCellView(folder.item.children.get(i), this.getContext());
			gridContainer.addView(cellView, params);
		}
		
	    // The listener is on this whole view, so a tap on the dimmed area closes the folder.
	    setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				closeFolder();
			}
		});
	}
	
	@SuppressLint("NewApi") 
	public void closeFolder()
	{
		int count = folder.item.children.size();
		// setBackground exists only from Jelly Bean on, so older versions use
		// setBackgroundDrawable.
		int sdkVersion = Build.VERSION.SDK_INT;
		CellView cell;
		for (int i = 0; i < count; i++)
		{		
			cell = (CellView) gridContainer.getChildAt(i);
			cell.cachedImage = null;
			cell.setImageBitmap(null);
			
			if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
			{
				cell.setBackgroundDrawable(null);
			}
			else
			{
				cell.setBackground(null);
			}			
		}
		gridContainer.removeAllViews();
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
		{
			gridContainer.setBackgroundDrawable(null);
		}
		else
		{
			gridContainer.setBackground(null);
		}
		gridContainer = null;
		this.removeAllViews();
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
		{
			this.setBackgroundDrawable(null);
		}
		else
		{
			this.setBackground(null);
		}
		// Assumes this view was added to the current screen's RelativeLayout in the scroll layout.
		RelativeLayout root = (RelativeLayout) AppConfig.scrollLayout.getChildAt(AppConfig.scrollLayout.currentScreen);
		root.removeView(this);
		
		AppConfig.folderOpen = false;
		AppConfig.openFolder = null;
	}
}
