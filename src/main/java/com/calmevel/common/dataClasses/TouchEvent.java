/*
 * Callback receiving touches from a scroll or image view, told apart by ctrlType, plus scroll-end
 * notices.
 */
package com.calmevel.common.dataClasses;

import android.view.MotionEvent;
import android.view.View;

public interface TouchEvent
{
	public static final int CTRL_SCROLLVIEW = 0;
	public static final int CTRL_IMAGEVIEW = 1;
	
	public boolean onTouchEvent(int ctrlType, View v, MotionEvent event);
	public void onScrollEnd(boolean bBottom);
}
