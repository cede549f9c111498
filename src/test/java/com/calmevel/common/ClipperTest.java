/*
 * Robolectric tests of GHI1Activity in clipper mode. They cover the issue list built from
 * subscriptions, downloads, updates and removal, merchant search and merchant info, coupon and ad
 * menus, and library modifications. startClipper sets main.isClipper, subscribes the given issue
 * ids through ReaderRun.subscribe, and only then starts the reader. Every test uses the
 * ShadowSizedWebView shadow from the class Config. In the issue list, positions are offset by two
 * from the issue refs: position 2 is the first ref and 3 the second.
 */
package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevel.common.Controls.IssueListView;
import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** J18: the clipper, from the reader's own start in clipper mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSizedWebView.class)
public class ClipperTest {

	/** Clipper mode, with the issues the app that opens the clipper subscribed to. */
	private static GHI1Activity startClipper(String... ids) throws Exception {
		Main main = (Main)RuntimeEnvironment.getApplication();
		// Set before startReader so that the reader starts in clipper mode.
		main.isClipper = true;
		ReaderRun.subscribe(ids);
		return ReaderRun.startReader();
	}

	/**
	 * Runs on a large-screen qualifier with native graphics. Two subscribed ids give two issue
	 * refs, in the order passed.
	 */
	@Test
	@Config(qualifiers = "w800dp-h1280dp")
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void subscribedIssuesUpdateCheckAndPreview() throws Exception {
		GHI1Activity activity = startClipper("library-2026-01", "library-2026-02");
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		assertEquals(2, ilv.getIssueRefs().size());
		assertEquals("library-2026-02", ilv.getIssueRefs().get(1).id);
		// February's large cover, not cached yet, comes from its address on the server
		ilv.performItemClick(null, 3, 3);
		ImageView cover = (ImageView)activity.findViewById(R.id.ivLargeIssue);
		// The cover loads in the background, so until() polls for drawable, visibility and an
		// enabled View button together. The library logo is also cached under the cache dir.
		assertTrue(ReaderRun.until(() -> cover.getDrawable() != null && cover.getVisibility() == View.VISIBLE && activity.findViewById(R.id.btnViewIssue).isEnabled()));
		assertTrue(new File(activity.getCacheDir(), "library/images/logo.png").exists());
		ilv.performItemClick(null, 2, 2);
		ReaderRun.settle();
		// issue_url's feed has version 1.1 of the installed 1.0
		assertTrue(((Main)activity.getApplication()).getCurrentIssue().hasUpdate);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpdateIssue).getVisibility());

		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPreview).getVisibility());
		// Preview loads a URL ending with the selected issue's id; Back hides the mask with GONE,
		// not INVISIBLE.
		activity.findViewById(R.id.btnPreview).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPreviewMask).getVisibility());
		assertTrue(shadowOf((WebView)activity.findViewById(R.id.wvPreview)).getLastLoadedUrl().endsWith("&issue=library-2026-01"));
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.rlPreviewMask).getVisibility());

		// Additional Issues ends the clipper reader
		ReaderRun.button(ilv, "View\nMagazines").performClick();
		// In clipper mode this button ends the reader with RESULT_CANCELED.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void downloadedAndUpdatedIssuesAreLoaded() throws Exception {
		GHI1Activity activity = startClipper("library-2026-01", "library-2026-02");
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		File install = new File(activity.getExternalCacheDir(), activity.getString(R.string.install_folder));
		// February, from the server's tablet package, reads VIEW ISSUE at once, and View opens it
		ShadowAlertDialog.reset();
		ilv.performItemClick(null, 3, 3);
		ReaderRun.settle();
		// Before the download the button reads DOWNLOAD. agreeToDownload accepts the prompt, and
		// the package is unpacked to its own folder with content.xml.
		assertEquals("DOWNLOAD", ((TextView)activity.findViewById(R.id.btnViewIssue)).getText().toString());
		activity.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.agreeToDownload(activity);
		assertTrue(new File(install, "library-2026-02/content.xml").exists());
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("library-2026-02", ((Main)activity.getApplication()).getCurrentIssue().id);

		// January's update reads VIEW ISSUE at once too
		ReaderRun.tapLink(activity, "!mainImage!");
		((ListView)activity.findViewById(R.id.alvArticles)).performItemClick(null, 0, 0);
		// The article pick and the list position 2 return to January, the issue whose update
		// button is then used.
		ReaderRun.settle();
		ilv.performItemClick(null, 2, 2);
		ReaderRun.settle();
		activity.findViewById(R.id.btnUpdateIssue).performClick();
		ReaderRun.agreeToDownload(activity);
		// the button read VIEW ISSUE throughout; the issue is back in the list once it is unpacked
		Main main = (Main)activity.getApplication();
		// The update unpacks in the background, so until() polls until January is back in
		// issueList. Its mspec on disk then reads version 1.1.
		assertTrue(ReaderRun.until(() -> main.issueList.stream().anyMatch(issue -> issue.id.equals("library-2026-01"))));
		assertEquals("1.1", com.calmevel.common.dataClasses.Mspec.getIssueMspec(new File(install, "library-2026-01").getPath()).version);
	}

	@Test
	public void aFirstVisitWithNoSubscriptionShowsNoIssue() throws Exception {
		// a library whose magazine does not list the installed issue: the first-visit start
		((Main)RuntimeEnvironment.getApplication()).isClipper = true;
		// The registration library's magazine does not list the installed issue, so the list is
		// shown but holds no refs.
		GHI1Activity activity = RegistrationTest.startWithRegistrationLibrary(RegistrationTest.LIBRARY);
		assertEquals(0, ((IssueListView)activity.findViewById(R.id.ilvIssues)).getIssueRefs().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ilvIssues).getVisibility());
	}

	@Test
	public void removeFallsBackToALoadedIssue() throws Exception {
		// Ids are passed February first, so position 2 is February. It is downloaded in this first
		// reader before a second start.
		GHI1Activity activity = startClipper("library-2026-02", "library-2026-01");
		((IssueListView)activity.findViewById(R.id.ilvIssues)).performItemClick(null, 2, 2);
		ReaderRun.settle();
		activity.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.agreeToDownload(activity);

		// on the next start, February's Remove falls back to January, the one issue left
		GHI1Activity second = ReaderRun.startReader();
		((IssueListView)second.findViewById(R.id.ilvIssues)).performItemClick(null, 2, 2);
		ReaderRun.settle();
		second.findViewById(R.id.btnRemoveIssue).performClick();
		// Confirming the removal leaves one issue, January, as current. Viewing it fills the
		// gallery with one item per page.
		ReaderRun.answer(android.content.DialogInterface.BUTTON_POSITIVE);
		Main main = (Main)second.getApplication();
		assertEquals(1, main.issueList.size());
		assertEquals("library-2026-01", main.getCurrentIssue().id);
		second.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.settle();
		assertEquals(main.getCurrentIssue().pageList.size(), second.m_gMainImage.getCount());
	}

	@Test
	public void merchantSearchInTheReader() throws Exception {
		GHI1Activity activity = startClipper("library-2026-01");
		activity.findViewById(R.id.vShader).performClick();
		ReaderRun.settle();
		activity.findViewById(R.id.btnRightSwipe).performClick();
		ReaderRun.tapLink(activity, "!mainImage!");
		ListView alv = (ListView)activity.findViewById(R.id.alvArticles);
		// Article position 2 opens the merchant search mask.
		alv.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSearchMask).getVisibility());
		// the search key of the keyboard searches
		((EditText)activity.findViewById(R.id.etMSearch)).setText("chemist");
		((EditText)activity.findViewById(R.id.etMSearch)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		ListView results = (ListView)activity.findViewById(R.id.lvMSearch);
		// "chemist" matches one merchant. Picking it moves the reader to page index 0 and closes
		// the mask with GONE.
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		ReaderRun.settle();
		assertEquals(0, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(View.GONE, activity.findViewById(R.id.rlSearchMask).getVisibility());

		// title, business and keywords are searched; results come sorted
		((EditText)activity.findViewById(R.id.etMSearch)).setText("E");
		// The button searches just as the keyboard's search key does. The single letter "E"
		// matches two merchants, with Corner Cafe first.
		activity.findViewById(R.id.btnMSearch).performClick();
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Corner Cafe", ((TextView)results.getAdapter().getView(0, null, results)).getText().toString());

		activity.findViewById(R.id.btnDoubleTake).performClick();
		// DoubleTake fills the search field with its own name.
		assertEquals("DoubleTake", ((EditText)activity.findViewById(R.id.etMSearch)).getText().toString());
		activity.findViewById(R.id.btnMSearchClose).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.rlSearchMask).getVisibility());
	}

	@Test
	public void merchantInfo() throws Exception {
		GHI1Activity activity = startClipper("library-2026-01");
		activity.findViewById(R.id.vShader).performClick();
		ReaderRun.settle();
		// two merchants on the asset: the popup lists them, a pick opens its info
		ReaderRun.tapLink(activity, "assettag://biz1");
		ViewGroup root = (ViewGroup)activity.findViewById(R.id.root);
		// The merchant picker has no id. It is reached as the second child of the first child of
		// the view with id 5 under root, so a layout change there breaks this lookup.
		ListView merchants = (ListView)((ViewGroup)((ViewGroup)root.findViewById(5)).getChildAt(0)).getChildAt(1);
		// The test does not fix the adapter's order, so the pharmacy's position is found, not
		// assumed.
		int iPharmacy = "Night Pharmacy".equals(merchants.getAdapter().getItem(0)) ? 0 : 1;
		merchants.performItemClick(null, iPharmacy, iPharmacy);
		// The pick starts MerchantInfoActivity for a result with the ad id. The test builds that
		// activity from the captured intent.
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("ad1", intent.getStringExtra("adId"));
		MerchantInfoActivity info = Robolectric.buildActivity(MerchantInfoActivity.class, intent).setup().get();
		ReaderRun.settle();
		assertEquals("Night Pharmacy", ((TextView)info.findViewById(R.id.tvMerchantName)).getText().toString());
		assertTrue(ReaderRun.until(() -> ((ImageView)info.findViewById(R.id.ivMerchantLogo)).getDrawable() != null));

		// locations: the first one's coupons, phone and hours
		ListView locations = (ListView)info.findViewById(R.id.lvLocations);
		// Two locations. The first shows its phone and two-line hours joined by CRLF; the second
		// has no hours and shows "N/A".
		assertEquals(2, locations.getAdapter().getCount());
		View row = locations.getAdapter().getView(0, null, locations);
		assertEquals("(555) 123-4567", ((TextView)row.findViewById(R.id.tvPhone)).getText().toString());
		assertEquals("Mon-Fri 8-20\r\nSat 9-17", ((TextView)row.findViewById(R.id.tvHours)).getText().toString());
		assertEquals("N/A", ((TextView)locations.getAdapter().getView(1, null, locations).findViewById(R.id.tvHours)).getText().toString());
		String sCoupons = shadowOf((WebView)info.findViewById(R.id.wvCoupons)).getLastLoadDataWithBaseURL().data;
		assertTrue(sCoupons.contains("coupon1.png") && !sCoupons.contains("coupon2.png"));
		// Choosing a location reloads the coupons WebView with that location's coupons only.
		locations.performItemClick(null, 1, 1);
		sCoupons = shadowOf((WebView)info.findViewById(R.id.wvCoupons)).getLastLoadDataWithBaseURL().data;
		assertTrue(sCoupons.contains("coupon2.png") && !sCoupons.contains("coupon1.png"));
		row.findViewById(R.id.btnMap).performClick();
		// The map intent carries the location's latitude and longitude with zoom 15.
		assertEquals("http://maps.google.com/maps?q=50.8,-1.09&z=15", shadowOf(info).getNextStartedActivity().getData().toString());

		// the ad's options menu: share by e-mail
		info.findViewById(R.id.btnOptions).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.rlPopupMask).getVisibility());
		ListView popup = (ListView)info.findViewById(R.id.lvPopup);
		View item = popup.getAdapter().getView(1, null, popup);
		// The leading space is part of the menu item's text.
		assertEquals(" Share via Email", ((TextView)item).getText().toString());
		popup.performItemClick(item, 1, 1);
		Intent chooser = shadowOf(info).getNextStartedActivity();
		assertEquals("Free Night Pharmacy coupons from " + ((Main)info.getApplication()).getCurrentIssue().description + "!",
				((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

		// related search by category, then the deal of the merchant found
		ReaderRun.button(info.findViewById(R.id.categoryButtons), "  Health  ").performClick();
		ListView related = (ListView)info.findViewById(R.id.lvSearchResults);
		assertEquals(View.VISIBLE, info.findViewById(R.id.rlSearchMask).getVisibility());
		((EditText)info.findViewById(R.id.editSearch)).setText("coffee");
		((EditText)info.findViewById(R.id.editSearch)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, related.getAdapter().getCount());
		related.performItemClick(null, 0, 0);
		assertEquals("Corner Cafe", ((TextView)info.findViewById(R.id.tvMerchantName)).getText().toString());
		// Picking a result reloads the info for that merchant, and the options button is hidden
		// with GONE.
		assertTrue(shadowOf((WebView)info.findViewById(R.id.wvMerchantInfo)).getLastLoadDataWithBaseURL().data.contains("Two breakfasts"));
		assertEquals(View.GONE, info.findViewById(R.id.btnOptions).getVisibility());

		// View Page goes back to the reader on the merchant's page
		info.findViewById(R.id.btnViewMerchantPage).performClick();
		// View Page finishes with result code 2. Passing that result back to the reader lands it
		// on page index 2.
		assertTrue(info.isFinishing());
		assertEquals(2, shadowOf(info).getResultCode());
		shadowOf(activity).receiveResult(intent, 2, shadowOf(info).getResultIntent());
		ReaderRun.settle();
		assertEquals(2, activity.m_gMainImage.getSelectedItemPosition());
	}

	/** Opens the merchant info of the ad of the page's single-merchant asset. */
	private static MerchantInfoActivity openCafe(GHI1Activity activity) throws Exception {
		// Two right swipes reach page index 2, whose biz2 asset has one merchant. The tap
		// therefore opens MerchantInfoActivity for ad2 directly, with no picker.
		activity.findViewById(R.id.vShader).performClick();
		ReaderRun.settle();
		activity.findViewById(R.id.btnRightSwipe).performClick();
		activity.findViewById(R.id.btnRightSwipe).performClick();
		ReaderRun.settle();
		ReaderRun.tapLink(activity, "assettag://biz2");
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("ad2", intent.getStringExtra("adId"));
		MerchantInfoActivity info = Robolectric.buildActivity(MerchantInfoActivity.class, intent).setup().get();
		ReaderRun.settle();
		return info;
	}

	private static void tapCoupon(MerchantInfoActivity info, String sHref) {
		WebView wv = (WebView)info.findViewById(R.id.wvCoupons);
		String sHtml = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		// The href must appear quoted with single or double quotes. The WebViewClient is then
		// driven as a real tap would drive it.
		assertTrue(sHtml.contains("href='" + sHref) || sHtml.contains("href=\"" + sHref));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, sHref);
	}

	@Test
	public void dealCouponAndAdMenus() throws Exception {
		// The provider is registered before the reader starts so the photo saves below can be
		// counted.
		AssetsTest.MediaProvider media = Robolectric.setupContentProvider(AssetsTest.MediaProvider.class, "media");
		GHI1Activity activity = startClipper("library-2026-01");
		MerchantInfoActivity info = openCafe(activity);
		// the deal opens in its own view
		String sCoupons = shadowOf((WebView)info.findViewById(R.id.wvCoupons)).getLastLoadDataWithBaseURL().data;
		assertTrue(sCoupons.contains("Breakfast for two"));
		// The deal link is cut from "deal:" up to the next double quote, so it has to be
		// double-quoted in that HTML.
		int i = sCoupons.indexOf("deal:");
		tapCoupon(info, sCoupons.substring(i, sCoupons.indexOf('"', i)));
		assertEquals(View.VISIBLE, info.findViewById(R.id.rlDTD).getVisibility());
		assertEquals("http://localhost:8765/pages/deal.html", shadowOf((WebView)info.findViewById(R.id.wvDTD)).getLastLoadedUrl());
		info.onBackPressed();
		assertEquals(View.GONE, info.findViewById(R.id.rlDTD).getVisibility());

		// the ad's menu from its link: Save to Photos puts the ad image from the server in the media store
		tapCoupon(info, "ad:ad2");
		ListView popup = (ListView)info.findViewById(R.id.lvPopup);
		assertEquals("Ad Options", ((TextView)info.findViewById(R.id.tvPopupTitle)).getText().toString());
		// Item 2 of the ad menu saves the ad image from the server. Saving finishes later, so
		// until() waits for its toast before the mask and byte checks.
		popup.performItemClick(popup.getAdapter().getView(2, null, popup), 2, 2);
		assertTrue(ReaderRun.until(() -> "The image has been saved to your image gallery.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, info.findViewById(R.id.rlPopupMask).getVisibility());
		assertTrue(media.lastImageBytes() > 0);

		// a coupon's menu: a web share opens in the share view, Back closes it
		Intent toPharmacy = new Intent(info.getIntent()).putExtra("adId", "ad1");
		MerchantInfoActivity pharmacy = Robolectric.buildActivity(MerchantInfoActivity.class, toPharmacy).setup().get();
		ReaderRun.settle();
		tapCoupon(pharmacy, "coupon:1001");
		ListView couponMenu = (ListView)pharmacy.findViewById(R.id.lvPopup);
		assertEquals("Coupon Options", ((TextView)pharmacy.findViewById(R.id.tvPopupTitle)).getText().toString());
		// Save to Photos puts the coupon image in the media store
		org.robolectric.shadows.ShadowToast.reset();
		// In the coupon menu, position 5 saves to photos, 4 mails and 8 opens the web share.
		couponMenu.performItemClick(couponMenu.getAdapter().getView(5, null, couponMenu), 5, 5);
		assertTrue(ReaderRun.until(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null));
		assertEquals(2, media.images.size());
		assertTrue(media.lastImageBytes() > 0);
		// with the server down nothing is saved, and the message says so
		ReaderRun.stopServer();
		tapCoupon(pharmacy, "coupon:1001");
		org.robolectric.shadows.ShadowToast.reset();
		couponMenu.performItemClick(couponMenu.getAdapter().getView(5, null, couponMenu), 5, 5);
		assertTrue(ReaderRun.until(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null));
		// With the server stopped the failure toast shows and the image count stays at 2.
		// ReaderRun.server() is called before the remaining steps.
		assertEquals("The image could not be saved.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(2, media.images.size());
		ReaderRun.server();
		// Share via Email links where its text says
		tapCoupon(pharmacy, "coupon:1001");
		couponMenu.performItemClick(couponMenu.getAdapter().getView(4, null, couponMenu), 4, 4);
		android.text.Spanned sMail = (android.text.Spanned)((Intent)shadowOf(pharmacy).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT);
		android.text.style.URLSpan link = sMail.getSpans(0, sMail.length(), android.text.style.URLSpan.class)[0];
		// The mail text is Spanned, and its first URLSpan covers exactly the characters of its own
		// URL.
		assertEquals(sMail.subSequence(sMail.getSpanStart(link), sMail.getSpanEnd(link)).toString(), link.getURL());
		tapCoupon(pharmacy, "coupon:1001");
		couponMenu.performItemClick(couponMenu.getAdapter().getView(8, null, couponMenu), 8, 8);
		assertEquals(View.VISIBLE, pharmacy.findViewById(R.id.rlShareMask).getVisibility());
		// offer 1001 is "qj" in the short code of the coupon's reader address
		String sShare = shadowOf((WebView)pharmacy.findViewById(R.id.wvShare)).getLastLoadedUrl();
		assertTrue(sShare, sShare.contains(java.net.URLEncoder.encode("https://www.offers.example/loid/qj", "UTF-8")));
		// Back closes the share view with GONE.
		pharmacy.onBackPressed();
		assertEquals(View.GONE, pharmacy.findViewById(R.id.rlShareMask).getVisibility());
	}

	@Test
	public void libraryModificationsRemoveSubscriptions() throws Exception {
		// the server library names reader-magazine in its library_modifications
		GHI1Activity activity = startClipper("library-2026-01", "reader-magazine");
		// The adapter reads the stored subscriptions after start: reader-magazine is gone and only
		// library-2026-01 remains. The adapter is opened before the query and closed after.
		com.calmevel.common.dataClasses.DBAdapter adapter = new com.calmevel.common.dataClasses.DBAdapter(activity);
		adapter.open();
		assertEquals(java.util.Arrays.asList("library-2026-01"), adapter.getSubscribedIssueIDs());
		adapter.close();
	}
}
