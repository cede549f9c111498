/*
 * Shows the current issue's available pages one per slot in a horizontally swiped Gallery, each
 * page rendered in its own MyWebView. The inner adapter counts only pages flagged available. For
 * each page it builds HTML: either the page's own HTML file with a click hook injected, or a page
 * image scaled to the display width. It then appends positioned asset links and loads the result
 * into a web view that carries the gallery's callbacks. Web views for pages whose hi-res file
 * already exists go into a cache of soft references, and a delayed task prebuilds the neighbouring
 * page. A page whose image name contains "_tablet" starts a background download of the hi-res
 * image, which is renamed into place and loaded on the UI thread.
 */
package com.calmevel.common.Controls;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.calmevel.common.Main;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.PAsset;
import com.calmevel.common.dataClasses.Page;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

public class MainImageGallery extends Gallery {

	/**
	 * The application object is cast to Main in both constructors, so building this view throws
	 * ClassCastException unless the application class is Main.
	 */
	private Context				m_context		= null;
	/**
	 * Set only by initGallery; until then HTMLPageListener.changeAssetsDone does nothing, because
	 * it needs the activity to reach the UI thread.
	 */
	public Activity				m_activity		= null;
	private Main				m_main			= null;

	/**
	 * Touch-down coordinates, recorded on ACTION_DOWN and used as the base for every move distance
	 * in the same gesture.
	 */
	private float				m_fInitialX;
	private float				m_fInitialY;
	
	/**
	 * These callbacks are handed to each web view when createMyWebView builds it, so a setter
	 * called later does not reach views that already exist.
	 */
	private MyWebView.MyWebViewScrollI	m_webScrollCallback = null;
	private MyWebView.MyWebViewAssetClickI	m_webAssetClickCallback = null;
	private MyWebView.MyWebViewClickI		m_webViewClickCallback = null;
	private JavascriptTriggerI	m_javascriptTrigger = null;
	private MyWebView.MyWebViewLongClickI	m_webViewLongClickCallback = null;
	
	/**
	 * Chooses the direction of the neighbour prefetch in getView: while false, the next higher
	 * position is prebuilt.
	 */
	private boolean				m_bScrolledLeft = false;

    /**
     * Once a move is judged to be a vertical one, later moves of the same gesture are not examined
     * again; ACTION_DOWN clears it.
     */
    boolean						m_bIgnore		= false;
    /**
     * Raised on ACTION_DOWN and cleared by the first onScroll of the gesture, which then passes a
     * horizontal distance of zero to the Gallery.
     */
    boolean						m_bNeedToRebase = false;
    /**
     * onInterceptTouchEvent acts only on -1 and 1; with any other value, including the default 0,
     * a zoomed-in page never gives a drag to the gallery.
     */
    private int					m_iEdge			= 0; 
    
	/**
	 * Two constructors doing the same setup are needed, one for code and one for layout inflation
	 * with attributes.
	 */
	public MainImageGallery(Context context) {
        super(context);
		m_context = context;
		m_main = (Main)m_context.getApplicationContext();
    }

