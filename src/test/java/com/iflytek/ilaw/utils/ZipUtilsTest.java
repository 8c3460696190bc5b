/*
 * Builds small ZIP archives in a JUnit temporary folder and checks that ZipUtils.upZipFile
 * extracts both files and directories under a target path that does not exist yet. A file that is
 * not a ZIP must raise ZipException.
 */
package com.iflytek.ilaw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 试卷压缩包解压 */
public class ZipUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unzipsFilesAndFoldersIntoTheTarget() throws Exception {
		File zip = tmp.newFile("paper.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The archive has an explicit directory entry and also a nested file whose parent "img/a"
		// has no entry of its own, so extraction must create missing parent folders.
		out.putNextEntry(new ZipEntry("img/"));
		out.putNextEntry(new ZipEntry("paper.json"));
		out.write("{\"q\":1}".getBytes("UTF-8"));
		out.putNextEntry(new ZipEntry("img/a/b.txt"));
		out.write("题目".getBytes("UTF-8"));
		out.close();

		// This folder does not exist beforehand, so upZipFile has to create it.
		String target = tmp.getRoot() + "/download/unzip";
		ZipUtils.upZipFile(zip, target);

		assertEquals("{\"q\":1}", new String(Files.readAllBytes(new File(target, "paper.json").toPath()), "UTF-8"));
		assertEquals("题目", FileUtil.readDataStr(target + "/img/a/b.txt"));
		assertTrue(new File(target, "img").isDirectory());
	}

	@Test
	public void brokenArchiveThrowsZipException() throws Exception {
		File notZip = tmp.newFile("paper.rpk");
		// The name ends in .rpk but the content is plain text, so reading it as a ZIP fails.
		Files.write(notZip.toPath(), "not a zip".getBytes("UTF-8"));
		try {
			ZipUtils.upZipFile(notZip, tmp.getRoot() + "/unzip");
			fail();
		} catch (ZipException e) {
			// MainPageFragment 据此报告解压失败
		}
	}
}
