/*
 * Holds the process-wide state and helpers for a magazine reader. onCreate reads resource flags,
 * starts push through GCM or else Urban Airship, and records the display metrics. After that,
 * activities share the library, issueList and currentIssue through this object. Most lookups start
 * from getCurrentIssue, so they return null or -1 until issueList and currentIssue are set.
 * Install records go through a DBAdapter that is opened and closed on each call, while small flags
 * live in the default SharedPreferences. Decoded images are cached in two maps, soft references in
 * bitmaps and weak references in thumbs, and an entry is dropped once its reference is found
 * cleared.
 */
package com.calmevel.common;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.calmevel.common.dataClasses.Article;
import com.calmevel.common.dataClasses.Bookmark;
import com.calmevel.common.dataClasses.DBAdapter;
import com.calmevel.common.dataClasses.InstallData;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.Magazine.IssueRef;
import com.calmevel.common.dataClasses.Magazine.Library;
import com.calmevel.common.dataClasses.Magazine.Magazine;
import com.calmevel.common.dataClasses.PAsset;
import com.calmevel.common.dataClasses.Page;
import com.calmevel.common.dataClasses.Section;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * As the Application subclass, one instance exists per process and is created before any activity,
 * so its public fields act as state shared by every screen that reaches it through
 * getApplication().
 */
public class Main extends Application {
    public static final int PACKAGE_MANAGER_ACTIVITY = 1;
    public static final int CLIPPER_MERCHANT_INFO = 2;
    /**
     * Read by getCurrentMagazine to match issues to magazines and by loadBigLibraryImage for its
     * "imagesDir" option; both expect it to be set before they are called.
     */
    public Library library = null;
    public ArrayList<PackageData> packages = null;
    /**
     * currentIssue indexes this list, and -1 means no issue is selected; getCurrentIssue returns
     * null for any index outside 0..size-1 or while the list is null.
     */
    public ArrayList<Issue> issueList = null;
    public int currentIssue = -1;
    /**
     * Set in onCreate when the careAboutMagazineIds resource reads "true" in any letter case.
     */
    public boolean careAboutMagazineIds = false;
    public String currentMagazineId = null;
    public ArrayList<String> subscribedMagazines = new ArrayList<String>();
    public ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
    public boolean isDefaultIssue = true;
    /**
     * Cache keys differ by caller: loadBitmap uses the decimal hashCode of the lowercased path
     * joined with the requested width, while loadBigImage and loadBigLibraryImage use the
     * lowercased image name. Soft references let the garbage collector drop entries under memory
     * pressure.
     */
    public HashMap<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();
    /**
     * Used only by loadImage, keyed by the lowercased path's hashCode followed by the lowercased
     * image name. Weak references mean an entry survives only while some caller still holds the
     * bitmap.
     */
    public HashMap<String, WeakReference<Bitmap>> thumbs = new HashMap<String, WeakReference<Bitmap>>();
    /**
     * Both fields are filled at the end of onCreate; loadBigImage divides by the display width
     * when it samples bundled images.
     */
    public Display display;
    public DisplayMetrics metrics;
    public int lastIssueOffset = 0;
    public int lastPageOffset = 0;
    public boolean defaultPackageStored = false;
    public boolean isClipper = false;
    public String deviceID = "";
    /**
     * Filled in onCreate from GCM, or from the ANDROID_ID fallback when the GCM calls throw; it
     * stays empty when push is off or while a new GCM registration is pending.
     */
    public String registrationId = "";
    public String m_sFlurryID = "";
    /**
     * Gates the debug method only; the Log method writes whatever this holds.
     */
    private boolean m_bDebug = false;
    /**
     * Holds the thread from startSendingTrackingData so stopSendingTrackingData can interrupt it.
     */
    public Thread m_thread = null;
    
    @Override
	public void onCreate() {
		super.onCreate();
		// crash reports: built before it is installed, so it hands on to the handler it replaces
		Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        // Any letter case of "true" switches debug logging on, because the string is lowercased
        // before it is compared.
        String sDebug = getResources().getString(R.string.debug);
        if (sDebug != null) {
            if (sDebug.toLowerCase().equals("true") == true) {
                m_bDebug = true;
            }
        }
        if (getResources().getString(R.string.careAboutMagazineIds).toLowerCase().equals("true")) {
        	careAboutMagazineIds = true;
        }
		// An empty ID turns all three addToFlurry overloads into no-ops, since each one checks the
		// length before logging.
		m_sFlurryID = this.getString(R.string.flurry_id);
		if (m_sFlurryID == null) {
			// No Flurry ID entered in resources file
			m_sFlurryID = "";
		}
		debug("Main:onCreate() - Flurry ID=" + m_sFlurryID);
		// GCM is tried first, and the Urban Airship setting is read only when enablePush is not
		// "yes", so at most one push service is started.
		boolean bPushEnabled = false;
		String sEnable = getResources().getString(R.string.enablePush);
		debug("Main:onCreate() - Enable push=" + sEnable);
		if(sEnable.equalsIgnoreCase("yes")){
			bPushEnabled = true;
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				registrationId = GCMRegistrar.getRegistrationId(this);
				debug("Main:onCreate() - push registration ID="+registrationId);
				// An empty ID means the device has no stored GCM registration, so a new one is
				// requested with the project's sender ID; registrationId stays empty after this
				// call.
				if (registrationId.equals("")) {
					String sSenderID = getResources().getString(R.string.gcm_project_id);
					debug("Main:onCreate() - registering device for push, sender ID=" + sSenderID);
					GCMRegistrar.register(this, sSenderID);
				}
			}
			catch (Exception e) {
				// Any failure in the GCM checks, such as a device without GCM support, falls back
				// to an ID built from a fixed prefix and the device's ANDROID_ID.
				debug("Main:onCreate() - Exception in push code: " + e.getMessage());
				registrationId =  "kindle:"+android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		}
		if (!bPushEnabled) {
			sEnable = getResources().getString(R.string.enableAirship);
			debug("Main:onCreate() - Enable Urban Airship=" + sEnable);
			if(sEnable.equalsIgnoreCase("yes")){
				AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
				if (options != null) {
					debug("Main:onCreate() - UA options retrieved...calling takeOff(), enablePush() and setIntentReceiver(IntentReceiver.class)");
					// takeOff must run before PushManager is used, so enablePush and
					// setIntentReceiver come after it; no push setup happens when
					// loadDefaultOptions returns null.
					UAirship.takeOff(this, options);
					PushManager.enablePush();
					PushManager.shared().setIntentReceiver(IntentReceiver.class);
				} 
			}
		}
        String sClipper = this.getString(R.string.isclipper);
        if (sClipper != null) {
            debug("Main:onCreate() - isClipper set to " + sClipper);
            // This comparison is case-sensitive, so only the exact text "true" sets isClipper,
            // unlike the debug and careAboutMagazineIds flags.
            if (sClipper.equals("true")) isClipper = true;
        }
        else {
        	debug("Main:onCreate() - isClipper was NULL");
        }
	    // The metrics are read from the default display once at start-up and are not refreshed
	    // afterwards.
	    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
	    display = wm.getDefaultDisplay();    
	    metrics = new DisplayMetrics();
	    display.getMetrics(metrics);
	}
    /**
     * Turns a crash into an email draft. The stack trace is printed into a string and sent through
     * ACTION_SENDTO with a fixed subject, then the exception is passed to the handler that was the
     * default before this one was installed. FLAG_ACTIVITY_NEW_TASK is required because the
     * activity is started from the Application context, not from an Activity.
     */
    public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
        private Thread.UncaughtExceptionHandler defaultUEH = null;

