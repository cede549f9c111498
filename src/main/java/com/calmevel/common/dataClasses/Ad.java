/*
 * Holds one ad's display, contact and category fields with its deal, coupons and locations, and
 * parses ads from an XmlPullParser positioned inside an "ads" element. readAds gives each "Ad"
 * start tag to readAd. readAd takes the first attribute as the id and sends "deal", "Coupons" and
 * "locations" subtrees to the Deal, Coupon and AdLocation readers. Each other child is read as
 * text into a matching field. All of them share one parser position, so a nested reader has to
 * leave the parser inside the ad for readAd's loop to find the "Ad" end tag. Errors are logged
 * with Log.d rather than thrown.
 */
package com.calmevel.common.dataClasses;

import android.util.Log;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class Ad
{
	// instance fields:
	public String id;
	public int customerNum;
	public String customerName;
	public String locationURL;
	public String adSize;
	public String adImage;
	public float adImageWidth;
	public float adImageHeight;
	public int sortOrder;
	public String keywords;
	public String category;
	public String subcategory;
	public String emailAddress;
	public String website;
	public int numCoupons;
	/**
	 * Holds the first character of the DTDCNCFlag text, or a space when the tag is absent or
	 * empty.
	 */
	public char DTDCNCFlag;
	public String defaultImage;
	public Deal deal;
	public ArrayList<Coupon> coupons;
	public ArrayList<AdLocation> locations;

	public Ad()
	{
		// instance initialization:
		id = "";
		customerNum = 0;
		customerName = "";
		locationURL = "";
		adSize = "";
		adImage = "";
		adImageWidth = 0;
		adImageHeight = 0;
		sortOrder = 0;
		keywords = "";
		category = "";
		subcategory = "";
		emailAddress = "";
		website = "";
		numCoupons = 0;
		DTDCNCFlag = ' ';
		defaultImage = "";
		deal = null;
		coupons = new ArrayList<Coupon>();
		locations = new ArrayList<AdLocation>();
	}

	public static void readAds(XmlPullParser parser, Issue issue)
	{
		// The list is replaced before parsing, so any ads held earlier are dropped even if parsing
		// then fails.
		issue.ads = new ArrayList<Ad>();
		try
		{
			int eventType = parser.next();
			// now cycle through xml file
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					String sTagName = parser.getName();
					// Only "Ad" start tags matter here; any other element between ads is skipped.
					if (sTagName.equals("Ad"))
					{
						Ad ad = readAd(parser);
						if (ad != null)
						{
							issue.ads.add(ad);
						}
					}
					break;

				case XmlPullParser.END_TAG:
					sTagName = parser.getName();

					// look for "ads" closing tag
					if ((sTagName != null) && sTagName.equals("ads"))
					{
						// The "ads" end tag ends the scan, leaving the parser there for the
						// caller; reaching END_DOCUMENT first ends it too.
						return;
					}
					break;

				case XmlPullParser.START_DOCUMENT:
					break;
				}
				eventType = parser.next();
			}
		}
		catch (Exception e)
		{
			// An exception ends the scan, and the ads read so far stay in issue.ads.
			Log.d("Lettura", "Ad:readAds() exception: " + e.getMessage());
		}
	}

	private static Ad readAd(XmlPullParser parser)
	{
		Ad ad = new Ad();
		
		int numAttr = parser.getAttributeCount();
		if (numAttr > 0)
		{
			// The id comes from attribute index 0 whatever that attribute's name is.
			String sValue = parser.getAttributeValue(0);
			ad.id = sValue;		
		}
		
		try
		{
			int eventType = parser.next();
			String sTagName = null;
			String sValue = null;
			// now cycle through xml file
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
					sTagName = parser.getName();
					
					if ( sTagName.equals("deal") )
					{
						Deal deal = Deal.readAdDeal(parser);
						ad.deal = deal;
					}
					else if ( sTagName.equals("Coupons") )
					{
						Coupon.readCoupons(parser, ad);
					}
					else if ( sTagName.equals("locations") )
					{
						AdLocation.readLocations(parser, ad);
					}
					else
					{
						// nextText reads a text-only element and leaves the parser on its end tag,
						// which the loop then passes over; an element with child elements makes it
						// throw.
						sValue = parser.nextText();
						
						// The numeric fields use parseInt or parseFloat, so empty or non-numeric
						// text throws and the whole ad becomes null.
						if (sTagName.equals("CustomerNum")) ad.customerNum = Integer.parseInt(sValue);
						if (sTagName.equals("CustomerName")) ad.customerName = sValue;
						if (sTagName.equals("LocationURL")) ad.locationURL = sValue;
						if (sTagName.equals("AdSize")) ad.adSize = sValue;
						if (sTagName.equals("AdImage")) ad.adImage = sValue;
						if (sTagName.equals("AdImageWidth")) ad.adImageWidth = Float.parseFloat(sValue);
						if (sTagName.equals("AdImageHeight")) ad.adImageHeight = Float.parseFloat(sValue);
						if (sTagName.equals("SortOrder")) ad.sortOrder = Integer.parseInt(sValue);
						if (sTagName.equals("Keywords")) ad.keywords = sValue;
						if (sTagName.equals("Category")) ad.category = sValue;
						if (sTagName.equals("SubCategory")) ad.subcategory = sValue;
						if (sTagName.equals("EmailAddress")) ad.emailAddress = sValue;
						if (sTagName.equals("website")) ad.website = sValue;
						if (sTagName.equals("NumCoupons")) ad.numCoupons = Integer.parseInt(sValue);
						// An empty value keeps the default space; for "Y" the flag becomes 'Y'.
						if (sTagName.equals("DTDCNCFlag")) {
						   if ( sValue.length() > 0 ) {
							   ad.DTDCNCFlag = sValue.charAt(0);
						   }
						}
						if (sTagName.equals("DefaultImage")) ad.defaultImage = sValue;						
					}
					break;

				case XmlPullParser.END_TAG:
					sTagName = parser.getName();

					// look for "Ad" closing tag
					if ((sTagName != null) && sTagName.equals("Ad"))
					{
						// Returning on the "Ad" end tag lets readAds continue with the next
						// sibling.
						return ad;
					}
					break;

				case XmlPullParser.START_DOCUMENT:
					break;
				}
				eventType = parser.next();
			}
			// The document ended before the ad closed, so the partial ad is discarded.
			return null;
		}
		catch (Exception e)
		{
			Log.d("Lettura", "Ad:readAd() exception: " + e.getMessage());
			// readAds drops this ad and keeps scanning from wherever the parser stopped.
			ad = null;
		}
		return ad;
	}
}
