package com.calmevel.common.dataClasses.Magazine;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class LibraryUsers {
	public boolean bEnabled;

	public String sValidateURL;
	public String sValidateSuccessContains;
	public String sValidateBypassID;
	public String sValidateBypassValues;
	public String sRecordURL;
	public List<LibraryUserField> libraryUserField;

	public LibraryUsers() {
		bEnabled = true;
		sValidateURL = "";
		sValidateSuccessContains = "";
		sValidateBypassID = "";
		sValidateBypassValues = "";
		sRecordURL = "";
		libraryUserField = new ArrayList<LibraryUserField>();
	}

	/**
	 * Reads the "users" section from the parser into libraryUsers: its
	 * "enabled" attribute, the "option" entries and the "field" entries.
	 * Stops at the closing "users" tag or the end of the document.
	 * 
	 * @param xpp parser positioned on the "users" start tag
	 * @param libraryUsers object that receives the values read
	 */
	static public void ReadLibraryUsers(XmlPullParser xpp, LibraryUsers libraryUsers) {
		// A missing "enabled" attribute keeps the current value, which the constructor sets to
		// true; any value other than "true" in any case disables users.
		String sEnableValue = xpp.getAttributeValue(null, "enabled");
		if (sEnableValue != null) {
			if (sEnableValue.toLowerCase().equals("true")) {
				libraryUsers.bEnabled = true;
			}
			else {
				libraryUsers.bEnabled = false;
			}
		}

		try {

			// Step past the "users" start tag so the loop begins with its content.
			int eventType = xpp.next();

			// go until we find the end of the document
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// determine the type of event
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String sTagName = xpp.getName();
					// -- OPTION --
					if (sTagName.equals("option")) {
						int numAttrs = xpp.getAttributeCount();
						if (numAttrs != 0) {
							String sKey = xpp.getAttributeValue(null, "key");
							if (sKey != null) {
								sKey = sKey.toLowerCase();
								// nextText() consumes the option's text and leaves the parser on
								// its end tag. A repeated key overwrites the earlier value, and an
								// unknown key is skipped.
								if (sKey.equals("validate-url") == true) {
									libraryUsers.sValidateURL = xpp.nextText();
								}
								if (sKey.equals("validate-success-contains") == true) {
									libraryUsers.sValidateSuccessContains = xpp.nextText();
								}
								if (sKey.equals("validate-bypass-id") == true) {
									libraryUsers.sValidateBypassID = xpp.nextText();
								}
								if (sKey.equals("validate-bypass-values") == true) {
									libraryUsers.sValidateBypassValues = xpp.nextText();
								}
								if (sKey.equals("record-url") == true) {
									libraryUsers.sRecordURL = xpp.nextText();
								}
							}
						}
					}

					// -- FIELD --
					if (sTagName.equals("field")) {
						String sID = xpp.getAttributeValue(null, "id");
						if (sID != null) {
							String sType = xpp.getAttributeValue(null, "type");
							if (sType != null) {
								// A field is kept only when it has both "id" and "type". Missing
								// "optional" or "placeholder" attributes keep the LibraryUserField
								// defaults.
								LibraryUserField luf = new LibraryUserField();
								luf.sID = sID;
								luf.sType = sType;
								String sOptional = xpp.getAttributeValue(null, "optional");
								if (sOptional != null) {
									luf.sOptional = sOptional;
								}
								String sPlaceholder = xpp.getAttributeValue(null, "placeholder");
								if (sPlaceholder != null) {
									luf.sPlaceholder = sPlaceholder;
								}
								luf.sData = xpp.nextText();
								libraryUsers.libraryUserField.add(luf);
							}
						}
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					String sLastTagName = xpp.getName();
					// the closing "users" tag ends this section
					if ((sLastTagName != null) && (sLastTagName.equals("users"))) {
						return;
					}
					break;
				} // switch
				eventType = xpp.next();
			} // while
		}
		catch (Exception e) {
			// Any parse error ends reading here and keeps whatever was already stored.
			Log.d("Lettura", "LibraryUsers:ReadLibraryUsers() exception: " + e.getMessage());
		}
	}

}
