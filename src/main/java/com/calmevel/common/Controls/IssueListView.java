package com.calmevel.common.Controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmevel.common.IssueImageLoader;
import com.calmevel.common.Main;
import com.calmevel.common.R;
import com.calmevel.common.dataClasses.Magazine.IssueRef;
import com.calmevel.common.dataClasses.Magazine.Magazine;

import java.util.ArrayList;
import java.util.List;

/**
 * Listview containing magazine issues.
 */
public class IssueListView extends ListView
{
	Context m_context = null;									/** Context of application */
	AdditionalIssuesI m_parentClickListener = null;				/** Callback handler for "Additional Issues" and "Settings" clicks */
	Main m_main = null;											/** Reference to Application */
	IssueAdapter m_adapter = null;								/** Adapter to issues */

	/**
	 * Constructor
	 * @param context Context of application
	 */
	public IssueListView(Context context)
	{
		super(context);
		init(context);
	}

	/**
	 * Constructor
	 * @param context Context of application
	 * @param attrs Attributes
	 */
	public IssueListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor
	 * @param context Context of application
	 * @param attrs Attributes
	 * @param defStyle Styles
	 */
	public IssueListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Initialize the control.
	 * @param context Context of application
	 */
	private void init(Context context)
	{
		// The application context must be a Main instance, or this cast throws ClassCastException.
		m_main = (Main)context.getApplicationContext();
		// A transparent cache color hint keeps the list from painting a solid color behind rows
		// while it scrolls.
		setCacheColorHint(Color.parseColor("#00000000"));

		m_context = context;
		TextView vHeader = new TextView(m_context);
		AbsListView.LayoutParams lpHeader=new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				1);
		vHeader.setLayoutParams(lpHeader);
		vHeader.setTextColor(Color.WHITE);
		vHeader.setTypeface(null, Typeface.BOLD);
		vHeader.setBackgroundColor(Color.parseColor("#000000"));
		// setTextSize takes scaled pixels, so dividing by scaledDensity gives 22 physical pixels.
		// For example, scaledDensity 1.5 gives 14.67 sp, which renders at 22 px.
		float fFontSize = 22 / m_main.metrics.scaledDensity;
		vHeader.setTextSize(fFontSize);
		vHeader.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
		SpannableString sstr = new SpannableString("Issues");
		sstr.setSpan(new UnderlineSpan(), 0, sstr.length(), 0);
		vHeader.setText(sstr);
		vHeader.setVisibility(View.INVISIBLE);
		addHeaderView(vHeader);