        public DefaultExceptionHandler() {
            this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        }

        public void uncaughtException(Thread t, Throwable ex) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Reader Exception");
            intent.putExtra(Intent.EXTRA_TEXT, result.toString());
            intent.setData(Uri.parse("mailto:crash-reports@reader.example"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Passing the exception on lets the earlier handler finish the normal crash, so the
            // process still ends after the email screen is requested.
            defaultUEH.uncaughtException(t, ex);
        }
    }
    /**
     * Writes under the "Lettura" tag only when the debug resource enabled m_bDebug; otherwise the
     * message is discarded.
     */
    public void debug(String sMessage) {
        if (m_bDebug) {
            Log.d("Lettura", sMessage);
        }
    }
    /**
     * Returns true only when userInfo.txt opens and its first read gets at least one byte. A
     * missing file throws and is caught, giving false, and an empty file reads -1, which also
     * gives false.
     */
    public boolean doesUserFileExist() {
        boolean bFileExists = false;
        try {
        	debug("Main:doesUserFileExist() - opening userInfo.txt");
        	FileInputStream fis = openFileInput("userInfo.txt");
        	byte[] fBuffer = new byte[1024];
        	int iRead = fis.read(fBuffer, 0, 1024);
        	if (iRead > 0) {
        		bFileExists = true;
        	}
        	fis.close();
        }
        catch (Exception e) {
        	debug("Main:doesUserFileExist() - Exception: " + e.getMessage());
        }
    	debug("Main:doesUserFileExists() - returning " + bFileExists);
        return bFileExists;
    }
    /**
     * Returns just the first line of userInfo.txt. The result is null when the file cannot be
     * opened or read, and also when it is empty, because readLine returns null at end of stream.
     */
    public String getUserFileInfo() {
        String sInfo = null;
        try {
        	debug("Main:getUserFileInfo() - opening userInfo.txt to read");
        	FileInputStream fis = openFileInput("userInfo.txt");
        	BufferedReader br = new BufferedReader(new InputStreamReader(fis));
        	sInfo = br.readLine();
        	br.close();
        	fis.close();
        	debug("Main:getUserFileInfo() - returning " + sInfo);
        }
        catch (Exception ex) {
        	debug("Main:getUserFileInfo() - Exception: " + ex.getMessage());
        	sInfo = null;
        }
        return sInfo;
    }
    /**
     * Logs unconditionally under the same tag, unlike debug.
     */
    public void Log(String sMessage) {
        Log.d("Lettura", sMessage);
    }
    /**
     * Logs only when a Flurry ID is configured and the app_name string is non-empty. Each event
     * carries one parameter, "Shell", holding the app name.
     */
    public void addToFlurry(String sEvent) {
        debug("Main:addToFlurry() - event: " + sEvent);
    	if (m_sFlurryID.length() != 0) {
    		String sShell = this.getString(R.string.app_name);
    		if (sShell != null) {
    			if (sShell.length() > 0) {
    				HashMap<String, String> hm = new HashMap<String, String>();
    				hm.put("Shell", sShell);
    				FlurryAgent.logEvent(sEvent, hm);
    			}
    		}
    	}
    }
    /**
     * The event is logged whenever a Flurry ID exists, with "Shell" added only for a non-empty app
     * name. sParam is put after "Shell", so a parameter named "Shell" replaces the app name.
     */
    public void addToFlurry(String sEvent, String sParam, String sValue) {
        debug("Main:addToFlurry() - event=" + sEvent + ", param=" + sParam + ", value=" + sValue);
    	if (m_sFlurryID.length() != 0) {
    		HashMap<String, String> hm = new HashMap<String, String>();
    		String sShell = this.getString(R.string.app_name);
    		if (sShell != null) {
    			if (sShell.length() > 0) {
    				hm.put("Shell", sShell);
    			}
    		}
    		hm.put(sParam, sValue);
    		FlurryAgent.logEvent(sEvent, hm);
    	}
    }
    /**
     * sValues holds alternating keys and values and must have an even length, because the loop
     * reads i+1. For example, {"page","3","mode","grid"} adds page=3 and mode=grid next to
     * "Shell".
     */
    public void addToFlurry(String sEvent, String[] sValues) {
        debug("Main:addToFlurry() - event=" + sEvent);
    	if (m_sFlurryID.length() != 0) {
    		HashMap<String, String> hm = new HashMap<String, String>();
    		String sShell = this.getString(R.string.app_name);
    		if (sShell != null) {
    			if (sShell.length() > 0) {
    				hm.put("Shell", sShell);
    			}
    		}
    		for (int i = 0; i < sValues.length; i+=2) {
    			hm.put(sValues[i], sValues[i+1]);
    		}
    		FlurryAgent.logEvent(sEvent, hm);    		
    	}
    }
    public Issue getCurrentIssue() {
        Issue issue = null;
        if (issueList != null) {
        	if (currentIssue >= 0 && currentIssue < issueList.size()) {
        		issue = issueList.get(currentIssue);
        	}
        }
        return issue;
    }
    /**
     * Finds the first magazine in library order whose IssueRef id matches the current issue's id,
     * ignoring case; returns null when no library, no current issue or no match.
     */
    public Magazine getCurrentMagazine() {
        if (library == null) return null;
        Issue issue = getCurrentIssue();
        if (issue != null) {
            for (Magazine magazine : library.magazines) {
                for (IssueRef issueRef : magazine.issueRefs) {
                    if (issueRef.id.equalsIgnoreCase(issue.id)) return magazine;
                }
            }
        }
        return null;
    }
    /**
     * Stores five identifying fields of the issue plus the page, and commit writes them
     * synchronously. getLastReadIssue and getLastReadPage read the same keys back.
     */
    public void saveLastReadPage(Issue issue, int iPage) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LastReadIssueId", issue.id);
        editor.putString("LastReadIssueTitle", issue.title);
        editor.putString("LastReadIssueDate", issue.issueDate);
        editor.putString("LastReadIssueVolume", issue.volume);
        editor.putString("LastReadIssueVersion", issue.version);
        editor.putInt("LastReadPage", iPage);
        editor.commit();
    }
    /**
     * Rebuilds an Issue with only the five saved fields set, each defaulting to "" when nothing
     * was saved; every other field stays as the Issue constructor leaves it.
     */
    public Issue getLastReadIssue() {
        Issue issue = new Issue();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        issue.id = prefs.getString("LastReadIssueId", "");
        issue.title = prefs.getString("LastReadIssueTitle", "");
        issue.issueDate = prefs.getString("LastReadIssueDate", "");
        issue.volume = prefs.getString("LastReadIssueVolume", "");
        issue.version = prefs.getString("LastReadIssueVersion", "");
        return issue;
    }
    /**
     * Returns -1 when no page has been saved yet.
     */
    public int getLastReadPage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getInt("LastReadPage", -1);
    }
    public boolean getAssetLight() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("AssetLight", false);
    }
    public void setAssetLight(boolean bLight) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("AssetLight", bLight);
        editor.commit();
    }
    /**
     * iPageNum is used as a position in pageList, not as Page.number, and a current issue must
     * exist.
     */
    public Page getAvailablePageByPageNumber(int iPageNum) {
        Issue issue = getCurrentIssue();
        return issue.pageList.get(iPageNum);
    }
    /**
     * Counts only articles whose sectionId is non-empty, and iOffset indexes that filtered list.
     * With articles A(sectionId "1"), B("") and C("2"), offset 1 returns C; an offset at or past
     * the filtered count returns null.
     */
    public Article getArticleWithSectionID(int iOffset) {
        Issue issue = getCurrentIssue();
        Article article = null;
        if (issue != null) {
            if (issue.articles != null) {
                ArrayList<Article> articles = new ArrayList<Article>();
                for (Article articleItem : issue.articles) {
                    if (articleItem.sectionId.length() > 0) {
                        articles.add(articleItem);
                    }
                }
                if (iOffset < articles.size()) article = articles.get(iOffset);
            }
        }
        return article;
    }
    public boolean getDefaultPackageStored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("DefaultStored", false);
    }
    public void setDefaultPackageStored(boolean bStored) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DefaultStored", bStored);
        editor.commit();
    }
	/**
	 * Each DB method here follows the same pattern: open the adapter, make one call, close it, and
	 * rethrow any failure wrapped in a plain Exception.
	 */
	public ArrayList<InstallData>  getSubscribedMagazineIssues () throws Exception
    {
		DBAdapter dbh = new DBAdapter (this);
		try {
			dbh.open ();
			ArrayList<InstallData> issueList = dbh.getAllInstalledIssues ();
			dbh.close ();
			return (issueList);
		}
		catch (Exception e) {
			throw (new Exception (e));
		}
    }
    public void addSubscribedMagazineAndIssue (String magazineId, String issueId, String installPath) throws Exception
    {
    	// All three values must be non-null and non-empty; otherwise the method throws before the
    	// database is opened.
    	if (magazineId == null || issueId == null || installPath == null || magazineId.length () == 0 || issueId.length () == 0 || installPath.length () == 0) {
    		throw (new Exception ("Magazine ID, Issue ID and install path are all required parameters and cannot be null or of zero length"));
    	}
		DBAdapter dbh = new DBAdapter (this);
		try {
			dbh.open ();
			dbh.insertInstallData (magazineId, issueId, installPath);
			dbh.close ();			
		}
		catch (Exception e) {
			throw (new Exception (e));
		}
    }
    public void removeSubscribedMagazineAndIssue (String magazineId, String issueId) throws Exception {
		if (magazineId == null || issueId == null || magazineId.length () == 0 || issueId.length () == 0) {
			throw (new Exception ("Magazine and Issue IDs are required and cannot be null or of zero length"));
		}
		DBAdapter dbh = new DBAdapter (this);
		try {
			dbh.open ();
			// Passes 0 together with both IDs to the adapter's delete call.
			dbh.deleteInstallDataByIdOrMagazineAndIssueId (0, magazineId, issueId);
			dbh.close ();
		}
		catch (Exception e) {
			throw (new Exception (e));
		}    	
    }
    /**
     * True when the adapter returns a record for the magazine and issue pair; a null result means
     * not subscribed.
     */
    public boolean isMagazineAndIssueSubscribed (String magazineId, String issueId) throws Exception {
    	boolean bSubscribed = false;
		if (magazineId == null || issueId == null || magazineId.length () == 0 || issueId.length () == 0) {
			throw (new Exception ("Magazine and Issue IDs are required and cannot be null or of zero length"));
		}
		DBAdapter dbh = new DBAdapter (this);
		try {
			dbh.open ();
			InstallData installData = dbh.getInstallDataByIdOrMagazineAndIssueId (0, magazineId, issueId);
			dbh.close ();
			if (installData != null) bSubscribed = true;
		}
		catch (Exception e) {
			throw (new Exception (e));			
		}
		return (bSubscribed);
    }
    /**
     * Returns the row count of the "Installed" table.
     */
    public int getSubscribedCount () throws Exception {
    	int iCount = 0;
		DBAdapter dbh = new DBAdapter (this);
    	try {
			dbh.open ();
			iCount = dbh.getTableRecordCount ("Installed");
			dbh.close ();
    	}
    	catch (Exception e) {
    		throw (new Exception (e));
    	}
    	return (iCount);
    }
    /**
     * True when at least one install record exists for the magazine.
     */
    public boolean isMagazineSubscribed (String magazineId) throws Exception {
    	boolean bSubscribed = false;
    	if (magazineId == null || magazineId.length () == 0) {
    		throw (new Exception ("The magazine ID is required and cannot be null or of zero length"));
    	}
		DBAdapter dbh = new DBAdapter (this);
		try {
			dbh.open ();
			ArrayList<InstallData> issues = dbh.getInstallDataByMagazine (magazineId);
			dbh.close ();
			if (issues.size () == 0) {
				bSubscribed = false;
			}
			else {
				bSubscribed = true;
			}
		}
		catch (Exception e) { 
			throw (new Exception (e));
		}
    	return(bSubscribed);
    }
    /**
     * Same test as isMagazineSubscribed, keyed by issue ID.
     */
    public boolean isIssueSubscribed (String issueId) throws Exception {
    	boolean bSubscribed = false;
    	if (issueId == null || issueId.length () == 0) {
    		throw (new Exception ("The issue ID is required and cannot be null or of zero length"));
    	}
		DBAdapter dbh = new DBAdapter (this);
		try {
			dbh.open ();
			ArrayList<InstallData> issues = dbh.getInstallDataByIssue (issueId);
			dbh.close ();
			if (issues.size () == 0) {
				bSubscribed = false;
			}
			else {
				bSubscribed = true;
			}
		}
		catch (Exception e) { 
			throw (new Exception (e));
		}
    	return(bSubscribed);    	
    }
    public ArrayList<InstallData> getIssuesByIssueId (String issueId) throws Exception {
    	if (issueId == null || issueId.length () == 0) {
    		throw (new Exception ("The issue ID is required and cannot be null or of zero length"));
    	}
		DBAdapter dbh = new DBAdapter (this);
		try {
			dbh.open ();
			ArrayList<InstallData> issues = dbh.getInstallDataByIssue (issueId);
			dbh.close ();
			return (issues);
		}
		catch (Exception e) { 
			throw (new Exception (e));
		}
    }
    public boolean getDefaultLibraryStored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("DefaultLibStored", false);
    }
    public void setDefaultLibraryStored(boolean bStored) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("DefaultLibStored", bStored);
        editor.commit();
    }
    /**
     * Despite the name, iPageNumber is a position in pageList. The page's id is searched through
     * sections and their articles in order, and the first article listing it wins.
     */
    public Article getArticleFromPageNumber(int iPageNumber) {
    	Issue issue = getCurrentIssue();
    	if (issue == null) return(null);
    	if (issue.pageList == null) return(null);
    	if (iPageNumber >= issue.pageList.size() || iPageNumber < 0) return(null);
    	String sPageId = issue.pageList.get(iPageNumber).id;
    	for (Section section : issue.sections) {
    		for (Article article : section.articles) {
    			for (String sId : article.pageIds) {
    				if (sId.equals(sPageId)) {
    					return(article);
    				}
    			}
    		}
    	}
    	return(null);
    }
    /**
     * For each page of the article, finds the page entries with that id, then looks up each of
     * their asset ids in issue.assets. The first asset with a matching id decides: a "website"
     * type returns true, and the break skips any later asset with the same id. Requires a current
     * issue.
     */
    public boolean doesArticleHaveWebAssets(Article article) {
    	Issue issue = getCurrentIssue();
    	for (String sPageID : article.pageIds) {
    		for (Page page : issue.pageList) {
    			if (page.id.equals(sPageID)) {
    				for (String assetId : page.assets) {
    					for (PAsset asset : issue.assets) {
    						if (asset.id.equals(assetId)) {
    							if (asset.content.contentType.equals("website")) {
    								return(true);
    							}
    							break;
    						}
    					}
    				}
    			}
    		}
    	}
    	return(false);
    }
    /**
     * Joins the IDs with commas and trims the final one: ["a","b"] gives "a,b", and an empty list
     * gives "".
     */
    public String getSubscribedListFromDB() {
		String sSubscribedIDs = "";
		DBAdapter dataHelper = new DBAdapter(this);
		dataHelper.open();
		List<String> subscribedIDs = dataHelper.getSubscribedIssueIDs();
		dataHelper.close();
		for (String sId : subscribedIDs) {
			sSubscribedIDs += sId + ",";
		}
		// Drop the trailing comma
		if (sSubscribedIDs.length() > 0) {
			sSubscribedIDs = sSubscribedIDs.substring(0, sSubscribedIDs.length() - 1);
		}
		return(sSubscribedIDs);
    }
    /**
     * Same walk as doesArticleHaveWebAssets, testing for the "youtube" content type.
     */
    public boolean doesArticleHaveYoutubeAssets(Article article) {
    	Issue issue = getCurrentIssue();
    	for (String sPageID : article.pageIds) {
    		for (Page page : issue.pageList) {
    			if (page.id.equals(sPageID)) {
    				for (String assetId : page.assets) {
    					for (PAsset asset : issue.assets) {
    						if (asset.id.equals(assetId)) {
    							if (asset.content.contentType.equals("youtube")) {
    								return(true);
    							}
    							break;
    						}
    					}
    				}
    			}
    		}
    	}
    	return(false);
    }
    /**
     * Same walk again, testing for the "region" content type.
     */
    public boolean doesArticleHaveRegionAssets(Article article) {
    	Issue issue = getCurrentIssue();
    	for (String sPageID : article.pageIds) {
    		for (Page page : issue.pageList) {
    			if (page.id.equals(sPageID)) {
    				for (String assetId : page.assets) {
    					for (PAsset asset : issue.assets) {
    						if (asset.id.equals(assetId)) {
    							if (asset.content.contentType.equals("region")) {
    								return(true);
    							}
    							break;
    						}
    					}
    				}
    			}
    		}
    	}    	
    	return(false);
    }
    /**
     * Runs the same checks as getArticleFromPageNumber and then delegates to it, so both give the
     * same result for the same argument.
     */
    public Article getArticleFromPageOffset(int iPageNumber) {
    	Issue issue = getCurrentIssue();
    	if (issue == null) return(null);
    	if (issue.pageList == null) return(null);
    	if (iPageNumber >= issue.pageList.size() || iPageNumber < 0) return(null);
    	return(getArticleFromPageNumber(iPageNumber));
    }
    /**
     * Same search as getArticleFromPageNumber, but returns the section that holds the first
     * matching article.
     */
    public Section getSectionFromPageNumber(int iPageNumber) {
    	Issue issue = getCurrentIssue();
    	if (issue == null) return(null);
    	if (issue.pageList == null) return(null);
    	if (iPageNumber >= issue.pageList.size() || iPageNumber < 0) return(null);
    	String sPageId = issue.pageList.get(iPageNumber).id;
    	for (Section section : issue.sections) {
    		for (Article article : section.articles) {
    			for (String sId : article.pageIds) {
    				if (sId.equals(sPageId)) {
    					return(section);
    				}
    			}
    		}
    	}
    	return(null);
    }
    public Section getSectionFromPageOffset(int iPageOffset) {
    	Issue issue = getCurrentIssue();
    	if (issue == null) return(null);
    	if (issue.pageList == null) return(null);
    	if (iPageOffset >= issue.pageList.size() || iPageOffset < 0) return(null);
    	return(getSectionFromPageNumber(iPageOffset));
    }
    /**
     * With a current issue the position is returned unchanged, as a one-to-one mapping; without
     * one the result is -1.
     */
    public int getPageFromPhysicalPosition(int iPosition) {
        Issue issue = getCurrentIssue();
        if (issue == null) return(-1);
        return(iPosition);
    }
    /**
     * Walks the flat issue.articles list, not the sections, and returns the index of the first
     * article listing the page. When no article lists it, the loop ends and the article count is
     * returned rather than -1; with 3 articles and no match, the result is 3.
     */
    public int getArticleOffsetFromPageOffset(int iPageOffset) {
    	Issue issue = getCurrentIssue();
    	if (issue == null) return(-1);
    	if (issue.pageList == null) return(-1);
    	if (iPageOffset >= issue.pageList.size() || iPageOffset < 0) return(-1);
        int iArticleOffset = 0;
        String sPageID = issue.pageList.get(iPageOffset).id;
        boolean bFound = false;
        for (Article article : issue.articles) {
            bFound = false;
            for (String sThisPageId : article.pageIds) {
                if (sThisPageId.equals(sPageID)) {
                    bFound = true;
                    break;
                }
            }
            if (bFound == true) {
                return(iArticleOffset);
            }
            iArticleOffset++;
        }
    	return(iArticleOffset);
    }
    /**
     * Returns the index of the first section whose articles list the page, or -1 when none does.
     */
    public int getSectionOffsetFromPageOffset(int iPageOffset) {
    	Issue issue = getCurrentIssue();
    	if (issue == null) return(-1);
    	if (issue.pageList == null) return(-1);
    	if (iPageOffset >= issue.pageList.size() || iPageOffset < 0) return(-1);
        int iSectionCount = 0;
        String sPageID = issue.pageList.get(iPageOffset).id;
    	for (Section section : issue.sections) {
    		for (Article article : section.articles) {
    			for (String sId : article.pageIds) {
    				if (sId.equals(sPageID)) {
    					return(iSectionCount);
    				}
    			}
    		}
    		iSectionCount++;
    	}    	
    	return(-1);
    }
    /**
     * The dialog is built on the caller's context, since showing a dialog needs an activity
     * window. Any exception from show is swallowed, so the message may not appear, and the OK
     * button only dismisses.
     */
    public void displayNoNetwork (Context context, String sText) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setTitle(Main.this.getString(R.string.app_name));
        dlg.setMessage(sText);
        dlg.setCancelable(true);
        dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }

        });
        try {
            dlg.show();
        } catch (Exception e) {

        }
    }
    /**
     * Unlike the page methods above, this one matches Page.number and returns the position in
     * pageList. For pages numbered 5, 6 and 7, number 6 gives 1, and an unknown number gives -1.
     */
    public int getPageOffsetFromPageNumber(int iPageNumber) {
    	Issue issue = getCurrentIssue();
    	if (issue == null) return(-1);
        int iOffset = 0;
    	for (Page page : issue.pageList) {
    		if (page.number == iPageNumber) {
    			return(iOffset);
    		}
    		iOffset++;
    	}
    	return(-1);
    }
    public void unselectAllSectionsAndArticles() {
        Issue issue = getCurrentIssue();
        if (issue != null) {
            for (Section section : issue.sections) {
                section.selected = false;
                for (Article article : section.articles) {
                    article.selected = false;
                }
            }
        }
    }
    /**
     * Returns the position of the first selected article in the section, or -1 when none is
     * selected or the section index is too large.
     */
    public int getSelectedArticleInSection(int iSection) {
        Issue issue = getCurrentIssue();
        if (issue == null) return(-1);
        if (iSection >= issue.sections.size()) return(-1);
        Section section = issue.sections.get(iSection);
        int iArticleOffset = 0;
        for (Article article : section.articles) {
            if (article.selected) {
                return(iArticleOffset);
            }
            iArticleOffset++;
        }
        return(-1);
    }
	/**
	 * Works from issueList directly, not currentIssue, so it can be used for any issue in the
	 * library.
	 */
	public String getIssueThumbnailByPosition(int iIssueNum) {
		debug("Main:getIssueThumbailByPosition(" + iIssueNum + ")");
		String sThumb = null;
		if (iIssueNum < 0 || iIssueNum >= issueList.size()) {
			debug("Main:getIssueThumbnailByPosition() issue is out of range, returning null");
			return(null);
		}
		Issue issue = issueList.get(iIssueNum);
		String sThumbnail = issue.thumbnail;
		// Order of choice: the issue's own thumbnail; otherwise an existing copy of the image in
		// the thumb folder; otherwise one built from the full image. With no filename, the bare
		// thumbnail or image name is returned for the bundled case.
		if (sThumbnail.length() == 0) {
			sThumb = issue.image;
			if (sThumb.length() > 0) {
				if (issue.filename != null) {
					// Paths are joined as filename + folder + "/" + name, with no separator added
					// between filename and folder.
					File thumbFile = new File(issue.filename + issue.thumbFolder + "/" + issue.image);
					if (thumbFile.exists()) {
						sThumb = issue.filename + issue.thumbFolder + "/" + issue.image;
					}
					else {
						// When neither the thumbnail nor the full image exists on disk, sThumb
						// keeps the bare image name set above; when issue.image is empty, the
						// result is "".
						File imageFile = new File(issue.filename + issue.imageFolder + "/" + issue.image);
						if (imageFile.exists()) {
							// Build the missing thumbnail from the full-size image
							String sInputFile = issue.filename + issue.imageFolder + "/" + issue.image;
							String sOutputFile = issue.filename + issue.thumbFolder + "/" + issue.image;
							// Generated thumbnails are 128x161 JPEGs at quality 90, written to the
							// thumb folder so later calls find the file. If the image does not
							// decode or the write fails the method returns null.
							sThumb = null;
							try {
								Bitmap bmp = BitmapFactory.decodeFile(sInputFile);
								Bitmap newBmp = Bitmap.createScaledBitmap(bmp, 128, 161, false);
								FileOutputStream fos = new FileOutputStream(sOutputFile);
								newBmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
								fos.close();
								sThumb = issue.filename + issue.thumbFolder + "/" + issue.image;
							}
							catch (Exception ex) {
							}
						}
					}
				}
			}
		}
		else if (issue.filename == null) {
			sThumb = issue.thumbnail;
		}
		else {
			sThumb = issue.filename + issue.thumbFolder + "/" + issue.thumbnail;
		}
		debug("Main:getIssueThumbnailByPosition() returning " + sThumb);
		return(sThumb);
	}
	/**
	 * Returns the page's thumb field as stored, with no path added. The result is null when no
	 * issue is current or no page has that id.
	 */
	public String getPageThumbnail(String sPageID) {
		Issue issue = getCurrentIssue();
		if (issue != null) {
			for (Page p : issue.pageList) {
				if (p.id.equals(sPageID)) {
					debug("Main:getPageThumbnail() - Found page in issue, returning " + p.thumb);
					return(p.thumb);
				}
			}
		}
		else {
			debug("Main:getPageThumbnail() - unable to locate current issue, returning null");
			return(null);
		}
		debug("Main:getPageThumbnail() - Unable to locate page in issue, returning null");
		return(null);		
	}
	/**
	 * Uses the article's own thumbnail, otherwise the first non-empty thumbnail among its pages.
	 * When every page lookup fails, the value of the last lookup is returned, which may be null.
	 * An article with no pages keeps its empty thumbnail string.
	 */
	public String getArticleThumbnailBySectionAndArticlePosition(int iSection, int iArticle) {
		String sThumb = null;
		Issue issue = getCurrentIssue();
		if (issue == null) {
			return(null);
		}
		if (iSection < 0 || iSection >= issue.sections.size()) return(null);
		Section section = issue.sections.get(iSection);
		if (section == null) return(null);
		if (iArticle < 0 || iArticle >= section.articles.size()) return(null);
		sThumb = section.articles.get(iArticle).thumbnail;
		if (sThumb.length() == 0) {
			for (String sPageID : section.articles.get(iArticle).pageIds) {
				sThumb = getPageThumbnail(sPageID);
				if (sThumb != null && sThumb.length() > 0) {
					return(sThumb);
				}
			}
		}
		return(sThumb);
	}
	/**
	 * Returns a decoded bitmap instead of a name, and null when the article has no thumbnail or,
	 * in the bundled case, no matching drawable. Full-size sources are scaled to 128x161;
	 * dedicated thumbnails come through loadImage's weak cache.
	 */
	public Bitmap getArticleThumbnailBySectionAndArticle(int iSection, int iArticle) {
		Issue issue = getCurrentIssue();
		Bitmap newBmp = null;
		if (issue == null) {
			return(null);
		}
		if (iSection < 0 || iSection >= issue.sections.size()) return(null);
		Section section = issue.sections.get(iSection);
		if (section == null) return(null);
		if (iArticle < 0 || iArticle >= section.articles.size()) return(null);
		Article article = section.articles.get(iArticle);
		String sThumb = article.thumbnail;
		if (sThumb.length() > 0) {
			if (issue.filename == null) {
				// drawable names carry no extension, as in loadImage and loadBigImage
				int iSep = sThumb.lastIndexOf('.');
				int iRes = getResources().getIdentifier("drawable/"+(iSep > -1 ? sThumb.substring(0, iSep) : sThumb), null, getPackageName());
				if (iRes != 0) {
					if (article.thumbnailIsFullImage == true) {
						Bitmap bmp = loadBigImage(sThumb);
						newBmp = Bitmap.createScaledBitmap(bmp, 128, 161, false);
						// The resource branch of loadBigImage never stores its bitmap in the
						// bitmaps cache, so the source can be recycled here without breaking a
						// cached entry.
						bmp.recycle();
						System.gc();
					}
					else {
						newBmp = loadImage(null, sThumb);						
					}
				}
			}
			else {
				if (article.thumbnailIsFullImage == true) {
					// loadBigImage adds the issue folder and image folder itself, and keeps the
					// page image in its cache, so it is not recycled here
					Bitmap bmp = loadBigImage(sThumb);
					newBmp = Bitmap.createScaledBitmap(bmp, 128, 161, false);
					System.gc();					
				}
				else {
					newBmp = loadImage(issue.filename + issue.thumbFolder, sThumb);
				}
			}
		}
		return(newBmp);
	}
	/**
	 * The first non-empty choice wins: the section's thumbnail, then its first article's
	 * thumbnail, then the first non-empty page thumbnail of that article.
	 */
	public String getSectionThumbnailByPosition(int iSection) {
		String sThumb = null;
		Issue issue = getCurrentIssue();
		if (issue == null) {
			return(null);
		}
		if (iSection < 0 || iSection >= issue.sections.size()) return(null);
		sThumb = issue.sections.get(iSection).thumbnail;
		if (sThumb.length() == 0) {
			if (issue.sections.get(iSection).articles.size() > 0) {
				Article firstArticle = issue.sections.get(iSection).articles.get(0);
				if (firstArticle.thumbnail.length() > 0) {
					sThumb = firstArticle.thumbnail;
				}
				else {
					for (String sPageID : firstArticle.pageIds) {
						sThumb = getPageThumbnail(sPageID);
						if (sThumb != null && sThumb.length() > 0) {
							return(sThumb);
						}
					}					
				}
			}
		}
		return(sThumb);
	}
	/**
	 * Both arguments are lowercased, so cache keys and file names are case-insensitive only in the
	 * sense that mixed-case files on disk will not be found. The key is the path's hashCode in
	 * decimal followed directly by the image name; with a null path, the key is the image name
	 * alone.
	 */
	public Bitmap loadImage (String sPath, String sImage) {
		if (sPath != null) sPath = sPath.toLowerCase();
		sImage = sImage.toLowerCase();
		debug("Main:loadImage() - sPath=" + (sPath != null ? sPath : "") + ", sImage=" + sImage);
		Bitmap bmp = null;
		String sHashVal = "";
		if (sPath != null) {
			Integer iHashVal = sPath.hashCode();
			sHashVal = iHashVal.toString();
		}
		sHashVal = sHashVal + sImage;
		// A key can map to a cleared reference; that entry is removed and the image is decoded
		// again below.
		if (thumbs.containsKey(sHashVal)) {
			debug("Main:loadImage() - thumbs hash array contains key " + sHashVal);
			WeakReference<Bitmap> bmpRef = thumbs.get(sHashVal);
			if (bmpRef != null) {
				debug("Main:loadImage() - hash item contains bitmap reference");
				bmp = bmpRef.get();
				if (bmp == null) {
					debug("Main:loadImage() - bitmap reference contains null...remove hash item from thumbs");
					thumbs.remove(sHashVal);
				}
				else {
					debug("Main:loadImage() - bitmap reference appears valid");
				}
			}
			else {
				debug("Main:loadImage() - bitmap reference is null");
			}
		}
		if (bmp == null) {
			debug("Main:loadImage() - bitmap is null, start load process");
			// With no path, the image comes from the app's drawables, looked up by the name
			// without its extension, so "cover.jpg" maps to drawable/cover.
			if (sPath == null) {
				debug("Main:loadImage() - path is null, look for file in resources");
				int iSep = sImage.lastIndexOf('.');
				String sBaseName = sImage;
				if (iSep > -1) sBaseName = sImage.substring(0, iSep);
				int iResId = getResources().getIdentifier("drawable/"+sBaseName, null, getPackageName());
				if (iResId != 0) {
					debug("Main:loadImage() + locating resource ID #" + iResId);
					bmp = BitmapFactory.decodeResource(getResources(), iResId);
				}
				else {
					debug("Main:loadImage() - unable to locate resource ID #" + iResId);
				}
			}
			else {
				String sFilename = sPath + "/" + sImage;
				debug("Main:loadImage() - locating image " + sFilename);
				File file = new File(sFilename);
				// An empty image name makes sFilename the folder itself; that case returns null
				// and caches nothing.
				if (file.isDirectory()) return(null);
				bmp = BitmapFactory.decodeFile(sFilename);
			}
			// Only successful decodes are cached, so a missing file is looked up again on every
			// call.
			if (bmp != null) {
				thumbs.put(sHashVal, new WeakReference<Bitmap>(bmp));
			}
		}
		debug("Main:loadImage() - bitmap is not null, return it to caller");
		return(bmp);
	}
	/**
	 * The cache key is the hashCode of the lowercased path joined with the width, so "a.jpg" at
	 * 300 is keyed by the hash of "a.jpg300"; the same file at another width is a separate entry.
	 */
	public Bitmap loadBitmap (String sImage, int iReqWidth) {
		String sImageHash;
        Bitmap bmp = null;
        sImage = sImage.toLowerCase();
        sImageHash = sImage + iReqWidth;
        sImageHash = Integer.toString(sImageHash.hashCode());
        debug("Main:loadBitmap() - see if bitmaps hash table contains " + sImageHash);
        if (bitmaps.containsKey(sImageHash)) {
        	// Check reference
        	debug("Main:loadBitmap() - bitmaps contains " + sImageHash + ", now check reference");
        	SoftReference<Bitmap> bmpRef = bitmaps.get(sImageHash);
        	if (bmpRef != null) {
        		debug("Main:loadBitmap() - hash item " + sImageHash + " bitmap reference appears valid");
        		bmp = bmpRef.get();
        		if (bmp == null) {
        			debug("Main:loadBitmap() - hash item " + sImageHash + " bitmap is NULL, removing item from hash table");
        			bitmaps.remove(sImageHash);
        		}
        		else {
        			debug("Main:loadBitmap() - hash item " + sImageHash + " bitmap appears valid");
        		}
        	}
        	else {
        		debug("Main:loadBitmap() - hash item " + sImageHash + " reference is NULL");
        	}
        }
        else {
        	debug("Main:loadBitmap() - " + sImageHash + " is not present in hash table");
        }
        if (bmp == null) {
        	sImage = sImage.toLowerCase();
        	// Backslashes become slashes only after the key is built, so the key still carries the
        	// original separators.
        	sImage = sImage.replace("\\", "/");
        	debug("Main:loadBitmap() - bitmap not in hash table, try to load " + sImage);
        	BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        	// This first pass reads only the image size, so the sample factor can be chosen before
        	// any pixel memory is allocated.
        	bmpOptions.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(sImage, bmpOptions);
        	int iWidth = bmpOptions.outWidth;
        	bmpOptions = new BitmapFactory.Options();
        	bmpOptions.inDither = false;
        	bmpOptions.inPurgeable = true;
        	bmpOptions.inInputShareable = true;
        	bmpOptions.inTempStorage = new byte[32 * 1024];
        	// The sample factor is the rounded ratio: a 1000-pixel-wide file at a requested 300
        	// gives 3.33, so 3. Images no wider than requested are decoded at full size.
        	if (iWidth > iReqWidth) {
        		float fScale = (float)iWidth / (float)iReqWidth;
        		int iScale = Math.round(fScale);
        		bmpOptions.inSampleSize = iScale;
        	}
        	debug("Main:loadBitmap() - options set, width=" + iWidth + ", scale=" + bmpOptions.inSampleSize);
        	try {
        		bmp = BitmapFactory.decodeFile(sImage, bmpOptions);
        		// The sampled width rarely matches exactly, so the bitmap is rescaled to iReqWidth
        		// with its aspect kept: 500x700 at 300 gives 0.6, so 300x420. A file that fails to
        		// decode makes getWidth throw, and the catch returns null.
        		if (bmp.getWidth() != iReqWidth) {
        			float fScale = (float)iReqWidth / (float)bmp.getWidth();
        			int iBitmapHeight = (int)((float)bmp.getHeight() * fScale);
        			Bitmap temp = Bitmap.createScaledBitmap(bmp, iReqWidth, iBitmapHeight, true);
        			bmp.recycle();
        			bmp = temp;
        		}
            	debug("Main:loadBitmap() - bitmap has been loaded, adding to bitmaps has table as " + sImageHash);
        		bitmaps.put(sImageHash, new SoftReference<Bitmap>(bmp));
        	}
        	catch (Exception e) {
        		debug("Main:loadBitmap() - Exception: " + e.getMessage());
        		bmp = null;
        	}
        	catch (OutOfMemoryError oe) {
        		debug("Main:loadBitmap() - Out of memory exception: " + oe.getMessage());
        	}
        }
        return (bmp);
	}
	/**
	 * Loads a full page image for the current issue and returns null when no issue is current.
	 * Bundled issues, with a null filename, read drawables and are not cached. Downloaded issues
	 * read the issue's image folder, are rescaled to pageWidth, and are cached in bitmaps under
	 * the lowercased name alone.
	 */
	public Bitmap loadBigImage(String sImage) {
		sImage = sImage.toLowerCase();
		Bitmap bmp = null;
		Resources res = getResources();
		Issue issue = getCurrentIssue();
		if (issue == null) {
			debug("Main:loadBigImage() - no current issue, returning null");
			return(null);
		}
		if (issue.filename == null) {
			// Drawable lookups use the name without its extension, so the extension is dropped
			// before the cache key is used as well.
			int iSep = sImage.lastIndexOf('.');
			if (iSep > -1) {
				sImage = sImage.substring(0, iSep);
			}
			debug("Main:loadBigImage() - issue filename is null, using " + sImage);
		}
		if (bitmaps.containsKey(sImage)) {
			debug("Main:loadBigImage() - bitmaps hash table contains " + sImage);
			SoftReference <Bitmap> bmpRef = bitmaps.get(sImage);
			if (bmpRef != null) {
				debug("Main:loadBigImage() - bitmaps hash item " + sImage + " reference appears valid");
				bmp = bmpRef.get();
				if (bmp == null) {
					debug("Main:loadBigImage() - bitmaps hash item " + sImage + " bitmap is null, removing item from hash table");
					bitmaps.remove(sImage);
				}
				else {
					debug("Main:loadBigImage() - bitmaps hash item " + sImage + " bitmap appears valid");
				}
			}
			else {
				debug("Main:loadBigImage() - bitmaps hash item " + sImage + " reference is null");
			}
		}
		else {
			debug("Main:loadBigImage() - bitmaps hash table does NOT contain " + sImage);
		}
		if (bmp == null) {
			if (issue.filename == null) {
				debug("Main:loadBigImage() - bitmap is null, issue filename is null, try loading resource drawable/" + sImage);
	        	int iResId = res.getIdentifier("drawable/"+sImage, null, getPackageName());
	        	if (iResId != 0) {
	        		debug("Main:loadBigImage() - Resource file translates to ID #" + iResId);
		        	BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		        	bmpOptions.inJustDecodeBounds = true;
		        	BitmapFactory.decodeResource(res, iResId, bmpOptions);
		        	int iWidth = bmpOptions.outWidth;
		        	bmpOptions = new BitmapFactory.Options();
		        	bmpOptions.inDither = false;
		        	bmpOptions.inPurgeable = true;
		        	bmpOptions.inInputShareable = true;
		        	bmpOptions.inTempStorage = new byte[32 * 1024];
		        	// Integer division sets the factor: a 1600-pixel image on a 720-pixel display
		        	// gives 2. A 1000-pixel image gives 1, which leaves the size unchanged.
		        	if (iWidth > display.getWidth()) {
		        		int iScale = iWidth / display.getWidth();
		        		bmpOptions.inSampleSize = iScale;
		        	}
		        	try {
		        		bmp = BitmapFactory.decodeResource(res, iResId, bmpOptions);
			    		debug("Main:loadBigImage() - Bitmap loaded from resources");
		        	}
		        	catch (Exception e) {
		        		debug("Main:loadBigImage() - Exception loading image: " + e.getMessage());
		        		bmp = null;
		        	}
	        	}
	        	else {
	        		debug("Main:loadBigImage() - No resource ID found for drawable/" + sImage);
	        	}
			}
			else {
	        	String sPathName = issue.filename + issue.imageFolder + "/" + sImage;
	        	debug("Main:loadBigImage() - Trying to load " + sPathName);
	        	BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
	        	bmpOptions.inJustDecodeBounds = true;
	        	BitmapFactory.decodeFile(sPathName, bmpOptions);
	        	int iWidth = bmpOptions.outWidth;
	        	bmpOptions = new BitmapFactory.Options();
	        	bmpOptions.inDither = false;
	        	bmpOptions.inPurgeable = true;
	        	bmpOptions.inInputShareable = true;
	        	bmpOptions.inTempStorage = new byte[32 * 1024];
	        	// Here the target is the issue's page width and the ratio is rounded; a 2000-pixel
	        	// file for a 768 page width gives 2.6, so 3. The result is then rescaled to
	        	// exactly pageWidth.
	        	if (iWidth > issue.pageWidth) {
	        		float fScale = (float)iWidth / (float)issue.pageWidth;
	        		int iScale = Math.round(fScale);
	        		bmpOptions.inSampleSize = iScale;
	        	}
	        	try {
	        		bmp = BitmapFactory.decodeFile(sPathName, bmpOptions);
	        		if (bmp.getWidth() != issue.pageWidth) {
	        			float fScale = (float)issue.pageWidth / (float)bmp.getWidth();
	        			int iBitmapHeight = (int)((float)bmp.getHeight() * fScale);
	        			Bitmap temp = Bitmap.createScaledBitmap(bmp, issue.pageWidth, iBitmapHeight, true);
	        			bmp.recycle();
	        			bmp = temp;
	        		}
	        		debug("Main:loadBigImage() - bitmap loaded and processed, adding to bitmaps hash table");
	        		bitmaps.put(sImage, new SoftReference<Bitmap>(bmp));
	        	}
	        	catch (Exception e) {
	        		debug("Main:loadBigImage() - Exception: " + e.getMessage());
	        		bmp = null;
	        	}
	        	catch (OutOfMemoryError oe) {
	        		debug("Main:loadBigImage() - Out of memory exception: " + oe.getMessage());
	        	}
			}
		}
		return(bmp);
	}
	/**
	 * Reads a library image from the app cache, requiring library and its non-empty "imagesDir"
	 * option. The path is cache dir + "/library" + imagesDir + "/" + image. The result is rescaled
	 * to iDesiredWidth and cached under the lowercased name.
	 */
	public Bitmap loadBigLibraryImage(String sImage, int iDesiredWidth) {
		sImage = sImage.toLowerCase();
		Bitmap bmp = null;
		if (bitmaps.containsKey(sImage)) {
			debug("Main:loadBigLibraryImage() - " + sImage + " exists in bitmaps hash table");
			SoftReference<Bitmap> bmpRef = bitmaps.get(sImage);
			if (bmpRef != null) {
				debug("Main:loadBigLibraryImage() - " + sImage + " bitmap reference appears valid");
				bmp = bmpRef.get();
				if (bmp == null) {
					debug("Main:loadBigLibraryImage() - " + sImage + " bitmap is null, removing item from bitmaps hash table");
					bitmaps.remove(sImage);
				}
				else {
					debug("Main:loadBigLibraryImage() - " + sImage + " bitmap appears valid");
				}
			}
			else {
				debug("Main:loadBigLibraryImage() - " + sImage + " bitmap reference is null");
			}
		}
		else {
			debug("Main:loadBigLibraryImage() - " + sImage + " does NOT exists in bitmaps hash table");
		}
		if (bmp == null) {
			sImage = sImage.toLowerCase();
			sImage = sImage.replace("\\", "/");
			String sImageDir = library.options.get("imagesDir");
			// A leading slash is added when missing so the folder joins "/library" with exactly
			// one separator.
			if (sImageDir.charAt(0) != '/') {
				sImageDir = "/" + sImageDir;
			}
			String sPathName = getCacheDir().getAbsolutePath() + "/library" + sImageDir.replace("\\", "/") + "/" + sImage;
			debug("Main:loadBigLibraryImage() - bitmap not in hash table, try loading " + sPathName);
        	BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        	bmpOptions.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(sPathName, bmpOptions);
        	int iWidth = bmpOptions.outWidth;
        	bmpOptions = new BitmapFactory.Options();
        	bmpOptions.inDither = false;
        	bmpOptions.inPurgeable = true;
        	bmpOptions.inInputShareable = true;
        	bmpOptions.inTempStorage = new byte[32 * 1024];
        	if (iWidth > iDesiredWidth) {
        		// One is added to the ratio before rounding, so reduction is always at least 2
        		// when it applies: 1000 over 300 gives 4.33, so 4, and 400 over 300 gives 2.33, so
        		// 2. The rescale below then restores the exact width.
        		float fScale = (float)iWidth / (float)iDesiredWidth + 1.0f;
        		int iScale = Math.round(fScale);
        		bmpOptions.inSampleSize = iScale;
        	}
        	try {
        		bmp = BitmapFactory.decodeFile(sPathName, bmpOptions);
        		if (bmp.getWidth() != iDesiredWidth) {
        			float fScale = (float)iDesiredWidth / (float)bmp.getWidth();
        			int iBitmapHeight = (int)((float)bmp.getHeight() * fScale);
        			Bitmap temp = Bitmap.createScaledBitmap(bmp, iDesiredWidth, iBitmapHeight, true);
        			bmp.recycle();
        			bmp = temp;
        		}
        		debug("Main:loadBigLibraryImage() - bitmap loaded, adding to bitmaps hash table as " + sImage);
        		bitmaps.put(sImage, new SoftReference<Bitmap>(bmp));
        	}
        	catch (Exception e) {
        		debug("Main:loadBigLibraryImage() - Exception: " + e.getMessage());
        		bmp = null;
        	}
        	catch (OutOfMemoryError oe) {
        		debug("Main:loadBigLibraryImage() - Out of memory: " + oe.getMessage());
        	}
		}
		return(bmp);
	}
	/**
	 * Reads the "InstrShown" flag, which is false until the setter overload stores true.
	 */
	public boolean instructionsHaveDisplayed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("InstrShown", false);
    }
	public void instructionsHaveDisplayed(boolean bYes) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("InstrShown", bYes);
        editor.commit();
	}
	/**
	 * Starts a minimum-priority thread and keeps it in m_thread; calling this again replaces the
	 * reference without touching the earlier thread.
	 */
	public void startSendingTrackingData() {
		m_thread = new Thread((new Runnable() {
			public void run() {
			}
		}));
		if (m_thread != null) {
			m_thread.setPriority(Thread.MIN_PRIORITY);
			m_thread.start();
		}
	}
	public void stopSendingTrackingData() {
		if (m_thread != null) {
			// interrupt only signals the thread. Clearing the field makes a second stop call do
			// nothing and lets a later start create a fresh thread.
			m_thread.interrupt();
			m_thread = null;
		}
	}
	/**
	 * True when any network the ConnectivityManager reports is in the CONNECTED state.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if(connMgr != null) {
			NetworkInfo[] info = connMgr.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState().equals(NetworkInfo.State.CONNECTED)) {
						return(true);
					}
				}
			}
		}
		return(false);
	}
	public boolean isWifiAvailable() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if(connMgr != null) {
			NetworkInfo[] info = connMgr.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState().equals(NetworkInfo.State.CONNECTED)) {
						// Only a connected network whose type name reads "WIFI" in any letter case
						// counts.
						if (info[i].getTypeName().toUpperCase().equals("WIFI")) {
							return(true);
						}
					}
				}
			}
		}
		return(false);
	}
	/**
	 * Needs exactly one "T" and a date of three dash-separated parts, otherwise the result is "".
	 * YYYY-MM-DD becomes M/D/YYYY, with parseInt dropping leading zeros, so month 03 shows as 3.
	 * Non-numeric parts throw NumberFormatException.
	 */
	public String XMLDateToDisplayDate(String sXml) {
		if (sXml == null) return("");
		String[] sParts = sXml.split("T");
		if (sParts.length != 2) return("");
		sParts = sParts[0].split("-");
		if (sParts.length != 3) return("");
		String sOut = Integer.parseInt(sParts[1]) + "/" + Integer.parseInt(sParts[2]) + "/" + Integer.parseInt(sParts[0]);
		return(sOut);
	}
	public String XMLDateToDisplayTime(String sXml) {
		if (sXml == null) return("");
		String[] sParts = sXml.split("T");
		if (sParts.length != 2) return("");
		sParts = sParts[1].split(":");
		// The time must split into exactly three colon parts, so seconds are required and an
		// offset such as "+01:00" makes the result "".
		if (sParts.length != 3) return("");
		boolean bPM = false;
		int iHours = Integer.parseInt(sParts[0]);
		// A 12-hour clock: 14 gives 2 PM, 12 stays 12 PM, and 0 stays 0 AM. Minutes stay as
		// given, so 14:05 shows as "2:05 PM".
		if (iHours >= 12) {
			if (iHours > 12) iHours -= 12;
			bPM = true;
		}
		// The minutes are kept as text, so a leading zero survives while the hour loses its own.
		String sOut = iHours + ":" + sParts[1];
		if (bPM) {
			sOut += " PM";
		}
		else {
			sOut += " AM";
		}
		return(sOut);
	}		
}
