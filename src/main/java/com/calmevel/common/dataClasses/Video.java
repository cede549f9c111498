package com.calmevel.common.dataClasses;

// Class represents a video object in the XML file 

public class Video 
{
	/**
	 * Plain data holder; fields start at 0 or "", never null.
	 */
	public int page = 0;
	public String videoURL = "";
	public int buttonX = 0;
	public int buttonY = 0;
}