		// Add "Additional Issues" button to header above list
		RelativeLayout rl = new RelativeLayout(m_context);
		AbsListView.LayoutParams lpRoot = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.FILL_PARENT);
		rl.setLayoutParams(lpRoot);

		if(m_main.doesUserFileExist() == true)
		{
			// Settings button
			Button btn = new Button(m_context);
			btn.setId(1);
			// The settings button is 64 by 64 raw pixels, not scaled by density.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(64,64);
			rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			btn.setLayoutParams(rlp);
			btn.setBackgroundResource(R.drawable.settings);
			btn.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(m_parentClickListener != null)
						m_parentClickListener.onSettingsClicked();
				}
			});
			rl.addView(btn);
		}

		// Additional Issues button
		Button btn = new Button(m_context);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		if(m_main.doesUserFileExist() == true)
		{
			rlp.addRule(RelativeLayout.BELOW, 1);
			rlp.topMargin = 8;
		}
		btn.setLayoutParams(rlp);
		btn.setBackgroundResource(R.drawable.view_issue_button);
		btn.setTextColor(Color.WHITE);
		btn.setTypeface(null, Typeface.BOLD);
		fFontSize = 18 / m_main.metrics.scaledDensity;
		btn.setTextSize(fFontSize);
		btn.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		btn.setText("View\nMagazines");
		btn.setClickable(true);
		btn.setOnClickListener(new AdditionalIssuesListener());

		rl.addView(btn);
		// This is the second header, after the invisible text header, so getHeadersCount() is 2
		// when getItem runs.
		addHeaderView(rl);
	}

	/**
	 * Sets the callback for the "View Additional Issues" button click.
	 * @param additionalIssuesHandler Callback
	 */
	public void setOnAdditionalIssuesClickListener(AdditionalIssuesI additionalIssuesHandler)
	{
		m_parentClickListener = additionalIssuesHandler;
	}

	/**
	 * Sets the contents of the list to either the issues with the given IDs (Clipper)
	 * or the issues of the magazines with the given IDs, depending on sMagazineID.
	 * @param sMagazineID Comma-separated magazine or issue IDs.
	 */
	public void updateIssueList(String sMagazineID)
	{
		// Scrollbars are turned off on every update.
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		// IDs are split on commas without trimming, so " 12" does not match "12". A null argument
		// throws NullPointerException.
		String[] magIds = sMagazineID.split(",");

		// Clipper mode builds a list with one entry per requested ID, in ID order. Only the first
		// matching issue ref across all magazines is taken. Unmatched IDs are dropped, and a
		// repeated ID yields a repeated entry.
		if(m_main.isClipper == true)
		{
			// Lettura Clipper
			// List contains issue refs
			List<IssueRef> issueRefs = new ArrayList<IssueRef>();
			boolean bFoundIssueRef = false;
			for(String sID : magIds)
			{
				for(Magazine magazine : m_main.library.magazines)
				{
					for(IssueRef issueRef : magazine.issueRefs)
					{
						if(issueRef.id.equals(sID))
						{
							bFoundIssueRef = true;  // Issue Ref ID matches ID in array.
							issueRefs.add(issueRef);
							break;
						}
						if(bFoundIssueRef == true)
							break;
					}
					if(bFoundIssueRef == true)
					{
						break;
					}
				}
				// The flag is reset so that the next ID searches all magazines again.
				bFoundIssueRef = false;
			}

			m_adapter = new IssueAdapter(m_context, issueRefs);
			setAdapter(m_adapter);
		}
		else
		{
			// Single-title reader
			// List contains the issues of the matching magazine
			for(Magazine magazine : m_main.library.magazines)
			{
				for(String sMagID : magIds)
				{
					if(magazine.id.equals(sMagID))
					{
						m_adapter = new IssueAdapter(m_context, magazine);
						setAdapter(m_adapter);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns the currently-displayed magazine (Lettura Reader/Reflow reader)
	 * @return Reference to magazine in the list view
	 */
	public Magazine getMagazine()
	{
		// This returns null before any update and in Clipper mode, where the adapter holds only
		// issue refs.
		return (m_adapter == null) ?
			null :
			m_adapter.m_magazine;
	}

	/**
	 * Returns the issues in the magazine that are currently displayed (Lettura Clipper)
	 * @return List of Issue References in the list view
	 */
	public List<IssueRef> getIssueRefs()
	{
		// This returns null before any update and in reader mode.
		return (m_adapter == null) ?
			null :
			m_adapter.m_issueRefs;
	}

	/**
	 * Returns the Issue Ref object at position in the list.
	 * @param position Index of the Issue Ref object (minus header views, i.e., position
	 * in the list's adapter)
	 * @return The IssueRef object at the position
	 */
	public IssueRef getItem(int position)
	{
		// First we need to account for header views
		HeaderViewListAdapter hvAdapter = (HeaderViewListAdapter)getAdapter();
		// Headers were added in init, before any setAdapter call, so getAdapter() returns a
		// HeaderViewListAdapter. With two headers, position 0 maps to wrapped index 2.
		int iHeaderCount = hvAdapter.getHeadersCount();

		IssueRef ref = (IssueRef)hvAdapter.getItem(position + iHeaderCount); 

		return ref;
	}

	///////////////////////////
	// Listener (click)
	///////////////////////////
	private class AdditionalIssuesListener implements OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(m_parentClickListener != null)
				m_parentClickListener.onAdditionalIssuesClicked();
		}
	}

	//////////////////////////////////////////////////////////////
	// Issue Adapters /////////////////////////////////////////////
	///////////////////////////////////////////////////////////////
	private class IssueAdapter extends BaseAdapter
	{
		private Main m_main = null;			/** Reference to application object */
		Context m_context = null;			/** Context of application */
		/**
		 * Row image width and height are in raw pixels. A row is m_iWidth + 2 = 162 pixels wide.
		 */
		int m_iWidth = 160;					/** Width of items in list */
		int m_iHeight = 202;				/** Height of items in list */
		Magazine m_magazine = null;			/** Reference to magazine whose issues we're listing */
		List<IssueRef> m_issueRefs = null;	/** Used instead of m_magazine when running Lettura Clipper */
		IssueImageLoader iil = null;		/** Asynchronous image loader */

		/**
		 * Constructor
		 * @param context Context of application
		 * @param magazine Contains reference to magazine whose issues we're listing
		 */
		public IssueAdapter(Context context, Magazine magazine)
		{
			m_context = context;
			m_main = (Main)context.getApplicationContext();
			m_magazine = magazine;
			m_issueRefs = null;
		}

		/**
		 * Constructor (Clipper)
		 * @param context Context of application
		 * @param issueRefs Contains references to issues in the magazine
		 */
		public IssueAdapter(Context context, List<IssueRef> issueRefs)
		{
			m_context = context;
			m_main = (Main)context.getApplicationContext();
			m_issueRefs = issueRefs;
			m_magazine = null;

			// Only the Clipper constructor creates the image loader. getView uses it only when
			// isClipper is true, so the constructor chosen must match that flag.
			iil = new IssueImageLoader(m_context);
		}

		@Override
		public int getCount()
		{
			int i = 0;
			// The mode is read from m_main.isClipper, not from which constructor ran. If the two
			// disagree, getCount returns 0.
			if(m_main.isClipper == true)
			{
				i = (m_issueRefs != null) ?
					m_issueRefs.size() :
					0;
			}
			else
			{
				i = (m_magazine != null) ?
					m_magazine.issueRefs.size() :
					0;
			}
			return i;
		}

		@Override
		public IssueRef getItem(int position)
		{
			IssueRef ref = null;

			if(m_main.isClipper == true)
			{
				if(m_issueRefs != null)
					ref = m_issueRefs.get(position);
			}
			else
			{
				if(m_magazine != null)
					ref = m_magazine.issueRefs.get(position);
			}
			return(ref);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			IssueRef issueRef;
			ImageView iv;
			TextView tv;
			ImageView uv;

			View v = convertView;
			if(m_main.isClipper == true)
				issueRef = m_issueRefs.get(position);
			else
			{
				issueRef = m_magazine.issueRefs.get(position);
			}

			if(v == null)
			{
				RelativeLayout rl = new RelativeLayout(m_context);
				rl.setId(1);
		        AbsListView.LayoutParams rlp = new AbsListView.LayoutParams(
		        		m_iWidth + 2,
		        		AbsListView.LayoutParams.WRAP_CONTENT);
				rl.setLayoutParams(rlp);

				iv = new ImageView(m_context);
				iv.setId(2);
				RelativeLayout.LayoutParams lpImage = new RelativeLayout.LayoutParams(m_iWidth, m_iHeight);
				lpImage.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				iv.setLayoutParams(lpImage);
				rl.addView(iv);

				tv = new TextView(m_context);
				tv.setTextSize(12);
				tv.setTextColor(Color.WHITE);
				tv.setId(3);
				tv.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
				RelativeLayout.LayoutParams lpText = new RelativeLayout.LayoutParams(m_iWidth, LayoutParams.WRAP_CONTENT);
				lpText.addRule(RelativeLayout.BELOW, 2);
				tv.setLayoutParams(lpText);
				rl.addView(tv);

				uv = new ImageView(m_context);
				uv.setId(4);
				// The 36 by 36 pixel update badge is aligned to the bottom of the image (id 2) and
				// to the right edge of the row.
				RelativeLayout.LayoutParams lpUpdate = new RelativeLayout.LayoutParams(36,36);
				lpUpdate.addRule(RelativeLayout.ALIGN_BOTTOM, 2);
				lpUpdate.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lpUpdate.rightMargin = 8;
				lpUpdate.bottomMargin = 4;
				uv.setLayoutParams(lpUpdate);
				rl.addView(uv);

				v = rl;
			}
			else
			{
				iv = (ImageView)v.findViewById(2);
				tv = (TextView)v.findViewById(3);
				uv = (ImageView)v.findViewById(4);
			}

			if(m_main.isClipper == true)
			{
				// The tag records which URL this possibly recycled view currently stands for, and
				// it is set before the load is requested.
				iv.setTag(issueRef.thumbUrl);
				iil.DisplayImage(issueRef.thumbUrl, iv);
			}
			else  // Reader
			{
				String sImageDir = null;
				if(issueRef.thumb.length() > 0)
					sImageDir = m_main.library.options.get("thumbsDir");
				else
					sImageDir = m_main.library.options.get("imagesDir");

				if(sImageDir.charAt(0) != '/')
					sImageDir = "/" + sImageDir;

				String sImagePath = null;
				if(issueRef.thumb.length() > 0)
				{
					// Example path: cacheDir + "/library/thumbs/" + "cover.jpg". The file name is
					// always lowercased.
					sImagePath =
						m_context.getCacheDir().getAbsolutePath() +
						"/library" +
						sImageDir +
						"/" +
						issueRef.thumb.toLowerCase();
				}
				else
				{
					sImagePath =
						m_context.getCacheDir().getAbsolutePath() +
						"/library" +
						sImageDir +
						"/" +
						issueRef.image.toLowerCase();
				}
				// Backslashes become slashes, and then each "//" pair collapses once. "a//b"
				// becomes "a/b", but "a///b" becomes "a//b".
				sImagePath = sImagePath.replace("\\", "/").replace("//", "/");

				// When the load returns null, a recycled row shows no image.
				Bitmap bmp = m_main.loadBitmap(sImagePath, m_iWidth);
				if(bmp != null)
					iv.setImageBitmap(bmp);
				else
					iv.setImageDrawable(null);
			}

			uv.setImageResource(R.drawable.update_30x30);
			// INVISIBLE keeps the badge's space, so the row layout is the same whether or not an
			// update is available.
			if(issueRef.updateAvailable == true)
				uv.setVisibility(View.VISIBLE);
			else
				uv.setVisibility(View.INVISIBLE);

			tv.setText(issueRef.title);
			// The text color is reset on every bind, for new and recycled rows alike.
			tv.setTextColor(Color.WHITE);

			return v;
		}
	}

	//
	// Interface
	//

	/**
	 * This interface is used to handle callbacks for the IssueListView class.
	 */
	public interface AdditionalIssuesI
	{
		/**
		 * Callback used to handle clicking the "Additional Issues" button at the
		 * top of the list.
		 */
		public void onAdditionalIssuesClicked();

		/**
		 * Callback used to handle clicking the "Settings" button at the
		 * top of the list.
		 */
		public void onSettingsClicked();
	}
}
