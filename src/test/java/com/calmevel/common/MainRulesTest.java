/*
 * Checks how Main maps the default issue's page, article and section offsets onto one another, and
 * where article, section and issue thumbnails come from. Each test starts the reader afresh
 * through ReaderRun. The last test damages the issue's files on disk and starts again, so the
 * issue is loaded from the changed files.
 */
package com.calmevel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.calmevel.common.dataClasses.Issue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the reading jobs rest on: page, article and section offsets, and thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class MainRulesTest {

	@Test
	public void offsetsOfTheDefaultIssue() throws Exception {
		Main main = (Main)ReaderRun.startReader().getApplication();
		// pages p1 (article a1, section s1), p2 and p3 (article a2, section s2)
		assertEquals("a2", main.getArticleWithSectionID(1).id);
		// Index 1 is the second section, s2, whose article is a2. Index 2 lies past both sections
		// and gives null, not an exception.
		assertNull(main.getArticleWithSectionID(2));
		// Page offset 2 is p3, which belongs to a2, the second article. Offset 3 lies past the
		// three pages and gives -1, as does a negative offset below.
		assertEquals(1, main.getArticleOffsetFromPageOffset(2));
		assertEquals(-1, main.getArticleOffsetFromPageOffset(3));
		assertEquals(0, main.getSectionOffsetFromPageOffset(0));
		assertEquals(1, main.getSectionOffsetFromPageOffset(1));
		assertEquals(-1, main.getSectionOffsetFromPageOffset(-1));
		assertEquals("a2", main.getArticleFromPageNumber(2).id);
		assertEquals("s1", main.getSectionFromPageNumber(0).id);
		assertNull(main.getSectionFromPageOffset(3));
		assertEquals(2, main.getPageFromPhysicalPosition(2));
	}

	@Test
	public void thumbnailsComeFromTheFirstPage() throws Exception {
		Main main = (Main)ReaderRun.startReader().getApplication();
		Issue issue = main.getCurrentIssue();
		// Each thumbnail is the image of the first page of its article or section: a2 and s2 both
		// start at p2.
		assertEquals("page2.png", issue.articles.get(1).thumbnail);
		assertFalse(issue.articles.get(1).thumbnailIsFullImage);
		assertEquals("page2.png", issue.sections.get(1).thumbnail);
		assertEquals("page2.png", main.getArticleThumbnailBySectionAndArticlePosition(1, 0));
		// There is no section at position 2, so there is no thumbnail.
		assertNull(main.getArticleThumbnailBySectionAndArticlePosition(2, 0));
		assertEquals(issue.filename + "/thumbs/page1.png", issue.thumbnail);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void anIssueImageThatDoesNotDecodeGivesNoThumbnail() throws Exception {
		Main main = (Main)ReaderRun.startReader().getApplication();
		// no thumb, and a cover image cut short
		java.io.File issue = new java.io.File(main.getCurrentIssue().filename);
		new java.io.File(issue, "thumbs/page1.png").delete();
		// Only four bytes of a PNG header are left, which cannot be decoded.
		java.nio.file.Files.write(new java.io.File(issue, "images/page1.png").toPath(), new byte[] { (byte)0x89, 'P', 'N', 'G' });
		main = (Main)ReaderRun.startReader().getApplication();
		// The issue still loads and stays current; only its thumbnail image is missing.
		assertEquals("library-2026-01", main.getCurrentIssue().id);
		assertNull(main.getCurrentIssue().thumbnailImage);
	}
}
