package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.calmevel.common.dataClasses.DBHelper;
import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J18: the clipper, from the reader's own start in clipper mode. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSizedWebView.class)
public class ClipperTest {

	/** Clipper mode, with the issues the app that opens the clipper subscribed to. */
	private static GHI1Activity startClipper(String... ids) throws Exception {
		Main main = (Main)RuntimeEnvironment.getApplication();
		main.isClipper = true;
		android.database.sqlite.SQLiteDatabase db = new DBHelper(main).getWritableDatabase();
		for (String sId : ids) {
			db.execSQL("insert into SubscriberDB (issueID) values (?)", new Object[] { sId });
		}
		db.close();
		return ReaderRun.startReader();
	}

	@Test
	public void subscribedIssuesUpdateCheckAndPreview() throws Exception {
		GHI1Activity activity = startClipper("library-2026-01", "library-2026-02");
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		assertEquals(2, ilv.getIssueRefs().size());
		assertEquals("library-2026-02", ilv.getIssueRefs().get(1).id);
		// issue_url's feed has version 1.1 of the installed 1.0
		assertTrue(((Main)activity.getApplication()).getCurrentIssue().hasUpdate);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpdateIssue).getVisibility());

		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnPreview).getVisibility());
		activity.findViewById(R.id.btnPreview).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlPreviewMask).getVisibility());
		assertTrue(shadowOf((WebView)activity.findViewById(R.id.wvPreview)).getLastLoadedUrl().endsWith("&issue=library-2026-01"));
		activity.onBackPressed();
		assertEquals(View.GONE, activity.findViewById(R.id.rlPreviewMask).getVisibility());

		// Additional Issues ends the clipper reader
		ReaderRun.button(ilv, "View\nMagazines").performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void merchantSearchInTheReader() throws Exception {
		GHI1Activity activity = startClipper("library-2026-01");
		activity.findViewById(R.id.vShader).performClick();
		ReaderRun.settle();
		activity.findViewById(R.id.btnRightSwipe).performClick();
		ReaderRun.tapLink(activity, "!mainImage!");
		ListView alv = (ListView)activity.findViewById(R.id.alvArticles);
		alv.performItemClick(null, 2, 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSearchMask).getVisibility());
		((EditText)activity.findViewById(R.id.etMSearch)).setText("chemist");
		activity.findViewById(R.id.btnMSearch).performClick();
		ListView results = (ListView)activity.findViewById(R.id.lvMSearch);
		assertEquals(1, results.getAdapter().getCount());
		results.performItemClick(null, 0, 0);
		ReaderRun.settle();
		assertEquals(0, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(View.GONE, activity.findViewById(R.id.rlSearchMask).getVisibility());

		activity.findViewById(R.id.btnDoubleTake).performClick();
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
		ListView merchants = (ListView)((ViewGroup)((ViewGroup)root.findViewById(5)).getChildAt(0)).getChildAt(1);
		int iPharmacy = "Night Pharmacy".equals(merchants.getAdapter().getItem(0)) ? 0 : 1;
		merchants.performItemClick(null, iPharmacy, iPharmacy);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("ad1", intent.getStringExtra("adId"));
		MerchantInfoActivity info = Robolectric.buildActivity(MerchantInfoActivity.class, intent).setup().get();
		ReaderRun.settle();
		assertEquals("Night Pharmacy", ((TextView)info.findViewById(R.id.tvMerchantName)).getText().toString());
		assertTrue(ReaderRun.until(() -> ((ImageView)info.findViewById(R.id.ivMerchantLogo)).getDrawable() != null));

		// locations: the first one's coupons, phone and hours
		ListView locations = (ListView)info.findViewById(R.id.lvLocations);
		assertEquals(2, locations.getAdapter().getCount());
		View row = locations.getAdapter().getView(0, null, locations);
		assertEquals("(555) 123-4567", ((TextView)row.findViewById(R.id.tvPhone)).getText().toString());
		assertEquals("Mon-Fri 8-20\r\nSat 9-17", ((TextView)row.findViewById(R.id.tvHours)).getText().toString());
		assertEquals("N/A", ((TextView)locations.getAdapter().getView(1, null, locations).findViewById(R.id.tvHours)).getText().toString());
		String sCoupons = shadowOf((WebView)info.findViewById(R.id.wvCoupons)).getLastLoadDataWithBaseURL().data;
		assertTrue(sCoupons.contains("coupon1.png") && !sCoupons.contains("coupon2.png"));
		locations.performItemClick(null, 1, 1);
		sCoupons = shadowOf((WebView)info.findViewById(R.id.wvCoupons)).getLastLoadDataWithBaseURL().data;
		assertTrue(sCoupons.contains("coupon2.png") && !sCoupons.contains("coupon1.png"));
		row.findViewById(R.id.btnMap).performClick();
		assertEquals("http://maps.google.com/maps?q=50.8,-1.09&z=15", shadowOf(info).getNextStartedActivity().getData().toString());

		// the ad's options menu: share by e-mail
		info.findViewById(R.id.btnOptions).performClick();
		assertEquals(View.VISIBLE, info.findViewById(R.id.rlPopupMask).getVisibility());
		ListView popup = (ListView)info.findViewById(R.id.lvPopup);
		View item = popup.getAdapter().getView(1, null, popup);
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
		info.onSearchClicked(null);
		assertEquals(1, related.getAdapter().getCount());
		related.performItemClick(null, 0, 0);
		assertEquals("Corner Cafe", ((TextView)info.findViewById(R.id.tvMerchantName)).getText().toString());
		assertTrue(shadowOf((WebView)info.findViewById(R.id.wvMerchantInfo)).getLastLoadDataWithBaseURL().data.contains("Two breakfasts"));
		assertEquals(View.GONE, info.findViewById(R.id.btnOptions).getVisibility());

		// View Page goes back to the reader on the merchant's page
		info.findViewById(R.id.btnViewMerchantPage).performClick();
		assertTrue(info.isFinishing());
		assertEquals(2, shadowOf(info).getResultCode());
		shadowOf(activity).receiveResult(intent, 2, shadowOf(info).getResultIntent());
		ReaderRun.settle();
		assertEquals(2, activity.m_gMainImage.getSelectedItemPosition());
	}
}
