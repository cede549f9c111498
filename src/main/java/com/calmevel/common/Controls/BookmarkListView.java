/*
 * Lists bookmarks, each row showing a small page image and a caption built from the bookmarked
 * issue. Nothing shows until setBookmarks is called; it builds a fresh adapter around the given
 * list and keeps it by reference. For each row, getView finds the bookmarked issue in the
 * application's issue list by id, then loads that page's thumbnail, or its full image when it has
 * no thumbnail name, scaled down by loadImageAsIcon.
 */
package com.calmevel.common.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevel.common.Main;
import com.calmevel.common.R;
import com.calmevel.common.dataClasses.Bookmark;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.Page;

import java.util.ArrayList;

public class BookmarkListView extends ListView
{
	private Main m_main				= null;
	private Context m_context		= null;
	
	public BookmarkListView(Context context) 
	{
		super(context);
		init(context);
	}
	
	public BookmarkListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public BookmarkListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);   
		init(context);
	}
	
	private void init(Context context) 
	{
		m_context = context;
		m_main = ((Main)m_context.getApplicationContext());
	}
	
	/**
	 * Each call replaces the adapter, so changes to the list show only after calling this again or
	 * when the list redraws.
	 */
	public void setBookmarks(ArrayList<Bookmark> bookmarks)
	{
		setAdapter(new BookmarkListAdapter(m_context, bookmarks));
		((BookmarkListAdapter)getAdapter()).notifyDataSetChanged();
	}
	
	private class BookmarkListAdapter extends BaseAdapter
	{
		private ArrayList<Bookmark> m_bookmarks = null;
		
		public BookmarkListAdapter(Context context, ArrayList<Bookmark> bookmarks)
		{
			m_bookmarks = bookmarks;
		}
		
		@Override
		public int getCount() 
		{
			return (m_bookmarks == null ? 0 : m_bookmarks.size());
		}

		@Override
		public Bookmark getItem(int position) 
		{
			// Past the end of the list, ArrayList.get throws IndexOutOfBoundsException.
			return (m_bookmarks == null ? null : m_bookmarks.get(position));
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// getCount is 0 for a null list, so the list itself never asks for a row here.
			if (m_bookmarks == null)
			{
				return null;
			}
			
			Bookmark bookmark = m_bookmarks.get(position);
			View v = convertView;
			
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.bookmark_list_item, null);
			}
			
			ImageView iv 	= (ImageView) 	v.findViewById(R.id.ivListItemImage);
			TextView tv 	= (TextView)	v.findViewById(R.id.tvListItemText);
	
			// If no issue id matches, the row is returned with whatever a recycled view last
			// showed.
			for (Issue cIssue : m_main.issueList) 
			{
				if (cIssue.id.equals(bookmark.issue.id)) 
				{
					// bookmark.page is a zero-based index into pageList; the caption shows it plus
					// one, so page 0 reads "Page 1".
					Page page = cIssue.pageList.get(bookmark.page);
					Bitmap bmp = null;
					
					if (page.thumb.length() != 0) 
					{
						// Collapses doubled slashes from the join: filename "/a/" with folder "t"
						// gives "/a//t/x", which becomes "/a/t/x".
						bmp = loadImageAsIcon((cIssue.filename + "/" + cIssue.thumbFolder + "/" + page.thumb).replace("//", "/"));
					} 
					else
					{
						bmp = loadImageAsIcon((cIssue.filename + "/" + cIssue.imageFolder + "/" + page.image).replace("//", "/"));
					}	
					
					if (bmp != null)
					{
						iv.setImageBitmap(bmp);
					}
					else
					{
						// a recycled row shows no image of another bookmark
						iv.setImageDrawable(null);
					}
					
					ImageView ivDB = (ImageView)v.findViewById(R.id.ivDeleteBookmark);
					// Stores the row position on the delete icon, since a recycled view can belong
					// to a different row.
					ivDB.setTag(position);
					
					String s;
					
					if (m_main.isClipper)
					{
						s = cIssue.description + ", " + cIssue.issueDate + ": Page " + (bookmark.page + 1);
					}
					else
					{
						s = cIssue.title + ", " + cIssue.volume + " " + cIssue.issueDate + ": Page " + (bookmark.page + 1);
					}
					
					tv.setText(s);
					 
					break;
				}
			}
			
			return v;
		}
		
		private Bitmap loadImageAsIcon(String sPath)
		{
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        // First pass reads only the image size and allocates no pixels.
	        opts.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(sPath, opts);
	        
	        int     iWidth  = opts.outWidth;

	        opts = new BitmapFactory.Options();
	        opts.inDither			= false;
	        opts.inPurgeable		= true;
	        opts.inInputShareable	= true;
	        opts.inTempStorage		= new byte[8192];
	        
	        // Downsample so the icon is roughly 72 pixels wide
	        if (iWidth > 72)
	        {
	        	// Example: a 400-pixel-wide image gives 400 / 72 = 5.56, rounded to a sample size
	        	// of 6. Images 72 pixels wide or less are decoded at full size.
	        	float	fScale = iWidth / 72.0f;
	            int     iScale = Math.round(fScale);
	            opts.inSampleSize = iScale;
	        }

	        Bitmap bmp = BitmapFactory.decodeFile(sPath, opts);
	        
	        return bmp;
		}
	}
}
