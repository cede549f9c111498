package com.calmevel.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Xml;

import com.flurry.android.FlurryAgent;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.Magazine.IssueRef;
import com.calmevel.common.dataClasses.Magazine.Magazine;
import com.calmevel.common.dataClasses.MenuItem;
import com.calmevel.common.dataClasses.Mspec;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;

public class PackageData
{
    public String title = "";
    public String urlFile = "";
    public String version = "";
    public String description = "";
    public String releaseNotes = "";
    public String created = "";
    public String updated = "";
    public boolean isLatestVersion = false;
    public boolean isPreRelease = false;
    public long packageSize = 0;
    public boolean isInstalled = false;
    public String installPath = "";
    public String installedVersion = "";
    
    /**
     * Interface used to notify the caller when the package XML is downloaded.
     */
    public interface PackageDataXMLI
    {
        void downloadXMLComplete(boolean bOK,String xml);
    }
    
    /**
     * Asynchronous task used to generate a pop-up to notify the use that the package's xml is being downloaded.
     */
    public static class downloadPackageXML extends AsyncTask<Void, Void, Void>
    {
        private Context m_context = null;
        private PackageDataXMLI m_callback = null;
        private String m_sURL = null;
        private String m_sXML = null;
        private ProgressDialog m_pd = null;
        private boolean m_bDownloadOK = false;
        private boolean m_bShowProgressDlg = true;
        
        public downloadPackageXML(Context ctx,String url,boolean bShowProgressDlg,PackageDataXMLI callback) throws Exception
        {
            if(ctx == null)
                throw new Exception("Context cannot be null");
            
            if(url == null)
                throw new Exception("URL string cannot be null");
            
            if(callback == null)
                throw new Exception("PackageDataXMLI Callback cannot be null");
            
            m_context = ctx;
            m_callback = callback;
            m_sURL = url;
            m_bShowProgressDlg = bShowProgressDlg;
        }
        
        /** 
         * Shows the progress dialog.
         */
        protected void onPreExecute()
        {
            if(m_bShowProgressDlg)
                m_pd = ProgressDialog.show(m_context, null, m_context.getString(R.string.download_package_info));
        }
        
        /**
         * Downloads the XML based on the m_sURL that was set at the beginning.
         */
        protected Void doInBackground(Void... param)
        {   
        	// try to download the XML file
            m_sXML = PackageData.getPackageXML(m_sURL);
            
            if(m_sXML != null && m_sXML.length() > 0)
            {
            	// we got data, see if there are any <entry> elements in it.
                int iEntry = m_sXML.indexOf("<entry>");
                if(iEntry == -1)
                {
                    // no <entry> elements.  If we're looking for a "_tablet" file on the server,
                    // strip off "_tablet" and try to download again
                    if(m_sURL.indexOf("_tablet") != -1)
                    {
                        String sNewURL = m_sURL.replace("_tablet", "");
                        m_sXML = PackageData.getPackageXML(sNewURL);
                        if(m_sXML != null && m_sXML.length() > 0)
                            m_bDownloadOK = true;
                    }
                }
                else
                    m_bDownloadOK = true;
            }
            
            return null;
        }
        
        /**
         * After we have the XML, we will call the callback to return it.
         */
        protected void onPostExecute(Void param)
        {
            if(m_pd != null)
            {
                m_pd.dismiss();
                m_pd = null;
            }
            
            m_callback.downloadXMLComplete(m_bDownloadOK, m_sXML);
        }
    }
    
    /**
     * Handles callbacks for the startPackageDownload 
     */
    public interface PackageDownloadI
    {
        void onPageDownloadFinished(PackageData pkg);
    }
    
    /***
     * Downloads the package file and decompresses it into the install folder.
     * @param ctx - context to be used
     * @param pkg - PackageData object
     * @param callback - PackageDownloadI callback to notify when the package has been installed
     */
    public static void startPackageDownload(final Context ctx, final PackageData pkg, final PackageDownloadI callback)
    {
        final Main main = (Main)ctx.getApplicationContext();
        final String sURL = pkg.urlFile;
        final String sOutputName;
        
        main.debug("PackageData:startPackageDownload() - Downloading " + sURL);

        // we will either use external storage memory or internal cache memory, so check which is available and
        // use that
        boolean bExternalWriteable = false;
        String sState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(sState)) 
        {
            bExternalWriteable = true;
        }
        
