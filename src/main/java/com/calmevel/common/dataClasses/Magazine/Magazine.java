/*
 * Holds one magazine's metadata, a string options map and its issue references, and offers a
 * static linear lookup of a magazine by id within a list.
 */
package com.calmevel.common.dataClasses.Magazine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Magazine {
	public String id;
	public boolean prerelease;
	public String title;
	public String subtitle;
	public String thumb;
	public HashMap<String, String> options;
	public ArrayList<IssueRef> issueRefs;

	public Magazine() {
		this.id = "";
		this.prerelease = false;
		this.title = "";
		this.subtitle = "";
		this.thumb = "";
		this.options = new HashMap<String, String>();
		this.issueRefs = new ArrayList<IssueRef>();
	}

	/**
	 * Returns the first magazine whose id matches ignoring case, so "ABC" finds "abc"; a null
	 * magazineId never matches.
	 */
	public static Magazine findMagazineInArray(ArrayList<Magazine> magazines, String magazineId) {

		Magazine foundMagazine = null;
		Iterator<Magazine> iterator = magazines.iterator();
		while (iterator.hasNext()) {
			foundMagazine = iterator.next();
			if (foundMagazine.id.equalsIgnoreCase(magazineId)) {
				return foundMagazine;
			}
		}

		// Reached for an empty list or when no id matches.
		return null;
	}

}
