package com.calmevel.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calmevel.Utilities.MessageBox;
import com.calmevel.common.Controls.ArticleListView;
import com.calmevel.common.Controls.BookmarkListView;
import com.calmevel.common.Controls.IssueListView;
import com.calmevel.common.Controls.MagazineGallery;
import com.calmevel.common.Controls.MainImageGallery;
import com.calmevel.common.Controls.MyWebView;
import com.calmevel.common.Controls.SlideGallery;
import com.calmevel.common.Geo.GeoManager;
import com.calmevel.common.dataClasses.Article;
import com.calmevel.common.dataClasses.Bookmark;
import com.calmevel.common.dataClasses.DBAdapter;
import com.calmevel.common.dataClasses.DNode;
import com.calmevel.common.dataClasses.InstallData;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.Magazine.IssueRef;
import com.calmevel.common.dataClasses.Magazine.Library;
import com.calmevel.common.dataClasses.Magazine.LibraryUserField;
import com.calmevel.common.dataClasses.Magazine.Magazine;
import com.calmevel.common.dataClasses.PAsset;
import com.calmevel.common.dataClasses.Page;
import com.calmevel.common.dataClasses.TouchEvent;
import com.calmevel.common.dataClasses.Verb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Main screen of the app. It shows the splash layout, loads the library and the local packages,
 * then switches to the main layout. That layout hosts the page gallery, the issue list, the
 * magazine gallery, bookmarks, search and the optional user-info form. Fields that point at views
 * are null until getControls() runs after setContentView(R.layout.main).
 */
public class GHI1Activity extends Activity {
	// library URL and library ID
	private String sLibraryURL = "library-sample";
	// package URL
	private String packageURL = "http://packages.example/api/v2/Search()?$filter=IsLatestVersion&$orderby=Id&$skip=0&$top=30&targetFramework=''&includePrerelease=false";
	// Flurry ID
	private String m_sFlurryID = "FLURRY_API_KEY";
	// this issue
	private String m_sThisIssue = "issue-sample";
	// list of magazine IDs
	private String m_sMagazineIDs = "";
	// main application object reference
	Main m_main = null;
	// constant for hint delay (milliseconds)
	final static int HINT_DELAY = 2000;
	// flag that controls display of 'Update Available' warning
	boolean m_bUpdateWarningDisplayed = false;
	// available reference for current issue offset
	int m_iCurrentIssue = 0;
	// last position of screen tap
	PointF lastXY = new PointF();
	// last type of control clicked
	int m_lastCtrlType = -1;
	// last position for Flurry page tracking
	int m_iLastFlurryPosition = -1;
	// reference to bookmark overlay
	LinearLayout m_bookmarkOverlay = null;
	// reference to myTouchEvent for screen touch processing
	myTouchEvent m_touchEvent = null;
	// reference to issues list
	IssueListView m_ilvIssues = null;
	// Reference to greying view
	View m_vShader = null;
	// Reference to main image Gallery
	MainImageGallery m_gMainImage = null;
	// Reference to add/remove bookmark button on bookmark overlay
	Button m_btnAddRemoveBookmark = null;
	// Reference to bookmark list view
	RelativeLayout m_bookmarkListOverlay = null;
	// Asset handler
	AssetHandler m_assetHandler = null;
	// magazine gallery
	MagazineGallery m_magazineGallery = null;
	// Handler for page timer
	Handler m_pageTimerHandler = null;
	// Page timer
	PageTimer m_pageTimer = null;
	// Issue update timer Handler
	Handler m_issueUpdateTimerHandler = null;
	// Issue update timer
	IssueUpdateTimer m_issueUpdateTimer = null;
	// manager for GPS tracking
	GeoManager m_geoManager = new GeoManager(this);
	// scroll value
	int m_iScrollValue = 0;
	// flag to mark whether article title is displayed
	boolean m_bTitleDisplayed = false;
	