        File fStorage;
        if(bExternalWriteable)
        {
            fStorage = ctx.getExternalCacheDir();
            main.debug("PackageData:startPackageDownload() - External memory is writable, folder=" + fStorage.getAbsolutePath());
        }
        else
        {
            fStorage = ctx.getCacheDir();
            if(!fStorage.canWrite())
            {
                main.debug("PackageData:startPackageDownload() - Unable to write to cache dir '" + fStorage.getAbsolutePath() + "'...quitting");
                return;
            }
        }
       
        // make sure we have enough room to hold the file.  The "pkg.packageSize" holds the size of the compressed
        // file that we are downloading, but once we extract the file, it will be larger.  So check to see if we have
        // enough space to duplicate the file before going any further.
        double dTotalSize = ((double)pkg.packageSize * 2.5);
        
        StatFs stat = new StatFs(fStorage.getAbsolutePath());
        int availableBlocks = stat.getAvailableBlocks();
        int blockSize = stat.getBlockSize();
        double dAvailableSize = ((double)availableBlocks * (double)blockSize);
        
        main.debug("PackageData:startPackageDownload() - Available memory=" + dAvailableSize + ", needed memory=" + dTotalSize);
        if(dAvailableSize < dTotalSize)
        {
            // we don't have enough room to hold the file
            main.debug("PackageData:startPackageDownload() - Needed memory exceeded available memory, quitting");
            return;
        }
        else
        {                        
            File fInstallDir = new File(fStorage.getAbsolutePath() + ctx.getString(R.string.install_folder));
            sOutputName = fStorage.getAbsolutePath() + ctx.getString(R.string.install_folder) + "/" + pkg.title + "." + pkg.version + ".nupkg";
            if(!isInsideFolder(fInstallDir, new File(sOutputName)))
            {
                main.debug("PackageData:startPackageDownload() - Package file name is outside the install folder, quitting");
                return;
            }
            main.debug("PackageData:startPackageDownload() - Downloading file to " + sOutputName);

            // download the file on the background
            try
            {
                new downloadPackageAsync(ctx,sURL,sOutputName,new PackageDataI()
                {
                    @Override
                    public void downloadComplete(boolean bDownloadOK, String sFilename)
                    {
                        if(bDownloadOK)
                        {
                            main.debug("PackageData:startPackageDownload():downloadComplete() - download succeeded");
                            
                            // get the package name with no version number or anything like that
                            try
                            {
                                String sPkgFileName = sOutputName.substring(sOutputName.lastIndexOf('/')+1);
                                if(sPkgFileName.indexOf("_tablet") != -1)
                                    sPkgFileName = sPkgFileName.substring(0,sPkgFileName.indexOf("_tablet"));
                                else
                                    sPkgFileName = sPkgFileName.substring(0,sPkgFileName.indexOf("."));
                                
                                // build up the output folder name (minus the last filename)
                                String sNewOutputName = sOutputName.substring(0,sOutputName.lastIndexOf('/')+1) + sPkgFileName;
                                main.debug("PackageData:startPackageDownload():downloadComplete() - decompressing to " + sNewOutputName);
                                
                                // decompress the file to the install folder
                                try
                                {
                                    new Decompress.doDecompress(ctx,sFilename,sNewOutputName,new Decompress.DecompressI()
                                    {
                                        @Override
                                        public void decompressComplete(boolean bOK,String sOutputFolder)
                                        {
                                            if(bOK)
                                            {
                                                // decompress went OK.  Delete the package file that was decompressed.
                                                main.debug("PackageData:startPackageDownload():downloadComplete() - Decompress ok, deleting " + sOutputName);
                                                File f = new File(sOutputName);
                                                f.delete();
                                                
                                                if(callback != null)
                                                {
                                                    pkg.installPath = sOutputFolder;
                                                    callback.onPageDownloadFinished(pkg);
                                                }
                                            }
                                            else
                                            {
                                                // decompress went bad!
                                                main.debug("PackageData:startPackageDownload():downloadComplete():decompressComplete() - decompress failed!");
                                                if(callback != null)
                                                {                                        
                                                    callback.onPageDownloadFinished(null);
                                                }
                                            }
                                        }
                                    }).execute();                            
                                }
                                catch(Exception e)
                                {
                                    
                                }
                            }
                            catch(Exception e)
                            {
                                
                            }
                        }
                        else
                        {
                            main.debug("PackageData:startPackageDownload():downloadComplete() - Something went wrong with the download");
                        }
                    }                    
                }).execute();   
            }
            catch(Exception e)
            {
            }
        }
        
    }

    /**
     * Checks whether the given file lies underneath the given folder.
     * @param fFolder - base folder
     * @param fFile - file to check
     * @return - true if the file is inside the folder, false otherwise
     */
    private static boolean isInsideFolder(File fFolder, File fFile)
    {
        try
        {
            String sFolder = fFolder.getCanonicalPath() + File.separator;
            return fFile.getCanonicalPath().startsWith(sFolder);
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /**
     * Interface used to notify the caller when the package download is complete.
     */
    public interface PackageDataI
    {
        void downloadComplete(boolean bDownloadOK,String sFilename);
    }
    
    /**
     * Asynchronous task used to download the package file in the background.
     */
    public static class downloadPackageAsync extends AsyncTask<Void, String, Void>
    {
        private Context m_context = null;
        private String m_sURL = null;
        private String m_sFilename = null;
        private ProgressDialog m_pd = null;
        private PackageDataI m_callback = null;
        private boolean m_bDownloadOK = false;
        
        public downloadPackageAsync(Context ctx, String sURL, String sFilename, PackageDataI callback) throws Exception
        {
            if(callback == null)
                throw new Exception("Callback cannot be null");
            
            if(sURL == null)
                throw new Exception("URL cannot be null");
            
            if(sFilename == null)
                throw new Exception("Output filename cannot be null");
            
            m_callback = callback;
            m_context = ctx;
            m_sURL = sURL;
            m_sFilename = sFilename;
        }
        
        /**
         * Generate a pop-up letting the user know the selected file is being downloaded.
         */
        protected void onPreExecute()
        {   
            m_pd = ProgressDialog.show(m_context, null, m_context.getString(R.string.downloading_selected_file));
        }
        
        /**
         * Downloads the file in the background.
         */
        protected Void doInBackground(Void... parm)
        {
            // download the file
            try
            {
                m_bDownloadOK = PackageData.downloadPackage(this,m_sURL,m_sFilename,m_context, null);
                if(!m_bDownloadOK)
                {
                    // the file didn't download, so delete it-if it exists
                    File f = new File(m_sFilename);
                    if(f.exists())
                        f.delete();
                }
            }
            catch(Exception e)
            {
                
            }
            
            return null;
        }
        
        /**
         * Updates the progress on the pop-up that has already been started
         */
        protected void onProgressUpdate(String... sText)
        {
            if (m_pd != null)
            {
                m_pd.setMessage(sText[0]);
            }
        }
        
        /**
         * An easier to understand interface to publishProgress, which calls into onProgressUpdate()
         * @param message - message to be shown on pop-up
         */
        public void update(String message)
        {
            this.publishProgress(new String[] { message });
        }
        
        /**
         * Hide the progress window after the download has finished and call the callback to
         * let the caller know download is finished.
         */
        protected void onPostExecute(Void result)
        {
            if(m_pd != null)
            {
                m_pd.dismiss();
                m_pd = null;
            }
            
            m_callback.downloadComplete(m_bDownloadOK,m_sFilename);
        }
    }

    /**
     * Downloads the package file from the given URL and saves it to the given filename.
     * @param task - AsyncTask to be updated with the download progress
     * @param sURL - URL where the package can be downloaded
     * @param sFilename - filename to use when saving the file
     * @param context - context to be used
     * @param callback - not used
     * @return - true if all the announced bytes (or, with none announced, the whole stream) were downloaded, false otherwise
     */
	private static boolean downloadPackage(downloadPackageAsync task,String sURL, String sFilename, Context context, PackageDataI callback) throws Exception
	{
	    Main main = (Main)context.getApplicationContext();
	    main.debug("PackageData:downloadPackage() - downloading " + sURL);

		FileOutputStream fos = null;
		InputStream is = null;
		int iRead = 0;
		int iTotalRead = 0;
		int iOutputBytes = 0;
		int iBuffLen = 65536;	// 64k
		boolean bRetVal = false;
		
		try
		{
			URL url = new URL(sURL);
			URLConnection ucon = url.openConnection();
			
			// make sure the path exists
			int i = sFilename.lastIndexOf("/");
			if(i != -1)
			{
	        	String sFolder = sFilename.substring(0,i);	        	
	        	File fFolder = new File(sFolder);
	        	fFolder.mkdirs();
			}
			
			main.debug("PackageData:downloadPackage() - Creating new output file: " + sFilename);
            File file = new File(sFilename);
            fos = new FileOutputStream(file);
		
            int iLength = ucon.getContentLength();
            
            main.debug("PackageData:downloadPackage() - Getting input stream from URL");
			is = ucon.getInputStream();
			
			byte[] buffer = new byte[iBuffLen]; 
			iOutputBytes = ucon.getContentLength();
			
			main.debug("PackageData:downloadPackage() - Starting to read " + iOutputBytes + " bytes from URL connection");
			
			while((i = is.read(buffer)) > 0)
			{
			    fos.write(buffer,0,i);
			    iRead += i;
			    iTotalRead += i;
			    
			    int iDownloaded = (int)(((float)iTotalRead / (float)iLength) * 100.0f);
			    task.update(context.getString(R.string.downloaded) + iDownloaded + context.getString(R.string.of_file2) + " " + iLength / 1024000 + "MB " + context.getString(R.string.of_file3));
			}
			
			// with no length announced (-1), the whole stream counts as the download
			if(iRead == iOutputBytes || iOutputBytes < 0)
			    bRetVal = true;
		}
		catch(Exception e)
        {	    
		    e.printStackTrace();
		    main.debug("PackageData:downloadPackage() - Exception in download: " + e.getMessage());
		    return false;
        }
		finally
		{
		    if(fos != null)
                fos.close();
            
            if(is != null)
                is.close();
            
			System.gc();
		}
		
        main.debug("PackageData:downloadPackage() - Returning status of " + bRetVal);
        
        return bRetVal;
	}
	
	/**
	 * Returns a string containing the provided XML from the URL specified
	 * 
	 * @param urlString the remote URL from which to load the XML
	 * @return String containing the XML from the remote URL or null on error
	 */
	public static String getPackageXML(String urlString)
	{
	    HttpClient client = new DefaultHttpClient();
	    
        // Set timeout values
        int iTimeout = 30000;
        HttpConnectionParams.setConnectionTimeout(client.getParams(), iTimeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), iTimeout);	    

		HttpGet request = new HttpGet(urlString);
        BufferedReader in;
        String line;
        String xmlString = null;
        StringBuffer sb;
        
        try
        {           
            HttpResponse response = client.execute(request);
            in = new BufferedReader
            (new InputStreamReader(response.getEntity().getContent()));

            sb = new StringBuffer("");
            while ((line = in.readLine()) != null) 
            {
                sb.append(line);
            }
            
            in.close();
            xmlString = sb.toString();

        } catch (Exception e) { }
        finally
        {
            // releases the connection, also after a failed read
            client.getConnectionManager().shutdown();
        }
	    
	    return xmlString;
	}
	
	public interface DefaultPackageDataI
	{
	    public void defaultPackageCreated(boolean bStored);
	}
	
    public static boolean createDefaultPackage(final Context ctx, final String sBaseFolder, boolean bShowProgress, final DefaultPackageDataI callback)
    {
        if(callback == null)
            return false;
        
        final Main main = (Main)ctx.getApplicationContext();
        boolean bDatabase = main.getDefaultPackageStored();
        
        if(bDatabase)
        {
            // the package has already been stored, so no need to go any further
            callback.defaultPackageCreated(true);
            return true;
        }
        
        String sState = Environment.getExternalStorageState();
        File cacheDir = ctx.getCacheDir();
        if(cacheDir == null)
        {
            callback.defaultPackageCreated(false);
            return false;
        }
        
        if(Environment.MEDIA_MOUNTED.equals(sState)) 
        {
            // external storage is writable
            cacheDir = ctx.getExternalCacheDir();
        }
        
        // make sure we have a valid cache folder                  
        if(cacheDir == null)
        {
            callback.defaultPackageCreated(false);
            return false;
        }
        
        // now make sure we can write to the folder
        if(!cacheDir.canWrite())
        {
            callback.defaultPackageCreated(false);
            return false;
        }
        
        FlurryAgent.logEvent("First Install");

        // start copying the default file
        final String sOutput = cacheDir.getAbsolutePath();
        
        try
        {
            new Decompress.doDecompressAsset(ctx,"default.zip",sOutput + ctx.getString(R.string.install_folder) + "/default",bShowProgress,new Decompress.DecompressI()
            {
                @Override
                public void decompressComplete(boolean bOK, String sOutputFolder)
                {
                    if(bOK)
                    {
                        // at this point we have unzipped the default.zip file into the "default" folder
                        // under the install folder.  We need to find the .mspec file, create a file called
                        // "default.txt" in the folder and rename the folder after the id in the .mspec file.
                        String sMspec = "";
                        String sOldDir = sOutput + ctx.getString(R.string.install_folder) + "/default";                                      
                        File fOldDir = new File(sOldDir);
                        String [] sFiles = fOldDir.list();
                        
                        for(String sFile : sFiles)
                        {
                            if(sFile.toLowerCase().endsWith(".mspec"))
                            {
                                sMspec = sOldDir + "/" + sFile;
                                break;
                            }
                        }
                        
                        if(sMspec.length() == 0)
                        {
                            callback.defaultPackageCreated(false);
                            return;
                        }
                        
                        // create a file in this folder called "default.txt"
                        File fDefaultFile = new File(sOldDir,"default.txt");
                        
                        try
                        {
                            fDefaultFile.createNewFile();

                            // rename the folder based on the "id" key in the mspec file
                            String sLine = "";
                            String sName = "";
                            String sVersion = "";
                            FileInputStream fis = null;
                            InputStreamReader in = null;
                            BufferedReader br = null;
                            
                            try
                            {
                                fis = new FileInputStream(new File(sMspec));
                                in = new InputStreamReader(fis);
                                br = new BufferedReader(in);
                                while((sLine = br.readLine()) != null)
                                {
                                    sLine = sLine.trim();
                                    if(sLine.startsWith("<id>"))
                                    {
                                        // this is the line that has the package name
                                        sName = sLine.replace("<id>", "");
                                        sName = sName.replace("</id>","");
                                    }
                                    
                                    if(sLine.startsWith("<version>"))
                                    {
                                        // this is the line that has the package version
                                        sVersion = sLine.replace("<version>", "");
                                        sVersion = sVersion.replace("</version>","");
                                    }
                                    
                                    // stop reading once the version has been found
                                    if(sLine.length() > 0 && sVersion.length() > 0)
                                        break;
                                }
                                
                                br.close();
                                br = null;
                                in.close();
                                in = null;
                                fis.close();
                                fis = null;
                            }
                            catch(Exception e)
                            {
                                if(br != null)
                                {
                                    try
                                    {
                                        br.close();
                                    }
                                    catch(Exception innerE) {}
                                }
                                
                                if(in != null)
                                {
                                    try
                                    {
                                        in.close();
                                    }
                                    catch(Exception innerE) {}
                                }
                                
                                if(fis != null)
                                {
                                    try
                                    {
                                        fis.close();
                                    }
                                    catch(Exception innerE) {}
                                }
                                
                                callback.defaultPackageCreated(false);
                                return;
                            }
                            
                            if(sName.length() == 0 || sVersion.length() == 0)
                            {
                                callback.defaultPackageCreated(false);
                                return;
                            }
                            
                            // now rename the folder to be the name that was found in the mspec file
                            File fNewDir = new File(sOutput + ctx.getString(R.string.install_folder) + "/" + sName);
                            if(fNewDir.exists())
                                PackageData.recursiveDelete(fNewDir);
                            
                            fOldDir.renameTo(fNewDir);
                        }
                        catch(Exception e)
                        {
                            callback.defaultPackageCreated(false);
                            return;                            
                        }
                        
                        // now everything is OK, so set the flag that we've created the package
                        main.setDefaultPackageStored(true);

                        callback.defaultPackageCreated(true);
                    }
                    else
                    {
                        callback.defaultPackageCreated(false);
                    }
                }
            }).execute();
        }       
        catch(Exception e)
        {
            
        }
        
        return true;        
    }
    
    /**
     * Remove a folder (and everything underneath it) from the file system.
     *  
     * @param fileOrDirectory - folder to be removed.
     */
    public static void recursiveDelete(File fileOrDirectory) 
    {
        if (fileOrDirectory.isDirectory())
        {
            for (File child : fileOrDirectory.listFiles())
                recursiveDelete(child);
        }
        
        fileOrDirectory.delete();
    }
    
    /**
     * Find the packages that have been unzipped into the content folder. For each one, parse the content.xml file
     * to get issue info.
     * @param context - context to be used
     * @param sThisIssue - comma separated IDs of the magazines to find
     * @param sFolder - folder where packages are installed
     * @return - an ArrayList populated with issues that the user can open
     */
    public static ArrayList <Issue> getAvailableLocalPackages(Context context,String sThisIssue,String sFolder)
    {
    	Main main = (Main)context.getApplicationContext();
    	
        main.Log("PackageData:getAvailableLocalPackages - ThisIssue=" + sThisIssue);

        String[] sThisIssues = sThisIssue.split(",");
        ArrayList <Issue>issues = new ArrayList<Issue>();
        
        // get the full storage path, in the cache that installs use: external when mounted, else internal
		File fStorage = new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? context.getExternalCacheDir() : context.getCacheDir(),sFolder);

		// look for all folders under that cache folder
        File [] files = fStorage.listFiles(new FilenameFilter() 
        {
              public boolean accept(File dir, String filename)
              {
                  return dir.isDirectory();
              }
        });
              
		// at this point we have an array of folders under the external storage area that contain our content.  Each
        // one of these folders will be named with the ID of the content
		if(files == null)
		    return issues;	// return an empty array
		else 
		{
			for(File f : files)
			{					
				// check the folder to see if there is a content.xml file.  The ID in the folder's mspec file
				// tells us whether this is an issue that the user can open locally.
	            String sContentXml = f.getAbsolutePath() + "/content.xml";
	            File fContent = new File(sContentXml);
	            if(fContent.exists())
	            {
	            	// we found a unzipped folder in the content folder, so now we need to get to the "mspec" file to see
	                // if they can open this package.  
	                Mspec mspec = Mspec.getIssueMspec(f.getAbsolutePath());
	                if(mspec == null)
	                    continue;
	                
	                main.Log("PackageData:getAvailableLocalPackages - Found mspec containing " + mspec.id);
		                
			        // now we need to see which magazine is is associated with
			        if(main.isClipper || main.library == null)
				    {
		                // for clippings every package is added; otherwise we haven't loaded the library of
		                // subscribed magazines from the server, so we have to use the local magazine ID that
		                // was passed in.
		                if(main.isClipper || sThisIssue.equals(mspec.id))
		                {
		                	Issue issue = Issue.getFullIssueInfo(context,sContentXml);
		                    issue.filename = f.getAbsolutePath();
		                    issue.mspec = mspec;
							String sDefaultFile = f.getAbsolutePath() + "/default.txt";	// this is the "default.txt" file that we always check for a
		                    if(new File(sDefaultFile).exists())									// default package
		                    	issue.defaultIssue = true;
	                    
							issues.add(issue);
		                }
				    }
			        else
			        {
			            // loop through the list of magazine IDs.  If this folder is for one of the issues of
			            // those magazines, we'll add it to the list.  We will use the "id" key in the mspec file
			            for(String sID : sThisIssues)
			            {
			                main.Log("PackageData:getAvailableLocalPackages() - Looking for " + sID + " in magazines");
			                Magazine mag = Magazine.findMagazineInArray(main.library.magazines,sID);
			                if(mag != null)
			                {
			                    main.Log("PackageData:Found magazine for " + sID + " with " + mag.issueRefs.size() + " issues");
			                    // we found a magazine with this ID.  Loop through all the issues
			                    // for this mag to see which one, if any, contains the mspec ID. 
			                    boolean bMagazineIsSubscribed = true;
			                    try
			                    {
			                    	if(main.careAboutMagazineIds)
			                    		bMagazineIsSubscribed = main.isMagazineSubscribed(mag.id);
			                    }
			                    catch(Exception e)
			                    {
			                        // ignore it
			                    }
			                    
			                    if(bMagazineIsSubscribed)
			                    {
			                        for (IssueRef issueRef : mag.issueRefs)
			                        {
			                            main.Log("PackageData:Issue " + issueRef.id);

			                            if(mspec.id.equalsIgnoreCase(issueRef.id))
			                            {
			                                main.Log("PackageData:*** MSpec ID " + mspec.id + " matches this issue, loading issue and adding to issue list ***");
			                                // this package has the ID of this issue, so add it to the issue list
			                				Issue issue = Issue.getFullIssueInfo(context,sContentXml);
			                                issue.filename = f.getAbsolutePath();
			                                issue.mspec = mspec;
											String sDefaultFile = f.getAbsolutePath() + "/default.txt";	// this is the "default.txt" file that we always check for a
			                                if(new File(sDefaultFile).exists())							// default package
					                        	issue.defaultIssue = true;
			                				
					                		issues.add(issue);
			                            }
			                        }
			                    }            
			                }   
			            }
				    }			        
	            }
			}
		}
		
		return issues;
	}
    
    /**
     * Reads all the attribute key/value pairs and returns them as a HashMap;
     *  
     * @param nNode an XML Node object to read the keys and values from
     * @return a HashMap containing key and value information from the node attributes
     */
    public static HashMap<String,String> readAttributes(Node nNode)
    {
        HashMap<String,String> hmAttributes = new HashMap<String,String>();
        
        NamedNodeMap nAttributes = nNode.getAttributes();
        if(nAttributes != null)
        {
            int iItems = nAttributes.getLength();
            for(int i=0; i<iItems; i++)
            {
                Node nAttribute = nAttributes.item(i);
                if(nAttribute.getNodeType() == Node.ATTRIBUTE_NODE)
                {
                    String sKey = nAttribute.getNodeName();
                    String sVal = nAttribute.getNodeValue();
                    hmAttributes.put(sKey, sVal);
                }                              
            }
        }
        
        return hmAttributes;
    }
    
    /**
     * Reads the key/value pairs from the provided Node that and returns them in a HashMap.
     * 
     * @param nIssueOptions - Node of the XML document from which to parse out the key/value pairs
     * @return HashMap containing the key/value pairs from the provided Node
     */
    public static HashMap<String,String> readIssueOptions(Node nIssueOptions)
    {
        HashMap<String,String> hmIssueOptions = new HashMap<String,String>();
        Node nChild;
        
        for(nChild = nIssueOptions.getFirstChild(); nChild != null; nChild = nChild.getNextSibling())
        {
            if(nChild.getNodeType() == Node.ELEMENT_NODE)
            {
                String sKey = PackageData.readAttributes(nChild).get("key");
                if(sKey != null && sKey.length() > 0)
                {
                    String sValue = nChild.getTextContent();
                    hmIssueOptions.put(sKey,sValue);
                }
            }           
        }
        
        return hmIssueOptions;
    }
    
    /**
     * Reads MenuItems from XML and returns them in an ArrayList
     * @param nMenuItems
     * @return ArrayList containing MenuItems read from XML
     */
    public static ArrayList<MenuItem> readMenuItems(Node nMenuItems)
    {
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        Node nChild;
        
        for(nChild = nMenuItems.getFirstChild(); nChild != null; nChild = nChild.getNextSibling())
        {
            if(nChild.getNodeType() == Node.ELEMENT_NODE)
            {
                HashMap<String,String> hmAttributes = PackageData.readAttributes(nChild);
                
                String sTag = hmAttributes.get("assetId");
                String sText = hmAttributes.get("title");
                if(sTag != null && sText != null)
                {
                    MenuItem item = new MenuItem(sTag,sText);
                    menuItems.add(item);
                }
            }
        }
        
        return menuItems;
    }
    
    /**
     * Parses the provided XML string and returns the results in an ArrayList of PackageData objects.
     *
     * @param xmlString the XML String to parse
     * @return the parsed packages, or null if the XML could not be parsed
     */
    public static ArrayList<PackageData> parsePackageXML(String xmlString)
    {
        ArrayList<PackageData> packages = new ArrayList<PackageData>();
        PackageData pkg = null;
        
        if(xmlString != null)
        {
            XmlPullParser parser; 

            ByteArrayInputStream bis = new ByteArrayInputStream(xmlString.getBytes());
            
            parser = Xml.newPullParser();
            try
            {
                parser.setInput( bis, "UTF-8");            
                int eventType = parser.getEventType();
                
                while (eventType != XmlPullParser.END_DOCUMENT)
                {
                    String tagname = null;
                    
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG:
                        {
                            tagname = parser.getName();
                            if(tagname.equals("entry"))
                                pkg = new PackageData();                  
                            else if(tagname.equals("title") && pkg != null)
                                pkg.title = parser.nextText();    
                            else if(tagname.equals("content") && pkg != null)
                            {
                                pkg.urlFile = parser.getAttributeValue(null, "src");
                            }
                            else if(tagname.equals("Version") && pkg != null)
                                pkg.version = parser.nextText();
                            else if(tagname.equals("Description") && pkg != null)
                                pkg.description = parser.nextText();
                            else if(tagname.equals("ReleaseNotes") && pkg != null)
                                pkg.releaseNotes = parser.nextText();
                            else if(tagname.equals("Created") && pkg != null)
                                pkg.created = parser.nextText();  
                            else if(tagname.equals("updated") && pkg != null)
                                pkg.updated = parser.nextText();
                            else if(tagname.equals("PackageSize") && pkg != null)
                            {
                                // get the size of the pacakge here
                                String sVal = parser.nextText();
                                if(sVal != null && sVal.length() > 0)
                                    pkg.packageSize = Long.parseLong(sVal);
                            }
                            else if(tagname.equals("IsLatestVersion") && pkg != null)
                            {
                                String sVal = parser.nextText();
                                if(sVal != null && sVal.length() > 0)
                                    pkg.isLatestVersion = Boolean.parseBoolean(sVal);
                            }
                            else if(tagname.equals("IsPrerelease") && pkg != null)
                            {
                                String sVal = parser.nextText();
                                if(sVal != null && sVal.length() > 0)
                                    pkg.isPreRelease = Boolean.parseBoolean(sVal);
                            }
                            
                          break;
                        }   // end of case XmlPullParser.START_TAG: 
                  
                        case XmlPullParser.END_TAG: 
                        {
                            tagname = parser.getName();
                            if (tagname.equals("entry") && pkg != null)
                            {
                                packages.add(pkg);
                                pkg = null;
                            }
                            break;
                        }// end of case XmlPullParser.END_TAG:
                    }//end of switch(eventType){

                   eventType = parser.next();
                } 
            } 
            catch (Exception e)
            {
                return null;
            } 
            finally
            {
                if(bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch(Exception e) { }
                }
                
                bis = null;
                parser = null;
                System.gc();
            }
        }
        
        return packages;
    }
}
