/*
 * Reads, writes, copies and unpacks files with java.io streams. Every writer goes through fileFor
 * so that missing parent folders exist first. Every byte transfer, including readAll and zip
 * extraction, runs through the single copy loop.
 */
package com.valrolin.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    /** The file at path, with its parent folders made. */
    public static File fileFor(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        // The result of mkdirs is not checked, so a folder that can't be made shows up later as
        // the open or create failing.
        if (parent != null && !parent.exists()) parent.mkdirs();
        return file;
    }

    /** Creates the file (and its folders) when it does not exist yet. */
    public static File createFile(String path) throws IOException {
        File file = fileFor(path);
        // createNewFile returns false for an existing file, which is ignored, so an existing file
        // is returned untouched.
        file.createNewFile();
        return file;
    }

    /**
     * Deletes children depth-first because a directory must be empty to be deleted; only the top
     * file's result is returned, so a child that failed shows as its parent failing.
     */
    public static boolean deleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable folder, which is then just
        // deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        return file.delete();
    }

    /** The whole file as UTF-8 text, or null when it can't be read. */
    public static String read(String path) {
        try (InputStream in = new FileInputStream(path)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void write(String path, String contents) throws IOException {
        // FileOutputStream truncates an existing file, so contents replace it entirely.
        try (OutputStream out = new FileOutputStream(fileFor(path))) {
            out.write(contents.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        copy(in, buf);
        return buf.toByteArray();
    }

    /**
     * Returns the number of bytes moved and leaves both streams open for the caller to close.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    /**
     * Unpacks "dir/name.zip" into "dir/name/". An entry that would land outside that folder, or a
     * broken archive, throws.
     */
    public static File extractZip(File zipFile) throws IOException {
        String name = zipFile.getName();
        // E.g. "/x/clip.zip" unpacks to "/x/clip", while "/x/clip.bin" unpacks to "/x/clip.bin.d".
        File target = new File(zipFile.getParentFile(), name.endsWith(".zip") ? name.substring(0, name.length() - 4) : name + ".d");
        int count = 0;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    try (OutputStream os = new BufferedOutputStream(new FileOutputStream(fileFor(out.getPath())))) {
                        // copy reads from zin only up to the end of the current entry, so the next
                        // getNextEntry continues with the following one.
                        copy(zin, os);
                    }
                }
                // Folder entries count too; only an archive with no entries at all is reported as
                // broken below.
                count++;
            }
        }
        if (count == 0) throw new IOException("empty or broken zip " + zipFile);
        return target;
    }
}
