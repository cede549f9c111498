package com.calmevel.common.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmevel.common.Main;

/**
 * Extends basic WebView object with auto-scrolling callbacks.
 */
public class MyWebView extends WebView implements GestureDetector.OnGestureListener
{
	int m_iScreenWidth = 0;					/* Screen width of host device in pixels */
	/**
	 * These defaults feed both the fling width test and the bottom-of-page test.
	 */
	int m_iImageWidth = 924;				/* Default image width in pixels */
	int m_iImageHeight = 1168;				/* Default image height in pixels */
	Context m_context = null;				/* Application context */
	GestureDetector gestureDetector = null;	/* Detects flings and long-presses */
	boolean m_bAtEnd = false;				/* Indicates if we're at the end of the web view */

	MyWebViewScrollI m_scrollEndCallback = null;		/* Handle scroll end callback */
	MyWebViewAssetClickI m_assetClickedCallback = null;	/* Handle clicking on an asset */
	MyWebViewClickI m_webViewClickCallback = null;		/* Handle clicking anywhere on the web view */
	MyWebViewLongClickI m_webViewLongClickCallback = null;
														/* Handle "long-press" on web view */
	boolean m_bAtLeftEdge = false;			/* Indicates if we're at the left edge */
	boolean m_bAtRightEdge = false;			/* Indicates if we're at the right edge */

	Main m_main = null;						/* Reference to Application object */
	MainImageGallery m_mig = null;			/* Reference to Main Image Gallery control */

	/**
	 * Constructor.
	 * @param context Application context
	 * @param attrs Attributes
	 */
	public MyWebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor
	 * @param context Application context
	 * @param mig Reference to the image gallery object
	 */
	public MyWebView(Context context, MainImageGallery mig)
	{
		super(context);
		m_mig = mig;

		init(context);
	}

	/**
	 * Initializes the control.
	 * @param context Application context
	 */
	private void init(Context context)
	{
		m_main = (Main)context.getApplicationContext();

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        m_context = context;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The screen width is read once at construction and is not updated afterwards.
		m_iScreenWidth = display.getWidth();
		gestureDetector = new GestureDetector(m_context, this);

		setWebViewClient(new AssetWebViewClient());
	}

	/**
	 * Specify the callback method for vertical scroll end.
	 * @param callback Callback handler.
	 */
	public void setOnScrollEndCallback(MyWebViewScrollI callback)
	{
		m_scrollEndCallback = callback;
	}

	/**
	 * Specify the callback handler that determines if the area over which the
	 * user touched contained an asset (video, audio, interactive banner)
	 * @param callback Handler.
	 */
	public void setOnAssetClickedCallback(MyWebViewAssetClickI callback)
	{
		m_assetClickedCallback = callback;
	}

	/**
	 * Specify the callback for clicking anywhere on the web view.
	 * @param callback Handler.
	 */
	public void setOnWebViewClickedCallback(MyWebViewClickI callback)
	{
		m_webViewClickCallback = callback;
	}

	/**
	 * Specify the callback handler for "long-press" on the web view.
	 * @param callback Handler.
	 */
	public void setOnWebViewLongClickCallback(MyWebViewLongClickI callback)
	{
		m_webViewLongClickCallback = callback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every listener callback here returns false, so the detector never consumes an event. The
		// WebView therefore still receives every touch for scrolling, zooming and link taps.
		return((gestureDetector.onTouchEvent(event)) ||
				(super.onTouchEvent(event)));
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		super.onScrollChanged(x, y, oldx, oldy);

		// Horizontal edges are tracked only when zoomed in. The maximum scroll x is width * scale
		// - width. For example, 480 * 2.0 - 480 = 480.
		if(getScale() > 1)
		{
			int iScaledImageWidth = (int)(m_main.display.getWidth() * getScale());
			iScaledImageWidth -= m_main.display.getWidth();

			// Leaving the left edge requires x > 5, but reaching it requires x == 0 coming from x
			// > 0. This gap stops small jitters from toggling the edge state.
			if((m_bAtLeftEdge == true) && (x > 5))
			{
				m_bAtLeftEdge = false;
				if(m_mig != null)
					m_mig.setEdge(0);
			}

			if((m_bAtLeftEdge == false) && (x == 0) && (oldx > 0))
			{
				m_bAtLeftEdge = true;
				if(m_mig != null)
					m_mig.setEdge(-1);
			}

			if((m_bAtRightEdge == true) && (x < iScaledImageWidth))
			{
				m_bAtRightEdge = false;
				if(m_mig != null)
					m_mig.setEdge(0);
			}

			// Only an exact match with the maximum scroll x counts as reaching the right edge. The
			// gallery receives 1 here, -1 for the left edge and 0 on leaving either edge.
			if((m_bAtRightEdge == false) && (x == iScaledImageWidth))
			{
				m_bAtRightEdge = true;
				if(m_mig != null)
					m_mig.setEdge(1);
			}
		}

		if(m_scrollEndCallback != null)
		{
			// For example, at scale 1.0 with a measured height of 800, the bottom is reached at y
			// >= 1168 - 800 = 368.
			int iImageHeight = (int)(m_iImageHeight * getScale());
			int iScreenHeight = getMeasuredHeight();

			if(y <= 0)
			{
				// m_bAtEnd latches so each end fires only once. Scrolling back into the middle
				// re-arms it.
				if(m_bAtEnd != true)
				{
					m_bAtEnd = true;
					m_scrollEndCallback.onScrollEnd(false);
				}
			}
			else if(y >= (iImageHeight - iScreenHeight))
			{
				if(m_bAtEnd != true)
				{
					m_bAtEnd = true;
					m_scrollEndCallback.onScrollEnd(true);
				}
			}
			else
				m_bAtEnd = false;
		}
	}

