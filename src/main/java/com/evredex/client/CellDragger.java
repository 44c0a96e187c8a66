/*
 * Lets the user drag a cell to a new slot, either on the scrolling pages or inside an open folder.
 * startDrag lifts the cell out of its list and view and shows a copy of its image in a floating
 * window. The touch listener from installTouchListener sends each move to moveDrag, which moves
 * the image, finds the target slot and re-flows the other cells around a gap there. A touch at a
 * screen edge switches page, with a one-second cooldown. Release or cancel calls endDrag, which
 * puts the cell back at the gap, packs the cells, restores their alpha and drops empty pages, and
 * then the layout is saved. All steps share AppConfig state, whose pageGrid lists must stay
 * index-aligned with the scrollLayout child pages.
 */
package com.evredex.client;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evredex.model.AppConfig;
import com.evredex.view.CellView;

import java.util.ArrayList;

public class CellDragger
{
    /**
     * The floating window that shows the dragged image: startDrag creates and attaches it,
     * moveDrag repositions it, and endDrag removes it.
     */
    static private WindowManager windowManager;
    static private WindowManager.LayoutParams dragParams;
    static private ImageView dragView;
    
	static private int touchX, touchY; // last touch coordinates
	
	/**
	 * Slot where the gap is open on the current page or in the folder; it starts as the lifted
	 * cell's old index, follows the target slot during the drag, and is where endDrag reinserts
	 * the cell.
	 */
	static private int dragIndex;
	/**
	 * Written by the cooldown thread and read on the touch thread, so it is volatile to make the
	 * reset visible across threads.
	 */
	static private volatile boolean canSwitchPage = true;

	
    /**
     * Must run before any drag, since it is the only path that reaches moveDrag and endDrag.
     */
    static void installTouchListener()
    {
    	AppConfig.scrollLayout.setOnTouchListener(new View.OnTouchListener() {

	        @Override
	        public boolean onTouch(View view, MotionEvent motionEvent)
	        {
	        	// Coordinates are stored before any branch, because moveDrag and both index
	        	// computations read these fields rather than the event.
	        	touchX = (int) motionEvent.getX();
	        	touchY = (int) motionEvent.getY();
	        	
	        	if (!AppConfig.dragging)
	        	{
	        		// With no drag running, touches are consumed only while a folder is open.
	        		return AppConfig.folderOpen;
	        	}
	        	else
	        	{
		            switch (motionEvent.getAction())
		            {
		                case MotionEvent.ACTION_MOVE:
		                	moveDrag();
		                    break;
		                case MotionEvent.ACTION_UP:
		                case MotionEvent.ACTION_CANCEL:
		                	endDrag();
		                	PageManager.saveLayout(); // only after finished check for empties
		                    break;
		            }
	            }
	        	
	        	// After endDrag this is already false, so the release event is reported as not
	        	// consumed.
	        	return AppConfig.dragging;
	        }
    		
	    });
    }
    
