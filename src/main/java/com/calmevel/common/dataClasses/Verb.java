/*
 * Reads a verbs block from an XmlPullParser into Verb objects stored in a PAsset.Content's verbs
 * under each verb's verbType. readVerbs loops to the closing verbs tag and passes each verb start
 * tag to readVerb. readVerb maps child element text to email, file, display and reference fields
 * and returns on the closing verb tag. Errors are logged and a failed verb is skipped.
 */
package com.calmevel.common.dataClasses;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class Verb 
{
	/* *** Attributes *** */
	public String verbType = "";
	public String emailRecipients = "";
	public String emailFrom = "";
	public String emailSubject = "";
	public String emailBody = "";
	public String emailCC = "";
	public String emailBCC = "";
	public String filename = "";
	public String screenType = "";
	public String seeAlso = "";
	public String title = "";
	public String ref = "";
	
	/* *** Methods *** */
	public static void readVerbs(XmlPullParser parser, PAsset.Content content)
	{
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
						if (sTag.equals("verb"))
						{
							// Verbs are added to whatever the content already holds; nothing is
							// cleared first.
							Verb verb = Verb.readVerb(parser);
							if (verb != null)
								content.verbs.put(verb.verbType,verb);
						}
						break;
					}
					case XmlPullParser.END_TAG:
					{
						String sTag = parser.getName();
						if (sTag != null && sTag.equals("verbs"))
							return;
						break;
					}
				} // switch
				eventType = parser.next();
			} // while
		} // try
		catch (Exception e)
		{
			Log.d("Lettura", "Verb:readVerbs() exception: " + e.getMessage());
		}
	}
	

	private static Verb readVerb(XmlPullParser parser)
	{
		Verb verb = new Verb();
		
		// Read verbType value
		int iCount = parser.getAttributeCount();
		if (iCount > 0)
		{
			// The first attribute, whatever its name, becomes the verb type and so the key it is
			// stored under.
			String sValue = parser.getAttributeValue(0);
			verb.verbType = sValue;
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
						
						// Each child's text is read, then matched by tag: to fills
						// emailRecipients, display fills screenType, seealso fills seeAlso, and
						// unknown tags are dropped.
						String sValue = parser.nextText();
						if (sTag.equals("to"))
							verb.emailRecipients = sValue;
						if (sTag.equals("from"))
							verb.emailFrom = sValue;
						if (sTag.equals("cc"))
							verb.emailCC = sValue;
						if (sTag.equals("bcc"))
							verb.emailBCC = sValue;
						if (sTag.equals("subject"))
							verb.emailSubject = sValue;
						if (sTag.equals("body"))
							verb.emailBody = sValue;
						if (sTag.equals("filename"))
							verb.filename = sValue;
						if (sTag.equals("display"))
							verb.screenType = sValue;
						if (sTag.equals("seealso"))
							verb.seeAlso = sValue;
						if (sTag.equals("title"))
							verb.title = sValue;
						if (sTag.equals("ref"))
							verb.ref = sValue;
						
						break;
					}
					case XmlPullParser.END_TAG:
					{
						String sTag = parser.getName();
						if (sTag!=null && sTag.equals("verb"))
							return verb;
						break;
					}
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			Log.d("Lettura", "Verb:readVerb() exception: " + e.getMessage());
		}
		// Null after an exception or if the document ends before the closing verb tag.
		return null;
	}		

}
