package com.calmevel.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevel.common.Controls.CouponWebView;
import com.calmevel.common.dataClasses.Ad;
import com.calmevel.common.dataClasses.AdLocation;
import com.calmevel.common.dataClasses.Coupon;
import com.calmevel.common.dataClasses.DNode;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.PAsset;
import com.calmevel.common.dataClasses.Page;
import com.calmevel.common.dataClasses.Verb;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

public class MerchantInfoActivity extends Activity
{
	Main m_main;
	DisplayMetrics metrics = new DisplayMetrics();			// To get the current device screen metrics
	String m_sCurrentAdId = "";								// Variable to hold the current ad id

	@SuppressLint("SetJavaScriptEnabled") @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		// Do the default and hide the window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		m_main = (Main) getApplicationContext();			// Get the managed application context
	    
	    setContentView(R.layout.clipper_business_detail);				// Set the content area of our application
	    
	    // Obtain the resolution of this device
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    ((WebView) findViewById(R.id.wvShare)).setWebViewClient(new ShareWebViewClient());
	    ((WebView) findViewById(R.id.wvShare)).getSettings().setJavaScriptEnabled(true);
	        
	    // Add the listeners for these controls
	    ((ListView) findViewById(R.id.lvSearchResults)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int iPosition, long id)
			{
				onSearchItemClicked((ListView) parent, iPosition);		// Handle the list item click
			}
		});
	    ((ListView) findViewById(R.id.lvLocations)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int iPosition, long id)
			{
				Log.d("Lettura", "lvLocations clicked");
			    // Get the location that was selected
			    LocationListAdapter lla = (LocationListAdapter) ((ListView) findViewById(R.id.lvLocations)).getAdapter();
			    AdLocation location = lla.getItem(iPosition);
			    
			    // Load the coupons for this location
			    CouponWebView wv = (CouponWebView) findViewById(R.id.wvCoupons);
			    int iHeight = wv.getChangedHeight();
			   	showCoupons(wv, iHeight, m_sCurrentAdId, location.id);
			   	
			   	// Update the list
			   	lla.setCurrentPosition(iPosition);
			}
		});
	    
	    // Handle the popup item clicks
	    ((ListView) findViewById(R.id.lvPopup)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int iPosition, long id)
			{
				String sTag = (String) parent.getTag();										// Will be either "coupon:<loid> or Options"
				String sItem = ((TextView) v).getText().toString().trim();					// Get the text of the item
				String sAdId = m_sCurrentAdId;												// Ad Id
				if(sTag.startsWith("coupon:")){
					String [] s = sTag.split(":");
					if(s.length == 2){
						String sCouponID = s[1];
						handleCouponMenu(sItem, sAdId, sCouponID);
					}
				}
				if(sTag.equals("Options")){
					handleAdMenu(sItem, sAdId);
				}
				findViewById(R.id.rlPopupMask).setVisibility(View.GONE);		// Close the mask after handling the selected item
			}
		});
	    
	    ((EditText) findViewById(R.id.editSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	onSearchClicked(null);		// Perform the search
		            handled = true;
		        }
		        return handled;
		    }
		});
	    
	    // Setup the DoubleTakeDeals web view
	    ((WebView) findViewById(R.id.wvDTD)).setWebViewClient(new DTDWebViewClient());
	    ((WebView) findViewById(R.id.wvDTD)).getSettings().setJavaScriptEnabled(true);
	    
	    // Initialize the merchant data and display it
	    initializeMerchantData();
	}
	
	// Encodes a number as a base-62 string
	private String Encode(long num) {
	    String ALPHABET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	    long base = ALPHABET.length();              
	    String sOutput = "";
	    
	    long i = num;
	    while (i > 0) {
	        sOutput += ALPHABET.charAt((int)(i % base));
	        i /= base;                              
	    }
	    return new StringBuffer(sOutput).reverse().toString();
	}
	
	// Encodes a value for use as text or an attribute value inside generated html
	private static String htmlEscape(String s) {
		return TextUtils.htmlEncode(String.valueOf(s));
	}
	
	private void handleAdMenu(String sMenuItemText, String sAdId){
		Issue issue = m_main.getCurrentIssue();
		// Convert the ad id to a page
		if(issue.ads != null){
			for(Ad ad : issue.ads){
				if(ad.id.equals(sAdId)){
					// Get the page that this ad is on
					int iPage = getPageFromAdId(sAdId);
					if(sMenuItemText.equals("Share via Email")){
						Intent i = new Intent(Intent.ACTION_SEND);
						i.putExtra(Intent.EXTRA_SUBJECT, "Free " + ad.customerName + " coupons from " + issue.description + "!");
						i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Check out these great offers from " + ad.customerName + "!<br /><br />You can view the offers here: <a href=\"https://reader.example/viewer.aspx?issue=" + issue.id + "#page=" + iPage + "\">" + "https://reader.example/viewer.aspx?issue=" + issue.id + "#page=" + iPage + "</a><br /><br />"));
						i.setType("text/html");
						startActivity(Intent.createChooser(i, "Share via Email..."));
						shareFlurryInfo(iPage, "email", issue, ad, null);
						return;
					} else if(sMenuItemText.equals("Save to Photos")){
						shareFlurryInfo(iPage, "save", issue, ad, null);
						new downloadImageToGalleryTask(this, "Retrieving the ad image, please wait...", ad.adImage, ad.customerName, "From " + ad.adImage).execute();
						return;
					} else {
						// This option requires access to the web
						String sFlurryMethod = "unknown";
						String sReaderURL = "https://reader.example/viewer.aspx?issue=" + issue.id + "#page=" + iPage;
						String sURL = "";
						String sText = "Check out these great offers from " + ad.customerName + " in the recent issue of " + issue.description + "!";
						try {
							if(sMenuItemText.equals("Post to Facebook")){
								sFlurryMethod = "facebook";
								sURL = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&link=" + URLEncoder.encode(sReaderURL, "UTF-8") + "&picture=" + URLEncoder.encode(ad.adImage, "UTF-8") + "&description=" + URLEncoder.encode(sText, "UTF-8") + "&redirect_uri=https://www.offers.example/app/sharingThankyouEndpoint.aspx";
							}
							if(sMenuItemText.equals("Pin to Pinterest")){
								sFlurryMethod = "pinterest";
								sURL = "http://pinterest.com/pin/create/button/?url=" + URLEncoder.encode(sReaderURL, "UTF-8") + "&media=" + URLEncoder.encode(ad.adImage, "UTF-8") + "&description=" + URLEncoder.encode(sText, "UTF-8");
							}
							if(sMenuItemText.equals("Post to Twitter")){
								sFlurryMethod = "twitter";
								sURL = "https://twitter.com/share?url=" + URLEncoder.encode(sReaderURL, "UTF-8") + "&text=" + URLEncoder.encode(sText, "UTF-8") + "&lang=en";
							}
							if(sMenuItemText.equals("Post to Google+")){
								sFlurryMethod = "google+";
								sURL = "https://plus.google.com/share?url=" + URLEncoder.encode(sReaderURL, "UTF-8");
							}
							// Handle the post
								((WebView) findViewById(R.id.wvShare)).loadUrl(sURL);
							findViewById(R.id.rlShareMask).setVisibility(View.VISIBLE);
							Toast.makeText(this, "Touch the Back button to exit this screen", Toast.LENGTH_LONG).show();
							// Share the info to be recored
							shareFlurryInfo(iPage, sFlurryMethod, issue, ad, null);
						}catch(Exception e){}		// Just ignore the error
					}
				}
			}
		} 
	}
	
	/**
	 * @param sMenuItemText
	 * @param sAdId
	 */
	private void handleCouponMenu(String sMenuItemText, String sAdId, String sCoupon) {
		// The following information is required
		int iCouponID = Integer.parseInt(sCoupon);		// Location Offer ID
		
		// Obtain the URL of the selected coupon
		Issue issue = m_main.getCurrentIssue();
		if(issue.ads != null){
			for(Ad ad : issue.ads){
				if(ad.id.equals(sAdId)){
					// Find the coupon by id
					for(Coupon coupon : ad.coupons){
						if(coupon.locationOfferID == iCouponID){
							// Get the page number
							int iPage = getPageFromAdId(sAdId);

							String sReaderURL = "https://www.offers.example/loid/" + Encode(coupon.locationOfferID);
							String sCouponUrl = coupon.couponImage;
							String sContent = coupon.couponAmount + " " + coupon.couponOffer + " " + coupon.couponQualifier + " @ " + ad.customerName;

							if(sMenuItemText.equals("Save to Photos")){
								shareFlurryInfo(iPage, "save", issue, ad, coupon);
								new downloadImageToGalleryTask(this, "Retrieving the coupon, please wait...", sCouponUrl, ad.customerName, "From " + sReaderURL).execute();
								return;
							} else{
								try{
									String sURL = "";
									if(sMenuItemText.equals("Share via Email")){
										Intent i = new Intent(Intent.ACTION_SEND);
										i.putExtra(Intent.EXTRA_SUBJECT, "Free " + ad.customerName + " coupon from " + issue.description + "!");
										i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("Check out these great offers from " + ad.customerName + "!<br /><br />You can view the coupon here: <a href=\"" + sReaderURL + "\">" + sReaderURL + "</a><br /><br />"));
										i.setType("text/html");
										startActivity(Intent.createChooser(i, "Share via Email..."));
										shareFlurryInfo(iPage, "email", issue, ad, coupon);
										return;
									} else{
										// Prepare for a post to the web
										String sFlurryMethod = "unknown";
										String sSvmID = getString(R.string.svm_id);
										String sVerID = getString(R.string.version_id);
										String sInfo = "appId=" + sVerID + "&svm=" + sSvmID + "&appMsgID=" + m_main.registrationId;
										if(sMenuItemText.equals("Print")){
											sFlurryMethod = "print";
											sURL = "https://www.offers.example/app/interactions.aspx?action=Print&locationofferid=" + coupon.locationOfferID + "&" + sInfo;
										}
										if(sMenuItemText.equals("Email Me")){
											sFlurryMethod = "email_me";
											sURL = "https://www.offers.example/app/interactions.aspx?action=Email&locationofferid=" + coupon.locationOfferID + "&" + sInfo;
										}
										if(sMenuItemText.equals("Send to Phone")){
											sFlurryMethod = "send_phone";
											sURL = "https://www.offers.example/app/interactions.aspx?action=SendToPhone&locationofferid=" + coupon.locationOfferID + "&" + sInfo;
										}
										if(sMenuItemText.equals("Save for Later")){
											sFlurryMethod = "save_later";
											sURL = "https://www.offers.example/app/interactions.aspx?action=SaveToUno&locationofferid=" + coupon.locationOfferID + "&" + sInfo;
										}
										if(sMenuItemText.equals("Post to Facebook")){
											sFlurryMethod = "facebook";
											sURL = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&link=" + URLEncoder.encode(sReaderURL, "UTF-8") + "&picture=" + URLEncoder.encode(sCouponUrl, "UTF-8") + "&description=" + URLEncoder.encode(sContent, "UTF-8") + "&redirect_uri=https://www.offers.example/app/sharingThankyouEndpoint.aspx";
										}
										if(sMenuItemText.equals("Pin to Pinterest")){
											sFlurryMethod = "pinterest";
											sURL = "http://pinterest.com/pin/create/button/?url=" + URLEncoder.encode(sReaderURL, "UTF-8") + "&media=" + URLEncoder.encode(sCouponUrl, "UTF-8") + "&description=" + URLEncoder.encode(sContent, "UTF-8");
										}
										if(sMenuItemText.equals("Post to Twitter")){
											sFlurryMethod = "twitter";
											sURL = "https://twitter.com/share?url=" + URLEncoder.encode(sReaderURL, "UTF-8") + "&text=" + URLEncoder.encode(sContent, "UTF-8") + "&lang=en";
										}
										if(sMenuItemText.equals("Post to Google+")){
											sFlurryMethod = "google+";
											sURL = "https://plus.google.com/share?url=" + URLEncoder.encode(sReaderURL, "UTF-8");
										}
										// Handle the post
										((WebView) findViewById(R.id.wvShare)).loadUrl(sURL);
										findViewById(R.id.rlShareMask).setVisibility(View.VISIBLE);
										Toast.makeText(this, "Touch the Back button to exit this screen", Toast.LENGTH_LONG).show();
										// Share the info to be recorded
										shareFlurryInfo(iPage, sFlurryMethod, issue, ad, coupon);
										return;
									}
								}catch(Exception e){ return; }		// Just ignore the error
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Share this data with Flurry
	 * @param iPage
	 * @param sMethod
	 * @param issue
	 * @param ad
	 * @param coupon
	 */
	private void shareFlurryInfo(int iPage, String sMethod, Issue issue, Ad ad, Coupon coupon){
		if(coupon == null){
			// This must be an Ad
			m_main.addToFlurry("Start_Asset_Share", new String[] {
					"PageNumber", Integer.valueOf(iPage).toString(),
					"Method", sMethod,
					"CouponAmount", "N/A",
					"LocationOfferID", "N/A",
					"CouponID", "N/A",
					"AssetType", "Ad",
					"CustomerNum", Integer.valueOf(ad.customerNum).toString(),
					"CustomerName", ad.customerName,
					"IssueID", issue.id
			});
		} else{
			// This must be a coupon
			m_main.addToFlurry("Start_Asset_Share", new String[] {
					"PageNumber", Integer.valueOf(iPage).toString(),
					"Method", sMethod,
					"CouponAmount", coupon.couponAmount,
					"LocationOfferID", Long.valueOf(coupon.locationOfferID).toString(),
					"CouponID", Integer.valueOf(coupon.couponID).toString(),
					"AssetType", "Coupon",
					"CustomerNum", Integer.valueOf(ad.customerNum).toString(),
					"CustomerName", ad.customerName,
					"IssueID", issue.id
			});
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed()
	{
		if(findViewById(R.id.rlDTD).getVisibility() == View.VISIBLE){
			// The mask is visible, so just close it
			findViewById(R.id.rlDTD).setVisibility(View.GONE);
		} else if(findViewById(R.id.rlShareMask).getVisibility() == View.VISIBLE){
			// The mask is visible, so just close it
			findViewById(R.id.rlShareMask).setVisibility(View.GONE);
			// Reset the web page to a blank one
			((WebView) findViewById(R.id.wvShare)).loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
		} else{
			// Do the default
			super.onBackPressed();
		}
	}
	
	public void onCloseShareClicked(View v){
		findViewById(R.id.rlShareMask).setVisibility(View.GONE);
		// Reset the web page to a blank one
		((WebView) findViewById(R.id.wvShare)).loadDataWithBaseURL(null, "<html><body></body></html>", "text/html", "utf-8", null);
	}

	/**
	 * Initialize the data
	 */
	private void initializeMerchantData()
	{
		// Get the merchant id that was passed in the intent
		String sAdId = getIntent().getExtras().getString("adId");
		// Display the merchant data (Called on startup)
		displayMerchantData(sAdId, false);
	}
	
	/**
	 * Displays the merchant data for the selected ad
	 * @param sAdId
	 */
	private void displayMerchantData(String sAdId, boolean bFromSearch)
	{
		// Save the current ad id
		m_sCurrentAdId = sAdId;
		// Get the current issue
		Issue issue = m_main.getCurrentIssue();
		// Check for a "no content" situation
		if(issue == null)
		{
			finish();
			return;
		}
		if(issue.ads == null) return;
		
		// Find the selected node
		for(Ad ad : issue.ads)
		{
			if(ad.id.equals(sAdId))
			{
				// This is the node that was selected to display
				
				// Display the individual coupon images
				// ====================================
				
				CouponWebView wv = ((CouponWebView) findViewById(R.id.wvCoupons));
				wv.setTag(Integer.valueOf(0));
				wv.thisAd = ad;
				wv.adId = sAdId;
			    if(!bFromSearch){
					// Redraw the coupons whenever the height of the coupon view changes
					wv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
						@Override 
						public void onGlobalLayout() { 
					        int iHeight = ((CouponWebView) findViewById(R.id.wvCoupons)).getChangedHeight();
							int iPrevHeight = (Integer) wv.getTag();
							if(iHeight != iPrevHeight){
								wv.setTag(Integer.valueOf(iHeight));
								Ad thisAd = ((CouponWebView) findViewById(R.id.wvCoupons)).thisAd;
						    	if(thisAd.locations.size() > 0){
						    		showCoupons((CouponWebView) findViewById(R.id.wvCoupons), iHeight, m_sCurrentAdId, thisAd.locations.get(0).id);
						    	} else{
						    		showCoupons((CouponWebView) findViewById(R.id.wvCoupons), iHeight, m_sCurrentAdId, 0);
						    	}
							}
					    }
					});
			    } else{
			    	int iHeight = wv.getChangedHeight();
			    	if(ad.locations.size() > 0){
			    		showCoupons(wv, iHeight, sAdId, ad.locations.get(0).id);
			    	} else{
			    		showCoupons(wv, iHeight, sAdId, 0);
			    	}
			    }
				
				// Populate the page
				// =================

				// Add the merchant name (top)
				((TextView) findViewById(R.id.tvMerchantName)).setText(ad.customerName);
				
				// Handle the category buttons
				LinearLayout categoryButtons = (LinearLayout) findViewById(R.id.categoryButtons);
				// Remove any children that might have been here
				categoryButtons.removeAllViews();
				
				// Populate the category buttons
				// Pad the buttons with (8) pixels
				if(ad.category.length() > 0)
				{
					Button btn = new Button(this);
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.leftMargin = (int) (8*metrics.density);
					btn.setLayoutParams(params);
					final String sCategory = ad.category;
					btn.setText("  " + sCategory + "  ");
					btn.setTextSize(12);
					btn.setBackgroundResource(R.drawable.round_related_button);
					btn.setTextColor(Color.BLACK);
					btn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view)
						{
							onRelatedButtonClicked(sCategory, false);
						}
					});
					categoryButtons.addView(btn);
				}
				if(ad.subcategory.length() > 0)
				{
					Button btn = new Button(this);
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.leftMargin = (int) (8*metrics.density);
					btn.setLayoutParams(params);
					final String sSubcategory = ad.subcategory;
					btn.setText("  " + sSubcategory + "  ");
					btn.setTextSize(12);
					btn.setBackgroundResource(R.drawable.round_related_button);
					btn.setTextColor(Color.BLACK);
					btn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view)
						{
							onRelatedButtonClicked(sSubcategory, false);
						}
					});
					categoryButtons.addView(btn);
				}
				
				// Handle the DoubleTakeDeals (if exists)
				if(ad.deal != null){
					Button btn = new Button(this);
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.leftMargin = (int) (8*metrics.density);
					btn.setLayoutParams(params);
					btn.setText("  DoubleTakeDeals  ");
					btn.setTextSize(12);
					btn.setBackgroundResource(R.drawable.round_related_button);
					btn.setTextColor(Color.BLACK);
					btn.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view)
						{
							onRelatedButtonClicked("DoubleTakeDeals", false);
						}
					});
					categoryButtons.addView(btn);
				}
				
				// Display the merchant logo image
				IssueImageLoader iil = new IssueImageLoader(this);
				if(ad.defaultImage.length() > 0){
					iil.DisplayImage(ad.defaultImage, (ImageView) findViewById(R.id.ivMerchantLogo));
				}
				
				// Display the locations for this ad
				if(ad.locations.size() > 0)
				{
					LocationListAdapter lla = new LocationListAdapter(this, ad.locations);
					((ListView) findViewById(R.id.lvLocations)).setAdapter(lla);
					findViewById(R.id.lvLocations).setVisibility(View.VISIBLE);
				}
				else
				{
					// No locations to display
					findViewById(R.id.lvLocations).setVisibility(View.GONE);
				}
				
				// Display the business information
				// ================================
				
				// Display the ad html
				String sHTML = "<html><body style='background-color:#FFFFFF; margin:0; padding:0;'>";
				
				// Show either the deal details or the full ad image
				if(ad.deal != null){
					// Hide the options button
					findViewById(R.id.btnOptions).setVisibility(View.GONE);
					sHTML = sHTML + ad.deal.dealDetails + "<br />" + ad.deal.businessDescription;
				}
				else{
					// Display the options button
					findViewById(R.id.btnOptions).setVisibility(View.VISIBLE);
					sHTML = sHTML + "<img src='" + htmlEscape(ad.adImage) + "' width='100%' />";		// Allow the image to fill the available window space
				}
				// Close the html
				sHTML = sHTML + "</body></html>";
				
				((WebView) findViewById(R.id.wvMerchantInfo)).loadDataWithBaseURL(null, sHTML, "text/html", "utf-8", null);
				
				// Make sure the mainSection is the initial focus
				findViewById(R.id.mainSection).requestFocus();
				
				break;
				
			}
		}
	}
	
	/**
	 * Display the map
	 * @param v
	 */
	public void onMapClicked(View v){
		int iLocationID = (Integer) v.getTag(); 
		// Get the lat/lng for this location
		Issue issue = m_main.getCurrentIssue();
		if(issue.ads != null){
			for(Ad ad : issue.ads){
				if(ad.id.equals(m_sCurrentAdId)){
					for(AdLocation loc : ad.locations){
						if(loc.id == iLocationID){
							// String for position
						    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + loc.latitude + "," + loc.longitude + "&z=15"));
						    startActivity(intent);
						    return;
						}
					}
				}
			}
		}
	}
	
	private class DTDWebViewClient extends WebViewClient{
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return false;							// Handle this url
		}
	}
	
	/**
	 * Handles the coupon clicks
	 *
	 */
	private class CouponWebViewClient extends WebViewClient
	{
		private Context m_context = null;
		
		public CouponWebViewClient(Context context)
		{
			m_context = context;
		}
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Handle the ad click
			if(url.startsWith("ad:")){
				// Display the ad menu
				onOptionsClicked(null);
			}
			
			// Handle the deal "coupons"
			if(url.startsWith("deal:")){
				String sDealUrl = url.substring(5);
				String sScheme = Uri.parse(sDealUrl).getScheme();
				if(sScheme != null && (sScheme.equalsIgnoreCase("http") || sScheme.equalsIgnoreCase("https"))){
					// Display the DTD page
					findViewById(R.id.rlDTD).setVisibility(View.VISIBLE);
					((WebView) findViewById(R.id.wvDTD)).loadUrl(sDealUrl);
					Toast.makeText(m_context, "Tap the Back button to exit this screen.", Toast.LENGTH_LONG).show();
					// Also send this deal info to flurry
					m_main.addToFlurry("View_Deal", "DealID", sDealUrl);
				}
			}
			
			String sTag = "";			// Hold the tag for setting on the popup list
			// Handle the coupon click
			if(url.startsWith("coupon:")){
				// Show the list on the clicked position
				sTag = url;
				
				findViewById(R.id.lvPopup).setTag(sTag);
				((ListView) findViewById(R.id.lvPopup)).setAdapter(new PopupAdapter(MerchantInfoActivity.this, new String[] {" Print", " Email Me", " Send to Phone", " Save for Later", " Share via Email", " Save to Photos", " Post to Facebook", " Pin to Pinterest", " Post to Twitter"}));
				
				// Adjust the position of the title for the popup
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.rlPopup).getLayoutParams();
				int i = metrics.widthPixels;
				params.setMargins((i-params.width) / 2, 100, 0, 0);
				findViewById(R.id.rlPopup).setLayoutParams(params);
				((TextView) findViewById(R.id.tvPopupTitle)).setText("Coupon Options");
				findViewById(R.id.rlPopupMask).setVisibility(View.VISIBLE);
			}
			
			return true;		// Handle this link
		}

		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			((RelativeLayout) view.getParent()).findViewById(R.id.vCoupons).setVisibility(View.GONE);
			((RelativeLayout) view.getParent()).findViewById(R.id.pbCoupons).setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
	}
	
	/**
	 * Handle a search
	 * @param v
	 */
	public void onSearchClicked(View v){
		// Get the search term
		String sText = ((EditText) findViewById(R.id.editSearch)).getText().toString();
		((EditText) findViewById(R.id.editSearch)).setText("");
		if(sText.length() == 0) return;
		
		// Hide the soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(findViewById(R.id.editSearch).getWindowToken(), 0);
		
		// Call to display the list
		// Remove the return key to help with the search term
		if(sText.endsWith("\n")) sText = sText.substring(0, sText.length() - 1);
		onRelatedButtonClicked(sText, true);
	}
	
	/**
	 * Display the menu
	 * @param v
	 */
	public void onOptionsClicked(View v){
		// Position the popup list under the options button
		int [] location = new int[2];
		if(findViewById(R.id.btnOptions).getVisibility() == View.VISIBLE){
			findViewById(R.id.btnOptions).getLocationOnScreen(location);
		} else{
			location[0] = metrics.widthPixels / 2;
			location[1] = (int) (80*metrics.density);
		}
		findViewById(R.id.lvPopup).setTag("Options");
		((ListView) findViewById(R.id.lvPopup)).setAdapter(new PopupAdapter(this, new String[] {" Print", " Share via Email", " Save to Photos", " Post to Facebook", " Pin to Pinterest", " Post to Twitter"}));
		RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) findViewById(R.id.rlPopup).getLayoutParams());
		params.setMargins(location[0], location[1], 0, 0);
		findViewById(R.id.rlPopup).setLayoutParams(params);
		((TextView) findViewById(R.id.tvPopupTitle)).setText("Ad Options");
		findViewById(R.id.rlPopupMask).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Remove the mask when it is clicked
	 * @param v
	 */
	public void onPopupMaskClicked(View v){
		findViewById(R.id.rlPopupMask).setVisibility(View.GONE);
	}
	
	/**
	 * One of the buttons has been clicked, so load the list view and switch to it
	 * @param sText
	 */
	public void onRelatedButtonClicked(String sText, boolean bFromSearch)
	{
		// Get the merchant data
		Issue issue = m_main.getCurrentIssue();
		
		// Store strings in the form of "Title;Business" without duplicates
		ArrayList<String> merchants = new ArrayList<String>();
		// Find all merchants with this value in their business name/title/keywords
		for(DNode node : issue.nodes)
		{
			if(node.business.toLowerCase().contains(sText.toLowerCase()) && merchants.indexOf(node.title + ";" + node.business) == -1) {merchants.add(node.title + ";" + node.business);}		    // Check for a match in the business
			if(node.title.toLowerCase().contains(sText.toLowerCase()) && merchants.indexOf(node.title + ";" + node.business) == -1) {merchants.add(node.title + ";" + node.business);}			// Check for a match in the title
			if(node.keywords.toLowerCase().contains(sText.toLowerCase()) && merchants.indexOf(node.title + ";" + node.business) == -1) {merchants.add(node.title + ";" + node.business);}				// Check for a match in the keywords
		}
		Collections.sort(merchants, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				// Extract the business name
				String [] aLhs = s1.split(";");
				String [] aRhs = s2.split(";");
				return aLhs[0].compareTo(aRhs[0]);
			}
		});
		
		// Record this search in flurry
		String sSize = Integer.valueOf(merchants.size()).toString();
		if(bFromSearch) m_main.addToFlurry("Merchant_Search", new String[]{"Terms", sText, "NumberOfResults", sSize, "IssueID", issue.id});
		SearchResultsAdapter sra = new SearchResultsAdapter(this, merchants);
		((ListView) findViewById(R.id.lvSearchResults)).setAdapter(sra);
		// Display the search mask
		findViewById(R.id.rlSearchMask).setVisibility(View.VISIBLE);
	}
	
	private class LocationListAdapter extends BaseAdapter
	{
		private ArrayList<AdLocation> m_locations = null;
		private LayoutInflater m_li;
		private int m_iCurrentPosition = 0;
		
		public LocationListAdapter(Context context, ArrayList<AdLocation> locations)
		{
			this.m_locations = locations;
			m_li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			return m_locations == null ? 0 : m_locations.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public AdLocation getItem(int position)
		{
			return m_locations != null && position < m_locations.size() ? m_locations.get(position) : null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		public void setCurrentPosition(int iPosition){
			m_iCurrentPosition = iPosition;
			notifyDataSetChanged();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout v = (RelativeLayout) convertView;
			if(v == null)
			{
				v = (RelativeLayout) m_li.inflate(R.layout.clipper_location, null);
			}
			// Update the background color if this is the currently selected position
			if(position == m_iCurrentPosition){
				v.setBackgroundColor(Color.parseColor("#FFFFFF"));
			} else{
				v.setBackgroundColor(Color.parseColor("#CCCCCC"));
			}
			// Get the AdLocation that is associated with this position
			AdLocation location = m_locations.get(position);
			String sCSZ = "";
			if(location.address1 != null) ((TextView) v.findViewById(R.id.tvAddress1)).setText(location.address1);
			if(location.city != null) sCSZ = location.city;
			if(location.state != null) sCSZ += ", " + location.state;
			if(location.zipCode != null) sCSZ += ", " + location.zipCode;
			((TextView) v.findViewById(R.id.tvCityStateZip)).setText(sCSZ);
			if(location.hours != null){
				if(location.hours.length() > 0){
					((TextView) v.findViewById(R.id.tvHours)).setText(location.hours.replace("<br />", "\r\n"));
				}else{
					((TextView) v.findViewById(R.id.tvHours)).setText("N/A");
				}
			} else{
				((TextView) v.findViewById(R.id.tvHours)).setText("N/A");
			}
			if(location.phone != null){
				if(location.phone.length() > 0){
					if(location.phone.length() == 10){
						((TextView) v.findViewById(R.id.tvPhone)).setText("(" + location.phone.substring(0, 3) + ") " + location.phone.substring(3, 6) + "-" + location.phone.substring(6));
					} else {
						((TextView) v.findViewById(R.id.tvPhone)).setText(location.phone);
					}
				} else{
					((TextView) v.findViewById(R.id.tvPhone)).setText("N/A");
				}
			}else{
				((TextView) v.findViewById(R.id.tvPhone)).setText("N/A");
			}
			v.findViewById(R.id.btnMap).setTag(Integer.valueOf(location.id));
			return v;
		}
		
	}
	
	/**
	 * Handles the list box requests
	 *
	 */
	private class PopupAdapter extends BaseAdapter
	{
		private ArrayList<String> m_items = null;
		private LayoutInflater m_li = null;
		
		public PopupAdapter(Context context, String [] sItems)
		{
			m_li = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
			m_items = new ArrayList<String>();
			for(String s : sItems)
			{
				m_items.add(s);
			}
		}
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			return m_items == null ? 0 : m_items.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public String getItem(int position)
		{
			return m_items != null && position < m_items.size() ? m_items.get(position) : null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView tv = (TextView) convertView;
			if(tv == null)
			{
				tv = (TextView) m_li.inflate(R.layout.clipper_popup_menu_item, null);
			}
			// Get the menu item that is associated with this position
			tv.setText(m_items.get(position));
			return tv;
		}
	}
	
	/**
	 * Handles the list box requests
	 *
	 */
	private class SearchResultsAdapter extends BaseAdapter
	{
		private ArrayList<String> m_items = null;
		private Context m_context = null;
		
		public SearchResultsAdapter(Context context, ArrayList<String> items)
		{
			m_context = context;
			m_items = items;
		}
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount()
		{
			return m_items == null ? 0 : m_items.size();
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public String getItem(int position)
		{
			return m_items != null && position < m_items.size() ? m_items.get(position) : null;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView v = (TextView) convertView;
			if(v == null)
			{
				v = new TextView(m_context);
			    AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			    v.setLayoutParams(lp);
			}
			// Get the search result that is associated with this position
			String[] s = m_items.get(position).split(";");
			v.setTextSize(22.0f);			// Set point size
			v.setTypeface(null, Typeface.BOLD);
			v.setTextColor(Color.BLACK);
			v.setText(s[0]);
			v.setPadding(4, 4, 0, 4);
			return v;
		}
	}
	
	/**
	 * Gives us access to handle the item clicks for search results
	 * @param listView
	 * @param position
	 */
	private void onSearchItemClicked(ListView listView, int position)
	{
		// Get the clicked object (SearchResultsAdapter)
	    SearchResultsAdapter sra = (SearchResultsAdapter) listView.getAdapter();
	    String[] sItemParts = sra.getItem(position).split(";");
	    if(sItemParts.length == 2)
	    {
		    displayMerchantData(sItemParts[1], true);
		    // When a search item has been clicked, the mask will be hidden
		    this.findViewById(R.id.rlSearchMask).setVisibility(View.GONE);
	    }
	}
	
	/**
	 * Handle a search mask click
	 * @param v
	 */
	public void onSearchMaskClicked(View v){
		findViewById(R.id.rlSearchMask).setVisibility(View.GONE);
	}
	
	/**
	 * View the page for this merchant
	 * @param v
	 */
	public void onViewPageClicked(View v){
		// Find the business asset with the selected ad id, then the page number with this asset
		if(m_sCurrentAdId == null || m_sCurrentAdId.isEmpty()) return;			// Make sure we have a valid id
		Issue issue = m_main.getCurrentIssue();
		for(PAsset asset : issue.assets){
			if(asset.content.contentType.equals("business")){
				for (Map.Entry<String, Verb> entry : asset.content.verbs.entrySet()){
					Verb verb = entry.getValue();
					if(verb.ref != null && verb.ref.equals(m_sCurrentAdId)){
						// Get the asset id
						int iPage = 0;
						for(Page p : issue.pageList){
							if(p.assets != null){
								for(String sAssetID : p.assets){
									if(asset.id.equals(sAssetID)){
										// We have the page that we want to view
										Intent intent = new Intent();
										intent.putExtra("PageNum", iPage);
										setResult(Main.CLIPPER_MERCHANT_INFO, intent);
										// Close this activity
										MerchantInfoActivity.this.finish();
										return;
									}
								}
							}
							iPage++;
						}
					}
				}
			}
		}
	}
	
	public int getPageFromAdId(String sAdId){
		if(sAdId == null || sAdId.isEmpty()) return -1;			// Make sure we have a valid id
		Issue issue = m_main.getCurrentIssue();
		for(PAsset asset : issue.assets){
			if(asset.content.contentType.equals("business")){
				for (Map.Entry<String, Verb> entry : asset.content.verbs.entrySet()){
					Verb verb = entry.getValue();
					if(verb.ref != null && verb.ref.equals(sAdId)){
						// Get the asset id
						int iPage = 0;
						for(Page p : issue.pageList){
							if(p.assets != null){
								for(String sAssetID : p.assets){
									if(asset.id.equals(sAssetID)){
										// We have the page that we want to view
										return iPage;
									}
								}
							}
							iPage++;
						}
					}
				}
			}
		}
		return -1; // Indicate failure
	}
	
	/**
	 * Downloads the image from a URL and saves it to the gallery
	 *
	 */
	private class downloadImageToGalleryTask extends AsyncTask<Void, Void, Void>
	{
		private Context m_context = null;
		private String m_sURL = null;
		private String m_sMessage = null;
		private String m_sTitle = null;
		private String m_sDescription = null;
		private ProgressDialog m_pd = null;
		private boolean m_bSaved = false;
		
		public downloadImageToGalleryTask(Context context, String sMessage, String sURL, String sTitle, String sDescription)
		{
			m_context = context;
			m_sMessage = sMessage;
			m_sURL = sURL;
			m_sTitle = sTitle;
			m_sDescription = sDescription;
		}
		
		@Override
		protected void onPreExecute()
		{
			m_pd = ProgressDialog.show(m_context, m_context.getString(R.string.app_name), m_sMessage);
		}
		
		@Override
		protected Void doInBackground(Void... arg0)
		{
			try
			{
				// Download the image and save it to the gallery
				URL url = new URL(m_sURL);
				InputStream is = url.openConnection().getInputStream();
				Bitmap bmp = BitmapFactory.decodeStream(is); 
				is.close();
				// saved only when an image was decoded and the gallery took it
				m_bSaved = (bmp != null) && (MediaStore.Images.Media.insertImage(MerchantInfoActivity.this.getContentResolver(), bmp, m_sTitle, m_sDescription) != null);
			} catch(Exception e){ /* ignore */}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			if(m_pd != null)
			{
				m_pd.dismiss();
				m_pd = null;
			}
			Toast.makeText(m_context, m_bSaved ? "The image has been saved to your image gallery." : "The image could not be saved.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Handle a DoubleTakeDeals close
	 * @param v
	 */
	public void onCloseDTDClicked(View v){
		findViewById(R.id.rlDTD).setVisibility(View.GONE);
	}
	
	private class ShareWebViewClient extends WebViewClient{
		
		/* (non-Javadoc)
		 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return false;							// Handle this url
		}
	}
	
	// ===========================================================================================
    // Generates the HTML for the deal offer
    // ===========================================================================================
    private String buildDTDOffer(Ad adNode, int iHeight){
    	String sCouponHTML = "";
		
		// Get the location for this coupon
		AdLocation adLocation = null;
		if(adNode.locations != null && adNode.locations.size() > 0){
	    	for(AdLocation loc : adNode.locations){
	    		if(loc.id == adNode.deal.locationID){
	    			// This is the location we want
	    			adLocation = loc;
	    			break;
	    		}
	    	}
		}

    	// Get the dimensions of the coupon
		int iWidth = (int) (iHeight*1.75f);
		sCouponHTML += "<div style='max-width:" + iWidth + "px; min-width:" + iWidth + "px; width=" + iWidth + "px; max-height:" + iHeight + "px; min-height:" + iHeight + "px; height=" + iHeight + "px; background:#FFFFFF; border:1px solid #000000; margin-right:8px;'>";
		// Build each component of the coupon
		sCouponHTML += "<table style='border-spacing:0; margin:0px; min-height:" + iHeight + "px; height:" + iHeight + ";' border='0' cellpadding='0' cellspacing='0' width='100%'>";
		sCouponHTML += "<tr>";
		sCouponHTML += "<td valign='middle' align='center'>";
		sCouponHTML += "<table border='0' cellpadding='0' cellspacing='0'>";
		
		// The logo takes 23% of the coupon width
		int iImageSize = (int) (iWidth*0.23);
		int iLargeFont = (int) (iHeight*0.09);
    	int iSmallFont = (int) (iHeight*0.0635);
    	int iMediumFont = (int) (iHeight*0.078);
		
		// Offer Logo and Percent Off
		sCouponHTML += "<tr><td style='margin-left:4px; margin-top:4px;'><img src='" + htmlEscape(adNode.deal.businessLogoUrl) + "' width='" + iImageSize + "' height='" + iImageSize + "' style='border:1px solid #E5E5E5' /></td></tr>";
		
		String per = "";
		per += (1.0 - adNode.deal.offerPrice / adNode.deal.originalPrice)*100.0;
		if(per.indexOf('.') != -1)
		{
			per = per.substring(0, per.indexOf('.'));
		}
		sCouponHTML += "<tr><td style='background:#000099; color:#FFFFFF; font:bold " + iMediumFont + "px arial,verdana,sans-serif; text-align:center;'>" + per + "% OFF</td></tr>";
		sCouponHTML += "</table>";
		sCouponHTML += "</td>";
		sCouponHTML += "<td valign='middle' align='left' style='padding-left:4px;'>";
		sCouponHTML += "<table border='0' cellpadding='0' cellspacing='4' width='100%'>";
		sCouponHTML += "<tr><td nowrap style='font:bold " + iLargeFont + "px arial,verdana,sans-serif; width:170px; white-space:pre-wrap'>" + htmlEscape(adNode.deal.businessName) + "</td></tr>";
		if(adLocation != null) sCouponHTML += "<tr><td style='font:normal " + iSmallFont + "px arial,verdana,sans-serif;'>" + htmlEscape(adLocation.city) + ", " + htmlEscape(adLocation.state) + "</td></tr>";
		sCouponHTML += "<tr><td style='font:normal " + iMediumFont + "px arial,verdana,sans-serif; white-space:pre-wrap'>" + htmlEscape(adNode.deal.title) + "</td></tr>";
		sCouponHTML += "</table>";
		sCouponHTML += "</td>";
		sCouponHTML += "</tr>";
		sCouponHTML += "<tr>";
		sCouponHTML += "<td colspan='2' style='padding-top:" + iMediumFont + "px;'>";
		sCouponHTML += "<table border='0' cellpadding='0' cellspacing='0' width='100%'>";
		sCouponHTML += "<tr>";
		sCouponHTML += "<td align='center' width='25%'>";
		sCouponHTML += "<div style='font:normal " + iSmallFont + "px arial,verdana,sans-serif'>Reg Price</div>";
		String sOPrice = adNode.deal.originalPrice + "";
		sCouponHTML += "<div style='font:bold " + iLargeFont + "px arial,verdana,sans-serif; color:#666666'>$" + sOPrice.substring(0, sOPrice.indexOf('.')) + "</div>";
		sCouponHTML += "</td>";
		sCouponHTML += "<td align='center' width='25%'>";
		sCouponHTML += "<div style='font:normal " + iSmallFont + "px arial,verdana,sans-serif'>Your Price</div>";
		sOPrice = adNode.deal.offerPrice + "";
		sCouponHTML += "<div style='font:bold " + iLargeFont + "px arial,verdana,sans-serif; color:#FF8C00;'>$" + sOPrice.substring(0, sOPrice.indexOf('.')) + "</div>";
		sCouponHTML += "</td>";
		sCouponHTML += "<td align='center' valign='middle' width='50%'>";
		// The deal: link is handled by the coupon web view client
		sCouponHTML += "<a style='text-decoration:none; display:inline; background:#009900; color:#FFFFFF; font:bold " + iMediumFont + "px arial,verdana,sans-serif; padding:4px 8px 4px 8px; cursor:pointer;' href=\"deal:" + htmlEscape(adNode.deal.buyUrl) + "\")'>View Deal</a>";
		sCouponHTML += "</td>";
		sCouponHTML += "</tr>";
		sCouponHTML += "</table>";
		sCouponHTML += "</td>";
		sCouponHTML += "</tr>";
		sCouponHTML += "</table>";
		sCouponHTML += "</div>";
		
		// Return the dynamic coupon
		return sCouponHTML;
    }
    
	private void showCoupons(CouponWebView wv, int iHeight, String sAdId, int iLocationID)
    {
		Issue issue = m_main.getCurrentIssue();
		if(issue == null) return;
		// Loop through the ads to get the one identified
		for(Ad ad : issue.ads)
		{
			if(ad.id.equals(sAdId))
			{
				// Initialize the web view
				wv.setWebViewClient(new CouponWebViewClient(this));

				String sHTML = "<html><body style='padding:0; margin:0; background-color:#DDD9CC;'><table border='0' callspacing='0' cellpadding='0'><tr>";			// Add the coupons here
				
				// If a dynamic coupon exists, it will be the first one
				if(ad.deal != null){
					String sOffer = buildDTDOffer(ad, (int) (iHeight / metrics.density) - (int) (6*metrics.density));
					if(sOffer != null && sOffer.length() > 0) sHTML += "<td>" + sOffer + "</td>";
				}
				
				// If there are any coupons for this location, include them here
				for(Coupon coupon : ad.coupons)
				{
					if(coupon.locationId == iLocationID){
				    	sHTML += "<td><a href='coupon:" + coupon.locationOfferID + "'><img height='" + ((int) (iHeight / metrics.density) - (int)(6*metrics.density)) + "' style='margin-right:8px; margin-top:2px; border:1px solid #000000;' src='" + htmlEscape(coupon.couponImage) + "' id='" + coupon.locationOfferID + "' /></a></td>";
					}
				}
				
				// Include the ad if there is one
				if(ad.deal != null && ad.adImage != null && ad.adImage.length() > 0){
					sHTML += "<td><a href='ad:" + htmlEscape(ad.id) + "'><img height='" + ((int) (iHeight / metrics.density) - (int)(6*metrics.density)) + "' style='margin-top:2px; border:1px solid #000000;' src='" + htmlEscape(ad.adImage) + "' id='ad:" + htmlEscape(ad.id) + "' /></a></td>";
				}
				
				sHTML += "</tr></table></body><html>";
				
				wv.loadDataWithBaseURL(null, sHTML, "text/html", "utf-8", null);
				
				break;			// We have the ad we were looking for
			}
		}
    }
}
