package com.calmevel.common.dataClasses;

import android.util.Log;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * PAsset class
 * 
 * Player asset class for Player mobile.
 *
 */
public class PAsset {

	/**
	 * Holds the text of the <render> children frame and image. Both are "" when absent.
	 */
	public static class Render {
		public String frame;
		public String image;
		
		public Render() {
			frame = "";
			image = "";
		}
	}
	
	/**
	 * verbs is filled by Verb.readVerbs from the <verbs> block. The other fields are "" or false
	 * when absent.
	 */
	public static class Content {
		public String ref;
		public String title;
		public String frame;
		public String contentType;
		public boolean network;
		public HashMap<String, Verb> verbs;
		
		public Content() {
			ref = "";
			title = "";
			frame = "";
			contentType = "";
			network = false;
			verbs = new HashMap<String, Verb>();
		}
	}
	
	
    // Asset ID
    public String id;
    
    // Render
    public Render render;
    
    // Content
    public Content content;

    
    /**
     * PAsset Constructor
     */
    public PAsset() {
    	
    	id = "";
    	render = new Render();
    	content = new Content();    	
    }

    
    /**
     * Updates Issue with assets info from the parser.
     * 
     * @param xpp The XmlParser (on the correct portion of the document)
     * @param issue The Issue to update with the data
     */
    public static void readAssets(XmlPullParser xpp, Issue issue) {
    	
        try {
            int eventType = xpp.next(); //move to next element 
            while (eventType != XmlPullParser.END_DOCUMENT) {

            	switch (eventType) {
            		case XmlPullParser.START_TAG:
	            		String sTag = xpp.getName();
	
	            		// Assets that fail to parse come back null and are not added.
	            		if (sTag.equals("asset") == true) {
	            			PAsset a = PAsset.readAsset(xpp);
	            			if (a != null) issue.assets.add(a);
	            		}
	            		
	            		break;
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		if (sTag != null && sTag.equals("assets") == true) {
	            			return;
	            		}	            		
	            	default:
	            		break;
            	}

            	eventType = xpp.next(); //move to next element
            }
			
		} catch (Exception e) {
			Log.d("Lettura", "PAsset:readAssets() exception: " + e.getMessage());
		}
    	
    }

    
    /**
     * Gets PAsset object from the parser
     * 
     * @param xpp The XmlParser (on the correct portion of the document)
     * @return The PAsset object, or null on failure
     */
    private static PAsset readAsset(XmlPullParser xpp) {

        PAsset passet = new PAsset();
        
        // Get id
        int iAttrCount = xpp.getAttributeCount();
    	// The id is the first attribute, whatever its name.
    	if (iAttrCount > 0) passet.id = xpp.getAttributeValue(0);

    	try {
            int eventType = xpp.next(); 
            while (eventType != XmlPullParser.END_DOCUMENT) {

            	switch (eventType) {
            		case XmlPullParser.START_TAG:
	            		
	            		String sTag = xpp.getName();
	        			if (sTag.equals("render") == true) {
	        				// A <render> or <content> block that fails replaces the default object
	        				// with null, so either field can be null after parsing.
	        				passet.render = PAsset.readAssetRender(xpp);
	        			}
	        			if (sTag.equals("content") == true) {
	        				passet.content = PAsset.readAssetContent(xpp);
	        			}
	        			break;
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		if (sTag != null && sTag.equals("asset") == true) {
	            			return passet;
	            		}	            		
	            	default:
	            		break;
            	}

            	eventType = xpp.next(); //move to next element
            }
		} catch (Exception e) {
			Log.d("Lettura", "PAsset:readAsset() exception: " + e.getMessage());
		}
		
		// Null when </asset> is never reached or reading throws.
		return null;
    }
    
    
    /**
     * Gets Render object from the parser
     * 
     * @param xpp The XmlParser (on the correct portion of the document)
     * @return The Render object, or null on failure
     */
    private static Render readAssetRender(XmlPullParser xpp) {

        Render r = new Render();

        try {
            int eventType = xpp.next(); 
            while (eventType != XmlPullParser.END_DOCUMENT) {

            	switch (eventType) {
            		case XmlPullParser.START_TAG:
	            		
	            		String sTag = xpp.getName();
	            		// Every child of <render> is read as text. Only frame and image are kept.
	            		String sValue = xpp.nextText();
	            		
	            		if (sTag.equals("frame") == true) {
	            			r.frame = sValue;
	            		}
	            		if (sTag.equals("image") == true) {
	            			r.image = sValue;
	            		}
	        			break;
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		if (sTag != null && sTag.equals("render") == true) {
	            			return r;
	            		}	            		
	            	default:
	            		break;
            	}

            	eventType = xpp.next(); 
            }
		} catch (Exception e) {
			Log.d("Lettura", "PAsset:readAssetRender() exception: " + e.getMessage());
		}
		
		return null;
    }
    
    
    /**
     * Gets Content object from the parser
     * 
     * @param xpp The XmlParser (on the correct portion of the document)
     * @return The Content object, or null on failure
     */
    private static Content readAssetContent(XmlPullParser xpp) {

        Content c = new Content();
        
        int numAttributes = xpp.getAttributeCount();
    	// contentType is taken from the first attribute of <content>.
    	if (numAttributes > 0) c.contentType = xpp.getAttributeValue(0);
    	
        try {
            int eventType = xpp.next(); 
            while (eventType != XmlPullParser.END_DOCUMENT) {

            	switch (eventType) {
            		case XmlPullParser.START_TAG:
	            		
	            		String sTag = xpp.getName();
	            		
	            		// <verbs> is handed to Verb.readVerbs. Every other child is read as text,
	            		// and network is true only for "true", ignoring case.
	            		if (sTag.equals("verbs") == true) {
	            			Verb.readVerbs(xpp, c);
	            		} else {
		            		String sValue = xpp.nextText();
		            		
		            		if (sTag.equals("title") == true) c.title = sValue;
		            		if (sTag.equals("ref") == true) c.ref = sValue;
		            		if (sTag.equals("frame") == true) c.frame = sValue;
		            		if (sTag.equals("network") == true) c.network = Boolean.parseBoolean(sValue);
	            		}
	        			break;
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		if (sTag != null && sTag.equals("content") == true) {
	            			return c;
	            		}	            		
	            	default:
	            		break;
            	}

            	eventType = xpp.next(); 
            }
		} catch (Exception e) {
			Log.d("Lettura", "PAsset:readAssetContent() exception: " + e.getMessage());
		}
		
		// Null when </content> is never reached or reading throws.
		return null;
    }
}
