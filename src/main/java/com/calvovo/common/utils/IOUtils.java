/*
 * Static file-system helpers that measure directory trees and external storage, copy, read, write
 * and delete files, and report progress through an optional IOProgress. Writers derive the parent
 * directory by splitting the target path on the separator and create it before opening the file.
 * The recursive deleters pass the same listener down, so its depth count pairs each nested start
 * with a finish and only the outermost call reports completion. StorageUsedData combines the size
 * helpers into megabyte figures.
 */
package com.calvovo.common.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IOUtils {

    private static final String TAG = "DS_IO";

    /**********************************************************************************************/
    // public static methods
    /**********************************************************************************************/

    @CheckResult
    public static long getCacheDirectorySize() {
        // Returns 0 instead of failing when CommonUtils supplies no context or the external cache
        // directory is null or missing.
        Context context = CommonUtils.context();
        if (context == null) return 0;

        File directory = context.getExternalCacheDir();
        if (directory == null || !directory.exists())
            return 0;

        return getDirectorySize(directory.getAbsolutePath());
    }

    @CheckResult
    public static long getFileDirectorySize() {
        Context context = CommonUtils.context();
        if (context == null) return 0;

        // The "." type resolves to the external files directory itself, so the size covers that
        // whole directory.
        File directory = context.getExternalFilesDir(".");
        if (directory == null || !directory.exists())
            return 0;

        return getDirectorySize(directory.getAbsolutePath());
    }

    @CheckResult
    public static long getDirectorySize(@NonNull String directory) {
        // Delegates with null counters, so only the byte total is computed.
        return getDirectorySize(directory, null, null);
    }

    /**
     * Sums file lengths recursively, descending into each subdirectory; directory entries
     * themselves add no bytes. A missing path or a non-directory yields 0.
     */
    @CheckResult
    public static long getDirectorySize(@NonNull String directory,
                                        @Nullable Integer numDirectories, @Nullable Integer numFiles) {
        File parentDir = new File(directory);
        if (!parentDir.exists() || !parentDir.isDirectory()) return 0;
        long fileSize = 0;
        // listFiles returns null on an I/O error or denied access, which is treated as 0 bytes.
        File[] fileList = parentDir.listFiles();
        if (fileList == null) return 0;
        for (File file : fileList) {
            if (file.isDirectory()) {
                if (numDirectories != null)
                    numDirectories++;
                fileSize += getDirectorySize(file.getAbsolutePath(), numDirectories, numFiles);
            } else {
                if (numFiles != null)
                    numFiles++;
                fileSize += file.length();
            }
        }
        return fileSize;
    }

    @CheckResult
    public static long getAvailableExternalStorage() {
        // Both storage queries return 0 unless external storage is mounted read-write, since the
        // read-only state is a different value from MEDIA_MOUNTED.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return 0;
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long bytes;
        // Before API 18 StatFs offers only int block figures, so the product is taken in long: for
        // example, 4096 × 1000000 = 4096000000, which would not fit in an int.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            bytes = blockSize * availableBlocks;
        } else {
            bytes = stat.getAvailableBytes();
        }
        return bytes;
    }

    @CheckResult
    public static long getTotalExternalStorage() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return 0;
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long bytes;
        // Same API 18 split as the available-space query, using the total block count instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            bytes = blockSize * blockCount;
        } else {
            bytes = stat.getTotalBytes();
        }
        return bytes;
    }

    @CheckResult
    @Nullable
    public synchronized static File getDirectory(@NonNull String dirname) {
        File directory = null;

        if (dirname.length() > 0) {
            directory = new File(dirname);

            if (!directory.exists())
                directory.mkdirs();
        }

        return directory;
    }

    @CheckResult
    public static boolean checkValidFilename(@NonNull String filename) {
        // Rejects the names . and .. and any name containing a character from the class below, for
        // example "a:b" or "x&y". An empty string passes because nothing can match.
        if (filename.equals(".") || filename.equals("..")) return false;

        Pattern pattern = Pattern.compile("[/\\?\"'`%\\*<>:\\|&\\()]");
        Matcher matcher = pattern.matcher(filename);
        return !matcher.find();
    }

    public static boolean fileCopy(@NonNull String from, @NonNull String to) {
        return fileCopy(from, to, null);
    }

    /**
     * Copies with a single FileChannel.transferTo call. On IOException it logs and returns false,
     * and the listener never receives finished.
     */
    public static boolean fileCopy(@NonNull String from, @NonNull String to, @Nullable IOProgress progressListener) {

        // create destination directory
        String[] temp = to.split(File.separator);
        // Rebuilds the parent from every segment but the last: for example, /sdcard/x/a.txt splits
        // into "", sdcard, x, a.txt and gives /sdcard/x/. A target with no separator leaves an
        // empty string, which getDirectory maps to null, so the copy fails.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < temp.length - 1; i++) {
            builder.append(temp[i]).append(File.separator);
        }

        if (getDirectory(builder.toString()) == null) {
            new Exception("Failed to copy: directory not found").printStackTrace();
            return false;
        }

        // start must come before finish so the listener's depth count stays paired.
        if (progressListener != null)
            progressListener.start();

        try {
            FileInputStream fis = new FileInputStream(from);
            FileOutputStream fos = new FileOutputStream(to);

            FileChannel inChannel = fis.getChannel();
            FileChannel outChannel = fos.getChannel();

            long size = inChannel.size();
            inChannel.transferTo(0, size, outChannel);

            // finish(size) counts the copy as one file of size bytes before completion is
            // reported.
            if (progressListener != null)
                progressListener.finish(size);

            outChannel.close();
            inChannel.close();

            fos.close();
            fis.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to copy");
            e.printStackTrace();
            return false;
        }
    }

    @CheckResult
    @Nullable
    public static String loadStringFromFile(@NonNull String filepath, @Nullable String encoding) {
        // Returns null only when the file does not exist, and a null encoding defaults to UTF-8.
        // An IOException while reading is logged, and the text read so far, possibly empty, is
        // returned.
        File file = new File(filepath);
        if (!file.exists()) {
            Log.w(TAG, "Failed to load string. File not found.");
            Log.v(TAG, "Path: " + filepath);
            return null;
        }
        if (encoding == null)
            encoding = "utf-8";

        StringBuilder builder = new StringBuilder();

        FileInputStream fis;
        try {
            String line;
            fis = new FileInputStream(file);
            BufferedReader reader= new BufferedReader(new InputStreamReader(fis, encoding));

            // Lines are joined with \n and the result has no trailing newline, so \r\n endings in
            // the file come back as \n.
            while ((line = reader.readLine()) != null) {
                if (builder.length() > 0)
                    builder.append("\n");
                builder.append(line);
            }

            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    @CheckResult
    @Nullable
    public static List<String> loadStringArrayFromFile(@NonNull String filepath, @Nullable String encoding) {
        // Same existence and encoding rules as loadStringFromFile, but each line is kept as its
        // own element without its terminator. On IOException the lines read so far are returned.
        File file = new File(filepath);
        if (!file.exists()) {
            Log.w(TAG, "Failed to load string. File not found.");
            Log.v(TAG, "Path: " + filepath);
            return null;
        }
        if (encoding == null)
            encoding = "utf-8";

        List<String> stringArray = new ArrayList<>();

        FileInputStream fis;
        try {
            String line;
            fis = new FileInputStream(file);
            BufferedReader reader= new BufferedReader(new InputStreamReader(fis, encoding));

            while ((line = reader.readLine()) != null) {
                stringArray.add(line);
            }

            reader.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return stringArray;
    }

    /**
     * Writes the string in the platform default charset, replacing any existing file. The parent
     * is built with the same split as fileCopy; the mkdirs result is not checked, so a missing
     * parent surfaces as an IOException from the stream and a false return.
     */
    public static boolean saveStringToFile(@NonNull String string, @NonNull String filepath) {
        // create directory
        String[] temp = filepath.split(File.separator);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < temp.length - 1; i++) {
            builder.append(temp[i]).append(File.separator);
        }

        File directory = new File(builder.toString());
        if (!directory.exists())
            directory.mkdirs();

        File file = new File(filepath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(string.getBytes());
            fos.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save string");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each element is followed by \n, so the file ends with a newline unless the list is empty, in
     * which case an empty file is written.
     */
    public static boolean saveStringArrayToFile(@NonNull List<String> stringArray, @NonNull String filepath) {
        // create directory
        String[] temp = filepath.split(File.separator);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < temp.length - 1; i++) {
            builder.append(temp[i]).append(File.separator);
        }

        File directory = new File(builder.toString());
        if (!directory.exists())
            directory.mkdirs();

        File file = new File(filepath);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            for (String string : stringArray) {
                fos.write(string.getBytes());
                fos.write("\n".getBytes());
            }
            fos.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save string");
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveInputStreamToFile(@NonNull InputStream inputStream, @NonNull String filepath) {
        return saveInputStreamToFile(inputStream, filepath, null);
    }

    /**
     * Streams the input into the file through a 2048-byte direct buffer. Each chunk's size goes to
     * the listener without a file count, and the final finish(0) then counts the file once. The
     * input stream is never closed here, so the caller keeps ownership of it.
     */
    public static boolean saveInputStreamToFile(@NonNull InputStream inputStream, @NonNull String filepath,
                                                @Nullable IOProgress progressListener) {
        // create directory
        String[] temp = filepath.split(File.separator);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < temp.length - 1; i++) {
            builder.append(temp[i]).append(File.separator);
        }

        File directory = new File(builder.toString());
        if (!directory.exists())
            directory.mkdirs();

        if (progressListener != null)
            progressListener.start();

        int read;
        final int bufferSize = 2048;

        try {
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
            ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
            FileOutputStream fos = new FileOutputStream(filepath);


            FileChannel outputChannel = fos.getChannel();
            // The loop ends when a read returns 0 or -1. flip limits the write to the bytes just
            // read, and clear readies the buffer for the next chunk.
            while((read = inputChannel.read(buffer)) > 0) {
                buffer.flip();
                outputChannel.write(buffer);

                buffer.clear();

                if (progressListener != null)
                    progressListener.update(read, false);
            }

            if (progressListener != null)
                progressListener.finish(0);

            // The saved size is read from the output channel before the stream is closed and is
            // logged only in debug mode.
            if (DebugUtils.isDebugMode)
                Log.v(TAG, "Saved: " + outputChannel.size() + " bytes");

            fos.flush();
            fos.close();

            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to save input stream");
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteDirectory(@NonNull String path) {
        return deleteDirectory(new File(path), null);
    }

    public static boolean deleteDirectory(@NonNull String path, @Nullable IOProgress progressListener) {
        return deleteDirectory(new File(path), progressListener);
    }

    public static boolean deleteDirectory(@NonNull File path) {
        return deleteDirectory(path, null);
    }

    /**
     * Deletes children first and then the emptied directory, recursing with the same listener;
     * each deleted file reports its size and one file count. A plain file is deleted directly, and
     * a missing path returns false. The result reflects only deleting path itself, which fails
     * while any child remains.
     */
    public static boolean deleteDirectory(@NonNull File path, @Nullable IOProgress progressListener) {
        if (progressListener != null)
            progressListener.start();

        boolean result = false;

        if (path.exists() && path.isDirectory()) {
            File[] files = path.listFiles();
            if (files == null) files = new File[0];

            for (File file : files) {
                if (file.isDirectory()) {
                    // The nested call's start and finish raise and lower the listener's depth, so
                    // finished fires only when the outermost call ends.
                    deleteDirectory(file, progressListener);
                } else {
                    long size = file.length();
                    file.delete();
                    if (progressListener != null)
                        progressListener.update(size, true);
                }
            }
            result = path.delete();
        } else if (path.exists()) {
            result = path.delete();
        }

        if (progressListener != null)
            progressListener.finish();

        return result;
    }

    public static boolean deleteOldFiles(@NonNull String path, long timeCriteria) {
        return deleteOldFiles(new File(path), timeCriteria, null);
    }

    public static boolean deleteOldFiles(@NonNull String path, long timeCriteria,
                                         @Nullable IOProgress progressListener) {
        return deleteOldFiles(new File(path), timeCriteria, progressListener);
    }

    public static boolean deleteOldFiles(@NonNull File path, long timeCriteria) {
        return deleteOldFiles(path, timeCriteria, null);
    }

    /**
     * Removes files whose lastModified time is older than timeCriteria, in epoch milliseconds: for
     * example, System.currentTimeMillis() minus 86400000 removes files untouched for a day. It
     * recurses into subdirectories, which are removed once empty.
     */
    public static boolean deleteOldFiles(@NonNull File path, long timeCriteria,
                                         @Nullable IOProgress progressListener) {
        if (progressListener != null)
            progressListener.start();

        boolean result = false;

        if (path.exists() && path.isDirectory()) {
            File[] files = path.listFiles();
            if (files == null) files = new File[0];

            for (File file : files) {
                if (file.isDirectory()) {
                    deleteOldFiles(file, timeCriteria, progressListener);
                } else if (file.lastModified() < timeCriteria) {
                    long size = file.length();
                    file.delete();
                    if (progressListener != null)
                        progressListener.update(size, true);
                }
            }

            // keep the directory while it still holds newer files
            String[] list = path.list();
            // Returns true without deleting while entries remain; an empty or unlistable directory
            // is deleted, and that delete's result is returned.
            if (list != null && list.length > 0)
                result = true;
            else
                result = path.delete();
        } else if (path.exists()) {
            // A plain file passed as path is deleted whatever its age.
            result = path.delete();
        }

        if (progressListener != null)
            progressListener.finish();

        return result;
    }

    /**********************************************************************************************/
    // Inner classes
    /**********************************************************************************************/

    public static class StorageUsedData {
        /**
         * All four figures are in megabytes, truncated by the 20-bit shift: for example,
         * 1610612736 bytes becomes 1536.
         */
        public int totalSizeMB;
        public int usedSizeMB;
        public int cacheUsedMB;
        public int fileUsedMB;

        /**
         * Set for the duration of calculate, so a re-entrant call returns false without
         * recomputing.
         */
        private boolean isCalculating = false;

        /**
         * Fills only the total and used figures and leaves the cache and files figures unchanged.
         * Used is total minus available, each truncated to MB separately.
         */
        public void calculateBlockSize() {
            totalSizeMB = (int) (getTotalExternalStorage() >> 20);
            usedSizeMB = totalSizeMB - (int) (getAvailableExternalStorage() >> 20);
        }

        /**
         * Returns false without changing anything while a calculation is in progress. Otherwise it
         * recomputes all four figures and returns true, walking both directory trees in full.
         */
        public boolean calculate() {
            if (!isCalculating) {
                isCalculating = true;
                totalSizeMB = (int) (getTotalExternalStorage() >> 20);
                usedSizeMB = totalSizeMB - (int) (getAvailableExternalStorage() >> 20);
                cacheUsedMB = (int) (getCacheDirectorySize() >> 20);
                fileUsedMB = (int) (getFileDirectorySize() >> 20);
                isCalculating = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Accumulates byte and file totals across one operation, including recursive calls that share
     * the instance. Subclasses receive started once, updated after each step and finished when the
     * outermost call ends. reset must run before reuse: after finished, depth stays at 1 and
     * isStarted stays true, so a second operation would neither announce started nor reach
     * finished.
     */
    public static abstract class IOProgress {
        private boolean isStarted = false;

        /**
         * For example, deleting a folder with one subfolder raises depth to 2; the inner finish
         * lowers it to 1 and the outer finish reports completion.
         */
        private int depth = 0;
        private long totalBytes = 0;
        private int totalFiles = 0;

        private void start() {
            if (!isStarted) {
                isStarted = true;
                started();
            }
            depth++;
        }

        private void update(long bytes, boolean updateFileCount) {
            if (updateFileCount) totalFiles++;
            totalBytes += bytes;

            updated(totalBytes, totalFiles);
        }

        /**
         * Counts one file and its bytes before the shared completion step; used by the copy and
         * stream-save methods.
         */
        private void finish(long bytes) {
            totalFiles++;
            totalBytes += bytes;
            finish();
        }

        private void finish() {
            if (depth > 1)
                depth--;
            else
                finished(totalBytes, totalFiles);
        }

        public void reset() {
            isStarted = false;
            depth = 0;
            totalBytes = 0;
            totalFiles = 0;
        }

        public abstract void started();
        public abstract void updated(long bytes, int files);
        public abstract void finished(long bytes, int files);
    }
}
