/*
 * Builds small folders in a JUnit temporary folder, zips them with ZipUtils and compares the
 * sorted entry names of the result. One test zips a whole folder and the other a list of named
 * files.
 */
package com.ixnebex.myspeed.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** ZipUtils needs no part of the app, so a plain Application stands in for it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZipUtilsTest {
    /**
     * Gives each test a fresh root and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Sorted so the checks do not depend on the order in which entries were written.
     */
    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                names.add(entry.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void zipFolderNamesEntriesFromTheFolderItself() throws IOException {
        File session = temp.newFolder("TRAI_1");
        Files.write(new File(session, "testReport.csv").toPath(), "1,2".getBytes(StandardCharsets.UTF_8));
        // An empty folder must still appear, as a directory entry ending in a slash.
        new File(session, "empty").mkdir();
        File zip = new File(temp.getRoot(), "TRAI_1.zip");

        ZipUtils.zipFolder(session.getPath(), zip.getPath());

        // Names begin with the zipped folder's own name, TRAI_1, not with the path above it.
        assertEquals(List.of("TRAI_1/empty/", "TRAI_1/testReport.csv"), entries(zip));
    }

    @Test
    public void compressFilesDropsTheFoldersOfTheNamedFiles() throws IOException {
        File logs = temp.newFolder("logs");
        Files.write(new File(logs, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(temp.getRoot(), "b.csv").toPath(), "b".getBytes(StandardCharsets.UTF_8));

        // The file names and the output name are both relative to the first argument, so out.zip
        // lands in the root beside b.csv.
        ZipUtils.compressFiles(temp.getRoot().getPath(), new String[]{"logs/a.txt", "b.csv"}, "out.zip");

        // logs/a.txt is stored as a.txt, so each entry keeps only the file's own name.
        assertEquals(List.of("a.txt", "b.csv"), entries(new File(temp.getRoot(), "out.zip")));
    }
}
