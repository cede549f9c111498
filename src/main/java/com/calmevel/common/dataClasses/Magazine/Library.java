/*
 * Loads a magazine library description from XML and keeps it in public fields: the title, an
 * option map, magazines with their issue references, modification entries, startup settings and
 * users. The library comes from one of two places: a zip in the app assets, unpacked once into the
 * cache folder, or a package feed that names a zip URL for an issue ID. downloadLibraryAsync runs
 * the feed lookup, download, unzip and parse off the UI thread and hands the result to a callback.
 * Parsing uses one pull parser shared by nested readers, and each reader consumes events up to its
 * own end tag before control returns to its caller.
 */
package com.calmevel.common.dataClasses.Magazine;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.calmevel.common.Decompress;
import com.calmevel.common.Main;
import com.calmevel.common.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public class Library {
	public String title = "";
	public HashMap<String,String> options = new HashMap<String,String>();
	public ArrayList<Magazine> magazines = new ArrayList<Magazine>();
	/**
	 * Entries of the form tag name, colon, id attribute, e.g. "issue:42", gathered by
	 * getLibraryModifications.
	 */
	public ArrayList<String> modifications = new ArrayList<String>();

	/**
	 * Filled in place by LibraryStartup.ReadLibraryStartup rather than replaced, so its defaults
	 * hold for anything the XML leaves out.
	 */
	public LibraryStartup libraryStartup = new LibraryStartup();
	public LibraryUsers libraryUsers = new LibraryUsers();
	
	/**
	 * Create the default library by decompressing library.zip from the assets folder into the cache folder.
	 */
	public static void createDefaultLibrary(final Context context, final DefaultLibraryDataI callback) {
		Log.d("Common", "createDefaultLibrary() called");
		
		// The stored flag lives in the Main application object, so the asset is unpacked once and
		// later calls report success at once without looking at the folder.
		if (((Main)context.getApplicationContext()).getDefaultLibraryStored() == false) {
			String sOutput = context.getCacheDir().getAbsolutePath() + "/library";
			(new File(sOutput)).mkdirs();
			
			try {
				Decompress.doDecompressAsset dga;
				// Decompression runs as an AsyncTask, so the callback fires later from
				// decompressComplete rather than from this method.
				dga = new Decompress.doDecompressAsset(context, "library.zip", sOutput, false, new Decompress.DecompressI() {
					public void decompressComplete(boolean bOK, String sOutputFolder) {
						// only a library that unpacked is stored; otherwise the next start tries again
						if (bOK)
							((Main)context.getApplicationContext()).setDefaultLibraryStored(true);
						callback.defaultLibraryCreated(bOK);
					}				
				});
				dga.execute();					
			}
			catch (Exception e) {
				// Covers failures in building or starting the task; the callback is then told
				// creation failed.
				callback.defaultLibraryCreated(false);
			}			
		}
		else {
			callback.defaultLibraryCreated(true);					
		}	
	}
	
	/**
	 * Search the library package feed for a particular issue ID and return the library URL,
	 * null if there is none or the installed version is current, or "error:" followed by the error text.
	 */
	private static String getLibraryForIssueID(Context context, String sIssueID, String sMspecVersion) {
	    // With no network, null sends the caller to the cached library, just as when no newer
	    // package exists.
	    if (((Main)context.getApplicationContext()).isNetworkAvailable() == false) {
	    	return null;
	    }
	    
		String sRetVal = null;
		InputStream iS = null;
		
		String sURL = context.getString(R.string.package_url);
		Log.d("Common", "Doing a library package search using " + sURL);
		
		try {
			URL url = new URL(sURL);
			URLConnection ucon = url.openConnection();
			// Connect limit of 15 s and read limit of 30 s bound how long a stalled feed can hold
			// the background task.
			ucon.setConnectTimeout(15000);
			ucon.setReadTimeout(30000);			
			iS = ucon.getInputStream();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required for the getElementsByTagNameNS lookups of the
			// version properties below.
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(iS);
			
			Element rootElement = doc.getDocumentElement();			
			
			// Any error element marks the feed as failed, and the text of the first message
			// element anywhere in the document becomes the result. With no message element, the
			// result stays null.
			NodeList errorList = rootElement.getElementsByTagName("error");
			if (errorList.getLength() > 0) {
				NodeList errorMessageList = rootElement.getElementsByTagName("message");
				
				if (errorMessageList.getLength() > 0) {
					String sErrorText = errorMessageList.item(0).getTextContent();
					
					if (sErrorText != null) {
						sRetVal = "error:" + sErrorText;					
					}
				}		
			}
			else {			
				NodeList entryNodeList = rootElement.getElementsByTagName("entry");
				
				for (int i = 0; i < entryNodeList.getLength(); i++) {
					Node node = entryNodeList.item(i);
					
					if (node == null) { break; }
					
					NodeList titleNodeList = ((Element)node).getElementsByTagName("title");
					if (titleNodeList.getLength() == 1) {
						String sTitle = titleNodeList.item(0).getTextContent();
					
						// Titles must match the issue ID exactly, case included.
						if ((sTitle != null) && (sTitle.compareTo(sIssueID) == 0)) {
							NodeList contentNodeList = ((Element)node).getElementsByTagName("content");
							if (contentNodeList.getLength() == 1) {
								NamedNodeMap attrNodeMap = contentNodeList.item(0).getAttributes();						
								// The content element's src attribute holds the zip URL to
								// download.
								sRetVal = attrNodeMap.getNamedItem("src").getNodeValue();
							}
							
							// With an installed version given, the URL is dropped when the feed's
							// Version is not newer. Installed "4" against feed "4" compares to 0,
							// so null is returned and the cached library is used; against feed "5"
							// the URL is kept.
							if (sMspecVersion != null) {
								String sNamespaceMetaDataServices = "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
								String sNamespaceDataServices = "http://schemas.microsoft.com/ado/2007/08/dataservices";
								
								// <m:properties><d:Version>4</d:Version></m:properties>
								NodeList propertyList = ((Element)node).getElementsByTagNameNS(sNamespaceMetaDataServices, "properties");	
								if (propertyList.getLength() == 1) {
									NodeList versionList = ((Element)propertyList.item(0)).getElementsByTagNameNS(sNamespaceDataServices, "Version");			
									if (versionList.getLength() == 1) {
										String sVersion = versionList.item(0).getTextContent();
										if ((sVersion != null) && (compareVersions(sMspecVersion, sVersion) >= 0)) {
											sRetVal = null;
										}
									}		
								}
							}
							
							// Only the first entry whose title matches is considered.
							break;
						}		
					}		
				}				
			}			
		}
		catch (Exception e) {
			// Network and parse failures come back as "error:" text, which the task treats as an
			// error rather than a URL.
			sRetVal = "error:" + e.getMessage();
		} 
		finally {
			try {
				if (iS != null)
					iS.close();
			}
			catch (Exception e) {
			}
		}
		
		return sRetVal;		
	}
	
	/**
	 * Compares dotted versions part by part, as numbers where both parts are numbers, so "10" is
	 * newer than "9"; a missing part counts as 0.
	 */
	private static int compareVersions(String sA, String sB) {
		// Splits on dots after trimming. "1.10" against "1.9" compares 1 to 1, then 10 to 9,
		// giving a positive result; "2" against "2.0.1" pads the shorter one with "0" and is
		// negative at the third part.
		String[] a = sA.trim().split("\\."), b = sB.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String sPartA = (i < a.length) ? a[i] : "0", sPartB = (i < b.length) ? b[i] : "0";
			int iCmp;
			try {
				iCmp = Long.valueOf(sPartA).compareTo(Long.valueOf(sPartB));
			}
			catch (NumberFormatException e) {
				// A part that is not a whole number, an empty one included, falls back to plain
				// string order, so "beta" sorts after "alpha".
				iCmp = sPartA.compareTo(sPartB);
			}
			if (iCmp != 0) return iCmp;
		}
		return 0;
	}
	
	/**
	 * Download the library located at the specified URL
	 */
	private static boolean downloadLibrary(Context context, String sURL) {
		boolean bRetVal = false;
		FileOutputStream fOS = null;
		InputStream iS = null;
		
	    int iTotalBytes = 0;
	    int iDownloaded = 0;
	    
	    try {
			URL url = new URL(sURL);
			URLConnection ucon = url.openConnection();
			
            // Always overwrites cache/library.zip, the path the task later unzips and deletes.
            File fLibrary = new File(context.getCacheDir().getAbsolutePath() + "/library.zip");
            fOS = new FileOutputStream(fLibrary);
            iS = ucon.getInputStream();
            
            byte[] buffer = new byte[4096];
	        int bytesRead = 0;
	        
			// -1 when the server sends no length.
			iTotalBytes = ucon.getContentLength();
			
	        while ((bytesRead = iS.read(buffer)) > 0) {
	        	fOS.write(buffer, 0, bytesRead);
	        	// Bytes are counted so the total can be checked against the announced length; a
	        	// connection cut at 9000 of 10000 bytes returns false.
	        	iDownloaded += bytesRead;
	        }	        
            
	        // with no length announced (-1), the whole stream counts as the download
	        if (iDownloaded == iTotalBytes || iTotalBytes < 0)
	        	bRetVal = true;
	        else
				bRetVal = false;	        
		} 
	    catch (Exception e) {
	        // On any exception the result stays false.
	        e.printStackTrace();
		} 
	    finally {
			try {
		        if (fOS != null)
		        	fOS.close();
		        if (iS != null)
		        	iS.close();
			} catch (Exception e) {
			}	    
			System.gc();
		}    
	    
		return bRetVal;
	}	
	
	 /**
	  * Reads the library file with a pull parser and returns the built Library, or null if no
	  * library start tag was reached or the file could not be opened. Top-level tags are
	  * dispatched to readers that consume up to their own end tag, so the outer loop resumes after
	  * each section. If any handler throws, parsing stops and the library built so far is
	  * returned; a section seen before the library tag therefore yields null.
	  */
	 public static Library loadLibrary(String sInputPath) {
		Library library = null;
		FileInputStream issBooks = null;
       try {
           XmlPullParser parser = Xml.newPullParser();
           issBooks = new FileInputStream(sInputPath);            
           // The input is decoded as ISO-8859-1.
           parser.setInput(issBooks, "ISO-8859-1");
           
           int eventType = parser.getEventType();
           
           while (eventType != XmlPullParser.END_DOCUMENT) {        	   
               switch (eventType) {
                   case XmlPullParser.START_DOCUMENT:
                   	   break;
                   case XmlPullParser.START_TAG:
                   	try {
                       	   String sName = parser.getName();
    
                       	   if (sName.equals("library")) { library = new Library(); }
                       	   else if (sName.equals("title")) { library.title = parser.nextText(); }
                       	   else if (sName.equals("options")) { library.options = getLibraryOptions(parser); }
                       	   else if (sName.equals("startup")) { LibraryStartup.ReadLibraryStartup(parser, library.libraryStartup); }
                       	   else if (sName.equals("users")) { LibraryUsers.ReadLibraryUsers(parser, library.libraryUsers); }
                       	   else if (sName.equals("magazines")) { library.magazines = getLibraryMagazines(parser); }
                       	   else if (sName.equals("library_modifications")) { library.modifications = getLibraryModifications(parser); }
                   	} catch (Exception e2) { return library; }

                       break;
               }
               eventType = parser.next();
           }           
       }
       catch (Exception e) { }
       finally {
           try {
               if (issBooks != null) issBooks.close();
           } catch (Exception e) { }
       }
       
       return library;
	}

	 /**
	  * Adds one entry for each start tag whose first attribute is named id, from the tag after
	  * library_modifications up to its end tag; e.g. <issue id="42"> gives "issue:42". Tags
	  * without that first attribute are skipped.
	  */
	 private static ArrayList<String> getLibraryModifications(XmlPullParser parser) {
		 ArrayList<String> modifications = new ArrayList<String>();
		 
		 try {
	    	   // The first next() moves past the section's own start tag; each reader in this file
	    	   // starts the same way.
	    	   int eventType = parser.next();

	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {
	                    case XmlPullParser.START_TAG:
		                    String sName = parser.getName();
		                    
		                    if (parser.getAttributeCount() > 0) {
		                    	if (parser.getAttributeName(0).equals("id")) {
		                    		String sAttrValue = parser.getAttributeValue(0);
		                    		String sElement = sName + ":" + sAttrValue;
		                    		modifications.add(sElement);
		                    	}
		                    }
		                        
	    	               break;	    	               
	                    case XmlPullParser.END_TAG:
	                	   // Returning on the section end tag leaves the parser there, so the
	                	   // caller's next() continues with the following sibling.
	                	   if (parser.getName().equals("library_modifications")) { return modifications; }
	                    break;
	                }
	                eventType = parser.next();
	            }
           }
           catch (Exception e) { }
		
		return modifications;
	 }
	
	 /**
	  * Maps each option or meta child to its text, keyed by its first attribute's value whatever
	  * that attribute is called; a repeated key keeps the last text. It ends at an options or
	  * metadata end tag, so it serves library options, magazine options and issue metadata.
	  */
	 private static HashMap<String,String> getLibraryOptions(XmlPullParser parser) {
		 HashMap<String,String> options = new HashMap<String,String>();
		 
		 try {
	    	   int eventType = parser.next();

	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {
	                    case XmlPullParser.START_TAG:
		                    String sName = parser.getName();
		                    
		                    if (sName.equals("option") || sName.equals("meta")) {
		                    	if (parser.getAttributeCount() > 0) {
		                    		String sKey = parser.getAttributeValue(0);
			                   		// nextText consumes through the element's end tag, so the loop
			                   		// never sees the option's own end tag.
			                   		String sData = parser.nextText();
			                       	options.put(sKey, sData);
		                    	}
		                    }
	    	               break;	    	               
	                    case XmlPullParser.END_TAG:
	                	   if (parser.getName().equals("options") || parser.getName().equals("metadata")) { return options; }
	                    break;
	                }
	                eventType = parser.next();
	            }
           }
           catch (Exception e) { }
		
		return options;
	 }
	 
	 /**
	  * Builds one Magazine per magazine child until the magazines end tag.
	  */
	 private static ArrayList<Magazine> getLibraryMagazines(XmlPullParser parser) {
		 ArrayList<Magazine> magazines = new ArrayList<Magazine>();
		 
		 try {
	    	   int eventType = parser.next();

	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {
	                    case XmlPullParser.START_TAG:
	                   	   if (parser.getName().equals("magazine")) { 
	                   		   Magazine magazine = getMagazine(parser);
	                   		   if (magazine != null)
	                   			   magazines.add(magazine); 
	                   	   }
	                    break;
	                    case XmlPullParser.END_TAG:
	                	   if (parser.getName().equals("magazines")) { return magazines; }
	                    break;
	                }
	                eventType = parser.next();
	            }
           }
           catch (Exception e) { }
		
		return magazines;
	 }
	 
	 private static Magazine getMagazine(XmlPullParser parser) {
		 Magazine mag = new Magazine();
		 
		 // Attributes are read while the parser still sits on the magazine start tag, since they
		 // belong to the current start tag only.
		 int iAttrCount = parser.getAttributeCount();
         if (iAttrCount > 0) {
             for (int i = 0; i < iAttrCount; i++) {
                 String sAttrName = parser.getAttributeName(i);
                 String sAttrValue = parser.getAttributeValue(i);
                 
                 if (sAttrName.equals("id")) { mag.id = sAttrValue; }  
                 if (sAttrName.equals("prerelease")) { 
                	 // Any value other than true, in any case, clears prerelease.
                	 if (sAttrValue.toLowerCase().equals("true"))
                		 mag.prerelease = true;
                	 else
                		 mag.prerelease = false;
                 }  
             }
         }
		 
		 try {
	    	   int eventType = parser.next();

	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {
	                    case XmlPullParser.START_TAG:
		                    String sName = parser.getName();
		                    
	                 	   // Title tags nested in issueRefs are consumed by getIssueRefs, so only
	                 	   // the magazine's own children reach these checks.
	                 	   if (sName.equals("title")) { mag.title = parser.nextText(); }                	   
	                 	   if (sName.equals("subtitle")) { mag.subtitle = parser.nextText(); }
	                 	   if (sName.equals("thumb")) { mag.thumb = parser.nextText(); }
	                 	   if (sName.equals("options")) { mag.options = getLibraryOptions(parser); }
	                 	   if (sName.equals("issueRefs")) { mag.issueRefs = getIssueRefs(parser); }  	               
	    	               break;	    	               
	                    case XmlPullParser.END_TAG:
	                	   if (parser.getName().equals("magazine")) { return mag; }
	                    break;
	                }
	                eventType = parser.next();
	            }
           }
           catch (Exception e) { }
		
		// Reached only when the document ends or a parse error occurs; the partly filled magazine
		// is still returned.
		return mag;
	 }

	 private static ArrayList<IssueRef> getIssueRefs(XmlPullParser parser) {
		 ArrayList<IssueRef> issueRefs = new ArrayList<IssueRef>();
		 
		 try {
	    	   int eventType = parser.next();

	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {
	                    case XmlPullParser.START_TAG:
	                   	   if (parser.getName().equals("issueRef")) { 
	                   		   IssueRef issueRef = getIssueRef(parser);
	                   		   if (issueRef != null)
	                   			   issueRefs.add(issueRef); 
	                   	   }
	                    break;
	                    case XmlPullParser.END_TAG:
	                	   if (parser.getName().equals("issueRefs")) { return issueRefs; }
	                    break;
	                }
	                eventType = parser.next();
	            }
           }
           catch (Exception e) { }
		
		return issueRefs;
	 }
	 
	 /**
	  * Reads id and src from the issueRef start tag, then the title, image, thumb and metadata
	  * children, until the issueRef end tag.
	  */
	 private static IssueRef getIssueRef(XmlPullParser parser) {
		 IssueRef issueRef = new IssueRef();
				 
		 try {
			 int iCount = parser.getAttributeCount();
			
	         if (iCount > 0) {
	             for (int i = 0; i < iCount; i++) {
	                 String sAttrName = parser.getAttributeName(i);
	                 String sAttrValue = parser.getAttributeValue(i);
	                 
	                 if (sAttrName.equals("id")) { issueRef.id = sAttrValue; }           
	                 if (sAttrName.equals("src")) { issueRef.src = sAttrValue; }           
	             }
	         }
	                   
	    	   int eventType = parser.next();

	            while (eventType != XmlPullParser.END_DOCUMENT) {
	                switch (eventType) {
	                    case XmlPullParser.START_TAG:
		                    String sName = parser.getName();
		                    
	                 	   if (sName.equals("title")) { issueRef.title = parser.nextText(); }
	                 	   
	                 	   if (sName.equals("image")) { 
	                 		   // The first attribute value of image is kept as its URL and the
	                 		   // element text as image; thumb below works the same way.
	                 		   if (parser.getAttributeCount() > 0)
	                 			   issueRef.imageUrl = parser.getAttributeValue(0);
	                 		   
	                 		   issueRef.image = parser.nextText(); 
	                 	   }
	                 	   
	                 	   if (sName.equals("thumb")) { 
	                 		   if (parser.getAttributeCount() > 0)
	                 			   issueRef.thumbUrl = parser.getAttributeValue(0);
	                 		   
	                 		   issueRef.thumb = parser.nextText(); 
	                 	   }
	                 	   
	                 	   // getLibraryOptions stops at the metadata end tag, so control returns
	                 	   // here while still inside the issueRef.
	                 	   if (sName.equals("metadata")) { issueRef.metadata = getLibraryOptions(parser); }
	    	               break;    	               
	                    case XmlPullParser.END_TAG:
	                	   if (parser.getName().equals("issueRef")) { 
	                		   return issueRef; 
	                	   }
	                    break;
	                }
	                eventType = parser.next();
	            }
          }
          catch (Exception e) { }
		
		return issueRef;
	 }
	 
	 /**
	  * Receives true once the default library is unpacked or was already stored.
	  */
	 public interface DefaultLibraryDataI {
	     void defaultLibraryCreated(boolean bCreated);
	 }
	 
	 /**
	  * Receives null when the feed reported an error or nothing could be loaded.
	  */
	 public interface DownloadLibraryI {
	     void libraryDownloaded(Library library);
	 }
	 
	 /***************************************************************************************************************************
	 * 
	 * Async Task to download the library, unzip and load it.
	 *
	 */
	public static class downloadLibraryAsync extends AsyncTask<Void, String, Void> {		
		/**
		 * Fields are set on the UI thread in the constructor and onPreExecute and read in
		 * doInBackground. m_library and m_sError are written in the background and read in
		 * onPostExecute.
		 */
		private Context m_context = null;
		private DownloadLibraryI m_callback = null;
		private String m_sURL = null;
		private String m_sMspecVersion = null;
		private ProgressDialog m_pd = null;
		private Library m_library = null;
		private boolean m_bShowProgressDlg = true;
		private String m_sError = null;
		
		/**
		 * Rejects a null context, URL or callback up front; sMspecVersion may be null, which skips
		 * the version check.
		 */
		public downloadLibraryAsync(Context context, String sURL, String sMspecVersion, boolean bShowProgressDlg, DownloadLibraryI callback) throws Exception {
			if (context == null) { throw new Exception("Context cannot be null"); }
			if (sURL == null) { throw new Exception("URL string cannot be null"); }
			if (callback == null) { throw new Exception("DownloadLibraryI Callback cannot be null"); }
			
			Log.d("Common", "downloadLibraryAsync() called, url=" + sURL + ", version=" + sMspecVersion);			
			
			m_context = context;
			m_callback = callback;
			m_sURL = sURL;
			m_sMspecVersion = sMspecVersion;
			m_bShowProgressDlg = bShowProgressDlg;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread, where the dialog is created.
			if (m_bShowProgressDlg)
				m_pd = ProgressDialog.show(m_context, null, "Downloading issue information...please wait");						
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			String sLibraryURL;

			// m_sURL is used as the issue ID searched for in the feed; an empty one leaves
			// m_library null.
			if ((m_sURL != null) && (m_sURL.length() > 0)) {								
				sLibraryURL = getLibraryForIssueID(m_context, m_sURL, m_sMspecVersion); 
				// Null means no network, no matching entry or an installed version that is
				// current, and leads to loading the cached library below.
				if (sLibraryURL != null) {
					if (sLibraryURL.length() > 0) {
						if (sLibraryURL.startsWith("error:") == false) {						
				    	    // A failed download falls back to the cached content.xml.
				    	    if (downloadLibrary(m_context, sLibraryURL)) {
								String sInputFile = m_context.getCacheDir().getAbsolutePath() + "/library.zip";
								String sOutputPath = m_context.getCacheDir().getAbsolutePath() + "/library";
					        	(new File(sOutputPath)).mkdirs();
					        	
					        	// Passing this lets unzip report progress through update(). The
					        	// zip is deleted only after a successful unzip.
					        	if (Decompress.unzip(this, m_context, sInputFile, sOutputPath)) {
					        		(new File(sInputFile)).delete();
									m_library = loadLibrary(sOutputPath + "/content.xml");				        	
								}				    	    	
				    	    }
				    	    else {
								String sOutputPath = m_context.getCacheDir().getAbsolutePath() + "/library";
								m_library = loadLibrary(sOutputPath + "/content.xml");		    	    	
				    	    }
					}
					else {
						// The error text only serves as a flag for onPostExecute, and the callback
						// receives null.
						m_sError = sLibraryURL;
					}
					}
				}
				else {
					String sOutputPath = m_context.getCacheDir().getAbsolutePath() + "/library";
					m_library = loadLibrary(sOutputPath + "/content.xml");
				}
			}
			
			return null;
		}

	     /**
	      * Callable from the background thread; publishProgress hands the text to onProgressUpdate
	      * on the UI thread.
	      */
	     public void update(String chunk) {
	        publishProgress(chunk);
	     }
	     
	    protected void onProgressUpdate(String... progress) {
	    	if (m_pd != null)
	    		m_pd.setMessage(progress[0]);	    	    	
	    }
		
		@Override
		protected void onPostExecute(Void v) {
			// Dismisses the dialog before notifying the callback, whatever the outcome.
			if (m_pd != null) {
				m_pd.dismiss();
				m_pd = null;
			}
			if (m_sError != null) {
				m_callback.libraryDownloaded(null);
			}
			else {
				m_callback.libraryDownloaded(m_library);	
			}
		}        	
	}	
}
