/*
 * Holds one deal's data, filled from the attributes of a single XML start tag. readAdDeal reads
 * only the attributes of the tag the parser is on and never advances it, so the caller keeps
 * control of the event loop. Attribute names are matched case-sensitively. Unknown names are
 * ignored, and missing ones leave the defaults of 0 or the empty string.
 */
package com.calmevel.common.dataClasses;

import org.xmlpull.v1.XmlPullParser;

public class Deal{
    public int dealID                    			= 0;
    public int DTDDealID               			    = 0;
    public int DTDDealOptionID                  	= 0;
    public String title                 			= ""; 
    public double offerPrice                  		= 0;
    public double originalPrice               		= 0;
    /**
     * The dates are kept as the raw attribute text; nothing here parses or checks them.
     */
    public String expirationDate                  	= "";
    public String certFinePrint                   	= "";
    public int totalQuantityRemaining      			= 0;
    public String startDate		   					= "";
    public String startDateVIP			   			= "";
    public String dateClose 						= "";
    public String endDate    						= "";
    public String buckRebate    					= "";
    public String dealDetails						= "";	
    public String dealInstructions					= "";
    /**
     * These flags hold whatever integer the attribute gives; no 0 or 1 range is enforced.
     */
    public int isCNC                  				= 0;
    public int isNationalDeal						= 0;
    public int maxQuantityPerCustomer   			= 0;
    public int maxGiftQuantityPerCustomer   		= 0;
    public int isAvailable            				= 0;
    public String businessName						= "";
    public String businessDescription               = "";
    public String website							= "";
    public String hours								= "";
    public String businessEmail						= "";
    public String businessLogoUrl					= "";
    public String buyUrl							= "";
    public String dealImage							= "";
    public int locationID							= 0;

    /**
     * Numeric attributes go through Integer.parseInt or Double.parseDouble with no catch. A value
     * such as "" or "12.5" for an int field throws NumberFormatException out of this method, and
     * no Deal is returned.
     */
    public static Deal readAdDeal( XmlPullParser parser ){

    	Deal deal = new Deal();

    	int count = parser.getAttributeCount();
        
        if( count > 0 ){
            String attr;
            String value;
            for( int i = 0; i < count; i++ ){
                attr = parser.getAttributeName( i );
                value = parser.getAttributeValue( i );

                if( attr.equals( "DealID" ) ){ 
                    deal.dealID = Integer.parseInt( value );
                }
                if( attr.equals( "DTD_DealID" ) ){ 
                    deal.DTDDealID = Integer.parseInt( value );
                }
                if( attr.equals( "DTD_DealOptionID" ) ){ 
                    deal.DTDDealOptionID = Integer.parseInt( value );
                }
                if( attr.equals( "Title" ) ){ 
                    // In Title, CertFinePrint, DealDetails and DealInstructions, each "~~" becomes
                    // "$", so "Save ~~10 today" becomes "Save $10 today". Other text attributes
                    // are copied unchanged.
                    deal.title = value.replace("~~", "$");
                }
                if( attr.equals( "OfferPrice" ) ){ 
                    // A price such as "19.99" parses to the double 19.99; no rounding is applied.
                    deal.offerPrice = Double.parseDouble( value );
                }
                if( attr.equals( "OriginalPrice" ) ){ 
                    deal.originalPrice = Double.parseDouble( value );
                }
                if( attr.equals( "ExpirationDate" ) ){ 
                    deal.expirationDate = value;
                }
                if( attr.equals( "CertFinePrint" ) ){ 
                    deal.certFinePrint = value.replace( "~~", "$" );
                }
                if( attr.equals( "TotalQuantityRemaining" ) ){ 
                    deal.totalQuantityRemaining = Integer.parseInt( value );
                }
                if( attr.equals( "StartDate" ) ){ 
                    deal.startDate = value;
                }
                if( attr.equals( "StartDateVIP" ) ){ 
                    deal.startDateVIP = value;
                }
                if( attr.equals( "DateClose" ) ){ 
                    deal.dateClose = value;
                }
                if( attr.equals( "EndDate" ) ){ 
                    deal.endDate = value;
                }
                if( attr.equals( "BuckRebate" ) ){ 
                    deal.buckRebate = value;
                }
                if( attr.equals( "DealDetails" ) ){ 
                    deal.dealDetails = value.replace( "~~", "$" );
                }
                if( attr.equals( "DealInstructions" ) ){ 
                    deal.dealInstructions = value.replace( "~~", "$" );
                }
                if( attr.equals( "IsCNC" ) ){ 
                    deal.isCNC = Integer.parseInt( value );;
                }
                if( attr.equals( "IsNationalDeal" ) ){ 
                    deal.isNationalDeal = Integer.parseInt( value );;
                }
                if( attr.equals( "MaxQuantityPerCustomer" ) ){ 
                    deal.maxQuantityPerCustomer = Integer.parseInt( value );;
                }
                if( attr.equals( "MaxGiftQuantityPerCustomer" ) ){ 
                    deal.maxGiftQuantityPerCustomer = Integer.parseInt( value );;
                }
                if( attr.equals( "IsAvailable" ) ){ 
                    deal.isAvailable = Integer.parseInt( value );;
                }
                if( attr.equals( "BusinessName" ) ){ 
                    deal.businessName = value;
                }
                if( attr.equals( "BusinessDescription" ) ){ 
                    deal.businessDescription = value;
                }
                // Unlike the other attributes, this name is lowercase and location_id below uses
                // an underscore; both must match the feed's names exactly.
                if( attr.equals( "website" ) ){ 
                    deal.website = value;
                }
                if( attr.equals( "Hours" ) ){ 
                    deal.hours = value;
                }
                if( attr.equals( "BusinessEmail" ) ){ 
                    deal.businessEmail = value;
                }
                if( attr.equals( "BusinessLogoURL" ) ){ 
                    deal.businessLogoUrl = value;
                }
                if( attr.equals( "BuyURL" ) ){ 
                    deal.buyUrl = value;
                }
                if( attr.equals( "DealImage" ) ){ 
                    deal.dealImage = value;
                }
                if( attr.equals( "location_id" ) ){ 
                    deal.locationID = Integer.parseInt( value );
                }
            }
        }

        // The same Deal is returned whether or not any attribute matched, so a tag with no
        // attributes yields all defaults.
        return deal;
    }
}
