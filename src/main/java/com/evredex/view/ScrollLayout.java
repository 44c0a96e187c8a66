/*
 * Implements a horizontal pager whose children are full-screen pages placed side by side.
 * onInterceptTouchEvent takes over a gesture once it moves sideways past the touch slop, or while
 * a snap is running. onTouchEvent then scrolls with the finger and, on release, snaps to the next
 * or previous page after a fast fling, or otherwise to the nearest page. A Scroller drives the
 * snap animation through computeScroll. When scrolling reaches or crosses the current page's
 * offset, a handler message tells PageManager which page is current.
 */
package com.evredex.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.evredex.client.PageManager;
import com.evredex.model.AppConfig;

public class ScrollLayout extends ViewGroup {

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    public int currentScreen;
    private float downX;
    private float downY;
    /**
     * 0 means no horizontal drag is in progress, and 1 means the layout owns the gesture.
     */
    private int touchState = 0;
    private int touchSlop;

    /**
     * The message content is ignored, and each message just reports currentScreen to PageManager.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            PageManager.CurrentPage.setCurrentPage(currentScreen, getContext());
        }
    };

    private int initialScreen = 0;

	public ScrollLayout(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public ScrollLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		currentScreen = initialScreen;
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Rounds to the nearest page. Example: with a width of 1080 and a scrollX of 1700, (1700 +
	 * 540) / 1080 gives 2.
	 */
	public void snapToCurrentScreen()
    {
		int newX = getScrollX();
		int whichScreen = (newX + getWidth() / 2) / getWidth();
		snapToScreen(whichScreen);		
	}

	public void snapToScreen(int whichScreen)
    {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		
		// When the scroll is already at the target, nothing happens, and currentScreen is left
		// unchanged.
		if (getScrollX() != (whichScreen * getWidth()))
        {
			final int delta = whichScreen * getWidth() - getScrollX();
			// The duration scales with distance, at 500 ms for a full page. Example: half a page
			// takes 250 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, (int)(500 * ((double)Math.abs(delta) / (double)getWidth())));
			// currentScreen changes when the animation starts, not when it ends.
			currentScreen = whichScreen;
			invalidate();
		}
	}

    @Override
	public void computeScroll() {
		// Called during drawing. Each animation step scrolls and asks for another frame until the
		// scroller finishes.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	public int getCurScreen() {
		return currentScreen;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		Log.e("ScrollLayout", "onInterceptTouchEvent-slop:" + touchSlop);

		final int action = event.getAction();
		// Once a drag is detected, later moves go to onTouchEvent without being rechecked. While a
		// cell is dragged, moves in any direction come here, for CellDragger's touch listener.
		if ((action == MotionEvent.ACTION_MOVE) && (touchState != 0 || AppConfig.dragging)) {
			return true;
		}

		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			downX = x;			
			downY = y;
			// A press during a running snap is taken at once, so the finger catches the moving
			// page.
			touchState = scroller.isFinished() ? 0 : 1;
			break;

		case MotionEvent.ACTION_MOVE:
			// Only horizontal distance counts, so vertical moves stay with the children.
			final int xDiff = (int) Math.abs(downX - x);
			if (xDiff > touchSlop) {
				touchState = 1;
			}
			break;

		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			touchState = 0;
			break;
		}

		return touchState != 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		Log.e("ScrollLayout", "onLayout");
		// Pages are sized from AppConfig, not from the measured size, and GONE children take no
		// slot.
		int childLeft = 0;
		final int childCount = getChildCount();        

        for (int i = 0; i < childCount; i++)
        {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE)
            {
                final int childWidth = AppConfig.screenWidth;
                childView.layout(childLeft, 0,childLeft + childWidth, AppConfig.screenHeight);
                childLeft += childWidth;                
            }
        }

		AppConfig.layoutPending = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Log.e("ScrollLayout", "onMeasure");
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		
		// Both dimensions must be exact, because page offsets depend on a fixed width.
		if (widthMode != MeasureSpec.EXACTLY)
        {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		if (heightMode != MeasureSpec.EXACTLY)
        {
			throw new IllegalStateException(
					"ScrollLayout only can run at EXACTLY mode!");
		}

		final int count = getChildCount();
		
		for (int i = 0; i < count; i++)
        {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Realigns the scroll to the current page after any remeasure.
		scrollTo(currentScreen * width, 0);
	}

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        int offset = currentScreen * getWidth();
		
		// Fires when the scroll lands on or crosses the current page's offset. Example: with an
		// offset of 1080, a step from 1050 to 1100 crosses it.
		if (l == offset || (oldl <= offset && l >= offset) || (oldl >= offset && l <= offset))
		{
			handler.sendEmptyMessage(0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			Log.e("ScrollLayout", "event down!");
			if (!scroller.isFinished())
            {
				scroller.abortAnimation();
			}
			downX = x;			
			break;

		case MotionEvent.ACTION_MOVE:
			// downX is updated on each move, so every event scrolls by the finger's motion since
			// the previous one. Moving the finger left scrolls toward later pages.
			int deltaX = (int) (downX - x);
			downX = x;
			System.out.print(String.valueOf(x));
			scrollBy(deltaX, 0);
			break;

		case MotionEvent.ACTION_UP:
			Log.e("ScrollLayout", "event : up");
			velocityTracker.computeCurrentVelocity(1000);

			int velocityX = (int) velocityTracker.getXVelocity();
			Log.e("ScrollLayout", "velocityX:" + velocityX);
			// A rightward fling faster than 600 px/s goes back one page, and a leftward one goes
			// forward one page. Each only applies when such a page exists.
			if (velocityX > 600 && currentScreen > 0)
            {
				Log.e("ScrollLayout", "snap left");
				snapToScreen(currentScreen - 1);
			}
            else if (velocityX < -600 && currentScreen < getChildCount() - 1)
            {
				Log.e("ScrollLayout", "snap right");
				snapToScreen(currentScreen + 1);
			}
            else
            {
				snapToCurrentScreen();
			}

			// The tracker is released on UP and CANCEL; the next event obtains a new one.
			if (this.velocityTracker != null)
            {
				this.velocityTracker.recycle();
				this.velocityTracker = null;
			}

			touchState = 0;
			break;

		case MotionEvent.ACTION_CANCEL:
			// A cancelled gesture snaps to the nearest page, like a slow release.
			snapToCurrentScreen();
			this.velocityTracker.recycle();
			this.velocityTracker = null;
			touchState = 0;
			break;
		}

		return true;
	}

    /**
     * Jumps without animation. onScrollChanged may still send the page-change message.
     */
    public void setToScreen(int whichScreen)
    {
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        currentScreen = whichScreen;
        scrollTo(whichScreen * getWidth(), 0);
    }
}
