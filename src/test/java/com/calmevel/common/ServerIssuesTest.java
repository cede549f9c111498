/*
 * Exercises downloading, viewing, removing and updating issues from the content server run through
 * ReaderRun, and the PackageManager activity that lists server packages. Tests start the reader,
 * pick rows in the issue list, press its buttons and answer the alert dialogs through ReaderRun.
 * They then check the install folder under the external cache dir, Main's current issue and the
 * bookmark database. Dialog text is taken from the latest Robolectric alert dialog, so a step
 * whose dialog matters resets that record first. Downloads run in the background, so each test
 * waits with ReaderRun.until, whose boolean result the assertions check.
 */
package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calmevel.common.Controls.IssueListView;
import com.calmevel.common.dataClasses.DBAdapter;
import com.calmevel.common.dataClasses.Mspec;
import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;

/** J5, J6, J7 and J13: issues from the content server, from the reader's own start. */
@RunWith(RobolectricTestRunner.class)
public class ServerIssuesTest {

	/**
	 * Reads the message of the newest alert dialog; the until conditions call it again on each
	 * check, so it always reflects the latest dialog shown.
	 */
	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * Path of one folder inside the install folder under the external cache dir; the reader
	 * installs by issue id, while PackageManager installs use id.version names.
	 */
	private static File installed(GHI1Activity activity, String sFolder) {
		return new File(activity.getExternalCacheDir(), activity.getString(R.string.install_folder) + "/" + sFolder);
	}

	/** Selects the issue at this row of the issue list, View, and agrees to the download. */
	private static void download(GHI1Activity activity, int iRow) {
		// Clears the dialog record so the prompt agreeToDownload answers is the one from this
		// click, not an older dialog.
		ShadowAlertDialog.reset();
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		ilv.performItemClick(null, iRow, iRow);
		ReaderRun.settle();
		// Guards that the chosen row is an issue not yet installed.
		assertEquals("DOWNLOAD", ((TextView)activity.findViewById(R.id.btnViewIssue)).getText().toString());
		activity.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.agreeToDownload(activity);
	}

	/** Shows the issues of the library's magazine at this place, picked in the magazine gallery. */
	private static void pickMagazine(GHI1Activity activity, int iMagazine) {
		// The magazine gallery is reached through the issue list's button, found by its label; the
		// pick then shows that magazine's issues.
		ReaderRun.button(activity.findViewById(R.id.ilvIssues), "View\nMagazines").performClick();
		ReaderRun.settle();
		((android.widget.AdapterView<?>)activity.findViewById(R.id.mgMagazines)).performItemClick(null, iMagazine, iMagazine);
		ReaderRun.settle();
	}

	@Test
	public void downloadAndRemoveAnIssue() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		Main main = (Main)activity.getApplication();
		// Row 3 is the first magazine's second issue, the one not yet installed.
		download(activity, 3);
		assertTrue(new File(installed(activity, "library-2026-02"), "content.xml").exists());
		// Only the unpacked folder is left; no .nupkg package file remains in the install folder.
		assertFalse(new File(installed(activity, "library-2026-02.1.0.nupkg").getPath()).exists());
		// the issue whose pages are shown stays current, also after a download for the second magazine
		assertEquals("library-2026-01", main.getCurrentIssue().id);
		// In the second magazine, row 2 is its first issue after the two header rows.
		pickMagazine(activity, 1);
		download(activity, 2);
		assertTrue(new File(installed(activity, "library-digest-1"), "content.xml").exists());
		assertEquals("library-2026-01", main.getCurrentIssue().id);

		// View opens February's pages
		pickMagazine(activity, 0);
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		ilv.performItemClick(null, 3, 3);
		ReaderRun.settle();
		activity.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.settle();
		assertEquals("library-2026-02", main.getCurrentIssue().id);
		// The downloaded issue has two pages.
		assertEquals(2, activity.m_gMainImage.getCount());
		activity.findViewById(R.id.btnRightSwipe).performClick();
		// A bookmark on its second page gives the later Remove a bookmark to delete.
		activity.findViewById(R.id.ivBookmark).performClick();

