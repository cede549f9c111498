package com.calmevel.common.dataClasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/**
 * Issue class
 * 
 * Information about an app or issue.
 *
 */
public class Issue {
	
    // identifier
    public String id;
    public String title;

    // image
    public String image;
    
    // thumbnail
    public String thumbnail;
    
    // marks item as selected used in menu
    public boolean selected;
    
    // issue date
    public String issueDate;
    
    // base filename
    public String filename;
    
	// volume
	public String volume;
	
    // description
    public String description;
    
    // path to full size images
    public String imageFolder;
    
    // path to thumb images
    public String thumbFolder;
    
    // width of the editor screen for your publication
    public int pageWidth;
    
    // height of the editor screen for your publication
    public int pageHeight;

    // version of the package
    public String version;
    
    // Optionally loaded thumbnail image
    public Bitmap thumbnailImage;
	
    // MSpec data, if available
    public Mspec mspec;

    // Used to mark if this is the default issue created without a content.xml file
    public boolean defaultIssue;
    
    // Used to mark if a local version has a newer release
    public boolean hasUpdate;
    
    public ArrayList<Page> pageList;
    public ArrayList<Section> sections;
    public ArrayList<Article> articles;	
    public ArrayList<DNode> nodes;
    public ArrayList<Ad> ads;
    public ArrayList<PAsset> assets;
    
    
    /**
     * Issue Constructor
     */
    public Issue() {
    	
		id = "";
		title = "";
	    image = "";
	    thumbnail = "";
	    selected = false;
	    issueDate = "";
	    filename = "";
	    volume = "";
	    description = "";
	    imageFolder = "";
	    thumbFolder = "";
	    pageWidth = 0;
	    pageHeight = 0;
	    version = "";
	    thumbnailImage = null;
	    mspec = null;
	    defaultIssue = false;
	    hasUpdate = false;
	    
    	pageList = new ArrayList<Page>();
    	sections = new ArrayList<Section>();
    	articles = new ArrayList<Article>();
    	nodes = new ArrayList<DNode>();
    	ads = new ArrayList<Ad>();
    	assets = new ArrayList<PAsset>();
    }
	
    
    /**
     * Loads full issue info from content.xml.
     * 
     * @param context The context to use.
     * @param sContentFilename The filename/path for the content.xml file. If null, load sample issue.
     * @return The full Issue object
     */
	public static Issue getFullIssueInfo(Context context, String sContentFilename) {
		
		// sPath becomes the folder that holds content.xml, e.g. "/data/x/content.xml" gives
		// "/data/x". A name without a separator is kept whole, and null stays null.
		String sPath = sContentFilename;
		
	    if (sPath != null) {
			int iPathSep = sPath.lastIndexOf(File.separator);
	
			if (iPathSep > -1) {
				sPath = sContentFilename.substring(0, iPathSep);
			}
		}
		
		Issue issue = null;
		FileInputStream fis = null;
		InputStream is = null;
		
		try {			
			XmlPullParser xpp = Xml.newPullParser();

			// A null filename reads the bundled IssueManifest.xml from assets. Both sources are
			// decoded as ISO-8859-1.
			if (sContentFilename == null) {
				is = context.getResources().getAssets().open("IssueManifest.xml");
				xpp.setInput(is, "ISO-8859-1");
			} else {
				fis = new FileInputStream(sContentFilename);
        		xpp.setInput(fis, "ISO-8859-1");				
			}

			int eventType = xpp.getEventType();
            // The whole document is scanned. If it has more than one <issue> element, the last one
            // read replaces the earlier ones.
            while (eventType != XmlPullParser.END_DOCUMENT) { 

            	if (eventType == XmlPullParser.START_TAG) {  
            		String sTag = xpp.getName();
            		if (sTag.equals("issue") == true)
            		{
            			issue = Issue.readIssueSection(xpp);
            		}
            	}
            	eventType = xpp.next(); //move to next element 
            }
						
			// filename holds the folder, not the content.xml path. A null here later selects
			// drawable resources instead of files for the thumbnail.
			issue.filename = sPath;
		} catch (Exception e) {
			Log.d("Lettura", "Issue:getFullIssueInfo() exception: " + e.getMessage());
		} finally {
			// Closing in finally releases the stream even when parsing throws. Errors from close
			// are ignored.
			try {
				if (fis != null) fis.close();
				if (is != null) is.close();
			} catch (Exception e) {}
		}

		// Nothing could be read
		if (issue == null) return null;

		// Add articles to their appropriate sections so that we can just get a section's articles when needed
    	if (issue.sections != null) {
    		// Section.articles is filled here, not by the parser. Each section gets every article
    		// whose sectionId matches its id, in article order.
    		for (Section s : issue.sections) {
    			for (Article a : issue.articles) {
    				if (a.sectionId.equals(s.id)) {
    					s.articles.add(a);
    				}
    			}
    		}
    	}
    	
		// Figure out whether pages contain articles, and pick first image we can find as the thumbnail fallback...
    	for (Page p : issue.pageList) {
    		p.isAvailable = true;
    		for (Article a : issue.articles) {
    			// The first article listing this page takes the page's thumb as its fallback. If
    			// the page has no thumb, it takes the full page image and is flagged
    			// thumbnailIsFullImage.
    			int iIndex = a.pageIds.indexOf(p.id);
    			if (iIndex != -1) {
    				p.isAvailable = true;
    				if (a.thumbnail == null || a.thumbnail.length() == 0) {
    					if (p.thumb != null) {
    						// Use page thumbnail if it's present
    						a.thumbnail = p.thumb;
    					} else {
    						// Use page image as a last effort
    						a.thumbnail = p.image;
    						a.thumbnailIsFullImage = true;
    					}
    				}
    				// A page supplies a fallback thumbnail to at most one article.
    				break;
    			}
    		}
    	}
    	
    	// Section thumbnail fallback
		for (Section s : issue.sections) {
			// This runs after the page pass, so the first article's thumbnail may already be a
			// page fallback. Its full-image flag is copied with it.
			if (s.thumbnail.length() == 0 && s.articles.size() > 0) {
				s.thumbnail = s.articles.get(0).thumbnail;
				s.thumbnailIsFullImage = s.articles.get(0).thumbnailIsFullImage;
			}
		}
    	
		// Load thumbnail image
		String sThumb = issue.thumbnail;
		// With no thumb given, the main image is used. If both are empty, no bitmap is loaded.
		if (sThumb.length() == 0) sThumb = issue.image;

		if (sThumb.length() > 0) {
			Bitmap bmp;
			if (issue.filename == null) {
				// image from resources
				// First of all, clean up for resources
				int iSep = sThumb.lastIndexOf('.');
				// Drawable resources have no extension, so "cover.png" is looked up as
				// "drawable/cover". getIdentifier returns 0 when no such resource exists.
				if (iSep >= 0) {
					sThumb = sThumb.substring(0, iSep);
				}
				int imageResource = context.getResources().getIdentifier("drawable/" + sThumb, null, context.getPackageName());
				if (imageResource != 0) {
					bmp = BitmapFactory.decodeResource(context.getResources(), imageResource);
					// Only the fallback full image is scaled to 128x161. The unscaled bitmap is
					// recycled at once to free its memory.
					if (issue.thumbnail.length() == 0) {
						// If it's a thumb, scale down by default
						Bitmap bOld = bmp;
						bmp = Bitmap.createScaledBitmap(bmp, 128, 161, false);
						bOld.recycle();
					}
				} else {
					bmp = null;	
				}
			} else {
				// Check for thumbnail
				File fThumb = new File(sPath + issue.thumbFolder + "/" + sThumb);
				
				if (fThumb.exists()) {
					// On success issue.thumbnail is replaced by the absolute file path.
					issue.thumbnail = sPath + issue.thumbFolder + "/" + sThumb;
					bmp = BitmapFactory.decodeFile(issue.thumbnail);
				} else {
					// image from file
					File fImage = new File(sPath + issue.imageFolder + "/" + sThumb);
					
					// Only the full-size image exists, so it is decoded and then scaled to the
					// same 128x161 thumb size.
					if (fImage.exists()) {
						issue.thumbnail = sPath + issue.imageFolder + "/" + sThumb;
						bmp = BitmapFactory.decodeFile(issue.thumbnail);
						
						// Scale down image for thumb; an image that does not decode leaves no thumb
						if (bmp != null) {
							Bitmap bOld = bmp;
							bmp = Bitmap.createScaledBitmap(bmp, 128, 161, false);
							bOld.recycle();
						}
					} else {
						bmp = null;
					}
				}
			}
			issue.thumbnailImage = bmp;
			
			// A hint to reclaim the bitmaps dropped above.
			System.gc();
		}
    	
		return issue;
	}

	
    /**
     * Reads the <issue> block from the parser.
     * 
     * @return The Issue, or null on failure.
     */
    public static Issue readIssueSection(XmlPullParser xpp) {
    	// Attributes are read before advancing, so the parser must sit on the <issue> start tag.
    	Issue i = new Issue();
    
    	// Read issue attributes
    	int iAttr = xpp.getAttributeCount();
    	if (iAttr > 0) {
    		for (int k = 0; k < iAttr; k++) {
    			String sName = xpp.getAttributeName(k);
    			String sValue = xpp.getAttributeValue(k);
    			if (sName.equals("id") == true) i.id = sValue;
    			if (sName.equals("version") == true) i.version = sValue;
    		}
    	}

    	try {
            // Each block reader consumes its block up to its own end tag, and then this loop
            // resumes.
            int eventType = xpp.next(); //move to next element 
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	
            	switch (eventType) {
            		case XmlPullParser.START_TAG:
	            		String sTag = xpp.getName();
	
	            		if (sTag.equals("options") == true)
	            		{
	            			Issue.readOptions(xpp, i);
	            		}
	            		if (sTag.equals("metadata") == true)
	            		{
	            			Issue.readMetadata(xpp, i);
	            		}
	            		if (sTag.equals("pages") == true)
	            		{
	            			Page.readPages(xpp, i);
	            		}
	            		if (sTag.equals("sections") == true)
	            		{
	            			Section.readSections(xpp, i);
	            		}
	            		if (sTag.equals("articles") == true)
	            		{
	            			Article.readArticles(xpp, i);
	            		}
	            		if (sTag.equals("index") == true)
	            		{
	            			// title index
	            			DNode.readNodes(xpp, i);
	            		}
	            		if (sTag.equals("ads") == true)
	            		{
	            			// ads
	            			Ad.readAds(xpp, i);
	            		}
	            		if (sTag.equals("assets") == true)
	            		{
	            			// Player assets
	            			PAsset.readAssets(xpp, i);
	            		}
	            		if (sTag.equals("title") == true)
	            		{
	            	        sTag = xpp.nextText();
	            	        if (sTag != null) {
	            	        	if (i != null) i.title = sTag;
	            	        }
	            		}
	            		if (sTag.equals("image") == true)
	            		{
	            	    	sTag = xpp.nextText();
	            	    	if (sTag != null) {
	            	    		if (i != null) i.image = sTag;
	            	    	}
	            		}
	            		if (sTag.equals("thumb") == true)
	            		{
	            	    	sTag = xpp.nextText();
	            	    	if (sTag != null) {
	            	    		if (i != null) i.thumbnail = sTag;
	            	    	}
	            		}
	            		break;
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		// Returns at </issue>. Reaching the document end without it still returns
	            		// the partly filled issue. An exception returns null.
	            		if (sTag.equals("issue") == true)
	            		{
	            			return i;
	            		}	            		
	            	default:
	            		break;
            	}

            	eventType = xpp.next(); 
            }
			
		} catch (Exception e) {
			i = null;
			Log.d("Lettura", "Issue:readIssueSection() exception: " + e.getMessage());
		}
    	
