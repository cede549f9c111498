/*
 * Reads a sections block from an XmlPullParser into Section objects on an Issue. readSections
 * loops to the closing sections tag and passes each section start tag to readSection, which fills
 * id, title and thumbnail and returns on its closing tag. Errors are logged, and a failed section
 * is left out.
 */
package com.calmevel.common.dataClasses;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

// Represents a section containing several articles

public class Section 
{
	/* *** Attributes *** */
	public String title = "";
	public String thumbnail = "";
	public boolean thumbnailIsFullImage = false;
	public boolean selected = false;
	public String id = "";
	
	public ArrayList<Article> articles = new ArrayList<Article>();
	
	private Context m_context = null;
	
	/* *** Methods *** */
	public static void readSections(XmlPullParser parser, Issue issue)
	{
		// for each section create a new Section object
		issue.sections = new ArrayList<Section>();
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
						if (sTag.equals("section"))
						{
							// readSection leaves the parser on the section end tag, so the next
							// loop step continues with the next sibling.
							Section section = Section.readSection(parser);
							if (section != null)
								issue.sections.add(section);
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						String sTag = parser.getName();
						if (sTag != null && sTag.equals("sections"))
							return;
						break;
					}
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Log.d("Lettura", "Section:readSections() exception: " + e.getMessage());
		}
	}
	
	// Create new single section
	private static Section readSection(XmlPullParser parser)
	{
		Section section = new Section();
		
		// Read id attribute value
		int iCount = parser.getAttributeCount();
		if (iCount > 0)
		{
			// The first attribute is taken as the id whatever its name.
			String sValue = parser.getAttributeValue(0);
			section.id = sValue;
		}
		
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
						
						// Every child's text is read, then kept only for title and thumb; a child
						// holding its own tags throws and the section is dropped.
						String sValue = parser.nextText();
						if (sTag.equals("title"))
							section.title = sValue;
						if (sTag.equals("thumb"))
							section.thumbnail = sValue;
						
						break;
					}
					case XmlPullParser.END_TAG:
					{
						String sTag = parser.getName();
						if (sTag!=null && sTag.equals("section"))
							return section;
						break;
					}
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Log.d("Lettura", "Section:readSection() exception: " + e.getMessage());
		}
		// Reached on an exception or when the document ends before the closing section tag.
		return null;
	}
	
	
	
	
}
