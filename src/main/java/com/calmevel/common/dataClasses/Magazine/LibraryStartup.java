/*
 * Reads a startup element into a LibraryStartup owned by the caller: its enabled attribute, option
 * children keyed by their key attribute, and slide children by their src path. Library.loadLibrary
 * calls it on the startup start tag. It consumes events until the startup end tag and returns
 * there, so the caller's loop resumes after the element. Errors are logged and leave what was read
 * so far in place.
 */
package com.calmevel.common.dataClasses.Magazine;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LibraryStartup {
	/**
	 * Stays true when the enabled attribute is absent; any value other than true, in any case,
	 * turns it off.
	 */
	public boolean bEnabled = true;
	public HashMap<String,String> options = new HashMap<String,String>();
	public List<String> slides = new ArrayList<String>();

	public static void ReadLibraryStartup(XmlPullParser parser, LibraryStartup libraryStartup) {
		
		String sEnabled = parser.getAttributeValue(null, "enabled");
		if (sEnabled != null) {
			if (sEnabled.toLowerCase().equals("true")) {
				libraryStartup.bEnabled = true;
			}
			else {
				libraryStartup.bEnabled = false;
			}
		}
		
       try {
           int eventType = parser.next();

           while (eventType != XmlPullParser.END_DOCUMENT) {
               switch (eventType) {
                   case XmlPullParser.START_DOCUMENT:
                   	   break;
                   case XmlPullParser.START_TAG:
                	    String sName = parser.getName();
                	    
                	    if (sName.equals("option")) {
                	    	if (parser.getAttributeCount() != 0) {
                        	    // Options without a key attribute are skipped, and an option with
                        	    // no text is stored with an empty value.
                        	    String sKey = parser.getAttributeValue(null, "key");
                        	    if (sKey != null) {
	                        	    String sData = parser.nextText();
	                        	    if (sData == null) {
	                        	    	sData = "";
	                        	    }
	                     	       libraryStartup.options.put(sKey, sData);
                        	    }
                        	}
                    	}    
                    	
                    	if (sName.equals("slide")) {
                    	    String sData = parser.getAttributeValue(null, "src");
                    	    if (sData != null) {
                    	    	// Forward slashes become backslashes, then doubled backslashes
                    	    	// collapse to one. "img/a.png" gives "img\a.png", and "img//a.png"
                    	    	// first becomes "img\\a.png" and then "img\a.png".
                    	    	sData = sData.replace("/", "\\");
                    	    	sData = sData.replace("\\\\", "\\");
                    	    	libraryStartup.slides.add(sData);
                    	    }
                    	}
                   	   break;
                   case XmlPullParser.END_TAG:
                	    sName = parser.getName();
                	    if (sName != null) {
                	    	if (sName.equals("startup")) {
                        // Leaves the parser on the startup end tag for the caller's next().
                        return;
                        }
                	    }
                	   break;
               }
               eventType = parser.next();
           }
       }
       catch (Exception e) {
    	   Log.d("Lettura", "LibraryStartup:ReadLibraryStartup() exception: " + e.getMessage());
       }
	}
}