	// this is the on create method and called when the app is launched (only once)
	@Override
	public void onCreate(Bundle savedInstanceState) {	
	    super.onCreate(savedInstanceState);

	    // get reference to Application object to store global variables
		m_main = (Main)getApplicationContext();
		m_main.debug("GHI1Activity:onCreate() - called");
	    
	    // get library URL and set in m_main
		sLibraryURL = getString(R.string.library_url);
		
		// Get package URL
		packageURL = getString(R.string.package_url);

		// Get Flurry ID
		m_sFlurryID = getString(R.string.flurry_id);
		if (m_sFlurryID == null)
			m_sFlurryID = "";
		
		// Get this issue
		m_sThisIssue = getString(R.string.this_issue); 

		// store magazine IDs
		m_sMagazineIDs = getString(R.string.magazine_id);
		
		// Hide window title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// FEATURE_NO_TITLE above must be requested before the first setContentView() below,
		// otherwise Android throws. Keep both window calls ahead of the splash layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Dispay splash screen and hide title bar so we have full screen
		m_main.debug("GHI1Activity:onCreate() - Displaying splash screen at full screen");
		setContentView(R.layout.splash);
		
		// are they using the splash image?
		String sUseSplashImage = getString(R.string.use_splash_image);
		
		// The test ignores case: "False" or "FALSE" also hide the splash image. Any other text
		// keeps it.
		if ((sUseSplashImage != null) && (sUseSplashImage.toLowerCase().compareTo("false") == 0)) {
			findViewById(R.id.ivSplashImage).setVisibility(View.GONE);
		}
			
		// load custom fonts if any
		try {
			// load lightweight font
			Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Thin.otf");
		
			// A missing or unreadable font ends in the empty catch, and the text views keep their
			// default typeface.
			if (tf != null)
				((TextView)findViewById(R.id.tvLightText)).setTypeface(tf);
			
			// load the heavyweight font
			tf = Typeface.createFromAsset(getAssets(), "fonts/Gotham-Bold.otf");
			
			if (tf != null)
				((TextView)findViewById(R.id.tvHeavyText)).setTypeface(tf);
		}
		catch (Exception e) {
			
		}
		
		// check external media
		checkExternalMedia();
		
		// check whether GPS should be enabled
		checkGPS();
		
		// get library version from cache\library\*.mspec
		String sMspecVersion = getLibraryVersion();
		// Null means no cached .mspec was found or it could not be read. It is passed to the
		// download as it is.
		if (sMspecVersion == null) {
			m_main.debug("GHI1Activity:onCreate() - getLibraryVersion() returned NULL");
		}
		else {
			m_main.debug("GHI1Activity:onCreate() - getLibraryVersion() returned " + sMspecVersion);
		}
		
	    // get or create the library and set it in the magazine gallery
	    try {
	    	((TextView)findViewById(R.id.tvLoadingText)).setText(getString(R.string.retrieving_library));
	    	
	    	m_main.debug("GHI1Activity:onCreate() - Attempting to load library version " + sMspecVersion + " from " + sLibraryURL);
	    	
	    	// All later setup runs inside this callback and the nested default-package callback.
	    	// The main layout, the controls and the timers exist only after the library download
	    	// has finished.
	    	Library.downloadLibraryAsync dl = new Library.downloadLibraryAsync(this, sLibraryURL, sMspecVersion, false, new Library.DownloadLibraryI() {
				public void libraryDownloaded(Library library) {
					// look for failure here
					if (library != null) {
						// Counts the magazines in the downloaded library.
						int iMax  = library.magazines.size();
						m_main.debug("GHI1Activity:onCreate() - Library was loaded, contains " + iMax + " magazines");
						
						// library might have magazine IDs not present so collect those
						if ((iMax != 0) && ((m_sMagazineIDs == null) || ((m_sMagazineIDs.length() == 0)))) {
							// Builds a comma-separated ID list when none was configured. Magazines
							// "a", "b", "c" give "a,b,c", with no trailing comma.
							String s = "";
							for (int i = 0; i < iMax; i++) {
								m_main.debug("GHI1Activity:onCreate() - Magazine ID " + library.magazines.get(i).id);
								s += library.magazines.get(i).id;
								if (i < (iMax - 1))
									s += ",";
							}
							
							m_sMagazineIDs = s;
						}
					}
					else {
						// With no library the app can only show the error and exit. The return
						// keeps the code below from running with a null library.
						new MessageBox(GHI1Activity.this, getString(R.string.app_name), getString(R.string.library_error), 
								MessageBox.MessageBox_OK, new MessageBox.MessageBoxI() {
									public void onMessageButtonClicked(int iButton) {
										// nothing left to do but exit the app
										System.exit(0);
									}
						}).show();
						return;
					}
					
					// The library must be set before the default package is created.
					// processAvailablePackages() and the rest of the callback read m_main.library.
					m_main.library = library;
					
					// create default package
				    ((TextView)findViewById(R.id.tvLoadingText)).setText(getString(R.string.creating_default_package));
				    m_main.debug("GHI1Activity:onCreate() - Attempting to create a default package");
				    
				    PackageData.createDefaultPackage(GHI1Activity.this, getString(R.string.install_folder), false, new PackageData.DefaultPackageDataI() {
				    	
						public void defaultPackageCreated(boolean bCreateOK) {
							// -1 means there is no page to restore. It stays -1 when there are no
							// local packages.
							int iLastReadPage = -1;
							m_main.debug("GHI1Activity:onCreate() - defaultPackageCreated bCreateOK=" + bCreateOK);
							
							// create issue list from local packages 
							m_main.issueList = PackageData.getAvailableLocalPackages(GHI1Activity.this, m_sMagazineIDs, getString(R.string.install_folder));
							
							// Sets m_main.currentIssue and returns the saved page offset, or -1 if
							// none.
							if (m_main.issueList.size() > 0) {
								// process available packages
								iLastReadPage = processAvailablePackages();				
							}
						    
						    // display main activity layout
						    setContentView(R.layout.main);
						    
						    // is this the clipper?
						    if (m_main.isClipper) { 
						    	// set listener for search strings
						    	((EditText)findViewById(R.id.etMSearch)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
						    		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						    			boolean bResult = false;
						    			
						    			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						    				onSearchClicked(null);
						    				bResult = true;
						    			}
										
										return(bResult);
									}
								});
						    }
						    
						    // set the width of the Articles relative layout so it's half the screen width. It's 
						    // hidden but we need this for animation
						    int iScreenWidth = m_main.display.getWidth();
						    // The article panel is half the screen width, e.g. 400 px on an 800 px
						    // screen. It needs a fixed width while hidden because its slide
						    // animation uses it.
						    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iScreenWidth / 2, ViewGroup.LayoutParams.MATCH_PARENT);
						    findViewById(R.id.rlArticles).setLayoutParams(lp);
						
						    // get layout controls
						    getControls();
	
						    // instantiate our myTouch class
						    m_touchEvent = new myTouchEvent();
						    
						    // set listener for Additional Issues button
						    m_ilvIssues.setOnAdditionalIssuesClickListener(new AdditionalIssuesClass());
						    
						    // set listener for issues in the details list
						    m_ilvIssues.setOnItemClickListener(new issueListListenerClass());
						    
						    // set listener for the search results listview
						    ((ListView)findViewById(R.id.lvMSearch)).setOnItemClickListener(new SearchListenerClass());
						    
						    // if this isn't clipper, set click listener for magazine gallery
						    if (m_main.isClipper == false) {
						    	// set listener on magazine gallery
						    	m_magazineGallery.setOnItemClickListener(new MagazineClickListener());
						    	
						    	// initialize the magazine gallery with the names of the magazines
						    	m_magazineGallery.initialize();
						    }
						    
						    // Both counters feed only the debug line below.
						    int cMagazine = -1;
						    int cIssue = -1;
						    
						    // initialize the main image gallery
						    m_gMainImage.initGallery(GHI1Activity.this);
						    
						    // jump to the last read page, if any
						    if (iLastReadPage != -1) {
							    // A saved page past the end of the current issue's page list falls
							    // back to the first page.
							    if (iLastReadPage >= m_main.getCurrentIssue().pageList.size())
							    	iLastReadPage = 0;
							    
							    // set selection in image gallery to the last read page so the image is displayed
							    m_gMainImage.setSelection(iLastReadPage);
							    
							    // find the current issue among the library's magazines
							    String sCurrentId = m_main.getCurrentIssue().id;
							    m_main.debug("Looking for issue " + sCurrentId);
							    
							    // The labeled break leaves both loops at the first matching
							    // IssueRef that is loaded.
							    findRef:
							    for (Magazine m : m_main.library.magazines) {
							    	for (IssueRef ir : m.issueRefs) {
							    		if (ir.id.equals(sCurrentId)) {
							    			if (ir.isLoaded) {
							    				m_main.debug("Found issue " + sCurrentId + ", magazine " + cMagazine + ", issue " + cIssue);
							    				break findRef;
							    			}
							    		}
							    		cIssue++;
							    	}
							    	
							    	cMagazine++;
							    }
						    }
						    
						    // turn on the webview scroll callback
						    m_gMainImage.setWebScrollCallback(new MyWebViewScrollClass());
						    
						    // create the asset handler
						    m_assetHandler = new AssetHandler(GHI1Activity.this, GHI1Activity.this);
						    
						    // add click handler for MainImageView
						    m_gMainImage.setAssetClickCallback(m_assetHandler);
						    
						    // add click handler for MainImageGallery
						    m_gMainImage.setWebViewClickCallback(m_assetHandler);
						    
						    // add long click handler
						    m_gMainImage.setWebViewLongClickCallback(new MyWebViewLongClickClass());
						    
						    // create page timer and handler
						    m_pageTimer = new PageTimer(GHI1Activity.this);
						    // Both handlers are created on this thread, so the runnables they post
						    // run on the same looper.
						    m_pageTimerHandler = new Handler();
						    
						    // create issue update timer and handler
						    m_issueUpdateTimer = new IssueUpdateTimer(GHI1Activity.this);
						    m_issueUpdateTimerHandler = new Handler();
						    // 6 * (1000 * 60 * 60) = 21,600,000 ms, i.e. six hours.
						    // IssueUpdateTimer.run() only calls checkForUpdates() and never posts
						    // itself again, so this check fires once per activity instance.
						    m_issueUpdateTimerHandler.postDelayed(m_issueUpdateTimer, 6 * (1000 * 60 * 60));
						    
						    // set on item selected listener to the image gallery
						    m_gMainImage.setOnItemSelectedListener(new ImageChangeClass());
						    
						    // set listener for the article list clicks
						    ArticleListView alv = (ArticleListView)findViewById(R.id.alvArticles);
						    alv.setOnItemClickListener(new ArticleListClick());
						    
						    String sSubscribedIDs;
						    Magazine m = m_main.getCurrentMagazine();
						    
						    // Only the exact lowercase text "true" selects the magazine gallery
						    // first. Any other value shows the issue list.
						    String sShowMagazinesFirst = getString(R.string.show_magazines_first);
						    if (sShowMagazinesFirst == null)
						    	sShowMagazinesFirst = "false";
						    
						    // if there's no current magazine then there's no current issue 
						    if (m != null) {
						    	// A current magazine means the user has opened an issue before.
						    	m_main.debug("GHI1Activity:onCreate() - there is a current magazine");
						    	
						    	// there's a current magazine so the article title must be displayed since the user had been here before
						    	m_bTitleDisplayed = true;
						    	
						    	// Opening and closing the adapter straight away makes sure the
						    	// database tables exist before the subscribed list is read.
						    	if (m_main.isClipper) {
						    		m_main.debug("GHI1Activity:onCreate() - isClipper, open data adapter so the data tables are created");
							    	// created here to ensure the datatabase data tables are created
							    	DBAdapter adapter = new DBAdapter(GHI1Activity.this);
							    	adapter.open();
							    	adapter.close();
						    	
							    	sSubscribedIDs = m_main.getSubscribedListFromDB();
							    	
							    	m_main.debug("GHI1Activity:onCreate() - subscribed IDs=" + sSubscribedIDs);
						    	}
						    	else {
						    		// the list of subscribed issues is the list of available magazines
						    		sSubscribedIDs = m_sMagazineIDs;
						    		
						    		m_main.debug("GHI1Activity:onCreate() - not clipper, subscribed IDs=" + sSubscribedIDs);	
						    	}
	
						    	// check if it exists and remove if so
						    	m_main.debug("GHI1Activity:onCreate() - Checking subscribed modifications and updating issue list view");
						    	// This only deletes database rows. The sSubscribedIDs string is
						    	// unchanged.
						    	checkSubscribedModifications(sSubscribedIDs);
						    	
						    	// set subscribed ids (clipper) or the current magazine's id in m_ilvIssues
						    	m_ilvIssues.updateIssueList(m_main.isClipper ? sSubscribedIDs : m.id);
	
						    	// fade in the vShader
						    	findViewById(R.id.vShader).setVisibility(View.VISIBLE);
	
						    	// library may have not been loaded OK
								if (m_main.library != null) {
							    	// this displays the issue list
							    	m_main.debug("GHI1Activity:onCreate() - m_main.library is NOT NULL, display issue list");
							    	m_assetHandler.displayIssueList(true);
							    }
								
							    if (m_main.currentIssue >= 0) {
							    	String sDefID = m_main.issueList.get(m_main.currentIssue).id;
							    	m_main.debug("GHI1Activity:onCreate() - m_main.currentIssue >= 0, look for " + sDefID);
							    	
							    	for (IssueRef ref : m.issueRefs) {
							    		if (ref.id.equals(sDefID) == true) {
							    			m_main.debug("GHI1Activity:onCreate() - Found " + sDefID + ", apply issue details and return");
							    			// The return leaves the whole callback, so the
							    			// startup-slide block at the end does not run on this
							    			// path.
							    			applyIssueDetails(m.issueRefs.indexOf(ref), ref);
											return;
							    		}
							    	}
							    }
							    
							    // there is no default issue, just get the first IssueRef
							    m_main.debug("GHI1Activity:onCreate() - No current issue, apply details of first found issue");
							    // Expects the current magazine to have at least one IssueRef.
							    applyIssueDetails(0, m.issueRefs.get(0));
						    }
						    else {
						    	// there's no current issue, the user hasn't been here before
						    	m_main.debug("GHI1Activity:onCreate() - there is no current magazine");
						    	
						    	// this will have magazine IDs for non-clipper apps and issue IDs for clipper apps
								sSubscribedIDs = "";
								
						    	if (m_main.isClipper) {
							    	// get subcribed issues, joined with commas; "" with none
							    	sSubscribedIDs = m_main.getSubscribedListFromDB();
							    	
							    	m_main.debug("GHI1Activity:onCreate() - isClipper is TRUE, subscribed IDs=" + sSubscribedIDs);
								}
						    	else {
						    		// the list of subscribed issues is the list of available magazines
						    		sSubscribedIDs = m_sMagazineIDs;
						    		
						    		m_main.debug("GHI1Activity:onCreate() - NOT Clipper, Subscribed IDs=" + sSubscribedIDs);
						    	}
						    	
						    	m_main.debug("GHI1Activity:onCreate() - Checking subscribed modifications and updating issue list");
						    	checkSubscribedModifications(sSubscribedIDs);
						    	
						    	// set subscribed ids as string representation in m_ilvIssues
						    	m_ilvIssues.updateIssueList(sSubscribedIDs);
	    						
						    	// library may have not been loaded OK
								if (m_main.library != null) {
							    	// display either the issue list or the magazine list, value determined earlier
							    	if (sShowMagazinesFirst.equals("true")) {
							    		displayMagazineGallery(true);
							    	}
							    	else {
							    		m_assetHandler.displayIssueList(true);
							    	}
							    }
								
							    // there's no current issue, use first IssueRef found if clipper
							    if (m_main.isClipper) {
							    	m_main.debug("GHI1Activity:onCreate() - isClipper is TRUE, use first IssueRef found");
							    	// In Clipper apps the first entry of the issue list view is
							    	// shown, not the first ref of a magazine; none with no subscription.
							    	IssueRef issueRef = m_ilvIssues.getIssueRefs().isEmpty() ? null : m_ilvIssues.getIssueRefs().get(0);
							    	if (issueRef != null)
							    		applyIssueDetails(0, issueRef);
							    }
							    else {
							    	if (sShowMagazinesFirst.equals("true") == false) {
							    		// get the current magazine
							    		Magazine magazine = m_ilvIssues.getMagazine();
							    		if (magazine != null) {
							    			m_main.debug("GHI1Activity:onCreate() - Not Clipper, use first IssueRef in IssueListView found magazine");
							    			IssueRef issueRef = magazine.issueRefs.get(0);
							    			if (issueRef != null)
							    				applyIssueDetails(0, issueRef);
							    		}
							    		else
							    			m_main.debug("GHI1Activity:onCreate() - Not clipper and not magazine found in IssueListView");
							    	}
							    }
						    }
						    
						    // is there a library startup slide?
						    if (m_main.library.libraryStartup != null) {
						    	// Slides run only when the startup block is enabled, has slides,
						    	// and no saved user file exists yet.
						    	if (m_main.library.libraryStartup.bEnabled) {
						    		if (m_main.library.libraryStartup.slides != null) {
						    			if (m_main.library.libraryStartup.slides.size() != 0) {
						    				// if the file with userinfo exists, there's no need to run the slides
						    				if (m_main.doesUserFileExist() == false) {
						    					// get slide height and width
						    					String sWidth = m_main.library.libraryStartup.options.get("width");
						    					String sHeight = m_main.library.libraryStartup.options.get("height");
						    					
						    					if ((sWidth != null) && (sHeight != null)) {
						    						m_main.debug("GHI1Activity:onCreate() - Slide width=" + sWidth + ", height=" + sHeight);
						    						
							    					// convert width and height given 
							    					int iWidth = (int)(Integer.parseInt(sWidth) * m_main.metrics.density); 
							    					int iHeight = (int)(Integer.parseInt(sHeight) * m_main.metrics.density); 
							    		    
							    					// center slide horizontally
							    					int iLeft = ((m_main.metrics.widthPixels) - iWidth);
							    					
							    					// center slide vertically
							    					int iTop = ((m_main.metrics.heightPixels) - iHeight);
							    		    
							    					// Centres the slide: on a 1080 px screen a 600 px
							    					// slide gets (1080 - 600) / 2 = 240. A slide wider
							    					// or taller than the screen is pinned to 0 instead
							    					// of going negative.
							    					if (iLeft > 0)
							    						iLeft = iLeft / 2;
							    					else
							    						iLeft = 0;
							    					
							    					if (iTop > 0)
							    						iTop = iTop / 2;
							    					else
							    						iTop = 0;
							    					
							    					RelativeLayout.LayoutParams slp = new RelativeLayout.LayoutParams(iWidth, iHeight);
							    					slp.topMargin = iTop;
							    					slp.leftMargin = iLeft;
							    					
							    					findViewById(R.id.gSlides).setLayoutParams(slp);
							    						
							    					m_main.debug("GHI1Activity:onCreate() - starting slide gallery");
							    					((SlideGallery)findViewById(R.id.gSlides)).initGallery(null, m_main.library, new SlideGallery.sendFormURLDataAsyncI() {
							    						public void dataSent(boolean bNoError) {
							    							m_main.debug("GHI1Activity:onCreate() - Slide gallery dataSent(bNoError=" + bNoError + ")");
							    							
							    							findViewById(R.id.rlSlideMask).setVisibility(View.GONE);
							    						}
							    					});
							    						
							    					// The mask is shown after the gallery is set up, and
							    					// the gallery's dataSent callback hides it again.
							    					findViewById(R.id.rlSlideMask).setVisibility(View.VISIBLE);
						    					}
						    					else {
						    						m_main.debug("GHI1Activity:onCreate() - width or height is null, can't display slide gallery");
						    					}
					    					}
					    					else {
						    					m_main.debug("GHI1Activity:onCreate() - user file exists, no need to start slide gallery");
					    					}
						    			}
						    			else {
							    			m_main.debug("GHI1Activity:onCreate() - m_main.library.libraryStart.slides is zero length");
						    			}
						    		}
						    		else {
						    			m_main.debug("GHI1Activity:onCreate() - m_main.library.libraryStartup.slides is NULL");
						    		}
						    	}
						    	else {
						    		m_main.debug("GHI1Activity.onCreate() - libraryStartup is NOT ENABLED");
						    	}
						    }
						    else {
						    	m_main.debug("GHI1Activity:onCreate() - m_main.library.libraryStartup is NULL");
						    }
						}
				    });
				}
			});

	        // The try only covers building and starting the task. Exceptions inside the callbacks
	        // happen later and are not caught here.
	        // seed the bundled library into the cache first, so there is one without the server
	        Library.createDefaultLibrary(this, new Library.DefaultLibraryDataI() {
	        	public void defaultLibraryCreated(boolean bCreated) {
	        		dl.execute();
	        	}
	        });
		} 
	    catch (Exception e) {
		}
	}
	
	/**
	 * Removes subscriptions named in the library's modification list. Does nothing when the
	 * library is null or has no modifications.
	 */
	public void checkSubscribedModifications(String sSubscribedIDs) {
		if (m_main.library != null) {
			// are there any modifications to the library?
			if (m_main.library.modifications.size() > 0) {
				m_main.debug("GHI1Activity:checkSubscribedModifications() - There are modifications to this library");
				
				// subscribed IDs is a CSV list that includes magazine IDs and/or issue IDs
				for (String sModification : m_main.library.modifications) {
					m_main.debug("GHI1Activity:checkSubscribedModifications() - Found modification " + sModification);
					
					String[] sModParts = sModification.split(":");
					// An entry must split into exactly two parts, e.g. "x:issue42" gives issue ID
					// "issue42". Entries with no colon or more than one are skipped. The check
					// below is a plain substring test on the CSV text, so an ID that is part of a
					// longer subscribed ID also matches.
					if (sModParts.length == 2) {
						m_main.debug("GHI1Activity:checkSubscribedModifications() - Modification is properly formatted");
		
						// is issueId to be deleted subscribed?
						if (sSubscribedIDs.indexOf(sModParts[1]) != -1) {
							m_main.debug("GHI1Activity:checkSubscribedModifications() - Issue subscribed, removing subscription");
							
							// create the data adapter
							DBAdapter adapter = new DBAdapter(GHI1Activity.this);
							adapter.open();
							adapter.deleteSubscribedIssue(sModParts[1]);
							adapter.close();
						}
					}
				}
			}
			else
				m_main.debug("GHI1Activity:checkSubscribedModifications() - m_main.library.modifications.size() is ZERO");
		}
		else
			m_main.debug("GHI1Activity:checkSubscribedModifications() - m_main.library IS NULL");
	}
	
	// called when options menu is prepared: opens the first asset on the current page
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Uses the menu key as a shortcut: it opens the first asset of the current page. The menu
		// itself is never shown because this returns false.
		Issue issue = m_main.getCurrentIssue();
		
		if (issue != null) {
			if (m_gMainImage != null) {
				int iPos = m_gMainImage.getSelectedItemPosition();
				
				// -1 means the gallery has no selection.
				if (iPos >= 0) {
					if (issue.pageList.get(iPos).assets.size() != 0) {
						String sAssetID = issue.pageList.get(iPos).assets.get(0);
						m_assetHandler.onAssetClicked(sAssetID, false);
					}
				}
			}
		}
	
		return(false);
	}
	
	/**
	 * Returns the text of the first <version> element in the first .mspec file found in
	 * cache/library. Returns null if the folder is missing, no .mspec exists, or the file cannot
	 * be parsed.
	 */
	private String getLibraryVersion() {
		String sMspecVersion = null;
		String sLibraryPath = getCacheDir().getAbsolutePath() + "/library";
		
		m_main.debug("GHI1Activity:getLibraryVersion() - getting files in " + sLibraryPath);
    	
		// listFiles() returns null when the folder does not exist.
		File fileList[] = new File(sLibraryPath).listFiles();
		
		if (fileList != null) {
			for (File file : fileList) {
				// get filename
				String sFilename = file.getName();
				
				// is this a .mspec file?
				if (sFilename.endsWith(".mspec")) {
					m_main.debug("GHI1Activity:getLibraryVersion() - found mspec as " + sFilename);
					
					InputStream is = null;
					
					try {
						is = new FileInputStream(sLibraryPath + "/" + sFilename);

						// Used to parse the library.xml
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						// don't expand entity references in the cached file
						dbf.setExpandEntityReferences(false);
						DocumentBuilder db = dbf.newDocumentBuilder();
						Document doc = db.parse(is);
						is.close();
						NodeList entries = doc.getDocumentElement().getElementsByTagName("version");
						
						// Return value if found
						if (entries != null) {
							// A file with no <version> element makes item(0) null. The exception
							// is caught and the method returns null.
							sMspecVersion = entries.item(0).getTextContent();
							m_main.debug("GHI1Activity:getLibraryVersion() - version found: " + sMspecVersion);
						}
					} 
					catch (Exception e) {
						m_main.debug("GHI1Activity:getLibraryVersion() - Exception: " + e.getMessage());
					}
					finally {
						// closed also when parsing failed
						try {
							if (is != null) is.close();
						}
						catch (Exception e) {
						}
					}
					
					// only the first .mspec file is examined
					break;
				}
			}
		}
		else {
			m_main.debug("GHI1Activity:getLibraryVersion() - folder.list() returned NULL");
		}
		
		return(sMspecVersion);
	}
	
	/**
	 * Must run after setContentView(R.layout.main); before that, findViewById() returns null for
	 * these IDs.
	 */
	private void getControls() {
		m_bookmarkOverlay = (LinearLayout)findViewById(R.id.rlBookmarkOverlay);
		m_bookmarkListOverlay = (RelativeLayout)findViewById(R.id.llBookmarkListOverlay);
		m_btnAddRemoveBookmark = (Button)findViewById(R.id.btnAddRemoveBookmark);
		
		// add click listeners for the bookmark list
		((ListView)findViewById(R.id.lvBookmarkListView)).setOnItemClickListener(new BookmarkItemClickListener());
		
		m_gMainImage = (MainImageGallery)findViewById(R.id.gMainImage);
		m_ilvIssues = (IssueListView)findViewById(R.id.ilvIssues);
		m_magazineGallery = (MagazineGallery)findViewById(R.id.mgMagazines);
		m_vShader = findViewById(R.id.vShader);
	}
	
	/**
	 * Opens the bookmarked issue at the bookmarked page. A bookmark whose issue is no longer
	 * installed only closes the overlays.
	 */
	public class BookmarkItemClickListener implements AdapterView.OnItemClickListener {
		public BookmarkItemClickListener() {
			
		}
		
		public void onItemClick(AdapterView<?> parent, View itemView, int iPosition, long iID) {
			// get item at position and make sure it's valid
			BookmarkListView blv = (BookmarkListView)parent;
			Bookmark bookmark = (Bookmark)blv.getItemAtPosition(iPosition);
			
			m_main.debug("GHI1Activity:BookmarkItemClickListener:onItemClick(position=" + iPosition + ") called");
			
			// get the list overlay and hide it
			m_bookmarkListOverlay.setVisibility(View.INVISIBLE);

			// do shader clicked
			onShaderClicked(null);

			// Index of the matching issue in m_main.issueList; it becomes m_main.currentIssue.
			int iIssueCount = 0;
			
			// go through issue list looking for bookmark issue ID
			for (Issue cIssue : m_main.issueList) {
				if (cIssue.id.equals(bookmark.issue.id) == false) {
					iIssueCount++;
					continue;
				}
				
				// found it
				m_main.currentIssue = iIssueCount;

				// re-initialize the gallery
				m_gMainImage.initGallery(GHI1Activity.this);

				// jump to selected page
				m_gMainImage.setSelection(bookmark.page);

				// refresh the article list view
				ArticleListView alv = (ArticleListView)findViewById(R.id.alvArticles);
				alv.refresh();
				
				// mark current page in preferences and Flurry
				GHI1Activity.this.m_main.saveLastReadPage(cIssue, bookmark.page);

				// hide the shader
				m_vShader.setVisibility(View.INVISIBLE);

				// all done
				break;
			}
		}
	}
	
	// check whether external media exists...quit if not
	public void checkExternalMedia() {
		// get external storage state
		String sState = Environment.getExternalStorageState();
		m_main.debug("GHI1Activity:checkExternalMedia() - state=" + sState);
		
		// is everything ok?
		if (!sState.equals(Environment.MEDIA_MOUNTED)) {
			// no...display message box and quit
			new MessageBox(this, getString(R.string.app_name), getString(R.string.no_memory), MessageBox.MessageBox_OK, 
					new MessageBox.MessageBoxI() {
						// finish() only runs from the button callback, so onCreate carries on
						// until the user taps it.
						public void onMessageButtonClicked(int iButton) {
							// quit app
							finish();
						}
			}).show();
		}
	}
	
	/**
	 * GPS tracking starts only when the enableGPS resource equals "yes", ignoring case.
	 * onDestroy() applies the same test before stopping it.
	 */
	public void checkGPS() {
		// get the value in the strings file
		String sEnableGPS = getString(R.string.enableGPS);
		
		if (sEnableGPS != null) {
			m_main.debug("GHI1Activity:checkGPS() - enableGPS=" + sEnableGPS);
			
			if (sEnableGPS.equalsIgnoreCase("yes")) {
				m_main.debug("GHI1Activity:checkGPS() - Enabling GPS");
				m_geoManager.addCallback(new GeoManager.GeoManagerI() {
					public void onLocationChanged(Location location) {
						m_main.debug("GHI1Activity:checkGPS():onLocationChanged() called");
					}

					public void onTimeout() {
						m_main.debug("GHI1Activity:checkeGPS():onTimeout() called");
					}
				});
				
				m_main.debug("GHI1Activity:checkGPS() - calling startLocationing()");
				m_geoManager.startLocationing();
			}
		}
		
		m_main.debug("GHI1Activity:checkGPS() - enableGPS is NULL, do nothing");
	}
	
	/**
	 * Marks library refs that have local packages as loaded and picks the current issue. It then
	 * runs the update check and returns the saved page offset. The last matched ref wins as the
	 * default issue. A matching last-read issue then overrides that choice.
	 */
	public int processAvailablePackages() {
		int iLastReadPage = -1;
		
		// has the issue already been loaded?
		if (m_main.issueList.size() > 0) {
    		// set default issue in preference store if it's not already done
    		String sDefaultIssue = "";
    		
    		// library may not have been loaded properly
    		if (m_main.library != null) {
		    	// go through magazines looking for default issues
		    	for (Magazine magazine : m_main.library.magazines) {
		    		m_main.debug("GHI1Activity:processAvailablePackages() - looking for IssueRefs in magazine " + magazine.id);
		    		
		    		// go through issue refs looking for default issues
		    		for (IssueRef issueRef : magazine.issueRefs) {
		    			// look through all issues and see if they contain this issue ref
		    			m_main.debug("GHI1Activity:processAvailablePackages() - looking for Issues in IssueRef " + issueRef.id);
		    			
		    			for (Issue issue : m_main.issueList) {
		    				// match each local issue to an issue ref in the library
		    				if (issue.id.equalsIgnoreCase(issueRef.id)) {
		    					m_main.debug("GHI1Activity:processAvailablePackages() - Found issue " + issueRef.id + ", marking as loaded and the current default issue");
		    					
		    					// Each match overwrites DefaultID, so the stored value ends as the
		    					// last matched ref across all magazines.
		    					issueRef.isLoaded = true;
				    			sDefaultIssue = issueRef.id;
				    			
				    			// set shared preference "DefaultID" to this issueRef ID
				    			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(m_main).edit();
				    			editor.putString("DefaultID", issueRef.id);
				    			editor.commit();
		    					break;
				    		}
				    	}
		    		}
		    	}
    		}
	    	else
	    		m_main.debug("GHI1Activity:processAvailablePackages() - m_main.library is NULL");
    		
	    	// some apps won't have a currentIssueID if none of the magazines has a default marked in the mspec
	    	if (sDefaultIssue.length() == 0) {
	    		m_main.debug("GHI1Activity:processAvailablePackages() - There is no default issue, set DefaultID to empty string");
	    		PreferenceManager.getDefaultSharedPreferences(m_main).getString("DefaultID", "");
	    	}
	    	
	    	// is there a default issue?
	    	if (sDefaultIssue.length() > 0) {
	    		m_main.debug("GHI1Activity:processAvailablePackages() - There is a default issue, find it by ordinal starting with offset zero");
	    		
		    	// find ordinal for currrent issue
		    	m_main.currentIssue = 0;
		    	
		    	// looking for issue.id = default issue (sDefaultIssue)
		    	for (Issue issue : m_main.issueList) {
		    		// With 3 issues and no match the counter ends at 3; the check below turns that
		    		// back into 0.
		    		if (issue.id.equalsIgnoreCase(sDefaultIssue))
		    			break;
		    		m_main.currentIssue++;
		    	}
		    			    		
		    	// just in case...
		    	if (m_main.currentIssue > m_main.issueList.size() - 1) {
		    		m_main.debug("GHI1Activity:processAvailablePackages() - default issue ordinal somehow exceeded issue count, set to zero");
		    		m_main.currentIssue = 0;
		    	}
	    	}
	    	else {
	    		m_main.debug("GHI1Activity:processAvailablePackages() - No default issue list, set current issue to zero");
	    		// no default issue so just set default issue to the first in the list
	    		m_main.currentIssue = 0;
	    	}
	    	
			// init global history variables
	    	m_main.lastIssueOffset = 0;
	    	// The page offset is returned even when its issue is not matched below. onCreate()
	    	// clamps it against the current issue's page count.
	    	m_main.lastPageOffset = 0;

	    	// is this the clipper?
		    if (m_main.isClipper)  {
		    	m_main.debug("GHI1Activity:processAvailablePackages() - Is Clipper app, check for Clipper updates");
		    	
		    	// do subscribed item version check
		    	checkForClipperUpdates();
		    }
		    else {
		    	m_main.debug("GHI1Activity:processAvailablePackages() - NOT Clipper app, check for standard updates");
		    	
		    	// check for issue updates
		    	checkForUpdates();
		    }
		    
    		// check for last read issue in SharedPreferences
			Issue lastReadIssue = m_main.getLastReadIssue();
			
			// get last read page offset
			iLastReadPage = m_main.getLastReadPage();

			// do we have an issue and page?
	    	if ((lastReadIssue.title.length() > 0) && (lastReadIssue.version.length() > 0) && (iLastReadPage != -1)) {
	    		// All four fields (title, volume, issueDate, version) must be equal. Otherwise
	    		// currentIssue keeps the default chosen above.
	    		int iIssueCount = 0;
	    		
	    		// go through the issues we have locally and find last read issue
		    	for (Issue cIssue : m_main.issueList) {
			    	// find last read issue
			    	if ((cIssue.title.equals(lastReadIssue.title)) && (cIssue.volume.equals(lastReadIssue.volume)) &&
			    			(cIssue.issueDate.equals(lastReadIssue.issueDate)) && (cIssue.version.equals(lastReadIssue.version))) {
			    		// set current issue
			    		m_main.currentIssue = iIssueCount;
			    				    		
			    		// we found it so there's no reason we should continue
			    		break;
			    	}
			    	
			    	iIssueCount++;
		    	}
		    	
		    	// we are either at the last issue we read or checked all issues and didn't find a match
	    	}
		}
    	else
    		m_main.debug("GHI1Activity:processAvailablePackages() - m_main.issueList.size() = 0");

		return(iLastReadPage);
	}
	
	@Override
	public void onDestroy() {
		// Stops location updates only under the same enableGPS test that started them.
		super.onDestroy();
		
		// get the value in the strings file
		String sEnableGPS = getString(R.string.enableGPS);
		
		if (sEnableGPS != null)
		    if (sEnableGPS.equalsIgnoreCase("yes")) {
		    	// stop GPS location
		    	if (m_geoManager != null) {
		    		m_geoManager.stopLocationing();
		    		// Clearing the manager makes a repeated call skip the stop.
		    		m_geoManager = null;
		    	}
		    }
	}
	
	/**
	 * Each thread is joined right after it starts, so the issues are checked one at a time. The
	 * calling thread blocks until every network request has returned.
	 */
	public void checkForClipperUpdates() {
    	m_main.debug("GHI1Activity:checkForClipperUpdates()  called");
    	
    	// call iterator to check for updates to subscribed issues
    	for (Issue issue : m_main.issueList) {
    		m_main.debug("GHI1Activity:checkForClipperUpdate() - checking " + issue.id);
    		
    		try {
	            Thread cThread = new Thread(new Runnable() {
					public void run() {
						// get issue URL
			        	String sIssueQuery = getString(R.string.issue_url);

			        	// replace the XXXISSUEXXX token string with the issue ID
			        	sIssueQuery = sIssueQuery.replace("XXXISSUEXXX", issue.id);
			        	
			        	m_main.debug("GHI1Activity:checkForClipperUpdates() - issue URL=" + sIssueQuery);
			        	
		        		String sXML = PackageData.getPackageXML(sIssueQuery);
		        				        		
		        		if (sXML != null) {
		        			int iVerStart = sXML.indexOf("<d:Version>");
		        			
		        			if (iVerStart > -1) {
		        				// 11 is the length of "<d:Version>", so the start moves past the
		        				// tag to the first character of the value. For
		        				// "<d:Version>2.1</d:Version>" at index 0, the value spans 11 to
		        				// 14 and reads "2.1".
		        				iVerStart += 11;
		        				
			        			int iVerEnd = sXML.indexOf("</d:Version>", iVerStart);
			        			
			        			// get the nupkg version
			        			String sVersion = sXML.substring(iVerStart, iVerEnd);
		        			
		        				m_main.debug("GHI1Activity:checkForClipperUpdates() - Online version=" + sVersion + ", issue version=" + issue.version);

			        			// if the issue version isn't the same as the online version, display an update is available
			        			if (sVersion.equals(issue.version) == false)
			        				issue.hasUpdate = true;
		        				else
		        					issue.hasUpdate = false;
		        			}
		        			else
		        				m_main.debug("GHI1Activity:checkForClipperUpdates() - Unable to locate version info");
		        		}
		        		
		        		m_main.debug("GHI1Activity:checkForClipperUpdates() - " + issue.id + " update was NULL");
					}
				});
	            
	            cThread.start();
	            // join() makes the caller wait for this issue's check before the next one starts.
	            cThread.join();
    		}
    		catch (Exception e) {
    			m_main.debug("GHI1Activity:checkForClipperUpdates() - Exception: " + e.getMessage());
    		}
    	}
	}
	
	/**
	 * Downloads the package list and flags library refs whose local mspec version differs from the
	 * online version. Any difference counts as an update, not only a newer one. The warning dialog
	 * appears at most once per activity instance.
	 */
	public void checkForUpdates() {
		m_main.debug("GHI1Activity:checkForUpdates() - downloading XML from " + packageURL);
		
		try {
			(new PackageData.downloadPackageXML(this, packageURL, false, new PackageData.PackageDataXMLI() {
				public void downloadXMLComplete(boolean bDownloadOK, String sXML) {
					// did download work?
					boolean bFoundUpdates = false;
					// Overwritten on every match, so it ends up holding the magazine of the last
					// update found.
					Magazine foundMagazine = null; // for use in anonymous OK function below
					
					if (sXML != null) {
						// yes, so process XML
						m_main.packages = PackageData.parsePackageXML(sXML);
						
						m_main.debug("GHI1Activity:checkForUpdates() - Retrieved " + m_main.packages.size() + " packages");
						
						// match downloaded packages to local packages
						for (Issue issue : m_main.issueList) {
							// match package to issue
							for (PackageData packageData : m_main.packages) {
								// match?
								if (issue.id.equals(packageData.title)) {
									// compare mspec versions
									String sIssueVersion = issue.mspec.version;
									String sPackageVersion = packageData.version;
									
									m_main.debug("GHI1Activity:checkForUpdates() - " + issue.id + " version=" + sIssueVersion + ", packageVersion=" + sPackageVersion);
									
									// different?
									if (sIssueVersion.equals(sPackageVersion) == false) {
										
										// found an update...now go through library issuerefs matching the issue id from 
										// the PackageData and mark them
										boolean bIssueFound = false;
										
										if (m_main.library != null) {
											for (Magazine m : m_main.library.magazines) {
												for (IssueRef issueRef : m.issueRefs) {
													// match?
													if (issueRef.id.equals(issue.id)) {
														m_main.debug("GHI1Activity:checkForUpdates() - found update for " + issueRef.id);
														
														// mark this ref as requiring an update
														issueRef.updateAvailable = true;
														
														// for use in OK click for update warning
														foundMagazine = m;
														
														// mark we've the warning message
														bFoundUpdates = true;
														
														bIssueFound = true;
														break;
													}
												}
												
												if (bIssueFound)
													break;
											}
										}
									}
									// Stops at the first package whose title matches the issue,
									// whether or not the versions differ.
									break;
								}
								
							}
						}
					}
					else {
						// no
						m_main.debug("GHI1Activity:checkForUpdates() - returned XML was NULL");
					}
					
					// were updates found?
					if ((bFoundUpdates) && (m_bUpdateWarningDisplayed == false)) {
						// The flag is set before the dialog is shown. A failed show() is not
						// retried on a later check.
						m_main.debug("GHI1Activity:checkForUpdates() - Updates found and warning not displayed, do warning and update only if user allows it");
						
						// this warning msg will be displayed only once
						m_bUpdateWarningDisplayed = true;
				        	
						final Magazine updateMagazine = foundMagazine;
						
						AlertDialog.Builder dlg = new AlertDialog.Builder(GHI1Activity.this);
			        	dlg.setTitle(getString(R.string.app_name));
			        	dlg.setMessage(getString(R.string.update_msg));
			        	dlg.setCancelable(true);
			        	
			        	if (updateMagazine != null) {
				        	dlg.setPositiveButton("Show Me", new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dlg, int iOption)
								{
									m_ilvIssues.updateIssueList(updateMagazine.id);
									findViewById(R.id.vShader).setVisibility(View.VISIBLE);
									m_assetHandler.displayIssueList(true);
								}
							});
			        	}
			        	
			        	dlg.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dlg, int iButton) {
			        			
			        		}
			        	});
			        	
			        	// display message box
			        	try {
			        		// The exception is swallowed; the warning flag is already set.
			        		dlg.show();
			        	}
			        	catch (Exception e) {
			        		
			        	}
					}
				}
			})).execute();
		}
		catch (Exception e) {
			m_main.debug("GHI1Activity:checkForUpdates() - Exception: " + e.getMessage());
		}
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        
		// An empty Flurry ID turns analytics off. onCreate() has set the field before onStart()
		// runs.
		if (m_sFlurryID.length() > 0) {
			// Flurry location reporting
            FlurryAgent.setReportLocation(false);
            
            // start Flurry session
            FlurryAgent.onStartSession(this, m_sFlurryID);
        
            m_main.addToFlurry("Launch_App");
		}
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        
		// Ends the session only under the same condition that started it.
		if (m_sFlurryID.length() > 0)
			FlurryAgent.onEndSession(GHI1Activity.this);
    }
    
    // the file-name prompt's cancel button; the prompt belongs to the asset handler
    public void onSaveAsCancelClicked(View v) {
    	m_assetHandler.onSaveAsCancelClicked(v);
    }
    
    public void onCloseVerbViewOverlay(View v) {
		findViewById(R.id.llVerbImageViewOverlay).setVisibility(View.INVISIBLE);
		m_vShader.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Back closes overlays in a fixed order: user info, then preview, then search. Each step uses
     * up the key press. After those, back opens the article list, or asks whether to close the
     * app.
     */
    @Override
    public void onBackPressed() {
    	// if the user info mask is visible, hide that and do nothing
    	if ((findViewById(R.id.rlUserInfoMask) != null) && (findViewById(R.id.rlUserInfoMask).getVisibility() == View.VISIBLE)) {
    		m_main.debug("GHI1Activity:onBackPressed() - User info mask is visible, hide that and quit");
    		findViewById(R.id.rlUserInfoMask).setVisibility(View.GONE);
    		return;
    	}
    	
    	// if the preview mask is visible, hide that and do nothing
    	if ((findViewById(R.id.rlPreviewMask) != null) && (findViewById(R.id.rlPreviewMask).getVisibility() == View.VISIBLE)) {
    		m_main.debug("GHI1Activity:onBackPressed() - Preview mask is visible, hide that and quit");
    		findViewById(R.id.rlPreviewMask).setVisibility(View.GONE);
    		return;
    	}
    	
    	// if the search mask is visible, hide that and do nothing
    	if ((findViewById(R.id.rlSearchMask) != null) && (findViewById(R.id.rlSearchMask).getVisibility() == View.VISIBLE)) {
    		m_main.debug("GHI1Activity:onBackPressed() - Search mask is visible, hide that and quit");
    		findViewById(R.id.rlSearchMask).setVisibility(View.GONE);
    		return;
    	}
    	
    	// Before the main layout is set (during the splash) these views are missing, and Back does
    	// nothing.
    	if ((findViewById(R.id.alvArticles) != null) && (findViewById(R.id.vShader) != null)) {
    		int iArticleCount = ((ArticleListView)findViewById(R.id.alvArticles)).getArticleCount();
    		
	    	// if article list is not visible, do that. otherwise prompt user to quit. the shader determines whether
	    	// or not we are reading an issue
	    	if ((findViewById(R.id.vShader).getVisibility() != View.VISIBLE) && (iArticleCount > 0)) {
	    		m_main.debug("GHI1Activity:onBackPressed() - Article list is not displayed so display that");
	    		
	    		// is this clipper?
	    		if (m_main.isClipper) {
	    			// get reference to root layout
	    			RelativeLayout rlRoot = (RelativeLayout)findViewById(R.id.root);
	    			
	    			// get reference to coupon layout if it's present
	    			View v = rlRoot.findViewById(5);
	    			
	    			// is the coupon layout present?
	    			if (v != null) {
	    				rlRoot.removeView(v);
	    			}
	    		}
	    		
	    		m_assetHandler.displayArticleList(true, false, true);
	    		m_assetHandler.displayToolbar(true);
	    	}
	    	else {
	    		m_main.debug("GHI1Activity:onBackPressed() - Articles are displayed so prompt user if app should quit, do it if YES");
	    		
	    		(new MessageBox(GHI1Activity.this, getString(R.string.app_name), getString(R.string.close_app), 
	    				MessageBox.MessageBox_YESNO,
	    				new MessageBox.MessageBoxI() {
	    					public void onMessageButtonClicked(int iButton) {
	    						if (iButton == MessageBox.MessageBox_YES) {
	    							// The result must be set before super.onBackPressed() finishes
	    							// the activity.
	    							setResult(RESULT_OK);
	    							GHI1Activity.super.onBackPressed();
	    						}
	    					}
	    				})).show();
	    	}
    	}
    }
	
	/**
	 * Fills the issue details panel and sets up the View, Remove, Update and Preview buttons for
	 * one ref. iPosition is used as the button tag only outside Clipper; Clipper apps look the
	 * index up in the issue list view.
	 */
	public void applyIssueDetails(Integer iPosition, IssueRef issueRef) {
		if (issueRef != null) {
			m_main.debug("GHI1Activity:appleIssueDetails() - changing UI for issue " + issueRef.id);
			
    		// set the IssueTitle textview
    		String sDetails = issueRef.title;
    		
    		if ((issueRef.metadata.get("date") != null) && (issueRef.metadata.get("volume") != null)) {
	    		sDetails += " / ";
	    		sDetails += issueRef.metadata.get("date") + " " + issueRef.metadata.get("volume");
    		}
    		
    		((TextView)findViewById(R.id.tvIssueTitle)).setText(sDetails);
    		findViewById(R.id.tvIssueTitle).setSelected(true);
    		
    		if (issueRef.metadata != null) {
    			String sDesc = issueRef.metadata.get("description");
    			
    			// Descriptions hold a literal backslash followed by "n"; each such pair becomes a
    			// real line break.
    			if (sDesc != null)
    				((TextView)findViewById(R.id.tvIssueDesc)).setText(issueRef.metadata.get("description").replace("\\n", System.getProperty("line.separator")));
    		}
    					
			// set remove OK to true to start with
			boolean bRemoveOk = true;
			
			// find in issue list
			for (Issue issue : m_main.issueList) {
				// IDs are compared ignoring case. The loop stops only at a default issue, which
				// blocks removal.
				if (issue.id.equalsIgnoreCase(issueRef.id)) {
					// if this is the clipper, take the update status from the issue
					if (m_main.isClipper) {
						issueRef.updateAvailable = issue.hasUpdate;
					}
					
					// a default issue cannot be removed
					if (issue.defaultIssue) {
						// yes, no removal
						bRemoveOk = false;
						break;
					}
				}
			}
			
			m_main.debug("GHI1Activity:applyIssueDetails() - RemoveOK = " + bRemoveOk);
	    		
    		// is this the clipper?
	    	if (m_main.isClipper == false) {
	    		// no, so get rid of preview button
	    		m_main.debug("GHI1Activity:applyIssueDetails() - Not Clipper so hide Preview button");
	    		findViewById(R.id.btnPreview).setVisibility(View.INVISIBLE);
	    	}
	    	
			// is the issue loaded?
			if (issueRef.isLoaded) {
				// yes, change the download button to the view button
	    		((Button)findViewById(R.id.btnViewIssue)).setText("VIEW ISSUE");
	    		
	    		// this flag is true if the issue is not the default issue
	    		if (bRemoveOk) {
	    			// yes, show the remove issue button
		    		m_main.debug("GHI1Activity:applyIssueDetails() - Issue is loaded and OK to remove so show remove button");
	    			findViewById(R.id.btnRemoveIssue).setVisibility(View.VISIBLE);
	    			
	    			if (m_main.isClipper == true) {
	    				// this is the clipper so don't show the preview button
	    				findViewById(R.id.btnPreview).setVisibility(View.INVISIBLE);
	    			}
				}
	    		else {
	    			// no, hide the remove issue button
		    		m_main.debug("GHI1Activity:applyIssueDetails() - Issue is loaded but not OK to remove so hide remove button");
	    			findViewById(R.id.btnRemoveIssue).setVisibility(View.INVISIBLE);
	    			
	    			if (m_main.isClipper) {
	    				// clipper so enable preview button
	    				findViewById(R.id.btnPreview).setVisibility(View.VISIBLE);
	    			}
	    		}
			}
			// no, set the download button
			else {
				// no, so download
	    		m_main.debug("GHI1Activity:applyIssueDetails() - Issue is NOT loaded so change button View to Download");
	    		
    			if (m_main.isClipper) {
    				// clipper so enable preview button
    				findViewById(R.id.btnPreview).setVisibility(View.VISIBLE);
    			}
	    		
	    		((Button)findViewById(R.id.btnViewIssue)).setText("DOWNLOAD");
	    		
	    		// issue isn't loaded so don't show the remove button
	    		findViewById(R.id.btnRemoveIssue).setVisibility(View.INVISIBLE);
			}
			
			// always show the view/download button
    		findViewById(R.id.btnViewIssue).setVisibility(View.VISIBLE);
									
			// is there an update for this issue?
			if (issueRef.updateAvailable) {
				m_main.debug("GHI1Activity:applyissueDetails() - Update is available for issue, show Update button");
				
				// show update issue button
				findViewById(R.id.btnUpdateIssue).setVisibility(View.VISIBLE);
				
				boolean bFoundIssue = false;
					
				// does this issue require the update?
				for (Magazine magazine : m_main.library.magazines) {
					for (IssueRef magIssue : magazine.issueRefs) {
						// match?
						if (magIssue.id.equals(issueRef.id)) {
							// Hiding the View button here is what makes the update mandatory:
							// onViewIssueClicked() refuses to open an issue whose View button is
							// not visible while updateAvailable is set.
							if (magazine.options.get("issueRequireUpdates").equals("true")) {
								m_main.debug("GHI1Activity:applyIssueDetails() - Update is available and issue REQUIRES update so hide View button");
								
								// yes, hide the view button
								findViewById(R.id.btnViewIssue).setVisibility(View.GONE);
							}
							
							bFoundIssue = true;
							break;
						}
					}
					
					if (bFoundIssue)
						break;
				}
			}
			else {
				m_main.debug("GHI1Activity:applyIssueDetails() - No update available, hide Update button");
				
				// no updates available, hide the update button
				findViewById(R.id.btnUpdateIssue).setVisibility(View.INVISIBLE);
			}
	    	
	    	// is either of the buttons visible?
	    	if ((findViewById(R.id.btnUpdateIssue).getVisibility() == View.INVISIBLE) && 
	    			(findViewById(R.id.btnRemoveIssue).getVisibility() == View.INVISIBLE)) {
	    		// no, so hide the area
	    		findViewById(R.id.llBButtons).setVisibility(View.GONE);
	    	}
	    	else
	    		findViewById(R.id.llBButtons).setVisibility(View.VISIBLE);
				
	    	String sTag = "";
			
			// is this the clipper?
	        if (m_main.isClipper) {
	        	// Stays "" when the ref is not in the list. The View and Preview handlers ignore
	        	// an empty tag.
	        	Integer i = 0;
	        	
	        	// list of issues
	        	List<IssueRef> issueRefs = m_ilvIssues.getIssueRefs();
	        	for (IssueRef ref : issueRefs) {
	        		if (ref.id.equals(issueRef.id)) {
	        			sTag = i.toString();
	        			break;
	        		}
	        		
	        		i++;
	        	}
	        }
	        else {
	        	// magazine view
	        	sTag = iPosition.toString();
	        }
				
			m_main.debug("GHI1Activity:applyIssueDetails() - Setting View, Remove and Update tags to " + sTag);
			
			findViewById(R.id.btnViewIssue).setTag(sTag);
			
			// is the remove button visible?
			if (bRemoveOk)
				findViewById(R.id.btnRemoveIssue).setTag(sTag);
				
			findViewById(R.id.btnUpdateIssue).setTag(sTag);
			
			// are article details shown?
			if (findViewById(R.id.rlIssueDetails).getVisibility() == View.INVISIBLE)
				m_assetHandler.displayDetailsLayout(true, issueRef);
			else
				m_assetHandler.displayLargeIssue(true, issueRef);
		}
		else {
			m_main.debug("GHI1Activity:applyIssueDetails() - issueRef is NULL, quitting right away");
		}
	}
	
	/**
	 * The saved page is the new, 0-based position; the hint shows it 1-based.
	 */
	public void onRightClicked(View v) {
		m_main.debug("GHI1Activity:onRightClicked() called");
		
		int iPos = m_gMainImage.getSelectedItemPosition();
		if (iPos < m_gMainImage.getCount() - 1) {
			m_gMainImage.setSelection(++iPos);
			// getSelectedItemPosition() + 1 turns the 0-based index into the page number shown,
			// e.g. index 4 shows "Page 5".
			setPageDisplay(m_gMainImage.getSelectedItemPosition() + 1, HINT_DELAY, m_gMainImage.getCount());
			displayDownArrow();
			
			// mark current page in preferences and Flurry
			m_main.saveLastReadPage(m_main.getCurrentIssue(), iPos);
		}
	}
	
	public void onLeftClicked(View v) {
		m_main.debug("GHI1Activity:onLeftClicked() called");
		
		int iPos = m_gMainImage.getSelectedItemPosition();
		if (iPos > 0) {
			m_gMainImage.setSelection(--iPos);
			setPageDisplay(m_gMainImage.getSelectedItemPosition() + 1, HINT_DELAY, m_gMainImage.getCount());
			displayDownArrow();
			
			// save last read page in preferences and Flurry
			m_main.saveLastReadPage(m_main.getCurrentIssue(), iPos);
		}
	}

	/**
	 * PACKAGE_MANAGER_ACTIVITY returns from the package download and rescans local packages.
	 * Request 100 with result CLIPPER_MERCHANT_INFO jumps to the page in the "PageNum" extra.
	 */
	@Override
	protected void onActivityResult(int iRequestCode, int iResultCode, Intent data) {
		m_main.debug("GHI1Activity:onActivityResult() called, resultCode=" + iResultCode);
		
		// did a package get downloaded?
		if (iRequestCode == Main.PACKAGE_MANAGER_ACTIVITY) {
			m_main.debug("GHI1Activity:onActivityResult() - returning from package manager, enumerate packages");
			
			// refresh the local package list
			m_main.issueList = PackageData.getAvailableLocalPackages(this, m_sMagazineIDs, getString(R.string.install_folder));
			
			// After a rescan the first local issue becomes current.
			m_main.currentIssue = 0;
		}
		else if ((iRequestCode == 100) && (iResultCode == Main.CLIPPER_MERCHANT_INFO)) {
			// jump to numbered page
			int iPage = data.getIntExtra("PageNum", -1);
			
			m_main.debug("GHI1Activity:onActivityResult() - returning from Clipper merchant info...jump to page " + iPage);
			
			if (iPage != -1)
				m_gMainImage.setSelection(iPage);
		}
	}
	
	/**
	 * Builds the user-info form from the library's user fields and pre-fills it from userInfo.txt.
	 * Returns without building the form when the form-width or form-top option is missing, or when
	 * userInfo.txt cannot be read.
	 */
	public void createUserInfoControls() {
		// create table layout object
		TableLayout tl = new TableLayout(this);
		// View IDs used by the form: table 1, rows 1..n, labels 101..100+n, fields 201..200+n,
		// button 300. The focus chain relies on these numbers.
		tl.setId(1);
		tl.setPadding(4, 4, 4, 4);

		// library width
		String sWidth = m_main.library.libraryStartup.options.get("width");
		
		// create margins for form
		String sFormWidth = m_main.library.libraryStartup.options.get("form-width");
		String sFormTop = m_main.library.libraryStartup.options.get("form-top");

		// did we get any options?
		if ((sFormWidth != null) && (sFormTop != null)) {
			// get width in pixels for control
			int iWidth = (int)(Integer.parseInt(sWidth) * m_main.metrics.density); 
    		
			// get width for controls
			int iFormWidth = (int)(Integer.parseInt(sFormWidth) * m_main.metrics.density);
    		
    		// get left margin
    		int iLeftMargin = (iWidth - iFormWidth) / 2;
    		
    		// create params and set in table layout
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iFormWidth, 
    				ViewGroup.LayoutParams.WRAP_CONTENT);
    		// form-top is used as raw pixels and is not multiplied by density like the widths.
    		lp.topMargin = Integer.parseInt(sFormTop);
    		lp.leftMargin = iLeftMargin;
    		
    		// set background color and layout params
    		tl.setBackgroundColor(Color.WHITE);
    		tl.setLayoutParams(lp);
    		
    		// largest width
    		int iMaxWidth = 0;
    		// control index
    		int iControls = 0;
    		
    		Paint p = new Paint();
    		p.setAntiAlias(true);
	    	TextView tvTest = new TextView(GHI1Activity.this);
	    	p.setTypeface(tvTest.getTypeface());
	    	p.setTextSize(tvTest.getTextSize());
    		
    		for (LibraryUserField luf : m_main.library.libraryUsers.libraryUserField) {
    			// Measures the widest label in unscaled text size. It is scaled by density below,
    			// and that width is taken off each field. With width 300 and form-width 260 at
    			// density 2.0, the left margin is (600 - 520) / 2 = 40.
    			int i = (int)p.measureText(luf.sData + ": ");
    			
    			if (i > iMaxWidth)
    				iMaxWidth = i;
    			
    			iControls++;
    		}
    		
    		// account for scaling in widest label
    		iMaxWidth = (int)(iMaxWidth * m_main.metrics.density); 
    		
    		// read saved user info and populate fields
    		FileInputStream fis;
    		String sText;
    		try {
    			// The saved file holds one line, "key:value;key:value". A missing file ends the
    			// method here.
    			fis = openFileInput("userInfo.txt");
    			
    			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
    			
    			// line is in format key:value;key:value;...
    			sText = br.readLine();
    			
    			br.close();
    			fis.close();
    		}
    		catch (Exception e) {
        		return;
    		}
    		
    		HashMap<String, String> data = new HashMap<String, String>();
    		
    		if (sText != null) {
    			String[] sInput = sText.split(";");
    			
    			for (int i = 0; i < sInput.length; i++) {
    				// Items that do not split into exactly two parts are dropped. This is why the
    				// form refuses ':' and ';' in values.
    				String[] sDataItem = sInput[i].split(":");
    				
    				if (sDataItem.length == 2) {
    					data.put(sDataItem[0], sDataItem[1]);
    				}
    			}
    		}
    		    		
    		// set up fields
    		int iID = 1;
    		
    		for (LibraryUserField luf : m_main.library.libraryUsers.libraryUserField) {
    			TableRow tr = new TableRow(this);
    			tr.setId(iID);
    			
    			TextView tv = new TextView(this);
    			tv.setId(iID + 100);
    			
    			// label goes in column 0
    			TableRow.LayoutParams tlp = new TableRow.LayoutParams(0);
    			tlp.topMargin = 8;
    			tlp.span = 1;
    			
    			tv.setLayoutParams(tlp);
    			tv.setText(luf.sData + ": ");
    			tv.setTextColor(Color.BLACK);
    			
    			tr.addView(tv);
    			
    			EditText et = new EditText(this);
    			et.setId(iID + 200);
    			
    			// set next focus control id, if iID == max controls, end the tab order
    			if (iID != iControls)
    				et.setNextFocusDownId(iID + 200 + 1);
    			else
    				et.setNextFocusDownId(300);
    			
    			// field goes in column 1
    			TableRow.LayoutParams tlp1 = new TableRow.LayoutParams(1);
    			tlp1.topMargin = 8;
    			tlp1.span = 1;
    			
    			// Each field gets the form width minus the widest label, so label and field fit in
    			// one row.
    			et.setWidth(iFormWidth - iMaxWidth);
    			et.setLayoutParams(tlp1);
    			et.setBackgroundColor(Color.LTGRAY);
    			et.setTextColor(Color.BLACK);
    			
    			// set data so we have it when the info is submitted
    			et.setTag(luf.sID);
    			
    			// populate existing data if any
    			String sDataItem = data.get(luf.sID);
    			
    			if ((sDataItem != null) && (sDataItem.length() > 0))
    				et.setText(sDataItem);
    			
    			// set IME action based on position in the form
    			if (iID != iControls)
    				et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    			else
    				et.setImeOptions(EditorInfo.IME_ACTION_DONE);
    			
    			if (luf.sType.equals("capital"))
    				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    			
    			
    			if (luf.sType.equals("email"))
    				et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    			
    			tr.addView(et);
    			
    			tl.addView(tr);
    			
    			iID++;
    		}
    		
    		// get button info
    		String sButtonTitle = m_main.library.libraryStartup.options.get("button-title");
    		String sButtonColor = m_main.library.libraryStartup.options.get("button-color");
    		String sButtonTextColor = m_main.library.libraryStartup.options.get("button-title-color");
    		String sButtonWidth = m_main.library.libraryStartup.options.get("button-width");
    		String sButtonHeight = m_main.library.libraryStartup.options.get("button-height");
    		
    		// create button
    		Button btn = new Button(this);
    		btn.setId(300);
    		// parseColor() throws IllegalArgumentException for a missing or unknown colour, so
    		// both colour options must be set, e.g. "#RRGGBB".
    		btn.setBackgroundColor(Color.parseColor(sButtonColor));
    		btn.setTextColor(Color.parseColor(sButtonTextColor));
    		btn.setText(sButtonTitle);
    		btn.setTextSize(14);
    		
    		// click listener
    		btn.setOnClickListener(new View.OnClickListener() {
    			// Reads each label-field row. The button row has one child and is skipped. An
    			// empty field stops the loop and sets dataMap to null.
    			public void onClick(View v) {
    				// loop through controls and get the data the user has entered
    				int iRows = tl.getChildCount();
    				HashMap<String, String> dataMap = new HashMap<String, String>();
    				
    				// loop through items and get data, note last item is button
    				for (int i = 0; i < iRows; i++) {
    					// get TableRow at index
    					TableRow tRow = ((TableRow)tl.getChildAt(i));
    					
    					// get number of columns
    					int iCols = tRow.getChildCount();
    					
    					// if this is 2, it's a label-field pair
    					if (iCols == 2) {
    						// get field with key data
    						View vControl = tRow.getChildAt(1);
    						
    						// key
    						String sControlID = vControl.getTag().toString();
    						
    						// value
    						String sData = "";
    						
    						// EditText is expected
    						if (vControl instanceof EditText) {
    							sData = ((EditText)vControl).getText().toString();
    						}
    						
    						// if nothing entered, quit
    						if (sData.length() == 0) {
    							// A null map means the "not completed" message is shown below and
    							// nothing is sent.
    							dataMap = null;
    							break;
    						}
    						
    						// look for colons and semicolons...if found, tell them to fix that
    						if ((sData.indexOf(':') != -1) || (sData.indexOf(';') != -1)) {
							    
    							(new MessageBox(GHI1Activity.this, getString(R.string.app_name), "Invalid characters in at least one of the fields!", MessageBox.MessageBox_OK)).show();
							    // ':' and ';' are the separators of the userInfo.txt line. A value
							    // containing either is refused before anything is sent.
							    return;
    						}
    						
    						// put key and value in data map
    						dataMap.put(sControlID, sData);
    					}
    				}
    				
    				if (dataMap != null) {
	    				// get record url
	    				String sPostURL = m_main.library.libraryUsers.sRecordURL;
	    				
	    				// add post data
	    				if ((sPostURL != null) && (sPostURL.length() > 0)) {
	    					// Each "{key}" placeholder in the record URL is replaced by the value
	    					// as typed, URL-encoded.
	    					Set<String> keySet = dataMap.keySet();
	    					String sOutput = "";
	    					
	    					for (String sKey : keySet) {
	    						// no blank fields
	    						if (dataMap.get(sKey).trim().length() == 0) {
			    							(new MessageBox(GHI1Activity.this, getString(R.string.app_name), "Please complete the form before continuing!", MessageBox.MessageBox_OK)).show();
			    							return;
	    							}
	    							
	    							// build URL
	    							sPostURL = sPostURL.replace("{" + sKey + "}", Uri.encode(dataMap.get(sKey)));
	    							
	    							// build our file data
	    							sOutput += sKey + ":" + dataMap.get(sKey) + ";";
	    					}
	    						
	    					// Drops the trailing ';', e.g. "a:1;b:2;" becomes "a:1;b:2", and no field
	    					// leaves "". The key order comes from the HashMap, but reading the file
	    					// back goes by key.
	    					final String sWriteToFile = sOutput.substring(0, Math.max(0, sOutput.length() - 1));
	    					
						    // send async...if it completes, hide the form and write to file
						    sendFormURLDataAsync post = new sendFormURLDataAsync(sPostURL, new sendFormURLDataAsyncI() {
						    	public void dataSent(boolean bNoError) {
						    		// a failed request keeps the form up and the file as it was
						    		if (!bNoError)
						    			return;
						    		
								    // write data to file here...
						    		FileOutputStream fos = null;
						    		
						    		try {
						                // write to file
						    			fos = openFileOutput("userInfo.txt", Context.MODE_PRIVATE);
						    			byte[] bytes = sWriteToFile.getBytes();
						    			fos.write(bytes, 0, bytes.length);
						    			
						    			fos.close();
						    		
									    // hide the form
									    findViewById(R.id.rlUserInfoMask).setVisibility(View.GONE);
						    		}
						    		catch (Exception e) {
						    			
						    		}
						    		finally {
						    			if (fos != null) {
						    				try {
						    					fos.close();
						    				}
						    				catch (Exception e) {
						    					
						    				}
						    			}
						    		}
								}
							});
						    
						    post.execute();
		    			}
	    			}
	    			else {
							(new MessageBox(GHI1Activity.this, getString(R.string.app_name), "The form fields haven't been completed!", MessageBox.MessageBox_OK)).show();
	    				}
	    			}
	    		});
	    		
    		        		
    		// set width adjusted for screen resolution
    		btn.setWidth((int)(Integer.parseInt(sButtonWidth) * m_main.metrics.density));
    		// Button size options are in dp and are scaled by density, like the slide size.
    		btn.setHeight((int)(Integer.parseInt(sButtonHeight) * m_main.metrics.density));

    		// create table row
    		TableRow tr = new TableRow(this);
    		
    		// set layout parameters
    		TableRow.LayoutParams tlp = new TableRow.LayoutParams(0);
    		tlp.topMargin = 30;
    		// The button spans both columns so it can be centred under label and field.
    		tlp.span = 2;
    		tlp.gravity = Gravity.CENTER_HORIZONTAL;
    		
    		// set layout params
    		btn.setLayoutParams(tlp);
    		
    		// add button to row
    		tr.addView(btn);
    		
    		// add row to table
    		tl.addView(tr);
    		
    		// the new form takes the place of the one shown before
    		RelativeLayout rl = (RelativeLayout)findViewById(R.id.rlUserInfo);
    		rl.removeAllViews();
    		rl.addView(tl);
    		
    		// show shader
    		findViewById(R.id.rlUserInfoMask).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Makes the issue with this ID (case ignored) current and shows its first page. An ID not in
	 * issueList changes nothing.
	 */
	public void activateIssue(String sID) {
		m_main.debug("GHI1Activity:activateIssue() called, ID=" + sID);
		
		int iOffset = 0;
		
		// find the issue in the list
		for (Issue issue : m_main.issueList) {
			// found it?
			if (issue.id.equalsIgnoreCase(sID)) {
				m_main.debug("GHI1Activity:activateIssue() - found " + sID + ", setting as current issue and displaying info");
				
				// set the current issue ordinal to iOffset
				m_main.currentIssue = iOffset;
			
				// notify the MainImageGallery that the data underneath it has changed
				m_gMainImage.notifyDataSetChanged();
				
				// this hides the issue list
				m_assetHandler.displayIssueList(false);
				
				// this hides the article details
				m_assetHandler.displayDetailsLayout(false, null);
				
				// refresh the list of articles
				ArticleListView alv = (ArticleListView)findViewById(R.id.alvArticles);
				alv.refresh();
				
				// this displays the article list
				m_assetHandler.displayArticleList(true, false, true);
				
				// jump to first page (iOffset 0) in the issue
				m_gMainImage.setSelection(0);
				
				// we're done here
				break;
			}
			
			iOffset++;
		}
	}
	
	/**
	 * Marks a just-obtained issue as loaded, then refreshes the details and the issue list. In
	 * Clipper apps callers pass the issue ID in sMagazineID (see onViewIssueClicked). iTag must be
	 * a valid index into the list currently held by m_ilvIssues.
	 */
	public void processIssue(String sMagazineID, int iTag) {
		// check for clipper and mark this issue as loaded so the UI refreshes properly
		if (m_main.isClipper) {
			// In the Clipper branch sMagazineID is the issue ID; the ref is found in whichever
			// magazine holds it. The labeled break stops at the first such ref.
			findRef:
			for (Magazine magazine : m_main.library.magazines) {
				
				for (IssueRef issueRef : magazine.issueRefs) {
					
					// find issue and mark as loaded
					if (issueRef.id.equals(sMagazineID)) {
						m_main.debug("GHI1Activity:downloadIssue() - Found Clipper issue " + issueRef.id + ", mark as loaded and no update available");
						
						// no update available
						issueRef.updateAvailable = false;
						// is loaded
						issueRef.isLoaded = true;
						
						break findRef;
					}
				}
			}
		}
		else {
			findRef:
			for (Magazine magazine : m_main.library.magazines) {
				if (magazine.id.equals(sMagazineID)) {
					for (IssueRef issueRef : magazine.issueRefs) {
						for (Issue issue : m_main.issueList) {
							// find downloaded issue in m_main.issueList and match to issueref; the refs
							// of issues that were there before are loaded already
							if (issue.id.equals(issueRef.id) && !issueRef.isLoaded) {
								m_main.debug("GHI1Activity:downloadIssue() - Found issue " + issueRef.id + ", mark as loaded and no update available");
								
								issueRef.updateAvailable = false;
								issueRef.isLoaded = true;
								break findRef;
							}
						}
					}
				}
			}
		}
		
		// refresh issue list, there's no need to wait for the callback
		ArticleListView alv = (ArticleListView)findViewById(R.id.alvArticles);
		alv.refresh();
		
		IssueRef issueRef;
		
		// iTag indexes the list currently shown in m_ilvIssues.
		if (m_main.isClipper)
			issueRef = m_ilvIssues.getIssueRefs().get(iTag);
		else {
			Magazine m = m_ilvIssues.getMagazine();
			issueRef = m.issueRefs.get(iTag);
		}
		
		m_main.debug("GHI1Activity:downloadIssue() - apply issue details for " + issueRef.id);
		applyIssueDetails(iTag, issueRef);
			
		// is this the clipper?
		if (m_main.isClipper) {
			String sIssues = m_main.getSubscribedListFromDB();
			
			m_main.debug("GHI1Activity:downloadIssue() - Setting issue list with issues " + sIssues);
			
			// set subscribed ids as string representation in m_ilvIssues
			m_ilvIssues.updateIssueList(sIssues);
		}
		else {
			m_main.debug("GHI1Activity:downloadIssue() - Setting issue list with magazine ID " + sMagazineID);
			
			m_ilvIssues.updateIssueList(sMagazineID);
		}
	}
	
	/**
	 * Fetches the package XML for one issue. If the issue is already subscribed under another
	 * magazine, the user is offered a link to it instead of a download. Otherwise the user is
	 * asked to confirm a download of the stated size. Only the first parsed package is used.
	 */
	public void downloadIssue(String sURL, int iTag, String sMagazineID) {
		m_main.debug("GHI1Activity:downloadIssue() - url=" + sURL + ", tag=" + iTag + ", magazine ID=" + sMagazineID);
		
		try {
			(new PackageData.downloadPackageXML(this, sURL, true, new PackageData.PackageDataXMLI() {
				public void downloadXMLComplete(boolean bDownloadOK, String sXML) {
					if (bDownloadOK) {
						final ArrayList<PackageData> packages = PackageData.parsePackageXML(sXML);
						int i = packages.size();
						
						if (i > 0) {
							
							// if the issue has been downloaded before with another magazine then just list it again, note the array only has one object
							try {
								// Any exception in the subscription lookup is swallowed and the
								// normal download prompt follows.
								boolean bSubscribed = m_main.isIssueSubscribed(packages.get(0).title);
								
								if (bSubscribed) {									
									final ArrayList<InstallData> issues = m_main.getIssuesByIssueId(packages.get(0).title);
									
									if (issues.size() != 0) {
										AlertDialog.Builder builder = new AlertDialog.Builder(GHI1Activity.this);
										builder.setTitle(getString(R.string.app_name));
										builder.setMessage("This issue already exists with a different magazine. No need to download again.");
										
										builder.setCancelable(false);
										
										builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												try {
													m_main.addSubscribedMagazineAndIssue(sMagazineID, packages.get(0).title, issues.get(0).installPath);
													processIssue(sMagazineID, iTag);
												}
												catch (Exception e) {
													
												}
											}
										});
										
										builder.show();
										
										return;
									}
								}
							}
							catch (Exception e) {
								
							}
							
							// here will we ask the user whether it's OK to download
							m_main.debug("GHI1Activity:downloadIssue() - Ask user if ok to download " + packages.get(0).packageSize + " bytes");
							final AlertDialog.Builder dlg = new AlertDialog.Builder(GHI1Activity.this);
							
				        	dlg.setTitle(getString(R.string.app_name));
				        	
				        	// The size is divided by 1,024,000 and truncated. 5,120,000 bytes
				        	// shows as 5 MB and 3,000,000 bytes as 2 MB. Anything under 1,024,000
				        	// gives 0, which the next check raises to 1.
				        	int iSize = (int)((float)packages.get(0).packageSize / 1024000);
				        	
				        	if (iSize < 1)
				        		iSize = 1;
				        	
				        	dlg.setMessage("This issue is a " + iSize + " MB download. Are you sure you would like to continue?");
				        	dlg.setCancelable(true);
				        	
				        	dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dlg, int iOption)
								{
									m_main.debug("GHI1Activity:downloadIssue() - User OK'd the download");
									PackageData.startPackageDownload(GHI1Activity.this, packages.get(0), new PackageData.PackageDownloadI() {
										public void onPageDownloadFinished(PackageData pd) {
											// call this app, main activity is only started once, so get issue list again
											m_main.debug("GHI1Activity:downloadIssue() - download is complete, enumerate packages");
											
											// find issue for tag
											IssueRef iss = m_ilvIssues.getItem(iTag);
											
											// record the subscribed magazine and issue so a later download can be matched with another magazine ID
											try {
												// The magazine-issue pairing is recorded only when
												// careAboutMagazineIds is set. A later download of
												// the same issue for another magazine can then be
												// matched to these installed files.
												if (m_main.careAboutMagazineIds)
													m_main.addSubscribedMagazineAndIssue(sMagazineID, iss.id, pd.installPath);
												
												// the issue whose pages are shown stays current until View opens the new one
												String sShownID = (m_main.getCurrentIssue() == null) ? null : m_main.getCurrentIssue().id;
												
												// refresh the local package list and refresh the issue list
												m_main.issueList = PackageData.getAvailableLocalPackages(GHI1Activity.this, m_sMagazineIDs, getString(R.string.install_folder));
												
												if (pd != null) {
													m_main.debug("GHI1Activity:downloadIssue() - Returned PackageData is NOT NULL, find the shown issue " + sShownID + " in the new list");
													// set the current issue to the shown issue's place in the new list
													if (m_main.currentIssue != -1) {
														m_main.currentIssue = 0;
														
														int iIssues = m_main.issueList.size();
														
														for (int i = 0; i < iIssues; i++) {
															if (m_main.issueList.get(i).id.equals(sShownID)) {
																m_main.currentIssue = i;
																break;
															}
														}
														
													}
													else
														m_main.currentIssue = 0;
												}
											}
											catch (Exception e) {
												
											}
											
											processIssue(sMagazineID, iTag);
										}
									});
								}
							});
							
							dlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});
							
							try {
								dlg.show();
							}
							catch (Exception e) {
								
							}
						}
						else {
							// no packages found, no reason to carry on
							m_main.debug("GHI1Activity:downloadIssue() - No packages found in downloaded XML");
						}
					}
					else {
						// didn't download anything so we're done here
						m_main.debug("GHI1Activity:downloadIssue() - DownloadOK is FALSE");
					}
				}
			})).execute();
		}
		catch (Exception e) {
			m_main.debug("GHI1Activity:downloadIssue() - Exception: " + e.getMessage());
		}
	}
	
	public void onViewIssueClicked(View v) {
		// The tag is the index string set by applyIssueDetails(); "" means no issue is selected.
		String sTag = findViewById(R.id.btnViewIssue).getTag().toString();
		IssueRef issueRef = null;
		
		if ((sTag != null) && (sTag.length() > 0)) {
			int iTag = Integer.parseInt(sTag);
			
			m_main.debug("GHI1Activity:onViewIssueClicked() called, tag=" + sTag);
			
			Magazine magazine = null;
			
			// this is either a clipper or non-clipper tag
			if (m_main.isClipper) {
				List<IssueRef> issueRefs = m_ilvIssues.getIssueRefs();
				
				// Only the Clipper list is bounds-checked; the magazine list index is used
				// directly.
				if (issueRefs.size() > iTag)
					issueRef = issueRefs.get(iTag);
			}
			else {
				magazine = m_ilvIssues.getMagazine();
		    	issueRef = magazine.issueRefs.get(iTag);
			}

	    	if (issueRef != null) {
				// v is null only when onUpdateIssueClicked() calls this after deleting the old
				// package. That call skips the mandatory-update refusal below so the replacement
				// download can start.
				m_main.debug("GHI1Activity:onViewIssueClicked() - Found issue " + issueRef.id + " for tag " + sTag);
				
				// is there an available update?
	    		if ((issueRef.updateAvailable == true) && (v != null)) {
	    			// is this a required update?
	    			if (findViewById(R.id.btnViewIssue).getVisibility() != View.VISIBLE) {
	    				// A hidden View button is the signal for a required update.
	    				// applyIssueDetails() sets it to GONE when the magazine option
	    				// issueRequireUpdates is "true" and an update is available.
	    				m_main.debug("GHI1Activity:onViewIssueClicked() - Update is available for issue and View button is hidden, tell user it's mandatory and quit");
	    				(new MessageBox(GHI1Activity.this, getString(R.string.app_name), getString(R.string.update_mandatory), MessageBox.MessageBox_OK)).show();
	    			
	    				// there's nothing left to do here but quit
	    				return;
	    			}
	    		}
	    					
				// is the chosen issue loaded?
				if (issueRef.isLoaded) {
					// by default the current issue is the selected one
					String sCurrentIssueId = issueRef.id;
					
					// is there a current issue to choose from?
					if (m_main.getCurrentIssue() != null)
						sCurrentIssueId = m_main.getCurrentIssue().id;

					m_main.debug("GHI1Activity:onViewIssueClicked() - " + sCurrentIssueId + " is loaded. Activate issue");
					
					// is the tapped issue different then the current issue?
					if(!sCurrentIssueId.equalsIgnoreCase(issueRef.id))
						m_bTitleDisplayed = false;
					
					// yes, so load and activate this issue
					m_main.addToFlurry("Open_Issue", "IssueID", issueRef.id);
					
					// m_bTitleDisplayed is true when the reader already shows the current issue
					// underneath the overlays. Tapping that same issue then only hides the
					// overlays. Any other case goes through activateIssue(). The flag is cleared
					// either way, so the next tap activates.
					if (m_bTitleDisplayed) {
						// this hides the issue list
						m_assetHandler.displayIssueList(false);
						
						// this hides the article details
						m_assetHandler.displayDetailsLayout(false, null);
						
						m_vShader.setVisibility(View.INVISIBLE);
						
						m_bTitleDisplayed = false;
					}
					else
						activateIssue(issueRef.id);
				}
				else {
					m_bTitleDisplayed = false;
					// issue isn't downloaded so download it
					m_main.debug("GHI1Activity:onViewIssueClicked() - Issue " + issueRef.id + " is not loaded");
					
					if (m_main.isNetworkAvailable()) {
			    		// get the issue URL
			    		String sURL = "";
			    		if (m_main.isClipper) {
			    			// String.replace changes every occurrence of "library" in packageURL
			    			// into the issue ID followed by "_tablet".
			    			sURL = packageURL.replace("library", issueRef.id + "_tablet");
			    			m_main.debug("GHI1Activity:onViewIssueClicked() - Is Clipper, look for issue at " + sURL);
			    		}
			    		else {
			    			String sID = issueRef.id;
			    			String sLibraryURL = getString(R.string.library_url);
			    			
			    			// The library_url resource text inside packageURL is swapped for the
			    			// issue ID. If packageURL does not contain that text, the URL is used
			    			// unchanged.
			    			sURL = packageURL.replace(sLibraryURL, sID);
	    			
			    			m_main.debug("GHI1Activity:onViewIssueClicked() - NOT Clipper, look for issue at " + sURL);
			    		}
			    		
			    		m_main.addToFlurry("Download_Issue", "IssueID", issueRef.id);
				    	
				    	if (m_main.isClipper) {
				    		m_main.debug("GHI1Activity:onViewIssueClicked() - Downloading Clipper issue " + issueRef.id);
				    		
				    		downloadIssue(sURL, iTag, issueRef.id);
				    	}
				    	else {
				    		m_main.debug("GHI1Activity:onViewIssueClicked() - Downloading issue " + magazine.id);
				    			
					    	downloadIssue(sURL, iTag, magazine.id);
				    	}
					}
					else {
						m_main.debug("GHI1Activity:onViewIssueClicked() - No network, nothing left to do but tell user");
						m_main.displayNoNetwork(GHI1Activity.this, getString(R.string.network_required));						
					}
				}
			}
			else
				m_main.debug("GHI1Activity:onViewIssueClicked() - Unable to locate issue for tag " + sTag);
		}
		else
			m_main.debug("GHI1Activity:onViewIssueClicked() called but tag is null or zero length");
	}
	
	/**
	 * Picks the issue to fall back to, asks for confirmation, and only then removes the selected
	 * issue's files and bookmarks. The button tag indexes the list currently held by m_ilvIssues.
	 */
	public void onRemoveIssueClicked(View v) {
		int i = 0, iTag;
		String sNewIssueRefId = "";
		Object tagObj = findViewById(R.id.btnRemoveIssue).getTag();
		
		if (tagObj == null)
			m_main.debug("GHI1Activity:onRemoveIssueClicked() - no tag found, quitting");
		else {
			String sTag = tagObj.toString();
			
			if (sTag.length() == 0)
				m_main.debug("GHI1Activity:onRemoveIssueClicked() - Zero length tag, quitting");
			else {
		    	m_main.debug("GHI1Activity:onRemoveIssueClicked() - tag=" + sTag);
		    	
				iTag = Integer.parseInt(sTag);
				
				// this removes the subscribed issue
				final int iNewCurrentIssue;
				
				// remove the "subscribed" issue
				if (m_main.isClipper) {
					IssueRef issueRef = m_ilvIssues.getIssueRefs().get(iTag);
					
					// project issue ID to variable share in OK listener below
					sNewIssueRefId = issueRef.id;
					
					// match step 1
					for (Issue issue : m_main.issueList) {
						if (issue.id.equals(issueRef.id)) {
							m_main.currentIssue = i;
							break;
						}
						
						i++;
					}
				}
				else {
					Magazine m = m_ilvIssues.getMagazine();
					
					// match step 1
					for (IssueRef issueRef : m.issueRefs) {
						// i is the place in m_main.issueList, counted anew for each ref
						i = 0;
						
						// match step 2
						for (Issue issue : m_main.issueList) {
							// the issue ID from the IssueList has to match an issueRef in the library and it
							// has to be a default issue
							if ((issue.id.equals(issueRef.id)) && (issue.defaultIssue == true)) {
								m_main.currentIssue = i;
								
								// project issue ID to variable share in OK listener below
								sNewIssueRefId = issueRef.id;
								
								break;
							}
	
							i++;
						}
						
						// the first default issue found is the one to fall back to
						if (sNewIssueRefId.length() > 0)
							break;
					}
				}
				
				// When no local issue matched, i equals issueList.size() (0 for a magazine with no
				// refs).
				iNewCurrentIssue = i;
				
				// project into final variable for use in anon class below
				final String sFallbackIssueId = sNewIssueRefId;
				
				m_main.debug("GHI1Activity:onRemoveIssueClicked() - Issue=" + sFallbackIssueId);
				
		    	AlertDialog.Builder dlg = new AlertDialog.Builder(GHI1Activity.this);
		    	
		    	dlg.setTitle(getString(R.string.app_name));
		    	dlg.setMessage("Are you sure you would like to remove the selected issue?");
		    	dlg.setCancelable(true);
		    	
		    	// do some work here
		    	dlg.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dlg, int iOption)
					{
						m_main.currentIssue = iNewCurrentIssue;
						m_main.debug("GHI1Activity:onRemoveIssueClicked() - User OK'd removing issue " + sFallbackIssueId);
						
						activateIssue(sFallbackIssueId);
	
						Magazine m = null;
						IssueRef issueRef;
						
						// this holds either a subscribed issue id for clipper or
						// the index into an issueref array for non-clipper
						if (m_main.isClipper) {
							issueRef = m_ilvIssues.getIssueRefs().get(iTag);
							
							m_main.debug("GHI1Activity:onRemoveIssueClicked() - removing Clipper issue " + issueRef.id);
						}
						else {
							m = m_ilvIssues.getMagazine();
							issueRef = m.issueRefs.get(iTag);
							
							m_main.debug("GHI1Activity:onRemoveIssueClicked() - removing issue " + issueRef.id);
						}
						
						try {
							ArrayList<InstallData> data = m_main.getIssuesByIssueId(issueRef.id);
							
							// When more than one InstallData entry exists for the issue, only this
							// magazine's link is removed and the package files stay on disk; a
							// Clipper download links the issue under its own id. Any exception in
							// the lookup returns before anything is deleted.
							if (data.size() > 1) {
								m_main.removeSubscribedMagazineAndIssue(m_main.isClipper ? issueRef.id : m.id, issueRef.id);
								return;
							}
						}
						catch (Exception e) {
							return;
						}
						
						// find the issue in the list
						for (Issue issue : m_main.issueList) {
							// is this issueref the one to be deleted?
							if (issue.id.equals(issueRef.id)) {
								m_main.debug("GHI1Activity:onRemoveIssueClicked() - found issue " + issueRef.id + " in m_main.issueList");
								
								// yes
								m_main.addToFlurry("Archive_Issue", "IssueID", issueRef.id);
								
								// delete the package
								m_main.debug("GHI1Activity:onRemoveIssueClicked() - Doing recursive delete on " + issue.filename);
								// Files are deleted before the bookmark rows and before the rescan
								// below. The rescan must not find the old package again.
								PackageData.recursiveDelete(new File(issue.filename));
								
								// we need to remove all bookmarks to this Issue
								DBAdapter adapter = new DBAdapter(GHI1Activity.this);
								adapter.open();
								ArrayList<Bookmark> bookmarks = adapter.getAllBookmarks();
								
								if (bookmarks.size() > 0) {
									m_main.debug("GHI1Activity:onRemoveIssueClicked() - Found bookmarks for issue, removing those");
									for (Bookmark bookmark : bookmarks) {
										if (bookmark.issue.id.equals(issueRef.id)) {
											adapter.deleteBookmarkById(bookmark.dbaseID);
										}
									}
								}
								
								adapter.close();
								
								// refresh the local package list
								m_main.issueList = PackageData.getAvailableLocalPackages(GHI1Activity.this, m_sMagazineIDs, getString(R.string.install_folder));
								
								// update issue refs so that we have the correct available updates for the list
								for (Magazine mag : m_main.library.magazines) {
									// Every IssueRef in every magazine is reset and re-marked from
									// the rescanned list, because the removed package may back
									// refs in several magazines.
									for (IssueRef issueRef2 : mag.issueRefs) {
										// default issue ref load indicator
										issueRef2.isLoaded = false;
										
										// do we have an issue that matches the issue ref?
										for (Issue issue2 : m_main.issueList) {
											if (issue2.id.equals(issueRef2.id)) {
												// yes, mark issue ref as loaded
												issueRef2.isLoaded = true;
												break;
											}
										}
									}
								}
								
								// the activated issue stays current, at its place in the rescanned list
								m_main.currentIssue = 0;
								
								for (int j = 0; j < m_main.issueList.size(); j++) {
									if (m_main.issueList.get(j).id.equalsIgnoreCase(sFallbackIssueId))
										m_main.currentIssue = j;
								}
								
								// refresh issue list, there's no need to wait for the callback
								ArticleListView alv = (ArticleListView)findViewById(R.id.alvArticles);
								alv.refresh();
								
								// apply current issue id to the download/view button
								if (issueRef.isLoaded) {
									m_main.debug("GHI1Activity:onRemoveIssueClicked() - New current issue is loaded, set VIEW ISSUE button");
									((Button)findViewById(R.id.btnViewIssue)).setText("VIEW ISSUE");
									findViewById(R.id.btnRemoveIssue).setVisibility(View.VISIBLE);
								}
								else {
									m_main.debug("GHI1Activity:onRemoveIssueClicked() - New current issue IS NOT LOADED, set DOWNLOAD button");
									((Button)findViewById(R.id.btnViewIssue)).setText("DOWNLOAD");
									findViewById(R.id.btnRemoveIssue).setVisibility(View.INVISIBLE);
								}
								
								// These tags are Integers, while applyIssueDetails() stores
								// Strings. The readers call toString() and parse it, so both forms
								// work.
								m_main.debug("GHI1Activity:onRemoveIssueClicked() - Setting View and Remove buttons tag to " + iTag);
								findViewById(R.id.btnViewIssue).setTag(iTag);
								findViewById(R.id.btnRemoveIssue).setTag(iTag);
								break;
							}
						}
						
						// is this the clipper?
						if (m_main.isClipper) {
							// initialize the iterator and iCount
							int i = 0;
							
							// list of issues to check
							List<IssueRef> issues = m_ilvIssues.getIssueRefs();
							
							// issue count is known
							int iCount = issues.size();
							
							// iterate through them to find loaded one
							for (IssueRef thisIssueRef : issues) {
								// loaded?
								if (thisIssueRef.isLoaded) {
									// yes, set current issue at its place in the installed list
									for (int j = 0; j < m_main.issueList.size(); j++) {
										if (m_main.issueList.get(j).id.equalsIgnoreCase(thisIssueRef.id))
											m_main.currentIssue = j;
									}
									break;
								}
								
								i++;
							}
							
							// did we run through them all?
							if (i == iCount) {
								// yes, use the first issue
								applyIssueDetails(0, issues.get(0));
								m_assetHandler.displayToolbar(false);
								m_assetHandler.displayArticleList(false, true, true);
								m_assetHandler.displayIssueList(true);
								m_assetHandler.displayDetailsLayout(true, issues.get(0));
							}
							else {
								// no, there exists at least one other available issue
								applyIssueDetails(i, issues.get(i));
								m_assetHandler.displayToolbar(false);
								m_assetHandler.displayArticleList(false, true, true);
								m_assetHandler.displayIssueList(true);
								m_assetHandler.displayDetailsLayout(true, issues.get(i));
							}
						}
						
						m_gMainImage.realNotifyDataSetChanged();
					}
				});
				
				dlg.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
				
				try {
					m_main.debug("GHI1Activity:onRemoveIssueClicked() - Asking user if the issue should be removed");
					dlg.show();
				}
				catch (Exception e) {
					m_main.debug("GHI1Activity:onRemoveIssueClicked() - Exception: " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Deletes the local copy of the issue, rescans, and then starts a fresh download through
	 * onViewIssueClicked(null).
	 */
	public void onUpdateIssueClicked(View v) {
		// get tag
		String sTag = v.getTag().toString();
		
		m_main.debug("GHI1Activity:onUpdateIssueClicked() - tag=" + sTag);
		
		int iTag = Integer.parseInt(sTag);
		Magazine magazine = null;
		IssueRef issueRef;
		
		if (m_main.isClipper)
			issueRef = m_ilvIssues.getIssueRefs().get(iTag);
		else {
			magazine = m_ilvIssues.getMagazine();
			
			// get issue ref
			issueRef = magazine.issueRefs.get(iTag);
		}
		
		m_main.debug("GHI1Activity:onUpdateIssueClicked() - Trying to update " + issueRef.id);
		
		// without a network the download can't start, so the installed issue stays
		if (!m_main.isNetworkAvailable()) {
			m_main.displayNoNetwork(GHI1Activity.this, getString(R.string.network_required));
			return;
		}
		
		// find this issueref in the local issue list and delete it
		for (Issue issue : m_main.issueList) {
			if (issue.id.equals(issueRef.id)) {
				m_main.debug("GHI1Activity:onUpdateIssueClicked() - Found " + issueRef.id + ", doing recusrive delete on " + issue.filename);
				
				// onViewIssueClicked(null) below reads the View button's tag, not this button's
				// tag. applyIssueDetails() gives both buttons the same value. The download it
				// starts is asynchronous, so the issue list refresh after it runs before the
				// download ends.
				PackageData.recursiveDelete(new File(issue.filename));
				
				// refresh the issue list
				m_main.issueList = PackageData.getAvailableLocalPackages(this, m_sMagazineIDs, getString(R.string.install_folder));
				
				// update issue refs so that we have the correct available updates for the list
				for (Magazine mag : m_main.library.magazines) {
					for (IssueRef issueRef2 : mag.issueRefs) {
						// default issue ref load indicator
						issueRef2.isLoaded = false;
						
						// do we have an issue that matches the issue ref?
						for (Issue issue2 : m_main.issueList) {
							if (issue2.id.equals(issueRef2.id)) {
								// yes, mark issue ref as loaded
								issueRef2.isLoaded = true;
								break;
							}
						}
					}
				}
				
				// the issue is no longer loaded, so this starts the download
				onViewIssueClicked(null);
				
				// issues are good until another one is added so update the issue list
				if (m_main.isClipper) {
					String sSubscribedIDs = m_main.getSubscribedListFromDB();
					
					m_main.debug("GHI1Activity:onUpdateIssueClicked() - setting issue list to " + sSubscribedIDs);
					
					m_ilvIssues.updateIssueList(sSubscribedIDs);
				}
				else {
					m_main.debug("GHI1Activity:onUpdateIssueClicked() - setting issue list to " + magazine.id);
					
					m_ilvIssues.updateIssueList(magazine.id);
				}
			}
		}
		
		// The Flurry event is logged even when no local issue matched the ref.
		m_main.addToFlurry("Update_Issue", "IssueID", issueRef.id);
	}
	
	public void onLightClicked(View v) {
		m_main.debug("GHI1Activity:onLightClicked() called");
		
		boolean b = m_main.getAssetLight();
		
		if (b)
			b = false;
		else
			b = true;
		
		m_main.setAssetLight(b);
		
		if (b)
			((ImageView)findViewById(R.id.ivLight)).setImageResource(R.drawable.light_on);
		else
			((ImageView)findViewById(R.id.ivLight)).setImageResource(R.drawable.light_off);
		
		// The page cache is cleared so pages are drawn again with the new light setting.
		m_gMainImage.wipeCache();
		m_gMainImage.notifyDataSetChanged();
	}
	
	/**
	 * Opens the first asset on the current page that has a verb with a non-empty seeAlso. It hides
	 * the toolbar and article list first, and stops after one asset.
	 */
	public void onPaperclipClicked(View v) {
		m_main.debug("GHI1Activity:onPaperclipClicked() called");
		
		int iPosition = m_gMainImage.getSelectedItemPosition();
		
		if (iPosition > -1) {
			// get page
			Page page = m_main.getCurrentIssue().pageList.get(iPosition);
			
			// get asset
			for (String sAsset : page.assets) {
				for (PAsset asset : m_main.getCurrentIssue().assets) {
					// is this the right asset?
					if ((sAsset.equals(asset.id)) && (asset.content.verbs != null)) {
						boolean bPageHasVerbs = false;
						
						// look for a verb with a 'see also' reference
						for (Map.Entry<String, Verb> verb : asset.content.verbs.entrySet()) {
							Verb vValue = verb.getValue();
							
							if ((vValue.seeAlso != null) && (vValue.seeAlso.length() > 0)) {
								bPageHasVerbs = true;
								break;
							}
						}
						
						if (bPageHasVerbs) {
							m_assetHandler.displayToolbar(false);
							m_assetHandler.displayArticleList(false, false, true);
							m_assetHandler.onAssetClicked(sAsset, true);
							
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * The gallery is made visible when a show animation starts and hidden only when a hide
	 * animation ends, so it stays on screen for both.
	 */
	public void displayMagazineGallery(boolean bShow) {
		m_main.debug("GHI1Activity:displayMagazineGallery() called");
		
		// create reference to animation object
		Animation animation;
		
		if (bShow)
			animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
		else
			animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (bShow == false)
					findViewById(R.id.mgMagazines).setVisibility(View.INVISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationStart(Animation animation) {
				if (bShow)
					findViewById(R.id.mgMagazines).setVisibility(View.VISIBLE);
			}
		});
		
		// set animation
		findViewById(R.id.mgMagazines).startAnimation(animation);
	}

	/**
	 * iPage is 1-based. The left hint shows when iPage > 1 and the right hint when iPage <
	 * iMaxPages. With 10 pages the right hint appears on pages 1 to 9. One animation object
	 * drives the page label and both hints.
	 */
	private void setPageDisplay(Integer iPage, Integer iDuration, Integer iMaxPages) {
		m_main.debug("GHI1Activity:setPageDisplay(iPage=" + iPage + ") called");
		
		TextView tv = (TextView)findViewById(R.id.tvPage);
		tv.setText("Page " + iPage.toString());
		
		// fade in and fade out
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		// With HINT_DELAY the label fades from opaque to clear over 2000 ms and then hides.
		animation.setDuration(iDuration.intValue());
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				findViewById(R.id.tvPage).setVisibility(View.INVISIBLE);
				
				// hide the hint arrows
				findViewById(R.id.tvLeftSwipe).setVisibility(View.INVISIBLE);
				findViewById(R.id.tvRightSwipe).setVisibility(View.INVISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationStart(Animation animation) {
				findViewById(R.id.tvPage).setVisibility(View.VISIBLE);
				
				// enable any swipe hints depending on the page we're on
				if (iPage.compareTo(1) > 0)
					findViewById(R.id.tvLeftSwipe).setVisibility(View.VISIBLE);
				
				if (iPage.compareTo(iMaxPages) < 0)
					findViewById(R.id.tvRightSwipe).setVisibility(View.VISIBLE);
			}
		});
		
		tv.startAnimation(animation);
		
		if (iPage.compareTo(1) > 0)
			findViewById(R.id.tvLeftSwipe).startAnimation(animation);
		
		if (iPage.compareTo(iMaxPages) < 0)
			findViewById(R.id.tvRightSwipe).startAnimation(animation);
	}
	
	/**
	 * Closes the top overlay: the magazine gallery if visible, then the issue list and details, or
	 * else the article list.
	 */
	public void onShaderClicked(View v) {
		m_main.debug("GHI1Activity:onShaderClicked() called");
		
		if (m_magazineGallery.getVisibility() == View.VISIBLE)
			m_assetHandler.displayMagazineGallery(false);
		
		// is issue list visible?
		if (m_ilvIssues.getVisibility() == View.VISIBLE) {
			// yes, hide it
			m_assetHandler.displayIssueList(false);
			
			// hide the details
			m_assetHandler.displayDetailsLayout(false, null);
			
			// hide toolbar
			m_assetHandler.displayToolbar(false);
			
			// hide the shader, also when called without the view
			findViewById(R.id.vShader).setVisibility(View.INVISIBLE);
		}
		else if (findViewById(R.id.rlArticles).getVisibility() == View.VISIBLE) {
			m_assetHandler.displayArticleList(false, false, true);
			
			m_assetHandler.displayToolbar(false);
		}
	}
	
	public void displayDownArrow() {
		m_main.debug("GHI1Activity:displayDownArrow() called");
		
		final ImageView v = (ImageView)findViewById(R.id.vArrow);
		v.setImageResource(android.R.drawable.arrow_down_float);
		
    	// fade in and fade out
    	AlphaAnimation animation = new AlphaAnimation(1, 0);
    	animation.setDuration(1000);
    	
    	animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
		    	v.setVisibility(View.INVISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}
    	});
    	
    	v.startAnimation(animation);
	}
	
	/**
	 * The layer is made non-clickable so further taps during the 1000 ms fade do not restart it.
	 */
	public void onInstructionsClicked(View v) {
		findViewById(R.id.vInstr).setClickable(false);
		
    	// fade in and fade out
    	AlphaAnimation animation = new AlphaAnimation(1, 0);
    	animation.setDuration(1000);
    	
    	animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
		    	findViewById(R.id.vInstr).setVisibility(View.INVISIBLE);
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationStart(Animation animation) {
		    	findViewById(R.id.vInstr).setVisibility(View.VISIBLE);
		    	findViewById(R.id.vInstr).setClickable(false);
			}
    	});
    	
    	findViewById(R.id.vInstr).startAnimation(animation);
	}
	
	public void onDiskClicked(View v) {
		m_main.debug("GHI1Activity:onDiskClicked() called");
		(new savePageAsync(this, m_main, m_gMainImage)).execute();
	}

	public void onSavePageClicked(View v) {
		m_main.debug("GHI1Activity:onSavePage() clicked");
		(new savePageAsync(this, m_main, m_gMainImage)).execute();
	}

	public void onEmailPageClicked(View v) {
		// get image file name
		m_main.debug("GHI1Activity:onEmailPageClicked() called");
		
		int i = m_gMainImage.getSelectedItemPosition();
		
		Issue issue = m_main.getCurrentIssue();
		Page p = issue.pageList.get(i);
		
		String sPath = issue.filename + issue.imageFolder + "/" + p.image.toLowerCase();
		
		Uri imageUri = Uri.parse("file://" + sPath);
		
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("text/html");
		
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, p.title);
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		
		startActivity(Intent.createChooser(intent, getString(R.string.send_using)));
	}

	public void onPageMenuCancelClicked(View v) {
		findViewById(R.id.rlPageMenu).setVisibility(View.INVISIBLE);
	}
	
    /**
     * Adds a bookmark for the current issue and page unless one already exists for the same pair.
     */
    public void onBookmarkClicked(View v) {
    	m_main.debug("GHI1Activity:onBookmarkClicked() called");
    	
    	Bookmark bookmark = new Bookmark();
    	bookmark.issue.id = m_main.getCurrentIssue().id;
    	bookmark.issue.title = m_main.getCurrentIssue().title;
    	bookmark.issue.issueDate = m_main.getCurrentIssue().issueDate;
    	bookmark.issue.version = m_main.getCurrentIssue().version;
    	bookmark.issue.volume = m_main.getCurrentIssue().volume;
    	
    	// page offset
    	bookmark.page = m_gMainImage.getSelectedItemPosition();
    	
    	// no dupes
    	DBAdapter adapter = new DBAdapter(GHI1Activity.this);
    	adapter.open();
    	
    	// this is -1 if there's no match
		int iID = adapter.getBookmarkID(bookmark);
    	
    	// getBookmarkID() returns -1 when no matching bookmark exists.
    	if (iID == -1) {
    		// no dupe, add
    		adapter.insertBookmark(bookmark);
    	}
    	
    	adapter.close();
    	
    	if (iID == -1)
    		Toast.makeText(this, getString(R.string.bookmark_added), Toast.LENGTH_LONG).show();
    	else
    		Toast.makeText(this, getString(R.string.already_bookmark), Toast.LENGTH_LONG).show();
    	
    	onShaderClicked(null);
    }
    
    public void onAddRemoveBookmarkClicked(View v) {
    	m_main.debug("GHI1Activity:onAddRemoveBookmarkClicked() called");
    	
    	// The tag must hold an integer string; both branches hide the overlay.
    	int i = Integer.parseInt(m_btnAddRemoveBookmark.getTag().toString());
    	
    	if (i == 0) {
    		m_bookmarkOverlay.setVisibility(View.INVISIBLE);
    	}
    	else {
    		m_bookmarkOverlay.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void displayBookmarks() {
    	m_main.debug("GHI1Activity:displayBookmarks() called");
    	
    	ArrayList<Bookmark> bookmarks;
    	
    	DBAdapter adapter = new DBAdapter(GHI1Activity.this);
    	adapter.open();
    	bookmarks = adapter.getAllBookmarks();
    	adapter.close();
    	
    	if (bookmarks.size() == 0) {
    		onShaderClicked(null);
    		
    		// display 'No bookmarks' message
    		Toast.makeText(this, getString(R.string.no_bookmarks), Toast.LENGTH_LONG).show();
    	}
    	else {
	    	// enable the list overlay
	    	m_bookmarkListOverlay.setVisibility(View.VISIBLE);
	    	
	    	// get bookmark list view and set its bookmark list from the array list
	    	BookmarkListView blv = (BookmarkListView)findViewById(R.id.lvBookmarkListView);
	    	
	    	// set bookmarks in the list view
	    	blv.setBookmarks(bookmarks);
    	}
    }
    
    public void onCloseBookmarksClicked(View v) {
    	m_main.debug("GHI1Activity:onCloseBookmarksClicked() called");
    	
    	if (m_bookmarkListOverlay.getVisibility() == View.VISIBLE) {
    		// hide the shader
    		m_vShader.setVisibility(View.INVISIBLE);
    		// hide the bookmark 
    		m_bookmarkListOverlay.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void onViewBookmarksClicked(View v) {
    	m_main.debug("GHI1Activity:onViewBookmarksClicked() called");
    	
    	if (m_bookmarkListOverlay.getVisibility() == View.VISIBLE) {
    		// hide the shader
    		m_vShader.setVisibility(View.INVISIBLE);
    		// hide the bookmark 
    		m_bookmarkListOverlay.setVisibility(View.INVISIBLE);
    	}
    }
    
    /**
     * The tag is the bookmark's row position in the list.
     */
    public void onDeleteBookmarkClicked(View v) {
    	String sTag = v.getTag().toString();
    	
    	m_main.debug("GHI1Activity:onDeleteBookmarkClicked() called, tag=" + sTag);
    	
		int iPosition = Integer.parseInt(sTag);
    	
    	// get bookmark list view and delete selected bookmark
    	BookmarkListView blv = (BookmarkListView)findViewById(R.id.lvBookmarkListView);
    	Bookmark bookmark = (Bookmark)blv.getItemAtPosition(iPosition);
    	final int iID = bookmark.dbaseID;

    	ArrayList<Bookmark> bookmarks = null;
    	DBAdapter adapter = new DBAdapter(GHI1Activity.this);
    	adapter.open();
    	int iRows = adapter.deleteBookmarkById(iID);
    	
    	// The list is reloaded only when a row was actually deleted.
    	if (iRows > 0) {
        	// refresh the bookmarks from the database
        	bookmarks = adapter.getAllBookmarks();
    	}

    	adapter.close();
    	
    	if (bookmarks != null) {
    	    blv.setBookmarks(bookmarks);
    	}
    }
    
    public void onJumpReturnClicked(View v) {
    	String sTag = v.getTag().toString();
    	m_main.debug("GHI1Activity:onJumpReturnClicked() called, tag=" + sTag);
    	
    	int i = Integer.parseInt(sTag);
    	
    	// go back to stored page
    	m_gMainImage.setSelection(i);
    	
    	// hide the button
    	m_assetHandler.hidePreviousPageButton();
    }
    
    /**
     * Loads the web preview of the selected issue in an overlay. JavaScript is enabled for the
     * viewer page.
     */
    @SuppressLint("SetJavaScriptEnabled") 
	public void onPreviewIssueClicked(View v) {
		if (m_main.isNetworkAvailable()) {
	    	// get tag
			String sTag = findViewById(R.id.btnViewIssue).getTag().toString();
			
		   	m_main.debug("GHI1Activity:onPreviewIssueClicked() called, network ok, tag=" + (sTag != null ? sTag : "null"));
		   	
		   	if ((sTag != null) && (sTag.length() > 0)) {
		   		// convert to int
		    	int iTag = Integer.parseInt(sTag);
		    	
		    	IssueRef issueRef = null;
		    	
		    	// get the issue reference
		    	if (m_main.isClipper) {
		    		List<IssueRef> issueRefs = m_ilvIssues.getIssueRefs();
		    		if (issueRefs.size() > iTag)
		    			issueRef = issueRefs.get(iTag);
		    	}
		    	else {
		    		// get the main issue reference
			    	Magazine m = m_ilvIssues.getMagazine();
			    	issueRef = m.issueRefs.get(iTag);
		    	}
		    	
		    	if (issueRef != null) {
			    	m_main.addToFlurry("Preview_Issue", "IssueID", issueRef.id);
			    	
			    	// create URL for preview
			    	String sURL = "http://preview.example/viewer.aspx?utm_source=" + getString(R.string.app_name) + "_android&issue=" + issueRef.id;
			    	
			    	((WebView)findViewById(R.id.wvPreview)).getSettings().setJavaScriptEnabled(true);
			    	((WebView)findViewById(R.id.wvPreview)).setWebViewClient(new PreviewWebViewClient(this));
					((WebView)findViewById(R.id.wvPreview)).loadUrl(sURL);
					
					findViewById(R.id.rlPreviewMask).setVisibility(View.VISIBLE);
					
					Toast.makeText(this, "Touch the Back Button to exit this preview", Toast.LENGTH_LONG).show();
		    	}
		   	}
		}
		else {
			m_main.displayNoNetwork(GHI1Activity.this, getString(R.string.network_required));						
		}
	}
    
    private class PreviewWebViewClient extends WebViewClient {
    	public PreviewWebViewClient(Context context) {
    		
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    		// Returning true means the WebView does not load tapped links, so the overlay stays on
    		// the preview page.
    		return (true);
    	}
    }
    
	public void onSearchMaskClicked(View v) {
		findViewById(R.id.rlSearchMask).setVisibility(View.GONE);
	}
	
	public void onDoubleTakeOffersClicked(View v) {
		((EditText)findViewById(R.id.etMSearch)).setText("DoubleTake");
		onSearchClicked(null);
	}
	
	/**
	 * Finds nodes of the current issue whose business, title or keywords contain the text,
	 * ignoring case. Each hit is stored once as "title;business;pageId".
	 */
	public void onSearchClicked(View v) {
		String sText = ((EditText)findViewById(R.id.etMSearch)).getText().toString().trim();
		
		if (sText.length() != 0) {
			m_main.debug("GHI1Activity:onSearchClicked() - Searching for " + sText);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(findViewById(R.id.etMSearch).getWindowToken(), 0);
	
			// get current issue
			Issue issue = m_main.getCurrentIssue();
			
			// array list for adapter
			ArrayList<String> merchants = new ArrayList<String>();
			
			// look through search string for results
			for (DNode node : issue.nodes) {
				// look at business field
				if (node.business.toLowerCase().contains(sText.toLowerCase())) {
					// indexOf() on the whole string keeps a node that matches in several fields
					// from being listed twice.
					if (merchants.indexOf(node.title + ";" + node.business + ";" + node.pageId) == -1)
						merchants.add(node.title + ";" + node.business + ";" + node.pageId);
				}
					
				// look at title field
				if (node.title.toLowerCase().contains(sText.toLowerCase())) {
					if (merchants.indexOf(node.title + ";" + node.business + ";" + node.pageId) == -1)
						merchants.add(node.title + ";" + node.business + ";" + node.pageId);
				}
				
				// look in keyword field
				if (node.keywords.toLowerCase().contains(sText.toLowerCase())) {
					if (merchants.indexOf(node.title + ";" + node.business + ";" + node.pageId) == -1)
						merchants.add(node.title + ";" + node.business + ";" + node.pageId);
				}
			}
			
			// Entries are joined with ';', so splitting on ',' leaves an entry whole unless its
			// title contains a comma. Entries are therefore ordered by their full text, which
			// starts with the title.
			Collections.sort(merchants, new Comparator<String>() {
				public int compare(String s1, String s2) {
					String[] aLhs = s1.split(",");
					String[] aRhs = s2.split(",");
					
					return (aLhs[0].compareTo(aRhs[0]));
				}
			});
			
			m_main.debug("GHI1Activity:onSearchClicked() - Found " + merchants.size() + " items");
					
			SearchResultsAdapter sra = new SearchResultsAdapter(GHI1Activity.this, merchants);
			((ListView)findViewById(R.id.lvMSearch)).setAdapter(sra);
			
			findViewById(R.id.rlSearchMask).setVisibility(View.VISIBLE);
			findViewById(R.id.etMSearch).requestFocus();
		}
		else
			m_main.debug("GHI1Activity:onSearchClicked() - Zero length string specified, quitting immediately");
	}

	
    /**
     * Tells a tap from a drag. ACTION_DOWN stores the point. An ACTION_UP closer than 12 px on
     * both axes counts as a click and returns true. Other events return false so the view still
     * handles them.
     */
    public class myTouchEvent implements TouchEvent {
    	private myTouchEventI m_callback = null;
    	
    	public void setOnMyTouchEvent(myTouchEventI callback) {
    		m_callback = callback;
    	}
    	
    	public void onScrollEnd(boolean bBottom) {
			final ImageView v = (ImageView)findViewById(R.id.vArrow);
			
			if (bBottom)
				v.setImageResource(android.R.drawable.arrow_up_float);
			else
				v.setImageResource(android.R.drawable.arrow_down_float);
	    	
	    	// fade in and fade out
	    	AlphaAnimation animation = new AlphaAnimation(1, 0);
	    	animation.setDuration(1000);
	    	
	    	animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
			    	v.setVisibility(View.INVISIBLE);
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				public void onAnimationStart(Animation animation) {
					v.setVisibility(View.VISIBLE);
				}
	    	});
	    	
	    	v.startAnimation(animation);    		
    	}
    	
    	public boolean onTouchEvent(int ctrlType, View view, MotionEvent event) {
    		switch (event.getAction()) {
    			// save x and y
    			case MotionEvent.ACTION_DOWN:
    				lastXY.set(event.getX(), event.getY());
    				m_lastCtrlType = ctrlType;
    				break;
    			case MotionEvent.ACTION_UP:
    				// look for swipe event
    				int iXDiff = (int)(event.getX() - lastXY.x);
    				int iYDiff = (int)(event.getY() - lastXY.y);
    				int iAXDiff = Math.abs(iXDiff);
    				// Down at (100,200) and up at (108,205) differ by 8 and 5, which is a click.
    				// Up at (100,215) differs by 15 and is not.
    				int iAYDiff = Math.abs(iYDiff);
    				
    				// too much movement for a click?
    				if ((iAXDiff >= 12) || (iAYDiff >= 12))
    					break;
    				
    				if (m_callback != null)
    					m_callback.onClick();
    				
    				return (true);
    			default:
    				return (false);
    		}
    		
    		return (false);
    	}
    }
	
    /**
     * Shows only the title part of each "title;business;pageId" entry and reuses TextViews passed
     * back as convertView.
     */
    private class SearchResultsAdapter extends BaseAdapter {
    	private Context m_context = null;
    	private ArrayList<String> m_items = null;
    	
    	public SearchResultsAdapter(Context context, ArrayList<String> items) {
    		m_context = context;
    		
    		m_items = items;
    	}
    	
    	public int getCount() {
    		return(m_items == null ? 0 : m_items.size());
    	}
    	
    	public String getItem(int position) {
    		return (((m_items != null) && (position < m_items.size())) ? m_items.get(position) : null);
    	}
    	
    	public long getItemId(int position) {
    		return (position);
    	}
    	
    	public View getView(int position, View convertView, ViewGroup parent) {
    		TextView v = (convertView == null ? null : (TextView)convertView);
    		
    		if (v == null) {
        		v = new TextView(m_context);
        		
        		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
        				AbsListView.LayoutParams.WRAP_CONTENT);
        		v.setLayoutParams(lp);
    		}

    		// get this item
    		String[] s = m_items.get(position).split(";");

    		v.setTextSize(22);
    		v.setTypeface(null, Typeface.BOLD);
    		v.setTextColor(Color.BLACK);
    		
    		// paint merchant name
    		v.setText(s[0]);
    		
    		// set the padding
    		v.setPadding(4, 4, 0, 4);

			return (v);
    	}
    }
    
    private class SearchListenerClass implements ListView.OnItemClickListener {
    	public void onItemClick(AdapterView<?> listView, View item, int position, long id) {
    		// get the adapter to find the string at selected position
    		String s = ((SearchResultsAdapter)((ListView)listView).getAdapter()).getItem(position);
    		
    		m_main.debug("GHI1Activity:SearchListenerClass:onItemClick() - clicked item " + s);
    		
    		// split the string
			String[] sParts = s.split(";");
			
			// Needs exactly three parts. A title or business containing ';' yields more parts, and
			// the tap is ignored.
			if (sParts.length == 3) {
				// get current issue
				Issue issue = m_main.getCurrentIssue();
				
				int iPageCount = 0;
				
				// jump to this node's page
				for (Page page : issue.pageList) {
					if (page.id.equals(sParts[2])) {
						// jump to this page
						m_gMainImage.setSelection(iPageCount);
						m_main.saveLastReadPage(m_main.getCurrentIssue(), iPageCount);
						
						// hide the article list and the toolbar
						m_assetHandler.displayArticleList(false, false, true);
						m_assetHandler.displayToolbar(false);
						
						// hide the search mask
						findViewById(R.id.rlSearchMask).setVisibility(View.GONE);
						
						// page found, we're done here
						break;
					}
					
					iPageCount++;
				}
			}
    	}
    }
    
    private class MyWebViewLongClickClass implements MyWebView.MyWebViewLongClickI {
    	public void onWebViewLongClicked() {
    		m_main.debug("GHI1Activity:onWebViewLongClicked() - displaying article list and toolbar");
    		
    		m_assetHandler.displayArticleList(true, false, true);
    		m_assetHandler.displayToolbar(true);
    	}
    }
	
	/**
	 * Maps a tap in the issue list to an IssueRef. The list's first two rows are not issues, so
	 * they are ignored.
	 */
	private class issueListListenerClass implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> listView, View item, int position, long id) {
			m_main.debug("GHI1Activity:issueListListenerClass:onItemClick(position=" + position + ") called");
			
			// skip the two leading rows of the list
			int i = position - 2;
			
			// Position 2 maps to index 0, the first IssueRef. Positions 0 and 1 give a negative
			// index and do nothing.
			if (i >= 0) {
				IssueRef issueRef;
				
				if (m_main.isClipper)
					issueRef = m_ilvIssues.getIssueRefs().get(i);
				else {
					Magazine magazine = m_ilvIssues.getMagazine();
					issueRef = magazine.issueRefs.get(i);
				}
				
				applyIssueDetails(i, issueRef);
			}
		}
	}
	
	/**
	 * Reacts to page changes in the main gallery. It updates the page hint, saves the last read
	 * page and restarts the page-view timer. A repeated position is ignored.
	 */
	private class ImageChangeClass implements AdapterView.OnItemSelectedListener {
		private int m_lastPosition = -1;
		
		public void onItemSelected(AdapterView<?> gallery, View item, int position, long id) {
			// only process for change, ignore if same
			if (position != m_lastPosition) { 
				m_main.debug("GHI1Activity:ImageChangeClass:onItemSelected() called, position=" + position);
				
				// A tag of "1" on rlJumpReturn lets one selection change pass without hiding the
				// jump-return button; the tag is then cleared. The next page change hides the
				// button.
				if (findViewById(R.id.rlJumpReturn).getTag() != null)
					if (findViewById(R.id.rlJumpReturn).getTag().toString().equals("1"))
						findViewById(R.id.rlJumpReturn).setTag("");
					else
						m_assetHandler.hidePreviousPageButton();
				
				// is this a cancel?
				if (m_vShader.getVisibility() == View.INVISIBLE) {
					// Pages are only processed while the shader is hidden, i.e. while reading.
					// m_lastPosition is updated only inside this branch, so a change made under an
					// overlay is handled again later.
					if (item != null) {
						MyWebView wv = (MyWebView)item.findViewById(1);
						
						if (wv != null) {
							wv.scrollTo(0, 1);
					    	setPageDisplay(position + 1, HINT_DELAY, gallery.getCount());
					    	displayDownArrow();
							
							m_lastPosition = position;
							
							m_iLastFlurryPosition = position;
							
							// save last read page position
							m_main.saveLastReadPage(m_main.getCurrentIssue(), position);
							
							if ((m_pageTimerHandler != null) && (m_pageTimer != null)) {
								// stop page timer
								m_pageTimerHandler.removeCallbacks(m_pageTimer);
								
								// The page is reported to Flurry only after it stays selected for
								// 30,000 ms (30 s). Each new page cancels the pending report and
								// starts the count again.
								m_pageTimerHandler.postDelayed(m_pageTimer, 30000);
							}
						}
					}
				}
			}
			else
				m_main.debug("GHI1Activity:ImageChangeClass:onItemSelected() called bit position == m_lastPosition, nothing to process");
		}
		
		public void onNothingSelected(AdapterView<?> gallery) {
			
		}
	}
	
	private class MagazineClickListener implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
			
			m_main.debug("GHI1Activity:MagazineClickListener:onItemClick() called");
			
			// single magazine for clipper
			if (m_main.isClipper) {
				setResult(RESULT_CANCELED);
				finish();
			}
			else {
				// hide magazine gallery
				displayMagazineGallery(false);
				
				// update issue list here, set tag for first issue in about
				m_main.addToFlurry("Change_Magazine", "MagazineID", m_main.library.magazines.get(position).id);
				m_ilvIssues.updateIssueList(m_main.library.magazines.get(position).id);
				
				// set the UI with the first issue in this new magazine
				if (m_ilvIssues.getCount() != 0) {
					m_ilvIssues.setSelection(0);
					
					IssueRef issueRef;
					
					// this is either a clipper or non-clipper tag
					if (m_main.isClipper)
						issueRef = m_ilvIssues.getIssueRefs().get(0);
					else {
						Magazine magazine = m_ilvIssues.getMagazine();
				    	issueRef = magazine.issueRefs.get(0);
					}
					
					applyIssueDetails(0, issueRef);
				}
				
				// display issue list
				m_assetHandler.displayIssueList(true);
			}
		}
	}
	
	private class AdditionalIssuesClass implements IssueListView.AdditionalIssuesI {
		
		public void onAdditionalIssuesClicked() {
			m_main.debug("GHI1Activity:AdditionalIssuesClass:onAdditionalIssuesClicked()  called");
			
			if (m_main.isClipper) {
				setResult(RESULT_CANCELED);
				finish();
			}
			else {
				// close issue list and its parents
				m_assetHandler.displayIssueList(false);
				m_assetHandler.displayDetailsLayout(false, null);
			    
				// display magazine gallery
				displayMagazineGallery(true);
			}
		}

		public void onSettingsClicked() {
			m_main.debug("GHI1Activity:AdditionalIssuesClass:onSettingClicked() called");
			
			createUserInfoControls();
		}
	}
	
	/**
	 * Article list rows start with fixed entries and then list the articles. Row 0 is the issue
	 * list when a library is loaded, the next row is bookmarks, and Clipper apps add a search row.
	 * The offsets below depend on this order.
	 */
	private class ArticleListClick implements ListView.OnItemClickListener {
		public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
			if ((m_main.library != null) && (position == 0)) {
				m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - m_main.library != null && position=" + position);
				
				boolean bFound = false;
				String sIssueID = m_main.getCurrentIssue().id;
				Magazine thisMagazine = null;
				
				// library may not have been loaded OK
				if (m_main.library != null) {
					for (Magazine magazine : m_main.library.magazines) {
						for (IssueRef issueRef : magazine.issueRefs) {
							if (issueRef.id.equalsIgnoreCase(sIssueID)) {
								thisMagazine = magazine;
								bFound = true;
								break;
							}
						}
						
						if (bFound)
							break;
					}
				}
				
				if (thisMagazine == null)
					m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - Could not find magazine for current issue, quitting");
				else {
					m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - Found magazine for current issue");
				
					applyIssueDetails(0, thisMagazine.issueRefs.get(0));
					
					m_assetHandler.displayToolbar(false);
			
					String sIDs;

					if (m_main.isClipper) {
						sIDs = m_main.getSubscribedListFromDB();
						m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - Displayed toolbar and updating with subscribed IDs " + sIDs);
					}
					else {
						sIDs = thisMagazine.id;
	    				m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - Displayed toolbar and updating with " + thisMagazine.id);
					}
					
					m_ilvIssues.updateIssueList(sIDs);
					m_assetHandler.displayArticleList(false, true, true);
					m_assetHandler.displayIssueList(true);
					m_assetHandler.displayDetailsLayout(true, thisMagazine.issueRefs.get(0));
				}
			}
			else {
				m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - m_main.library == null || position != 0");
				
				// library may not have been loaded properly and/or this isn't the clipper
				if (((m_main.library != null) && (position == 1)) || 
						((m_main.library == null) && (position == 0))) {
					m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - m_main.library != null && position == 1 || m_main.library == null && position == 0...bookmarks");
					
	    			m_assetHandler.displayToolbar(false);
	    			m_assetHandler.displayArticleList(false, true, false);
					displayBookmarks();
				}
				else if (((m_main.isClipper) && (m_main.library != null) && (position == 2)) ||
						((m_main.isClipper) && (m_main.library == null) && (position == 1))) {
					m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - Is Clipper && m_main.library != null && position == 2 || m_main.library == null && position == 1...search");
		    		
		    		// show the search mask
		    		findViewById(R.id.rlSearchMask).setVisibility(View.VISIBLE);
		    		findViewById(R.id.etMSearch).requestFocus();
					if (((EditText)findViewById(R.id.etMSearch)).getText().toString().length() == 0) {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(findViewById(R.id.etMSearch), InputMethodManager.SHOW_IMPLICIT);
					}
    				
					Toast.makeText(GHI1Activity.this, "Touch Back button to exit this screen.", Toast.LENGTH_LONG).show();
				}
				else {
					// Removes the leading fixed rows from the position. With a library in a
					// Clipper app, position 3 becomes 3 - 2 - 1 = 0, the first article. Without
					// Clipper, position 2 becomes 0.
					if (m_main.library != null)
						position -= 2;
					else
						position -= 1;
					
					if (m_main.isClipper)
						position -= 1;
					
					m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - position ends up as " + position + ", looking for page in that position");
					
					Issue issue = m_main.getCurrentIssue();
					int iPageCount = 0;
					String sPageID = null;
					
					// find nth article, not counting the ones with sectionID=""
					for (Article article : issue.articles) {
						// not interested in articles with no associated sectionID
						if (article.sectionId.length() > 0) {
							// Only articles with a non-empty sectionId are counted, so position n
							// is the n-th such article, not the n-th entry of issue.articles.
							if (iPageCount == position) {
								if (article.pageIds.size() > 0)
									sPageID = article.pageIds.get(0);
								break;
							}
							
							iPageCount++;
						}
					}
					
					// did we find a section?
					if (sPageID != null) {
						m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - Found page, jumping that that and hiding toolbar and article list");
						
						iPageCount = 0;
						
						// jump to this node's page
						for (Page page : issue.pageList) {
							if (page.id.equals(sPageID)) {
								// jump to this page
								m_gMainImage.setSelection(iPageCount);
								m_main.saveLastReadPage(m_main.getCurrentIssue(), iPageCount);
								
								// hide the article list and the toolbar
								m_assetHandler.displayArticleList(false, false, true);
								m_assetHandler.displayToolbar(false);
								
								// page found, we're done here
								break;
							}
							
							iPageCount++;
						}
					}
					else
						m_main.debug("GHI1Activity:ArticleListClick:onItemClick() - Unable to locate specified page");
				}
			}
		}
	}
	
   	/**
   	 * Shows a fading arrow when a page's web view stops scrolling; it points up at the bottom and
   	 * down otherwise.
   	 */
   	private class MyWebViewScrollClass implements MyWebView.MyWebViewScrollI {
   		public void onScrollEnd(boolean bBottom) {
   			m_main.debug("GHI1Activity:MyWebViewScrollClass:onScrollEnd(bBottom=" + bBottom + ") called");
   			
   			// find out whether the scroll arrow should point up or down
   			final ImageView v = (ImageView)findViewById(R.id.vArrow);
			
			if (bBottom)
				v.setImageResource(android.R.drawable.arrow_up_float);
			else
				v.setImageResource(android.R.drawable.arrow_down_float);
	    	
	    	// fade the scroll arrow in and fade it out again
	    	AlphaAnimation animation = new AlphaAnimation(1, 0);
	    	animation.setDuration(1000);
	    	
	    	animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
			    	v.setVisibility(View.INVISIBLE);
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				public void onAnimationStart(Animation animation) {
					v.setVisibility(View.VISIBLE);
				}
	    	});
	    	
	    	v.startAnimation(animation); 
   		}
   	}

   	/**
   	 * Reports the page at m_iLastFlurryPosition. ImageChangeClass sets that field before posting
   	 * this runnable, so the report names the page that stayed on screen.
   	 */
   	private class PageTimer implements Runnable { 
   		public PageTimer(Context context) { 
   			
   		} 
   		
   		public void run() {
   			m_main.debug("GHI1Activity:PageTimer.run() called, send page info to Flurry");
   			
   			// send page info to Flurry
   			String sPage = m_main.getCurrentIssue().pageList.get(m_iLastFlurryPosition).id;
   			
   			m_main.addToFlurry("Page_Viewed", new String[] {
   					"IssueID", m_main.getCurrentIssue().id,
   					"PageID", sPage});
   		} 
   	}

   	private class IssueUpdateTimer implements Runnable { 
   		public IssueUpdateTimer(Context context) { 
   			
   		} 
   		
   		public void run() {
   			m_main.debug("GHI1Activity:IssueUpdateTimer:run() called");

   			// check for updates
   			checkForUpdates();
   		}
   	}
   	
   	/**
   	 * Static, so it keeps only the context it is given. The position and view are read in the
   	 * constructor, and the page drawn in onPreExecute, on the calling thread, before the
   	 * background work starts.
   	 */
   	public static class savePageAsync extends AsyncTask<Void, Void, Void> {
   		private Context m_context = null;
   		private MainImageGallery m_mainImageGallery = null;
   		private MyWebView m_wv = null;
   		private int m_selectedPosition = 0;
   		private Issue m_issue = null;
   		private Bitmap m_bmp = null;
   		private boolean m_bSaved = false;
   		
   		public savePageAsync(Context context , Main main, MainImageGallery mainImageGallery) {
   			m_context = context;
   			m_issue = main.getCurrentIssue();
   			
   			m_mainImageGallery = mainImageGallery;
   			// The file name uses this 0-based position and the gallery title adds 1: position 3 is
   			// saved as "3.png" and titled "Page 4".
   			m_selectedPosition = mainImageGallery.getSelectedItemPosition();
   			m_wv = (MyWebView)m_mainImageGallery.getSelectedView();
   		}
   		
   		@Override
   		protected void onPreExecute() {
   			Toast.makeText(m_context, m_context.getString(R.string.saving_page), Toast.LENGTH_SHORT).show();
   			if (m_wv != null) {
   				// render the full content height of the web view, here on the UI thread that owns it
   					int iHeight = m_wv.getContentHeight();
   					int iWidth = m_wv.getWidth();
   					
   					// createBitmap() throws IllegalArgumentException unless width and content
   					// height are both above 0.
   					m_bmp = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
   					Canvas canvas = new Canvas(m_bmp);
   					m_wv.draw(canvas);
   			}
   		}
   		
   		@Override
   		protected Void doInBackground(Void... unused) {
   			if (m_wv != null) {
  
   					// write to storage
   					String sFilename = m_issue.filename + "/" + m_selectedPosition + ".png";
   					File file = new File(sFilename);
   					OutputStream os = null;
   					
   					try {
   						os = new FileOutputStream(file);
   						// PNG is lossless, so the quality value 100 has no effect.
   						m_bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
   						os.flush();
   						
   						// add to device image gallery
   						ContentValues image = new ContentValues();
   						String sTitle = m_issue.title + " " + m_issue.issueDate + " " + m_issue.volume + ": Page " + (m_selectedPosition + 1);
   						
   						image.put(MediaStore.Images.ImageColumns.TITLE, sTitle);
   						image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, sTitle);
   						image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
   						image.put(MediaStore.Images.ImageColumns.DATA, sFilename);
   						
   						m_context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
   						m_bSaved = true;
   					}
   					catch (Exception e) {
   						
   					}
   					finally {
   						if (os != null) {
   							try {
   								os.close();
   							}
   							catch (Exception e) {
   								
   							}
   						}
   					}
   			}
   			
   			return(null);
   		}
   		
   		protected void onPostExecute(Void unused) {
   			// only a page that was written and added to the gallery is reported saved
   			if (m_bSaved)
   				Toast.makeText(m_context, m_context.getString(R.string.page_saved), Toast.LENGTH_SHORT).show();
   		}
   	}
   	
    public interface myTouchEventI {
    	void onClick();
    	void onSwipe(boolean bIsUp);
    }
    
    public interface sendFormURLDataAsyncI {
    	public void dataSent(boolean bNoError);
    }
    
    /**
     * Sends form data by requesting the filled-in URL. An answer without an error counts as
     * success; the answer itself is not read.
     */
    public class sendFormURLDataAsync extends AsyncTask<Void, Void, Void> {
    	private String m_sURL = null;
    	private sendFormURLDataAsyncI m_callback = null;
    	private boolean m_bNoError = false;
    	
    	public sendFormURLDataAsync(String sURL, sendFormURLDataAsyncI callback) {
    		m_sURL = sURL;
    		m_callback = callback;
    	}
    	
		@Override
		protected Void doInBackground(Void... params) {
			try {
				URL url = new URL (m_sURL);
				URLConnection urlConn = url.openConnection();
			    
			    urlConn.connect();
			    // connect() alone sends no request; reading the answer does
			    urlConn.getInputStream().close();
			    
			    m_bNoError = true;
			} 
			catch (Exception e) {
				m_bNoError = false;
			}
		    
		    return (null);
		}
		
	    protected void onPostExecute(Void v) {
	    	// onPostExecute() runs on the UI thread, so the callback may change views.
	    	m_callback.dataSent(m_bNoError);
	    }
    }
}
