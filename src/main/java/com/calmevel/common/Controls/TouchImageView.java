/*
 * ImageView whose touch listener hands each touch, tagged CTRL_IMAGEVIEW, to the TouchEvent held
 * in m_callback and returns that handler's answer. With no handler held, every touch is left
 * unconsumed. All three constructors run the same init.
 */
package com.calmevel.common.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calmevel.common.dataClasses.TouchEvent;

/**
 * ImageView that fills its bounds by centre-cropping and passes its touches to a TouchEvent
 * handler, tagged with CTRL_IMAGEVIEW.
 */
public class TouchImageView extends ImageView {

	/**
	 * While null, the listener returns false and the touch goes on to the view's normal handling.
	 */
	private TouchEvent m_callback= null;	
	
	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public void setOnTouchI(TouchEvent tEvent) {
	}
	
	private void init(Context context) {
		setScaleType(ImageView.ScaleType.CENTER_CROP);			
		setAdjustViewBounds(true);
		// Returning true from this listener consumes the touch so the ImageView's own onTouchEvent
		// does not run.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				boolean bRetVal= false;
				if (m_callback != null) {
					bRetVal= m_callback.onTouchEvent(TouchEvent.CTRL_IMAGEVIEW, v, ev);
				}
				return bRetVal;
			}			
		});
	}
}
