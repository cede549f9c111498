/*
 * Turns a pages block read from an XmlPullParser into Page objects on an Issue. readPages walks to
 * the closing pages tag and hands each page start tag to readPage. readPage reads the id and type
 * attributes and the title, ref and thumb text, and passes an assets block to readPageAssets. All
 * three share one parser and each returns on its own closing tag, so the caller resumes right
 * after the block it delegated. Exceptions are logged and stop that reader, keeping whatever was
 * added so far.
 */
package com.calmevel.common.dataClasses;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Page 
{
	/* *** Attributes *** */
	public int number = 0;			// page number 
	public String title = "";		// page title
	public String image = "";		// image reference
	public String id = "";			// page id 
	public String pageType = "";	// page type
	public String thumb = "";		// thumbnail reference
	
	public boolean isAvailable = false;
	public String imageUrl = "";
	
	public ArrayList<String> assets = new ArrayList<String>();
	
	/* *** Methods *** */
	public static void readPages(XmlPullParser parser, Issue issue)
	{
		// Replaces any earlier list; the parser should sit on the opening pages tag, since the
		// loop advances before looking.
		issue.pageList = new ArrayList<Page>();
		try
		{
			int eventType = parser.next();
			while (eventType!=XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					{
						String sTag = parser.getName();
						if (sTag.equals("page"))
						{
							// A null page, from a parse error or an early document end, is
							// skipped.
							Page page = Page.readPage(parser);
							if (page != null)
								issue.pageList.add(page);
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						String sTag = parser.getName();
						if (sTag != null && sTag.equals("pages"))
							return;
						break;
					}
				} // switch
				eventType = parser.next();
			} // while
		} // try
		catch (Exception e)
		{
			Log.d("Lettura", "Page:readPages() exception: " + e.getMessage());
		}

	}
	
	private static Page readPage(XmlPullParser parser)
	{
		Page page = new Page();
		
		// Attributes belong to the current page start tag, so they must be read before
		// parser.next() moves on.
		int iCount = parser.getAttributeCount();
		if (iCount > 0)
		{
			for (int i=0; i<iCount; i++)
			{
				String sKey = parser.getAttributeName(i);
				String sValue = parser.getAttributeValue(i);
				if (sKey.equals("id"))
					page.id = sValue;
				if (sKey.equals("type"))
					page.pageType = sValue;
			} // for
		} // if (iCount...
		
		try
		{
			int eventType = parser.next();
			while (eventType!=XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.END_TAG:
					{
						String sTag = parser.getName();
						if (sTag != null && sTag.equals("page"))
						{
							return page;
						}
						break;
					}
					
					case XmlPullParser.START_TAG:
					{
						String sTag = parser.getName();
						// The assets subtree is consumed entirely before this loop continues, so
						// its asset tags are never taken for page children.
						if (sTag.equals("assets"))
							readPageAssets(parser, page);
						else 
						{
							String sKey = null;
							String sValue = null;
							
							// read reference URL 
							if (sTag.equals("ref"))
							{
								int iRefCount = parser.getAttributeCount();
								if (iRefCount > 0)
								{
									// Only the first attribute is checked: for a ref element with
									// url u and text a.jpg, image becomes a.jpg and imageUrl
									// becomes u, while a url that is not first is ignored.
									sKey = parser.getAttributeName(0);
									sValue = parser.getAttributeValue(0);
								}
							}
							
							// read text
							String sText = parser.nextText();
							
							if (sTag.equals("title"))
								page.title = sText;
							if (sTag.equals("ref"))
							{
								page.image = sText;

								// check if URL is also defined as attribute
								if (sKey != null && sKey.equals("url") && sValue != null)
								{
									page.imageUrl = sValue;
								}
							}
							if (sTag.equals("thumb"))
								page.thumb = sText;
						}
						break;
					}
				}
				eventType = parser.next();
			}
			// Reached only when the document ends before a closing page tag.
			return null;
		}
		catch (Exception e)
		{
			Log.d("Lettura", "Page:readPage() exception: " + e.getMessage());
			page = null;
		}

		return page;
	}
	
	
	private static void readPageAssets(XmlPullParser parser, Page page)
	{
		page.assets = new ArrayList<String>();
		
		try
		{
			int eventType = parser.next();
			while (eventType!=XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					{
						String sTag = parser.getName();
						if (sTag.equals("asset"))
						{
							// Takes the first attribute whatever its name; an asset with no
							// attributes throws, ending asset reading with the list so far.
							String sAsset = parser.getAttributeValue(0);
							page.assets.add(sAsset);
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						String sTag = parser.getName();
						if (sTag != null && sTag.equals("assets"))
							return;
						break;
					}
				} // switch
				eventType = parser.next();
			} // while
		} // try
		catch (Exception e)
		{
			Log.d("Lettura", "Page:readPageAssets() exception: " + e.getMessage());
		}

	}
	
	
}
