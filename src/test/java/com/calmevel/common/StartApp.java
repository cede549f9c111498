/*
 * Starts the reader through ReaderRun, waits for the first page, draws the whole window into
 * target/screen.png, and prints what is on screen. It first waits for the gallery or an alert
 * dialog, then for a gallery with a page. The printout gives the bitmap size, any open dialog's
 * message, the library, issue and page, and each text and web view met on a walk down the view
 * tree in print.
 */
package com.calmevel.common;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Not a test: the README's start command. Runs the app from its launcher as a phone would, writes
 * the screen to target/screen.png and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w800dp-h1280dp-mdpi")
public class StartApp {

	@Test
	public void run() throws Exception {
		ReaderRun.server();
		GHI1Activity activity = ReaderRun.start().get();
		// This wait stops at whichever comes first: the gallery in the layout, or an alert dialog
		// such as the library error.
		ReaderRun.until(() -> activity.findViewById(R.id.gMainImage) != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		// The gallery can be in the layout before it holds any page view, so a child count above
		// zero is what makes a page drawable.
		ReaderRun.until(() -> false == activity.isFinishing() && activity.m_gMainImage != null && activity.m_gMainImage.getChildCount() > 0);
		View root = activity.getWindow().getDecorView();
		// NATIVE graphics mode from the class annotation makes draw render real pixels, and at
		// mdpi one dp is one pixel.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so FileOutputStream throws
		// FileNotFoundException if target is missing.
		FileOutputStream fos = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		fos.close();
		System.out.println("Screen written to target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
		// The latest alert dialog can be one already dismissed, hence the isShowing check.
		if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
			System.out.println("Dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		Main main = (Main)activity.getApplication();
		if (main.getCurrentIssue() != null) {
			// The selected position is zero-based, so position 0 of 3 prints as page 1 of 3.
			System.out.println("Library: " + main.library.title + "; issue " + main.getCurrentIssue().id + " \"" + main.getCurrentIssue().title
					+ "\", page " + (activity.m_gMainImage.getSelectedItemPosition() + 1) + " of " + activity.m_gMainImage.getCount());
		}
		print(root);
	}

	/** Prints the texts and web pages that are shown. */
	private static void print(View v) {
		// A view is not shown when it or any ancestor is hidden, so returning here skips a whole
		// hidden subtree.
		if (!v.isShown()) return;
		if (v instanceof WebView) {
			// HTML loaded with loadDataWithBaseURL is reported ahead of a loaded URL.
			String sHtml = shadowOf((WebView)v).getLastLoadDataWithBaseURL() == null ? null : shadowOf((WebView)v).getLastLoadDataWithBaseURL().data;
			String sUrl = shadowOf((WebView)v).getLastLoadedUrl();
			if (sHtml != null) {
				int i = sHtml.indexOf("background-image:url(");
				// The prefix "background-image:url(" is 21 characters, so for url(p1.png) the text
				// from i + 21 up to the next ')' prints p1.png.
				System.out.println("Web view: " + (i < 0 ? sHtml.length() + " chars of HTML" : "page image " + sHtml.substring(i + 21, sHtml.indexOf(')', i))));
			}
			else if (sUrl != null) {
				System.out.println("Web view: " + sUrl);
			}
		}
		else if (v instanceof TextView && ((TextView)v).getText().length() > 0) {
			System.out.println(v.getClass().getSimpleName() + ": " + ((TextView)v).getText());
		}
		// WebView is a ViewGroup too, so its children are walked as well.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				print(((ViewGroup)v).getChildAt(i));
			}
		}
	}
}
