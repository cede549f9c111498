/*
 * Drives the reader screen's reactions to taps. It slides the article list, issue list, toolbar,
 * magazine gallery and issue details panels in and out with animations, and it runs the actions,
 * or verbs, attached to a tapped page asset. A tap arrives through onAssetClicked or
 * onWebViewClicked, and asset taps go to handleAssetClick, which builds either a button overlay or
 * a merchant list; both end in handleVerbClick or handleClipperAsset. handleVerbClick copies the
 * chosen verb with {content.ref} and {content.title} filled in and routes it by content type to
 * openAsset, emailText, emailImage, saveImage and openImage. All methods share the current issue
 * and the flags held by the Main application object, plus the page gallery's selected position,
 * and layout views are looked up from the activity at the time of use.
 */
package com.calmevel.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.provider.Browser;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calmevel.common.Controls.MainImageGallery;
import com.calmevel.common.Controls.MyWebView;
import com.calmevel.common.dataClasses.Ad;
import com.calmevel.common.dataClasses.Issue;
import com.calmevel.common.dataClasses.Magazine.IssueRef;
import com.calmevel.common.dataClasses.PAsset;
import com.calmevel.common.dataClasses.Page;
import com.calmevel.common.dataClasses.Verb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as both the asset-tap and the plain-tap listener of the custom web view, so one instance
 * handles both kinds of tap.
 */
public class AssetHandler implements MyWebView.MyWebViewAssetClickI, MyWebView.MyWebViewClickI {
	/**
	 * Used for string resources, toasts and the external cache directory.
	 */
	private Context			m_context					= null;
	/**
	 * Supplies every layout view, starts intents and owns the dialogs and animations.
	 */
	private Activity		m_activity					= null;
	/**
	 * Application object holding the current issue, the clipper flag, display size, metrics and
	 * the image loaders.
	 */
	private Main			m_main						= null;

	public AssetHandler(Activity activity, Context context) {
		m_context = context;
		m_activity = activity;
		// The application context must be a Main instance, or this cast throws ClassCastException.
		m_main = (Main) m_context.getApplicationContext();
	}

	@Override
	public void onAssetClicked(String sAssetTag, boolean bSeeAlso) {
		// Any tap first fades out the return-to-previous-page control left by a page jump.
		hidePreviousPageButton();
		if (sAssetTag.equals("!mainImage!")) {
			if (m_activity.findViewById(R.id.ilvIssues).getVisibility() == View.VISIBLE) {
				displayIssueList(false);
				displayDetailsLayout(false, null);
				displayToolbar(false);
			} else {
				displayArticleList(true, false, true);
				displayToolbar(true);
			}
		} else {
			handleAssetClick(sAssetTag, bSeeAlso);
		}
	}