		// a second start shows its details; Remove removes it, files and bookmarks, back to the default issue
		GHI1Activity second = ReaderRun.startReader();
		// The second start shows the details of the current issue, which is now the downloaded
		// one.
		assertEquals("February 2026 / 2026-02-01 Vol. 2", ((TextView)second.findViewById(R.id.tvIssueTitle)).getText().toString());
		assertEquals(View.VISIBLE, second.findViewById(R.id.btnRemoveIssue).getVisibility());
		second.findViewById(R.id.btnRemoveIssue).performClick();
		assertEquals("Are you sure you would like to remove the selected issue?", message());
		ReaderRun.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(installed(second, "library-2026-02").exists());
		assertTrue(new File(installed(second, "library-2026-01"), "content.xml").exists());
		assertEquals("library-2026-01", main.getCurrentIssue().id);
		// The issue list is back to its two entries.
		assertEquals(2, main.issueList.size());
		assertEquals("DOWNLOAD", ((TextView)second.findViewById(R.id.btnViewIssue)).getText().toString());
		// Reads the bookmark table directly through a new DBAdapter to confirm that Remove deleted
		// the bookmark with the issue.
		DBAdapter adapter = new DBAdapter(activity);
		adapter.open();
		assertEquals(0, adapter.getAllBookmarks().size());
		adapter.close();
		// a closed adapter opens again for the next lookup
		assertEquals(0, adapter.getAllBookmarks().size());
		adapter.close();
	}

	@Test
	public void aCancelledRemoveKeepsTheIssueShown() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		download(activity, 3);
		// the cached library lists its newest issue first
		java.nio.file.Path content = new File(activity.getCacheDir(), "library/content.xml").toPath();
		String sXml = new String(java.nio.file.Files.readAllBytes(content), "ISO-8859-1");
		int iJan = sXml.indexOf("<issueRef id=\"library-2026-01\">"), iFeb = sXml.indexOf("<issueRef id=\"library-2026-02\">");
		int iEnd = sXml.indexOf("</issueRef>", iFeb) + "</issueRef>".length();
		// Moves the block of the second issue in front of the first: the text before the first
		// issue, then the second issue's block, then the first issue up to where the second began,
		// then the rest. After this reorder, row 2 of the list is the downloaded issue.
		sXml = sXml.substring(0, iJan) + sXml.substring(iFeb, iEnd) + sXml.substring(iJan, iFeb) + sXml.substring(iEnd);
		java.nio.file.Files.write(content, sXml.getBytes("ISO-8859-1"));

		GHI1Activity second = ReaderRun.startReader();
		((IssueListView)second.findViewById(R.id.ilvIssues)).performItemClick(null, 2, 2);
		ReaderRun.settle();
		assertEquals("February 2026 / 2026-02-01 Vol. 2", ((TextView)second.findViewById(R.id.tvIssueTitle)).getText().toString());
		second.findViewById(R.id.btnRemoveIssue).performClick();
		// The negative answer keeps both the folder and the current issue.
		ReaderRun.answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("library-2026-01", ((Main)second.getApplication()).getCurrentIssue().id);
		assertTrue(installed(second, "library-2026-02").exists());
	}

	@Test
	public void withoutNetworkDownloadAndUpdateAskForIt() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		ilv.performItemClick(null, 3, 3);
		ReaderRun.settle();
		// Going offline only after the details load means the View press itself meets the missing
		// network.
		ReaderRun.offline();
		activity.findViewById(R.id.btnViewIssue).performClick();
		assertEquals(activity.getString(R.string.network_required), message());

		// Update asks for it too, and keeps the installed issue
		ShadowAlertDialog.reset();
		ilv.performItemClick(null, 2, 2);
		ReaderRun.settle();
		// The installed issue at row 2 offers Update, which also needs the network and leaves the
		// installed files as they were.
		activity.findViewById(R.id.btnUpdateIssue).performClick();
		assertEquals(activity.getString(R.string.network_required), message());
		assertTrue(new File(installed(activity, "library-2026-01"), "content.xml").exists());
		assertEquals("VIEW ISSUE", ((TextView)activity.findViewById(R.id.btnViewIssue)).getText().toString());
	}

	@Test
	public void notEnoughSpaceDownloadsNothing() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		// Registers the external cache dir as 100 blocks with 0 free and 0 available, so any space
		// check finds no room.
		ShadowStatFs.registerStats(activity.getExternalCacheDir(), 100, 0, 0);
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		ilv.performItemClick(null, 3, 3);
		ReaderRun.settle();
		activity.findViewById(R.id.btnViewIssue).performClick();
		// Waits for the download prompt, whose message begins "This issue is a"; agreeing still
		// installs nothing.
		assertTrue(ReaderRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message().startsWith("This issue is a")));
		ReaderRun.answer(DialogInterface.BUTTON_POSITIVE);
		// A condition that is never true makes until wait its full 3000 ms, giving background work
		// time to finish before the test checks that nothing was written.
		ReaderRun.until(() -> false, 3000);
		assertFalse(installed(activity, "library-2026-02").exists());
		assertEquals("DOWNLOAD", ((TextView)activity.findViewById(R.id.btnViewIssue)).getText().toString());
	}

	@Test
	public void updateCheckAndUpdate() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		// the feed has version 1.1 of the bundled issue
		assertEquals(activity.getString(R.string.update_msg), message());
		AlertDialog updateDialog = ShadowAlertDialog.getLatestAlertDialog();
		ReaderRun.answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(updateDialog.isShowing());
		IssueListView ilv = (IssueListView)activity.findViewById(R.id.ilvIssues);
		assertEquals(View.VISIBLE, ilv.getVisibility());
		ilv.performItemClick(null, 2, 2);
		ReaderRun.settle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnUpdateIssue).getVisibility());
		// The child with id 4 in the installed issue's row is visible while an update is pending.
		assertEquals(View.VISIBLE, ((View)ilv.getAdapter().getView(2, null, ilv).findViewById(4)).getVisibility());

		activity.findViewById(R.id.btnUpdateIssue).performClick();
		// Update deletes the installed content before the download prompt appears.
		assertFalse(new File(installed(activity, "library-2026-01"), "content.xml").exists());
		assertTrue(ReaderRun.until(() -> message().startsWith("This issue is a")));
		ReaderRun.answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ReaderRun.until(() -> new File(installed(activity, "library-2026-01"), "content.xml").exists()
				&& "VIEW ISSUE".equals(((TextView)activity.findViewById(R.id.btnViewIssue)).getText().toString())));
		// Mspec reads the version from the reinstalled folder, confirming the feed's 1.1 replaced
		// 1.0.
		assertEquals("1.1", Mspec.getIssueMspec(installed(activity, "library-2026-01").getPath()).version);
		activity.findViewById(R.id.btnViewIssue).performClick();
		ReaderRun.settle();
		assertEquals("January 2026 (revised)", ((Main)activity.getApplication()).getCurrentIssue().title);
	}

	@Test
	public void packageManager() throws Exception {
		// the stand-in gives a package's file time as its creation time
		new File("target/server/packages/library-2026-02.1.0.nupkg").setLastModified(java.time.Instant.parse("2026-03-20T14:05:00Z").toEpochMilli());
		// Starting the reader first sets up the server and the bundled issue before PackageManager
		// is launched on its own intent.
		ReaderRun.startReader();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName("com.pelbevio.nursecomunbound", "com.calmevel.common.PackageManager"));
		PackageManager pm = Robolectric.buildActivity(PackageManager.class, intent).setup().get();
		ListView lv = (ListView)pm.findViewById(R.id.lvPackages);
		assertTrue(ReaderRun.until(() -> lv.getAdapter() != null));
		// Six rows fill the list once its adapter arrives asynchronously, hence the wait above.
		assertEquals(6, lv.getAdapter().getCount());
		// A row reads: package id, two spaces, the installed version in parentheses, then a
		// newline and the server's version.
		assertTrue(row(lv, 1), row(lv, 1).startsWith("library-2026-01  (Version 1.0 Installed)\nVersion 1.1"));

		// February: details, Install; the list then shows it installed
		lv.performItemClick(null, 3, 3);
		assertEquals("library-2026-02  Version 1.0", ((TextView)pm.findViewById(R.id.tvTitle)).getText().toString());
		// The created time comes from the modification time set on the package file at the start
		// of the test.
		assertEquals("3/20/2026 2:05 PM", ((TextView)pm.findViewById(R.id.tvCreated)).getText().toString());
		assertEquals("Install", ((TextView)pm.findViewById(R.id.btnInstall)).getText().toString());
		pm.findViewById(R.id.btnInstall).performClick();
		// Installs made here go to an id.version folder, unlike the reader's plain id folders.
		File feb = new File(pm.getExternalCacheDir(), pm.getString(R.string.install_folder) + "/library-2026-02.1.0");
		assertTrue(ReaderRun.until(() -> row(lv, 3).startsWith("library-2026-02  (Version 1.0 Installed)")));
		assertTrue(new File(feb, "content.xml").exists());
		lv.performItemClick(null, 3, 3);
		assertEquals("Remove", ((TextView)pm.findViewById(R.id.btnInstall)).getText().toString());

		// January: Update replaces it, Remove deletes the updated one
		lv.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, pm.findViewById(R.id.btnUpdate).getVisibility());
		pm.findViewById(R.id.btnUpdate).performClick();
		File jan = new File(pm.getExternalCacheDir(), pm.getString(R.string.install_folder) + "/library-2026-01.1.1");
		assertTrue(ReaderRun.until(() -> row(lv, 1).startsWith("library-2026-01  (Version 1.1 Installed)")));
		assertTrue(new File(jan, "content.xml").exists());
		// Update removes the old plain-id folder as well as installing the new version.
		assertFalse(new File(pm.getExternalCacheDir(), pm.getString(R.string.install_folder) + "/library-2026-01").exists());
		lv.performItemClick(null, 1, 1);
		assertEquals("Remove", ((TextView)pm.findViewById(R.id.btnInstall)).getText().toString());
		pm.findViewById(R.id.btnInstall).performClick();
		assertFalse(jan.exists());
	}

	/**
	 * Text of one package row; the adapter's row views are TextViews.
	 */
	private static String row(ListView lv, int iRow) {
		return ((TextView)lv.getAdapter().getView(iRow, null, lv)).getText().toString();
	}
}
