package com.calmevel.common.dataClasses;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;

import org.xmlpull.v1.XmlPullParser;

/**
 * MSpec class
 * 
 * Information about an app or issue from the .mspec file.
 *
 */
public class Mspec {
	
    // identifier
    public String id;
    
    // version
    public String version;
    
    // authors
    public String authors;    
    
    // owners
    public String owners;
    
    // license acceptance required
    public boolean requireLicenseAcceptance;
 
    // description
    public String description;
    
    // release notes
    public String releaseNotes;
    
    // tags
    public String tags;
    
	
    /**
     * MSpec Constructor
     */
    public Mspec() {
    	
		id = "";
	    version = "";
	    authors = "";
	    owners = "";
	    requireLicenseAcceptance = false;
	    description = "";
	    releaseNotes = "";
	    tags = "";
	    
    }
	
    
    /**
     * Loads MSpec info from an mspec file. Returns object with info about the issues.
     * 
     * @param contentPath the path to the package folder
     * @return the Mspec object
     */
	public static Mspec getIssueMspec(String contentPath) {
		
		Mspec mspec = null;
		
		File folder = new File(contentPath);
		
		// Only names ending in ".mspec" match, and the check is case-sensitive.
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return (name.endsWith(".mspec"));
			}
		};
		
		File[] fList = folder.listFiles(filter);
		
		// A missing or unreadable folder, or one with no match, gives null. Otherwise the first
		// file in listing order is used, and File.listFiles does not fix that order.
		if (fList == null || fList.length == 0) return null;
								
		File mspecfile = fList[0];
		FileInputStream fis = null;
		
		try {
			String sFullPath = mspecfile.getAbsolutePath();
			fis = new FileInputStream(sFullPath);
				
			XmlPullParser xpp = Xml.newPullParser();
			// Decoded as UTF-8, as LocalPackageInfo reads .mspec files.
			xpp.setInput(fis, "UTF-8");
			
			mspec = Mspec.readMspec(xpp);
					
		} catch (Exception e) {
			Log.d("Lettura", "MSpec:getIssueMspec() exception: " + e.getMessage());
		} finally {
			try {
				fis.close();
			} catch (Exception e) {}
		}
    	
		return mspec;
	}

    
   /**
     * Get metadata from parser.
     * 
     * @param xpp The XmlParser (on the correct portion of the document)
     * @return MSpec info for the issue being parsed
     */
    public static Mspec readMspec(XmlPullParser xpp) {
    	
    	Mspec mspec = new Mspec();

         try {
             int eventType = xpp.next(); //move to next element
             while (eventType != XmlPullParser.END_DOCUMENT) {

             	switch (eventType) {
             		case XmlPullParser.START_TAG:
             			String sTag = xpp.getName();
             			
             			// <package> and <metadata> are containers. Every other start tag is read
             			// as text, and unknown tags are ignored. A nested element makes nextText
             			// throw.
             			if (sTag.equals("package") == false && sTag.equals("metadata") == false) {
	             			String sValue = xpp.nextText();	        					
	
	             			if (sTag.equals("id") == true) mspec.id = sValue;
	             			if (sTag.equals("version") == true) mspec.version = sValue;
	             			if (sTag.equals("authors") == true) mspec.authors = sValue;
	             			if (sTag.equals("owners") == true) mspec.owners = sValue;
	             			// Boolean.parseBoolean gives true only for "true", ignoring case. Any
	             			// other text gives false.
	             			if (sTag.equals("requireLicenseAcceptance") == true) mspec.requireLicenseAcceptance = Boolean.parseBoolean(sValue);
	             			if (sTag.equals("description") == true) mspec.description = sValue;
	             			if (sTag.equals("releaseNotes") == true) mspec.releaseNotes = sValue;
	             			if (sTag.equals("tags") == true) mspec.tags = sValue;
             			}
	            		break;
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		// Returns at </metadata>. If that tag is never reached, or parsing throws,
	            		// the result is null, and getIssueMspec then returns null too.
	            		if (sTag.equals("metadata") == true)
	            		{
	            			return mspec;
	            		}	            		
	            	default:
	            		break;
             	}

             	eventType = xpp.next(); 
             }
         } catch (Exception e) {
         	Log.d("Lettura", "Mspec:readMspec() exception: " + e.getMessage());
         }

        return null;
    }
	
}
