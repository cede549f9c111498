/*
 * Holds one ad location's address, coordinates, hours and phone, and reads a "locations" element
 * into an Ad. readLocations is entered with the parser on the "locations" start tag. It passes
 * each "location" start tag to readLocation and appends non-null results to ad.locations. It
 * returns on the "locations" end tag so Ad.readAd's loop resumes after it. readLocation parses the
 * first attribute as an integer id and reads each child element's text into the matching field.
 */
package com.calmevel.common.dataClasses;

import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

public class AdLocation
{
	public int id;
	public String address1;
	public String address2;
	public String city;
	public String state;
	public String zipCode;
	public double longitude;
	public double latitude;
	public String hours;
	public String phone;
	
	public AdLocation()
	{
		id = 0;
		address1 = "";
		address2 = "";
		city = "";
		state = "";
		zipCode = "";
		longitude = 0;
		latitude = 0;
		hours = "";
		phone = "";
	}
	
	/**
	 * Results are appended to ad.locations, which Ad's constructor creates, rather than replacing
	 * the list.
	 */
	public static void readLocations(XmlPullParser parser, Ad ad)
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
	    				if ( sTagName.equals("location") )
	    				{
	    					AdLocation location = readLocation(parser);
	    					if ( location != null )
	    					{
	    						// Locations that fail to parse come back null and are left out, so
	    						// the list may be shorter than the XML.
	    						ad.locations.add(location);
	    					}
	    				}
	    				break;
	    				
	    			case XmlPullParser.END_TAG:
	    				sTagName = parser.getName();
	    				
	    				// look for "locations" closing tag 
	    				if ( sTagName != null && sTagName.equals("locations") )
	    				{	    					
	    					// Stopping on this end tag leaves the parser where Ad.readAd expects
	    					// to continue.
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
			// An exception stops the scan; locations added before it stay in the list.
			Log.d("Lettura", "AdLocation:readLocations() exception: " + e.getMessage());
		}
	}
	
	private static AdLocation readLocation(XmlPullParser parser)
	{		
		AdLocation location = new AdLocation();
		
		int numAttr = parser.getAttributeCount();
		if ( numAttr > 0 )
		{
			// This parse sits outside the try, so a non-numeric id throws out to readLocations,
			// whose catch then stops reading the remaining locations.
			location.id = Integer.parseInt( parser.getAttributeValue(0) );
		}
		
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
    					// Every child is read as text, so a child holding nested elements throws
    					// and the location is dropped; unknown tags are read and ignored.
    					sValue = parser.nextText();
    					
    					if ( sTagName.equals("address1") )
    					{
    						location.address1 = sValue;
    					}
    					if ( sTagName.equals("address2") )
    					{
    						location.address2 = sValue;
    					}
    					if ( sTagName.equals("city") )
    					{
    						location.city = sValue;
    					}
    					if ( sTagName.equals("state") )
    					{
    						location.state = sValue;
    					}
    					if ( sTagName.equals("zip") )
    					{
    						location.zipCode = sValue;
    					}
    					if ( sTagName.equals("longitude"))
    					{
    						// Coordinates are parsed as doubles, for example "-73.98" gives
    						// -73.98; bad text throws and nulls the location.
    						location.longitude = Double.parseDouble(sValue);
    					}
    					if ( sTagName.equals("latitude") )
    					{
    						location.latitude = Double.parseDouble(sValue);
    					}
    					if ( sTagName.equals("hours"))
    					{
    						location.hours = sValue;
    					}
    					if ( sTagName.equals("phone"))
    					{
    						location.phone = sValue;
    					}
    					break;
    					
    				case XmlPullParser.END_TAG:
    					sTagName = parser.getName();
    					
    					// look for "location" closing tag 
    					if ( sTagName != null && sTagName.equals("location") )
    					{
    						// Returning here hands the parser back on the "location" end tag,
    						// which readLocations passes over.
    						return location;
    					}
    					break;
    					
    				case XmlPullParser.START_DOCUMENT:
    					break;
    			}
    			eventType = parser.next();
    		}
    		// The document ended before the location closed, so nothing is returned.
    		return null;
    	}
    	catch(Exception e) 
    	{
    		Log.d("Lettura", "AdLocation:readLocation() exception: " + e.getMessage());
   	    	// readLocations skips a null result, so this location is left out.
   	    	location = null;
    	}
		return location;
	}
}
