/*
 * Holds one article's id, section, title, thumbnail and page id list, and reads an issue's
 * "articles" element. readArticles replaces issue.articles and gives each "article" start tag to
 * readArticle. readArticle takes "articleId" and "sectionId" attributes by name, hands a "pages"
 * child to readArticlePages and reads other children's text. readArticlePages collects the first
 * attribute of each "page" tag. Each reader returns on its own end tag, so the caller's loop
 * continues from the right place. thumbnailIsFullImage, selected and hasVideo are only set to
 * false here.
 */
package com.calmevel.common.dataClasses;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Article
{
	public String id;
	public String title;
	public String thumbnail;
	public boolean thumbnailIsFullImage;
	public String sectionId;
	public boolean selected;
	
	public ArrayList<String> pageIds;
	
	public boolean hasVideo;
	
	public Article()
	{
		id = "";
		title = "";
		thumbnail = "";
		thumbnailIsFullImage = false;
		sectionId = "";
		pageIds = new ArrayList<String>();
		selected = false;
		hasVideo = false;
	}
	
	public static void readArticles(XmlPullParser parser , Issue issue)
	{
		// The list is replaced up front, so earlier articles are lost even if parsing fails later.
		issue.articles = new ArrayList<Article>();
		try
		{
			int eventType = parser.next();
			// now cycle through xml file
			while (eventType != XmlPullParser.END_DOCUMENT)
	    	{	    		
	    		switch(eventType)
	    		{
	    			case XmlPullParser.START_TAG:
	    				String sTagName = parser.getName();
	    				// Only "article" start tags are parsed; other elements inside "articles"
	    				// are passed over.
	    				if (sTagName.equals("article"))
	    				{
	    					Article article  = readArticle(parser);
	    					if (article != null)
	    					{
	    						issue.articles.add(article);
	    					}
	    				}	
	    				break;
	    				
	    			case XmlPullParser.END_TAG:
	    				sTagName = parser.getName();
	    				
	    				// look for "articles" closing tag 
	    				if (sTagName != null && sTagName.equals("articles"))
	    				{	    					
	    					return;
	    				}
	    				break;
	    				
	    			case XmlPullParser.START_DOCUMENT:
	    				break;
	    		}
	    		eventType = parser.next();
	    	}
		}
		catch(Exception e)
		{
			// An exception ends the scan, keeping the articles already added.
			Log.d("Lettura", "Article:readArticles() exception: " + e.getMessage());
		}
	}
	
	
	private static Article readArticle(XmlPullParser parser) 
    {
    	Article article = null;
    	
    	article = new Article();  
    	
    	article.pageIds = new ArrayList<String>();
    	
    	String sValue = null;
    	int numAttr = parser.getAttributeCount();
    	if ( numAttr > 0 )
    	{
    		// Attributes are matched by name, so their order does not matter; unknown ones are
    		// ignored and missing ones leave "".
    		for( int i = 0; i < numAttr; i++ )
    		{
    			String sAttrName = parser.getAttributeName(i);
    			sValue = parser.getAttributeValue(i);
    			
    			if ( sAttrName.equals("articleId"))
    			{
    				article.id = sValue;
    			}
    			if ( sAttrName.equals("sectionId"))
    			{
    				article.sectionId = sValue;
    			}
    		}	
    	}
    	    	
    	try
    	{	
    		int eventType = parser.next();
    		String sTagName = null;
    		sValue = null;
    		// now cycle through xml file
    		while (eventType != XmlPullParser.END_DOCUMENT)
    		{
    			switch( eventType )
    			{
    				case XmlPullParser.START_TAG:
    					sTagName = parser.getName();
    					if ( sTagName.equals("pages") )
    					{
    						// readArticlePages returns on the "pages" end tag, and this loop's
    						// next() then moves on to the following child.
    						readArticlePages(parser, article);
    					}
    					else 
    					{
	    					// Every other child is read as text, but only "title" and "thumb" are
	    					// kept.
	    					sValue = parser.nextText();
	    					
	    					if (sTagName.equals("title"))
	    					{
	    						article.title = sValue;	
	    					}
	    					if (sTagName.equals("thumb"))
	    					{
	    						article.thumbnail = sValue;
	    					}	    					
    					}
    					break;
    					
    				case XmlPullParser.END_TAG:
    					sTagName = parser.getName();
    					
    					// look for "article" closing tag 
    					if ( sTagName != null && sTagName.equals("article") )
    					{
    						// Returning on the article's end tag lets readArticles look for the
    						// next article.
    						return article;
    					}
    					break;
    					
    				case XmlPullParser.START_DOCUMENT:
    					break;
    			}
    			eventType = parser.next();
    		}
    		// Reaching the document end before "article" closes discards the partial article.
    		return null;
    	}
    	catch(Exception e) 
    	{	
    		Log.d("Lettura", "Article:readArticle() exception: " + e.getMessage());
    		// readArticles skips null results, so a failed article is left out.
    		article = null;
    	}
    	return article;
    }
	
	private static void readArticlePages(XmlPullParser parser, Article article)
	{
		// The list is replaced, so if an article has two "pages" elements only the second one's
		// ids survive.
		article.pageIds = new ArrayList<String>();
		try
		{
			String sValue = null;
			
			int eventType = parser.next();
    		String sTagName = null; 
    		// now cycle through xml file
    		while (eventType != XmlPullParser.END_DOCUMENT)
    		{
    			switch(eventType)
    			{
    				case XmlPullParser.START_TAG:
    					sTagName = parser.getName();
    					// Tags other than "page" inside "pages" are ignored.
    					if (sTagName.equals("page"))
    					{
    						// The id is attribute index 0 whatever its name; a page with no
    						// attributes throws, and the catch returns with the ids collected so
    						// far.
    						sValue = parser.getAttributeValue(0);
    						article.pageIds.add(sValue);
    					}	    					
    					break;
    					
    				case XmlPullParser.END_TAG:
    					sTagName = parser.getName();
    					
    					// look for "pages" closing tag 
    					if ( sTagName != null && sTagName.equals("pages") )
    					{	    					
    						// Stopping on the "pages" end tag leaves the parser where readArticle
    						// continues.
    						return;
    					}
    					break;
    					
    				case XmlPullParser.START_DOCUMENT:
    					break;
    			}
    			eventType = parser.next();
    		}
		}
		catch(Exception e)
		{
			Log.d("Lettura", "Article:readArticlePages() exception: " + e.getMessage());
		}
	}
}
