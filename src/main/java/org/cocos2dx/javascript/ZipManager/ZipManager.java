/*
 * Extracts every entry of a zip archive into a directory and reports the outcome to the JavaScript
 * side of a Cocos2d-x game. unzip first sums the entries' declared uncompressed sizes, then writes
 * each entry through unzipEntry and logs a running percentage of bytes written against that sum.
 * unzipEntry checks each entry's resolved path against the output root, creates folders and copies
 * data in 4096-byte chunks. initWithActivity must run before unzip, since both callbacks are
 * posted through the stored activity to the GL thread.
 */
package org.cocos2dx.javascript.ZipManager;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class ZipManager  {

    private static String TAG = "ZpM";

    private static AppActivity mActivity = null;

    public static void initWithActivity(AppActivity activity){
        ZipManager.mActivity = activity;
    }

    /**
     * Calls ZipManager.onUnzipComplete with '1' on success or '0' on any exception, plus unzipUid
     * so the caller can match the callback. Entries already written stay on disk after a failure.
     */
    public static void unzip(final String zipPath, final String savePath, final String unzipUid, String password){
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            Enumeration<? extends ZipEntry> enumSize = zipFile.entries();
            int totalSize = 0;
            while (enumSize.hasMoreElements()) {
                totalSize += enumSize.nextElement().getSize();
            }
            int readBytes = 0;
            Enumeration<? extends ZipEntry> enumFiles = zipFile.entries();
            while (enumFiles.hasMoreElements()) {
                ZipEntry entry = enumFiles.nextElement();
                readBytes += unzipEntry(zipFile, entry, savePath);
                Log.e(TAG, "unzip percent:" + (float)readBytes / totalSize * 100 + "%");
            }
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("ZipManager.onUnzipComplete('1','" + unzipUid + "');");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("ZipManager.onUnzipComplete('0','" + unzipUid + "');");
                }
            });
        }
    }

    private static int unzipEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws Exception
    {
        File outputFile = new File(outputDir, androidPath(entry.getName()));
        // reject entries whose path would land outside the output directory
        String rootPath = new File(outputDir).getCanonicalPath();
        // Canonical paths resolve ".." segments, so an entry like "../x" gives a path outside
        // rootPath and the thrown exception aborts the whole unzip. The added separator stops a
        // sibling such as "/out2" from matching the root "/out".
        String targetPath = outputFile.getCanonicalPath();
        if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator))
        {
            throw new Exception("");
        }

        if (entry.isDirectory())
        {
            createDir(outputFile);
            return 0;
        }

        // Parent folders are created only when the file is missing; an existing file is
        // overwritten by FileOutputStream.
        if (!outputFile.exists())
        {
            createDir(outputFile.getParentFile());
        }
        try (InputStream zipIn = zipFile.getInputStream(entry);
             FileOutputStream fileOut = new FileOutputStream(outputFile))
        {
            int bufferSize = 4096;
            int countBytes = 0;
            int countRead;
            byte[] buffer = new byte[bufferSize];
            while ((countRead = zipIn.read(buffer, 0, bufferSize)) != -1)
            {
                fileOut.write(buffer, 0, countRead);
                countBytes += countRead;
            }
            return countBytes;
        }
    }

    private static void createDir(File dir) throws Exception
    {
        if (dir.exists())
        {
            return;
        }
        if (!dir.mkdirs())
        {
            throw new Exception("");
        }
    }

    /**
     * Backslash separators become '/' so File splits them into folders.
     */
    private static String androidPath(String path)
    {
        return path.replace('\\', '/');
    }

}