	/**
	 * Acts only when the return control is visible. It plays a 2000 ms fade from opaque to
	 * transparent, keeps the view visible while it plays and sets it INVISIBLE when it ends,
	 * because an alpha animation alone leaves the view's visibility unchanged.
	 */
	public void hidePreviousPageButton() {
		final RelativeLayout rl = (RelativeLayout) m_activity.findViewById(R.id.rlJumpReturn);
		if (rl.getVisibility() == View.VISIBLE) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(2000);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					rl.setVisibility(View.INVISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationStart(Animation animation) {
					rl.setVisibility(View.VISIBLE);
				}
			});
			rl.startAnimation(animation);
		}
	}

	@Override
	public void onWebViewClicked() {
		// Posting to the UI thread keeps the visibility checks and animations there, whichever
		// thread delivered the click.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// Three-way toggle checked in order: an open article list is closed; otherwise an
				// open issue list is closed with its details; otherwise the article list and
				// toolbar are shown.
				if (m_activity.findViewById(R.id.rlArticles).getVisibility() == View.VISIBLE) {
					displayArticleList(false, false, true);
					displayToolbar(false);
				} else if (m_activity.findViewById(R.id.ilvIssues).getVisibility() == View.VISIBLE) {
					displayIssueList(false);
					displayDetailsLayout(false, null);
					displayToolbar(false);
				} else {
					displayArticleList(true, false, true);
					displayToolbar(true);
				}
			}
		});
	}

	/**
	 * When showing, the shader and gallery become visible as the slide-in starts. When hiding,
	 * they stay visible until the slide-out ends, so the slide-out is seen before they vanish.
	 */
	public void displayMagazineGallery(final boolean bShow) {
		Animation animation = null;
		if (bShow == true) {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_in_top);
		} else {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_out_top);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (bShow == false) {
					m_activity.findViewById(R.id.vShader).setVisibility(View.INVISIBLE);
					m_activity.findViewById(R.id.mgMagazines).setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				if (bShow == true) {
					m_activity.findViewById(R.id.vShader).setVisibility(View.VISIBLE);
					m_activity.findViewById(R.id.mgMagazines).setVisibility(View.VISIBLE);
				}
			}
		});
		m_activity.findViewById(R.id.mgMagazines).startAnimation(animation);
	}

	/**
	 * bThenDisplayIssues keeps the shader up after the list slides out, for an issue list that
	 * follows. bShaderFollows decides whether the shader is raised when the list slides in.
	 */
	public void displayArticleList(final boolean bShow, final boolean bThenDisplayIssues, final boolean bShaderFollows) {
		Animation animation = null;
		if (bShow == true) {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_in_left);
		} else {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_out_left);
		}
		final View v = m_activity.findViewById(R.id.rlArticles);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (bShow == false) {
					if (bThenDisplayIssues == false) {
						m_activity.findViewById(R.id.vShader).setVisibility(View.INVISIBLE);
					}
					v.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				if (bShow == true) {
					if (bShaderFollows) {
						m_activity.findViewById(R.id.vShader).setVisibility(View.VISIBLE);
					}
					v.setVisibility(View.VISIBLE);
				}
			}
		});
		// The panel is made visible before either animation starts, so a slide-out plays on a
		// visible view; its end callback then hides it.
		v.setVisibility(View.VISIBLE);
		v.startAnimation(animation);

		// The hint toast appears on every show, before the slide-in has finished.
		if (bShow) {
			Toast.makeText(m_context, "Tap Back Button again to exit this app.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Each call refreshes the light icon from the application's asset-light setting before sliding
	 * the toolbar, so the icon matches the setting whether the toolbar is being shown or hidden.
	 */
	public void displayToolbar(final boolean bShow) {
		// show the current light state on the toolbar icon
		if (m_main.getAssetLight()) {
			((ImageView) m_activity.findViewById(R.id.ivLight)).setImageResource(R.drawable.light_on);
		} else {
			((ImageView) m_activity.findViewById(R.id.ivLight)).setImageResource(R.drawable.light_off);
		}

		Animation animation = null;
		if (bShow == true) {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_in_right);
		} else {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_out_right);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (bShow == false) {
					m_activity.findViewById(R.id.rlToolbar).setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				if (bShow == true) {
					m_activity.findViewById(R.id.rlToolbar).setVisibility(View.VISIBLE);
				}
			}
		});
		m_activity.findViewById(R.id.rlToolbar).startAnimation(animation);
	}

	/**
	 * Same show-at-start, hide-at-end pattern as the other panels, applied to the issue list.
	 */
	public void displayIssueList(final boolean bShow) {
		Animation animation = null;
		if (bShow == true) {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_in_left);
		} else {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_out_left);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (bShow == false) {
					m_activity.findViewById(R.id.ilvIssues).setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {
				if (bShow == true) {
					m_activity.findViewById(R.id.ilvIssues).setVisibility(View.VISIBLE);
				}
			}
		});
		m_activity.findViewById(R.id.ilvIssues).startAnimation(animation);
	}

	/**
	 * Returns true when any asset listed on the page at iPosition has a verb with non-empty
	 * see-also text. Page asset ids are matched one by one against the issue's asset list. The
	 * break leaves only the verb loop, so scanning goes on but the result stays true. iPosition
	 * must be a valid index into pageList.
	 */
	public boolean pageHasSeeAlsoVerb(int iPosition) {
		boolean bRetVal = false;
		Page page = m_main.getCurrentIssue().pageList.get(iPosition);
		for (String sAsset : page.assets) {
			for (PAsset asset : m_main.getCurrentIssue().assets) {
				if (sAsset.equals(asset.id)) {
					if (asset.content.verbs != null) {
						Iterator<Map.Entry<String, Verb>> it = asset.content.verbs.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, Verb> verb = it.next();
							Verb vValue = verb.getValue();
							if (vValue.seeAlso != null && vValue.seeAlso.length() > 0) {
								bRetVal = true;
								break;
							}
						}
					}
				}
			}
		}
		return bRetVal;
	}

	/**
	 * Hiding fades the cover over 1000 ms and then sets it GONE. Showing needs a non-null issueRef
	 * and sizes the cover to the space right of the issue list and above the details panel.
	 */
	public void displayLargeIssue(final boolean bShow, final IssueRef issueRef) {
		if (!bShow) {
			AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(1000);
			animation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					m_activity.findViewById(R.id.ivLargeIssue).setVisibility(View.GONE);
				}

				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationStart(Animation animation) {}
			});
			m_activity.findViewById(R.id.ivLargeIssue).startAnimation(animation);
		} else {
			if (issueRef != null) {
				// resize the large issue
				int iWidth = m_activity.findViewById(R.id.ilvIssues).getWidth();
				int iHeight = m_activity.findViewById(R.id.rlIssueDetails).getHeight();
				// Worked example: a 1280x800 display, an issue list 400 wide and details 200 high
				// give a 760x580 image. iLeft is (1280-400-760)/2 = 60, so the cover starts 460 px
				// from the left with 60 px spare on each side.
				int iImageHeight = m_main.display.getHeight() - iHeight - 20;
				int iImageWidth = m_main.display.getWidth() - iWidth - 120;
				int iLeft = (m_main.display.getWidth() - iWidth - iImageWidth) / 2;
				Bitmap bmp = null;
				if (m_main.isClipper) {
					// The cache file name is the last path segment of the URL. With no '/',
					// lastIndexOf gives -1 and the whole string is used.
					final String sImage = issueRef.imageUrl.substring(issueRef.imageUrl.lastIndexOf('/') + 1);
					bmp = m_main.loadBigLibraryImage(sImage, iImageWidth);
					if (bmp == null) {
						m_activity.findViewById(R.id.btnViewIssue).setEnabled(false);
						// The cover is not cached yet, so it is fetched on a worker thread while
						// the view button is disabled. When the fetch ends, the UI thread enables
						// the button and shows the cover from the new file. Any fetch error is
						// swallowed and leaves no file, and then no cover is shown.
						Thread dlThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// download the cover image into the library cache
									URL url = new URL(issueRef.imageUrl);

									InputStream is = url.openStream();
									// The output path is the cache dir, "/library", the library's
									// imagesDir option and the file name. The retry below finds
									// the cover only if loadBigLibraryImage reads from this same
									// path.
									String sOutput = m_main.getCacheDir().getAbsolutePath() + "/library"
											+ m_main.library.options.get("imagesDir") + "//" + sImage;
									Log.d("Common", "image download out: " + sOutput);
									OutputStream os = new FileOutputStream(sOutput);
									byte[] buffer = new byte[1024 * 4];
									int iBytesRead = 0;
									// read returns -1 at the end of the stream, so the loop copies
									// every chunk of up to 4 KB until then.
									while ((iBytesRead = is.read(buffer, 0, buffer.length)) >= 0) {
										os.write(buffer, 0, iBytesRead);
									}
									os.close();
									is.close();
								} catch (Exception ex) {
								}
								// Runs whether or not the download succeeded, so the view button
								// is always enabled again.
								m_activity.runOnUiThread(new Runnable() {
									public void run() {
										m_activity.findViewById(R.id.btnViewIssue).setEnabled(true);
										// On success the method calls itself again. The cover is
										// now cached, so that call takes the display path instead
										// of starting another download.
										if (m_main.loadBigLibraryImage(sImage, iImageWidth) != null)
											displayLargeIssue(true, issueRef);
									}
								});
							}
						});
						dlThread.start();
					}
				} else {
					// Non-clipper issues name the cover by a local path, lower-cased and with
					// backslashes turned into forward slashes, e.g. "Covers\Issue1.JPG" becomes
					// "covers/issue1.jpg".
					final String sImage = issueRef.image.toLowerCase().replace("\\", "/");
					bmp = m_main.loadBigLibraryImage(sImage, iImageWidth);
				}
				// While a clipper cover is still downloading, bmp is null and nothing is shown
				// here; the download callback shows it later.
				if (bmp != null) {
					ImageView iv = (ImageView) m_activity.findViewById(R.id.ivLargeIssue);
					// Fresh layout params are built on each call, so size and position always
					// follow the latest measurements.
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(iImageWidth, iImageHeight);
					lp.leftMargin = iLeft + iWidth;
					lp.topMargin = 10;
					iv.setImageBitmap(bmp);
					iv.setLayoutParams(lp);
					iv.setVisibility(View.VISIBLE);
					// Requests a garbage collection once the large bitmap is set.
					System.gc();
				}
			}
		}
	}

	/**
	 * On show, the panel slides up, and only when the slide ends is it marked visible and the
	 * large cover shown, so the cover is sized from the panel's height once it is on screen. On
	 * hide, the cover fade starts at once, alongside the slide-out.
	 */
	public void displayDetailsLayout(final boolean bShow, final IssueRef issueRef) {
		Animation animation = null;
		if (bShow == true) {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_in_bottom);
		} else {
			animation = AnimationUtils.loadAnimation(m_activity, R.anim.slide_out_bottom);
		}
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (bShow == false) {
					m_activity.findViewById(R.id.rlIssueDetails).setVisibility(View.INVISIBLE);
				} else {
					m_activity.findViewById(R.id.rlIssueDetails).setVisibility(View.VISIBLE);
					if (bShow && issueRef != null) {
						displayLargeIssue(bShow, issueRef);
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
		m_activity.findViewById(R.id.rlIssueDetails).startAnimation(animation);
		if (!bShow) {
			displayLargeIssue(bShow, null);
		}
	}

	/**
	 * Walks the verb map in iteration order to position iVerb; if iVerb is past the end, the last
	 * verb is used. The verb's ref is matched against the issue's ad ids, and each matching ad
	 * starts MerchantInfoActivity with request code 100, passing the asset id, ad id and current
	 * page. With no ads nothing happens. With an empty verb map, verb stays null, so the ad loop
	 * needs at least one verb.
	 */
	public void handleClipperAsset(PAsset asset, int iVerb) {
		Iterator<Map.Entry<String, Verb>> it = asset.content.verbs.entrySet().iterator();
		Map.Entry<String, Verb> verb = null;
		int i = 0;
		while (it.hasNext()) {
			verb = it.next();
			if (i == iVerb) {
				break;
			}
			i++;
		}

		// The page number is read once, before the ad loop, so every screen it starts gets the
		// same page.
		int iPageNum = ((MainImageGallery) m_activity.findViewById(R.id.gMainImage)).getSelectedItemPosition();
		Issue currentIssue = m_main.getCurrentIssue();
		if (currentIssue.ads != null) {
			for (Ad ad : currentIssue.ads) {
				if (ad.id.equals(verb.getValue().ref)) {
					Intent intent = new Intent().setClass(m_activity.getApplicationContext(),
							MerchantInfoActivity.class);
					intent.putExtra("assetId", asset.id);
					intent.putExtra("adId", ad.id);
					intent.putExtra("pageNum", iPageNum);
					m_activity.startActivityForResult(intent, 100);
				}
			}
		}
	}

	/**
	 * Builds the clipper merchant picker in code. A full-screen, translucent, clickable mask is
	 * added to the root layout, holding a centered panel 380 px wide with a title and a list of
	 * the asset's verb titles. A tap on the mask closes it, and a tap on a row runs that verb and
	 * closes it.
	 */
	public void displayClipperMerchantPopup(String sAssetTag, PAsset asset) {
		// create a mask to catch any touches
		RelativeLayout rlMask = new RelativeLayout(m_activity);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rlMask.setLayoutParams(params);
		rlMask.setClickable(true);
		rlMask.setBackgroundColor(Color.parseColor("#99000000"));
		// Id 5 is how both close paths find the mask again under the root layout, so the value
		// must match in all three places.
		rlMask.setId(5);
		rlMask.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout rl = (RelativeLayout) m_activity.findViewById(R.id.root).findViewById(5);
				((RelativeLayout) m_activity.findViewById(R.id.root)).removeView(rl);
			}
		});

		LinearLayout llPopup = new LinearLayout(m_activity);
		RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(380, ViewGroup.LayoutParams.WRAP_CONTENT);
		popupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		popupParams.addRule(RelativeLayout.CENTER_VERTICAL);
		llPopup.setLayoutParams(popupParams);
		llPopup.setPadding(6, 6, 6, 6);
		llPopup.setOrientation(LinearLayout.VERTICAL);
		llPopup.setBackgroundColor(Color.parseColor("#333333"));
		rlMask.addView(llPopup);

		// add a TextView title
		TextView tv = new TextView(m_activity);
		tv.setTextSize(22);
		tv.setTextColor(Color.WHITE);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setText("Select Merchant:");
		llPopup.addView(tv);

		// add a ListView
		ListView lv = new ListView(m_activity);
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lv.setLayoutParams(lParams);
		lv.setDividerHeight(2);
		lv.setAdapter(new ClipperBusinessListAdapter(m_activity, asset));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View item, int position, long id) {
				ClipperBusinessListAdapter adapter = (ClipperBusinessListAdapter) listView.getAdapter();
				PAsset asset = adapter.getAsset();
				// The adapter holds the titles in reverse map order, so row p maps back to verb
				// index count-1-p. With three verbs, the top row (0) is verb 2.
				handleClipperAsset(asset, adapter.getCount() - 1 - position);
				// remove the merchant popup
				RelativeLayout rl = (RelativeLayout) m_activity.findViewById(R.id.root).findViewById(5);
				((RelativeLayout) m_activity.findViewById(R.id.root)).removeView(rl);
			}
		});
		llPopup.addView(lv);

		RelativeLayout rlRoot = (RelativeLayout) m_activity.findViewById(R.id.root);
		rlRoot.addView(rlMask);
	}

	/**
	 * Every asset whose id equals the tag is handled. With more than one verb, non-clipper issues
	 * get a button overlay and clipper issues get the merchant popup. With a single verb, the
	 * action runs at once, through handleVerbClick with no verb key or handleClipperAsset with
	 * index 0. Clipper paths stop at the first match.
	 */
	public void handleAssetClick(String sAssetTag, boolean bSeeAlso) {
		Issue currentIssue = m_main.getCurrentIssue();

		for (PAsset asset : currentIssue.assets) {
			if (asset.id.equals(sAssetTag)) {
				if (asset.content.verbs.size() > 1) {
					if (!m_main.isClipper) {
						RelativeLayout rlVerbs = (RelativeLayout) m_activity.findViewById(R.id.rlVerbOverlay);
						rlVerbs.removeAllViews();
						Iterator<Map.Entry<String, Verb>> it = asset.content.verbs.entrySet().iterator();
						// View ids start at 1 and rise with each added view, so each button can be
						// placed below the one before it by id.
						int i = 1;

						// add a Title
						if (asset.content.title.length() > 0) {
							TextView tv = new TextView(m_activity);
							tv.setId(i);
							i++;
							tv.setText(asset.content.title);
							// The text size is divided by scaledDensity, e.g. 24 on a density of 2
							// gives 12 sp.
							tv.setTextSize(24 / m_main.metrics.scaledDensity);
							tv.setTextColor(Color.WHITE);
							tv.setGravity(Gravity.CENTER);
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							lp.bottomMargin = (int) (6 * m_main.metrics.scaledDensity);
							lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
							tv.setLayoutParams(lp);
							rlVerbs.addView(tv);
						}

						while (it.hasNext()) {
							Map.Entry<String, Verb> verb = it.next();
							String sVerbKey = verb.getKey();
							// The print verb never gets a button.
							if (sVerbKey.equals("print")) {
								continue;
							}
							// in see-also mode only verbs with a see-also text are shown
							if (bSeeAlso && verb.getValue().seeAlso.length() <= 0) {
								continue;
							}
							Button btn = new Button(m_activity);
							btn.setId(i);
							if (!bSeeAlso) {
								if (sVerbKey.equals("save")) {
									btn.setText(this.m_context.getString(R.string.save_asset));
								}
								if (sVerbKey.equals("open")) {
									btn.setText(this.m_context.getString(R.string.open_asset));
								}
								if (sVerbKey.equals("email")) {
									btn.setText(this.m_context.getString(R.string.email_asset));
								}
							} else {
								btn.setText(verb.getValue().seeAlso);
							}
							// The tag carries the verb key and the asset, so the click handler
							// reads both from the clicked view.
							HashMap<String, Object> verbMap = new HashMap<String, Object>();
							verbMap.put("verb", sVerbKey);
							verbMap.put("asset", asset);
							btn.setTag(verbMap);
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									HashMap<String, Object> vMap = (HashMap<String, Object>) v.getTag();
									String sVerb = (String) vMap.get("verb");
									PAsset asset = (PAsset) vMap.get("asset");
									handleVerbClick(sVerb, asset);
									// The overlay is hidden after the verb runs. handleVerbClick
									// lowers the shader itself on the paths that reach its end.
									m_activity.findViewById(R.id.rlVerbOverlay).setVisibility(View.INVISIBLE);
								}
							});
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							// Only a first button with no title above it is pinned to the top; any
							// other goes below id i-1. Example: title 1, save 2 below 1, email 3
							// below 2, Cancel 4 below 3.
							if (i == 1) {
								lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
							} else {
								lp.addRule(RelativeLayout.BELOW, i - 1);
							}
							lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
							lp.bottomMargin = (int) (4 * m_main.metrics.scaledDensity);
							btn.setLayoutParams(lp);
							rlVerbs.addView(btn);
							i++;
						}

						// add a cancel button
						Button btn = new Button(m_activity);
						btn.setId(i);
						btn.setText("Cancel");
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						// Cancel always sits below the last view added, whether that was a button
						// or the title.
						lp.addRule(RelativeLayout.BELOW, i - 1);
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						btn.setLayoutParams(lp);
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								m_activity.findViewById(R.id.vShader).setVisibility(View.INVISIBLE);
								m_activity.findViewById(R.id.rlVerbOverlay).setVisibility(View.INVISIBLE);
							}
						});

						rlVerbs.addView(btn);
						RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams) rlVerbs.getLayoutParams();
						// The overlay's existing layout params are changed in place, moving it 14
						// px from the left and 15 px from the top.
						overlayParams.leftMargin = 14;
						overlayParams.topMargin = 15;
						m_activity.findViewById(R.id.vShader).setVisibility(View.VISIBLE);
						rlVerbs.setVisibility(View.VISIBLE);
					} else {
						displayClipperMerchantPopup(sAssetTag, asset);
						break;
					}
				} else {
					if (!m_main.isClipper) {
						handleVerbClick(null, asset);
					} else {
						handleClipperAsset(asset, 0);
						break;
					}
				}
			}
		}
	}

	// the content type is menu so we need menu items
	private void handleMenuAsset(PAsset asset) {
		Log.d("Common", "AssetHandler:handleMenuAsset() - menu items???");
	}

	/**
	 * With a null sVerb, the first verb in map order is taken and sVerb is set to its key, so
	 * later entries are skipped by the key filter. With a key given, only that entry is handled. A
	 * menu asset goes to handleMenuAsset instead.
	 */
	private void handleVerbClick(String sVerb, PAsset asset) {
		if (!asset.content.contentType.equals("menu")) {
			Iterator<Map.Entry<String, Verb>> it = asset.content.verbs.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Verb> verb = it.next();
				if (sVerb != null) {
					if (!verb.getKey().equals(sVerb)) {
						continue;
					}
				}
				Verb thisVerb = verb.getValue();
				if (sVerb == null) {
					sVerb = verb.getKey();
				}

				// as information is sometimes dependent on the asset we need
				// to deal with it before it goes to its consumer
				Verb lVerb = new Verb();
				// The copy carries only the type, screen type, file name and email fields, so the
				// stored verb keeps its templates. Each copied template field must be non-null,
				// since replace is called on it.
				lVerb.verbType = thisVerb.verbType;
				lVerb.screenType = thisVerb.screenType;

				// replace the {tags} before sending it off
				lVerb.filename = thisVerb.filename.replace("{content.ref}", asset.content.ref).replace("{content.title}",
						asset.content.title);
				lVerb.emailBCC = thisVerb.emailBCC.replace("{content.ref}", asset.content.ref).replace("{content.title}",
						asset.content.title);
				lVerb.emailBody = thisVerb.emailBody.replace("{content.ref}", asset.content.ref).replace(
						"{content.title}", asset.content.title);
				lVerb.emailCC = thisVerb.emailCC.replace("{content.ref}", asset.content.ref).replace("{content.title}",
						asset.content.title);
				lVerb.emailFrom = thisVerb.emailFrom.replace("{content.ref}", asset.content.ref).replace(
						"{content.title}", asset.content.title);
				lVerb.emailRecipients = thisVerb.emailRecipients.replace("{content.ref}", asset.content.ref).replace(
						"{content.title}", asset.content.title);
				// Example: a subject "About {content.title}" for an asset titled "Spring" becomes
				// "About Spring".
				lVerb.emailSubject = thisVerb.emailSubject.replace("{content.ref}", asset.content.ref).replace(
						"{content.title}", asset.content.title);

				// Records an Asset_Selected event with the issue id, asset id and verb key through
				// the application object.
				m_main.addToFlurry("Asset_Selected", new String[] { "IssueID", m_main.getCurrentIssue().id, "AssetID",
						asset.id, "Verb", sVerb });
				if (asset.content.contentType.equals("page")) {
					Integer i;
					// "previous" and "next" move the gallery one page from the selected one, e.g.
					// from 5, "next" selects 6. A move past either end is ignored.
					if (asset.content.ref.equals("previous") || asset.content.ref.equals("next")) {
						i = ((MainImageGallery) m_activity.findViewById(R.id.gMainImage)).getSelectedItemPosition();
						if (asset.content.ref.equals("previous")) {
							i = i - 1;
						} else {
							i = i + 1;
						}
						// make sure we don't go out of bounds here
						if (i > -1 && i < m_main.getCurrentIssue().pageList.size()) {
							((MainImageGallery) m_activity.findViewById(R.id.gMainImage)).setSelection(i);
						}
						// Page moves return early, so the shader is not lowered at the end.
						return;
					} else {
						// Otherwise the ref is a page id. The gallery jumps to that page's index
						// and the return control is shown, with the page left behind saved as text
						// in the return button's tag. If no page matches, processing falls
						// through.
						int iOffset = 0;
						for (Page p : m_main.getCurrentIssue().pageList) {
							if (p.id.equals(asset.content.ref)) {
								i = ((MainImageGallery) m_activity.findViewById(R.id.gMainImage)).getSelectedItemPosition();
								m_activity.findViewById(R.id.rlJumpReturn).setTag("1");
								m_activity.findViewById(R.id.rlJumpReturn).setVisibility(View.VISIBLE);
								m_activity.findViewById(R.id.btnJumpReturn).setTag(i.toString());
								((MainImageGallery) m_activity.findViewById(R.id.gMainImage)).setSelection(iOffset);
								return;
							}
							iOffset++;
						}
					}
				}

				// For website and youtube assets, an asset flagged as network-only stops with a
				// message when offline. "open" checks the network again even for unflagged assets.
				if (asset.content.contentType.equals("website")) {
					if (asset.content.network && !m_main.isNetworkAvailable()) {
						m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
						return;
					} else {
						if (sVerb.equals("open")) {
							if (m_main.isNetworkAvailable()) {
								openAsset(asset, lVerb);
							} else {
								m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
							}
						}
						if (sVerb.equals("save")) {
							// The bookmark's title and URL come from the asset's title and ref.
							Browser.saveBookmark(this.m_context, asset.content.title, asset.content.ref);
						}
						if (sVerb.equals("email")) {
							emailText(asset, lVerb, false);
						}
					}
				}

				if (asset.content.contentType.equals("youtube")) {
					if (asset.content.network && !m_main.isNetworkAvailable()) {
						m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
						return;
					} else {
						if (sVerb.equals("open")) {
							if (m_main.isNetworkAvailable()) {
								openAsset(asset, lVerb);
							} else {
								m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
							}
						}
						if (sVerb.equals("save")) {
							// The bookmark URL is the youtube_link string with the ref appended.
							Browser.saveBookmark(this.m_context, asset.content.title,
									this.m_context.getString(R.string.youtube_link) + asset.content.ref);
						}
						if (sVerb.equals("email")) {
							emailText(asset, lVerb, false);
						}
					}
				}

				if (asset.content.contentType.equals("document")) {
					if (asset.content.network && !m_main.isNetworkAvailable()) {
						m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
						return;
					}

					if (sVerb.equals("open")) {
						openAsset(asset, lVerb);
					}

					if (sVerb.equals("email")) {
						// setup some file paths
						String sFile = this.m_main.getCurrentIssue().filename + "/contents/" + asset.content.ref;
						emailImage(sFile, asset, lVerb);
					}
				}

				if (asset.content.contentType.equals("image")) {
					if (asset.content.network && !m_main.isNetworkAvailable()) {
						m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
						return;
					}
					if (sVerb.equals("open")) {
						openAsset(asset, lVerb);
					}
				}

				if (asset.content.contentType.equals("html")) {
					if (asset.content.network && !m_main.isNetworkAvailable()) {
						m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
						return;
					}
					if (sVerb.equals("open")) {
						openAsset(asset, lVerb);
					}
					if (sVerb.equals("email")) {
						// true selects a text/html body built with Html.fromHtml.
						emailText(asset, lVerb, true);
					}
				}

				if (asset.content.contentType.equals("region")) {
					if (asset.content.network && !m_main.isNetworkAvailable()) {
						m_main.displayNoNetwork(m_context, this.m_context.getString(R.string.asset_network));
						return;
					}
					// frame is "x,y,width,height" in page bitmap pixels. Any other count of parts
					// is ignored, and each part must be a plain integer or Integer.parseInt
					// throws.
					if (asset.content.frame.length() > 0) {
						String[] sFrameParts = asset.content.frame.split(",");
						if (sFrameParts.length == 4) {
							int[] iFrameParts = new int[] { Integer.parseInt(sFrameParts[0]),
									Integer.parseInt(sFrameParts[1]), Integer.parseInt(sFrameParts[2]),
									Integer.parseInt(sFrameParts[3]) };
							int iX, iY, iXSize, iYSize;
							int iOffsetLeft = 0;
							iX = iFrameParts[0];
							iY = iFrameParts[1];
							iXSize = iFrameParts[2];
							iYSize = iFrameParts[3];

							// create a couple of rectangles
							final Rect src = new Rect(iX + iOffsetLeft, iY, iX + iOffsetLeft + iXSize, iY + iYSize);
							final Rect dst = new Rect(0, 0, iXSize, iYSize);

							// get the current page bitmap
							int iIndex = ((MainImageGallery) m_activity.findViewById(R.id.gMainImage))
									.getSelectedItemPosition();
							Page p = m_main.getCurrentIssue().pageList.get(iIndex);
							// The page comes from the gallery's selected position. If its big
							// image loads as null, nothing more is done.
							Bitmap bAll = m_main.loadBigImage(p.image);
							if (bAll != null) {
								final Bitmap bRegion = Bitmap.createBitmap(iFrameParts[2], iFrameParts[3],
										Bitmap.Config.ARGB_8888);
								Canvas cRegion = new Canvas(bRegion);
								Paint paint = new Paint();
								paint.setColor(Color.WHITE);
								paint.setTextSize(22 / m_main.metrics.scaledDensity);
								cRegion.drawBitmap(bAll, src, dst, paint);

								// figure out what to do with the image
								if (sVerb.equals("save")) {
									// With no configured file name, the user is asked for one. The
									// save button's listener is set again on each such save, and
									// only a non-blank trimmed name saves and closes the prompt.
									if (lVerb.filename.length() == 0) {
										m_activity.findViewById(R.id.btnSaveAsSave).setOnClickListener(
												new View.OnClickListener() {
													@Override
													public void onClick(View view) {
														String sFilename = ((EditText) m_activity
																.findViewById(R.id.etSaveAs)).getText().toString().trim();
														if (sFilename.length() > 0) {
															m_activity.findViewById(R.id.vShader).setVisibility(
																	View.INVISIBLE);
															m_activity.findViewById(R.id.rlRequestFilenameOverlay)
																	.setVisibility(View.INVISIBLE);
															saveImage(bRegion, sFilename, asset.content.title, true);
														}
													}
												});
										m_activity.findViewById(R.id.vShader).setVisibility(View.VISIBLE);
										m_activity.findViewById(R.id.rlRequestFilenameOverlay).setVisibility(View.VISIBLE);
										m_activity.findViewById(R.id.etSaveAs).requestFocus();
									} else {
										saveImage(bRegion, lVerb.filename, asset.content.title, true);
									}
								}

								if (sVerb.equals("open")) {
									// Open and email both write the region to content.png without
									// a media store entry, replacing the previous content.png.
									String sPath = saveImage(bRegion, "content", asset.content.title, false);
									openImage(sPath, asset.content.title, lVerb.screenType, iXSize);
								}

								if (sVerb.equals("email")) {
									String sPath = saveImage(bRegion, "content", asset.content.title, false);
									emailImage(sPath, asset, lVerb);
								}
							}
						}
					}
				}
			}

			// Reached after the verb loop unless a branch returned early.
			m_activity.findViewById(R.id.vShader).setVisibility(View.INVISIBLE);
		} else {
			handleMenuAsset(asset);
		}
	}

	/**
	 * Builds a send intent. Subject, To, CC, BCC and body are added only when present, with
	 * address lists split on ';' (e.g. "a;b" gives two recipients), and a chooser titled from
	 * send_using lets the user pick the app.
	 */
	public void emailText(PAsset asset, Verb verb, boolean bIsHTML) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (bIsHTML) {
			intent.setType("text/html");
		} else {
			intent.setType("text/plain");
		}
		if (verb.emailSubject != null && verb.emailSubject.length() > 0) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, verb.emailSubject);
		}
		if (verb.emailRecipients != null & verb.emailRecipients.length() > 0) {
			String[] recipients = verb.emailRecipients.split(";");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		}

		if (verb.emailCC != null && verb.emailCC.length() > 0) {
			String[] recipients = verb.emailCC.split(";");
			intent.putExtra(android.content.Intent.EXTRA_CC, recipients);
		}
		if (verb.emailBCC != null && verb.emailBCC.length() > 0) {
			String[] recipients = verb.emailBCC.split(";");
			intent.putExtra(android.content.Intent.EXTRA_BCC, recipients);
		}
		if (verb.emailBody != null && verb.emailBody.length() > 0) {
			if (bIsHTML) {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(verb.emailBody));
			} else {
				intent.putExtra(android.content.Intent.EXTRA_TEXT, verb.emailBody);
			}
		}
		m_activity.startActivity(Intent.createChooser(intent, this.m_context.getString(R.string.send_using)));
	}

	/**
	 * Lays out the shared overlay by screen type: "full" fills the parent, "sheet" wraps the width
	 * and fills the height, and anything else wraps both, with the last two centered. The web view
	 * gets matching params. Youtube starts VideoPlayerActivity, documents go to an external
	 * viewer, and website, image and html content load into the web view and show the overlay.
	 */
	public void openAsset(PAsset asset, Verb verb) {
		// get the view
		LinearLayout rl = (LinearLayout) m_activity.findViewById(R.id.llVerbImageViewOverlay);

		// set its size
		RelativeLayout.LayoutParams lp;
		if (verb.screenType.equalsIgnoreCase("full")) {
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			if (verb.screenType.equals("sheet")) {
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			} else {
				lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		rl.setLayoutParams(lp);

		// set the Title Text
		((TextView) m_activity.findViewById(R.id.tvVerbTitle)).setText(asset.content.title);

		// set the web view to a size
		WebView wv = ((WebView) m_activity.findViewById(R.id.wvVerbOpen));

		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setUseWideViewPort(true);

		LinearLayout.LayoutParams wvlp;
		if (verb.screenType.equalsIgnoreCase("full")) {
			wvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
		} else {
			if (verb.screenType.equals("sheet")) {
				wvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.MATCH_PARENT);
			} else {
				wvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
			}
		}
		wv.setLayoutParams(wvlp);

		if (asset.content.contentType.equalsIgnoreCase("youtube")) {
			Intent intent = new Intent(m_activity, VideoPlayerActivity.class);
			intent.putExtra("video", asset.content.ref);
			intent.putExtra("width", m_main.display.getWidth());
			intent.putExtra("height", m_main.display.getHeight());
			m_activity.startActivity(intent);
		} else {
			// initialize to load a URL
			if (asset.content.contentType.equalsIgnoreCase("website")) {
				String sURL = asset.content.ref;
				if (!sURL.startsWith("http://") && !sURL.startsWith("https://")) {
					sURL = "http://" + asset.content.ref;
				}
				wv.loadUrl(sURL);
			}

			// see if there is a default handler for the document type
			if (asset.content.contentType.equalsIgnoreCase("document")) {
				String sFile = "file://" + m_main.getCurrentIssue().filename + "/contents/" + asset.content.ref;
				Uri uri = Uri.parse(sFile);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				MimeTypeMap mm = MimeTypeMap.getSingleton();
				// The MIME type comes from the file extension. With no known type no viewer is
				// started, and a failure to start one is ignored. The overlay is not shown on this
				// path.
				String sExt = MimeTypeMap.getFileExtensionFromUrl(sFile);
				String sMimeType = mm.getMimeTypeFromExtension(sExt);
				if (sMimeType != null) {
					intent.setDataAndType(uri, sMimeType);
					try {
						m_activity.startActivity(intent);
					} catch (Exception ex) {}
				}
			} else {
				if (asset.content.contentType.equalsIgnoreCase("image")) {
					String sFile = "file://" + m_main.getCurrentIssue().filename + "/contents/" + asset.content.ref;
					String sHTML = "<html><body><center><img src=\"" + sFile
							+ "\" /></center></body></html>";
					wv.loadDataWithBaseURL("dummy://", sHTML, "text/html", "UTF-8", "");
				}
				if (asset.content.contentType.equalsIgnoreCase("html")) {
					// For html content, the ref holds the markup itself.
					wv.loadDataWithBaseURL("dummy://", asset.content.ref, "text/html", "UTF-8", "");
				}
				// Shown for every type other than document and youtube, including types that
				// loaded nothing.
				rl.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Writes bmp as a PNG into the install folder, under the external cache when storage is
	 * mounted and under the activity cache otherwise, and returns the file's absolute path.
	 * Returns null when the internal cache is not writable, or when writing fails, in which case
	 * an error dialog is shown first.
	 */
	private String saveImage(Bitmap bmp, String sFilename, String sTitle, boolean bAddToImageManager) {
		File f = null;

		// we need to decide where to save it
		boolean bExternalWritable = false;

		String sState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sState)) {
			bExternalWritable = true;
		}

		// use the external cache if mounted, otherwise the internal cache
		if (bExternalWritable) {
			f = m_context.getExternalCacheDir();
		} else {
			f = m_activity.getCacheDir();
			if (!f.canWrite()) {
				return null;
			}
		}

		// the file goes into the install folder below the cache directory
		File fInstall = new File(f.getAbsolutePath(), this.m_context.getString(R.string.install_folder));
		// The name gets ".png" appended, e.g. "content" gives cache/install folder/content.png.
		File fOutput = new File(f.getAbsolutePath(), this.m_context.getString(R.string.install_folder) + "/"
				+ sFilename + ".png");
		String s = fOutput.getAbsolutePath();
		try {
			// Names that resolve outside the install folder, such as "../x", are refused and
			// reported through the error dialog.
			if (!isInsideFolder(fOutput, fInstall)) {
				throw new IOException("invalid file name: " + sFilename);
			}
			// Any older file of the same name is removed before writing.
			fOutput.delete();
			FileOutputStream fos = new FileOutputStream(s);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();

			// register the image with the media store if requested
			if (bAddToImageManager) {
				// The media store row records the title, PNG type and file path, and a toast then
				// confirms the save.
				ContentValues image = new ContentValues();
				image.put(MediaStore.Images.ImageColumns.TITLE, sTitle);
				image.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, sTitle);
				image.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
				image.put(MediaStore.Images.ImageColumns.DATA, s);
				m_activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
				Toast.makeText(m_context, this.m_context.getString(R.string.saved_image), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(m_activity);
			dlg.setTitle(m_activity.getResources().getString(R.string.app_name));
			dlg.setMessage(this.m_context.getString(R.string.clip_save_error));
			dlg.setCancelable(true);
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing - just want to dismiss the dialog
				}
			});
			dlg.show();
			s = null;
		}
		return s;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
	 * separator stops a sibling with a longer name from passing: folder /c/inst gives the prefix
	 * "/c/inst/", so "/c/install2/a.png" fails while "/c/inst/a.png" passes. Throws IOException
	 * when a canonical path cannot be built.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String sFolder = folder.getCanonicalPath();
		if (!sFolder.endsWith(File.separator)) {
			sFolder += File.separator;
		}
		return file.getCanonicalPath().startsWith(sFolder);
	}

	/**
	 * Closes the file name prompt and shader without saving. The save button's listener stays set
	 * until the next region save replaces it.
	 */
	public void onSaveAsCancelClicked(View v) {
		m_activity.findViewById(R.id.rlRequestFilenameOverlay).setVisibility(View.INVISIBLE);
		m_activity.findViewById(R.id.vShader).setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows a saved PNG in the shared overlay. "full" fills the parent and uses the device width
	 * as the page viewport; otherwise the overlay is centered and the viewport is the image width
	 * plus 8.
	 */
	private void openImage(String sPath, String sTitle, String sScreenType, int iXSize) {
		// The width is capped at the display width minus 8, e.g. a 900 px region on an 800 px
		// display becomes 792, and the web view then gets 800.
		if (iXSize >= (m_main.display.getWidth() - 8)) {
			iXSize = m_main.display.getWidth() - 8;
		}
		// get the view
		LinearLayout rl = (LinearLayout) m_activity.findViewById(R.id.llVerbImageViewOverlay);

		// set its size
		RelativeLayout.LayoutParams lp;
		if (sScreenType.equalsIgnoreCase("full")) {
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
		} else {
			lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
		}
		rl.setLayoutParams(lp);

		// set the web view to a size
		WebView wv = ((WebView) m_activity.findViewById(R.id.wvVerbOpen));
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setUseWideViewPort(true);
		// The same content.png path is rewritten by each open, and this cache mode makes the web
		// view load from its source rather than from its cache.
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.setScrollbarFadingEnabled(true);
		String sHTML = "<html>";
		if (sScreenType.equalsIgnoreCase("full")) {
			sHTML += "<head><meta name=\"viewport\" content=\"initial-scale=1, width=device-width, "
					+ "target-densitydpi=device-dpi, minimum-scale=1\">";
		} else {
			sHTML += "<head><meta name=\"viewport\" content=\"initial-scale=1, width=" + (iXSize + 8)
					+ ", target-densitydpi=device-dpi, minimum-scale=1\">";
		}

		sHTML += "<body style=\"background:#000000\" topmargin=\"0\" leftmargin=\"0\"><center>"
				+ "<img src=\"file:///" + sPath + "\" /></center></body></html>";
		wv.loadDataWithBaseURL("dummy://", sHTML, "text/html", "UTF-8", "");
		// The web view's width is set on its current layout params after loading starts.
		wv.getLayoutParams().width = iXSize + 8;

		// set the Title Text
		TextView tv = (TextView) m_activity.findViewById(R.id.tvVerbTitle);
		tv.setText(sTitle);

		// show the screen
		rl.setVisibility(View.VISIBLE);
		// Unlike openAsset, this also raises the shader.
		m_activity.findViewById(R.id.vShader).setVisibility(View.VISIBLE);
	}

	private void emailImage(String sPath, PAsset asset, Verb verb) {
		Uri imageUri = Uri.parse("file://" + sPath);

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setType("text/html");
		if (verb.emailSubject != null && verb.emailSubject.length() > 0) {
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, verb.emailSubject);
		}

		if (verb.emailRecipients != null & verb.emailRecipients.length() > 0) {
			String[] recipients = verb.emailRecipients.split(";");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		}
		if (verb.emailCC != null && verb.emailCC.length() > 0) {
			String[] recipients = verb.emailCC.split(";");
			intent.putExtra(android.content.Intent.EXTRA_CC, recipients);
		}
		if (verb.emailBCC != null && verb.emailBCC.length() > 0) {
			String[] recipients = verb.emailBCC.split(";");
			intent.putExtra(android.content.Intent.EXTRA_BCC, recipients);
		}
		if (verb.emailBody != null && verb.emailBody.length() > 0) {
			intent.putExtra(android.content.Intent.EXTRA_TEXT, verb.emailBody);
		}
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);

		m_activity.startActivity(Intent.createChooser(intent, "Send Email Using..."));
	}

	/**
	 * Lists the titles of an asset's verbs in reverse map order, one single-line row each. The
	 * click handler maps row positions back to verb indices.
	 */
	private class ClipperBusinessListAdapter extends BaseAdapter {
		Context			m_context		= null;
		List<String>	m_businessList	= null;
		PAsset			m_asset			= null;

		public ClipperBusinessListAdapter(Context context, PAsset asset) {
			m_context = context;
			m_asset = asset;
			Iterator<Map.Entry<String, Verb>> it = asset.content.verbs.entrySet().iterator();
			m_businessList = new ArrayList<String>();
			while (it.hasNext()) {
				Map.Entry<String, Verb> verb = it.next();
				String sMerchant = verb.getValue().title;
				m_businessList.add(sMerchant);
			}
			// This reversal is why the click handler uses count-1-position.
			Collections.reverse(m_businessList);
		}

		public PAsset getAsset() {
			return m_asset;
		}

		@Override
		public int getCount() {
			return (m_businessList == null) ? 0 : m_businessList.size();
		}

		@Override
		public Object getItem(int position) {
			return (m_businessList == null) ? null : m_businessList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as it is and only its text changes. New rows get a white
			// background, black 24 sp text and padding.
			if (v == null) {
				v = new TextView(m_context);
				v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				v.setBackgroundColor(Color.WHITE);
				((TextView) v).setTextSize(24);
				v.setPadding(4, 8, 4, 8);
				((TextView) v).setMaxLines(1);
				((TextView) v).setTextColor(Color.BLACK);
			}
			((TextView) v).setText(m_businessList.get(position));
			return v;
		}
	}
}