    /**
     * The cell is lifted out of both its view parent and its list, but the other cells keep their
     * old layout params, so the gap stays visible at its old slot until the first shift.
     */
    public static void startDrag(CellView cellView)
    {
    	canSwitchPage = true;
    	// Appends an empty page so the cell can be dragged onto it; removeEmptyPages drops it
    	// again if it is still empty at the end.
    	addPage();
    	
    	// Runs while the selected cell is still in its list, so it is dimmed too; endDrag restores
    	// it to 255 after putting it back.
    	setCellsAlpha(125);
    	AppConfig.selectedView = cellView;
    	AppConfig.dragging = true;
    
        dragParams = new WindowManager.LayoutParams();
        dragParams.gravity = Gravity.TOP | Gravity.LEFT; // sets (0, 0) in the top-left corner of the screen
        dragParams.x = cellView.getLeft();
        dragParams.y = cellView.getTop() + 80;
        if (AppConfig.folderOpen) dragParams.y += AppConfig.openFolder.topOffset;
        dragParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // FLAG_NOT_TOUCHABLE lets touches pass through the floating image to scrollLayout, whose
        // listener drives the drag.
        dragParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        dragParams.format = PixelFormat.TRANSLUCENT; // allow transparent parts of the drag & drop view 
        dragParams.windowAnimations = 0;
        
        windowManager = (WindowManager) AppConfig.scrollLayout.getContext().getSystemService(Context.WINDOW_SERVICE);
        dragView = new ImageView(AppConfig.scrollLayout.getContext());
        dragView.setImageBitmap(AppConfig.selectedView.cachedImage);
        windowManager.addView(dragView, dragParams);

        if (AppConfig.folderOpen)
        {
        	// Removed from both gridContainer and the folder's children so the two stay the same
        	// length and order, which setCellsAlpha and endDrag rely on.
        	dragIndex = AppConfig.openFolder.gridContainer.indexOfChild(AppConfig.selectedView);
            AppConfig.openFolder.gridContainer.removeView(AppConfig.selectedView);
            AppConfig.openFolder.folder.item.children.remove(AppConfig.selectedView.item);
        }
        else
        {
	    	dragIndex = AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).indexOf(AppConfig.selectedView);
	    	((RelativeLayout) AppConfig.scrollLayout.getChildAt(AppConfig.scrollLayout.currentScreen)).removeView(AppConfig.selectedView);
	    	AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).remove(AppConfig.selectedView);
        }
    }
    
    /**
     * True only for an attached page that still has fewer than cellsPerPage cells.
     */
    private static boolean canDropOnPage(int pageIndex)
    {
		return  pageIndex >= 0 && pageIndex < AppConfig.scrollLayout.getChildCount() &&
				AppConfig.     pageGrid.get    (pageIndex).size() < AppConfig.cellsPerPage;
    }
    
    private static void moveDrag()
    {
        dragParams.x = touchX - 80;
        dragParams.y = touchY - 55;
        windowManager.updateViewLayout(dragView, dragParams);
        int targetCell;
        
        if (AppConfig.folderOpen)
        {
        	// Folders never switch page; the target is one of six slots or the value 6 for outside
        	// the grid.
        	targetCell = computeSubItemIndex();
        
        	if (dragIndex != targetCell)
	    	{
	    		shiftSubItems(targetCell);
	    		dragIndex = targetCell;
	    	}
        }
        else
        {
            // if entering right edge
            if (canSwitchPage && touchX > AppConfig.screenWidth - 30 && canDropOnPage(AppConfig.scrollLayout.currentScreen + 1))
            {
            	// close the gap on the page being left
                shiftCells(100);
	            // move right
	            AppConfig.scrollLayout.snapToScreen(AppConfig.scrollLayout.currentScreen + 1);
            	// Blocks further edge switches for one second, so a finger held at the edge moves
            	// one page at a time.
            	startPageSwitchCooldown();
            }

            // if entering left edge
            if (canSwitchPage && touchX < 30 && canDropOnPage(AppConfig.scrollLayout.currentScreen - 1))
            {
            	// close the gap on the page being left
                shiftCells(100);
            	// move left
            	AppConfig.scrollLayout.snapToScreen(AppConfig.scrollLayout.currentScreen - 1);
            	startPageSwitchCooldown();
            }
            
            // Computed after any page switch, so the gap then opens on the page that is now shown.
            targetCell = computeTargetIndex();
        	
        	if (dragIndex != targetCell)
	    	{
	    		shiftCells(targetCell);
	    		dragIndex = targetCell;
	    	}
        }
    }
    
    static private void setCellsAlpha(int alpha)
    {
    	int f, g, jf, jg;

    	if (AppConfig.folderOpen)
    	{
			// Uses the folder's child count as the index range of gridContainer, so both must hold
			// the same items.
			for (f = 0, jf = AppConfig.openFolder.folder.item.children.size(); f < jf; f ++)
			{
				((CellView) AppConfig.openFolder.gridContainer.getChildAt(f)).setAlpha(alpha);
			}
    	}
    	else
    	{
	    	for (f = 0, jf = AppConfig.pageGrid.size(); f < jf; f ++)
	    	{
				for (g = 0, jg = AppConfig.pageGrid.get(f).size(); g < jg; g ++)
				{
					AppConfig.pageGrid.get(f).get(g).setAlpha(alpha);
				}
	    	}
    	}
    }
    
    /**
     * The flag is cleared on the calling thread just after the sleeper starts; the sleeper sets it
     * back after 1000 ms. If the sleep is interrupted the flag stays false until the next
     * startDrag sets it true.
     */
    static private void startPageSwitchCooldown()
    {
        Thread thread = new Thread()
        {
             public void run()
            {
                 try
                 {
                    Thread.sleep(1000);
                    canSwitchPage = true;
                 }
                 catch (InterruptedException e)
                 {
                    e.printStackTrace();
                 }
            }
        };
        
        thread.start();
        canSwitchPage = false;
    }
    
    /**
     * Lays out the current page's cells with a one-slot gap at removeItemIndex: cells before it
     * keep their slot and the rest move one slot later. Any index at or past the cell count, such
     * as the 100 its callers pass, leaves no gap and packs the cells.
     */
    static private void shiftCells(int removeItemIndex)
    {
    	int lc, rc, tc, bc, cv;
    	CellView cellView;
    	RelativeLayout.LayoutParams cellLayParams;
    	
    	for (int f = 0, jg = AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).size(); f < jg; f ++)
    	{
    		// Set inside the loop, so an empty page leaves the flag unchanged.
    		AppConfig.layoutChanged = true;
    		
    		// With 4 columns and removeItemIndex 2: cell 2 goes to slot 3 (column 3, row 0) and
    		// cell 3 to slot 4 (column 0, row 1).
    		cv = f >= removeItemIndex ? f + 1 : f;
    		
	    	lc = cv % AppConfig.gridColumns;
	    	rc = cv / AppConfig.gridColumns;
	    	
	    	tc = AppConfig.columnSpacing + lc * (AppConfig.columnSpacing + AppConfig.cellWidth);
	    	bc = AppConfig.rowSpacing + rc * (AppConfig.rowSpacing + AppConfig.cellHeight);
	    	
	    	cellView =
	    			AppConfig.pageGrid.
		    				get(AppConfig.scrollLayout.currentScreen).
		    				get(f);
	    	
    		cellLayParams = (RelativeLayout.LayoutParams) cellView.getLayoutParams();
			cellLayParams.leftMargin = tc;
			cellLayParams.topMargin = bc;
			cellLayParams.alignWithParent = true;
			
    		// The existing params are edited in place and set again so the view is laid out anew.
    		cellView.setLayoutParams(cellLayParams);
    	}
    }
    
    private static void endDrag()
	{
    	AppConfig.dragging = false;
    	
    	// The window must be removed before the view reference is dropped, or the window manager
    	// would keep showing it.
    	windowManager.removeView(dragView);
    	dragView.setBackgroundDrawable(null);
    	dragView = null;
		
    	if (AppConfig.folderOpen)
    	{
	    	// Clamps the gap index to the child count, so any larger slot, including the outside
	    	// value 6, appends. For example, with 4 children dragIndex 6 becomes 4 and the cell
	    	// goes last.
	    	dragIndex =
	    			AppConfig.openFolder.folder.item.children.size() <= dragIndex ?
	    					
	    			AppConfig.openFolder.folder.item.children.size() :
	    				dragIndex ;
	    		
	    	if (dragIndex == AppConfig.openFolder.folder.item.children.size())
	    	{
	    		AppConfig.openFolder.gridContainer.addView(AppConfig.selectedView);
	    		AppConfig.openFolder.folder.item.children.add(AppConfig.selectedView.item);
	    	}
	    	else
	    	{
	    		AppConfig.openFolder.gridContainer.addView(AppConfig.selectedView, dragIndex);
	        	AppConfig.openFolder.folder.item.children.add(dragIndex, AppConfig.selectedView.item);
	    	}

			shiftSubItems(100);
    	}
    	else
    	{
			// Same clamp as for folders: a target slot past the end of the page appends the cell.
			dragIndex = AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).size() <= dragIndex ? AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).size() : dragIndex;
				
	    	if (dragIndex == AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).size())
	    	{
	    		((RelativeLayout) AppConfig.scrollLayout.getChildAt(AppConfig.scrollLayout.currentScreen)).
	    			addView(AppConfig.selectedView);
	    		AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).add(AppConfig.selectedView);
	    	}
	    	else
	    	{
	    		((RelativeLayout) AppConfig.scrollLayout.getChildAt(AppConfig.scrollLayout.currentScreen)).
    				addView(AppConfig.selectedView, dragIndex);
	        	AppConfig.pageGrid.get(AppConfig.scrollLayout.currentScreen).add(dragIndex, AppConfig.selectedView);
	    	}
			
			// The cell is back in the list, so 100 packs every cell and closes the gap.
			shiftCells(100);
    	}

		setCellsAlpha(255);
		// Runs after alpha is restored; it also drops the page added by startDrag if nothing was
		// dropped on it.
		removeEmptyPages();
	}
    
    /**
     * Folder version of shiftCells with the same slot shift, on the folder's three columns. Columns
     * use folderSpacing as margin and gap, and rows sit cellHeight apart with no top margin.
     */
    static private void shiftSubItems(int removeItemIndex)
    {
    	int lc, rc, tc, bc, cv;
    	CellView cellView;
    	RelativeLayout.LayoutParams cellLayParams;
    	
    	for (int f = 0, jg = AppConfig.openFolder.gridContainer.getChildCount(); f < jg; f ++)
    	{
    		AppConfig.layoutChanged = true;

    		// removeItemIndex 6 shifts no cell when there are six or fewer children, and 100 packs
    		// them all.
    		cv = f >= removeItemIndex ? f + 1 : f;
    		
	    	lc = cv % 3;
	    	rc = cv / 3;
	    	
	    	tc = AppConfig.folderSpacing + lc * (AppConfig.folderSpacing + AppConfig.cellWidth);
	    	bc = rc * (AppConfig.cellHeight);
	    	
	    	cellView =
			(CellView) AppConfig.openFolder.gridContainer.
					getChildAt(f);
	    	
    		cellLayParams = (RelativeLayout.LayoutParams) cellView.getLayoutParams();
			cellLayParams.leftMargin = tc;
			cellLayParams.topMargin = bc;
			cellLayParams.alignWithParent = true;
			
    		cellView.setLayoutParams(cellLayParams);
    	}
    	
    }
    
    /**
     * Inverts the page layout: column (touchX - columnSpacing) / (cellWidth + columnSpacing), row (touchY
     * - rowSpacing) / (rowSpacing + cellHeight). For example, columnSpacing 20, cellWidth 100,
     * rowSpacing 10, cellHeight 120, 4 columns and a touch at (150, 290) give column 1, row 2,
     * slot 9. Integer division truncates toward zero.
     */
    private static int computeTargetIndex()
	{
		// The result is not clamped to the page's cell count; shiftCells then leaves no gap, and
		// endDrag clamps it when inserting.
		return (touchX - AppConfig.columnSpacing) / (AppConfig.cellWidth + AppConfig.columnSpacing) +
				(touchY - AppConfig.rowSpacing) / (AppConfig.rowSpacing + AppConfig.cellHeight) * AppConfig.gridColumns;
	}
    
    /**
     * Three columns and two rows, with 6 for a touch above or below the folder grid. For example,
     * folderSpacing 10, cellWidth 100, topOffset 200, cellHeight 120 and a touch at (150, 350): x
     * passes 120 but not 230, so column 1; y is between 320 and 440, so 1 + 3 = slot 4.
     */
    private static int computeSubItemIndex()
	{
    	int index = 0;
    	
		if (touchX > 2 * (AppConfig.folderSpacing + AppConfig.cellWidth) + AppConfig.folderSpacing)
			index = 2;
		else if (touchX > AppConfig.folderSpacing + AppConfig.cellWidth + AppConfig.folderSpacing)
			index = 1;
		
		if (touchY < AppConfig.openFolder.topOffset || touchY > AppConfig.openFolder.topOffset + 2 * AppConfig.cellHeight)
			index = 6; // remove index
		else if (touchY > AppConfig.openFolder.topOffset + AppConfig.cellHeight)
			index += 3;
		
		return index;
	}
    
    static private void addPage()
    {	// create the page you are dragging onto NOW
		// The list and the page view are added together, so pageGrid index and scrollLayout child
		// index keep pointing at the same page.
		AppConfig.pageGrid.add(new ArrayList<CellView>());
		RelativeLayout rl = new RelativeLayout(AppConfig.scrollLayout.getContext());
		FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(AppConfig.screenWidth, ViewGroup.LayoutParams.MATCH_PARENT);
		rl.setLayoutParams(flp);
		AppConfig.scrollLayout.addView(rl);
    }
    
    static private void removeEmptyPages()
    {
		// Each empty list and its page view go together; f-- rechecks the index, since the next
		// page moved into it.
		for (int f = 0; f < AppConfig.pageGrid.size(); f++) // remove pages that are empty
			if (AppConfig.pageGrid.get(f).size() == 0)
			{
				AppConfig.pageGrid.remove(f);
				AppConfig.scrollLayout.removeViewAt(f);
				// A page removed before the one shown moves it one index down: the view follows it.
				if (f < AppConfig.scrollLayout.currentScreen) AppConfig.scrollLayout.setToScreen(AppConfig.scrollLayout.currentScreen - 1);
				f--; // reset offset
			}
		
		// Forces a redraw after pages were removed.
		AppConfig.scrollLayout.invalidate();
    }

}
