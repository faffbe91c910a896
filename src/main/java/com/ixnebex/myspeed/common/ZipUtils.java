/*
 * Builds zip archives in two ways. zipFolder walks a folder tree, with addFolderToZip and addToZip
 * calling each other so that each entry name carries its parent folder names, and an empty folder
 * gets a directory entry ending in a slash. compressFiles packs a flat list of files under their
 * bare names.
 */
package com.ixnebex.myspeed.common;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * With onlyDirectoryEntry true only a directory entry is written; otherwise a folder recurses
     * through addFolderToZip and a file is copied in 1024-byte chunks under path/name.
     */
    private static void addToZip(String path, String srcFile, ZipOutputStream zip,
                                 boolean onlyDirectoryEntry) throws IOException {
        File folder = new File(srcFile);
        FileInputStream in;
        if (onlyDirectoryEntry) {
            zip.putNextEntry(new ZipEntry(path + "/" + folder.getName() + "/"));
        } else {
            if (folder.isDirectory()) {
                addFolderToZip(path, srcFile, zip);
            } else {
                byte[] buf = new byte[1024];
                int len;
                in = new FileInputStream(srcFile);
                zip.putNextEntry(new ZipEntry(path + "/" + folder.getName()));
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
                in.close();
            }
        }
    }

    private static void addFolderToZip(String path, String srcFolder, ZipOutputStream zip)
            throws IOException {
        File folder = new File(srcFolder);
        Log.d("NPTAppZipUtils", "addFolderToZip " + folder.getName());
        // list() returns null when srcFolder is not a readable directory, so that case throws
        // NullPointerException.
        if (folder.list().length == 0) {
            addToZip(path, srcFolder, zip, true);
        } else {
            for (String fileName : folder.list()) {
                // Tracing zipFolder on a folder logs holding a.txt and a subfolder sub with b.txt:
                // the top call's path is empty, so a.txt becomes logs/a.txt, and sub recurses with
                // path logs to give logs/sub/b.txt.
                if (path.equals("")) {
                    addToZip(folder.getName(), srcFolder + "/" + fileName, zip, false);
                } else {
                    addToZip(path + "/" + folder.getName(), srcFolder + "/" + fileName, zip, false);
                }
            }
        }
    }

    /**
     * Zips the named files, each relative to compressedFilePathName, into zipFileName in that same
     * folder. Errors are only printed, so the caller gets no signal.
     */
    public static void compressFiles(String compressedFilePathName, String[] files, String zipFileName) {
        try {
            final int BUFFER = 2048;

            BufferedInputStream origin = null;
            // The archive is written inside compressedFilePathName itself.
            FileOutputStream dest = new FileOutputStream(compressedFilePathName + File.separator + zipFileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < files.length; i++) {
                Log.v("Compress", "Adding: " + files[i]);
                FileInputStream fi = new FileInputStream(compressedFilePathName
                        + File.separator + files[i]);
                origin = new BufferedInputStream(fi, BUFFER);

                // Any folder part is dropped, so logs/a.txt becomes a.txt. Two files with the same
                // last name give a duplicate entry, which ZipOutputStream rejects with a
                // ZipException that the catch below prints.
                ZipEntry entry = new ZipEntry(files[i].substring(files[i]
                        .lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void zipFolder(String srcFolder, String destZipFile) throws IOException {
        ZipOutputStream zip;
        FileOutputStream fileWriter;
        // The file is opened before the try, so a failure here throws with no zip stream to close.
        fileWriter = new FileOutputStream(destZipFile);
        zip = new ZipOutputStream(fileWriter);
        try {
            addFolderToZip("", srcFolder, zip);
            zip.flush();
        } finally {
            // Closing writes the archive's central directory and runs even when the walk throws.
            zip.close();
        }
    }
}
