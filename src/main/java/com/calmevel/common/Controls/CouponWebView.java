/*
 * WebView that keeps its latest height from layout size changes and carries public ad fields that
 * callers set and read.
 */
package com.calmevel.common.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.calmevel.common.dataClasses.Ad;

public class CouponWebView extends WebView
{
	public interface CouponWebViewI
	{
		void gotHeight(CouponWebView webview, int iHeight);
	}
	
	/**
	 * Stays -1 until the first size change, so getChangedHeight returns -1 before layout.
	 */
	private int		m_iHeight = -1;
	public String 	adId = null;
	public Ad		thisAd = null;
	
	public CouponWebView(Context context) 
	{
		super(context);
	}
	
	public CouponWebView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public void setCallback(CouponWebViewI callback) 
	{
		
	}
	
	public void onResume()
	{
		super.onResume();
	}
	
	protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		m_iHeight = h;
	}
	
	public int getChangedHeight()
	{
		return m_iHeight;
	}
}
