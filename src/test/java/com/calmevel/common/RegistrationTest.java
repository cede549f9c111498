package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calmevel.common.Controls.SlideGallery;
import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** J12: startup slides with the registration form, and the settings form, from the reader's own start. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** A library with startup slides and user fields, cached as if downloaded before; its magazine
	 * does not list the installed issue, so the start takes the first-visit path that runs the slides. */
	static final String LIBRARY = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<library><title>Registration library</title>"
			+ "<options><option key=\"imagesDir\">/images</option><option key=\"thumbsDir\">/thumbs</option>"
			+ "<option key=\"magazineThumbWidth\">120</option><option key=\"magazineThumbHeight\">160</option></options>"
			+ "<startup enabled=\"true\"><option key=\"width\">300</option><option key=\"height\">400</option>"
			+ "<option key=\"form-width\">280</option><option key=\"form-top\">40</option><option key=\"button-title\">Join</option>"
			+ "<option key=\"button-color\">#1E6FD9</option><option key=\"button-title-color\">#FFFFFF</option>"
			+ "<option key=\"button-width\">120</option><option key=\"button-height\">40</option>"
			+ "<slide src=\"images/cover-2026-01.png\"/><slide src=\"images/cover-2026-02.png\"/></startup>"
			+ "<users enabled=\"true\"><option key=\"record-url\">http://localhost:8765/record?name={name}&amp;email={email}&amp;unit={unit}</option>"
			+ "<field id=\"name\" type=\"capital\" placeholder=\"Your name\">Name</field>"
			+ "<field id=\"email\" type=\"email\">E-mail</field>"
			+ "<field id=\"unit\" type=\"text\" optional=\"true\">Unit</field></users>"
			+ "<magazines><magazine id=\"reader-magazine\"><title>Reader Magazine</title><thumb>cover-2026-01.png</thumb>"
			+ "<options><option key=\"issueRequireUpdates\">false</option></options><issueRefs>"
			+ "<issueRef id=\"library-2026-02\"><title>February 2026</title><image>cover-2026-02.png</image><thumb>cover-2026-02.png</thumb></issueRef>"
			+ "</issueRefs></magazine></magazines></library>";

	static GHI1Activity startWithRegistrationLibrary(String sLibrary) throws Exception {
		Main main = (Main)RuntimeEnvironment.getApplication();
		ReaderRun.server();
		File library = new File(main.getCacheDir(), "library");
		library.mkdirs();
		Files.write(new File(library, "content.xml").toPath(), sLibrary.getBytes("ISO-8859-1"));
		main.setDefaultLibraryStored(true);
		// offline, so the cached library is the one used
		ReaderRun.offline();
		return ReaderRun.startReader();
	}

	private static EditText field(View form, int iRow) {
		return (EditText)form.findViewById(200 + iRow);
	}

	private static String lastRequest() throws Exception {
		return ReaderRun.server().get(ReaderRun.server().size() - 1);
	}

	private static String userInfo(GHI1Activity activity) throws Exception {
		return new String(Files.readAllBytes(new File(activity.getFilesDir(), "userInfo.txt").toPath()), "UTF-8");
	}

	/** Types the unit in the settings form and submits it. */
	private static void submitSettings(GHI1Activity activity, String sUnit) {
		View form = activity.findViewById(R.id.rlUserInfo);
		((EditText)form.findViewWithTag("unit")).setText(sUnit);
		ReaderRun.button(form, "Join").performClick();
		assertTrue(ReaderRun.until(() -> activity.findViewById(R.id.rlUserInfoMask).getVisibility() == View.GONE));
	}

	@Test
	public void slidesFormRegistersAndSettingsFormRewrites() throws Exception {
		GHI1Activity activity = startWithRegistrationLibrary(LIBRARY);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSlideMask).getVisibility());
		SlideGallery slides = (SlideGallery)activity.findViewById(R.id.gSlides);
		assertEquals(2, slides.getAdapter().getCount());
		View form = slides.getAdapter().getView(1, null, slides);
		int iRequests = ReaderRun.server().size();
		// the capital and email fields are text fields
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, field(form, 1).getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field(form, 2).getInputType());

		// a required field left empty: its message, nothing sent
		field(form, 1).setText("Ann");
		form.findViewById(300).performClick();
		assertEquals("The form fields haven't been completed!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// ':' or ';' in a value: its message, nothing sent
		field(form, 2).setText("ann;lee@reader.example");
		form.findViewById(300).performClick();
		assertEquals("Invalid characters in at least one of the fields!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ReaderRun.until(() -> false, 500);
		assertEquals(iRequests, ReaderRun.server().size());

		// an accented value, and values with '&' and a space, reach the server and the file as typed
		field(form, 1).setText("Zoë");
		field(form, 2).setText("zoe@reader.example");
		field(form, 3).setText("A&E");
		form.findViewById(300).performClick();
		assertTrue(ReaderRun.until(() -> activity.findViewById(R.id.rlSlideMask).getVisibility() == View.GONE));
		assertEquals("GET /record?name=Zo%C3%AB&email=zoe%40reader.example&unit=A%26E", lastRequest());
		String sInfo = userInfo(activity);
		assertTrue(sInfo, sInfo.contains("name:Zoë") && sInfo.contains("email:zoe@reader.example") && sInfo.contains("unit:A&E"));

		// with userInfo.txt, the issue list has the Settings button, which opens the filled form
		GHI1Activity second = ReaderRun.startReader();
		assertEquals(View.GONE, second.findViewById(R.id.rlSlideMask).getVisibility());
		View settings = second.findViewById(R.id.ilvIssues).findViewById(1);
		assertTrue(settings instanceof Button);
		settings.performClick();
		assertEquals(View.VISIBLE, second.findViewById(R.id.rlUserInfoMask).getVisibility());
		assertEquals("Zoë", ((EditText)second.findViewById(R.id.rlUserInfo).findViewWithTag("name")).getText().toString());
		submitSettings(second, "Intensive Care");
		assertEquals("GET /record?name=Zo%C3%AB&email=zoe%40reader.example&unit=Intensive%20Care", lastRequest());
		assertTrue(userInfo(activity).contains("unit:Intensive Care"));

		// a second visit shows one form, which sends what was typed then
		settings.performClick();
		assertEquals(1, ((ViewGroup)second.findViewById(R.id.rlUserInfo)).getChildCount());
		submitSettings(second, "Ward3");
		assertEquals("GET /record?name=Zo%C3%AB&email=zoe%40reader.example&unit=Ward3", lastRequest());

		// with the server down, the form stays and the file keeps what was sent last
		ReaderRun.stopServer();
		settings.performClick();
		((EditText)second.findViewById(R.id.rlUserInfo).findViewWithTag("unit")).setText("Ward4");
		ReaderRun.button(second.findViewById(R.id.rlUserInfo), "Join").performClick();
		ReaderRun.until(() -> false, 1000);
		assertEquals(View.VISIBLE, second.findViewById(R.id.rlUserInfoMask).getVisibility());
		assertTrue(userInfo(activity).contains("unit:Ward3"));
		ReaderRun.server();

		// Back closes the settings form
		settings.performClick();
		second.onBackPressed();
		assertEquals(View.GONE, second.findViewById(R.id.rlUserInfoMask).getVisibility());
	}

	@Test
	public void anEmptyOptionalFieldIsAskedForAndNothingSent() throws Exception {
		GHI1Activity activity = startWithRegistrationLibrary(LIBRARY);
		SlideGallery slides = (SlideGallery)activity.findViewById(R.id.gSlides);
		View form = slides.getAdapter().getView(1, null, slides);
		field(form, 1).setText("Ann");
		field(form, 2).setText("ann@reader.example");
		int iRequests = ReaderRun.server().size();
		form.findViewById(300).performClick();
		// not the required-field message: the optional unit passed that check, and the next asks for it
		assertEquals("Please complete the form before continuing!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ReaderRun.until(() -> false, 500);
		assertEquals(iRequests, ReaderRun.server().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSlideMask).getVisibility());
		assertFalse(new File(activity.getFilesDir(), "userInfo.txt").exists());
	}

	@Test
	public void aFormWithNoFieldsIsSent() throws Exception {
		GHI1Activity activity = startWithRegistrationLibrary(LIBRARY.replaceAll("<field .*?</field>", "").replaceAll("\\?name=.*?</option>", "?visit=1</option>"));
		SlideGallery slides = (SlideGallery)activity.findViewById(R.id.gSlides);
		slides.getAdapter().getView(1, null, slides).findViewById(300).performClick();
		assertTrue(ReaderRun.until(() -> activity.findViewById(R.id.rlSlideMask).getVisibility() == View.GONE));
		assertEquals("GET /record?visit=1", lastRequest());
	}
}
