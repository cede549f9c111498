package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** J9, J10 and J11: page assets, video and the toolbar, from the reader's own start. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

	/** The phone's media store, which takes the saved images, and the bytes written to them. */
	public static class MediaProvider extends android.content.ContentProvider {
		/**
		 * images keeps each insert's values in order, and its size doubles as the id in the uri
		 * each insert returns; files maps those ids to the backing files.
		 */
		final java.util.List<android.content.ContentValues> images = new java.util.ArrayList<android.content.ContentValues>();
		final java.util.Map<String, File> files = new java.util.HashMap<String, File>();

		public boolean onCreate() { return true; }
		/**
		 * The returned uri ends with the 1-based count, so the second insert on .../media returns
		 * .../media/2; openFile and lastImageBytes use that segment as the key.
		 */
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			images.add(values);
			return android.net.Uri.withAppendedPath(uri, String.valueOf(images.size()));
		}
		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String sMode) throws java.io.FileNotFoundException {
			// Each opened uri is backed by a cache file named "media" plus its last segment, so
			// bytes written through the descriptor land in a real file whose length can be
			// measured.
			File f = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
			files.put(uri.getLastPathSegment(), f);
			return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.parseMode(sMode));
		}
		/** The bytes written to the image inserted last, or 0. */
		long lastImageBytes() {
			// Finds the file of the latest insert through the images count. It returns 0 if
			// nothing was inserted or the last image was never opened.
			File f = files.get(String.valueOf(images.size()));
			return f == null ? 0 : f.length();
		}
		/**
		 * These operations are unused by the tests: queries and type lookups return null, and
		 * changes report zero rows.
		 */
		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) { return null; }
		public String getType(android.net.Uri uri) { return null; }
		public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
	}

	private static MediaProvider s_media;

	private static GHI1Activity readingPage(int iPage) throws Exception {
		// The provider is registered before the reader starts so that this test's media-store
		// writes reach this instance.
		s_media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		GHI1Activity activity = ReaderRun.startReader();
		activity.findViewById(R.id.vShader).performClick();
		ReaderRun.settle();
		// iPage right swipes from the first page: readingPage(2) taps btnRightSwipe twice and
		// lands on page index 2.
		for (int i = 0; i < iPage; i++) {
			activity.findViewById(R.id.btnRightSwipe).performClick();
		}
		ReaderRun.settle();
		return activity;
	}

	/**
	 * E-mail actions start a chooser. The helper asserts that, then unwraps the real intent
	 * inside; it fails with an exception if no activity was started.
	 */
	private static Intent chosen(GHI1Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	private static WebView verbView(GHI1Activity activity) {
		return (WebView)activity.findViewById(R.id.wvVerbOpen);
	}

	/**
	 * A link with a single action opens the web overlay at once, with its title and address, and
	 * Close hides it with INVISIBLE.
	 */
	@Test
	public void oneVerbActsAtOnce() throws Exception {
		GHI1Activity activity = readingPage(0);
		ReaderRun.tapLink(activity, "assettag://web1");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.llVerbImageViewOverlay).getVisibility());
		assertEquals("Welcome", ((TextView)activity.findViewById(R.id.tvVerbTitle)).getText().toString());
		assertEquals("http://localhost:8765/pages/welcome.html", shadowOf(verbView(activity)).getLastLoadedUrl());
		activity.findViewById(R.id.btnCloseVerbViewOverlay).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.llVerbImageViewOverlay).getVisibility());
		// a secure address opens as given
		ReaderRun.tapLink(activity, "assettag://web2");
		assertEquals("https://www.reader.example/care", shadowOf(verbView(activity)).getLastLoadedUrl());
	}

	/**
	 * A link with several actions shows a button for each plus Cancel. E-mail builds a chooser
	 * carrying subject, recipient array and text, then hides the overlay.
	 */
	@Test
	public void severalVerbsShowTheirButtons() throws Exception {
		GHI1Activity activity = readingPage(0);
		ReaderRun.tapLink(activity, "assettag://multi1");
		View overlay = activity.findViewById(R.id.rlVerbOverlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertNotNull(ReaderRun.button(overlay, activity.getString(R.string.open_asset)));
		assertNotNull(ReaderRun.button(overlay, "Cancel"));
		ReaderRun.button(overlay, activity.getString(R.string.email_asset)).performClick();
		Intent mail = chosen(activity);
		assertEquals("About Checklist", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Recipients arrive as a String array, in this order.
		assertEquals(Arrays.asList("editor@reader.example", "desk@reader.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Shift checklist", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		assertEquals(View.INVISIBLE, overlay.getVisibility());

		// The second tap shows the overlay again after E-mail hid it. Open then loads the asset's
		// text as HTML data, not as a URL.
		ReaderRun.tapLink(activity, "assettag://multi1");
		ReaderRun.button(overlay, activity.getString(R.string.open_asset)).performClick();
		assertTrue(shadowOf(verbView(activity)).getLastLoadDataWithBaseURL().data.contains("Shift checklist"));
	}

	@Test
	public void pageJumpAndReturn() throws Exception {
		GHI1Activity activity = readingPage(1);
		WebView page = ReaderRun.page(activity);
		// The page HTML is first checked to hold the link, so the client call that follows stands
		// for a real tap.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("href=\"assettag://jump1\""));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "assettag://jump1");
		// The jump lands on page index 2. The return button's tag holds the index left, "1", and
		// clicking it goes back there and hides itself.
		assertEquals(2, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlJumpReturn).getVisibility());
		assertEquals("1", activity.findViewById(R.id.btnJumpReturn).getTag());
		activity.findViewById(R.id.btnJumpReturn).performClick();
		ReaderRun.settle();
		assertEquals(1, activity.m_gMainImage.getSelectedItemPosition());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlJumpReturn).getVisibility());
	}

	@Test
	public void regionIsCutSavedOpenedAndMailed() throws Exception {
		GHI1Activity activity = readingPage(1);
		// The install folder is rebuilt from the external cache dir and the install_folder string,
		// so the files checked below are the ones the reader writes.
		File install = new File(activity.getExternalCacheDir(), activity.getString(R.string.install_folder));
		View overlay = activity.findViewById(R.id.rlVerbOverlay);
		// save without a file name asks for one; cancel closes the prompt
		ReaderRun.tapLink(activity, "assettag://region1");
		ReaderRun.button(overlay, activity.getString(R.string.save_asset)).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlRequestFilenameOverlay).getVisibility());
		activity.findViewById(R.id.btnSaveAsCancel).performClick();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.rlRequestFilenameOverlay).getVisibility());
		// Cancel also hides the shader, not just the prompt.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.vShader).getVisibility());

		ReaderRun.tapLink(activity, "assettag://region1");
		ReaderRun.button(overlay, activity.getString(R.string.save_asset)).performClick();
		((EditText)activity.findViewById(R.id.etSaveAs)).setText("night-chart");
		activity.findViewById(R.id.btnSaveAsSave).performClick();
		// The typed name gets ".png" appended and is written into the install folder. The
		// media-store entry is titled "Night chart", the asset's title, not the typed name.
		assertTrue(new File(install, "night-chart.png").exists());
		assertEquals(activity.getString(R.string.saved_image), ShadowToast.getTextOfLatestToast());
		assertEquals("Night chart", s_media.images.get(0).getAsString(android.provider.MediaStore.Images.ImageColumns.TITLE));

		// a name that leaves the install folder is refused
		ReaderRun.tapLink(activity, "assettag://region1");
		ReaderRun.button(overlay, activity.getString(R.string.save_asset)).performClick();
		((EditText)activity.findViewById(R.id.etSaveAs)).setText("../../outside");
		activity.findViewById(R.id.btnSaveAsSave).performClick();
		// A relative name that climbs out of the install folder gives an alert with
		// clip_save_error, and no file appears outside.
		assertEquals(activity.getString(R.string.clip_save_error), shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(new File(install, "../../outside.png").exists());

		// after a full-screen image, the region opens as its sheet: wrapped, not full-screen
		ReaderRun.tapLink(activity, "assettag://img1");
		activity.findViewById(R.id.btnCloseVerbViewOverlay).performClick();
		ReaderRun.tapLink(activity, "assettag://region1");
		ReaderRun.button(overlay, activity.getString(R.string.open_asset)).performClick();
		assertTrue(shadowOf(verbView(activity)).getLastLoadDataWithBaseURL().data.contains(new File(install, "content.png").getPath()));
		android.view.ViewGroup.LayoutParams lp = activity.findViewById(R.id.llVerbImageViewOverlay).getLayoutParams();
		// Both width and height must be WRAP_CONTENT, which shows the full-screen image opened
		// before did not leave its layout on the overlay.
		assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, lp.width);
		assertEquals(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, lp.height);
		activity.findViewById(R.id.btnCloseVerbViewOverlay).performClick();

		ReaderRun.tapLink(activity, "assettag://region1");
		ReaderRun.button(overlay, activity.getString(R.string.email_asset)).performClick();
		Intent mail = chosen(activity);
		assertEquals("Night chart", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("file://" + new File(install, "content.png").getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
	}

	@Test
	public void documentsImagesAndNamedSaves() throws Exception {
		GHI1Activity activity = readingPage(2);
		Main main = (Main)activity.getApplication();
		// the phone knows the type of a PDF
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
		View overlay = activity.findViewById(R.id.rlVerbOverlay);
		ReaderRun.tapLink(activity, "assettag://doc1");
		ReaderRun.button(overlay, activity.getString(R.string.open_asset)).performClick();
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("file://" + main.getCurrentIssue().filename + "/contents/guide.pdf", view.getData().toString());
		ReaderRun.tapLink(activity, "assettag://doc1");
		ReaderRun.button(overlay, activity.getString(R.string.email_asset)).performClick();
		Intent mail = chosen(activity);
		assertEquals("Care guide", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("file://" + main.getCurrentIssue().filename + "/contents/guide.pdf", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		ReaderRun.tapLink(activity, "assettag://save2");
		// The tap alone writes clip-rest.png into the install folder; no button or name prompt is
		// used.
		assertTrue(new File(activity.getExternalCacheDir(), activity.getString(R.string.install_folder) + "/clip-rest.png").exists());

		// One page back from index 2, img1 shows the issue's own contents/photo.png.
		activity.findViewById(R.id.btnLeftSwipe).performClick();
		ReaderRun.settle();
		ReaderRun.tapLink(activity, "assettag://img1");
		assertTrue(shadowOf(verbView(activity)).getLastLoadDataWithBaseURL().data.contains(main.getCurrentIssue().filename + "/contents/photo.png"));
	}

	@Test
	public void video() throws Exception {
		GHI1Activity activity = readingPage(2);
		ReaderRun.tapLink(activity, "assettag://yt1");
		// The video link starts VideoPlayerActivity. Building that activity from the same intent
		// checks that its HTML embeds youtube_url plus the video id with rel=0.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<VideoPlayerActivity> playing = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
		org.robolectric.shadows.ShadowWebView wv = shadowOf((WebView)playing.get().findViewById(R.id.wvVideoPlayer));
		String sHtml = wv.getLastLoadDataWithBaseURL().data;
		assertTrue(sHtml, sHtml.contains("src=\"" + activity.getString(R.string.youtube_url) + "rest-video?rel=0"));
		// leaving the player pauses the page, coming back resumes it
		playing.pause().resume();
		assertTrue(wv.wasOnPauseCalled() && wv.wasOnResumeCalled());
		// no size: nothing to show
		VideoPlayerActivity empty = Robolectric.buildActivity(VideoPlayerActivity.class, new Intent(intent).putExtra("width", 0)).setup().get();
		assertTrue(empty.isFinishing());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowSizedWebView.class)
	public void toolbar() throws Exception {
		GHI1Activity activity = readingPage(0);
		Main main = (Main)activity.getApplication();
		// Tapping the main image shows the toolbar. The light button turns getAssetLight on, swaps
		// the icon to light_on and reloads the page with opacity:0.1.
		ReaderRun.tapLink(activity, "!mainImage!");
		activity.findViewById(R.id.ivLight).performClick();
		ReaderRun.settle();
		assertTrue(main.getAssetLight());
		assertEquals(R.drawable.light_on, shadowOf(((ImageView)activity.findViewById(R.id.ivLight)).getDrawable()).getCreatedFromResId());
		assertTrue(shadowOf(ReaderRun.page(activity)).getLastLoadDataWithBaseURL().data.contains("opacity:0.1"));

		activity.findViewById(R.id.ivEMail).performClick();
		Intent mail = chosen(activity);
		assertEquals("Cover", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// content.xml names the image Page1.png; the file is images/page1.png
		assertEquals("file://" + main.getCurrentIssue().filename + "/images/page1.png", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		// the see-also asset of the page opens
		activity.findViewById(R.id.ivPaperclip).performClick();
		ReaderRun.settle();
		assertEquals("http://localhost:8765/pages/welcome.html", shadowOf(verbView(activity)).getLastLoadedUrl());

		activity.findViewById(R.id.ivDisk).performClick();
		assertEquals(activity.getString(R.string.saving_page), ShadowToast.getTextOfLatestToast());
		assertTrue(ReaderRun.until(() -> activity.getString(R.string.page_saved).equals(ShadowToast.getTextOfLatestToast())));
		// The saved file is named by the 0-based page index, 0.png for the first page. The media
		// title ends with the 1-based "Page 1". Saving finishes later, so until() polls for the
		// page_saved toast.
		assertTrue(new File(main.getCurrentIssue().filename, "0.png").length() > 0);
		assertEquals("January 2026 2026-01-01 Vol. 1: Page 1", s_media.images.get(0).getAsString(android.provider.MediaStore.Images.ImageColumns.TITLE));
	}
}
