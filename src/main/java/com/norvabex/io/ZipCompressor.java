/*
 * Writes files and folder trees into one zip archive, using options set through the setters
 * beforehand: compression level and method, archive comment, file filter, strict error handling
 * and maximum folder depth. compressPaths opens the output, applies the options and walks its
 * inputs, sending each file to compressFile and each folder to the recursive compressDir, which
 * names entries by their path relative to the given folder. compressFile copies a file's bytes
 * into a new entry and reports one unit of work to the optional progress monitor. compressFolder
 * is compressPaths for a single folder.
 */
package com.norvabex.io;

import com.norvabex.interfaces.ISyncProgressMonitor;
import com.norvabex.util.logging.ToString;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*******************************************************************************
 * Zip file compressor
 * 
 * 
 ******************************************************************************/
@SuppressWarnings("javadoc")
public final class ZipCompressor {

    private static final Logger LOG         = LoggerFactory.getLogger(ZipCompressor.class);

    /**
     * max length of zip comment field
     */
    public final static int     MAX_COMMENT_LENGTH = 21845; // <65536

    /**
     * Null lists every child. The filter applies only inside folders, not to the top-level inputs
     * of compressPaths.
     */
    private FileFilter          filter         = null;
    /**
     * -1 leaves the stream's default level; method uses -1 the same way.
     */
    private int                 level          = -1;
    private int                 method         = -1;
    private String              comment        = null;
    /**
     * When true, an unreadable folder or file aborts with IOException; when false, it is logged
     * and skipped.
     */
    private boolean             strict         = true;
    /**
     * Depth limit for folder recursion, checked in compressDir. The default allows any depth.
     */
    private int                 maxLevel       = Integer.MAX_VALUE;

    private static final void compressDir(File baseDir, FileFilter filter, String path, boolean strict, int maxLevel,
            boolean stored, ZipOutputStream out, ISyncProgressMonitor monitor, int level) throws IOException {

        // listFiles returns null when the folder cannot be read.
        File[] children = baseDir.listFiles(filter);
        if (children == null) {
            if (strict)
                throw new IOException("Cannot list directory " + baseDir);
            LOG.warn("Cannot list directory " + baseDir);
            return;
        }

        for (File child : children) {
            String newPath;
            // Top-level children use just their name, so entries are relative to the given folder
            // and the folder's own name is not stored.
            if (path.length() > 0) {
                newPath = path + '/' + child.getName(); // zip entry names use '/' everywhere
            }
            else {
                newPath = child.getName();
            }

            // Folders get no entries of their own, so an empty folder leaves nothing in the
            // archive.
            if (!child.isDirectory()) {
                compressFile(child, newPath, strict, stored, out, monitor, level);
                continue;
            }

            // Subfolders are entered while level <= maxLevel. With maxLevel 0, files of the given
            // folder and of its direct subfolders are added (those subfolders run at level 1), and
            // deeper folders are skipped.
            if (level <= maxLevel) { // max level
                if (LOG.isInfoEnabled()) {
                    LOG.info(new ToString(level).append("+ Folder: ", child.getName()).toString());
                }
                compressDir(child, filter, newPath, strict, maxLevel, stored, out, monitor, level + 1);
            }
        }
    }

    private static final void compressFile(File filename, String path, boolean strict, boolean stored, ZipOutputStream out,
            ISyncProgressMonitor monitor, int level) throws IOException {
        if (LOG.isInfoEnabled()) {
            LOG.info(new ToString(level).append("+ File: ", filename.getName()).toString());
        }
        try {
            FileInputStream input = new FileInputStream(filename);
            try {
                ZipEntry entry = new ZipEntry(path);
                entry.setTime(filename.lastModified());
                // A STORED entry needs its size, as well as its CRC, before putNextEntry.
                entry.setSize(filename.length());
                if (stored) { // a STORED entry needs its CRC-32 before putNextEntry
                    CheckedInputStream check = new CheckedInputStream(input, new CRC32());
                    check.transferTo(OutputStream.nullOutputStream());
                    entry.setCrc(check.getChecksum().getValue());
                    // Rewinds the file after the checksum pass so the copy below starts again from
                    // the first byte.
                    input.getChannel().position(0);
                }
                out.putNextEntry(entry);

                // Writes the entry's data; the next putNextEntry or closeEntry finishes the entry.
                StreamUtil.copyStream(input, out, 32768, monitor);
            }
            finally {
                StreamUtil.closeSilently(input);
            }
        }
        catch (IOException e) {
            // In non-strict mode files that cannot be added are logged and
            // skipped.
            if (strict) {
                throw e;
            }
            LOG.warn("Cannot add to compress " + filename, e);
        }

        // Counted after the catch, so a file skipped in non-strict mode still advances the
        // monitor. In strict mode an error leaves the method before this point.
        if (monitor != null) {
            monitor.worked(1);
        }
    }

