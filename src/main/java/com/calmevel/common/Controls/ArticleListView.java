/*
 * Shows the current issue's articles in a dark list, after a few fixed entry rows. The adapter
 * keeps no data of its own: every call reads the issue again from the application object, so
 * refresh only has to ask the list to query again. Rows come in a fixed order: an available-issues
 * row when a library exists, then a bookmarks row, then a search row for clippers, then one row
 * for each article whose section id is non-empty. getCount, getItem and getView each work out that
 * row offset from the same two flags, so a change to the header rows must be made in all three.
 */
package com.calmevel.common.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import com.calmevel.common.dataClasses.Article;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.Section;

public class ArticleListView extends ListView 
{
	/**
	 * Application object taken from the context's application context; init casts it, so the
	 * application must be a Main or construction throws ClassCastException.
	 */
	private Main m_main = null;
    
	public ArticleListView(Context context) 
	{
		super(context);
		init(context);
	}
	
	public ArticleListView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context);
	}
	
	public ArticleListView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);   
		init(context);
	}
	
	private void init(Context context)
	{
		m_main = ((Main)context.getApplicationContext());
		setAdapter(new ArticleAdapter());
		// The same dark grey is set on each inflated row, so list and rows match.
		setBackgroundColor(Color.rgb(42,42,42));
	}
	
	public void refresh()
	{
		((ArticleAdapter)getAdapter()).notifyDataSetChanged();	
	}
	
	/**
	 * Counts list rows, so the fixed entry rows are included: two sectioned articles, a library
	 * and no clipper give 2 + 2 = 4.
	 */
	public int getArticleCount()
	{
		return getAdapter().getCount();
	}
	
	private class ArticleAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{			
			if (m_main == null)
			{
				return 0;
			}

			Issue issue = m_main.getCurrentIssue();
			
			int iCount = 0;
			
			// With no issue or no article list there are no rows at all, not even the fixed ones.
			if (issue == null || issue.articles == null) 
			{
				return 0;
			}
			
			// Articles with an empty section id get no row; getItem skips them in the same way.
			for (Article article : issue.articles) 
			{
				if (article.sectionId.length() > 0) 
				{
					iCount++;
				}
			}
			
			// Adds the fixed rows: one for bookmarks always, one for libraries when a library
			// exists, and one for search when clipper. Five sectioned articles for a clipper with
			// a library give 5 + 3 = 8.
			if (m_main.isClipper)
			{
				if (m_main.library == null)	// $ Show Bookmarks and things for clippers as well here
				{
					return iCount + 2;  // $ This is the bookmark icon
				}
				else
				{
					return iCount + 3;	// $ This is the libraries icon
				}
			}
			else
			{
				if (m_main.library == null)
				{
					return iCount + 1;	// $ This is the bookmark icon
				}
				else
				{
					return iCount + 2;	// $ This is the libraries icon
				}
			}	
		}

		@Override
		public Article getItem(int position) 
		{
			if (m_main == null)
			{
				return null;
			}
				
			int i = 0;
			
			// Takes away the fixed rows from the position: clipper with a library, position 4
			// gives i = 1, the second sectioned article.
			if (m_main.isClipper)
			{
				if (m_main.library == null)
				{
					i = position - 2;
				}
				else
				{
					i = position - 3;
				}
			}
			else
			{
				if (m_main.library == null)
				{
					i = position - 1;
				}
				else
				{
					i = position - 2;
				}
			}
				
			// A negative i means the position is one of the fixed rows, which have no article.
			if (i < 0 || i > m_main.getCurrentIssue().articles.size())
			{
				return null;
			}
				
			Issue issue = m_main.getCurrentIssue();
			
			int iIndex = 0;
			
			// i counts only sectioned articles, matching the rows getCount adds; if the scan runs
			// out, null is returned.
			for (Article article : issue.articles) 
			{
				if (article.sectionId.length() > 0) 
				{
					if (iIndex == i)
					{
						return article;
					}
					iIndex++;
				}
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.article_list_layout, null);
				v.setBackgroundColor(Color.rgb(42,42,42));
			}
			
			ImageView iv 		= (ImageView)v.findViewById(R.id.ivThumbnail);
			TextView tvSection 	= (TextView)v.findViewById(R.id.tvSection);
			TextView tvArticle 	= (TextView)v.findViewById(R.id.tvArticle);
			TextView tvPageCount = (TextView) v.findViewById(R.id.tvPageCount);
			ImageView ivRegion	= (ImageView)v.findViewById(R.id.ivRegion);
			ImageView ivWebsite = (ImageView)v.findViewById(R.id.ivWebsite);
			ImageView ivYouTube	= (ImageView)v.findViewById(R.id.ivYouTube);
			
			// Unlike getCount, this assumes m_main was set by init.
			Issue issue = m_main.getCurrentIssue();
			
			// Header rows hide every detail view and return at once; article rows below set each
			// detail view's visibility again, so a recycled header view comes back right.
			if (m_main.library == null)
			{
				if (position == 0)		// $ Bookmarks is always first
				{
					iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_sub));
					tvSection.setVisibility(View.GONE);
					tvPageCount.setVisibility(View.GONE);
					ivRegion.setVisibility(View.GONE);
					ivWebsite.setVisibility(View.GONE);
					ivYouTube.setVisibility(View.GONE);
					tvArticle.setText(m_main.getString(R.string.view_bookmarks));
					return v;
				}	
			}
			else
			{
				if (position == 0)			// $ Libraries is always first 
				{
					iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.issues_book));
					tvSection.setVisibility(View.GONE);
					tvPageCount.setVisibility(View.GONE);
					ivRegion.setVisibility(View.GONE);
					ivWebsite.setVisibility(View.GONE);
					ivYouTube.setVisibility(View.GONE);
					tvArticle.setText(m_main.getString(R.string.view_available_issues));
					return v;
				}
				else if (position == 1)		// $ Then bookmarks comes second
				{
					iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bookmark_sub));
					tvSection.setVisibility(View.GONE);
					tvPageCount.setVisibility(View.GONE);
					ivRegion.setVisibility(View.GONE);
					ivWebsite.setVisibility(View.GONE);
					ivYouTube.setVisibility(View.GONE);
					tvArticle.setText(m_main.getString(R.string.view_bookmarks));
					return v;
				}	
			}
			
			if (m_main.isClipper)
			{
				// The search row sits just after bookmarks: position 2 with a library, 1 without.
				// It has no early return and reaches the final return.
				if ((m_main.library != null && position == 2) ||
						(m_main.library == null && position == 1))
				{
					iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.search));
					tvSection.setVisibility(View.GONE);
					tvPageCount.setVisibility(View.GONE);
					ivRegion.setVisibility(View.GONE);
					ivWebsite.setVisibility(View.GONE);
					ivYouTube.setVisibility(View.GONE);
					tvArticle.setText("Search Merchants");
				}
				else
				{
					Section thisSection = null;
					Article thisArticle = null;
					
					// Example: clipper with a library, position 3 gives 3 - 2 - 1 = 0, the first
					// article row.
					int iIndex = position;
					
					if (m_main.library != null)
					{
						iIndex -= 2;
					}
					else
					{
						iIndex -= 1;
					}
					
					if (m_main.isClipper)
					{
						iIndex -= 1;	// $ Search entry
					}
					
					thisArticle = m_main.getArticleWithSectionID(iIndex);
					
					// With no article the row is returned as inflated or recycled, with its views
					// unchanged.
					if (thisArticle == null)
					{
						return v;
					}
					
					if (thisArticle.sectionId.length() > 0)
					{
						// Linear scan for the section whose id matches; with no match thisSection
						// stays null and the section label is hidden.
						for (Section section : issue.sections) 
						{
							if (section.id.equals(thisArticle.sectionId)) 
							{
								thisSection = section;
								break;
							}
						}
					}
					
					if (thisSection != null)
					{
						if (thisSection.title.length() == 0)
						{
							// INVISIBLE keeps the label's space in the layout, unlike GONE.
							tvSection.setVisibility(View.INVISIBLE);
						}
						else
						{
							tvSection.setText(thisSection.title);
							tvSection.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						tvSection.setVisibility(View.INVISIBLE);
					}
					
					if (m_main.doesArticleHaveWebAssets(thisArticle))
					{
						ivWebsite.setVisibility(View.VISIBLE);
					}
					else
					{
						ivWebsite.setVisibility(View.GONE);
					}
					
					if (m_main.doesArticleHaveYoutubeAssets(thisArticle))
					{
						ivYouTube.setVisibility(View.VISIBLE);
					}
					else
					{
						ivYouTube.setVisibility(View.GONE);
					}
					
					if (m_main.doesArticleHaveRegionAssets(thisArticle))
					{
						ivRegion.setVisibility(View.VISIBLE);
					}
					else
					{
						ivRegion.setVisibility(View.GONE);
					}
					
					tvArticle.setText(thisArticle.title);
					
					String s;	
					
					// Example: three page ids give "3 pages", one gives "1 page"; with none the
					// count is hidden, not shown as "0 pages".
					if (thisArticle.pageIds.size() == 1)
					{
						s = "1 page";
					}
					else
					{
						s = thisArticle.pageIds.size() + " pages";
					}
					
					if (thisArticle.pageIds.size() > 0) 
					{
						tvPageCount.setText(s);
						tvPageCount.setVisibility(View.VISIBLE);
					}
					else
					{
						tvPageCount.setVisibility(View.INVISIBLE);
					}
					
					Bitmap bmp;
					
					// The folder is filename and thumbFolder joined with no separator; a null
					// filename passes a null folder to loadImage.
					if (issue.filename == null)
					{
						bmp = m_main.loadImage(null, thisArticle.thumbnail);
					}
					else
					{
						bmp = m_main.loadImage(issue.filename + issue.thumbFolder, thisArticle.thumbnail);
					}
					
					if (bmp != null)
					{
						iv.setImageBitmap(bmp); 
					}	
					else
					{
						// a recycled row shows no image of another row
						iv.setImageDrawable(null);
					}
				}	
			}
			else
			{
				// Example without clipper, with a library: position 2 gives 2 - 1 - 1 = 0, the
				// first article row.
				int iIndex = position - 1;	// $ Always bookmarks
				
				if (m_main.library != null)
				{
					iIndex = iIndex - 1;	// $ And libraries
				}
				
				Section thisSection = null;
				Article thisArticle = m_main.getArticleWithSectionID(iIndex);
				
				// A null article leaves the row's views as they were, as in the clipper branch.
				if (thisArticle == null)
				{
					return v;
				}
				
				if (thisArticle.sectionId.length() > 0) 
				{
					for (Section section : issue.sections) 
					{
						if (section.id.equals(thisArticle.sectionId)) 
						{
							thisSection = section;
							break;
						}
					}
				}

				if (thisSection != null)
				{
					if (thisSection.title.length() == 0)
					{
						tvSection.setVisibility(View.INVISIBLE);
					}
					else
					{
						tvSection.setText(thisSection.title);
						tvSection.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					tvSection.setVisibility(View.INVISIBLE);
				}
				
				if (m_main.doesArticleHaveWebAssets(thisArticle))
				{
					ivWebsite.setVisibility(View.VISIBLE);
				}
				else
				{
					ivWebsite.setVisibility(View.GONE);
				}
				
				if (m_main.doesArticleHaveYoutubeAssets(thisArticle))
				{
					ivYouTube.setVisibility(View.VISIBLE);
				}
				else
				{
					ivYouTube.setVisibility(View.GONE);
				}
				
				if (m_main.doesArticleHaveRegionAssets(thisArticle))
				{
					ivRegion.setVisibility(View.VISIBLE);
				}
				else
				{
					ivRegion.setVisibility(View.GONE);
				}
				
				tvArticle.setText(thisArticle.title);
				
				String s;	
				
				if (thisArticle.pageIds.size() == 1)
				{
					s = "1 page";
				}
				else
				{
					s = thisArticle.pageIds.size() + " pages";
				}
				
				if (thisArticle.pageIds.size() > 0) 
				{
					tvPageCount.setText(s);
					tvPageCount.setVisibility(View.VISIBLE);
				}
				else
				{
					tvPageCount.setVisibility(View.INVISIBLE);
				}
				
				Bitmap bmp;
				
				if (issue.filename == null)
				{
					bmp = m_main.loadImage(null, thisArticle.thumbnail);
				}
				else
				{
					bmp = m_main.loadImage(issue.filename + issue.thumbFolder, thisArticle.thumbnail);
				}
				
				if (bmp != null)
				{
					iv.setImageBitmap(bmp); 
				}
				else
				{
					// a recycled row shows no image of another row
					iv.setImageDrawable(null);
				}
			}
			
			return v;
		}
	}
}