    	return i;
    }
    
	
    /**
     * Reads the <options> block into the issue.
     */
    private static void readOptions(XmlPullParser xpp, Issue issue) {

    	try {
            int eventType = xpp.next(); //move to next element 
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	
            	switch (eventType) {
            		case XmlPullParser.START_TAG:
	            		String sTag = xpp.getName();
	
	            		if (sTag.equals("option") == true)
	            		{
	            			String sKey, sValue;
	            			
	    	        		// The key is the first attribute, whatever its name. A non-numeric
	    	        		// width or height throws, which ends reading of the remaining options.
	    	        		sKey = xpp.getAttributeValue(0);
	    	        		sValue = xpp.nextText();
	    	        		if (sKey.equals("editorWidth") == true) {
	    	        			issue.pageWidth = Integer.parseInt(sValue);
	    	        		}
	    	        		if (sKey.equals("editorHeight") == true) {
	    	        			issue.pageHeight = Integer.parseInt(sValue);
	    	        		}
	    	        		if (sKey.equals("imagesDir") == true) {
	    	        			issue.imageFolder = sValue;
	    	        		}
	    	        		if (sKey.equals("thumbsDir") == true) {
	    	        			issue.thumbFolder = sValue;
	    	        		}
	            		}
	            	// After nextText the parser sits on </option>, so this shared check only stops
	            	// at </options>.
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		if (sTag != null && sTag.equals("options") == true)
	            		{
	            			return;
	            		}	            		
	            	default:
	            		break;
            	}

            	eventType = xpp.next(); 
            }
			
		} catch (Exception e) {
			Log.d("Lettura", "Issue:readOptions() exception: " + e.getMessage());
		}
    }
    
	
    /**
     * Reads the <metadata> block into the issue.
     */
    private static void readMetadata(XmlPullParser xpp, Issue issue) {

    	try {
            int eventType = xpp.next(); //move to next element 
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	
            	switch (eventType) {
            		case XmlPullParser.START_TAG:
	            		String sTag = xpp.getName();
	
	            		if (sTag.equals("meta") == true)
	            		{
	            			String sKey, sValue;
	            			
	    	        		// The key is the first attribute. Only date, volume and description
	    	        		// are kept, and other keys are read and dropped.
	    	        		sKey = xpp.getAttributeValue(0);
	    	        		sValue = xpp.nextText();
	    	        		
	    	        		if (sKey.equals("date") == true) issue.issueDate = sValue;
	    	        		if (sKey.equals("volume") == true) issue.volume = sValue;
	    	        		if (sKey.equals("description") == true) issue.description = sValue;
	            		}
	            	case XmlPullParser.END_TAG:
	            		sTag = xpp.getName();

	            		if (sTag != null && sTag.equals("metadata") == true)
	            		{
	            			return;
	            		}	            		
	            	default:
	            		break;
            	}

            	eventType = xpp.next(); 
            }
			
		} catch (Exception e) {
			Log.d("Lettura", "Issue:readMetadata() exception: " + e.getMessage());
		}
    }
}
