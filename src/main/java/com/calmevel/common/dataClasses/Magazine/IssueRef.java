/*
 * Holds one issue entry: its identifiers, title, image and thumbnail references with their URLs,
 * load and update flags, and free-form metadata pairs.
 */
package com.calmevel.common.dataClasses.Magazine;

import java.util.HashMap;

public class IssueRef 
{
	public String src = "";
	public String id = "";
	public String title = "";
	public String image = "";
	public String thumb = "";
	
	public String imageUrl = "";
	public String thumbUrl = "";

	public boolean isLoaded = false;	// issue is loaded and viewable
	public boolean updateAvailable = false;

	// Meta data
	public HashMap<String, String> metadata = new HashMap<String, String>();

}
