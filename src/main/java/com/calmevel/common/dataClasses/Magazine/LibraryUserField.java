/*
 * Plain holder for one user field's id, type, data, optional and placeholder strings, each empty
 * by default.
 */
package com.calmevel.common.dataClasses.Magazine;

public class LibraryUserField {
	public String sID = "";
	public String sType = "";
	public String sData = "";
	public String sOptional = "";
	public String sPlaceholder = "";
}
