/*
 * Holds one coupon's id, image, display texts, expiration and location links, and reads a
 * "Coupons" element into an Ad. readCoupons is entered on the "Coupons" start tag and passes each
 * "Coupon" start tag to readCoupon. Non-null results are appended to ad.coupons, and the method
 * returns on the closing tag so Ad.readAd resumes. readCoupon reads a "geo" child's first
 * attribute as locationId and every other child's text into fields. In the display texts it turns
 * "~~" into "$".
 */
package com.calmevel.common.dataClasses;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class Coupon
{
	public int couponID;
	public String couponImage;
	public String couponHeadline;
	public String couponAmount;
	public String couponOffer;
	public String couponQualifier;
	public String couponDisclaimer;
	public String expirationDate;
	public long locationOfferID;
	public int locationId;
	
	public Coupon()
	{
		couponID = 0;
		couponImage = "";
		couponHeadline = ""; 
		couponAmount = "";
		couponOffer = "";
		couponQualifier = "";
		couponDisclaimer = "";
		expirationDate = "";
		locationOfferID = 0;
		// Stays -1 when the coupon has no "geo" child.
		locationId = -1;
	}
	
	/**
	 * Results are appended to ad.coupons rather than replacing it.
	 */
	public static void readCoupons(XmlPullParser parser, Ad ad)
	{
		try
		{
			int eventType = parser.next();
			// now cycle through xml file
	    	while (eventType != XmlPullParser.END_DOCUMENT)
	    	{
	    		String sTagName = null;
	    		switch( eventType )
	    		{
	    			case XmlPullParser.START_TAG:
	    				sTagName = parser.getName();
	    				if ( sTagName.equals("Coupon") )
	    				{
	    					Coupon coupon = readCoupon(parser);
	    					if ( coupon != null )
	    					{
	    						// Coupons that fail to parse come back null and are not added.
	    						ad.coupons.add(coupon);	
	    					}
	    				}
	    				break;
	    				
	    			case XmlPullParser.END_TAG:
	    				sTagName = parser.getName();
	    				
	    				// look for "Coupons" closing tag 
	    				if ( sTagName != null && sTagName.equals("Coupons") )
	    				{
	    					// Returning on this end tag lets Ad.readAd go on with the ad's next
	    					// child.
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
			// An exception stops the scan, keeping coupons already added.
			Log.d("Lettura", "Coupon:readCoupons() exception: " + e.getMessage());
		}
	}
	
	private static Coupon readCoupon(XmlPullParser parser)
	{
		Coupon coupon = new Coupon();
		
		try
    	{	
    		int eventType = parser.next();
    		String sTagName = null;
    		String sValue = null;
    		// now cycle through xml file
    		while (eventType != XmlPullParser.END_DOCUMENT)
    		{
    			switch( eventType )
    			{
    				case XmlPullParser.START_TAG:
    					sTagName = parser.getName();
    					if ( sTagName.equals("geo"))
    					{
    						// The geo id is attribute index 0 as an integer; the geo end tag is
    						// later passed over, since only "Coupon" closes the loop.
    						String sGeoIDValue = parser.getAttributeValue(0);
    						coupon.locationId = Integer.parseInt(sGeoIDValue);
    					}
    					else
    					{	    					
	    					// Every non-geo child is read as text; a child holding nested elements
	    					// throws and the coupon is dropped.
	    					sValue = parser.nextText();
	    					
	    					if ( sTagName.equals("CouponID"))
	    					{
	    						// A non-numeric CouponID throws NumberFormatException and turns
	    						// the whole coupon into null.
	    						coupon.couponID = Integer.parseInt(sValue);
	    					}
	    					if (sTagName.equals("CouponImage"))
	    					{
	    						coupon.couponImage = sValue;
	    					}	    					
	    					if (sTagName.equals("CouponHeadline"))
	    					{
	    						// Each "~~" becomes "$", so "Save ~~5" reads "Save $5"; the image
	    						// and expiration date are kept as given.
	    						coupon.couponHeadline = sValue.replace("~~", "$");
	    					}
	    					if (sTagName.equals("CouponAmount"))
	    					{
	    						coupon.couponAmount = sValue.replace("~~", "$");
	    					}
	    					if (sTagName.equals("CouponOffer"))
	    					{
	    						coupon.couponOffer = sValue.replace("~~", "$");
	    					}
	    					if (sTagName.equals("CouponQualifier"))
	    					{
	    						coupon.couponQualifier = sValue.replace("~~", "$");
	    					}
	    					if (sTagName.equals("CouponDisclaimer"))
	    					{
	    						coupon.couponDisclaimer = sValue.replace("~~", "$");
	    					}
	    					if (sTagName.equals("ExpirationDate"))
	    					{
	    						coupon.expirationDate = sValue;
	    					}
	    					if ( sTagName.equals("LocationOfferID") )
	    					{
	    						// The offer id is parsed as a long; bad text throws and drops the
	    						// coupon.
	    						coupon.locationOfferID = Long.parseLong(sValue);	
	    					}
    					}
    					break;
    					
    				case XmlPullParser.END_TAG:
    					sTagName = parser.getName();
    					
    					// look for "Coupon" closing tag 
    					if ( sTagName != null && sTagName.equals("Coupon") )
    					{
    						// The parser is left on the "Coupon" end tag, which readCoupons passes
    						// over.
    						return coupon;
    					}
    					break;
    					
    				case XmlPullParser.START_DOCUMENT:
    					break;
    			}
    			eventType = parser.next();
    		}
    		// The document ended before the coupon closed, so nothing is returned.
    		return null;
    	}
    	catch(Exception e) 
    	{
    		Log.d("Lettura", "Coupon:readCoupon() exception: " + e.getMessage());
    		// readCoupons skips the null, so this coupon is left out of ad.coupons.
    		coupon = null;
    	}
    	return coupon;
	}
}
