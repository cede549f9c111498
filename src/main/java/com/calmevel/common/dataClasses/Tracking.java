package com.calmevel.common.dataClasses;

// Helping class for tracking of usage behavior
public class Tracking 
{
	/**
	 * Package-private fields: only classes in this package can read them.
	 */
	String issue = "";
	int page = 0;
	int timeTag = 0;
}
