package com.calmevel.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

/**
 * Plays the video named by the "video" extra in a full-screen WebView, using an iframe sized by
 * the "width" and "height" pixel extras.
 */
public class VideoPlayerActivity extends Activity
{
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// get video intent
		Intent intent = getIntent();
		String strVideo = intent.getStringExtra("video");
		
		String strURL = getString(R.string.youtube_url) + strVideo;
		
		// get width and height
		int nWidth = intent.getIntExtra("width", 0);
		int nHeight = intent.getIntExtra("height", 0);
		
		// Width and height default to 0, and either being 0, or no video, closes the activity
		// without showing anything.
		if(strVideo != null && nWidth != 0 && nHeight != 0)
		{
			if(strVideo.length() != 0)
			{
				// get the screen density
				DisplayMetrics metrics = new DisplayMetrics();
				Display display = getWindowManager().getDefaultDisplay();
				display.getMetrics(metrics);
				float fDens = metrics.density;
				
				// Screen pixels become iframe pixels through the density, without the user's
				// font scale. For example, 960 px at 2.0 gives 480.
				nHeight = (int) (nHeight / fDens);
				nWidth = (int) (nWidth / fDens);
				
				// up full screen, no title
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				// requestWindowFeature above must run before setContentView, or Android throws.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
				
				// set content view
				setContentView(R.layout.videoplayeractivity);
				WebView webView = (WebView)findViewById(R.id.wvVideoPlayer);
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
				webView.getSettings().setJavaScriptEnabled(true);
				
				
				// build the player html for the web view
				String strIFrame = "<html><body style=\"margin:0; background-color:black;\"><iframe class=\"youtube-player\" type=\"text/html\" width=\"" + nWidth + "\" height=\"" + nHeight + "\" src=\"" + TextUtils.htmlEncode(strURL) + "?rel=0&autoplay=1&controls=1&hd=0\" frameborder=\"0\"></iframe></body></html>";
				
				// load for display
				webView.loadDataWithBaseURL(getString(R.string.youtube_base), strIFrame, "text/html", Xml.Encoding.UTF_8.toString(), null);
				
				// Toast
				Toast.makeText(this, getString(R.string.loading_video), Toast.LENGTH_SHORT).show();
			}
			else
				finish();
		}
		else
			finish();
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
        // Pauses the WebView so playback stops when the activity leaves the foreground.
        callWebView("onPause");
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
        // Resumes the WebView paused in onPause, so the page and playback go on.
        callWebView("onResume");
	}
	
	/**
	 * Calls the named method of the player's WebView through reflection. Any failure is only
	 * logged.
	 */
	private void callWebView(String sMethod)
	{
        try 
        {
            Class.forName("android.webkit.WebView")
                .getMethod(sMethod, (Class[]) null)
                    .invoke(findViewById(R.id.wvVideoPlayer), (Object[]) null);
        } 
        catch(Exception e) 
        {
        	e.printStackTrace();
        }
	}
}
