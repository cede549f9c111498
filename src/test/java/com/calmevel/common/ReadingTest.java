/*
 * Drives the reader activity under Robolectric to check page turning, the article list, Back
 * handling, the issue list with its details and magazine gallery, and bookmarks. Each test starts
 * the reader through ReaderRun, mostly by way of reading(), which first closes the issue list. It
 * then acts on views found by id and calls ReaderRun.settle to run pending main-looper work before
 * each assertion. Page positions are zero-based gallery positions, while the page label shows
 * one-based numbers. The Main application object keeps the last-read page and the current issue,
 * so later starts in the same test can check them.
 */
package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevel.common.Controls.BookmarkListView;
import com.calmevel.common.Controls.IssueListView;
import com.flurry.android.FlurryAgent;
import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** J2, J3, J4 and J8: reading, from the reader's own start. */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/**
	 * Starts the reader and returns it with the issue list hidden, so callers begin on the page
	 * view; the assertion stops the test early if the shade tap did not close the list.
	 */
	private static GHI1Activity reading() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		// the first start shows the issue list over the page; a tap on the shade closes it
		activity.findViewById(R.id.vShader).performClick();
		// Lets the posted work from the tap finish before visibility is read.
		ReaderRun.settle();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.ilvIssues).getVisibility());
		return activity;
	}

	/**
	 * Sends a synthetic horizontal swipe at y=200: a down at fromX, eight moves 5 ms apart at
	 * ninths of the distance, and an up at toX 45 ms after the down. For 300 to 20 the moves land
	 * at about 268.9, 237.8 and so on down to 51.1, so the view sees 280 px of leftward travel in
	 * 45 ms.
	 */
	private static void fling(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 8; i++) {
			// Dividing by 9 rather than 8 keeps the last move short of toX, so the up event still
			// carries a final step of movement.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 9, 200, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 45, MotionEvent.ACTION_UP, toX, 200, 0));
		// Settles so the page the fling selects is applied before the caller asserts on it.
		ReaderRun.settle();
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowSizedWebView.class)
	public void turnPages() throws Exception {
		GHI1Activity activity = reading();
		Main main = (Main)activity.getApplication();
		activity.findViewById(R.id.btnRightSwipe).performClick();
		// Position 1 is the second page: the label shows it one-based as "Page 2", while Main
		// stores the zero-based index.
		assertEquals(1, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals("Page 2", ((TextView)activity.findViewById(R.id.tvPage)).getText().toString());
		assertEquals(1, main.getLastReadPage());
		// page 2 of 3: both hints, as there is a page before and a page after, show as the screen draws
		ReaderRun.settle(100);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvLeftSwipe).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvRightSwipe).getVisibility());
		ReaderRun.settle();

		// after 30 s on the page, Page_Viewed reaches Flurry
		FlurryAgent.events.clear();
		// idleFor moves the main looper's clock on 31 s, just past the 30 s mark, running any
		// delayed posts due by then; the newest recorded event is read because earlier ones were
		// cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		Map<String, String> event = FlurryAgent.events.get(FlurryAgent.events.size() - 1);
		assertEquals("Page_Viewed", event.get("event"));
		// The page at position 1 is reported with PageID p2.
		assertEquals("p2", event.get("PageID"));
		assertEquals(activity.getString(R.string.app_name), event.get("Shell"));

		// a fling on the page turns it
		fling(activity.m_gMainImage, 300, 20);
		// A right-to-left fling, from 300 to 20, moves forward one page, from position 1 to 2, and
		// Main's last-read page follows.
		assertEquals(2, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(2, main.getLastReadPage());
		// The left button goes back one page, and the last-read page follows each turn, not only
		// forward ones.
		activity.findViewById(R.id.btnLeftSwipe).performClick();
		assertEquals(1, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(1, main.getLastReadPage());

		// a second start opens the last-read page
		GHI1Activity second = ReaderRun.startReader();
		// The new activity opens at position 1 because Main kept the last page read.
		assertEquals(1, second.m_gMainImage.getSelectedItemPosition());
	}

	/**
	 * A tap on the page link marked !mainImage! opens the article list together with the toolbar.
	 */
	@Test
	public void articleList() throws Exception {
		GHI1Activity activity = reading();
		ReaderRun.tapLink(activity, "!mainImage!");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlArticles).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlToolbar).getVisibility());
		ListView alv = (ListView)activity.findViewById(R.id.alvArticles);
		// rows: Issues, Bookmarks, then the articles
		assertEquals(4, alv.getAdapter().getCount());
		View row = alv.getAdapter().getView(3, null, alv);
		assertEquals("The night shift", ((TextView)row.findViewById(R.id.tvArticle)).getText().toString());

		// Picking the article jumps to the page at position 1 and hides the list.
		alv.performItemClick(row, 3, 3);
		ReaderRun.settle();
		assertEquals(1, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlArticles).getVisibility());

		// a long press opens it too; the Issues row opens the issue list
		ReaderRun.page(activity).onLongPress(null);
		ReaderRun.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlArticles).getVisibility());
		// The Issues row is row 0; a null view works here because the handler only uses the
		// position.
		alv.performItemClick(null, 0, 0);
		ReaderRun.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ilvIssues).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlIssueDetails).getVisibility());
	}

	/**
	 * On the page, the first Back opens the article list instead of leaving, and the second asks
	 * in a dialog whose positive answer finishes the activity.
	 */
	@Test
	public void backOpensTheArticlesThenAsksToClose() throws Exception {
		GHI1Activity activity = reading();
		activity.onBackPressed();
		ReaderRun.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlArticles).getVisibility());
		activity.onBackPressed();
		assertEquals(activity.getString(R.string.close_app), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ReaderRun.answer(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	/**
	 * The w800dp-h1280dp qualifier gives a tablet-sized screen, which is what makes the large
	 * cover appear beside the list.
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w800dp-h1280dp")
	public void issuesDetailsAndMagazines() throws Exception {
		// Uses startReader rather than reading(), so the issue list shown on first start stays
		// open.
		GHI1Activity activity = ReaderRun.startReader();
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		assertEquals(View.VISIBLE, ilv.getVisibility());
		// the current issue's magazine, though the library has another after it
		assertEquals("reader-magazine", ilv.getMagazine().id);
		// two header rows, then the issues of the magazine
		assertEquals(4, ilv.getAdapter().getCount());
		// Row 3 is the second issue after the two header rows; it is not installed, hence
		// DOWNLOAD.
		ilv.performItemClick(null, 3, 3);
		ReaderRun.settle();
		assertEquals("February 2026 / 2026-02-01 Vol. 2", ((TextView)activity.findViewById(R.id.tvIssueTitle)).getText().toString());
		// The description is split with the platform line separator, so the expected text is built
		// from System.getProperty rather than a literal newline.
		assertEquals("Wound care" + System.getProperty("line.separator") + "and more", ((TextView)activity.findViewById(R.id.tvIssueDesc)).getText().toString());
		assertEquals("DOWNLOAD", ((TextView)activity.findViewById(R.id.btnViewIssue)).getText().toString());
		// on a tablet the large cover from the library folder shows beside the list
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ivLargeIssue).getVisibility());
		assertTrue(((android.widget.ImageView)activity.findViewById(R.id.ivLargeIssue)).getDrawable() != null);

		// Row 2 is the installed issue, so the button reads VIEW ISSUE, and pressing it hides the
		// list and makes that issue current.
		ilv.performItemClick(null, 2, 2);
		ReaderRun.settle();
		assertEquals("VIEW ISSUE", ((TextView)activity.findViewById(R.id.btnViewIssue)).getText().toString());
		activity.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.settle();
		assertEquals(View.INVISIBLE, ilv.getVisibility());
		assertEquals("library-2026-01", ((Main)activity.getApplication()).getCurrentIssue().id);

		// "View Magazines" opens the magazine gallery; a pick shows that magazine's issues
		ReaderRun.tapLink(activity, "!mainImage!");
		((ListView)activity.findViewById(R.id.alvArticles)).performItemClick(null, 0, 0);
		ReaderRun.settle();
		// The Issues row of the article list reopens the issue list, whose gallery button is found
		// by its two-line label.
		ReaderRun.button(ilv, "View\nMagazines").performClick();
		ReaderRun.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mgMagazines).getVisibility());
		((android.widget.AdapterView<?>)activity.findViewById(R.id.mgMagazines)).performItemClick(null, 0, 0);
		ReaderRun.settle();
		// Picking gallery position 0 hides the gallery and shows the issue list again for that
		// magazine, the reader's own.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mgMagazines).getVisibility());
		assertEquals(View.VISIBLE, ilv.getVisibility());
		assertEquals("reader-magazine", ilv.getMagazine().id);
	}

	/**
	 * Row 1 of the article list is Bookmarks: with none saved it only shows a toast. A bookmark is
	 * then added and reopened from the list, and finally deleted.
	 */
	@Test
	public void bookmarks() throws Exception {
		GHI1Activity activity = reading();
		ListView alv = (ListView)activity.findViewById(R.id.alvArticles);
		// none yet
		ReaderRun.tapLink(activity, "!mainImage!");
		alv.performItemClick(null, 1, 1);
		ReaderRun.settle();
		assertEquals(activity.getString(R.string.no_bookmarks), ShadowToast.getTextOfLatestToast());

		// The bookmark is taken on position 1, then the test returns to position 0, so the later
		// jump back to 1 shows that the bookmark list moved the page.
		activity.findViewById(R.id.btnRightSwipe).performClick();
		activity.findViewById(R.id.ivBookmark).performClick();
		assertEquals(activity.getString(R.string.bookmark_added), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.ivBookmark).performClick();
		// A second tap on the same page does not add a duplicate, which is why the list later
		// holds one row.
		assertEquals(activity.getString(R.string.already_bookmark), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.btnLeftSwipe).performClick();
		ReaderRun.settle();

		ReaderRun.tapLink(activity, "!mainImage!");
		alv.performItemClick(null, 1, 1);
		ReaderRun.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llBookmarkListOverlay).getVisibility());
		BookmarkListView blv = (BookmarkListView)activity.findViewById(R.id.lvBookmarkListView);
		assertEquals(1, blv.getAdapter().getCount());
		View row = blv.getAdapter().getView(0, null, blv);
		assertTrue(((TextView)row.findViewById(R.id.tvListItemText)).getText().toString().endsWith("Page 2"));
		blv.performItemClick(row, 0, 0);
		ReaderRun.settle();
		assertEquals(1, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.llBookmarkListOverlay).getVisibility());

		// delete it from the list
		ReaderRun.tapLink(activity, "!mainImage!");
		alv.performItemClick(null, 1, 1);
		ReaderRun.settle();
		row = blv.getAdapter().getView(0, null, blv);
		row.findViewById(R.id.ivDeleteBookmark).performClick();
		// Deleting from a row updates the adapter at once, with no settle needed.
		assertEquals(0, blv.getAdapter().getCount());
		activity.findViewById(R.id.btnCloseBookmarkList).performClick();
		// isShown is false when the overlay or any of its parents is not visible.
		assertFalse(activity.findViewById(R.id.llBookmarkListOverlay).isShown());
	}
}