	/**
	 * Single taps are not consumed here.
	 * @param e Motion event.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return(false);
	}

	/**
	 * Passes horizontal swipes on to the parent gallery to turn the page.
	 * @param e1 Initiating event.
	 * @param e2 Actual motion event.
	 * @param velocityX X (horizontal) velocity of swipe.
	 * @param velocityY Y (vertical) velocity of swipe.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		float fScale = getScale();
		// The page is compared at m_iImageWidth (924) times the zoom. At scale 0.5 that is 462
		// pixels, which fits a 480-pixel screen, so flings go straight to the gallery.
		float fScaledImageWidth = fScale * m_iImageWidth;
		if(Math.abs(velocityX) > Math.abs(velocityY))
		{
			// The parent must be a MainImageGallery, or this cast throws ClassCastException.
			MainImageGallery g = (MainImageGallery)getParent();
			int iPosition = g.getSelectedItemPosition();
			int iCount = g.getCount();
			if(fScaledImageWidth <= m_iScreenWidth)
			{
				// A fling toward a page that doesn't exist is dropped. That means a rightward
				// fling on the first page or a leftward fling on the last page.
				if(((velocityX > 0) &&		// Currently trying to go to previous page
					(iPosition == 0)) ||
					((velocityX < 0) &&		// Currently trying to go to next page
					(iPosition == iCount - 1)))  // Already on the last page
				{
					return(false);
				}

				// Both events must be present before the fling is forwarded.
				if((e1 != null) &&
					(e2 != null))
				{
					if(velocityX > 0)  // left-to-right swipes
					{
						g.onFling(e1, e2, velocityX, velocityY);
					}
					else  // right-to-left swipes
					{
						g.onFling(e1, e2, velocityX, velocityY);
					}
				}
			}

			boolean bAtEdge = false;
			// When zoomed wider than the screen, flings faster than 500 px/s past the first or
			// last page are blocked.
			if(fScaledImageWidth > m_iScreenWidth)
			{
				if((velocityX > 500) &&
					(iPosition == 0))
				{
					// LEFT: Do not pass go; do not turn the page.
					bAtEdge = true;
				}
				else if((velocityX < -500) &&
					(iPosition == iCount - 1))
				{
					// RIGHT: Do not pass go; do not turn the page.
					bAtEdge = true;
				}
			}

			// Other fast zoomed flings turn the page only while the view rests at the matching
			// edge. This is the left edge for a rightward fling and the right edge for a leftward
			// one.
			if((fScaledImageWidth > m_iScreenWidth) && !bAtEdge)
			{
				if((e1 != null) &&
						(e2 != null))
				{
					if(velocityX > 500)  // left-to-right swipes
					{
						if(m_bAtLeftEdge)
						{
							g.onFling(e1, e2, velocityX, velocityY);
						}
					}
					if(velocityX < -500)  // right-to-left swipes
					{
						if(m_bAtRightEdge)
						{
							g.onFling(e1, e2, velocityX, velocityY);
						}
					}
				}
			}
		}

		// Always returning false keeps the WebView handling its own fling.
		return(false);
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		if(m_webViewLongClickCallback != null)
			m_webViewLongClickCallback.onWebViewLongClicked();
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
	}

	//
	// Class / Interfaces
	//
	/**
	 * Handles link clicks on the web view.  If the link begins with
	 * "assettag://", it denotes a media asset (video, audio, banner)
	 * is embedded at those coordinates and the base object handler
	 * is fired, passing in the name of the asset that was actually pushed.
	 * Any other link fires the general web view click handler.
	 */
	private class AssetWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if(url.toLowerCase().startsWith("assettag://"))
			{
				String[] s = url.split("://");

				// A name containing "://" splits into more than two parts and is ignored.
				if(s.length == 2)
				{
					if(m_assetClickedCallback != null)
						m_assetClickedCallback.onAssetClicked(s[1], false);
				}
			}
			else
			{
				if(m_webViewClickCallback != null)
					m_webViewClickCallback.onWebViewClicked();
			}
			// Returning true means the WebView never navigates to any clicked link.
			return(true);
		}
	}

	/**
	 * Interface used to handle scroll end.
	 */
	public interface MyWebViewScrollI
	{
		/**
		 * On vertical scroll end (horizontal scroll is handled elsewhere)
		 * @param bAtBottom Indicates if we scrolled up or down the page
		 */
		public void onScrollEnd(boolean bAtBottom);
	}

	/**
	 * Interface used to handle clicking an asset (banner, video, audio)
	 * in the magazine.
	 */
	public interface MyWebViewAssetClickI
	{
		/**
		 * On asset click (not linked, the overall asset on the screen)
		 * @param sAssetName Name of the asset that was at the clicked position
		 */
		public void onAssetClicked(String sAssetName, boolean bIsLinked);
	}

	/**
	 * Interface used to handle general screen taps.
	 */
	public interface MyWebViewClickI
	{
		/**
		 * Callback on a general click of the web view.
		 */
		public void onWebViewClicked();
	}

	/**
	 * Interface used to handle "long-press" on web view.
	 */
	public interface MyWebViewLongClickI
	{
		/**
		 * Callback on "long-press" of web view.
		 */
		public void onWebViewLongClicked();
	}
}
