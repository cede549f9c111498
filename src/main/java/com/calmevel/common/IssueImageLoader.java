package com.calmevel.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Loads images from their URLs in the background and shows them in image views. A view whose tag
 * is set only takes the image of the URL in its tag, so a recycled list row keeps its own image.
 */
public class IssueImageLoader {
	private static HashMap<String, SoftReference<Bitmap>> s_cache = new HashMap<String, SoftReference<Bitmap>>();
	private Main m_main;

	public IssueImageLoader(Context context) {
		m_main = (Main)context.getApplicationContext();
	}

	public void DisplayImage(final String sURL, final ImageView iv) {
		if ((sURL == null) || (sURL.length() == 0)) return;
		SoftReference<Bitmap> ref = s_cache.get(sURL);
		if ((ref != null) && (ref.get() != null)) {
			iv.setImageBitmap(ref.get());
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... arg0) {
				try {
					URLConnection ucon = new URL(sURL).openConnection();
					ucon.setConnectTimeout(15000);
					ucon.setReadTimeout(30000);
					InputStream is = ucon.getInputStream();
					try {
						return BitmapFactory.decodeStream(is);
					}
					finally {
						is.close();
					}
				}
				catch (Exception e) {
					m_main.debug("IssueImageLoader:DisplayImage() - Exception loading " + sURL + ": " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap == null) return;
				s_cache.put(sURL, new SoftReference<Bitmap>(bitmap));
				if ((iv.getTag() == null) || sURL.equals(iv.getTag()))
					iv.setImageBitmap(bitmap);
			}
		}.execute();
	}
}
