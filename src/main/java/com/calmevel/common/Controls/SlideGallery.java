/*
 * Shows a library's startup slides as a swipeable gallery. The adapter decodes each slide image
 * from the app cache's library folder into a prebuilt full-size layout, and the last slide also
 * gets a form built from the library's user fields. Pressing the form's button checks the entries,
 * fills them into the record URL's {key} placeholders and requests that URL on an AsyncTask. When
 * the request finishes, the entries are written to userInfo.txt and the result goes to the
 * sendFormURLDataAsyncI passed to initGallery. Nothing is shown until initGallery sets the
 * adapter, and SlideWebView passes its flings and scrolls up to the enclosing gallery.
 */
package com.calmevel.common.Controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.calmevel.Utilities.MessageBox;
import com.calmevel.common.Main;
import com.calmevel.common.R;
import com.calmevel.common.dataClasses.Magazine.Library;
import com.calmevel.common.dataClasses.Magazine.LibraryUserField;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class SlideGallery extends Gallery {
	
	private Context m_context= null;
	private Main m_main= null;

	public SlideGallery(Context context) {
		super(context);
    	m_context= context;    	
    	// The application object must be Main or this cast throws; its display metrics scale every
    	// form size below.
    	m_main= (Main) m_context.getApplicationContext();
	}
	
    public SlideGallery(Context context, AttributeSet attrs) {
        super(context, attrs);    	
    	m_context= context;  
    	m_main= (Main) m_context.getApplicationContext();
    }
    
    /**
     * The adapter's constructor builds every slide view here at once; callback later receives the
     * result of the form's request.
     */
    public void initGallery(Activity main, Library library, sendFormURLDataAsyncI callback) {
    	SlideGallery.SlideAdapter adapter= new SlideAdapter(m_context, library, callback);
    	setAdapter(adapter);
    }
    
    /**
     * Horizontal velocity is replaced by zero so a fling adds no horizontal momentum to the
     * Gallery's scroll; vertical velocity passes through unchanged.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return super.onFling(e1, e2, 0, velocityY);
    }
    
    /*
     * This represents a slide, created on a RelativeLayout
     */
	private class SlideAdapter extends BaseAdapter {
		
		/**
		 * These fields are the adapter's own; m_context here shadows the gallery's field of the
		 * same name.
		 */
		private Context m_context= null;
		private Library m_library= null;
		private sendFormURLDataAsyncI m_callback= null;
		/*
		 * Array of slides, created in a similar way as a ListView
		 */
		List<RelativeLayout> slides= new ArrayList<RelativeLayout>();
		
		/**
		 * Builds one RelativeLayout per slide path up front; with no startup data or an empty
		 * list, slides stays empty and getCount reports 0.
		 */
		@SuppressLint("SetJavaScriptEnabled")
		public SlideAdapter(Context c, Library library, sendFormURLDataAsyncI callback) {
			
			m_context= c;
			m_library= library;
			m_callback= callback;
			
			if ((m_library.libraryStartup== null) || (m_library.libraryStartup.slides== null)) {
				return;
			}
			
			int iSlides= m_library.libraryStartup.slides.size();
			if (iSlides == 0) {
				return;
			}
			
			for (int i= 0;i < iSlides;i++) {
				
				RelativeLayout rl= new RelativeLayout(m_context);
				rl.setId(1);
				
				LayoutParams gParams= new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				rl.setLayoutParams(gParams);
				
				ImageView iv= new ImageView(m_context);
				RelativeLayout.LayoutParams rlParams= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				iv.setLayoutParams(rlParams);
				// Backslashes in a slide path become slashes and the path is resolved under
				// cache/library, so img\a.png loads cacheDir/library/img/a.png.
				File f= new File(m_context.getCacheDir().getAbsolutePath() + "/library", m_library.libraryStartup.slides.get(i).replace("\\", "/"));
				String sImage= f.getAbsolutePath();
				// decodeFile returns null when the file is missing or can't be decoded, so such a
				// slide gets no bitmap.
				Bitmap b= BitmapFactory.decodeFile(sImage);
				iv.setImageBitmap(b);			
				
				rl.addView(iv);
				
				// With three slides only i == 2 is the last, so the form appears on one slide
				// only.
				boolean bLastSlide= (i== iSlides - 1);
				if (bLastSlide == true) {	
					/*
					 * this is the last slide, also add the form controls
					 */
					createFormControls(rl);
				}
				
				slides.add(rl);
			}
		}
		
		/*
		 * creates the fields inside a table layout
		 */
		public void createFormControls(RelativeLayout rl) {
			
			// The table is final because the submit listener reads its rows back when clicked.
			final TableLayout tl= new TableLayout(m_context);			
			tl.setId(1);				
			tl.setPadding(4, 4, 4, 4); 
			
			/*
			 * sizing attributes come from the library startup options
			 */
			String sWidth= m_library.libraryStartup.options.get("width");
			String sFormWidth= m_library.libraryStartup.options.get("form-width");
			String sFormTop= m_library.libraryStartup.options.get("form-top");
			
			// Without form-width or form-top no form is added and the last slide shows only its
			// image; width must hold an integer string for parseInt below.
			if ((sFormWidth == null) || (sFormTop == null)) {
				return;
			}
			
			/*
			 * calculate the table width and the space on the sides (for centering)
			 */
			int iWidth= (int) (Integer.parseInt(sWidth) * m_main.metrics.density);
			int iFormWidth= (int) (Integer.parseInt(sFormWidth) * m_main.metrics.density);			
			// For example, width 320, form-width 280 and density 2 give 640 and 560 pixels, so the
			// left margin is (640 - 560) / 2 = 40.
			int iLeftMargin= (iWidth - iFormWidth) / 2;			
			RelativeLayout.LayoutParams lp= new RelativeLayout.LayoutParams(iFormWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// form-top is used as pixels, without the density scaling applied to the widths.
			lp.topMargin= Integer.parseInt(sFormTop);
			lp.leftMargin= iLeftMargin;
			tl.setBackgroundColor(Color.WHITE);
			/*
			 * set the location and size of the form table
			 */
			tl.setLayoutParams(lp);
			/*
			 * compute the length of longest label text to get the label (left) column width
			 */
			int iMaxWidth= 0;
			// The Paint copies a plain TextView's typeface and size so the measured text matches
			// the labels created below.
			Paint p= new Paint();
			p.setAntiAlias(true);
			TextView tvTest= new TextView(m_context);
			p.setTypeface(tvTest.getTypeface());
			p.setTextSize(tvTest.getTextSize());
			// iControls counts the fields so the next loop can tell which editor is the last.
			int iControls= 0;
			for (LibraryUserField luf : m_library.libraryUsers.libraryUserField) {
				int i= (int) (p.measureText(luf.sData + ": "));
				if (i > iMaxWidth) {
					iMaxWidth= i;
				}
				iControls++;
			}
			/*
			 * the size on screen may differ from the design size, so adjust label width accordingly
			 */
			iMaxWidth= (int) (iMaxWidth * m_main.metrics.density);
			/*
			 * add the controls to the form table: label (in left column) and editor (in right column)
			 */
			int c= 1;
			for (LibraryUserField luf : m_library.libraryUsers.libraryUserField) {				
				TableRow tr= new TableRow(m_context);
				tr.setId(c);
				/*
				 * add the label
				 */
				TextView tv= new TextView(m_context);
				tv.setId(c + 100);
				// Column 0 holds the label; the editor goes in column 1.
				TableRow.LayoutParams tlp= new TableRow.LayoutParams(0);
				tlp.topMargin= 8;
				tlp.span= 1;
				tv.setLayoutParams(tlp);
				tv.setText(luf.sData + ": ");
				tv.setTextColor(Color.BLACK);
				tr.addView(tv);	
				/*
				 * add the editor
				 */
				EditText et= new EditText(m_context);
				et.setId(c + 200);
				// Focus is requested on press and release when the field lacks it, and returning
				// false lets the EditText handle the touch itself as well.
				et.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent ev) {
						switch(ev.getAction()) {
						  case MotionEvent.ACTION_DOWN:
						  case MotionEvent.ACTION_UP: 
							    if (!v.hasFocus()) { 
							        v.requestFocus();
							    }						    
						    break;
						}
						return false;
					}			
				});
				TableRow.LayoutParams tlp1= new TableRow.LayoutParams(1);
				tlp1.topMargin= 8;
				tlp1.span= 1;			
				// Editor width is what remains beside the label column, for example 560 - 120 =
				// 440 pixels.
				et.setWidth(iFormWidth - iMaxWidth);
				et.setLayoutParams(tlp1);
				et.setBackgroundColor(Color.LTGRAY);
				et.setTextColor(Color.BLACK);
				if (luf.sPlaceholder != null) {
					et.setHint(luf.sPlaceholder);
				}
				/*
				 * save the ID of the field and whether if it's optional or not
				 */
				String sID= luf.sID;
				// The tag becomes for example email~false; the submit handler splits it on ~ to
				// recover the key and the optional flag, so sOptional must be non-null.
				sID= sID + "~" + luf.sOptional.toLowerCase();
				et.setTag(sID);
				/*
				 * if the control is the last one then add return to close the keyboard, else add goto the next field button
				 */
				if (c != iControls) {
					// With three fields, editors 1 and 2 get Next and editor 3 gets Done.
					et.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				} else {
					et.setImeOptions(EditorInfo.IME_ACTION_DONE);
				}
				// sType must be non-null; types other than capital and email keep the EditText's
				// default input type.
				if (luf.sType.equals("capital")) {
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
				}
				if (luf.sType.equals("email")) {
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
				tr.addView(et);
				tl.addView(tr);
				c++;
			}
			/*
			 * add the submit button 
			 */
			String sButtonTitle= m_library.libraryStartup.options.get("button-title");
			String sButtonColor= m_library.libraryStartup.options.get("button-color");
			String sButtonTextColor= m_library.libraryStartup.options.get("button-title-color");
			String sButtonWidth= m_library.libraryStartup.options.get("button-width");
			String sButtonHeight= m_library.libraryStartup.options.get("button-height");
			Button btn= new Button(m_context);
			btn.setId(300);
			// button-color and button-title-color must be present and be colour strings that
			// Color.parseColor accepts, or it throws.
			btn.setBackgroundColor(Color.parseColor(sButtonColor));
			btn.setTextColor(Color.parseColor(sButtonTextColor));			
			btn.setText(sButtonTitle);
			btn.setTextSize(14);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					
					// Only rows with exactly two children are field rows; the button row has one
					// child and is skipped.
					int iRows= tl.getChildCount();
					HashMap<String, String> dataMap= new HashMap<String, String>();
					
					for(int i= 0;i < iRows;i++) {
						TableRow tRow= (TableRow) tl.getChildAt(i);
						int iCols= tRow.getChildCount();
						if (iCols != 2) {
							continue;
						}
						View vControl= tRow.getChildAt(1);
						String sTag= vControl.getTag().toString();
						String sParts[]= sTag.split("~");
						String sControlID;
						String sOptional= "false";
						// For example email~true gives key email with optional true; split drops a
						// trailing empty part, so id~ yields a single part.
						if (sParts.length == 2) {
							sControlID= sParts[0];
							sOptional= sParts[1].toLowerCase();
						} else {
							sControlID= sParts[0];	// a field with no optional flag is tagged "id~"
						}
						
						String sData= "";
						if (vControl instanceof EditText) {
							EditText et= (EditText) vControl;
							sData= et.getText().toString();
						}

						// An empty required field sets dataMap to null and stops the loop, which
						// leads to the message at the end instead of a request.
						if ((sData.length() == 0) && (sOptional.equals("false"))) {
							dataMap= null;
							break;
						}	
						
						// Colon and semicolon separate keys and values in the text saved to
						// userInfo.txt, so either one in any field aborts the submit.
						if ((sData.indexOf(':') != -1) || (sData.indexOf(';') != -1)) {
							MessageBox mb= new MessageBox(m_context, m_context.getString(R.string.app_name), "Invalid characters in at least one of the fields!", MessageBox.MessageBox_OK);
							mb.show();
							return;
						}
						
						dataMap.put(sControlID, sData);
					}
					
					if (dataMap != null) {
						/*
						 * send the data
						 */
						String sPostURL= m_library.libraryUsers.sRecordURL;
						// With no record URL, nothing is sent, nothing is saved and the callback
						// is not called.
						if ((sPostURL != null) && (sPostURL.length() > 0)) {
							/*
							 * replace the keys inside curly braces with the received data then request the address
							 */
							Set<String> keySet= dataMap.keySet();
							String sOutput= "";
			        		for (String sKey : keySet) {
			        			// This check also stops optional fields left blank and
			        			// whitespace-only entries, so a request needs every field filled.
			        			if (dataMap.get(sKey).trim().length() == 0) {
			        				MessageBox mb= new MessageBox(m_context, m_context.getString(R.string.app_name), "Please complete the form before continuing!", MessageBox.MessageBox_OK);
			        				mb.show();
			        				return;
			        			}
			        			// Each "{key}" placeholder in the URL is replaced by the value
			        			// typed for that field, URL-encoded. For example, "{name}" with
			        			// value "a&b c" becomes "a%26b%20c".
			        			sPostURL= sPostURL.replace("{" + sKey + "}", Uri.encode(dataMap.get(sKey)));
			        			// Pairs are appended in HashMap iteration order, which need not
			        			// match the order of the form's rows.
			        			sOutput+= sKey + ":" + dataMap.get(sKey) + ";"; 
			        		}
			        		
			        		// The trailing separator is dropped: "a:1;b:2;" becomes "a:1;b:2", and no
			        		// field leaves "".
			        		final String sWriteToFile= sOutput.substring(0, Math.max(0, sOutput.length() - 1));
			        		
			        		// The completion handler runs on the main thread; it saves the pairs
			        		// whether or not the request succeeded, replaces any earlier
			        		// userInfo.txt, ignores write errors and then passes the result on.
			        		sendFormURLDataAsync post= new sendFormURLDataAsync(sPostURL, new sendFormURLDataAsyncI() {
								@Override
								public void dataSent(boolean bNoError) {
				         			try {
				        				FileOutputStream fos= m_context.openFileOutput("userInfo.txt", Context.MODE_PRIVATE);
				        				fos.write(sWriteToFile.getBytes());
				        				fos.close();
				        			} catch (Exception e) {
				        				// nothing
				        			}
				        			if (m_callback != null) {
				        				m_callback.dataSent(bNoError);
				        			}
								}        				
			        		});
			        		
			        		// execute runs doInBackground off the main thread, so the click
			        		// returns at once.
			        		post.execute();
							
						}
					} else {
						MessageBox mb= new MessageBox(m_context, m_context.getString(R.string.app_name), "The form fields haven't been completed!", MessageBox.MessageBox_OK);
						mb.show();
					}
				}
			});
			/*
			 * set height and width scaled by the screen density
			 */
			btn.setWidth((int) (Integer.parseInt(sButtonWidth) * m_main.metrics.density));
			btn.setHeight((int) (Integer.parseInt(sButtonHeight) * m_main.metrics.density));
			/*
			 * add the submit button to table layout
			 */
			TableRow tr= new TableRow(m_context);
			TableRow.LayoutParams tlp= new TableRow.LayoutParams(0);
			tlp.topMargin= 30;
			// Spanning both columns and centring keeps the button under the whole form.
			tlp.span= 2;		
			tlp.gravity= Gravity.CENTER_HORIZONTAL;
			btn.setLayoutParams(tlp);
			tr.addView(btn);	
			tl.addView(tr);
			/*
			 * add the table layout to relative layout, of the current slide
			 */
			rl.addView(tl);
		}

		@Override
		public int getCount() {
			// Counts the source list, which matches slides because the constructor builds one view
			// per entry.
			if ((m_library== null) || (m_library.libraryStartup== null) || (m_library.libraryStartup.slides== null)) {
				return 0;
			}
			return m_library.libraryStartup.slides.size();
		}

		@Override
		public String getItem(int position) {
			if ((m_library== null) || (m_library.libraryStartup== null) || (m_library.libraryStartup.slides== null)) {
				return null;
			}
			// Returns the slide's relative image path, not its view.
			return m_library.libraryStartup.slides.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored; each position always returns its own prebuilt layout.
			return slides.get(position);
		}
		
		/*
		 * requests the form address in the background and reports the result
		 */
		public class sendFormURLDataAsync extends AsyncTask<Void, Void, Void> {
			
			private String m_sURL= null;
			private sendFormURLDataAsyncI m_callback= null;
			/**
			 * Written on the worker thread and read in onPostExecute; AsyncTask makes the value
			 * visible on the main thread.
			 */
			private boolean m_bNoError= false;
			
			public sendFormURLDataAsync(String sURL, sendFormURLDataAsyncI callback) {
				m_sURL= sURL;
				m_callback= callback;
			}
			
			@Override
		    protected Void doInBackground(Void... params) {
		        try {
		        	// Success means the request was answered without error; the answer itself is not read.
		        	URL url= new URL (m_sURL);
		        	URLConnection urlConn= url.openConnection();
		        	urlConn.connect();
		        	// connect() alone sends no request; reading the answer does
		        	urlConn.getInputStream().close();
		        	m_bNoError= true;
		        } 
		        catch (Exception e) {
		        	m_bNoError= false;
		        }
		        return null;
		    }		
			
	        protected void onPostExecute(Void v) {
	        	// Runs on the main thread; the only caller in this file passes a non-null
	        	// callback.
	        	m_callback.dataSent(m_bNoError);
	        }
		} 
	}
	
    /**
     * Must sit exactly two levels below a SlideGallery, such as inside a slide's layout, because
     * both gesture callbacks cast getParent().getParent() to it.
     */
    public class SlideWebView extends WebView implements GestureDetector.OnGestureListener 
    {
    	
    	GestureDetector gestureDetector= null;

		public SlideWebView(Context context) {
			super(context);
    		gestureDetector= new GestureDetector(context, this);
		}
		
        public SlideWebView(Context context, AttributeSet attrs) {
            super(context, attrs);    	
    		gestureDetector= new GestureDetector(context, this);
        }
        
        public void onScrollChanged(int x, int y, int oldx, int oldy) {        
        	super.onScrollChanged(x, y, oldx, oldy);
        }
    	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The fling is always reported as handled after being forwarded, whatever the gallery
			// does with it.
			SlideGallery sg= (SlideGallery) this.getParent().getParent();
			sg.onFling(e1, e2, velocityX, velocityY);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false leaves the down event to the WebView's own touch handling.
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// nothing
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			SlideGallery sg= (SlideGallery) this.getParent().getParent();
			// The gallery's answer decides whether this event also reaches the WebView's own
			// scrolling.
			return sg.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			// nothing
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The detector sees every event first; only when it reports nothing handled does the
            // WebView process the event itself.
            return (gestureDetector.onTouchEvent(event) || super.onTouchEvent(event));
        }
    }
    
	/**
	 * Receives true when the record URL was requested and answered without exception, and false
	 * otherwise.
	 */
	public interface sendFormURLDataAsyncI {
		void dataSent(boolean bNoError);
    	
    }
}
