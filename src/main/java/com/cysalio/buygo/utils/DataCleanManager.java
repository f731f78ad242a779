/*
 * Empties the app's internal and external cache directories by deleting their contents
 * depth-first, keeping the directories themselves.
 */
package com.cysalio.buygo.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存
 */
public class DataCleanManager {

    // /data/data/<包名>/cache
    public static void cleanInternalCache(Context context) {
        deleteFilesIn(context.getCacheDir());
    }

    // 外部存储的 /Android/data/<包名>/cache
    public static void cleanExternalCache(Context context) {
        // getExternalCacheDir can return null when external storage is unavailable, and
        // deleteFilesIn then does nothing.
        deleteFilesIn(context.getExternalCacheDir());
    }

    private static void deleteFilesIn(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Children are removed first because File.delete fails on a non-empty directory.
                deleteFilesIn(file);
            }
            // A failed delete is ignored, and the loop goes on.
            file.delete();
        }
    }
}
