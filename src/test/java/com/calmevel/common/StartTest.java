/*
 * Checks four starts from the launcher, each set up through ReaderRun first: a working server, a
 * subscription made beforehand, no network, and a stopped server. Afterwards it reads the result
 * from Main's library and current issue, the activity's gallery, the subscription table, or the
 * latest alert dialog.
 */
package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J1: the start from the launcher to the default issue's first page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startLoadsServerLibraryAndShowsFirstPage() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		Main main = (Main)activity.getApplication();
		// The library title shows where the library came from: here the server, in the offline
		// test the bundled one.
		assertEquals("Library from the server", main.library.title);
		assertEquals("library-2026-01", main.getCurrentIssue().id);
		assertEquals(0, activity.m_gMainImage.getSelectedItemPosition());
		// Position 0 is the first page, and the count is the default issue's three pages.
		assertEquals(3, activity.m_gMainImage.getCount());
	}

	@Test
	public void libraryModificationRemovesSubscription() throws Exception {
		ReaderRun.subscribe("reader-magazine");
		GHI1Activity activity = ReaderRun.startReader();
		com.calmevel.common.dataClasses.DBAdapter adapter = new com.calmevel.common.dataClasses.DBAdapter(activity);
		// The adapter must be opened before it is queried and closed after.
		adapter.open();
		// The subscription made before the start has to be gone once the start has loaded the
		// library.
		assertEquals(0, adapter.getSubscribedIssueIDs().size());
		adapter.close();
	}

	@Test
	public void withoutNetworkTheBundledLibraryIsUsed() throws Exception {
		ReaderRun.offline();
		GHI1Activity activity = ReaderRun.startReader();
		Main main = (Main)activity.getApplication();
		assertEquals("Bundled library", main.library.title);
		assertEquals("library-2026-01", main.getCurrentIssue().id);
	}

	@Test
	public void serverDownShowsLibraryError() throws Exception {
		ReaderRun.stopServer();
		GHI1Activity activity = ReaderRun.start().get();
		// Asserting until's result makes the test fail if no dialog ever appears.
		assertTrue(ReaderRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.library_error), shadowOf(dialog).getMessage().toString());
		// No gallery is found because the layout holding gMainImage was never shown.
		assertEquals(null, activity.findViewById(R.id.gMainImage));
	}
}
