/*
 * Moves recorded media to removable storage when externalSdEnabled is set: copyFileToExternalSd
 * copies on a background thread, deletes the source and announces the copy with an "add_gallary"
 * StringPair. getExternalSdPath picks the first secondary external files directory and makes a
 * "tvu-external" folder there. A private preferences file holds a string set
 * "TVUUploadExternalFileList", which deleteFromPreference can shrink; setMediaFileToSd loads the
 * preferences when the feature is turned on.
 */
package com.gardario.android.foxshow;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.gardario.android.foxshow.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class ExternalSdManager {
    private static SharedPreferences preferences;
    private static String TAG = "v";
    public volatile static boolean externalSdEnabled;
    public static void copyFileToExternalSd(String fromPath, String toPath) {
        // The flag is checked on the caller's thread, before the worker thread starts.
        if (!externalSdEnabled)
            return;
        final File srcFile = new File(fromPath);
        final File dstFile = new File(toPath);
        Logger.debug(TAG, "src_file = " + srcFile + ", dst_file = " + dstFile);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // A missing source ends the thread with no copy and no notice.
                if (!srcFile.exists())
                    return;
                InputStream fi = null;
                OutputStream fo = null;
                try {
                    fi = new FileInputStream(srcFile);
                    fo = new FileOutputStream(dstFile);
                    int count;
                    // Copies in 1 KB chunks until read returns -1 at end of file.
                    byte[] buffer = new byte[1024];
                    while ((count = fi.read(buffer, 0, buffer.length)) !=
                            -1) {
                        fo.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.debug(TAG, "copyFileToExternalSdCard exception:" + e.getMessage());
                    // On a read or write error, the source is kept and no notice is sent.
                    return;
                } finally {
                    try {
                        if (fo != null)
                            fo.close();
                        if (fi != null)
                            fi.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // 删除已复制的源文件，然后发送add_gallary通知
                srcFile.delete();

                // prepare gives this worker thread a message queue; calling quitSafely before loop
                // makes loop handle the messages already due and then return, so the thread ends.
                Looper.prepare();
                StringPair idPair = new StringPair();
                idPair.setPair("add_gallary", toPath);
                StringPair.DEFAULT.dispatch(idPair);
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        }).start();
    }

    public static void setMediaFileToSd(boolean value) {
        Logger.debug(TAG, "setMediaFileToSD, value = " + value);
        externalSdEnabled = value;
        // Turning the feature on also opens the preferences that deleteFromPreference needs; while
        // preferences is null, that method returns false.
        if (externalSdEnabled) {
            initPreferences();
        }
    }
    public static boolean deleteFromPreference(String name) {
        boolean find = false;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            Set<String> fileNames = preferences.getStringSet("TVUUploadExternalFileList",
					                    new HashSet<String>());
            // A new set is built rather than editing the one getStringSet returns; the set is
            // written back even when the name was not found.
            Set<String> tempFileNames = new HashSet<>();
            if (fileNames != null) {
                for (String fileName : fileNames) {
                    if (!name.equals(fileName)) {
                        tempFileNames.add(fileName);
                    } else {
                        find = true;
                        Logger.debug(TAG, "deleteFromPreference, fileName = " + name);
                    }
                }
            }
            editor.putStringSet("TVUUploadExternalFileList", tempFileNames);
            editor.commit();
        }
        return find;
    }

    public static void initPreferences() {
        if (preferences == null) {
            preferences = TVUApplication.getAppContext().
					                    getSharedPreferences("SelectExternalSdFiles", Context.MODE_PRIVATE);
        }
    }

    public static String getExternalSdPath() {
        File[] f = TVUApplication.getAppContext().getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        File internalSdFile = TVUApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Logger.debug(TAG, "get internal sd path:" + internalSdFile);
        // getExternalFilesDirs lists primary storage along with others; null entries and the
        // primary directory are skipped, so the first remaining volume wins.
        for (int i = 0; i < f.length; i++) {
            if (f[i] != null && !f[i].equals(internalSdFile)) {
                // replace changes every "Pictures" in the path: ".../files/Pictures" becomes
                // ".../files/tvu-external".
                String externalSdPath = f[i].getAbsolutePath().replace("Pictures", "tvu-external");
                File externalSdDirectory = new File(externalSdPath);
                if (!externalSdDirectory.exists()) {
                    externalSdDirectory.mkdirs();
                    Logger.debug(TAG, "create  external sd directory:" + externalSdDirectory);
                }
                Logger.debug(TAG, "external sdcard directory: " + externalSdDirectory);
                return externalSdDirectory.getAbsolutePath();
            }
        }
        // null means no secondary storage is available.
        return null;
    }
}
