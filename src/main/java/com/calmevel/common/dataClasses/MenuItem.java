package com.calmevel.common.dataClasses;

/**
 * MenuItem class
 * 
 * 
 *
 */
public class MenuItem {
	
	public String assetID;
	public String title;
	
	
    /**
     * MenuItem Constructor
     */
    public MenuItem() {
    	assetID = "";
    	title = "";
    }
    
    
    /**
     * MenuItem Constructor
     * 
     * @param asset AssetID for the item
     * @param entryTitle Title of the item
     */
    public MenuItem(String asset, String entryTitle) {
    	// The arguments are stored as given, and null is not replaced with "".
    	assetID = asset;
    	title = entryTitle;
    }
}
