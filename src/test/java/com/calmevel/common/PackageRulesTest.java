package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calmevel.common.dataClasses.Mspec;
import com.pelbevio.nursecomunbound.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;

/** The rules the server jobs rest on: the feed, the library version, the .mspec, the downloads. */
@RunWith(RobolectricTestRunner.class)
public class PackageRulesTest {

	@Test
	public void feedParsing() throws Exception {
		ReaderRun.server();
		Main main = (Main)RuntimeEnvironment.getApplication();
		ArrayList<PackageData> packages = PackageData.parsePackageXML(PackageData.getPackageXML(main.getString(R.string.package_url)));
		assertEquals(6, packages.size());
		PackageData feb = packages.get(3);
		assertEquals("library-2026-02", feb.title);
		assertEquals("1.0", feb.version);
		assertEquals("February 2026 issue", feb.description);
		assertTrue(feb.isLatestVersion);
		assertFalse(feb.isPreRelease);
		assertEquals(new File("target/server/packages/library-2026-02.1.0.nupkg").length(), feb.packageSize);
		assertTrue(feb.urlFile.endsWith("/packages/library-2026-02.1.0.nupkg"));
		// the per-issue feed lists that issue, first, and its tablet package alone
		String sUrl = main.getString(R.string.package_url).replace(main.getString(R.string.library_url), "library-2026-02");
		ArrayList<PackageData> issue = PackageData.parsePackageXML(PackageData.getPackageXML(sUrl));
		assertEquals(2, issue.size());
		assertEquals("library-2026-02", issue.get(0).title);
		assertNull(PackageData.parsePackageXML("<feed><entry><title>x</title></feed>"));
	}

	@Test
	public void libraryIsDownloadedOnlyWhenTheFeedIsNewer() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		File content = new File(activity.getCacheDir(), "library/content.xml");
		String sXml = new String(Files.readAllBytes(content.toPath()), "ISO-8859-1");
		Files.write(content.toPath(), sXml.replace("Library from the server", "Cached copy").getBytes("ISO-8859-1"));
		// the cached .mspec has the feed's version: the cached library is used
		GHI1Activity second = ReaderRun.startReader();
		assertEquals("Cached copy", ((Main)second.getApplication()).library.title);
	}

	@Test
	public void mspecReading() throws Exception {
		File dir = Files.createTempDirectory("mspec").toFile();
		assertNull(Mspec.getIssueMspec(dir.getPath()));
		FileWriter w = new FileWriter(new File(dir, "a.mspec"));
		w.write("<package><metadata><id>x</id><version>2.0</version><requireLicenseAcceptance>TRUE</requireLicenseAcceptance></metadata></package>");
		w.close();
		Mspec mspec = Mspec.getIssueMspec(dir.getPath());
		assertEquals("x", mspec.id);
		assertEquals("2.0", mspec.version);
		assertTrue(mspec.requireLicenseAcceptance);
		w = new FileWriter(new File(dir, "a.mspec"));
		w.write("<package><metadata><id>x</id>");
		w.close();
		assertNull(Mspec.getIssueMspec(dir.getPath()));
	}

	@Test
	public void downloadsStayInTheInstallFolderAndFailuresInstallNothing() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		File install = new File(activity.getExternalCacheDir(), activity.getString(R.string.install_folder));
		final boolean[] finished = { false };
		PackageData outside = new PackageData();
		outside.title = "../../outside";
		outside.version = "1.0";
		outside.urlFile = "http://localhost:8765/packages/library-2026-02.1.0.nupkg";
		PackageData.startPackageDownload(activity, outside, pkg -> finished[0] = true);
		PackageData missing = new PackageData();
		missing.title = "library-2026-09";
		missing.version = "1.0";
		missing.urlFile = "http://localhost:8765/packages/library-2026-09.1.0.nupkg";
		PackageData.startPackageDownload(activity, missing, pkg -> finished[0] = true);
		ReaderRun.until(() -> false, 3000);
		assertFalse(finished[0]);
		assertFalse(new File(install, "../../outside.1.0.nupkg").exists());
		assertFalse(new File(install, "library-2026-09.1.0.nupkg").exists());
		assertFalse(new File(install, "library-2026-09").exists());
	}
}
