package com.calmevel.common.dataClasses;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * LocalPackageInfo class
 * 
 * Local package info.
 *
 */
public class LocalPackageInfo {

    // identifier
    public String id;
    
    // version
    public String version;
    
    // release notes
    public String releaseNotes;
    
    // description
    public String description;
    
	// filename
	public String filename;	// full path to the folder with the content.xml file
	

    /**
     * Constructor
     */
    public LocalPackageInfo() {

		id = "";
	    version = "";
	    releaseNotes = "";
	    description = "";
	    
	    filename = "";
    }
	
    
    /**
     * Get all available local packages
     * 
     * @param baseFolder base storage folder
     * @return Array of LocalPackageInfo containing all folders with valid info
     */
    public static ArrayList<LocalPackageInfo> getAvailableLocalPackages(Context context, String baseFolder) {
    	
    	ArrayList<LocalPackageInfo> packages = new ArrayList<LocalPackageInfo>();
    	
    	// The external cache is scanned before the internal cache, and matching folders from both
    	// are kept. listFiles returns null for a missing folder, which is skipped.
    	File sdFolder = new File(context.getExternalCacheDir(), baseFolder);
    	File[] directories = sdFolder.listFiles();
    	if (directories != null) {
    		LocalPackageInfo mPackage;
    		
        	for (File directory : directories) {
        		File manifest = new File(directory, "content.xml");
        		if (manifest.exists()) {
        			mPackage = getLocalIssueInfo(context, directory.getAbsolutePath());
        			// getLocalIssueInfo returns null when its .mspec fails to parse, so the list
        			// can hold null entries.
        			packages.add(mPackage);
        		}
        	}
    	}
    	
    	sdFolder = new File(context.getCacheDir(), baseFolder);
    	directories = sdFolder.listFiles();
    	if (directories != null) {
    		LocalPackageInfo mPackage;
    		
        	for (File directory : directories) {
        		File manifest = new File(directory, "content.xml");
        		if (manifest.exists()) {
        			mPackage = getLocalIssueInfo(context, directory.getAbsolutePath());
        			packages.add(mPackage);
        		}
        	}
    	}
    	
    	return packages;
    }
    
    /**
     * Loads local issue info from mspec. Returns object with info about the issues.
     * 
     * @param context The context to use
     * @param sContentFilename The package folder containing the .mspec file.
     * @return The local issue info, or null on failure
     */
	public static LocalPackageInfo getLocalIssueInfo(Context context, String sContentFilename) {
		
		LocalPackageInfo issue = new LocalPackageInfo();
		
		File[] fList;
		
		File folder = new File(sContentFilename);
		fList = folder.listFiles();
		
		// The first .mspec file in listing order is used, and the method returns right after
		// reading it.
		for (File file : fList) {
			
			if (file.isFile()) {
				
				String pathName = file.getAbsolutePath();
				if (pathName.endsWith(".mspec")) {
					issue.filename = sContentFilename;

					FileInputStream fis = null;
					
					try {			
						fis = new FileInputStream(pathName);

						XmlPullParser xpp = Xml.newPullParser();
						xpp.setInput(fis, "UTF-8");
						 
						int eventType = xpp.getEventType();
						while (eventType != XmlPullParser.END_DOCUMENT) { 

							switch (eventType) {
								case XmlPullParser.START_TAG:
									// Tag names are lowercased and matched at any depth, so
									// "releaseNotes" matches "releasenotes".
									String sTag = xpp.getName().toLowerCase();
									if (sTag.equals("id") == true) {
										issue.id = xpp.nextText();
									} else if (sTag.equals("version") == true) {
										issue.version = xpp.nextText();
									} else if (sTag.equals("description") == true) {
										issue.description = xpp.nextText();
									} else if (sTag.equals("releasenotes") == true) {
										issue.releaseNotes = xpp.nextText();
									}
									break;
								default:
									break;
							}

							eventType = xpp.next(); //move to next element 
						}
					} catch (Exception e) {
						issue = null;
					} finally {
						try {
							fis.close();
							fis = null;
                            System.gc();
						} catch (Exception e2) {
							fis = null;
						}
					}
					
					return issue;
				}
			}
		}
		
		// With no .mspec file, the result keeps empty fields and an empty filename.
		return issue;
	}
}
