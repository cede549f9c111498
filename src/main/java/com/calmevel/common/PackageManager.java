/*
 * Lists packages from a remote feed, marks those already unpacked on the device, and lets the user
 * install, remove or update them. onCreate fetches the feed asynchronously, parses it into the
 * shared packages list and builds the list adapter. Tapping a row fills the detail pane and tags
 * the Install/Remove and Update buttons with that row's position, which the button handlers read
 * back to find the package. An install downloads the archive into a cache folder, unpacks it,
 * deletes the archive and calls m_packageInstalled, which rebuilds the list.
 */
package com.calmevel.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevel.common.dataClasses.LocalPackageInfo;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class PackageManager extends Activity {

	/**
	 * Only a default; onCreate replaces it with the package_url string resource before any
	 * download starts.
	 */
	private String packageURL = "http://packages.example/api/v2/Search()?$filter=IsLatestVersion&$orderby=Id&$skip=0&$top=30&targetFramework=''&includePrerelease=false";
	Main m_main = null;
	/**
	 * Stays null until the feed is parsed, and createPackageAdapter does nothing while it is null.
	 */
	ArrayList<PackageData> packages = null;
	
	// rebuilds the package list once an installed or updated package is in place
	private final PackageDownloadI m_packageInstalled = new PackageDownloadI() {
		// The argument is ignored, so the list is rebuilt even when a failed unpack passes null.
		public void onPageDownloadFinished(PackageData data) {
			createPackageAdapter();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		packageURL = getString(R.string.package_url);

		m_main = (Main) getApplicationContext();	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.package_manager);

		try {
			// Runs in the background; the row click listener is attached only after a successful
			// download, so on failure the list stays empty and inert.
			new PackageData.downloadPackageXML(this, packageURL, true, new PackageData.PackageDataXMLI() {

				public void downloadXMLComplete(boolean bDownloadOK, String sXML) {
					if (bDownloadOK)
					{
						packages = PackageData.parsePackageXML(sXML);
						createPackageAdapter();

						ListView lv = (ListView) findViewById(R.id.lvPackages);
						lv.setOnItemClickListener(new PackageItemClickListener());
					}
				}
			}).execute();
		}
		catch (Exception e) {
			
		}
	}
 
	/**
	 * Recomputes the install state of every feed entry from what is on disk, then clears the
	 * detail pane and hides both buttons, because a selection made before may no longer match the
	 * rebuilt state.
	 */
	private void createPackageAdapter() {

		
		if (packages != null)
		{
			// get any local installed packages
		    ArrayList<LocalPackageInfo> localPackages = LocalPackageInfo.getAvailableLocalPackages(this, this.getString(R.string.install_folder));
		    
		    for(PackageData packageData: packages){

		    	// Reset first so that a package removed since the last rebuild no longer shows as
		    	// installed.
		    	packageData.isInstalled = false;
		    			    	
		    	for(LocalPackageInfo lpi: localPackages){
		    		
		    		// Only the first local package whose id equals the title is used; later
		    		// matches are skipped.
		    		if (!packageData.isInstalled)
		    		{
			    		if (packageData.title.equals(lpi.id)){
			    			packageData.installedVersion = lpi.version;
			    			
			    			// A local version at or above the feed version counts as latest; an
			    			// older one keeps the entry installed but makes the Update button
			    			// available.
			    			if (lpi.version.compareTo(packageData.version) >= 0)
			    			{
				    			packageData.isInstalled = true;
				    			packageData.isLatestVersion = true;
				    			packageData.installPath = lpi.filename;
			    			}
			    			else
			    			{
				    			packageData.isInstalled = true;
				    			packageData.isLatestVersion = false;
				    			packageData.installPath = lpi.filename;
			    			}
			    		}
		    		}
		    	}
		    }
		    
			PackageListAdapter pla = new PackageListAdapter(this, packages);
			ListView lv = (ListView) findViewById(R.id.lvPackages);
			lv.setAdapter(pla);
			
			TextView view = (TextView)findViewById(R.id.tvTitle);
			view.setText("");
			
			view = (TextView)findViewById(R.id.tvDescription);
			view.setText("");
			
			view = (TextView)findViewById(R.id.tvReleaseNotes);
			view.setText("");
			
			view = (TextView)findViewById(R.id.tvSize);
			view.setText("");
			
			view = (TextView)findViewById(R.id.tvCreated);
			view.setText("");
			
			Button btn = (Button)findViewById(R.id.btnInstall);
			btn.setVisibility(View.INVISIBLE);

			btn = (Button)findViewById(R.id.btnUpdate);
			btn.setVisibility(View.INVISIBLE);
		}
	}
	
    @Override
    public void onBackPressed() {
    	
        // Result code 999 tells the calling activity that this screen was left with the back
        // button.
        setResult(999);

        super.onBackPressed();
    }
	
    public void onAddRemovePackageClicked(View v) {
    	
    	// The tag holds the list position stored by PackageItemClickListener when the row was
    	// selected.
    	int iPosition = Integer.parseInt(v.getTag().toString());
		ListView lv = (ListView) findViewById(R.id.lvPackages);
		PackageListAdapter pla = (PackageListAdapter) lv.getAdapter();
		PackageData pd = pla.getItem(iPosition);
		
		if (pd.isInstalled)
		{
			// remove the package
			if (pd.installPath.length() > 0)
			{
				File f = new File(pd.installPath);
				recursiveDelete(f);
				
				// Rebuilding right away makes the entry show as not installed.
				createPackageAdapter();
			}		
		}
		else
		{
			// install the package
			startPackageDownload(this, pd, m_packageInstalled);
		}
	}
	
    public void onUpdatePackageClicked(View v) {
    	
    	int iPosition = Integer.parseInt(v.getTag().toString());
		ListView lv = (ListView) findViewById(R.id.lvPackages);
		PackageListAdapter pla = (PackageListAdapter) lv.getAdapter();
		PackageData pd = pla.getItem(iPosition);
		
		// The old folder is deleted first; the list is refreshed later through m_packageInstalled
		// once the new copy is unpacked.
		if (pd.isInstalled)
		{
			// remove the installed version and download it again
			if (pd.installPath.length() > 0)
			{
				File f = new File(pd.installPath);
				recursiveDelete(f);
				startPackageDownload(this, pd, m_packageInstalled);
			}
		}
	}
	
    /**
     * Depth first, so each directory's children are deleted before the directory itself, because a
     * non-empty directory cannot be deleted.
     */
    private void recursiveDelete(File file) {
    	
	    if (file.isDirectory()) {
	        for (File child : file.listFiles())
	            recursiveDelete(child);
	    }
	    
	    file.delete();
	}
	
	/**
	 * Returns without any callback if no writable cache exists, space is short, or the target path
	 * escapes the install folder.
	 */
	public void startPackageDownload(final Context context, final PackageData pd, final PackageDownloadI callback) {
		
    	String sURL = pd.urlFile;
    	
    	boolean bExternalWriteable = false;
    	String sState = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(sState)) {
    	    // We can read and write the media
    	    bExternalWriteable = true;
    	} 
    	
    	File fStorage = null;
    	if (bExternalWriteable)
    	{
    		// The external cache is used whenever the media is mounted; otherwise the app's
    		// internal cache is used.
    		fStorage = context.getExternalCacheDir();    			
    	}
    	else
    	{
    		fStorage = getCacheDir();
    		if (!fStorage.canWrite())
    		{
    			return;
    		}
    	}
    	
    	// Make sure there is enough space on the device
    	double dTotalSize = (double)pd.packageSize * 2.5; // multiply times 2.5 because we will be downloading the zip and then extracting it
    	// The free-space check requires 2.5 times packageSize: a 4,000,000 byte package needs
    	// 10,000,000 bytes, so with 4096-byte blocks 2441 free blocks (9,998,336 bytes) are
    	// refused and 2442 are accepted.
    	StatFs stat = new StatFs(fStorage.getAbsolutePath());
    	int availableBlocks = stat.getAvailableBlocks();
    	int blockSizeInBytes = stat.getBlockSize();
    	if ((double)availableBlocks * (double)blockSizeInBytes < dTotalSize)
    	{
    		return;
    	}
    	
		String sInstallFolder = fStorage.getAbsolutePath() + context.getString(R.string.install_folder);
		// The title and version come from the feed, so the containment check below refuses names
		// whose separators or ".." would place the file outside the install folder.
		String sOutputName = sInstallFolder + "/" + pd.title + "." + pd.version + ".nupkg";
		
		if (!isInsideFolder(new File(sInstallFolder), new File(sOutputName)))
		{
			return;
		}
		
		try {
			// This starts the download in the background:
			new PackageData.downloadPackageAsync(context, sURL, sOutputName, new PackageData.PackageDataI() {
				
				public void downloadComplete(boolean bDownloadOK, String sFilename) {
					if (bDownloadOK)
					{
						// decompress the file
						try {
							// Cuts at the last dot of the full path, so ".../Foo.1.2.nupkg"
							// unpacks into the folder ".../Foo.1.2".
							int i = sOutputName.lastIndexOf('.');
						    String sNewOutputName = sOutputName.substring(0, i);
														
							new Decompress.doDecompress(context, sFilename, sNewOutputName, new Decompress.DecompressI() {
								
								public void decompressComplete(boolean bOK, String sOutputFolder) {
									if (bOK)
									{										
										// The archive is deleted only after a successful unpack;
										// the extracted folder is what LocalPackageInfo later
										// finds.
										File f = new File(sOutputName);
										f.delete();
										
										if (callback != null)
										{
											callback.onPageDownloadFinished(pd);
										}
									}
									else
									{
										if (callback != null)
										{
											callback.onPageDownloadFinished(null);
										}										
									}
								}
							}).execute();
						} catch (Exception e) {
						} 
					}
				}
			}).execute();
		} catch (Exception e1) {
		}
	
	}
	
	/**
	 * Canonical paths resolve ".." and links before the prefix test. The appended separator keeps
	 * a sibling such as base/pkgs2 from matching base/pkgs, and it means the folder itself does
	 * not count as inside it. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String sBase = folder.getCanonicalPath();
			String sPath = file.getCanonicalPath();
			return sPath.startsWith(sBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * Wraps the activity's own packages list instance, so changes to the entries made by
	 * createPackageAdapter show up in this adapter.
	 */
	private class PackageListAdapter extends BaseAdapter {
		private ArrayList<PackageData> packages = new ArrayList<PackageData>(); 
	    private Context m_context = null;
	    
	    public PackageListAdapter(Context context, ArrayList<PackageData> items) {
	    	m_context = context;
	    	packages = items;	
	    }

	    public int getCount() {
	        return packages.size();
	    }

	    public PackageData getItem(int position) {
	        // A position past the end yields null instead of throwing.
	        return (position >= packages.size() ?
	                null : packages.get(position));
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        View v = convertView;
	        // Rows are plain TextViews, and recycled views are cast back to TextView.
	        if (v == null) {
	        	v = new TextView(m_context);
	        }
        
	        if (v != null) {
	            PackageData p = packages.get(position);
	            
	    		// created must have the form YYYY-MM-DDThh:mm..., which becomes MM/DD/YYYY at
	    		// hh:mm; a value without a T and a time part fails the indexing.
	    		String[] sTDate = p.created.split("T");	    		
	    		String[] sDate = sTDate[0].split("-");
	    		String[] sTime = sTDate[1].split(":");
	    		String sCreated = sDate[1] + "/" + sDate[2] + "/" + sDate[0] + " at " + sTime[0] + ":" + sTime[1]; 
	            
	            String sTitle = p.title;
	            
	            if (p.isInstalled)
	            {
	            	// the package is already installed, indicate the version
	            	sTitle = sTitle + "  (Version " + p.installedVersion + " Installed)";
	            }

	    		// Groups digits in threes, so 1234567 becomes 1,234,567 with the default locale's
	    		// separator.
	    		NumberFormat format = new DecimalFormat("###,###,###,###");
	    		
	    		String sByteSize = format.format(p.packageSize);
	            
	            String s = sTitle + "\nVersion " + p.version + "\n" + p.description + "\nCreated: " + sCreated + "\nFile size: " + sByteSize + " bytes";
	            
	            ((TextView) v).setTextSize(16);
	            ((TextView) v).setText(s);

	            v.setPadding(2, 8, 2, 8);
	        }
	       
	        return v;
	    }
	}
	
	/**
	 * Fills the detail pane for the tapped row and sets up the action buttons for it.
	 */
	private class PackageItemClickListener implements AdapterView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
	    	
			PackageListAdapter pla = (PackageListAdapter) listView.getAdapter();
			final PackageData pd = pla.getItem(position);
			
			TextView view = (TextView)findViewById(R.id.tvTitle);
			view.setText(pd.title + "  Version " + pd.version);
			
			view = (TextView)findViewById(R.id.tvDescription);
			view.setText(pd.description);
			
			view = (TextView)findViewById(R.id.tvReleaseNotes);
			view.setText(pd.releaseNotes);
			
    		NumberFormat format = new DecimalFormat("###,###,###,###");
    		String sByteSize = format.format(pd.packageSize);

			view = (TextView)findViewById(R.id.tvSize);
			view.setText(sByteSize + " bytes");
			
			view = (TextView)findViewById(R.id.tvCreated);
			view.setText(m_main.XMLDateToDisplayDate(pd.created) + " " + m_main.XMLDateToDisplayTime(pd.created));
			
			// Update is hidden first, so it stays hidden unless the checks below show it for this
			// row.
			Button btnUpdate = (Button)findViewById(R.id.btnUpdate);
			btnUpdate.setVisibility(View.INVISIBLE);
			
			final Button btn = (Button)findViewById(R.id.btnInstall);
			btn.setVisibility(View.VISIBLE);
			
			// Both button handlers parse this tag to find the row, so the tag must be set each
			// time a row is selected.
			btn.setTag(position);
			
			if (pd.isInstalled)
			{
				// if it's already installed show the delete button
				btn.setBackgroundResource(R.drawable.round_red_button);
				
				btn.setText("Remove");

				// Update appears only for an installed package whose local version is older than
				// the feed's.
				if (!pd.isLatestVersion)
				{
					// if it's installed but this isn't the latest version
					btnUpdate.setTag(position);
					btnUpdate.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				btn.setBackgroundResource(R.drawable.round_blue_button);
				
				btn.setText("Install");
			}
	    }
	}
	
	/**
	 * Called when an install or update finishes: with the package after a successful unpack, or
	 * with null after a failed one. A failed download calls nothing.
	 */
	public interface PackageDownloadI {
        void onPageDownloadFinished(PackageData data);
    }
}
