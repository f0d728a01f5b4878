/*
 * Builds a zip in memory with a single nested file entry and no folder entries. It then unzips it
 * with both FileUtils.unzip forms, from a file path and from a stream, each into its own temporary
 * folder, and checks that the file lands at its nested path.
 */
package com.youdao.note.utils.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Unzipping a downloaded bundle (e.g. the editor's): a file whose folder has no entry of its own
 * in the zip, as most zip tools write them, still lands in that folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UnzipTest {

    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    @Test
    public void filesInFoldersWithoutTheirOwnEntryAreUnzipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Only the file entry is written, with no "editor/" or "editor/js/" entry, so unzip has to
        // create the parent folders itself.
        zip.putNextEntry(new ZipEntry("editor/js/main.js"));
        zip.write("var a = 1;".getBytes("UTF-8"));
        zip.closeEntry();
        // close() finishes the archive by writing its central directory; the byte array is a
        // complete zip only after this.
        zip.close();
        File zipFile = mDir.newFile("bundle.zip");
        FileOutputStream out = new FileOutputStream(zipFile);
        out.write(bytes.toByteArray());
        out.close();

        File byPath = mDir.newFolder("byPath");
        assertTrue(FileUtils.unzip(zipFile.getAbsolutePath(), byPath.getAbsolutePath()));
        assertEquals("var a = 1;", new String(Files.readAllBytes(new File(byPath, "editor/js/main.js").toPath()), "UTF-8"));

        File byStream = mDir.newFolder("byStream");
        // The same bytes go in as a stream, into a separate folder, so the path-based run's output
        // cannot satisfy this check.
        assertTrue(FileUtils.unzip(new ByteArrayInputStream(bytes.toByteArray()), byStream.getAbsolutePath()));
        assertTrue(new File(byStream, "editor/js/main.js").isFile());
    }
}