    /**
     * Compress folder to outFile archive
     * 
     * @param inFolder
     * @param outFile
     * @param monitor
     * 
     * @throws IOException
     */
    public final void compressFolder(File inFolder, File outFile, ISyncProgressMonitor monitor) throws IOException {
        if (!inFolder.isDirectory()) {
            throw new IOException("Not directory " + inFolder);
        }
        // Only the folder's contents become entries, named relative to the folder.
        compressPaths(Collections.singleton(inFolder), outFile, monitor);
    }

    /**
     * Compress paths (folder and select files) to outFile archive
     * 
     * @param inList
     * @param outFile
     * @param monitor
     * @throws IOException
     * @throws NullPointerException
     * @throws IllegalArgumentException
     */
    public final void compressPaths(Set<File> inList, File outFile, ISyncProgressMonitor monitor) throws IOException,
            NullPointerException, IllegalArgumentException {

        if (inList == null) {
            throw new NullPointerException("inList");
        }
        else if (inList.size() <= 0) {
            throw new IllegalArgumentException("Empty list");
        }
        else if (outFile == null) {
            throw new NullPointerException("outFile");
        }

        // Opening the stream truncates an existing outFile before any entry is written.
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(fos); // buffer
                                                                      // output bytes
            ZipOutputStream zipouts = new ZipOutputStream(bos);
            try {

                // adjust compression
                if (level != -1) {
                    // Settings go onto the stream before the first entry, so they apply to every
                    // entry.
                    zipouts.setLevel(level);
                }
                if (method != -1) {
                    zipouts.setMethod(method);
                }
                if (comment != null) {
                    zipouts.setComment(comment);
                }

                for (File infile : inList) {
                    if (infile.isFile()) {// is file ?
                        // Top-level files are stored under their bare name, and the filter is not
                        // applied to them.
                        compressFile(infile, infile.getName(), strict, method == ZipOutputStream.STORED, zipouts, monitor, 0);
                    }
                    else if (infile.isDirectory()) {// is folder ?
                        // method == STORED tells compressFile to compute each CRC-32 ahead of
                        // writing.
                        compressDir(infile, filter, "", strict, maxLevel, method == ZipOutputStream.STORED, zipouts, monitor, 0);
                    }
                    else {
                        // An input that is neither a file nor a folder, such as a missing one, is
                        // only warned about, even in strict mode.
                        LOG.warn("Cannot add to archive missing item: " + infile);
                    }
                }

                zipouts.closeEntry();
                zipouts.close(); // writes the central directory: a failure must reach the caller
            }
            finally {
                // After the successful close above this adds nothing; it matters when an exception
                // skipped that close.
                StreamUtil.closeSilently(zipouts);
            }
        }
        finally {
            StreamUtil.closeSilently(fos);
        }
    }

    public void setComment(String comment) {
        // A null comment is allowed and leaves the archive without one.
        if ((comment != null) && (comment.length() > MAX_COMMENT_LENGTH)) {
            throw new IllegalArgumentException("Comment too long " + comment.length());
        }
        this.comment = comment;
    }

    public void setFilter(FileFilter filter) {
        this.filter = filter;
    }

    public void setLevel(int level) {
        // Accepts the Deflater range 0 to 9, or -1 for the default level.
        if (((level >= Deflater.NO_COMPRESSION) && (level <= Deflater.BEST_COMPRESSION))
                || (level == Deflater.DEFAULT_COMPRESSION)) {
            this.level = level;
        }
        else {
            throw new IllegalArgumentException("Compression level: " + level);
        }
    }

    public void setMaxLevel(int maxLevel) {
        // Values below 0 still let compressDir add the given folder's own files, but none of its
        // subfolders.
        this.maxLevel = maxLevel;
    }

    public void setMethod(int method) {
        // DEFAULT_COMPRESSION equals -1, the unset value, so passing it restores the stream's
        // default method.
        if ((method == Deflater.DEFAULT_COMPRESSION) || (method == ZipOutputStream.DEFLATED)
                || (method == ZipOutputStream.STORED)) {
            this.method = method;
        }
        else {
            throw new IllegalArgumentException("Compression method: " + method);
        }
    }

    /**
     * True for strict mode (on error throws exception)
     * 
     * @param strict
     */
    public void setStrict(boolean strict) {
        this.strict = strict;
    }
}