    public MainImageGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
		m_context = context;
		m_main = (Main)m_context.getApplicationContext();
	}
    
    /**
     * Must run before pages are shown, since it installs the adapter and the activity that
     * JavaScript callbacks use.
     */
    public void initGallery(Activity activity) {
    	m_activity = activity;
    	MyGalleryAdapter adapter = new MyGalleryAdapter(m_context, this);
    	this.setAdapter(adapter);
    }

    /**
     * Casts the current adapter, so it needs initGallery or notifyDataSetChanged to have run
     * first; a null adapter would throw here.
     */
    public void wipeCache() {
    	MyGalleryAdapter adapter = (MyGalleryAdapter)this.getAdapter();
    	adapter.wipeCache();
    }
    
    public void setJavascriptTrigger(JavascriptTriggerI callback) {
    	m_javascriptTrigger = callback;
    }

    public void setWebScrollCallback(MyWebView.MyWebViewScrollI callback) {
    	m_webScrollCallback = callback;
    }

    public void setAssetClickCallback(MyWebView.MyWebViewAssetClickI callback) {
    	m_webAssetClickCallback = callback;
    }
    
    public void setWebViewClickCallback(MyWebView.MyWebViewClickI callback) {
    	m_webViewClickCallback = callback;
    }

    public void setWebViewLongClickCallback(MyWebView.MyWebViewLongClickI callback) {
    	m_webViewLongClickCallback = callback;
    }
    
    /**
     * Replaces the adapter instead of notifying it, which drops the web-view cache and makes the
     * gallery rebuild every view.
     */
    public void notifyDataSetChanged() {
    	MyGalleryAdapter adapter = new MyGalleryAdapter(m_context, this);
    	this.setAdapter(adapter);
    }
    /**
     * Keeps the current adapter and its cache and only asks the gallery to refresh its views.
     */
    public void realNotifyDataSetChanged() {
    	MyGalleryAdapter adapter = (MyGalleryAdapter)this.getAdapter();
    	adapter.notifyDataSetChanged();
    }
    
    public void setEdge(int iEdge) {
    	m_iEdge = iEdge;
    }
    
    /**
     * Returns true only on an ACTION_MOVE where the gallery claims the drag. Example at scale 1:
     * down at (100,200), move to (160,220) gives dx 60 and dy 20, so the gallery intercepts. A
     * move to (110,260) gives dx 10 and dy 60, so m_bIgnore is set and the web view keeps the rest
     * of the gesture. Equal distances go to the gallery.
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {

    	boolean	bInterested = false;
        
        switch(ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
        	m_bIgnore = false;
        	m_bNeedToRebase = true;
        	m_fInitialX = ev.getX();
            m_fInitialY = ev.getY();
            break;

        // ACTION_UP returns false without passing through the superclass.
        case MotionEvent.ACTION_UP:
            break;

        case MotionEvent.ACTION_MOVE:
            if(!m_bIgnore) {
            	// Distance moved since ACTION_DOWN
                float tempDistanceX = Math.abs(ev.getX() - m_fInitialX);
                float tempDistanceY = Math.abs(ev.getY() - m_fInitialY);
                // The selected view is cast to MyWebView and asked for its current zoom scale,
                // which decides whether horizontal drags can belong to the gallery.
                MyWebView wv = (MyWebView)this.getSelectedView();
                float fScale = wv.getScale();
                if(fScale == 1.0) {
                	if(tempDistanceX < tempDistanceY) {
                		m_bIgnore = true;
                		// Y is bigger, do as usual
                	} else {
                		m_bIgnore = false;
                		// X is bigger, be interested
                		bInterested = true;
                	}
                } else {
                	// A scale below 1 falls through, so such a page never yields a drag to the
                	// gallery.
                	if(fScale > 1.0) {
                		if(m_iEdge == -1 || m_iEdge == 1) {
                			// Only take over when dragging beyond the reached edge
                			if((m_iEdge == 1 && (ev.getX()-m_fInitialX) < 0) || (m_iEdge == -1 && (ev.getX()-m_fInitialX) > 0)) {
                				if(tempDistanceX < tempDistanceY) {
                					m_bIgnore = true;
                					// Y is bigger, do as usual
                				} else {
                					m_bIgnore = false;
                					// X is bigger, be interested
                					bInterested = true;
                				}
                			}
                		}
                	}
                }
            }
            break;

        // Any other action, such as ACTION_CANCEL, is shown to the superclass for its own
        // tracking; its answer is discarded and false is returned.
        default:
        	super.onInterceptTouchEvent(ev);
        }
        
        return bInterested;
    }

    /**
     * Zeroes only the first horizontal scroll step after each ACTION_DOWN; later steps reach the
     * Gallery unchanged.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	if(m_bNeedToRebase) {
    		m_bNeedToRebase = false;
    		distanceX = 0;
    	}
    	return super.onScroll(e1, e2, distanceX, distanceY);
    }
    
    /**
     * Passes flings straight to the Gallery.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	return super.onFling(e1, e2, velocityX, velocityY);
    }
    
	/**
	 * Exposed to page JavaScript under the name "HTMLPageListener" by createMyWebView. The
	 * injected body onclick and the chgAssets script call into it. WebView runs such calls off the
	 * UI thread.
	 */
	public class HTMLPageListener {
		
		/**
		 * Called from the onclick that createMyWebViewHtml adds to an HTML page's body tag. It
		 * calls the callback directly on the JavaScript bridge's thread.
		 */
		public void clickListener() {
			if(m_webViewClickCallback != null) m_webViewClickCallback.onWebViewClicked();
		}
		
		/**
		 * Called by the chgAssets script after it hides the asset links. It moves the trigger onto
		 * the UI thread, and does so only when both the trigger and the activity are set.
		 */
		public void changeAssetsDone() {
			if(m_javascriptTrigger != null && m_activity != null) {
				m_activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						m_javascriptTrigger.onJavascriptTrigger();
					}
				});
			}
		}
	}

    /**
     * Receives a call on the UI thread each time the page script reports that asset links have
     * been hidden.
     */
    public interface JavascriptTriggerI {
    	public void onJavascriptTrigger();
    }
    
    /**
     * Positions in this adapter count available pages only, as getCount and getItem do, while the
     * prefetch path indexes the full page list.
     */
    private class MyGalleryAdapter extends BaseAdapter {

        private Context	m_context 		= null;
        private int		m_iScreenWidth 	= 0;
        private MainImageGallery	m_mig	= null;
        /**
         * Inserted into the hi-res download URL as a "/q70" path segment just after the issue id.
         */
        private String	sQuality		= "70";
        
        public MyGalleryAdapter(Context context, MainImageGallery mig) {
            m_context = context;
            m_mig = mig;
            // The screen width is read once when the adapter is built; it is used for page offsets
            // and the HTML body width.
            m_iScreenWidth = m_main.display.getWidth();
        }
        
        //
        //	Method to clear the WebView cache
        //
        public SparseArray<SoftReference<MyWebView>> webViews = new SparseArray<SoftReference<MyWebView>>();
        /**
         * Swaps in a new empty array instead of clearing entries, so cached views stay alive only
         * while something else still references them.
         */
        public void wipeCache() {
        	synchronized(webViews) {
        		webViews = new SparseArray<SoftReference<MyWebView>>();
        	}
        }
        
        /**
         * Example: five pages with the third not available gives a count of 4. With no current
         * issue or no page list the count is 0.
         */
        public int getCount() {
            Issue issue = m_main.getCurrentIssue();
            int iCount = 0;
            if(issue == null) return iCount;
            if(issue.pageList != null) {
            	for(Page p : issue.pageList) {
            		if(p.isAvailable) iCount++;
            	}
            }
            return iCount;
        }

        /**
         * Returns the position-th available page. With availability [yes, no, yes], position 1
         * skips the unavailable page without counting it and returns the third page. A position
         * past the last available page returns null.
         */
        public Page getItem(int position) {
            Issue issue = m_main.getCurrentIssue();
            if(issue != null && issue.pageList != null) {
            	int iCount = 0;
	            for(Page p : issue.pageList) {
	            	if(iCount == position) {
	            		if(p.isAvailable)
	            			return p;
	            	}
	            	if(p.isAvailable) iCount++;
	            }
	            return null;
            }
            else return null;
        }

        /**
         * Item ids are the positions themselves, so they are not stable across data changes.
         */
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetJavaScriptEnabled")
		private MyWebView createMyWebView() {
        	MyWebView wv = new MyWebView(m_context, m_mig);
            wv.setId(1);
            Gallery.LayoutParams gParams = new Gallery.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            wv.setLayoutParams(gParams);
            wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setSupportZoom(true);
            wv.getSettings().setUseWideViewPort(true);
            wv.getSettings().setJavaScriptEnabled(true);
            //
            //	Install assorted callbacks
            //
            wv.setOnScrollEndCallback(MainImageGallery.this.m_webScrollCallback);
            wv.setOnAssetClickedCallback(MainImageGallery.this.m_webAssetClickCallback);
            wv.setOnWebViewClickedCallback(MainImageGallery.this.m_webViewClickCallback);
            wv.setOnWebViewLongClickCallback(MainImageGallery.this.m_webViewLongClickCallback);
            //            
            //	Install callback
            //
            wv.addJavascriptInterface(new HTMLPageListener(), "HTMLPageListener");
    		return wv;
        }
        
        /**
         * Returns a web view for the position's page: a cached one, the reused convertView or a
         * new one. It then loads the page HTML and, for low-res pages without a hi-res file yet,
         * starts a download thread. A null is returned when there is no issue or page list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	View v = null;

            final Issue issue = m_main.getCurrentIssue();
            if(issue == null) return v;
            if(issue.pageList == null) return v;
            
            // A position past the available pages wraps to the first page. Positions count
            // available pages only, as in getCount and getItem.
            if(position >= getCount()) {
                position = 0;
            }
    		
            final int iContentWidth = issue.pageWidth;
            
            final Page page = getItem(position);

            v = convertView;	// Reuse the old view, if there is one
            
            // Centers content narrower than the screen. Example: screen 800 and page width 768
            // give an offset of 16; page width 1024 gives -112, which is clamped to 0.
            int iOffset = (m_iScreenWidth - iContentWidth) / 2;
            if(iOffset < 0) iOffset = 0;
            
    		MyWebView wv;
    		final int iLastPosition = position;
            
            //
            //	High-res downloads
            //
    		String sHiRezFile = issue.filename + issue.imageFolder + "/" + page.image.toLowerCase().replace("_tablet", "");
    		boolean	bHiRezExists = false;
    		if((new File(sHiRezFile)).exists()) bHiRezExists = true;
            
    		//
    		//	Cache the neighbouring view with a delayed task if it isn't cached
    		//
            if(v == null && bHiRezExists) {
            	wv = checkCacheForPosition(position);
            	
            	if(wv != null) {
            		// The task runs on the UI thread after 100 ms. Positions at or below 0, or at
            		// or beyond the page list size minus 2, are skipped. Example: with 10 pages,
            		// only positions 1 to 7 are prebuilt.
            		parent.postDelayed(new Runnable() {public void run() {
            	    	if(iLastPosition == -1) return;		// Bad gallery index?
            	    	int iNextPosition = iLastPosition;
            	    	if(m_bScrolledLeft) iNextPosition--; else iNextPosition++;

            	    	if(iNextPosition <= 0 || iNextPosition >= m_main.getCurrentIssue().pageList.size()-2) return;	// End of the road
            	    	MyWebView twv = checkCacheForPosition(iNextPosition);
            	    	if(twv == null) {
            		    	twv = threadedCreateWebView(iNextPosition);
                        	synchronized(webViews) {
                        		webViews.put(iNextPosition, new SoftReference<MyWebView>(twv));
                        	}
            	    	}
            		}}, 100);
                	
            		m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Returning cached image "+page.image);
            		v = wv;
            		return v;
            	} else {
                	// checkCacheForPosition returns null both for a missing key and for a cleared
                	// soft reference, so the entry is removed before a new view is stored.
                	try {
                    	synchronized(webViews) {
                    		webViews.remove(position);
                    	}
                	} catch (Exception e) {};
                	if(wv == null) {
                		wv = createMyWebView();
                		v = wv;
                    	synchronized(webViews) {
                    		webViews.put(position, new SoftReference<MyWebView>(wv));
                    	}
                		parent.postDelayed(new Runnable() {public void run() {
                	    	if(iLastPosition == -1) return;		// Bad gallery entry?
                	    	int iNextPosition = iLastPosition;
                	    	if(m_bScrolledLeft) iNextPosition--; else iNextPosition++;

                	    	if(iNextPosition <= 0 || iNextPosition >= m_main.getCurrentIssue().pageList.size()-2) return;	// End of the road
                	    	MyWebView twv = checkCacheForPosition(m_main.getCurrentIssue().pageList.get(iNextPosition).number);
                	    	if(twv == null) {
                		    	twv = threadedCreateWebView(iNextPosition);
                            	synchronized(webViews) {
                            		webViews.put(iNextPosition, new SoftReference<MyWebView>(twv));
                            	}
                	    	}
                		}}, 100);
                	}
            	}
            } else {
            	// Without a hi-res file, a new web view is always built and convertView is not
            	// reused; otherwise convertView is non-null here and reused.
            	if(!bHiRezExists) {
            		wv = createMyWebView();
            		v = wv;
            	} else {
            		wv = (MyWebView)v;
            	}
            }

            // An image name containing "_tablet" in any letter case marks a low-res image.
            if(page.image.toLowerCase().indexOf("_tablet") != -1) {
            	//
            	//	This is a low res image with a hi-res image to download
            	//
            	m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Low res img: " + page.image);
    			if(bHiRezExists) {
    				//
    				//	The hi-res image already exists, just set it
    				//
    				m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Hi rez image already exists, setting and exitting");
    				applyHtmlToWebView(wv, issue, page, iOffset, false);
    				return v;
    			}
    			final MyWebView fMyWebView = wv;
    			final int fiOffset = iOffset;
				m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Starting thread to download: " + page.image.replace("_tablet", ""));
    			// Runs the download off the UI thread; the getView call returns at once and shows
    			// the low-res page meanwhile.
    			Thread t = new Thread() {
    				public void run() {
    					//
    					//	Download a hi-res version of the image
    					//
    					// lower case, as the existence check in getView and the page HTML use it
    					String sImagePath = issue.filename + issue.imageFolder + "/" + page.image.toLowerCase().replace("_tablet", "");
    					// Canonical paths resolve parts such as "..", so an image name that
    					// resolves outside the issue's image folder is not written.
    					if(!isInsideFolder(issue.filename + issue.imageFolder, sImagePath)) {
    						m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Hi res file path outside image folder: " + sImagePath);
    						return;
    					}
    					String sURL = page.imageUrl;
    		    		// Example: id "abc" and URL ".../abc/p1.jpg" give ".../abc/q70/p1.jpg".
    		    		// Only the first match is used, and a URL without the id is kept as it is.
    		    		int iIssuePos = sURL.indexOf(issue.id);
    		    		if(iIssuePos != -1) {
    		    			iIssuePos += issue.id.length();
    		    			sURL = sURL.substring(0, iIssuePos) + "/q" + sQuality + sURL.substring(iIssuePos);
    		    		}
    					m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Hi res file path: " + sImagePath + " from URL: " + sURL);
    					// The download goes to a file of its own and takes the hi-res name only when
    					// complete, so no view finds a part of it, nor of another download of the page.
    					File fTemp = null;
    					HttpURLConnection connection = null;
    					InputStream is = null;
    					FileOutputStream fos = null;
    					try {

    						connection = (HttpURLConnection) (new URL(sURL)).openConnection();
    						connection.setDoInput(true);
    						is = connection.getInputStream();
    						// The temp file sits in the target's own folder, so the later rename
    						// stays within one directory.
    						fTemp = File.createTempFile("hirez", null, new File(sImagePath).getParentFile());
							fos = new FileOutputStream(fTemp);
							byte[]	bBuffer = new byte[8192];
	    					while(true) {
	    						int iRead = is.read(bBuffer, 0, bBuffer.length);
	    						// read returns -1 at end of stream; 0 cannot occur with this
	    						// non-empty buffer.
	    						if(iRead <= 0) break;
	    						fos.write(bBuffer, 0, iRead);
	    					}
    						// The stream is closed before the rename so every byte is on disk, and
    						// it is nulled so the finally block does not close it again.
    						fos.close();
    						fos = null;
    						if(!fTemp.renameTo(new File(sImagePath))) throw new IOException("unable to rename " + fTemp);
    						//
    						//	Point the page at the hi-res file
    						//
    						page.image = page.image.replace("_tablet", "");
    						m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Hi rez image downloaded: " + sURL);
    						// Passing true skips the scrollBy that the UI-thread path does. The web
    						// view is loaded on the UI thread.
    						MainImageGallery.this.post(new Runnable() {public void run() {
    							applyHtmlToWebView(fMyWebView, issue, page, fiOffset, true);
    						}});
    					} catch (Exception e) {
    						m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Hi res download exception: " + e.getMessage());
    						// After a failure page.image keeps "_tablet", so the next getView for
    						// this page tries the download again.
    						if(fTemp != null) fTemp.delete();
    					} finally {
    						try {
    							if(is != null) is.close();
    							if(fos != null) fos.close();
    						} catch (Exception e) {
    							// ignored
    						}
    						if(connection != null) connection.disconnect();
    					}
    				}
    			};
    			t.start();
           } else {
        	   m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - No hi res image for " + page.image);
           }

    		m_main.debug("MainImageGallery:MyGalleryAdapter:getView() - Setting local image " + page.image + " and exitting");
    		// For a low-res page this shows the low-res image at once; a finished download
    		// replaces it later through the posted reload.
    		applyHtmlToWebView(wv, issue, page, iOffset, false);
    		return v;
        }
        
        /**
         * Appending the separator keeps a sibling such as ".../img2/x" from matching the folder
         * ".../img". Any exception, including one from canonicalization, gives false.
         */
        private boolean isInsideFolder(String sFolder, String sPath) {
        	try {
        		String sBase = new File(sFolder).getCanonicalPath();
        		String sTarget = new File(sPath).getCanonicalPath();
        		if(!sBase.endsWith(File.separator)) sBase += File.separator;
        		return sTarget.startsWith(sBase);
        	} catch (Exception e) {
        		return false;
        	}
        }
        
        /**
         * For HTML pages the assets go before the first "</body" found in any letter case; without
         * one they are left out. For image pages they are appended after the open center and body
         * tags, which are then closed.
         */
        private void applyHtmlToWebView(MyWebView wv, Issue issue, Page page, int iOffset, boolean bFromThread) {
        	String		sHtml;
        	String		sAssetHtml;
        	
        	sHtml = createMyWebViewHtml(issue, page);
            sAssetHtml = createPageAssets(issue, page, iOffset);
            
            if(page.pageType.equals("html")) {
            	int i = sHtml.toLowerCase().indexOf("</body");
            	if(i > -1) sHtml = sHtml.substring(0, i) + sAssetHtml + sHtml.substring(i);
            } else {
            	sHtml += sAssetHtml + "</center></body></html>";
            }
            
            // The base URL is null and the history URL empty.
            wv.loadDataWithBaseURL(null, sHtml, "text/html", "UTF-8", "");
            
            // The 500-pixel horizontal scroll happens only on the UI-thread path.
            if(bFromThread == false) wv.scrollBy(500, 0);
        }
        
        /**
         * The lock covers only the lookup. The soft reference is read outside it and may yield
         * null if the view was collected.
         */
        private MyWebView checkCacheForPosition(int iPosition) {
            m_main.debug("MainImageGallery:MyGalleryAdapter:checkCacheForPosition(iPosition=" + iPosition + ") called");
            SoftReference<MyWebView> webRef = null;
            MyWebView v = null;
            synchronized(webViews) {
	            webRef = webViews.get(iPosition);
            }
            if(webRef == null) {
                m_main.debug("MainImageGallery:MyGalleryAdapter:checkCacheForPosition() - SoftReference is null");
            } else {
                m_main.debug("MainImageGallery:MyGalleryAdapter:checkCacheForPosition() - SoftReference appears to be valid, return it's contents");
            	v = webRef.get();
            	return v;
            }
            return null;
        }
        
        /**
         * Called from the delayed prefetch tasks in getView, which run on the UI thread. The
         * position indexes the full page list, including unavailable pages. It returns null when
         * the issue, the list or the position is missing, and the caller still caches that null.
         */
        private MyWebView threadedCreateWebView(int iPosition) {

        	MyWebView	view = null;
      	  	final Issue issue = m_main.getCurrentIssue();
      	    if(issue == null) {
      	    	m_main.debug("MainImageGallery:MyGalleryAdapter:threadedCreateWebView() - Unable to find issue, quitting");
      	    } else if(issue.pageList == null) {
      	    	m_main.debug("MainImageGallery:MyGalleryAdapter:threadedCreateWebView() - No pageList for issue, quitting");
      	    } else if(iPosition < 0 || iPosition > (issue.pageList.size()-1)) {
      	    	m_main.debug("MainImageGallery:MyGalleryAdapter:threaderCreateWebView() - Position less than 0 or exceeds pageList size, quitting");
      	    } else {
    		  	final int iContentWidth = issue.pageWidth;
      	        final Page page = m_main.getCurrentIssue().pageList.get(iPosition);
      	        int iOffset = (m_iScreenWidth - iContentWidth) / 2;
      	        if(iOffset < 0) iOffset = 0;
      	  	    m_main.debug("MainImageGallery:MyGalleryAdapter:threadedCreateWebView() - position="+iPosition+", page width="+iContentWidth+", offset="+iOffset+", page ID="+page.id);
              	MyWebView wv = createMyWebView();
          	    if(wv == null) {
          	    	m_main.debug("MainImageGallery:MyGalleryAdapter:threadedCreateWebView() - createMyWebView() returned null, quitting");
          	    } else {
                  	String		sHtml;
                  	String		sAssetHtml;
                    
                    sHtml = createMyWebViewHtml(issue, page);
                    sAssetHtml = createPageAssets(issue, page, iOffset);
                    
                    if(page.pageType.equals("html")) {
                    	int i = sHtml.toLowerCase().indexOf("</body");
                    	if(i > -1) sHtml = sHtml.substring(0, i) + sAssetHtml + sHtml.substring(i);
                    } else {
                    	sHtml += sAssetHtml + "</center></body></html>";
                    }

              	    wv.loadDataWithBaseURL(null, sHtml, "text/html", "UTF-8", "");
              	    view = wv;
          	    }
      	    }
      	    return view;
        }
        
    	/**
    	 * Returns HTML that is left open, so callers append asset markup and closing tags. An HTML
    	 * page yields its file's contents with a body onclick added. Any other page yields a head
    	 * with viewport, script and style, followed by an anchor showing the page image.
    	 */
    	private String createMyWebViewHtml(Issue issue, Page page) {
	  	  	m_main.debug("MainImageGallery:MyGalleryAdapter:createMyWebViewHtml(issue="+issue.id+", page="+page.id+")");
    	  	int iContentWidth = issue.pageWidth;
    	  	int iContentHeight = issue.pageHeight;
    	    int iOffset = (m_iScreenWidth - iContentWidth) / 2;
    	    if(iOffset < 0) iOffset = 0;
    	  	m_main.debug("MainImageGallery:MyGalleryAdapter:createMyWebViewHtml() - page width="+iContentWidth+", page height="+iContentHeight+", offset="+iOffset);
    	    
    	    String sHtml = "";
    	    
    	    if(page.pageType.equals("html")) {
    	  	    m_main.debug("MainImageGallery:MyGalleryAdapter:createMyWebViewHtml() - This is an HTML page");
                InputStream is = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                try {
                	String sFile;
                    if(issue.filename == null) {
                        sFile = issue.imageFolder + "/" + page.image;
                    } else {
                        sFile = issue.filename + issue.imageFolder + "/" + page.image;
                    }
                    if(sFile.startsWith("/"))
                            sFile = sFile.substring(1);
                    m_main.debug("MainImageGallery:MyGalleryAdapter:createMYWebViewHtml() - image file=" + page.image);
                    // a bundled issue's page is an asset of the app, a downloaded one a file
                    is = (issue.filename == null) ? m_context.getAssets().open(sFile) : new FileInputStream(sFile);
                    isr = new InputStreamReader(is);
                    br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, so the lines are joined with nothing between
                    // them.
                    while(true) {
                        String sLine = br.readLine();
                        if(sLine == null) break;
                        sb.append(sLine);
                    }
                    sHtml = sb.toString();
                    // Inserts the onclick just after the five characters "<body". Example: "<body
                    // class=x>" becomes "<body onclick=\"HTMLPageListener.clickListener();\"
                    // class=x>".
                    int iBodyStart = sHtml.toLowerCase().indexOf("<body");
                    if(iBodyStart > -1)
                    	sHtml = sHtml.substring(0, iBodyStart+5) + " onclick=\"HTMLPageListener.clickListener();\"" + sHtml.substring(iBodyStart+5);
    	        } catch (Exception e) {
    	    	  	// If reading fails, an empty string is returned for this HTML page.
    	    	  	m_main.debug("MainImageGallery:MyGalleryAdapter:createMyWebViewHtml() - Exception: " + e.getMessage());
    	        } finally {
    	        	try {
    	        		if(br != null) br.close();
    	        		if(isr != null) isr.close();
    	        		if(is != null) is.close();
    	        	} catch (Exception e) {
    	        		// ignored
    	        	}
    	        }
    	    } else {
            	String sImage = issue.filename + issue.imageFolder + "/" + page.image.toLowerCase();
            	m_main.debug("MainImageGallery:MyGalleryAdapter:createMyWebViewHtml() - This is NOT an html page, image="+sImage);
    	    
        		//
        		//	Get actual image size to use as base for scaling
        		//
        		BitmapFactory.Options opts = new BitmapFactory.Options();
        		// Reads only the image's dimensions without decoding its pixels.
        		opts.inJustDecodeBounds = true;
        		BitmapFactory.decodeFile(sImage, opts);
        		int	iImageWidth = opts.outWidth;
        		int	iImageHeight = opts.outHeight;
        		
            	float fScale = 1.0f;
        		final int iDisplayWidth = m_main.display.getWidth();
        		//
        		//	Scale image if it isn't the width of the display
        		//
            	if(iImageWidth != iDisplayWidth) {
            		// Example: display width 1080 and image 1536 by 2048 give a scale of 0.703125
            		// and a height of 1440.
            		fScale = (float) iDisplayWidth / (float) iImageWidth;
            		iOffset = 0;
            		iContentWidth = iDisplayWidth;
            		iContentHeight = (int) ((float)iImageHeight * fScale);
            	} else {
            		iOffset = 0;
            		iContentWidth = iDisplayWidth;
            		iContentHeight = iImageHeight;
            	}
            	
            	sHtml = "<html>";
            	// chgAssets sets the visibility of every anchor whose id starts with "asset_",
            	// which covers both the region and the render links built by createPageAssets. It
            	// reports to HTMLPageListener only when hiding.
            	sHtml += 
            		  "<head>" +
            		  "<meta name=\"viewport\" content=\"initial-scale=1, width=device-width, target-densitydpi=device-dpi, minimum-scale=1\">" +
            		  "<script language=\"javascript\"> function chgAssets(s) { var tags = document.getElementsByTagName('a'); for(var i=0; i < tags.length; i++) { if(tags[i].id.length > 6) if(tags[i].id.substring(0,6) == 'asset_') tags[i].style.visibility=s; } if(s == 'hidden') HTMLPageListener.changeAssetsDone(); } </script>" +
            		  "<style type=\"text/css\"> * { -webkit-tap-highlight-color:rgba(0, 0, 0, 0); border-style:none; } " +
            		  "body { background-color:#FFFFFF; margin-top:0; margin-left:0; width:" + m_iScreenWidth + "px; } " +
            		  "#mainImage { position:absolute; top:0; left:" + iOffset + "px; width:" + iContentWidth + "px; height:" + iContentHeight + "px; border-style:none; " +
            		  "background-size:" + iContentWidth + "px " + iContentHeight + "px; }" + 
            		  "</style></head>";
            	sHtml += "<body><center>";
	        	if(issue.filename == null) {
	        		sImage = issue.imageFolder + "/" + page.image.toLowerCase();
	        		sHtml += "<a href=\"!mainImage!\" id=\"mainImage\" style=\"background-image:url(file:///android_asset" + sImage + ");\" />";
	        	} else {
	        		sImage = issue.filename + issue.imageFolder + "/" + page.image.toLowerCase();
	        		sHtml += "<a href=\"!mainImage!\" id=\"mainImage\" style=\"background-image:url(file://" + sImage + ");\" />";
	        	}
        	}

  	        return sHtml;
        }
        
        /**
         * Scales asset frames from page coordinates to the display. Example: page width 768 and
         * display width 1080 give a factor of 1.40625, so the frame "10,20,100,50" becomes 14, 28,
         * 140 and 70. The ids are walked in reverse, and among positioned elements later markup
         * paints on top, so the first listed asset ends up on top.
         */
        private String createPageAssets(Issue issue, Page page, int iOffset) {
        	float fMult = 1.0f;
        	if(issue.pageWidth != m_main.display.getWidth()) {
        		float fMainWidth = m_main.display.getWidth();
        		float fPageWidth = issue.pageWidth;
        		fMult = fMainWidth / fPageWidth;
        	}
        	
        	String sAssetHtml = "";
        	String sLinkLight = "";
        	// When asset lighting is on, each link gets a dark fill at 10 percent opacity.
        	if(m_main.getAssetLight()) sLinkLight = " background-color:#000000; opacity:0.1;";
        	if(page.assets.size() > 0) {
        		ArrayList<String> revAssets = new ArrayList<String>(page.assets);
        		Collections.reverse(revAssets);
	        	for(String sAssetId : revAssets) {
	        		// Each id is matched against every issue asset, so duplicate ids in the issue
	        		// produce duplicate links.
	        		for(PAsset asset : issue.assets) {
	        			if(asset.id.equals(sAssetId)) {
	        				// The content frame becomes a link with no image, id
	        				// "asset_<id>_region", with its scaled width capped at the issue's
	        				// page width.
	        				if(asset.content.frame.length() > 0) {
	        					String [] sFrameParts = asset.content.frame.split(",");
	        					if(sFrameParts.length == 4) {
	        						float [] fFrameParts = { 0, 0, 0, 0 };
	        						int [] iFrameParts = { 0, 0, 0, 0 };
	        						for(int i=0; i < 4; i++) {
	        							// A frame part that is not a number throws
	        							// NumberFormatException, which propagates out of the
	        							// caller.
	        							fFrameParts[i] = Float.parseFloat(sFrameParts[i]);
	        						}
	        						iFrameParts[0] = (int)(fFrameParts[0] * fMult);
	        						iFrameParts[1] = (int)(fFrameParts[1] * fMult);
	        						iFrameParts[2] = (int)(fFrameParts[2] * fMult);
	        						if(iFrameParts[2] > issue.pageWidth) {
	        							iFrameParts[2] = issue.pageWidth;
	        						}
	        						iFrameParts[3] = (int)(fFrameParts[3] * fMult);
        	        				sAssetHtml += "<a href=\"assettag://" + asset.id + "\" id=\"asset_" + asset.id + "_region\" "
        	        						+ "onClick=\"if(event.stopPropagation) event.stopPropagation(); else event.cancelBubble=true;\" style=\"position:absolute; top:" + iFrameParts[1] + "; left:" + iFrameParts[0]
        	        						+ "; width:" + iFrameParts[2] + "px; height:" + iFrameParts[3]
        	        						+ "px; border-style:none; " + sLinkLight + "\" />";
	        					}
	        				}
	        				// The render frame becomes a link with id "asset_<id>". It shows the
	        				// render image, stretched to the frame, only when an image name is
	        				// given.
	        				if(asset.render.frame.length() > 0) {
	        					String [] sFrameParts = asset.render.frame.split(",");
	        					if(sFrameParts.length == 4) {
	        						int [] iFrameParts = { (int)(Float.parseFloat(sFrameParts[0]) * fMult), (int)(Float.parseFloat(sFrameParts[1]) * fMult),
	        								(int)(Float.parseFloat(sFrameParts[2]) * fMult), (int)(Float.parseFloat(sFrameParts[3]) * fMult) };
	        	            		String sImage;
	        	            		if(issue.filename == null) {
	        	            			sImage = "/android_asset" + issue.imageFolder + "/" + asset.render.image.toLowerCase();
	        	            		} else {
	        	            			sImage = issue.filename + issue.imageFolder + "/" + asset.render.image.toLowerCase();
	        	            		}
        	        				sAssetHtml += "<a href=\"assettag://" + asset.id + "\" id=\"asset_" + asset.id + "\" "
        	        						+ "onClick=\"if(event.stopPropagation) event.stopPropagation(); else event.cancelBubble=true;\" style=\"filter:alpha(opacity=50); position:absolute; top:" + iFrameParts[1] + "; left:" + iFrameParts[0]
        	        						+ "; width:" + iFrameParts[2] + "; height:" + iFrameParts[3]
        	        						+ "; border-style:none; " + sLinkLight + " ";
        	        				if(asset.render.image.length() > 0) {
        	        					sAssetHtml += " background-image:url(file://" + sImage + "); background-size:" + iFrameParts[2] + "px " + iFrameParts[3] + "px;"; 
        	        				}
        	        				sAssetHtml += "\" />";
	        					}
	        				}
	        			}
	        		}
	        	}
        	}
        	return sAssetHtml;
        }
    }
}
