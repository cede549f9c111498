/*
 * Links a page number and a database id to an issue; both start at -1 with a new empty Issue.
 */
package com.calmevel.common.dataClasses;

public class Bookmark
{
	public Issue issue;
	public int page;
	public int dbaseID; 
	
	public Bookmark()
	{
		issue = new Issue();
		page = -1;
		dbaseID = -1;
	}
}
