/*
 * Checks the server-side rules against the content-server that ReaderRun serves from
 * target/server. The tests cover parsing the package feed and the per-issue feed, reading .mspec
 * files, and the rule that the cached library is replaced only when the feed's version is
 * numerically newer. They also check that downloads with a climbing title or a failing fetch leave
 * nothing behind. The server runs once for the whole run and is shared. So the library test
 * deletes the newer package it adds to the served folder once it is done with it.
 */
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
		// The feed URL points at the local server, so it must be running before getPackageXML
		// fetches.
		ReaderRun.server();
		Main main = (Main)RuntimeEnvironment.getApplication();
		ArrayList<PackageData> packages = PackageData.parsePackageXML(PackageData.getPackageXML(main.getString(R.string.package_url)));
		// The feed has six entries; the fourth is the February issue.
		assertEquals(6, packages.size());
		PackageData feb = packages.get(3);
		assertEquals("library-2026-02", feb.title);
		assertEquals("1.0", feb.version);
		assertEquals("February 2026 issue", feb.description);
		assertTrue(feb.isLatestVersion);
		assertFalse(feb.isPreRelease);
		// The reported size is the real length of the served package file.
		assertEquals(new File("target/server/packages/library-2026-02.1.0.nupkg").length(), feb.packageSize);
		assertTrue(feb.urlFile.endsWith("/packages/library-2026-02.1.0.nupkg"));
		// the per-issue feed lists that issue, first, and its tablet package alone
		String sUrl = main.getString(R.string.package_url).replace(main.getString(R.string.library_url), "library-2026-02");
		ArrayList<PackageData> issue = PackageData.parsePackageXML(PackageData.getPackageXML(sUrl));
		assertEquals(2, issue.size());
		assertEquals("library-2026-02", issue.get(0).title);
		// The entry is never closed, so the XML is malformed and parsing gives null.
		assertNull(PackageData.parsePackageXML("<feed><entry><title>x</title></feed>"));
	}

	@Test
	public void libraryIsDownloadedOnlyWhenTheFeedIsNewer() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		File content = new File(activity.getCacheDir(), "library/content.xml");
		// ISO-8859-1 maps each byte to one char and back, so only the title text changes on
		// rewrite.
		String sXml = new String(Files.readAllBytes(content.toPath()), "ISO-8859-1");
		Files.write(content.toPath(), sXml.replace("Library from the server", "Cached copy").getBytes("ISO-8859-1"));
		// the cached .mspec has the feed's version: the cached library is used
		GHI1Activity second = ReaderRun.startReader();
		// Had the library been downloaded again, the title would read "Library from the server"
		// once more.
		assertEquals("Cached copy", ((Main)second.getApplication()).library.title);

		// versions are numbers: the feed's 10.0 is newer than a cached 9.0
		File mspec = new File(activity.getCacheDir(), "library/library.mspec");
		// The cached version becomes 9.0. Compared as text, "10.0" sorts before "9.0", so only a
		// numeric comparison sees the feed's 10.0 as newer.
		Files.write(mspec.toPath(), new String(Files.readAllBytes(mspec.toPath()), "UTF-8").replace("<version>1.1<", "<version>9.0<").getBytes("UTF-8"));
		File newer = new File("target/server/packages/library.10.0.nupkg");
		// Builds library.10.0.nupkg by copying every entry of the 1.1 package and rewriting only
		// the .mspec's version.
		try (java.util.zip.ZipFile in = new java.util.zip.ZipFile("target/server/packages/library.1.1.nupkg");
				java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(newer))) {
			for (java.util.zip.ZipEntry e : java.util.Collections.list(in.entries())) {
				byte[] data = in.getInputStream(e).readAllBytes();
				out.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
				out.write(e.getName().endsWith(".mspec") ? new String(data, "UTF-8").replace("<version>1.1<", "<version>10.0<").getBytes("UTF-8") : data);
			}
		}
		try {
			GHI1Activity third = ReaderRun.startReader();
			// The newer package replaces the cached library, bringing back the server's title.
			assertEquals("Library from the server", ((Main)third.getApplication()).library.title);
		}
		finally {
			// The package is removed even when the assertion fails, so it is not left in the
			// served folder.
			newer.delete();
		}
	}

	@Test
	public void mspecReading() throws Exception {
		File dir = Files.createTempDirectory("mspec").toFile();
		// A folder without a .mspec and a folder that does not exist both give null.
		assertNull(Mspec.getIssueMspec(dir.getPath()));
		assertNull(Mspec.getIssueMspec(new File(dir, "missing").getPath()));
		// The accented description checks UTF-8 decoding, and the upper-case TRUE must still read
		// as true.
		Files.write(new File(dir, "a.mspec").toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><package><metadata><id>x</id><version>2.0</version>"
				+ "<description>Soins à domicile</description><requireLicenseAcceptance>TRUE</requireLicenseAcceptance></metadata></package>").getBytes("UTF-8"));
		Mspec mspec = Mspec.getIssueMspec(dir.getPath());
		assertEquals("x", mspec.id);
		assertEquals("Soins à domicile", mspec.description);
		assertEquals("2.0", mspec.version);
		assertTrue(mspec.requireLicenseAcceptance);
		// The file is overwritten with XML cut off mid-document, which reads as null.
		FileWriter w = new FileWriter(new File(dir, "a.mspec"));
		w.write("<package><metadata><id>x</id>");
		w.close();
		assertNull(Mspec.getIssueMspec(dir.getPath()));
	}

	@Test
	public void downloadsStayInTheInstallFolderAndFailuresInstallNothing() throws Exception {
		GHI1Activity activity = ReaderRun.startReader();
		File install = new File(activity.getExternalCacheDir(), activity.getString(R.string.install_folder));
		// A one-element array lets the lambdas set the flag, since captured locals must be
		// effectively final.
		final boolean[] finished = { false };
		PackageData outside = new PackageData();
		// The title climbs two folders up. The download must not write outside the install folder.
		outside.title = "../../outside";
		outside.version = "1.0";
		outside.urlFile = "http://localhost:8765/packages/library-2026-02.1.0.nupkg";
		PackageData.startPackageDownload(activity, outside, pkg -> finished[0] = true);
		PackageData missing = new PackageData();
		missing.title = "library-2026-09";
		missing.version = "1.0";
		missing.urlFile = "http://localhost:8765/packages/library-2026-09.1.0.nupkg";
		PackageData.startPackageDownload(activity, missing, pkg -> finished[0] = true);
		// The condition never holds, so this only runs the looper for three seconds while both
		// downloads are tried.
		ReaderRun.until(() -> false, 3000);
		// Neither download reported completion.
		assertFalse(finished[0]);
		assertFalse(new File(install, "../../outside.1.0.nupkg").exists());
		assertFalse(new File(install, "library-2026-09.1.0.nupkg").exists());
		assertFalse(new File(install, "library-2026-09").exists());
	}
}
