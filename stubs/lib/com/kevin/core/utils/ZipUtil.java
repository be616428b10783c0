/* Stand-in for the maker's in-house library com.kevin.core (not served): ZipUtil packs a file or a
 * directory tree (paths relative to it) into a zip file, keeping the entries the filter accepts
 * (all when the filter is null). */
package com.kevin.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtil {

    private ZipUtil() {
    }

    public static void zip(File source, File zipFile, FileFilter filter) throws IOException {
        File parent = zipFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (source.isDirectory()) {
                addDir(out, source, "", filter, zipFile);
            } else if (source.isFile()) {
                addFile(out, source, source.getName());
            }
        }
    }

    private static void addDir(ZipOutputStream out, File dir, String prefix, FileFilter filter, File zipFile)
            throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File c : children) {
            if (c.equals(zipFile) || (filter != null && !filter.accept(c))) {
                continue;
            }
            if (c.isDirectory()) {
                addDir(out, c, prefix + c.getName() + "/", filter, zipFile);
            } else {
                addFile(out, c, prefix + c.getName());
            }
        }
    }

    private static void addFile(ZipOutputStream out, File f, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
        out.closeEntry();
    }
}
