package com.calmevel.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.calmevel.common.dataClasses.Magazine.Library;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips packages: a zip in the app's assets (doDecompressAsset), a downloaded zip file
 * (doDecompress), or, from a task already running in the background, a zip file at once (unzip).
 * The tasks call their DecompressI on the UI thread when they are done.
 */
public class Decompress {

	public interface DecompressI {
		void decompressComplete(boolean bOK, String sOutputFolder);
	}

	/**
	 * Unzips sZipFile into sOutputFolder, reporting each file to the library task; true if all of
	 * it was written.
	 */
	public static boolean unzip(Library.downloadLibraryAsync task, Context context, String sZipFile, String sOutputFolder) {
		try {
			return unzipStream(task, context, new FileInputStream(sZipFile), sOutputFolder);
		}
		catch (Exception e) {
			((Main)context.getApplicationContext()).debug("Decompress:unzip() - Exception: " + e.getMessage());
			return false;
		}
	}

	/** Unzips the stream into the folder and closes it. */
	private static boolean unzipStream(Library.downloadLibraryAsync task, Context context, InputStream is, String sOutputFolder) throws Exception {
		ZipInputStream zis = new ZipInputStream(is);
		try {
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(sOutputFolder, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				if (task != null) {
					task.update(context.getString(R.string.decompressing_file) + " " + entry.getName());
				}
				f.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(f);
				int iRead;
				while ((iRead = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, iRead);
				}
				fos.close();
			}
			return true;
		}
		finally {
			zis.close();
		}
	}

	/**
	 * A background unzip into a folder: shows its progress message, if any, while it runs and
	 * then tells its DecompressI on the UI thread.
	 */
	private static abstract class DecompressTask extends AsyncTask<Void, Void, Boolean> {
		protected Context m_context;
		protected String m_sOutputFolder;
		private int m_iMessage;
		private DecompressI m_callback;
		private ProgressDialog m_pd = null;

		DecompressTask(Context context, String sOutputFolder, int iMessage, DecompressI callback) throws Exception {
			if (callback == null) { throw new Exception("DecompressI callback cannot be null"); }
			m_context = context;
			m_sOutputFolder = sOutputFolder;
			m_iMessage = iMessage;
			m_callback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (m_iMessage != 0)
				m_pd = ProgressDialog.show(m_context, null, m_context.getString(m_iMessage));
		}

		@Override
		protected void onPostExecute(Boolean bOK) {
			if (m_pd != null) {
				m_pd.dismiss();
				m_pd = null;
			}
			m_callback.decompressComplete(bOK, m_sOutputFolder);
		}
	}

	/**
	 * Unzips a zip file of the app's assets into a folder in the background.
	 */
	public static class doDecompressAsset extends DecompressTask {
		private String m_sAsset;

		public doDecompressAsset(Context context, String sAsset, String sOutputFolder, boolean bShowProgress, DecompressI callback) throws Exception {
			super(context, sOutputFolder, bShowProgress ? R.string.decompressing : 0, callback);
			m_sAsset = sAsset;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				(new File(m_sOutputFolder)).mkdirs();
				return unzipStream(null, m_context, m_context.getAssets().open(m_sAsset), m_sOutputFolder);
			}
			catch (Exception e) {
				((Main)m_context.getApplicationContext()).debug("Decompress:doDecompressAsset() - Exception: " + e.getMessage());
				return false;
			}
		}
	}

	/**
	 * Unzips a downloaded package file into a folder in the background, with a progress pop-up.
	 */
	public static class doDecompress extends DecompressTask {
		private String m_sZipFile;

		public doDecompress(Context context, String sZipFile, String sOutputFolder, DecompressI callback) throws Exception {
			super(context, sOutputFolder, R.string.decomp_package, callback);
			m_sZipFile = sZipFile;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			(new File(m_sOutputFolder)).mkdirs();
			return unzip(null, m_context, m_sZipFile, m_sOutputFolder);
		}
	}
}
