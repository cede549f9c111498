/*
 * Shows each magazine in the application's library as a horizontally scrolling cell, with a
 * thumbnail image and its title below it. The gallery's adapter reads the shared library on the
 * application object each time it is asked, so counts and items follow whatever that library holds
 * when the gallery redraws. initialize() must be called once the library is loaded. Before that
 * call, no adapter is set and nothing is shown.
 */
package com.calmevel.common.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevel.common.Main;
import com.calmevel.common.dataClasses.Magazine.Magazine;

/**
 * Magazine Gallery Control
 */
public class MagazineGallery extends Gallery
{
	private Context m_context = null;						/* Context of Application */
	private Main m_main = null;								/* Reference to Application object */

	/**
	 * Constructor
	 * @param context Context of Application
	 */
	public MagazineGallery(Context context)
	{
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 * @param context Context of Application
	 * @param attrs Attributes
	 */
	public MagazineGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor
	 * @param context Context of Application
	 * @param attrs Attributes
	 * @param defStyle Styles
	 */
	public MagazineGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Initializes the control.
	 * @param context Context of Application
	 */
	private void init(Context context)
	{
		m_context = context;
		m_main = (Main)m_context.getApplicationContext();
	}

	/**
	 * Initializes the contents of the control.
	 */
	public void initialize()
	{
		if(m_main.library != null)
		{
			setAdapter(new MagazineAdapter());
			// Integer division picks the middle item. For example, 5 magazines give 2 (the third),
			// 4 give 2, and 0 give 0.
			int iCount = m_main.library.magazines.size() / 2;
			setSelection(iCount);  // Start at the middle magazine
		}
	}

	/**
	 * Simple adapter implementation to display a list of magazines in the
	 * library.
	 */
	private class MagazineAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Only this method checks for a missing library. getItem and getView read it directly,
			// so they assume it is non-null.
			return(m_main.library == null ?
				0 :
				m_main.library.magazines.size());
		}

		@Override
		public Magazine getItem(int position)
		{
			return(m_main.library.magazines.get(position));
		}

		@Override
		public long getItemId(int position)
		{
			return(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Both sizes are parsed on every call. A missing or non-numeric option makes
			// Integer.parseInt throw NumberFormatException.
			int iWidth = Integer.parseInt(m_main.library.options.get("magazineThumbWidth"));
			int iHeight = Integer.parseInt(m_main.library.options.get("magazineThumbHeight"));

			View v = convertView;
			ImageView iv;
			TextView tv;
			if(v == null)
			{
				RelativeLayout rl = new RelativeLayout(m_context);
				rl.setId(1);
				// The cell is scaled by screen density, plus 26 pixels for the title. For example,
				// width 100 and height 130 at density 1.5 give 150 by 221.
				Gallery.LayoutParams glp = new Gallery.LayoutParams(
						(int)(iWidth * m_main.metrics.density),
		        		(int)(((iHeight * m_main.metrics.density) + 26)));
				rl.setLayoutParams(glp);

				iv = new ImageView(m_context);
				// Id 2 anchors the title's BELOW rule and lets recycled cells find this view
				// again.
				iv.setId(2);
				RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(iWidth, iHeight);
				lpImage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				lpImage.topMargin = 4;
				lpImage.rightMargin = 16;
				lpImage.leftMargin = 16;
				iv.setLayoutParams(lpImage);
				rl.addView(iv);

				tv = new TextView(m_context);
				tv.setId(3);
				RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(iWidth, iHeight);
				lpText.addRule(RelativeLayout.BELOW, 2);
				lpText.bottomMargin = 4;
				tv.setLayoutParams(lpText);
				tv.setGravity(android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(Color.WHITE);
				tv.setTypeface(null, Typeface.BOLD);
				rl.addView(tv);

				v = rl;
			}
			else
			{
				iv = (ImageView)v.findViewById(2);
				tv = (TextView)v.findViewById(3);
			}

			// In Clipper mode nothing is filled in, so the image and text are left as they are.
			if(m_main.isClipper == false)
			{
				String sImagesDir = m_main.library.options.get("imagesDir");
				String sImagePath = m_context.getCacheDir().getAbsolutePath() + "/library";
				// This ensures exactly one slash between "/library" and the directory name, so
				// "images" becomes "/images".
				if(sImagesDir.charAt(0) != '/')
					sImagesDir = "/" + sImagesDir;
				sImagePath += sImagesDir + "/";
				sImagePath += m_main.library.magazines.get(position).thumb.replace("\\", "/");
				Bitmap bmp = m_main.loadBitmap(sImagePath, iWidth);
				// On a null bitmap the image view keeps whatever it showed before.
				if(bmp != null)
					iv.setImageBitmap(bmp);
				tv.setText(m_main.library.magazines.get(position).title);
			}

			return(v);
		}
	}
}
