/*
 * ScrollView that sends each touch, tagged CTRL_SCROLLVIEW, to the TouchEvent set by setOnTouchI
 * and reports through it when scrolling reaches the top or the bottom. onScrollChanged compares
 * the scroll offset with the child's height minus this view's height. m_bAtEnd makes each arrival
 * at an edge report only once until the view scrolls back between the edges. Without a callback,
 * neither touches nor edges are reported.
 */
package com.calmevel.common.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.calmevel.common.dataClasses.TouchEvent;

/*
 * ScrollView that forwards its touch events and reports when scrolling
 * reaches the top or the bottom of its content.
 */
public class TouchScrollView extends ScrollView {

	private TouchEvent m_callback= null;
	/**
	 * True once an edge has been reported, so further scroll changes at that edge stay silent.
	 */
	private boolean m_bAtEnd= false;
	
	public TouchScrollView(Context context) {
		super(context);
		init(context);
	}

	public TouchScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TouchScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setOnTouchI(TouchEvent tEvent) {
		m_callback= tEvent;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		
		// Child 0 is the scrolled content; the bottom is reached when y is at least its height
		// minus this view's, for example 2000 - 800 = 1200.
		View vChild= this.getChildAt(0);
		int iImageHeight= vChild.getMeasuredHeight();
		int iScreenHeight= this.getMeasuredHeight();
		
		// The top test comes first, so content shorter than the view reports the top, with false;
		// the bottom is reported with true.
		if (m_callback != null) {
			/*
			 * only notify once at the end of scrolling
			 */
			if (y <= 0) {
				if (m_bAtEnd == false) {
					m_bAtEnd= true;
					m_callback.onScrollEnd(false);
				}
			} else if (y >= iImageHeight - iScreenHeight) {
				if (m_bAtEnd == false) {
					m_bAtEnd= true;
					m_callback.onScrollEnd(true);
				}
			} else {
				// Any position between the edges re-arms the next report.
				m_bAtEnd= false;
			}
		}
	}
	
	private void init(Context context) {
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				boolean bRetVal= false;
				if (m_callback != null) {
					bRetVal= m_callback.onTouchEvent(TouchEvent.CTRL_SCROLLVIEW, v, ev);
				}
				return bRetVal;
			}			
		});
	}
	
}
